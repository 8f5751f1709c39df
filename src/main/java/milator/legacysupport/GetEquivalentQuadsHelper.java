/*
 * After a successful migration, asks the user to download new maps. On Continue it shows a
 * cancellable progress dialog and runs GetEquivalentQuads on a new thread. The result is brought
 * back to the UI thread, and a non-null list goes to the track navigator's download-all-charts
 * action. Cancel shows a download-cancelled notice. Dialog 2 is the question, 0 the progress and 1
 * any info or error message.
 */
package milator.legacysupport;

import android.content.DialogInterface;

import java.util.Vector;

import milator.mbglintf.TrackNavigatorActivity;
import milator.mbglintf.ViewUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

public class GetEquivalentQuadsHelper implements GetEquivalentQuads.GetEquivalentQuadsListener
{
	TrackNavigatorActivity _activity;
    /**
     * The question dialog is removed, not just dismissed, and a failure to remove it is ignored so
     * the follow-up still runs.
     */
    private DialogInterface.OnClickListener _clickedNoForDownload = new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int id) 
        {
            try
            {
            	_activity.removeManagedDialog(2);
            }
            catch (Exception e)
            {
            	
            }
        	clickedCancelToMapDownload();
        }
    };
    /**
     * Reached only from the Cancel button; title and message come from string resources.
     */
    private void clickedCancelToMapDownload()
    {
    	ActivityWithBuiltInDialogs activity = _activity;
    	String title = ViewUtil.getString(activity, R.string.download_cancelled_title);
    	String msg = ViewUtil.getString(activity, R.string.download_cancelled_message);

    	activity.prepareInfoDialog(title,msg,null);
		activity.showDialog(1);
    }

    /**
     * Same dialog removal as the Cancel button, then the equivalent-map lookup starts.
     */
    private DialogInterface.OnClickListener _clickedYesForDownload = new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int id) 
        {
            try
            {
            	_activity.removeManagedDialog(2);
            }
            catch (Exception e)
            {
            	
            }
        	getListOfEquivalentMaps();
        }
    };
    /**
     * The same instance goes to the cancellable dialog and to the thread, since it is both
     * Cancellable and Runnable.
     */
    private void getListOfEquivalentMaps()
    {
    	GetEquivalentQuads h = new GetEquivalentQuads(this);
    	_activity.prepareCancellableDialog("Preparing", "Getting equivalent maps to download...", h);
    	_activity.showDialog(0);
    	Thread th = new Thread(h);
    	th.start();
    }
	/**
	 * Called on the network side, so the dialog work is posted to the UI thread.
	 */
	public void equivalentQuadsToDownload(final boolean err, final String errMsg, final Vector resultsV)
	{
		_activity.runOnUiThread(new Runnable() {

			public void run()
			{
				PostEquivalentQuadsToDownload(err, errMsg, resultsV);
			}
		
		});
	}
	/**
	 * Dismissing dialog 0 is allowed to fail. A success with null results ends here with no
	 * further dialog.
	 */
	private void PostEquivalentQuadsToDownload(boolean err, String errMsg, Vector resultsV)
	{
        ActivityWithBuiltInDialogs activity = _activity;
    	try
    	{
    		activity.dismissDialog(0);
    	}
    	catch (Exception e)
    	{
    	}
    	if (err)
    	{
    		activity.prepareInfoDialog("Error", errMsg, null);
    		activity.showDialog(1);
    	}
    	else
    	{
    		if (resultsV != null)
    		{
    			downloadSelectedQuads(resultsV);
    		}
    	}
	}
	
	/**
	 * The Vector is handed over as parsed, with no filtering.
	 */
	private void downloadSelectedQuads(Vector resultsV)
	{
		_activity._trackNavigator.downloadAllChartsClicked(resultsV);
	}
	
    /**
     * Prepares and shows the Continue/Cancel question whose buttons use the two listeners above.
     */
    private void execute()
    {
        ActivityWithBuiltInDialogs activity = _activity;
        String title = "Download upgraded maps";
        String msg = "You must download new maps for the i-Boating client.";
        String okString = "Continue";
        String cancelString = "Cancel";
        activity.prepareCustomAskDialog(title, msg, okString, cancelString, _clickedYesForDownload, _clickedNoForDownload);
		activity.showDialog(2);
    }
    public GetEquivalentQuadsHelper(TrackNavigatorActivity activity)
	{
		_activity = activity;
	}
	/**
	 * Entry point CopyOldDataHelper calls once migration reports no error.
	 */
	public static void downloadEquivalentNewMaps(TrackNavigatorActivity activity)
	{
    	GetEquivalentQuadsHelper h = new GetEquivalentQuadsHelper(activity);
    	h.execute();
	}
}
