/*
 * Syncs one object described by a Triplet. Unless the sync is forced, it first checks RouteDb for
 * the uuid and reports "already present" at once. Otherwise it downloads the url into a temporary
 * file on one worker thread, then imports that file with GpxParser on another. After each stage it
 * returns to the UI thread through runOnUiThread before going on. The listener learns the outcome
 * through issueCallback, as one of the three result codes together with the triplet stored by
 * syncFromNetwork.
 */
package milator.sync_supp;

import android.app.Activity;

import java.util.ArrayList;

import milator.network.AsynchronousFileDownloader;
import milator.network.FileDownloader;
import milator.routeimport.FileImportListener;
import milator.routeimport.GpxParser;
import milator.routeimport.RouteDb;
import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.Triplet;

class SyncOneUrl implements FileImportListener, FileDownloader {
	interface SyncOneUrlListener {
		public void syncUrlFinished(int result, Triplet syncTriplet, String syncErrorMsg);
	};
	static final int SyncUrlSuccess = 0;
	static final int SyncUrlFailed = 1;
	static final int SyncUrlIgnoredAlredyPresent = 2;

	public SyncOneUrl(Activity activity, SyncOneUrlListener listener, boolean forcedSync) {
		_activity = activity;
		_asfd = null;
		_cancellableFileImporter = null;
		_listener = listener;
		_forceSync = forcedSync;
		_syncTriplet = null;
	}
	/**
	 * The downloader runs on its own thread, with this object registered as its FileDownloader so
	 * that downloadFinished is called when it ends.
	 */
	private void downloadUrlFromNetwork(String downloadUrl, String tmpLocalFileName) {
		_asfd = new AsynchronousFileDownloader(this, downloadUrl, tmpLocalFileName, null);
		Thread downLoadThread = new Thread(_asfd);
		downLoadThread.start();
	}
	/**
	 * Sends the outcome to the UI thread, so the import and the callbacks begin there.
	 */
	public void downloadFinished(String tmpLocalFileName, boolean error, String errMsg) {
		final String tmpLocalFileNameFinal = tmpLocalFileName;
		final boolean errFlagFinal = error;
		final String errMsgFinal = errMsg;
		Runnable runFinishUIThread = new Runnable() {
		    public void run() {
		    	PostDownloadFinished(tmpLocalFileNameFinal, errFlagFinal, errMsgFinal);
		    }
		};
		_activity.runOnUiThread(runFinishUIThread);
	}
	private void issueCallback(int syncCode, String errMsg) {
		if (_listener != null)
			_listener.syncUrlFinished(syncCode, _syncTriplet, errMsg);
	}
	private void PostDownloadFinished(String tmpLocalFileName, boolean error, String errMsg) {
		if (error) {
			String syncErrorMsg = errMsg != null ? "Download error:" + errMsg : "Download error:";
			issueCallback(SyncUrlFailed, syncErrorMsg); 
		} else {
			importFile(tmpLocalFileName);
		}
	}
	/**
	 * Only the error state and message are passed on; the parsed points are not used here.
	 */
	public void fileImported(boolean error, String errMsg, ArrayList<Object> parseedPoints) {
	    final boolean errFlagArg = error;
	    final String errMesgArg =  errMsg;
	
	    Runnable runFinishUIThread = new Runnable() {
	        public void run() {
	          PostFileImport(errFlagArg, errMesgArg);
	        }
	     };
	     _activity.runOnUiThread(runFinishUIThread);
	}
	private void PostFileImport(boolean error, String errMsg) {
		if (error) {
			String syncErrorMesg = "Import failed:";
			if (errMsg != null && !errMsg.equals(""))
				syncErrorMesg = syncErrorMesg + errMsg;
			issueCallback(SyncUrlFailed, syncErrorMesg);
		} else {
			issueCallback(SyncUrlSuccess, "");
		}
	}
	/**
	 * Depends on _syncTriplet, so it works only after syncFromNetwork has stored it. The triplet's
	 * type, including -1, and its uuid are passed to the parser.
	 */
	private void importFile(String _tmpLocalFileName) {
		GpxParser gpxParser = new GpxParser(_tmpLocalFileName, this, true);
		gpxParser.setParserOpts(true, (Integer)_syncTriplet.first, (String)_syncTriplet.second);
	    _cancellableFileImporter = gpxParser;
	    Thread importThread = new Thread(gpxParser);
	    importThread.start();
	}
	/**
	 * Must be the entry point, because it stores the triplet that importFile and every callback
	 * read. When the object is already present, the listener is called before this method returns.
	 */
	void syncFromNetwork(Triplet triplet) {
		_syncTriplet = triplet;
		RouteDb routeDb = RouteDb.getInstance();
		if (!_forceSync) {
			boolean alreadyPresent = false;
			String uuid = (String)triplet.second;
			int type = ((Integer)triplet.first).intValue();
			// For type -1 the uuid is looked up as waypoints, then route, then track, stopping at
			// the first match.
			if (type == -1) {
				// Check all types: waypoints, route, track.
				int[] searchTypes = new int[] { 2, 1, 0 };
				int numTypes = searchTypes.length;
				boolean foundIncidence = false;
				for (int i = 0; i < numTypes; i++) {
					if (routeDb.getUUIDExists(uuid, searchTypes[i]).exists) {
						foundIncidence = true;
						break;
					}
				}
				alreadyPresent = foundIncidence;
			} else {
				alreadyPresent = routeDb.getUUIDExists(uuid, type).exists;
			}
			if (alreadyPresent) {
				// exists so call callback immediately and return.
				issueCallback(SyncUrlIgnoredAlredyPresent, "");
				return;
			}
		}
		// If the path lookup or the delete throws, the exception is dropped and the download still
		// starts, possibly with the empty file name.
		String fullyQualifiedTmpLocalFileName = "";
		try {
	    	fullyQualifiedTmpLocalFileName = routeDb.getTempUrlForNetworkImport("blah");
	        // clean out any previously downloaded temporary file.
	        FileUtil.deleteIOneFile(fullyQualifiedTmpLocalFileName);
	    } catch(Exception e) {
	    }
		String downloadUrl = (String)triplet.third;
		this.downloadUrlFromNetwork(downloadUrl, fullyQualifiedTmpLocalFileName);
	}
	private SyncOneUrlListener _listener;
	private Activity _activity;
	private AsynchronousFileDownloader _asfd;
	private Cancellable _cancellableFileImporter;
	private boolean _forceSync;
	// first is type, second is uuid, third is url to download if not present in db
	private Triplet _syncTriplet;
}
