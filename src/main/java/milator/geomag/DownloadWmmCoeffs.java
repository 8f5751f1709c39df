/*
 * Sets up the generic download-and-unzip worker to fetch the geomagnetic model coefficients from
 * the REST URL and unpack them into the coefficients directory taken from preferences. preDownload
 * makes sure that directory exists and returns FileUtil.createDirectory's result.
 */
package milator.geomag;

import milator.network.DownloadAndUnzipListener;
import milator.network.DownloadAndUnzipWorker;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;

class DownloadWmmCoeffs extends DownloadAndUnzipWorker {
	DownloadWmmCoeffs(DownloadAndUnzipListener listener){
		super(listener);
		String httpUrl = RestUrls.getInstance().getWmmCoeffsHttpUrl();
		setHttpAndUnzipUrls(httpUrl, TrackStorePreferences.getInstance().getWmmCoeffsDirPath() );
	}
	protected boolean preDownload(){
		String cofDir = TrackStorePreferences.getInstance().getWmmCoeffsDirPath();
		return FileUtil.createDirectory(cofDir);
	}
};
