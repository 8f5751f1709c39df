/*
 * Checks that a chosen network basemap source can be reached by fetching its tile JSON on a
 * background thread while a cancellable progress dialog shows. executeBody looks up the JSON URL
 * for the source key in BaseMapSources and starts a GetTileJsonOverNetwork runnable on a new
 * thread. That runnable calls availableJsonAsText, which hands the result to the UI thread. There
 * the progress dialog is removed, an error dialog appears only on failure, and the listener is
 * told.
 */
package milator.backgroundmaps;

import milator.view.ActivityWithBuiltInDialogs;

public class VerifyNetworkBaseMap implements GetTileJsonOverNetwork.GetTileJsonOverNetworkListener {
	String _basemapSourceKey;

	public interface VerifyNetworkBaseMapListener{
		void networkBaseMapVerified(boolean success);
	}
	VerifyNetworkBaseMapListener _listener;
	ActivityWithBuiltInDialogs _activity;
	public VerifyNetworkBaseMap(ActivityWithBuiltInDialogs sra, VerifyNetworkBaseMapListener listener, String basemapSourceKey) {
		_activity = sra;
		_listener = listener;
		_basemapSourceKey = basemapSourceKey;
	}
	
	void executeBody() {
		BaseMapSources sources = BaseMapSources.getInstance();
		String jsonUrl = sources.getBaseMapJsonUrl(_basemapSourceKey);
		// The source key goes to the fetcher as well, and the callback returns it as
		// basemapSourceKey.
		GetTileJsonOverNetwork nTab = new GetTileJsonOverNetwork(this, jsonUrl, _basemapSourceKey);
		final String title = "Verifying Network Basemap...";
		final String detail = "Verifying selected Network Basemap...";
		// Dialog 0 is prepared and shown before the thread starts, so it exists by the time the
		// result handler removes it.
		_activity.prepareCancellableDialog(title, detail, nTab);
		_activity.showDialog(0);
		Thread tThread = new Thread(nTab);
		tThread.start();
	}
	
	public void execute(){
		executeBody();		
	}
		
	/**
	 * Runs on whatever thread the fetcher uses, so the handling is reposted with runOnUiThread
	 * before any dialog is touched.
	 */
	public void availableJsonAsText(final String jsonStr, final boolean err, final String errStr,
			final String basemapSourceKey) {
		final VerifyNetworkBaseMap vnmb = this;
		Runnable uiUpdate = new Runnable() {
	    public void run() {
	    	vnmb.PostAvailableJsonAsText(jsonStr, err, errStr, basemapSourceKey);
	    }
	  };
	  _activity.runOnUiThread(uiUpdate);

	}
	
	public void PostAvailableJsonAsText(final String jsonStr, final boolean err, final String errStr,
			final String basemapSourceKey) {

		try {
			// Removing dialog 0 may throw if it is already gone; that is ignored so the listener
			// is still called.
			_activity.removeManagedDialog(0);
		}
		catch (Exception e){
			//not an error
		}
		
		// Only err decides the outcome; jsonStr itself is not inspected here, and success shows no
		// dialog at all.
		if (err){
			String title = "Error verify Network Basemap Source"; 
			_activity.prepareInfoDialog(title, errStr, null);
			_activity.showDialog(1);
		}

		if ( _listener != null){
			_listener.networkBaseMapVerified(!err);
		}
	}
	


};
