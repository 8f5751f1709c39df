/*
 * Reads and writes POI files and keeps one shared copy of the default way points. Reads go through
 * loadPoisFromFileToCollection, which turns UTF-8 text (gzip unless told otherwise) into a
 * PoiCollection and then computes each POI's x/y at the collection's zoom. Writes produce gzip
 * text through savePoisToFile or gzip GPX through saveAsWayPointGpx. The default collection is
 * cached: loadDefaultPois fills the cache, saveDefaultPois replaces it and unloadPoiCollection
 * clears it. All four cache methods share the instance lock.
 */
package milator.pois;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import milator.routeimport.RouteDb;
import milator.storage.DeviceContext;
import milator.storage.MapDb;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;

/**
 * Loads and saves POI collections as gzip text files: the default way points, a map's POIs and
 * any other POI file. It keeps the loaded default collection until it is unloaded.
 */
public class PoiDb {
	/**
	 * Joined by inDir to the current base directory and to the legacy directory, so both URLs end
	 * in the same file name.
	 */
	private static final String DEFAULT_POI_FILE = "default.poi.gz";

	/**
	 * Created lazily; getInstance is synchronized on the class, so two threads making the first
	 * call still get a single instance.
	 */
	private static PoiDb s_instance = null;

	/**
	 * null means the next loadDefaultPois reads the file again. It is compared by identity in
	 * unloadPoiCollection and isCachedPoiCollection.
	 */
	private PoiCollection _cachedDefaultPois = null;

	public static synchronized PoiDb getInstance() {
		if (s_instance == null) {
			s_instance = new PoiDb();
		}
		return s_instance;
	}

	public static PoiCollection createPoiCollection() {
		return new PoiCollectionImpl();
	}

	/**
	 * Computes every POI's x/y at the zoom the view shows them at.
	 */
	public static void preProcessPoisForView(PoiCollection pc, int zoom) {
		pc.setZoom(zoom);
		// setZoom must come first, because setXYForZoom reads the zoom back from the collection.
		setXYForZoom(pc);
	}

	private static void setXYForZoom(PoiCollection pc) {
		int zoom = pc.getZoom();
		// A zoom of -1 means no projection, so the POIs keep whatever x/y they already have.
		if (zoom == -1) {
			return;
		}
		for (Enumeration e = pc.getPois(); e.hasMoreElements();) {
			((Poi) e.nextElement()).setXY(zoom);
		}
	}

	private static String inDir(String dirUrl, String fileName) {
		// Puts exactly one separator between the parts: "base" and "base/" both give
		// "base/default.poi.gz".
		return dirUrl.endsWith("/") ? dirUrl + fileName : dirUrl + "/" + fileName;
	}

	public String getDefaultPoiFileUrl() {
		return inDir(TrackStorePreferences.getInstance().getBaseDirUrl(), DEFAULT_POI_FILE);
	}

	/** null when there is no legacy directory (scoped storage). */
	public String getLegacyDefaultPoiFileUrl() {
		String legacyDir = DeviceContext.getLegacyTopDirectory();
		return legacyDir == null ? null : inDir(legacyDir, DEFAULT_POI_FILE);
	}

	/**
	 * The cached default collection, else the default file, else an empty collection.
	 */
	public synchronized PoiCollection loadDefaultPois() throws IOException {
		if (_cachedDefaultPois == null) {
			String url = getDefaultPoiFileUrl();
			// A missing file gives an empty collection, and that is cached too, so later calls
			// return the same object until it is unloaded or replaced.
			_cachedDefaultPois = FileUtil.exists(url) ? loadPoisFromFile(url, false) : createPoiCollection();
		}
		return _cachedDefaultPois;
	}

	public PoiCollection loadPoisFromFile(String url, boolean uncompressed) throws IOException {
		PoiCollection pc = createPoiCollection();
		loadPoisFromFileToCollection(url, uncompressed, pc);
		return pc;
	}

