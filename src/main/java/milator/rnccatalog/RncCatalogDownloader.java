package milator.rnccatalog;

import milator.network.FileUnzipper;
import milator.network.FileUnzipperWatcher;
import milator.network.MultipleFileDownloader;
import milator.network.MultipleFileDownloaderReceiver;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.FileUtil;

/**
 * Downloads a country's catalog zip to tmp.zip in the catalog dir, unzips it into that dir, then
 * deletes the zip. The listener is told once.
 */
public class RncCatalogDownloader 
	implements Cancellable, Runnable, MultipleFileDownloaderReceiver, FileUnzipperWatcher {

	public RncCatalogDownloader (
			int xCountryCode, RncCatalogDownloaderListener listener) {
		this._countryCode = xCountryCode;
		this._listener = listener;
		_err = false;
		_errMsg = "";
		_cancelled = false;
		_mfd = null;
		_fuz = null;
	}
	private boolean _err;
	private String _errMsg;
	private boolean _cancelled;
	
	private RncCatalogDownloaderListener _listener;
	int _countryCode;
	
	private MultipleFileDownloader _mfd;
	private FileUnzipper _fuz;
	
	public void cancel() {
		try {
			// The flag is set before the helpers are cancelled. Each helper is cancelled in its
			// own try, so a failure in one still lets the other be cancelled.
			_cancelled = true;
			if (_mfd != null) {
				_mfd.cancel();
				_mfd = null;
			}
		} catch (Exception e) {
			// nothing to do
		}
		
		try {
			if (_fuz != null) {
				_fuz.cancel();
				_fuz = null;
			}
		} catch (Exception e) {
			// nothing to do
		}
		
	}
	public boolean getCancelled() {
		return _cancelled;
	}

	
	/**
	 * Adds a separator only when it is missing: "/cat" and "/cat/" both give "/cat/tmp.zip".
	 */
	private String getTmpFileUrlForDownload() {
		String tmpFileUrl = RncCatalog.getInstance().getDirUrl(_countryCode);
		if (!tmpFileUrl.endsWith("/")) {
			tmpFileUrl += "/";
		}
		tmpFileUrl += "tmp.zip";
		return tmpFileUrl;
	}
	
	public void startDownloads() {
		String catalogDirUrl = RncCatalog.getInstance().getDirUrl(_countryCode);
		if (!FileUtil.createDir(catalogDirUrl)) {
			_err = true;
			_errMsg = "Could not create catalog dir:" + catalogDirUrl;
			// _err stays set, and execute still reports it to the listener.
			return; // cannot execute if couldn't create catalog dir
		}
		
		// Create the downloader -- need to feed a list of files
		// to it
		String rncCatalogURL = RestUrls.getInstance().getRncCatalogHttpUrl(_countryCode);
		_mfd = new MultipleFileDownloader(this);
		// add proper entries in here
		String tmpFileUrl = getTmpFileUrlForDownload();
		_mfd.addUrlFilePair(rncCatalogURL, tmpFileUrl, null);
		
		_mfd.execute();
	}
	
	// From MultipleFileDownloaderReceiver
	public void downloadStarting(String xUrl) {
	}
	public void downloadFinished(String xUrl, boolean xErr, String xErrMsg) {
		// _err reflects the latest callback, while messages from all callbacks accumulate.
		_err = xErr;
		_errMsg += xErrMsg;
	}
	
	public void allFilesDownloaded() {
		// The file has been downloaded to disk is zipped and has to be unzipped
		// Use File unzippers to do this
		
		String zippedFileUrl = getTmpFileUrlForDownload();
		String destDirUrl = RncCatalog.getInstance().getDirUrl(_countryCode);

		// Unzipping runs on this thread, so the zip is deleted only after extraction returns.
		unzipFileInCurrentThread(zippedFileUrl, destDirUrl);
		
		try {
			// unzipped so we no longer need the tmp.zip file
			FileUtil.deleteIOneFile(zippedFileUrl);
		} catch (Exception e) {
			// nothing to do
		}
	}

	
	private void unzipFileInCurrentThread(String zippedFileUrl, String destDirUrl) {
		_fuz = new FileUnzipper(this);
		_fuz.addFileToUnzip(zippedFileUrl, destDirUrl);
		_fuz.runForCurrentThread();
	}
	
	// from FileUnzipperWatcher interface
	public void unzippingEntry(String xUrl) {
	}
	public void unzippingFinished(boolean xErr, String xErrMsg) {
		_err = xErr;
		_errMsg += xErrMsg;
	}
	 
	public void execute() {
		try {
			startDownloads();
			if (!getCancelled()) {
				if (_listener != null) {
					_listener.rncCatalogDownloaded(_err, _errMsg);
				}
			}
		} catch (Exception e) {
			if (!getCancelled()) {
				if (_listener != null) {
					_err = true;
					_errMsg += e.toString();
					_listener.rncCatalogDownloaded(_err, _errMsg);
				}
			}
		}
	}
	
	public void run() {
		execute();
	}
}
