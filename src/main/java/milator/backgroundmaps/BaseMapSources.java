/*
 * One shared instance holds the parsed network sources. The constructor loads them from the cached
 * file. refreshAvailableSources downloads the list on a new thread, and setUrlText parses it,
 * writes the cache and swaps the list only after parsing succeeds, so a bad download keeps the old
 * sources. allUrlsFetched or unforeSeenException then hands the listener the full list with any
 * error. The listener and error fields are shared, so a refresh started before the last one
 * finishes overwrites them.
 */
package milator.backgroundmaps;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.StringUtil;
import milator.util.Triplet;

/**
 * The base maps to choose from, as Triplet(key, name, TileJSON url): the offline "basemap" first,
 * then the network sources the server lists in bgmaps.txt, and last the "refresh_avail_sources"
 * entry that reloads that list. The list is cached in the base folder, and each network source's
 * TileJSON is kept as <key>.json in the map files folder (GetTileJsonOverNetwork saves it).
 *
 * bgmaps.txt is laid out like the key/value files: a header line "key,name,url", then three lines
 * per source: its key, its display name and the URL of its TileJSON.
 */
public class BaseMapSources implements Cancellable, HttpUrlTextReceiver {
	public interface BaseMapSourcesRefreshListener {
		void basemapSourcesRefreshed(Vector sources, boolean err, String errStr);
	}

	private static final String SOURCE_LIST_FILE = "bgmaps.txt";
	/**
	 * Created on the first getInstance; the synchronized getter keeps two threads from making two
	 * instances.
	 */
	private static BaseMapSources _singleton = null;
	/**
	 * Only the server-listed sources; the fixed first and last entries are added by
	 * getAvailableSourceKeys.
	 */
	private Vector _networkSourcesV;
	private AsynchronousHttpUrlGetter _ahug;
	private BaseMapSourcesRefreshListener _listener;
	/**
	 * Set by setUrlText and read by allUrlsFetched, both on the download thread.
	 */
	private boolean _err;
	private String _errMsg;

	public static synchronized BaseMapSources getInstance() {
		if (_singleton == null) {
			_singleton = new BaseMapSources();
		}
		return _singleton;
	}

	private BaseMapSources() {
		_networkSourcesV = new Vector();
		String cached = FileUtil.readStringFromFile(getSourceListFileUrl());
		// When no cached text is read, the list stays empty.
		if (cached != null) {
			try {
				_networkSourcesV = parseSources(cached);
			} catch (Exception e) {
				// a damaged cache leaves only the built-in entries
			}
		}
	}

	private static String getSourceListFileUrl() {
		String dir = TrackStorePreferences.getInstance().getBaseDirUrl();
		// For example, a base dir of "/a/b" or "/a/b/" both give "/a/b/bgmaps.txt".
		return (dir.endsWith("/") ? dir : dir + "/") + SOURCE_LIST_FILE;
	}

	private static Vector parseSources(String text) throws Exception {
		LineNumberReader lnr = new LineNumberReader(new StringReader(text));
		String header = lnr.readLine();
		// Text not starting with the header, such as an error page, is rejected instead of being
		// read as sources.
		if (header == null || !header.startsWith("key,")) {
			throw new Exception("Not a list of background maps.");
		}
		// The header's field count sets how many lines make one record; the usual three-field
		// header gives 3.
		int numElements = StringUtil.split(header, ",").length;
		Vector sources = new Vector();
		// At least 3 slots, so the Triplet below can always read record[2]; lines past the third
		// are read to keep records aligned but not stored.
		String[] record = new String[Math.max(numElements, 3)];
		for (;;) {
			for (int i = 0; i < numElements; i++) {
				record[i] = lnr.readLine();
				if (record[i] == null) {
					// End of text ends parsing even mid-record, dropping a partial last record: a
					// header plus 7 lines gives two sources, and the seventh line is ignored.
					return sources;
				}
			}
			sources.addElement(new Triplet(record[0], record[1], record[2]));
		}
	}

	public Vector getAvailableSourceKeys() {
		Vector sources = new Vector();
		// The offline map goes first and the refresh action last; both carry an empty URL.
		sources.addElement(new Triplet(TrackStorePreferences.DEFAULT_BASEMAP_SOURCEKEY, "Offline Basemap", ""));
		sources.addAll(_networkSourcesV);
		sources.addElement(new Triplet("refresh_avail_sources", "Refresh Available Sources...", ""));
		return sources;
	}

	/**
	 * "" for the offline base map and for keys the list does not hold.
	 */
	public String getBaseMapJsonUrl(String key) {
		for (Enumeration e = _networkSourcesV.elements(); e.hasMoreElements();) {
			Triplet source = (Triplet) e.nextElement();
			// The first match wins if keys repeat.
			if (source.first.equals(key)) {
				return (String) source.third;
			}
		}
		return "";
	}

	public String getFileUrlForBasemapSource(String key) {
		// The key is appended directly, so the folder string must already end in a separator.
		return TrackStorePreferences.getInstance().getTopDirForMGLMapFiles() + key + ".json";
	}

	public String getMbglFileUrlForBasemapSource(String key) {
		// The same path written as a file URL.
		return "file://" + getFileUrlForBasemapSource(key);
	}

	/**
	 * The network sources, whose cached tiles go when the background maps are deleted.
	 */
	public Vector getSourceKeysToDelete() {
		Vector keys = new Vector();
		for (Enumeration e = _networkSourcesV.elements(); e.hasMoreElements();) {
			keys.addElement(((Triplet) e.nextElement()).first);
		}
		return keys;
	}

	/**
	 * Fetches bgmaps.txt on its own thread; the listener is called there unless cancelled.
	 */
	public void refreshAvailableSources(BaseMapSourcesRefreshListener listener) {
		// Clears the error state so a previous refresh's failure is not reported again.
		_listener = listener;
		_err = false;
		_errMsg = "";
		_ahug = new AsynchronousHttpUrlGetter(this);
		_ahug.addUrl(null, RestUrls.getInstance().getAvailableBaseMapSourcesUrl());
		// A new thread per call; the callbacks below run on it.
		new Thread(_ahug).start();
	}

	public void setUrlText(Object tag, String url, String text, boolean errorOccured,
			String errorMessage) {
		try {
			if (errorOccured) {
				// Sends a transport error into the same catch as a parse failure.
				throw new Exception(errorMessage);
			}
			// Parsed before anything is written, so text that fails to parse never replaces the
			// cache or the list.
			Vector sources = parseSources(text);
			FileUtil.writeStringToFile(getSourceListFileUrl(), text);
			_networkSourcesV = sources;
		} catch (Exception e) {
			_err = true;
			_errMsg = e.getMessage();
		}
	}

	public void allUrlsFetched() {
		if (_listener != null) {
			// The listener gets the complete list, fixed entries included, even on error.
			_listener.basemapSourcesRefreshed(getAvailableSourceKeys(), _err, _errMsg);
		}
	}

	public void unforeSeenException(String exceptionMessage) {
		if (_listener != null) {
			// The whole list comes with the error, so the caller can still offer the previous
			// sources.
			_listener.basemapSourcesRefreshed(getAvailableSourceKeys(), true, exceptionMessage);
		}
	}

	public void cancel() {
		// Before any refresh there is nothing to cancel.
		if (_ahug != null) {
			_ahug.cancel();
		}
	}
}
