/*
 * Declares the storage operations for downloaded maps, tracks, keys, the catalog, resort lists and
 * trees, plus builders for local paths and HTTP URLs. Callers reach it through getInstance, which
 * always returns a MapDbImpl created on the first call. FidToName, for example, passes a map name
 * to getFeaturNamesFileUrl and chooses its loader from the ".txt" suffix of the returned path.
 * Operations that save or delete maps and tracks declare checked exceptions, MilaTorException or
 * IOException, which callers must handle.
 */
package milator.storage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import milator.util.Pair;
import milator.util.Tree;
import milator.view.MapViewParams;

public abstract class MapDb 
{
	private static MapDb _singleton = null;
	/**
	 * The singleton is created lazily and without synchronization, so the concrete class cannot be
	 * changed through this method.
	 */
	public static MapDb getInstance()
	{
		if (_singleton == null)
			_singleton = new MapDbImpl();
		return _singleton;
	}
	public abstract String getBaseDirUrl();
	public abstract String getLegacyBaseDirUrl();
	public abstract int numDownloadedMaps();
	public abstract boolean mapExists(String keyname);
	public abstract int numTrackDirs();
	public abstract Vector getCatalog();
	public abstract void setCatalog(Vector catalog);
	public abstract MapViewParams getMapViewParams(String mapTitle);
	/**
	 * Saving a downloaded map takes its name, URL, size, version, a background flag and an md5
	 * string, and reports failure through MilaTorException.
	 */
	public abstract void saveDownloadedMap(String mapName, String mapUrl, long mapSize, double version, 
			boolean isBackground, String md5) throws MilaTorException;
	public abstract String getTrackDirectory(String mapName, String trackName, boolean create);
	
	public abstract void addKey(String key);
	public abstract void clearKeys();
	public abstract Enumeration keys();
	public abstract Enumeration keysTracks();

	public abstract Vector getKeyList();
	public abstract String getWayPointFileUrl(String keyName, String fileName);
	public abstract String getPoiFileUrl(String keyName);
	public abstract String getFileHttpUrl(String keyName, Vector fileNames, String version, 
			boolean deletePrevious, int fileId, String rmapUrl,
			String type, String deviceId, String idPrefix,
			boolean copyIds2Gpx, boolean unzipTrackFiles);
	public abstract String getMapPartsHttpUrl(String keyName, Vector fileNames, 
			boolean deletePrevious, int fileId, String rmapUrl, 
			String type, String deviceId, boolean combine, boolean unzipTrackFiles);
	public abstract String getResortListHttpUrl(int listType);
	public abstract String getResortListFileUrl(int listType);
	public abstract String getMapZipFileUrl(String keyname, String version);

	
	public abstract String getTileDirUrl(String mapTitle);
	public abstract String getGisDirUrl(String mapTitle);
	public abstract String getMapDirUrl(String mapTitle, String version, boolean deletePrevious);
	public abstract String getUpdateCheckUrl(String baseUrl);
	public abstract String getTrackDirectoryUrl(String mapName, String trackName, boolean isTempTrack);	
	public abstract String getKeyVerifyHttpUrl(String key, String deviceId);
	public abstract String getFeaturNamesFileUrl(String mapName); 

	public abstract String getTmpDirUrlForAnalysis(boolean isTemp);
	
	public abstract String getLegacyTopTrackDirectory();
	
	public abstract String getTopMapDirUrl();
	public abstract void setResortTree(Tree resortTree, int resortId);
	public abstract Tree getResortTree(int resortId);
	
	public abstract Pair getMapProperties(String key);
	public abstract Pair getTrackProperties(String mapName);
	public abstract void deleteAllMaps() throws IOException;
	public abstract void deleteDownloadedMap(String key) throws MilaTorException;
	public abstract void deleteTracks(String key) throws MilaTorException; 
	public abstract void deleteDownloadedMapsIndex() throws IOException;

	/**
	 * This one declares plain Exception, so callers have to catch the broadest checked type.
	 */
	public abstract void deleteAllBackgroundMaps() throws Exception;
}
