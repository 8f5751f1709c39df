package milator.tidegraph;

import milator.appirater.FeatureFlag;
import milator.network.DownloadAndUnzipListener;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * Helper class that downloads and updates the new tidegraph db
 * IMPORTANT: The invoker should call OnActivityPause when the
 * activity is about to go into a paused state.
 */
public class DownloadTideDbUtil implements DownloadAndUnzipListener {
	private ActivityWithBuiltInDialogs _activity;
	DownloadTideDbUtilListener _listener;
	boolean _cancelled;
    DownloadTideDb _curroper;
    private boolean _forceRefresh;
	
    public DownloadTideDbUtil(ActivityWithBuiltInDialogs activity,
			DownloadTideDbUtilListener listener) {
		_activity = activity;
		_listener = listener;
		_cancelled = false;
		_curroper = null;
        _forceRefresh = false;
	}
	
    
	/**
	 * The activity can make multiple calls to refreshBlcWeatherDb, if
	 * a failure has occurred, so the cancelled flag cannot be set to true
	 * at the end of the refreshBlcWeatherDb call.
	 * 
	 * It will be used for suppressing the activity callback that will invariably be made
	 * when the activity has reached the paused state.
	 * 
	 * Also don't forget to cancel the async downloading work.
	 */
	public void OnActivityPause() {
		try {
			// Set before cancelling so that a finish callback already queued on the UI thread
			// emits nothing. It is never reset, so this instance stays silent afterwards.
			_cancelled = true;
			if (_curroper != null) {
				_curroper.cancel();
				_curroper = null;
			}
		}
		catch (Exception e) {}
	}
	
	private void emitCallback(boolean success) {
		// Callbacks are dropped after OnActivityPause or when no listener was given.
		if (!_cancelled && _listener != null) {
			_listener.tideDbRefreshed(success, _forceRefresh);
		}
	}
	
    /**
     * Notification is raised via listener if sucessful. Starts an async download
     * and unzip operation to refresh the db. 
     */
    public void refreshBlcWeatherDb(boolean forceRefresh) {
        // Depending on the option, we do/do-not check whether the file exists before performing the refresh
        if (!forceRefresh && FileUtil.exists(TrackStorePreferences.getInstance().getBlcWeatherSqliteDbFileUrl())) {
            // The file exists and no refresh was asked for, so success is reported synchronously
            // with no download. The flag passed on is false unless an earlier call downloaded.
            emitCallback(true);
            return;
        }
        
        _forceRefresh = true; // A download from the network always counts as a refresh
        _curroper = new DownloadTideDb(this /* callback */);
        // The operation doubles as the dialog's cancel handler, so cancelling the dialog cancels
        // the download.
        _activity.prepareCancellableDialog("Loading from network.", /* title */
                "Please wait while we load the tide & current station database from network......", /* message */
                _curroper /* CancelHandler operation */);
        // Dialog 0 is the progress dialog that PostDbOperResult dismisses.
        _activity.showDialog(0);
        new Thread(_curroper).start(); // Start the operation!!!
    }
    
	@Override
	public void downloadAndUnzipFinished(final String result, final boolean err, final String errStr) {
		// This may run on the download thread started above, so dialogs and the listener are only
		// touched on the UI thread.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PostDbOperResult(err, errStr);
			}
		});
	}
	
	private void PostDbOperResult(boolean error, String errorMessage) {
		try  {
			// Any exception from dismissing is ignored so the result is still reported.
			_activity.dismissDialog(0);
		}
		catch (Exception e) {
			
		}

		boolean success = true;
		if (error) {
            success = false;
			// A null error message gives an error dialog with an empty body.
			String msg = "";
			if (errorMessage != null)
				msg += errorMessage;
			_activity.prepareInfoDialog("Error", msg, null /* No event handler */);
			// Dialog 1 is the error info dialog.
			_activity.showDialog(1);
		} else {
			/**
			 * Rating related awards.
			 */
			_activity.significantEventForRating(FeatureFlag.TIDE_CURRENTS_FEATURE, false);
		}
		emitCallback(success); // Notify listeners
	}
	
    public interface DownloadTideDbUtilListener {
        /*
         * If forceRefresh is set to true, the database was loaded
         * from the backend rather than taken from the existing
         * "tide db" on the front end.
         */
        public void tideDbRefreshed(boolean success, boolean forceRefresh);
    }
}
