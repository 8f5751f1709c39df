/*
 * Fetches the purchased-subscriptions list from the server with one POST request and overwrites
 * the subscription database with the response text. execute, also reachable through run so it can
 * be handed to a thread, gathers the map key list, size preferences, package name and orders
 * string into the request parameters and starts an AsynchronousHttpUrlGetter built with this
 * object as its text receiver. The response is handled in setUrlText; failures there, in
 * unforeSeenException or in execute itself set the shared _err and _errStr fields before
 * issueCallback reports them to the listener. cancel sets a flag that blocks both the database
 * overwrite and the listener callback.
 */
package milator.subscriptions;

import android.content.Context;

import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.AppType;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;

/**
 * This is the class that hits the server and populates the subscriptions db
 * based on the server's response
 */
public class PopulateSubscrDbOverNetwork implements HttpUrlTextReceiver,
                                                    Runnable, Cancellable {

    /**
     * Set by cancel; once true, no response text is written to the database and the listener is no
     * longer told anything.
     */
    private boolean _cancelled;
    private AsynchronousHttpUrlGetter _ahug;
    private Context _callingContext;

    private GetOrdersString _gos;

    public interface PopulateSubscrDbOverNetworkListener {
        public void subscrdbPopulated(boolean err, String errStr);
    }

    private PopulateSubscrDbOverNetworkListener _listener;

    /**
     * Outcome reported to the listener, shared by every failure path.
     */
    private boolean _err;
    private String _errStr;

    public PopulateSubscrDbOverNetwork(
            Context callingContext,
            PopulateSubscrDbOverNetworkListener listener) {
        _ahug = null;
        _callingContext = callingContext;
        _listener = listener;
        _cancelled = false;
        _err = false;
        _errStr = "";

    }

    /**
     * Also cancels the pending request if execute has already created the getter; any exception
     * from the getter's cancel is ignored.
     */
    public void cancel() {
        _cancelled = true;
        if (_ahug != null) {
            try {
                _ahug.cancel();
            } catch (Exception e) {
            }
        }
    }

    private boolean getCancelled() {
        return _cancelled;
    }

    private void issueCallback() {
        if ((_listener != null) && !getCancelled()) {
            _listener.subscrdbPopulated(_err, _errStr);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void allUrlsFetched() {
    }

    /**
     * {@inheritDoc}
     */
    public void setUrlText(Object o1, String url, String text, boolean err,
            String errStr) {
        if (!err) {
            SubscrDbImpl sd = (SubscrDbImpl) SubscrDb.getInstance();
            // The response is only written when not cancelled; a failed overwrite marks an error
            // but leaves _errStr at its initial empty value.
            if (!getCancelled() && !sd.overwriteSubscriptionDb(text)) {
                _err = true;
            }
        } else {
            _err = true;
            _errStr = errStr;
        }
        issueCallback();
    }

    public void unforeSeenException(String err) {
        _err = true;
        _errStr = err;
        issueCallback();
    }

    private String getOrdersString() {
        if (_gos == null) {
            _gos = new GetOrdersString();
            _gos.execute(_callingContext);
        }
        return _gos.getOrdersString();
    }

    public void execute() {
        try {
            _ahug = new AsynchronousHttpUrlGetter(this);
            Vector keyList = MapDb.getInstance().getKeyList();

            RestUrls restUrls = RestUrls.getInstance();

            String purchasedSubsUrl = restUrls.getPurchasedSubsHttpUrlBase();
            TrackStorePreferences tsp = TrackStorePreferences.getInstance();

            boolean includeOidDbVersion = true;

            Vector postParams = restUrls.getPurchasedSubsHttpUrlParameters(
                    "", keyList,
                    tsp.getUseSizeParam(), tsp.getSizeValue(),
                    "",
                    AppType.getPackageName(),
                    getOrdersString(),
                    AppType.getInAppBillingNeeded(), includeOidDbVersion);

            _ahug.addPostUrl(null, purchasedSubsUrl, postParams);
            _ahug.setUsePost(true);
            _ahug.execute();
        } catch (Exception e) {
            _err = true;
            _errStr = e.toString();
            issueCallback();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        execute();
    }

}
