/*
 * Makes sure the geomagnetic model coefficients file is present, downloading it only when it is
 * missing or a refresh is forced, and reports the result to a listener. refreshWmmCoeffs either
 * answers at once from a file check or starts a DownloadWmmCoeffs on a new thread behind
 * cancellable dialog 0. The worker calls downloadAndUnzipFinished, which moves to the UI thread to
 * close the dialog, show an error or record a rating event, and emit the callback. After
 * OnActivityPause the cancelled flag stays set, so no later callback from this instance reaches
 * the listener.
 */
package milator.geomag;

import milator.appirater.FeatureFlag;
import milator.network.DownloadAndUnzipListener;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.view.ActivityWithBuiltInDialogs;

public class DownloadWmmCoeffsUtil implements DownloadAndUnzipListener {
  private ActivityWithBuiltInDialogs _activity;
   public interface DownloadWmmCoeffsUtilListener {
 		 void wmmCoeffsRefreshed(boolean success, boolean networkWasInvolved);
   }
   DownloadWmmCoeffsUtilListener _listener;
   /**
    * Set only by OnActivityPause and never cleared.
    */
   boolean _cancelled;
   DownloadWmmCoeffs _curroper;
   /**
    * Becomes true once any download starts, and is reported to the listener as networkWasInvolved.
    */
   private boolean _forceRefresh;
	 
   public DownloadWmmCoeffsUtil(ActivityWithBuiltInDialogs sra, DownloadWmmCoeffsUtilListener listener) {
		  _activity = sra;
		  _listener = listener;
		  _cancelled = false;
		  _curroper = null;
		  _forceRefresh = false;
	 }
	 
		/**
		 * Cancels the running download, if any, and drops the reference; exceptions from cancel
		 * are ignored.
		 */
		public void OnActivityPause() {
			try {
				_cancelled = true;
				if ( _curroper != null){
					_curroper.cancel();
					_curroper = null;
				}
			}
			catch (Exception e){
				//swallow this error.
			}
		}
   private void emitCallback(boolean success) {
  	 // After a pause even a successful result is not delivered.
  	 if ( _cancelled) return;
  	 if ( this._listener != null){
  		 this._listener.wmmCoeffsRefreshed(success, _forceRefresh);
  	 }
   }

	 public void refreshWmmCoeffs(boolean forceRefresh){
		
		// On a fresh instance with forceRefresh false and the file present, the listener gets
		// (true, false) with no network use.
		if ( !forceRefresh){
			//check if file is present
			String cofFilePath = TrackStorePreferences.getInstance().getWmmCoeffsFilePath();
			if ( FileUtil.exists(cofFilePath)){
				emitCallback(true);
				return;
			}
		}
		// This also marks network use when the download was caused by a missing file rather than
		// by forceRefresh.
		_forceRefresh = true;
		DownloadWmmCoeffs downloader  = new DownloadWmmCoeffs(this);
		_curroper = downloader;
 		final String title = "Loading from network.";
 		final String detail = "Please wait while we load the Geo Magnetic Model Configuration......";
 		_activity.prepareCancellableDialog(title, detail, downloader);
 		_activity.showDialog(0);
		// The dialog is shown before the thread starts, so the result handler always has dialog 0
		// to dismiss.
		Thread tThread = new Thread(_curroper);
		tThread.start();
	}
	/**
	 * downloadedPath is not used; only err and errStr are carried to the UI thread.
	 */
	public void downloadAndUnzipFinished(String downloadedPath, final boolean err,
			final String errStr) {
    _activity.runOnUiThread(new Runnable() {
    	public void run() {
    		PostDbOperResult( err, errStr);
      }
    });
	}
	private void PostDbOperResult(final boolean err,
			final String errStr) {
		try {
			// dismissDialog may throw if dialog 0 is not showing; that is ignored so the result is
			// still reported.
			_activity.dismissDialog(0);
		}
		catch ( Exception e){
			//this is OK.
		}
		boolean success = !err;
		if ( err){
			// A null errStr gives an empty message body instead of the text "null".
			String msgText = "";
			if ( errStr != null){
				msgText += errStr;
			}
			_activity.prepareInfoDialog("Error", msgText, null);
			_activity.showDialog(1);
		}
		else { //success
			// A successful download counts as a significant event for the magnetic bearing
			// feature.
			_activity.significantEventForRating(FeatureFlag.MAGNETIC_BEARING_FEATURE, false);
		}
		
		emitCallback(success);
	}

}
