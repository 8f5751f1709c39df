/*
 * Sends rating statistics as a single HTTP GET to a URL built from the given parameter Vector,
 * meant to run on its own thread. The response body is never read. A non-200 status only prints a
 * marker, and every exception is swallowed in execute(), so callers get no result or error.
 */
package milator.appirater;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import milator.storage.RestUrls;

class SendAppRateStats implements Runnable {
    private Vector _params;
    SendAppRateStats(Vector params) { _params = params; }
    private void connectToUrlAndIgnoreResponse(String encodedUrlBefore) 
    throws IOException {
        HttpURLConnection urlConn = null;
        try {
            URL url = new URL(encodedUrlBefore);
            urlConn = (HttpURLConnection)url.openConnection();
            urlConn.setUseCaches(false);
            // Asking for the response code is what makes the connection send the request; nothing
            // else triggers it here.
            if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.out.println("FAILED_ANALYTICS");
            }
        } catch (ClassCastException ex) {
            // A non-HTTP scheme makes the cast fail; the IllegalArgumentException is then
            // swallowed by execute().
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
            if (urlConn!=null) {
                try { urlConn.disconnect(); } catch (Exception dontcare) {}
            }
        }
    }
    private void execute() {
        try {
            String url = RestUrls.getInstance().getSendAppRateStatsUrl(_params);
            connectToUrlAndIgnoreResponse(url);        
        } catch (Exception x) {
            // ignore
        }
    }
    public void run() {
        execute();
    }
}
