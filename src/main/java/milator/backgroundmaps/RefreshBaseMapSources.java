/*
 * Runs a refresh of the shared list of background map sources behind a progress dialog, then
 * reports the outcome in an info dialog and to an optional listener. execute asks the
 * BaseMapSources singleton to refresh and passes this object as its callback.
 * basemapSourcesRefreshed hands the result to the UI thread, where PostbasemapSourcesRefreshed
 * swaps progress dialog 0 for result dialog 1 and then tells the listener.
 */
package milator.backgroundmaps;

import java.util.Vector;

import milator.view.ActivityWithBuiltInDialogs;

public class RefreshBaseMapSources implements BaseMapSources.BaseMapSourcesRefreshListener {
	public interface RefreshBaseMapSourcesListener{
		void refreshBaseMapSourceFinished(boolean success);
	}
	RefreshBaseMapSourcesListener _listener;
	ActivityWithBuiltInDialogs _activity;
	public RefreshBaseMapSources(ActivityWithBuiltInDialogs sra, RefreshBaseMapSourcesListener listener) {
		_activity = sra;
		_listener = listener;
	}
	
	void executeBody() {
		BaseMapSources sources = BaseMapSources.getInstance();
		final String title = "Refreshing...";
		final String detail = "Refreshing available background maps...";
		// Dialog 0 is prepared and shown before the refresh starts, so it already exists when the
		// result handler tries to remove it.
		_activity.prepareCancellableDialog(title, detail, sources);
		_activity.showDialog(0);
		sources.refreshAvailableSources(this);
	}
	
	public void execute(){
		executeBody();		
	}
		
	/**
	 * Reposts the result through runOnUiThread so all dialog work runs on the activity's UI
	 * thread, whichever thread delivered the callback; keyValuePairsV is passed along but not
	 * read.
	 */
	public void basemapSourcesRefreshed(final Vector keyValuePairsV,
																						final boolean err, final String errStr) 		{
		final RefreshBaseMapSources rfms = this;
		Runnable uiUpdate = new Runnable() {
	    public void run() {
	    	rfms.PostbasemapSourcesRefreshed(keyValuePairsV, err, errStr);
	    }
	  };
	  _activity.runOnUiThread(uiUpdate);

	}
	
	public void PostbasemapSourcesRefreshed(final Vector keyValuePairsV,
			final boolean err, final String errStr) 		{

		// Removing dialog 0 can throw if it is no longer managed; that is ignored so the result
		// dialog still appears.
		try {
			_activity.removeManagedDialog(0);
		}
		catch (Exception e){
			//not an error
		}
		
		// err picks the texts: on error the title is "Error" and the body is errStr, while on
		// success both are replaced by fixed texts.
		String title = "Error"; 
		String msg = errStr;
		if (!err){
			title = "Refresh Successful";
			msg = "List of available background maps refreshed succesfully.";
		}
		_activity.prepareInfoDialog(title, msg, null);
		_activity.showDialog(1);

		// The listener receives !err, so true means the refresh succeeded.
		if ( _listener != null){
			_listener.refreshBaseMapSourceFinished(!err);
		}
	}
	


};
