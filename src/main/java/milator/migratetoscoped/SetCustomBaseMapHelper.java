/*
 * Runs SetCustomBaseMap for an activity behind a non-cancellable progress dialog with the screen
 * kept on. On the UI thread it then removes the dialog, releases the screen and calls the
 * listener. The error flag and message are not passed on, so the caller proceeds the same way
 * after success or failure.
 */
package milator.migratetoscoped;

import milator.mbglintf.DialogHelperActivity;
import milator.storage.AppType;
import milator.util.MGLMapHelper;

public class SetCustomBaseMapHelper implements SetCustomBaseMap.SetCustomBaseMapListener
{

    public interface SetCustomBaseMapHelperListener
    {
        public void customBaseMapHelperFinished();//just presume that you will do everything from the ui thread here
    }

    DialogHelperActivity _activity;
    SetCustomBaseMapHelperListener _listener;

    public SetCustomBaseMapHelper(DialogHelperActivity activity, SetCustomBaseMapHelperListener listener)
    {
        _activity = activity;
        _listener = listener;
    }
    private void executeBody()
    {
        // Same app-type check as SetCustomBaseMap; here it also skips the dialog and calls back
        // synchronously.
        if (!AppType.getFishingAppWithNewLookFeel())
        {
            issueCallback();
            return;
        }
        SetCustomBaseMap customBM = new SetCustomBaseMap(_activity, this);
        _activity.prepareNonCancellableProgressDialog("Doing One Time Setup",
                "Doing One Time Setup. Please be patient...");
        // Id 3 must match the removeManagedDialog(3) call in PostSetCustomBaseMap.
        _activity.showDialog(3);
        MGLMapHelper.keepScreenOn(true, _activity);
        new Thread(customBM).start();
    }

    public void setCustomBaseMapFinished(final boolean err, final String errMessage)
    {
        // The worker reports on a background thread, so the UI work is moved to the activity's UI
        // thread.
        _activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                PostSetCustomBaseMap(err, errMessage);

            }
        });
    }
    private void PostSetCustomBaseMap(boolean err, String errMessage)
    {
        MGLMapHelper.keepScreenOn(false, _activity);
        try
        {
            // Removal errors are ignored so the listener is still called.
            _activity.removeManagedDialog(3);
        }
        catch (Exception e)
        {}
        //this is a one-time activity, so if there is an error, just proceed. no biggie.
        issueCallback();
    }
    private void issueCallback()
    {
        if (_listener != null)
            _listener.customBaseMapHelperFinished();
    }
    public void execute()
    {
        executeBody();
    }
}
