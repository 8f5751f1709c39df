/*
 * Runs as a task: run does the download, validation and save in one try block, so any failure,
 * from a missing URL to bad JSON or a failed write, becomes err with the exception text, and json
 * may then hold the fetched text or null. cancel stops the HTTP fetch and suppresses the callback.
 */
package milator.backgroundmaps;

import java.io.IOException;

import org.json.JSONObject;

import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.HttpUtil;

/**
 * Fetches a base map source's TileJSON, checks that it is one (a JSON object with a "tiles"
 * list) and saves it where BaseMapSources keeps that source's file. The listener is called once,
 * on the running thread, unless cancelled.
 */
public class GetTileJsonOverNetwork implements Runnable, Cancellable {
	public interface GetTileJsonOverNetworkListener {
		void availableJsonAsText(String json, boolean err, String errStr, String key);
	}

	private GetTileJsonOverNetworkListener _listener;
	private String _jsonUrl;
	private String _key;
	private HttpUtil _httpUtil;
	private boolean _cancelled;

	public GetTileJsonOverNetwork(GetTileJsonOverNetworkListener listener, String jsonUrl, String key) {
		_listener = listener;
		_jsonUrl = jsonUrl;
		_key = key;
		_httpUtil = new HttpUtil();
		_cancelled = false;
	}

	public void run() {
		String json = null;
		boolean err = false;
		String errStr = "";
		try {
			// An empty URL is what BaseMapSources returns for the offline map and for unknown
			// keys.
			if (_jsonUrl == null || _jsonUrl.equals("")) {
				throw new IOException("No TileJSON URL for base map source " + _key);
			}
			json = _httpUtil.fetchUrlReturningTextContent(_jsonUrl);
			// Parsed only to confirm the "tiles" array exists; the original text is what gets
			// saved.
			new JSONObject(json).getJSONArray("tiles");
			FileUtil.writeStringToFile(BaseMapSources.getInstance().getFileUrlForBasemapSource(_key), json);
		} catch (Exception e) {
			err = true;
			errStr = e.toString();
		}
		// After cancel the listener is not called, even when the work finished.
		if (!_cancelled && _listener != null) {
			_listener.availableJsonAsText(json, err, errStr, _key);
		}
	}

	public void cancel() {
		_cancelled = true;
		_httpUtil.cancel();
	}
}
