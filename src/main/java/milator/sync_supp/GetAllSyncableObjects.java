/*
 * Runs a full sync. It fetches a list of syncable objects on a background thread, parses it there,
 * and passes the result to the UI thread. From there it syncs the objects one at a time through
 * SyncOneUrl, and each completion callback starts the next object until the list is used up and a
 * summary is shown. Dialog id 0 is the cancellable progress dialog and id 1 is the info dialog.
 * Cancelling sets a flag that is checked before the sync run starts and before each new object,
 * and the counters and index held in fields are reset at the start of each sync run.
 */
package milator.sync_supp;

import android.app.ProgressDialog;

import java.util.Vector;

import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.HttpUtil;
import milator.util.Triplet;
import milator.view.ActivityWithBuiltInDialogs;

public class GetAllSyncableObjects implements SyncOneUrl.SyncOneUrlListener {
	public GetAllSyncableObjects(ActivityWithBuiltInDialogs activity, boolean forceSync) {
		_activity = activity;
		_forceSync = forceSync;
	}
	public void fetch() {
		_activity.prepareCancellableDialog("Fetching Objects To Sync...",
					    		"Fetching Objects To Sync...", _cancelListDownload);
		_activity.showDialog(0);
		Runnable downloader = new Runnable() {
			public void run() {
				fetchOverNetwork();
			}
		};
		new Thread(downloader).start();
	}
	/**
	 * Removing the dialog can throw if it is not showing; that is ignored so the cancel flag is
	 * still set.
	 */
	private void cancelFetchOverNetwork() {
		_cancelled = true;
		try {
			_activity.removeManagedDialog(0);
		} catch(Exception e) {
			// was not present.
		}
	}
	private boolean getCancelled() {
		return _cancelled;
	}
	/**
	 * Runs on the background thread. Any exception from the URL lookup or the fetch becomes the
	 * error message, and the result goes to setUrlText on the same thread.
	 */
	private void fetchOverNetwork() {
		String textContent = null;
		String errMesg = "";
		boolean errFlag = false;
		try {
			String url = RestUrls.getInstance().getListOfObjectsToSync();
			HttpUtil httpUtil = new HttpUtil();
			textContent = httpUtil.fetchUrlReturningTextContent(url);
		} catch (Exception e) {
			textContent = null;
			errFlag = true;
			errMesg = e.toString();
		}
		setUrlText(textContent, errFlag, errMesg);
	}
	/**
	 * Parsing happens here on the background thread; a null parse result is turned into an error.
	 * The final copies let the anonymous Runnable carry the outcome to the UI thread.
	 */
	private void setUrlText(String urlText, boolean errFlag, String errorMessage) {
		Vector syncables = null;
		if (errFlag) {
			if (errorMessage == null) {
				errorMessage = "";
			}
		} else {
			syncables = ParseSyncableObjects.parseSyncableObjectTypes(urlText);
			if (syncables == null) {
				// should show error message.
				errFlag = true;
				errorMessage = "Error occured parsing list of syncable objects.";
			}
		}
		final boolean errFlagArg = errFlag;
		final String errMsgArg = errorMessage;
		final Vector syncablesArg = syncables;
		Runnable runFinishUIThread = new Runnable() {
		    public void run() {
		    	PostObjectListFetch(errFlagArg, errMsgArg, syncablesArg);
		    }
		};
		_activity.runOnUiThread(runFinishUIThread);
	}
	/**
	 * Runs on the UI thread and always drops the progress dialog first. If the fetch was
	 * cancelled, nothing further happens, not even a summary. An empty list goes straight to the
	 * summary with all counts at zero.
	 */
	void PostObjectListFetch(boolean errFlag, String errorMessage, Vector syncables) {
		boolean syncObjects = true;
		try {
			_activity.removeManagedDialog(0);
		} catch (Exception e) {
		}
		if (errFlag) {
			_activity.prepareInfoDialog("Error Fetching List Of Syncable Objects.",
										errorMessage,
			   				 			null);
			_activity.showDialog(1);
			syncObjects = false;
		}
		if (syncObjects && !getCancelled()) {
			syncAllObjectsOneAtATime(syncables);
		}
	}
	/**
	 * Reuses _cancelListDownload, so cancelling during the object sync sets the same flag that
	 * syncNextObject checks.
	 */
	private void syncAllObjectsOneAtATime(Vector syncables) {
		_syncablesV = syncables;
		_nextIndex = 0;
		_numSuccSync = _numFailSync = _numAlreadySync = 0;
		_activity.prepareCancellableDialog("Syncing Routes, Tracks, WayPoints...",
					    		"Syncing Routes, Tracks, WayPoints...", _cancelListDownload);
		_activity.showDialog(0);
		syncNextObject();
	}
	private boolean hasMoreObjectsLeft() {
		if (_syncablesV == null) return false;
		return (_nextIndex < _syncablesV.size());
	}
	private void syncNextObject() {
		if (!hasMoreObjectsLeft()) {
			showSyncSummary();
			return;
		}
		// The index is advanced before the cancel check, so after a cancel the chain simply ends
		// without showing a summary.
		Triplet syncableObject = (Triplet)_syncablesV.elementAt(_nextIndex);
		_nextIndex++;
		if (getCancelled()) {
			return;
		}
		// Elements of syncableObject are:
		//		syncableObject.first -> type of syncObject
		//		syncableObject.second -> uuid
		//		syncableObject.third -> url to fetch
		//
		String progressMsg = "Fetching object " + String.valueOf(_nextIndex);
		ProgressDialog pd = _activity.getCancellableProgressDialog();
		if (pd != null)
			pd.setMessage(progressMsg);
		// A new SyncOneUrl is made for each object, and it reports back through syncUrlFinished,
		// which calls syncNextObject again. When an object is already present, that report comes
		// synchronously, so a run of such objects nests these calls on the stack.
		SyncOneUrl soru = new SyncOneUrl(_activity, this, _forceSync);
		soru.syncFromNetwork(syncableObject);
	}
	private Cancellable _cancelListDownload = new Cancellable() {
		public void cancel() {
			cancelFetchOverNetwork();
		}
	};
	/**
	 * Result codes other than the three known ones are not counted but still move on to the next
	 * object.
	 */
	public void syncUrlFinished(int result, Triplet syncTriplet, String syncErrorMsg) {
		if (result == SyncOneUrl.SyncUrlSuccess) {
			_numSuccSync = _numSuccSync + 1;
		} else if (SyncOneUrl.SyncUrlFailed == result) {
			_numFailSync = _numFailSync + 1;
		} else if (SyncOneUrl.SyncUrlIgnoredAlredyPresent == result) {
			_numAlreadySync++;
		}
		syncNextObject();
	}
	private void showSyncSummary() {
		try {
			_activity.removeManagedDialog(0);
		} catch (Exception e) {
			// was maybe not present.
		}
		String infoMsg = String.valueOf(_numSuccSync) + " Success, " + String.valueOf(_numAlreadySync) + " Ignored (Already Present), "
					+ String.valueOf(_numFailSync) + " Failed";
		_activity.prepareInfoDialog("Sync Finished.",
									infoMsg,
									null);
		_activity.showDialog(1);
	}
	private ActivityWithBuiltInDialogs _activity;
	private boolean   _forceSync;
	private boolean   _cancelled = false;
	private Vector    _syncablesV = null;
	private int  	  _nextIndex = 0;
	private int       _numSuccSync = 0;
	private int       _numFailSync = 0;
	private int		  _numAlreadySync = 0;
}
