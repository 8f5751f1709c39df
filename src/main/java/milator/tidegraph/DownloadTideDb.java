package milator.tidegraph;

import milator.network.DownloadAndUnzipListener;
import milator.network.DownloadAndUnzipWorker;
import milator.storage.MapDb;
import milator.storage.RestUrls;

/**
 * Responsible for downloading the tide/current db from the network and unzipping into
 * the target directory.
 */
public class DownloadTideDb extends DownloadAndUnzipWorker {	
    public DownloadTideDb(DownloadAndUnzipListener listener) {
        super(listener);
        // The database comes from the weather db URL and is unpacked into the directory the map db
        // returns for these arguments.
        setHttpAndUnzipUrls(RestUrls.getInstance().getBlcWeatherDbHttpUrl(),
                MapDb.getInstance().getMapDirUrl("", "", false));
    }
    

    /**
     * No precondition is checked, so the download always proceeds.
     */
    @Override
    protected boolean preDownload() {
        return true;
    }
}
