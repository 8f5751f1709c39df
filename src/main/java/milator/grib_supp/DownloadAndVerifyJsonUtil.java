/*
 * Runs a DownloadAndVerifyJson fetch with UI feedback around it. executeBody shows cancellable
 * dialog 0 with the fetcher as its cancel target and starts the fetch on a new thread. The fetch
 * result arrives on that worker thread and is moved to the UI thread, where dialog 0 is removed,
 * dialog 1 shows the error text on failure, and the listener is told whether it succeeded.
 */
package milator.grib_supp;

import milator.view.ActivityWithBuiltInDialogs;

public class DownloadAndVerifyJsonUtil implements DownloadAndVerifyJson.DownloadAndVerifyJsonListener {
    ActivityWithBuiltInDialogs _activity;
    String _url;
    String _fileUrl;
    String _featureName;
    boolean _isJsonEncrypted;
    public interface DownloadAndVerifyJsonUtilListener {
        void jsonDownloadedAndVerified(boolean success);
    }
    DownloadAndVerifyJsonUtilListener _listener;

    public DownloadAndVerifyJsonUtil(ActivityWithBuiltInDialogs activity,
                               DownloadAndVerifyJsonUtilListener listener,
                               String urlStr,
                               String fileUrlStr,
                               String featureName,
                               boolean isJsonEncrypted)
    {
        _activity = activity;
        _listener = listener;
        _url = urlStr;
        _fileUrl = fileUrlStr;
        _featureName = featureName;
        _isJsonEncrypted = isJsonEncrypted;
    }

    void executeBody() {
        String msg = "Verifying for " + _featureName + "...";
        DownloadAndVerifyJson fetcher = new DownloadAndVerifyJson(this, _url, _fileUrl, _isJsonEncrypted);
        // Cancelling this dialog sets the fetcher's flag, which stops its callback, so in that
        // case this class's listener is never called.
        _activity.prepareCancellableDialog(msg, msg, fetcher);
        _activity.showDialog(0);
        Thread thread = new Thread(fetcher);

        thread.start();
    }

    public void execute() {
        executeBody();
    }

    /**
     * Called on the fetch thread; dialogs must be touched on the UI thread, hence the hand-off.
     */
    public void availableJsonAsTextString(final String text, final boolean err, final String errStr, final String fileUrl) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                PostAvailableJsonAsText(text, err, errStr, fileUrl);
            }
        });
    }

    public void PostAvailableJsonAsText(String text, boolean err, String errStr, String fileUrl) {
        try {
            // Removal can throw, e.g. when the dialog is already gone; that is ignored.
            _activity.removeManagedDialog(0);
        } catch (Exception e) {
            ;
        }

        if (err) {
            String title = "Error verifying for " + _featureName + ".";
            _activity.prepareInfoDialog(title, errStr, null);
            _activity.showDialog(1);
        }

        if (_listener != null) {
            // Called on failure too, right after the error dialog is shown rather than after it is
            // dismissed.
            _listener.jsonDownloadedAndVerified(!err);
        }
    }
}
