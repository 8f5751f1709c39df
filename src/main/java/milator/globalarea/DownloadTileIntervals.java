/*
 * Download worker for one country's tile-interval data: the URL comes from RestUrls and the unzip
 * directory from GlobalAreaDb, both keyed by the country code. preDownload has GlobalAreaDb create
 * that country's directories first.
 */
package milator.globalarea;

import milator.network.DownloadAndUnzipListener;
import milator.network.DownloadAndUnzipWorker;
import milator.storage.RestUrls;

public class DownloadTileIntervals extends DownloadAndUnzipWorker {
	 
  //don't modify this.
  private int _countryCode;
   
	public DownloadTileIntervals(int countryCode, DownloadAndUnzipListener l){
		super(l);
		_countryCode = countryCode;
		String httpUrl = RestUrls.getInstance().getTileIntervalHttpUrl(countryCode);
		String unzipDirUrl = GlobalAreaDb.getInstance().getDbDirUrlForCountry(countryCode);
		setHttpAndUnzipUrls(httpUrl, unzipDirUrl);
	}
	
	protected boolean preDownload(){
		return GlobalAreaDb.getInstance().prepareForDownload(_countryCode);
	}
};
