/*
 * Map database on the file system. Downloaded charts are tracked through a tab-separated index
 * that maps() parses lazily and saveMapsIndex rewrites whole after each change. Activation keys
 * live in a text file that is read afresh on every call. All paths come from the base directory
 * with a trailing slash: each chart under maps/<key>/, and one tracks/ directory shared by every
 * map. Deletions remove files first and then update the index, so a failed file delete leaves the
 * index untouched.
 */
package milator.storage;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import milator.grid.WGS84Position;
import milator.util.FileUtil;
import milator.util.Pair;
import milator.util.Tree;
import milator.view.MapViewParams;

/**
 * MapDb on the file system under the base directory: downloaded charts in maps/<key>/ with an
 * index file, activation keys in a key file, and one common track directory for all maps.
 * The catalog and the resort trees are kept in memory.
 */
class MapDbImpl extends MapDb {
	private static final String MAPS_DIR = "maps/";
	private static final String TRACKS_DIR = "tracks/";
	private static final String TMP_ANALYSIS_DIR = "tmpanalysis/";
	private static final String MAPS_INDEX_FILE = "maps.idx";
	private static final String KEYS_FILE = "keys.txt";
	/**
	 * Display name returned as the first element of every getTrackProperties pair.
	 */
	private static final String TRACKS_VIEW_NAME = "My Tracks";

	/** Map key to its index line: key, version, size, background flag, md5, download time. */
	private Hashtable<String, String[]> _maps = null;
	/**
	 * Held only in memory; it is lost when this instance goes and is not written anywhere by this
	 * class.
	 */
	private Vector _catalog = null;
	/**
	 * Resort trees keyed by resort id; setting a tree for an id that is already present replaces
	 * it.
	 */
	private Hashtable<Integer, Tree> _resortTrees = new Hashtable<Integer, Tree>();

	private static String withSlash(String dir) {
		// Gives exactly one trailing slash: "base" and "base/" both become "base/".
		return dir.endsWith("/") ? dir : dir + "/";
	}

	private static String createdDir(String dir, boolean create) {
		// With create set, a directory that can't be made gives null, so callers must check for
		// null. Without create, the path is returned unchecked.
		if (create && !FileUtil.createDirRecursive(dir)) {
			return null;
		}
		return dir;
	}

	public String getBaseDirUrl() {
		return withSlash(TrackStorePreferences.getInstance().getBaseDirUrl());
	}

	/** null when there is no legacy directory (scoped storage). */
	public String getLegacyBaseDirUrl() {
		String legacyDir = DeviceContext.getLegacyTopDirectory();
		return legacyDir == null ? null : withSlash(legacyDir);
	}

	private synchronized Hashtable<String, String[]> maps() {
		if (_maps == null) {
			_maps = new Hashtable<String, String[]>();
			String text = FileUtil.readStringFromFile(getBaseDirUrl() + MAPS_INDEX_FILE);
			if (text != null) {
				// Lines without exactly six tab-separated fields are skipped, and so are blank
				// lines. Column 0 is the key, so a later line with the same key replaces an
				// earlier one.
				for (String line : text.split("\n")) {
					String[] fields = line.split("\t");
					if (fields.length == 6) {
						_maps.put(fields[0], fields);
					}
				}
			}
		}
		return _maps;
	}

	private synchronized void saveMapsIndex() throws IOException {
		StringBuffer sb = new StringBuffer();
		// Hashtable order is unspecified, so the rewritten index may list the maps in a different
		// order than it had before. Only the six-field layout matters to maps().
		for (String[] fields : maps().values()) {
			sb.append(String.join("\t", fields)).append("\n");
		}
		FileUtil.writeStringToFile(getBaseDirUrl() + MAPS_INDEX_FILE, sb.toString());
	}

	public int numDownloadedMaps() {
		return maps().size();
	}

	public boolean mapExists(String keyname) {
		// Reading through maps() triggers the index load on first use. A null key is refused
		// before it reaches Hashtable, which does not accept null keys.
		return keyname != null && maps().containsKey(keyname);
	}

	public Enumeration keys() {
		// Copies the key set into a Vector, so the enumeration doesn't see later additions or
		// removals.
		return new Vector(maps().keySet()).elements();
	}

