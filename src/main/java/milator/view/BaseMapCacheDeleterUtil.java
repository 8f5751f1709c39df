/*
 * Runs a cache purge behind a confirmation dialog and a progress dialog. execute shows the ask
 * dialog. Confirming dismisses it, shows a non-cancellable progress dialog and runs a
 * BaseMapCacheDeleter on a new thread with this object as its listener. The deleter's
 * cachedDeleted callback moves to the UI thread, where PostCacheDeletion closes the progress
 * dialog and reports success or the error in an info dialog.
 */
package milator.view;

import android.content.DialogInterface;

import milator.storage.BaseMapCacheDeleter;

class BaseMapCacheDeleterUtil implements BaseMapCacheDeleter.BaseMapCacheDeleterListener
{
    private ActivityWithBuiltInDialogs _activity;

    BaseMapCacheDeleterUtil(ActivityWithBuiltInDialogs activity) {
        _activity = activity;
    }

    /**
     * Non-null only while a purge is running. It is set before the thread starts, so a pause in
     * between can still cancel it.
     */
    BaseMapCacheDeleter _bmcd = null;

    /**
     * Cancels any running purge and forgets it; when the field is null this does nothing.
     */
    public void OnActivityPause()
    {
        if (_bmcd != null) {
            _bmcd.cancel();
            _bmcd = null;
        }
    }

    public void execute() {
        deleteCacheWithAsking();
    }

    private void deleteCacheWithAsking()
    {
        _activity.prepareAskDialog("Delete cache",
                                   "This will purge all cache. This will **NOT** delete any saved charts. Continue?",
                                   _yesClicked, null);
        _activity.showDialog(2);

    }

    private void deleteCache()
    {
        _activity.prepareNonCancellableProgressDialog(
            "Deleting cache.", "Please wait while we purge all cache...");
        _bmcd = new BaseMapCacheDeleter(this);
        _activity.showDialog(3);
        (new Thread(_bmcd)).start();
    }

    private DialogInterface.OnClickListener _yesClicked =
    	new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    try {
                        _activity.dismissDialog(2);
                    } catch(Exception e) {}
                    deleteCache();
            }
    };

    public void cachedDeleted(final boolean err, final String errMsg)
    {
        // The listener is called from the worker thread, and dialogs may only be touched on the UI
        // thread.
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                PostCacheDeletion(err, errMsg);
            }
        }
        );
    }

    public void PostCacheDeletion(boolean err, String errMsg)
    {
        String msg;
        String title;

        _bmcd = null;
        try {
            _activity.dismissDialog(3);
        } catch(Exception e) {}

        // The error title is the default. A null errMsg gives the generic message with no details.
        title = "Error deleting cache";
        if (err) {
            if (errMsg != null) {
                msg = "An error occurred when purging cache:" + errMsg;
            } else {
                msg = "An error occurred when purging cache.";
            }
        }
        else {
            title = "Operation successful";
            msg = "Cache was successfully purged";
        }
        _activity.prepareInfoDialog(title, msg, null);
        _activity.showDialog(1);
    }


}
