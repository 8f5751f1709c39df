/*
 * Decides whether to run the scoped-storage copy, checking only on the first call in a process,
 * and drives it from an activity. It shows a cancellable progress dialog, keeps the screen on and
 * starts a CopyToScoped on a new thread with this helper as its listener. The result is moved onto
 * the UI thread, and the dialog is removed. Then either an error dialog is shown, whose button
 * finishes the flow, or the caller's listener is told directly. Static fields hold the attempt
 * flag and the current helper, so setListenerIsGone and forceCreateDoneFile act on the last helper
 * started.
 */
package milator.migratetoscoped;

import android.content.Context;
import android.content.DialogInterface;

import milator.mbglintf.DialogHelperActivity;
import milator.storage.DeviceContext;
import milator.storage.PermissionPrefs;
import milator.util.MGLMapHelper;

public class CopyToScopedHelper implements CopyToScoped.CopyToScopedListener
{
    public interface CopyToScopedHelperListener
    {
        public void copyScopeHelperFinished();
    }

    private CopyToScoped _cod = null;
    DialogHelperActivity _activity;
    CopyToScopedHelperListener _listener;
    /**
     * Checked first in shouldCopyToScoped; while false, no copy is started.
     */
    private static boolean MIGRATE_TO_SCOPED_ENABLED = false;
    private static boolean MIGRATE_TO_SCOPED_ATTEMPT = false;		//static to make sure this doesnt keep getting set over and over again
    private static CopyToScopedHelper _currHelper;
    /**
     * Once set, copyToScopedFinished drops the result without touching the UI.
     */
    private boolean _callingActivityFinished = false;


    public CopyToScopedHelper(DialogHelperActivity activity, CopyToScopedHelperListener listener)
    {

        _activity = activity;
        _listener = listener;
    }
    /**
     * Every condition must hold: the feature switch, scoped storage enabled, a storage permission
     * value other than 1, and no marker from an earlier copy.
     */
    private static boolean shouldCopyToScoped(Context context)
    {
        if (!MIGRATE_TO_SCOPED_ENABLED)
            return false;
        if (!DeviceContext.SCOPED_STORAGE_ENABLED)
            return false;
        PermissionPrefs pp = PermissionPrefs.getInstance(context);
        int result = pp.getStoragePerms();
        // Only a stored value of 1 counts as no permission; every other value passes.
        boolean hasPerms = (result != 1);
        if (!hasPerms)
            return false;
        if (CopyToScoped.getOldDataAlreadyCopied(context))
            return false;
        return true;
    }
    /**
     * Dismisses the error dialog and continues the flow; removal errors are ignored so the
     * callback still fires.
     */
    private DialogInterface.OnClickListener _callbackOnFailure = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            try
            {
                _activity.removeManagedDialog(1);
            }
            catch (Exception e)
            {}
            issueCallback();
        }
    };

    private void executeBody()
    {
        // The copier gets the activity as its Context and is handed to the progress dialog as its
        // cancellable.
        CopyToScoped cod = new CopyToScoped(_activity, this);
        _cod = cod;
        _activity.prepareCancellableDialog("Migrating Data To Scoped Storage",
                "This process may take a few minutes. Google Play requires all data to be migrated To Scoped Storage...", cod);
        // Id 0 pairs with removeManagedDialog(0) in PostCopyToScoped, and id 1 is used for the
        // error dialog.
        _activity.showDialog(0);
        MGLMapHelper.keepScreenOn(true, _activity);
        // The result comes back on this worker thread through copyToScopedFinished.
        new Thread(cod).start();
    }

    private void createDoneFileAction()
    {
        if (_cod != null)
        {
            _cod.createDoneFileAction();
        }
    }
    private void setCallingActivityFinished()
    {
        //the calling activity may have gone away. so dont do the callback
        _callingActivityFinished = true;
    }
    @Override
    public void copyToScopedFinished(final boolean err, final String errMsg)
    {
        // Runs on the worker thread, so the check happens before anything is posted to the UI.
        if (_callingActivityFinished)
            return; //cannot do anything at this point involving the UI
        _activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                PostCopyToScoped(err, errMsg);

            }
        });

    }
    /**
     * Releases the screen and removes the progress dialog before branching, so both paths start
     * from the same UI state.
     */
    private void PostCopyToScoped(boolean err, String errMsg)
    {
        MGLMapHelper.keepScreenOn(false, _activity);
        try
        {
            _activity.removeManagedDialog(0);
        }
        catch(Exception e)
        {}
        // With an error, the listener is called only after the user dismisses the info dialog.
        if (err)
        {
            String fullMsg = "";
            if (errMsg != null)
                fullMsg += errMsg;
            String title = "Error migrating data to scoped storage.";
            _activity.prepareInfoDialog(title, fullMsg,
                    _callbackOnFailure);
            _activity.showDialog(1);

        }
        else
        {
            issueCallback();
        }


    }
    private void issueCallback()
    {
        if (_listener != null)
            _listener.copyScopeHelperFinished();
    }
    public void execute()
    {
        executeBody();
    }

    /*
    * true if it actually attempted to copy STUFF
    */
    public static boolean attemptMigrateToScopedDataCopyOnce(DialogHelperActivity activity,
                                                             CopyToScopedHelperListener listener)
    {
        boolean retVal = false;
        // The flag is set before the checks, so even a call that copies nothing blocks every later
        // attempt in this process.
        if (!MIGRATE_TO_SCOPED_ATTEMPT)
        {
            MIGRATE_TO_SCOPED_ATTEMPT = true; //so this doesnt get attempted again and again
            if (shouldCopyToScoped(activity))
            {
                retVal = true;
                _currHelper =
                new CopyToScopedHelper(activity, listener);
                _currHelper.execute();
            }
        }
        // When nothing was started, the listener runs synchronously on the calling thread before
        // this returns; otherwise it runs later on the UI thread.
        if (retVal == false)
        {
            //the caller expects a callback here. otherwise the app will never be able to proceed
            if (listener != null)
                listener.copyScopeHelperFinished();
        }
        return retVal;
    }
    /**
     * Affects only the most recent helper; a copy already running continues, but its result is
     * ignored.
     */
    public static void setListenerIsGone()
    {
        if (_currHelper != null)
            _currHelper.setCallingActivityFinished();
    }
    /**
     * Writes the marker through the current copier even if it is still running or failed, so later
     * shouldCopyToScoped checks return false.
     */
    public static void forceCreateDoneFile()
    {
        if (_currHelper != null)
            _currHelper.createDoneFileAction();
    }
}