	/**
	 * The chart's DSN (first) and name (second), from the parts list map.xml that the download
	 * keeps in the chart's folder; the key stands for either that the list lacks.
	 */
	public Pair getMapProperties(String key) {
		if (!mapExists(key)) {
			return null;
		}
		String dsn = key, name = key;
		try {
			org.w3c.dom.Element map = javax.xml.parsers.DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new File(mapDir(key) + "map.xml")).getDocumentElement();
			// DOM getAttribute returns "" for an absent attribute, which is why the empty string
			// stands for "not given".
			dsn = map.getAttribute("dsn").equals("") ? key : map.getAttribute("dsn");
			name = map.getAttribute("name").equals("") ? key : map.getAttribute("name");
		} catch (Exception e) {
			System.out.println("No parts list for " + key + ": " + e);
		}
		return new Pair(dsn, name);
	}

	/**
	 * The index holds no extent, so a chart covers the globe; it expires the default time after
	 * its download.
	 */
	public MapViewParams getMapViewParams(String mapTitle) {
		String[] fields = mapTitle == null ? null : maps().get(mapTitle);
		if (fields == null) {
			return null;
		}
		// The download time is parsed from column 5, so a non-numeric value there throws
		// NumberFormatException. It serves as both of the two time arguments.
		long downloadTime = Long.parseLong(fields[5]);
		return new MapViewParams(mapTitle, 0, 20, new WGS84Position(0, 0),
				new WGS84Position(89.99999, -179.99999), new WGS84Position(-89.99999, 179.99999),
				fields[1], MapViewParams.DEFAULT_EXPIRY_TIME_IN_SECS, MapViewParams.DEFAULT_EXPIRY_TIME_IN_SECS,
				"", "", downloadTime, downloadTime, AppType.getPackageName());
	}

	public void saveDownloadedMap(String mapName, String mapUrl, long mapSize, double version,
			boolean isBackground, String md5) throws MilaTorException {
		// Column order must match what maps() and getMapViewParams read: version is column 1, the
		// background flag column 3 and the time column 5. A null or empty md5 is stored as "-" so
		// that column always holds text. Re-saving the same name overwrites its line.
		maps().put(mapName, new String[] { mapName, "" + version, "" + mapSize, "" + isBackground,
				md5 == null || md5.equals("") ? "-" : md5, "" + System.currentTimeMillis() });
		try {
			saveMapsIndex();
		} catch (IOException e) {
			throw new MilaTorException(e);
		}
	}

	public void deleteDownloadedMap(String key) throws MilaTorException {
		try {
			// The folder goes first. If its deletion throws, the index keeps the entry and the
			// exception is wrapped in MilaTorException.
			FileUtil.deleteFolder(mapDir(key));
			maps().remove(key);
			saveMapsIndex();
		} catch (IOException e) {
			throw new MilaTorException(e);
		}
	}

	public void deleteAllMaps() throws IOException {
		// Removes the whole maps directory, then the index file, and empties the in-memory table
		// so that it matches.
		FileUtil.deleteFolder(getTopMapDirUrl());
		deleteDownloadedMapsIndex();
	}

	public void deleteDownloadedMapsIndex() throws IOException {
		FileUtil.deleteIOneFile(getBaseDirUrl() + MAPS_INDEX_FILE);
		maps().clear();
	}

	public void deleteAllBackgroundMaps() throws Exception {
		// The values are copied before iterating, because deleteDownloadedMap removes entries from
		// the table, which would break a live Hashtable iterator. "true" in column 3 marks a
		// background map.
		for (String[] fields : new Vector<String[]>(maps().values())) {
			if (Boolean.parseBoolean(fields[3])) {
				deleteDownloadedMap(fields[0]);
			}
		}
	}

	public Vector getCatalog() {
		return _catalog;
	}

	public void setCatalog(Vector catalog) {
		_catalog = catalog;
	}

	public void setResortTree(Tree resortTree, int resortId) {
		_resortTrees.put(resortId, resortTree);
	}

	public Tree getResortTree(int resortId) {
		return _resortTrees.get(resortId);
	}

	/** The activation keys, one a line; empty when none was added. */
	public synchronized Vector getKeyList() {
		Vector keys = new Vector();
		// Read afresh on every call, so a key written by addKey shows up straight away. A missing
		// file gives an empty list.
		String text = FileUtil.readStringFromFile(getBaseDirUrl() + KEYS_FILE);
		if (text != null) {
			for (String key : text.split("\n")) {
				if (!key.equals("")) {
					keys.addElement(key);
				}
			}
		}
		return keys;
	}

	public synchronized void addKey(String key) {
		Vector keys = getKeyList();
		// Duplicates are ignored. Otherwise the whole file is rewritten, one key per line with a
		// trailing newline.
		if (keys.contains(key)) {
			return;
		}
		keys.addElement(key);
		try {
			FileUtil.writeStringToFile(getBaseDirUrl() + KEYS_FILE, String.join("\n", keys) + "\n");
		} catch (IOException e) {
			// Write failures are printed, not thrown, so a caller can't tell whether the key was
			// stored.
			System.out.println("Error saving key: " + e);
		}
	}

	public synchronized void clearKeys() {
		try {
			// Deleting the file empties the list, because getKeyList treats a missing file as no
			// keys.
			FileUtil.deleteIOneFile(getBaseDirUrl() + KEYS_FILE);
		} catch (IOException e) {
			System.out.println("Error clearing keys: " + e);
		}
	}

	public String getTopMapDirUrl() {
		return getBaseDirUrl() + MAPS_DIR;
	}

	/** maps/<key>/; an empty key gives the map library's top directory (mgldir/, where the tide db is read). */
	private String mapDir(String mapTitle) {
		// A null or empty title goes to the map library's top directory, and any other title to
		// maps/<title>/. Every per-map path below is built on this.
		return (mapTitle == null || mapTitle.equals("")) ? TrackStorePreferences.getInstance().getTopDirForMGLMapFiles()
			: getTopMapDirUrl() + mapTitle + "/";
	}

	/**
	 * The map's directory, created.
	 */
	public String getMapDirUrl(String mapTitle, String version, boolean deletePrevious) {
		String dir = mapDir(mapTitle);
		try {
			if (deletePrevious) {
				// With deletePrevious set, the folder's contents are cleared first. For an empty
				// title, that clears the map library's top directory.
				FileUtil.deleteFolderContents(dir);
			}
		} catch (IOException e) {
			System.out.println("Error clearing " + dir + ": " + e);
		}
		// Returns null when the directory can't be created. A failure to clear the folder was only
		// printed above and does not stop this step.
		return createdDir(dir, true);
	}

	public String getTileDirUrl(String mapTitle) {
		// The tile, gis and file paths are only built here, not created, so the folders may not
		// exist yet.
		return mapDir(mapTitle) + "tiles/";
	}

	public String getGisDirUrl(String mapTitle) {
		return mapDir(mapTitle) + "gis/";
	}

	public String getFeaturNamesFileUrl(String mapName) {
		return getGisDirUrl(mapName) + "fnames.txt";
	}

	public String getPoiFileUrl(String keyName) {
		return mapDir(keyName) + "pois.poi.gz";
	}

	public String getWayPointFileUrl(String keyName, String fileName) {
		return mapDir(keyName) + fileName;
	}

	public String getMapZipFileUrl(String keyname, String version) {
		// The archive sits next to the map folders, not inside one: key "k" and version "2" give
		// maps/k_2.zip.
		return getTopMapDirUrl() + keyname + "_" + version + ".zip";
	}

	public String getResortListFileUrl(int listType) {
		return getBaseDirUrl() + "resorts_" + listType + ".t";
	}

	public String getResortListHttpUrl(int listType) {
		return RestUrls.getInstance().getResortListHttpUrl(listType);
	}

	/**
	 * Callers pass the package name as the second argument.
	 */
	public String getKeyVerifyHttpUrl(String key, String packageName) {
		return RestUrls.getInstance().getKeyVerifyHttpUrl(key, packageName);
	}

	public String getUpdateCheckUrl(String versionString) {
		return RestUrls.getInstance().getUpdateCheckUrl(versionString);
	}

	/** Not used: MapDownloader asks RestUrls for the map file URLs. */
	public String getFileHttpUrl(String keyName, Vector fileNames, String version,
			boolean deletePrevious, int fileId, String rmapUrl, String type, String deviceId,
			String idPrefix, boolean copyIds2Gpx, boolean unzipTrackFiles) {
		return null;
	}

	/** Not used: MapDownloader asks RestUrls for the map parts URL. */
	public String getMapPartsHttpUrl(String keyName, Vector fileNames, boolean deletePrevious,
			int fileId, String rmapUrl, String type, String deviceId, boolean combine,
			boolean unzipTrackFiles) {
		return null;
	}

	public String getTmpDirUrlForAnalysis(boolean isTemp) {
		// isTemp is not read. The directory is always created, and null is returned if that fails.
		return createdDir(getBaseDirUrl() + TMP_ANALYSIS_DIR, true);
	}

	/**
	 * Every map records into the one track directory, so the track list (which asks for "")
	 * shows all tracks; the map and track names are not part of the path.
	 */
	public String getTrackDirectoryUrl(String mapName, String trackName, boolean create) {
		// The map and track names are ignored, so every call returns the same tracks/ path. With
		// create false the path is returned whether or not the directory exists.
		return createdDir(getBaseDirUrl() + TRACKS_DIR, create);
	}

	public String getTrackDirectory(String mapName, String trackName, boolean create) {
		return getTrackDirectoryUrl(mapName, trackName, create);
	}

	public String getLegacyTopTrackDirectory() {
		String legacyBase = getLegacyBaseDirUrl();
		return legacyBase == null ? null : legacyBase + TRACKS_DIR;
	}

	public int numTrackDirs() {
		// The answer is 0 or 1, because there is only ever the one track directory.
		return FileUtil.directoryExists(getBaseDirUrl() + TRACKS_DIR) ? 1 : 0;
	}

	/** The one track directory's key, "". */
	public Enumeration keysTracks() {
		Vector v = new Vector();
		if (numTrackDirs() > 0) {
			v.addElement("");
		}
		return v.elements();
	}

	public Pair getTrackProperties(String mapName) {
		// The map name passes straight through as the second element.
		return new Pair(TRACKS_VIEW_NAME, mapName);
	}

	public void deleteTracks(String key) throws MilaTorException {
		try {
			// The key is ignored. Every call clears the one shared track directory, so the tracks
			// of all maps go together.
			FileUtil.deleteFolderContents(getBaseDirUrl() + TRACKS_DIR);
		} catch (IOException e) {
			throw new MilaTorException(e);
		}
	}
}
