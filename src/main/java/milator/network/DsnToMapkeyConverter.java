/*
 * Sends the inputs as one POST request, together with the stored key list and, when in-app billing
 * is needed, an orders string. It parses the XML reply into a results vector and hands that vector
 * to a listener. run leads through execute and startOperation to an asynchronous getter, which
 * calls back setUrlText on this object. That callback either parses the reply or records the
 * error, then notifies the listener unless cancel has been called. unforeSeenException only
 * records its message in the shared error fields; it does not notify the listener itself.
 */
package milator.network;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import milator.storage.AppType;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.Cancellable;

public class DsnToMapkeyConverter 
implements HttpUrlTextReceiver, Cancellable, Runnable {

    public interface DsnToMapkeyListener {
        public void dsnToMapkeyConverted(boolean errorOccured, 
                String errorMsg, Vector results);
    }

    private Vector _inputV;
    private Context _callingContext;
    private DsnToMapkeyListener _listener;
    private boolean _cancelled;
    private AsynchronousHttpUrlGetter _ahug;
    private Vector _resultsV;
    private boolean _errFlag;
    private String _errMesg;
    private GetOrdersString _gos = null;

    public DsnToMapkeyConverter(
            DsnToMapkeyListener listener, 
            Vector dsnV, Context context) {
        _listener = listener;
        _inputV = dsnV;
        _callingContext = context;
        _cancelled = false;
        _errFlag = false;
        _errMesg = "";
        _ahug = null;
        _resultsV = null;
    }
    
    /**
     * Creates and runs the order-string fetcher on first use and reuses the same fetcher on later
     * calls.
     */
    private String getOrdersString() {
        if (null == _gos) {
            _gos = new GetOrdersString();
            _gos.execute(_callingContext);
        }
        return _gos.getOrdersString();
    }

    @Override
    public void setUrlText(
            Object client, 
            String url, String urlText, 
            boolean errorOccured, String errorMessageIf) {
        // On error the reply is not parsed, so _resultsV keeps its constructor value of null and
        // the listener receives a null results vector.
        if (errorOccured) {
            _errFlag = errorOccured;
            _errMesg = errorMessageIf;
        } else {
            parseResults(urlText);
        }
        emitCallback();
    }

    @Override
    public void allUrlsFetched() {
        // Do nothing
    }

    @Override
    public void unforeSeenException(String exceptionMessage) {
        _errFlag = true;
        _errMesg = exceptionMessage;
    }

    private void parseResults(String xmlStr) {
        try {
            Document document = null;

            byte[]bytes = xmlStr.getBytes("UTF-8");
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

            DocumentBuilderFactory factory = 
                DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations disallowed, any reply containing one fails to parse and
            // lands in the catch below. A parser that does not know this feature throws here, and
            // parsing then goes on with default settings.
            try {
                factory.setFeature(
                        "http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
                // Feature not supported by this parser
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(bais);

            Element element = document.getDocumentElement();
            element.normalize();
            _resultsV = CancellableSearcher.parseDownloadedDSNsElement(
                    element);
        } catch (Exception e) {
            _errFlag = true;
            _errMesg = e.toString();
        }
    }

    /**
     * After cancel the callback is dropped entirely, so a cancelled caller never hears back. On
     * error the listener gets the stored message; on success it gets an empty string.
     */
    private void emitCallback() {
        if (getCancelled()) {
            return;
        }
        if (null != _listener) {
            if (_errFlag) {
                _listener.dsnToMapkeyConverted(true, _errMesg, _resultsV);
            } else {
                _listener.dsnToMapkeyConverted(false, "", _resultsV);
            }
        }
    }

    /**
     * The orders string stays null when in-app billing is not needed. RestUrls builds the POST
     * fields from the inputs, the keys and the orders. The request is added with a null client
     * object, which setUrlText receives as its client argument.
     */
    private void startOperation() {
        Vector keyV = MapDb.getInstance().getKeyList();
        String ordersStr = null;
        if (AppType.getInAppBillingNeeded()) {
            ordersStr = this.getOrdersString();
        }
        RestUrls restUrls = RestUrls.getInstance();
        String urlStr = restUrls.getDsnToMapKeyUrlBase();
        Vector fieldsV = restUrls.getDsnToMapKeyUrlParameters(
                _inputV, keyV, ordersStr);

        _ahug = new AsynchronousHttpUrlGetter(this);
        _ahug.setUsePost(true);
        _ahug.addPostUrl(null, urlStr, fieldsV);
        _ahug.execute();
    }

    private void execute() {
        startOperation();
    }

    public boolean getCancelled() {
        return _cancelled;
    }

    /**
     * The flag is set before the getter is stopped, so a reply arriving during cancellation is
     * discarded by emitCallback. Any exception while cancelling is ignored.
     */
    @Override
    public void cancel() {
        try {
            _cancelled = true;
            if (null != _ahug) {
                _ahug.cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the request on the thread that calls run; the reply then arrives through the getter's
     * callbacks.
     */
    @Override
    public void run() {
        execute();
    }
}
