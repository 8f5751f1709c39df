/*
 * Callers queue requests with addUrl or addPostUrl, pick GET or POST for the whole batch with
 * setUsePost, then call execute or start the getter on another thread. fetch makes a new HTTP
 * helper for each request and keeps it in a field. That lets cancel, called from another thread,
 * abort the request in progress.
 */
package milator.network;

import java.util.Enumeration;
import java.util.Vector;

import milator.util.Cancellable;
import milator.util.HttpPostUtil;
import milator.util.HttpUtil;
import milator.util.Triplet;

/**
 * Fetches the queued URLs in order, on the calling thread, and hands each one's text to the
 * receiver with the tag it was queued with: one setUrlText per URL, then exactly one call of
 * allUrlsFetched, or of unforeSeenException when something other than a fetch fails. A failed
 * fetch is reported through setUrlText and the next URL is still fetched. After cancel() the
 * receiver hears nothing more.
 */
public class AsynchronousHttpUrlGetter implements Runnable, Cancellable {
	private HttpUrlTextReceiver _receiver;
	// Triplet(tag, url, post parameters)
	private Vector _requestsV;
	/**
	 * Applies to every queued request. Requests queued with addUrl then post an empty form.
	 */
	private boolean _usePost;
	private boolean _cancelled;
	private HttpUtil _httpUtil;
	private HttpPostUtil _httpPostUtil;

	public AsynchronousHttpUrlGetter(HttpUrlTextReceiver receiver) {
		_receiver = receiver;
		_requestsV = new Vector();
		_usePost = false;
		_cancelled = false;
	}

	public void addUrl(Object tag, String url) {
		_requestsV.addElement(new Triplet(tag, url, null));
	}

	/**
	 * The parameters are sent as a form when setUsePost(true) is in force at execute().
	 */
	public void addPostUrl(Object tag, String url, Vector params) {
		_requestsV.addElement(new Triplet(tag, url, params));
	}

	public void setUsePost(boolean flag) {
		_usePost = flag;
	}

	private String fetch(String url, Vector params) throws Exception {
		// A null parameter Vector, which addUrl stores, is sent as an empty one.
		if (_usePost) {
			_httpPostUtil = new HttpPostUtil();
			return _httpPostUtil.post(url, params != null ? params : new Vector(),
					false, "", "", null);
		}
		_httpUtil = new HttpUtil();
		return _httpUtil.fetchUrlReturningTextContent(url);
	}

	public void execute() {
		try {
			for (Enumeration e = _requestsV.elements(); e.hasMoreElements();) {
				Triplet request = (Triplet) e.nextElement();
				String url = (String) request.second;
				// text stays null on failure, and that is what marks the callback as an error
				// below. errMsg is "" on success.
				String text = null;
				String errMsg = "";
				try {
					text = fetch(url, (Vector) request.third);
				} catch (Exception ex) {
					// Fetch failures are caught per request, so one bad URL does not stop the
					// rest.
					errMsg = ex.toString();
				}
				// Checked after each fetch, so a cancel during a request stops before its result
				// is passed on.
				if (getCancelled()) {
					return;
				}
				_receiver.setUrlText(request.first, url, text, text == null, errMsg);
			}
		} catch (Exception ex) {
			// Reached only for failures outside fetch, such as the receiver throwing from
			// setUrlText. The remaining URLs are skipped and allUrlsFetched is not called.
			if (!getCancelled()) {
				_receiver.unforeSeenException(ex.toString());
			}
			return;
		}
		if (!getCancelled()) {
			_receiver.allUrlsFetched();
		}
	}

	public void run() {
		execute();
	}

	public boolean getCancelled() {
		return _cancelled;
	}

	public void cancel() {
		// Set before the helpers are aborted, so the loop sees it when the aborted fetch returns.
		// Only the current request's helper is held, and exceptions while aborting are ignored.
		_cancelled = true;
		try {
			if (_httpUtil != null) {
				_httpUtil.cancel();
			}
			if (_httpPostUtil != null) {
				_httpPostUtil.cancel();
			}
		} catch (Exception ex) {
			// nothing to do here
		}
	}
}
