/*
 * RouteDb declares the abstract storage contract for imported tracks and way-point collections.
 * The contract covers starting, saving, committing, renaming, duplicating and deleting them, and
 * looking them up by key or UUID. Callers reach the single concrete store through getInstance,
 * which creates a RouteDbImpl on first use. The static helper turns a way-point file URL into the
 * key used for collections. The default POI file is always mapped to one fixed key.
 */
package milator.routeimport;

import java.io.IOException;
import java.util.Enumeration;

import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.storage.TrackStore;
import milator.tracker.EditableRoute;
import milator.tracker.Track;
import milator.util.Exportable;
import milator.util.FileUtil;
import milator.util.IntVector;

public abstract class RouteDb
{
	/**
	 * These syncable type codes are meant for the syncableType argument of getUUIDExists.
	 * SyncableTypeUnknown is -1, outside the 0 to 2 range of the known types.
	 */
	public   static final int    RecordedTrackSyncableType   = 0;
	public   static final int    RouteSyncableType           = 1;
	public   static final int    WayPointCollectionSyncableType = 2;
   public   static final int    SyncableTypeUnknown         = -1;
	public   static final int    ROUTE_ZOOM_LEVEL_FOR_UNIQUE= 20;
   /**
    * getWayPointsKeyFromFileUrl returns this fixed key for the default collection instead of a
    * file name, so that collection has one stable key.
    */
   public   static final String DEFAULT_WAYPT_KEY           = "__default_waypt__";
   public   static final String DEFAULT_WAYPT_NAME          = "Default Way Points";
	private  static RouteDb      _singleton = null;
	
	public static class RouteDbException extends Exception
	{
		/**
		 * Only the throwable's toString text is kept as the message. The original exception is not
		 * stored as the cause, so its stack trace is lost.
		 */
		public RouteDbException(Throwable e)
		{
			super(e.toString());
		}
		public RouteDbException(String reason)
		{
			super(reason);
		}
	}					
	
	public static interface WayptCollectionEntry extends Exportable
	{
      public boolean isDefaultCollectionEntry();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public abstract boolean canImportFromLegacyWithoutDataLoss();
	public abstract String getLegacyTopImportDirUrl();
	
	public abstract void rereadIndices();
	
	public abstract String getTempDirUrlForUnarchive();
   public abstract String getTopImportDirUrl();
   
	public abstract TrackStore.TrackEntry startTempTrack(String trackName, 
													 boolean importedAlreadyRouted) 
									throws RouteDbException;
   public abstract TrackStore.TrackEntry startTempTrack(String trackName, 
         boolean importedAlreadyRouted, String trkUuid)
         	throws RouteDbException;
   public abstract WayptCollectionEntry startTempWayPointCollection(String wptColName)
      throws RouteDbException;
	public abstract WayptCollectionEntry startTempWayPointCollection(String wptColName,
	      String wptColUUID)
	   throws RouteDbException;

	public abstract String getTempUrlForNetworkImport(String virginUrl);
	public abstract void saveTempTrack(TrackStore.TrackEntry tempTrackInfo,
									   Track track)
				throws RouteDbException;
	public abstract TrackStore.TrackEntry duplicateTrackEntry(TrackStore.TrackEntry fromTrk,
	        String newName)
	throws RouteDbException, IOException;

	public abstract Enumeration importedTrackKeys();
	public abstract TrackStore.TrackEntry getTrackEntry(String aTrackKey,
	      String aTrackName);
	public abstract Enumeration importedWayPointCollectionKeys();
	public abstract WayptCollectionEntry getWayptCollectionEntry(String aWptCollectionKey,
	      String aWptCollectionName);
	public abstract WayptCollectionEntry makeWayptCollectionEntry(String aWptCollectionKey,
	      String aWptCollectionName);
	
	public abstract void deleteTrack(TrackStore.TrackEntry trkEntry)
				throws RouteDbException;
   public abstract void renameTrack(TrackStore.TrackEntry trkEntry, String newName)
      throws RouteDbException;

	public abstract TrackStore.TrackEntry saveEditedRoute(EditableRoute resultRte,
														  String newName)
				throws RouteDbException, IOException;
	
	public abstract void commitTempTrack(TrackStore.TrackEntry tempTrackInfo,
			 							 IntVector textMessages,
										 PoiCollection waypts, PoiCollection pois)
				throws RouteDbException;
   public abstract void commitWayPointCollection(WayptCollectionEntry tempWayPtCol,
      PoiCollection wayPts)
         throws RouteDbException;
	
	////////////////////////////////////////////////////////////////
	public static class SyncableUUIDInfo
	{
	   public boolean exists = false;   // does a file with this uuid exist in db
	   public boolean uuidIsValid = false;// is the uuid of the syncable valid
	   public String  url = "";         // url of syncable
	}
	
	public abstract SyncableUUIDInfo getUUIDExists(String uuid, 
	                                               int syncableType);
	public abstract void renameWayptCollection(WayptCollectionEntry theEntry,
	      String newWayptColName)
	   throws RouteDbException;
	public abstract void deleteWayPointCollection(WayptCollectionEntry wpColEntry)
   throws RouteDbException;
	public abstract String getWayptCollectionNameFromKey(String wptColKey);
	
	//////////////////////////////////////////////
	
	public static RouteDb getInstance()
	{
		// The first call builds the RouteDbImpl, and every later call returns that same object.
		if (_singleton == null)
		{
			_singleton = new RouteDbImpl();
		}
		return _singleton;
	}

	public static String getWayPointsKeyFromFileUrl(String pwptUrl)
	{
	   PoiDb poiDb = PoiDb.getInstance();
	   // The null test runs first, so equals is never called on a null URL. A null URL and the
	   // PoiDb default POI file URL both yield DEFAULT_WAYPT_KEY.
	   if (pwptUrl == null  || 
	       pwptUrl.equals(poiDb.getDefaultPoiFileUrl()))
      {
         return DEFAULT_WAYPT_KEY;
      }
      
      // Any other URL is keyed by the file name that FileUtil extracts from it. Two URLs in
      // different directories but with the same file name therefore produce the same key.
      return FileUtil.getFileNameFromUrl(pwptUrl);
	}
}
