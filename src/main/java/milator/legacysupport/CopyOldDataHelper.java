/*
 * Drives the legacy data migration from the activity. It shows a non-cancellable progress dialog,
 * keeps the screen on and runs CopyOldData on a new thread. When the worker finishes, it moves
 * back to the UI thread, undoes the screen flag and the dialog, then reports an error or goes on
 * to offer the new-map download.
 */
package milator.legacysupport;

import milator.mbglintf.TrackNavigatorActivity;
import milator.storage.AppType;
import milator.util.FileUtil;
import milator.util.MGLMapHelper;

public class CopyOldDataHelper implements CopyOldData.CopyOldDataListener
{
	TrackNavigatorActivity _activity;
	
	/**
	 * Runs on the UI thread. Dismissing dialog 3 may throw if it is not showing, so that is
	 * ignored; the map download is offered only when migration reported no error.
	 */
	private void PostCopyOldData(boolean err, String errMsg)
	{
		
		MGLMapHelper.keepScreenOn(false, _activity);
		
		try
		{
			_activity.dismissDialog(3);
		}
		catch (Exception e)
		{
		}
		if (err)
		{
			String m = "";
			if (errMsg != null)
			{
				m += errMsg;
			}
			_activity.prepareInfoDialog("Error migrating user data.", m, null);
			_activity.showDialog(1);
		}
		else
		{
			GetEquivalentQuadsHelper.downloadEquivalentNewMaps(_activity);

		}
	}
	
	/**
	 * Called on the worker thread, so the dialog and screen work is posted to the UI thread.
	 */
	public void copyOldDataFinished(final boolean err, final String errMsg)
	{
		_activity.runOnUiThread(new Runnable(){

			public void run() 
			{
				PostCopyOldData(err, errMsg);
			}});
	}
	
	public void execute()
	{
		executeBody();
	}
	/**
	 * The progress dialog is shown before the thread starts, so the completion path always has
	 * dialog 3 to dismiss.
	 */
	private void executeBody( ) 
	{
		_activity.prepareNonCancellableProgressDialog("Migrating User Data", "Migrating User Data...");
		_activity.showDialog(3);			
		MGLMapHelper.keepScreenOn(true, _activity);
		CopyOldData coldTask = new CopyOldData(this);
		Thread th = new Thread(coldTask);
		th.start();
	}
    /**
     * True only when the build flag allows it, the app type asks for it and no marker file exists
     * yet.
     */
    private static boolean shouldCopyOldData()
    {
    	boolean ret = false;
    	if (FileUtil.LEGACY_DATA_COPY_ENABLED && AppType.getDoLegacyDataCopy())
    	{
        	if (!CopyOldData.getOldDataAlreadyCopied())
        	{
        		ret = true;
        	}
    	}
    	return ret;
    }
    
	/**
	 * Set before the check, so any later call in the same process returns false, even if the first
	 * check chose not to copy.
	 */
	private static boolean LEGACY_DATA_COPY_ATTEMPT = false;
    public static boolean attemptLegacyDataCopyOnce(TrackNavigatorActivity activity)
    {
    	boolean ret = false;
    	if (!LEGACY_DATA_COPY_ATTEMPT)
    	{
    		LEGACY_DATA_COPY_ATTEMPT = true;
    		
	    	boolean shouldCopyOldData = shouldCopyOldData();
	    	if (shouldCopyOldData)
	    	{
	    		CopyOldDataHelper h = new CopyOldDataHelper(activity);
	    		h.execute();
	    		ret = true; // attempted
	    	}
    	}
    	return ret;
    }
    
	public CopyOldDataHelper(TrackNavigatorActivity activity)
	{
		_activity = activity;
	}

}
