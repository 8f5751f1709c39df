/*
 * Fetches rating parameters from a REST URL on a background thread and parses the returned text
 * into ConfigurableParams. On success it stores them in the RatingParamsDb singleton on the
 * activity's UI thread, unless cancel() has run first. refresh() starts the fetch, and the getter
 * reports back through setUrlText. Fetch and parse failures are only logged or dropped.
 */
package milator.appirater;

import android.app.Activity;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.Dbg;

class RefreshRatingParamsOverNetwork implements HttpUrlTextReceiver, Cancellable {
    private Activity _activity;
    private boolean _cancelled;
    private AsynchronousHttpUrlGetter _ahug;
    
    RefreshRatingParamsOverNetwork(Activity activity) {
        _activity = activity;
        _ahug = null;
        _cancelled = false;
    }

    public void setUrlText(Object cookie, String url, String urlText, boolean error, String errorMsg) {
        if (error) {
            Dbg.println("mbgl:RatingParamsDb Refresh error" + (errorMsg != null ? errorMsg : ""));
        } else {
            final ConfigurableParams params = new ConfigurableParams();
            // Text that fails to parse is dropped silently, so the database keeps its previous
            // parameters.
            if (params.parseFromString(urlText)) {
                _activity.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            UpdateRatingParamsDb(params);
                        }
                    }
                );
            }
        }
    }
    void UpdateRatingParamsDb(ConfigurableParams params) {
        // The cancel flag is checked here, at update time, so a cancel that lands after the
        // download but before the posted Runnable runs still blocks the write.
        if (params != null && !getCancelled()) {
            RatingParamsDb.getInstance(_activity).updateRatingParamsDb(params);
        }
    }
    public void allUrlsFetched() {
    }
    public void cancel() {
        _cancelled = true;
        if (_ahug != null) {
            // The getter reference is cleared only if its cancel() returns normally; exceptions
            // are swallowed either way.
            try { _ahug.cancel(); _ahug = null; } catch (Exception ex) {}
        }
    }
    private boolean getCancelled() { return _cancelled; }
    
    private void fetchOverNetwork() {
        try {
            String url = RestUrls.getInstance().getRatingParamsHttpUrl(RaterStats.getPreCreatedKeyValueArray());        
            _ahug = new AsynchronousHttpUrlGetter(this);
            _ahug.addUrl(null, url);
            // The getter runs as a Runnable on a new thread, so refresh() returns without waiting
            // for the network.
            new Thread(_ahug).start();
        } catch (Exception ex) {
            Dbg.println("mbgl:" + ex.toString());
        }
    }
    public void unforeSeenException(String exceptionString) {
    }
    public void refresh() {
         fetchOverNetwork();
    }
}