	/**
	 * Adds the POIs of a gzip text file (a plain one when uncompressed) to the collection; their
	 * x/y are set at the collection's zoom unless it is -1.
	 */
	public void loadPoisFromFileToCollection(String url, boolean uncompressed, PoiCollection into) throws IOException {
		// If the GZIPInputStream constructor throws, is still refers to the file stream, and the
		// finally closes it. Otherwise closing the gzip wrapper also closes the file beneath it.
		InputStream is = new FileInputStream(url);
		try {
			if (!uncompressed) {
				is = new GZIPInputStream(is);
			}
			// The reader uses UTF-8, matching the encoding savePoisToFile writes with.
			into.unserializeFromText(new LineNumberReader(new InputStreamReader(is, "UTF-8")));
		} finally {
			is.close();
		}
		// Runs over the whole collection after reading, so POIs that were already in it are
		// projected again along with the new ones.
		setXYForZoom(into);
	}

	/**
	 * The POIs of a downloaded map, or null when it has none.
	 */
	public PoiCollection loadPoisForQuad(String mapKey) throws IOException {
		String url = MapDb.getInstance().getPoiFileUrl(mapKey);
		// Unlike loadDefaultPois, a map without a POI file gives null rather than an empty
		// collection, so callers have to test for it.
		if (url == null || !FileUtil.exists(url)) {
			return null;
		}
		return loadPoisFromFile(url, false);
	}

	public void savePoisToFile(PoiCollection pc, String url) throws IOException {
		// Autoflush is off. Nothing reaches the file until close, which also writes the gzip
		// trailer.
		PrintStream ps = new PrintStream(new GZIPOutputStream(FileUtil.createFile(url)), false, "UTF-8");
		try {
			pc.serializeAsText(ps);
		} finally {
			ps.close();
		}
		// PrintStream does not throw on write errors and only sets a flag, so the flag is checked
		// after close to turn a failed write into an IOException. An exception thrown by
		// serializeAsText propagates instead and skips this check.
		if (ps.checkError()) {
			throw new IOException("Error writing " + url);
		}
	}

	public synchronized void saveDefaultPois(PoiCollection pc) throws IOException {
		savePoisToFile(pc, getDefaultPoiFileUrl());
		// The cache is replaced only after the write succeeds, so a failed save keeps the previous
		// cached object.
		_cachedDefaultPois = pc;
	}

	/**
	 * Adds the POIs of each file to the default way points and saves them.
	 */
	public synchronized void appendToDefaultPois(Vector<String> urls) throws IOException {
		// loadDefaultPois returns the cached object itself, so each file's POIs are added to it in
		// place, in the order of urls. A single save at the end writes them all. The nested
		// synchronized calls reuse the lock this method already holds.
		PoiCollection defaults = loadDefaultPois();
		for (int i = 0; i < urls.size(); i++) {
			loadPoisFromFileToCollection(urls.elementAt(i), false, defaults);
		}
		saveDefaultPois(defaults);
	}

	/**
	 * Writes the collection as a gzip GPX file to the way point export file; its key is the URL
	 * it was loaded from.
	 */
	public void saveAsWayPointGpx(PoiCollection pc) throws IOException {
		OutputStream os = new GZIPOutputStream(FileUtil.createFile(TrackStorePreferences.getInstance().getWayPointExportFileUrl()));
		try {
			String key = RouteDb.getWayPointsKeyFromFileUrl(pc.getKey());
			// The default way point key is exported under its display name, and any other key
			// serves as both the name and the key.
			pc.serializeAsWayPoint(os, key.equals(RouteDb.DEFAULT_WAYPT_KEY) ? RouteDb.DEFAULT_WAYPT_NAME : key, key);
		} finally {
			os.close();
		}
	}

	public synchronized void unloadPoiCollection(PoiCollection pc) {
		// The test is by identity, so only the exact cached object clears the cache. Unloading any
		// other collection does nothing here.
		if (pc == _cachedDefaultPois) {
			_cachedDefaultPois = null;
		}
	}

	public synchronized boolean isCachedPoiCollection(PoiCollection pc) {
		return pc != null && pc == _cachedDefaultPois;
	}
}
