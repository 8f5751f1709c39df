/*
 * Runs one storage maintenance action on tracks, imported routes, waypoint collections, downloaded
 * maps or weather layers, and reports the outcome to a listener. The constructor takes an integer
 * code that chooses the action. The caller then calls the setter matching that code to supply its
 * targets, and finally calls execute directly or hands the object to a thread through run.
 * executeBody dispatches to one private handler, and handlers record failures in the shared error
 * flag and message rather than throwing. Anything that still escapes is caught in execute, which
 * passes the code, flag and message to the listener unless cancel was called first.
 */
package milator.routeimport;

import android.util.Pair;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Enumeration;
import java.util.Vector;

import milator.backgroundmaps.BaseMapSources;
import milator.pois.PoiDb;
import milator.storage.AppType;
import milator.storage.MapDb;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.MGLMapHelper;

/**
 * Implements Cancellable, but cancel only silences the final callback; executeBody never reads the
 * flag, so work already started runs to completion.
 */
public class RouteDbOperation implements Cancellable, Runnable {
    
    /**
     * Operation codes compared in executeBody by a chain of equality tests, so the values must
     * stay distinct. A code that matches no branch does nothing, and execute still reports it with
     * _err false.
     */
    public static final int DELETE_MY_TRACK = 0; 
    public static final int DELETE_IMPORTED_ROUTE = 1; 
    public static final int DELETE_IMPORTED_WAYPT_COLLECTION = 2; 
    public static final int RENAME_IMPORTED_ROUTE = 3;
    public static final int RENAME_IMPORTED_WAYPT_COLLECTION = 4;
    public static final int REVERSE_MY_TRACK = 5;
    public static final int REVERSE_IMPORTED_ROUTE = 6;
    public static final int DELETE_ALL_MAPS = 7;
    public static final int DELETE_ALL_BACKGROUND_MAPS = 8;
    public static final int APPEND_TO_DEFAULT_WAYPOINTS = 9;
    public static final int DUPLICATE_MY_TRACKS = 10; 
    public static final int DUPLICATE_IMPORTED_ROUTES = 11; 
    public static final int DELETE_WIND_PREDICTIONS = 12;
    public static final int DELETE_WAVE_PREDICTIONS = 13;
    public static final int DELETE_ALL_WEATHER_PREDICTIONS = 14;
    public static final int DELETE_PPTG_PREDICTIONS = 15;
    public static final int DELETE_LAKETEMPS_RASTER = 16;
    public static final int DELETE_LAKETEMPS_VECTOR = 17;
    
    /**
     * These three codes are not passed on as they are: deletePredictions_blcsqlite receives
     * weather types 6, 7 and 8 for them.
     */
    public static final int DELETE_ECMWF_WIND_PREDICTIONS = 18; 
    public static final int DELETE_ECMWF_WAVE_PREDICTIONS = 19; 
    public static final int DELETE_ECMWF_PPTG_PREDICTIONS = 20;

    private int _operator;
    private RouteDbOperationListener _listener;
    
    /**
     * _trackEntry, _wayptEntry and _newName are read only by the two rename handlers.
     */
    private TrackStore.TrackEntry _trackEntry;
    private RouteDb.WayptCollectionEntry _wayptEntry;
    private String _newName;
    /**
     * Raw Vectors of TrackStore.TrackEntry (_trackEntryV) or RouteDb.WayptCollectionEntry
     * (_wayptEntryV) items, shared by several operations. Handlers cast each element, so a wrong
     * type becomes a ClassCastException recorded for that element. Both start null, and a vector
     * operation run without its setter throws NullPointerException from elements(), which the
     * handler or execute catches and reports.
     */
    private Vector _wayptEntryV;
    private Vector _trackEntryV;
    private boolean _cancelled;
    /**
     * _err only ever changes from false to true. _errMsg joins exception texts end to end with no
     * separator, while failed map-cache calls replace it with the cache's own message.
     */
    private boolean _err; 
    private String _errMsg; 

    /**
     * Starting _errMsg as an empty string lets every handler append with += without a null check.
     */
    public RouteDbOperation(int operator, RouteDbOperationListener listener) {
        _operator = operator;
        _listener = listener;
        _trackEntryV = null;
        _wayptEntryV = null;
        _cancelled = false;
        _err = false;
        _errMsg = "";
        _newName = "";
    }

    /**
     * The four track setters all write _trackEntryV; only their names differ, so whichever is
     * called last supplies the entries.
     */
    public void setDeleteMyTrackArgs(Vector deleteEntryV) {
        _trackEntryV = deleteEntryV;
    }

    public void setDeleteImportedRouteArgs(Vector deleteEntryV) {
        _trackEntryV = deleteEntryV;
    }

    public void setReverseTrackEntryArgs(Vector reverseEntryV) {
        _trackEntryV = reverseEntryV;
    }
    
    public void setDuplicateTrackEntryArgs(Vector dupEntryV) {
        _trackEntryV = dupEntryV;
    }
    
    /**
     * Like the track setters, both waypoint setters write the same _wayptEntryV field.
     */
    public void setDeleteImportedWayptCollectionArgs(Vector deleteEntryV) {
        _wayptEntryV = deleteEntryV;
    }

    public void setAppendWayptCollectionArgs(Vector appendEntryV) {
        _wayptEntryV = appendEntryV;
    }
    
    public void setRenameImportedWayptCollectionArgs(RouteDb.WayptCollectionEntry renameEntry, 
                                                     String newName) {
        _wayptEntry = renameEntry;
        _newName = newName;
    }

    public void setRenameImportedRouteArgs(TrackStore.TrackEntry renameEntry, 
                                           String newName) {
        _trackEntry = renameEntry;
        _newName = newName;
    }
    /**
     * Setting the flag after the listener has already been called has no effect.
     */
    public void cancel() {
        _cancelled = true;
    }

    private boolean getCancelled() {
        return _cancelled;
    }

    /**
     * Deletes through each entry itself, whereas deleteImportedRoute goes through RouteDb. The try
     * sits inside the loop, so a failing entry is recorded and the rest are still tried: with
     * three entries where the second throws, the third is still attempted and _err ends true.
     */
    private void deleteRecordedTrack() {
        TrackStore.TrackEntry entry;        
        Enumeration entryEnum = _trackEntryV.elements();
        
        while (entryEnum.hasMoreElements()) {
            try {
                entry = (TrackStore.TrackEntry)entryEnum.nextElement();
                entry.deleteTrack();
            }
            catch (Exception ex) {
                _err = true;
                _errMsg += ex.toString();
            }
        }
    }

    /**
     * Same per-entry recovery as deleteRecordedTrack, but each removal is done by the RouteDb
     * singleton.
     */
    private void deleteImportedRoute() {
        TrackStore.TrackEntry entry;        
        Enumeration entryEnum = _trackEntryV.elements();
        
        while (entryEnum.hasMoreElements()) {
            try {
                entry = (TrackStore.TrackEntry)entryEnum.nextElement();
                RouteDb.getInstance().deleteTrack(entry);
            }
            catch (Exception ex) {
                _err = true;
                _errMsg += ex.toString();
            }
        }
    }

    /**
     * Per-entry recovery again: a collection that fails to delete does not stop the remaining
     * ones.
     */
    private void deleteImportedWayptCollection() {
        RouteDb.WayptCollectionEntry entry;        
        Enumeration entryEnum = _wayptEntryV.elements();
        
        while (entryEnum.hasMoreElements()) {
            try {
                entry = (RouteDb.WayptCollectionEntry)entryEnum.nextElement();
                RouteDb.getInstance().deleteWayPointCollection(entry);
            }
            catch (Exception ex) {
                _err = true;
                _errMsg += ex.toString();
            }
        }
    }

    /**
     * Collects every entry's URL first and hands the whole list to PoiDb in one call. Because the
     * try wraps the loop, one bad entry aborts the entire append instead of skipping just that
     * entry.
     */
    private void appendToDefaultWayPoints() {
        try {
            RouteDb.WayptCollectionEntry entry;        
            Enumeration entryEnum = _wayptEntryV.elements();
        
            Vector urlVector = new Vector();
            while (entryEnum.hasMoreElements()) {
                entry = (RouteDb.WayptCollectionEntry)entryEnum.nextElement();
                urlVector.addElement(entry.getURL());
            }
            
            PoiDb.getInstance().appendToDefaultPois(urlVector);
        }
        catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }
    
    /**
     * Renames through RouteDb using the entry and name stored by setRenameImportedRouteArgs; if
     * that setter was not called, the entry is null and the name is empty.
     */
    private void renameImportedRoute() {
        try {
            RouteDb.getInstance().renameTrack(_trackEntry, _newName);
        }
        catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }

    private void renameImportedWayptCollection() {
        try {
            RouteDb.getInstance().renameWayptCollection(_wayptEntry, _newName);
        }
        catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }

    /**
     * A fresh TrackEntryReverser per entry builds and commits a new track named "Reversed - " plus
     * the source name. The entry it returns is discarded here, so the listener learns nothing
     * about the new track.
     */
    private void reverseTrackEntries() {
        TrackStore.TrackEntry entry;        
        Enumeration entryEnum = _trackEntryV.elements();
        
        while (entryEnum.hasMoreElements()) {
            try {
                entry = (TrackStore.TrackEntry)entryEnum.nextElement();
                TrackEntryReverser reverser = new TrackEntryReverser();
                reverser.reverseOneTrackEntry(entry);
            }
            catch (Exception ex) {
                _err = true;
                _errMsg += ex.toString();
            }
        }
    }

    /**
     * Each copy's name is the source name prefixed with "Dup-": a track called Harbor yields
     * Dup-Harbor, and duplicating that copy yields Dup-Dup-Harbor.
     */
    private void duplicateTrackEntries() {
        TrackStore.TrackEntry entry;        
        Enumeration entryEnum = _trackEntryV.elements();
        
        while (entryEnum.hasMoreElements()) {
            try {
                entry = (TrackStore.TrackEntry)entryEnum.nextElement();
                RouteDb.getInstance().duplicateTrackEntry(entry, "Dup-" +
                                                          entry.getName());
            }
            catch (Exception ex) {
                _err = true;
                _errMsg += ex.toString();
            }
        }
    }

    /**
     * Clears the vector and raster tile tables in one synchronous call on the current map view,
     * treating an empty returned string as success. The downloaded-maps index is deleted only
     * after that succeeds, so a failed tile delete leaves the index in place.
     */
    private void deleteAllMaps_blcsqlite() {
        try {
            // Obtain mbtiles file and table information, so we can delete all downloaded maps here
            TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
            String vectorDbPath = trackStorePrefs.getBlcVectorSqliteDbPath();
            String rasterDbPath = trackStorePrefs.getBlcRasterSqliteDbPath();
            String vectorTableName = trackStorePrefs.getBlcVectorSqliteTableName();
            String rasterTableName = trackStorePrefs.getBlcRasterSqliteTableName();
            
            Vector dbsToDelete = new Vector();
            dbsToDelete.add(new Pair(vectorDbPath, vectorTableName));
            dbsToDelete.add(new Pair(rasterDbPath, rasterTableName));
            
            // A failed cast or a null map view throws here and lands in the catch below, so
            // neither the tiles nor the index are touched.
            String errMsg = ((MapView)MGLMapHelper.getCurrentMapView()).deleteTilesInBlcMbTilesCacheSync(dbsToDelete);
            // If there are no errors, remove maps index trace
            if (errMsg.equals(""))
            	MapDb.getInstance().deleteDownloadedMapsIndex();
            else
            {
                _err = true;
                // Assigned rather than appended, so this message replaces any earlier text in
                // _errMsg.
                _errMsg = errMsg;
            }
        } catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }
    
    /**
     * The install type decides between the sqlite tile-cache route and MapDb's own deletion.
     */
    private void deleteAllMapsAction() {
        try {
            if (AppType.useBlcSqliteFlowForThisInstall())
                deleteAllMaps_blcsqlite();
            else
                MapDb.getInstance().deleteAllMaps();
        } catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }
    
    /**
     * Turns the source keys that BaseMapSources marks for deletion into (path, table) pairs,
     * keeping only databases whose files exist. For example, three keys with two existing files
     * give two pairs. When no file exists, the map view is not called at all and no error is
     * reported.
     */
    private void deleteAllBackgroundMaps_blcsqlite() {
        try {
            Vector dbsToDelete = new Vector();
            
            // Obtain mbtiles file and table information, so we can delete all downloaded maps here
            TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
            BaseMapSources baseMapSource = BaseMapSources.getInstance();
            Vector sourceKeysToDelete = baseMapSource.getSourceKeysToDelete();
            
            for (int i = 0; i < sourceKeysToDelete.size(); i++) {
                Pair sourceDbAndTablePair = trackStorePrefs.getDbPathAndTableName( (String) sourceKeysToDelete.elementAt(i));
                String dbPath = (String) sourceDbAndTablePair.first;
                // Delete only existing db paths
                if (FileUtil.exists(dbPath)) {
                    String tableName = (String) sourceDbAndTablePair.second;
                    dbsToDelete.add(new Pair(dbPath, tableName));
                }
            }
            if (dbsToDelete.size() > 0) {
                String errMsg = ((MapView)MGLMapHelper.getCurrentMapView()).deleteTilesInBlcMbTilesCacheSync(dbsToDelete);
                if (!errMsg.equals("")) {
                    _err = true;
                    _errMsg = errMsg;
                }
            }
        } catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }      
    }

    /**
     * Relief goes first, then the other background sources. Each records its own failure, so the
     * second step runs even if the first fails, and a cache message from the second replaces the
     * first's.
     */
    private void deleteAllBackgroundMapsAction() {
        try {
            if (AppType.useBlcSqliteFlowForThisInstall()) {
            	deleteRelief_blcsqlite();
                deleteAllBackgroundMaps_blcsqlite();
            }
            else {
                MapDb.getInstance().deleteAllBackgroundMaps();
            }
        } catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }
    
    /**
     * Same pattern as the lake and prediction deletes: one (path, table) pair read from
     * preferences and one synchronous cache call, with _errMsg replaced on failure.
     */
    private void deleteRelief_blcsqlite() {
    	try {
       		TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
       		
       		String reliefDb = trackStorePrefs.getBlcReliefSqliteDbPath();
       		String reliefTable = trackStorePrefs.getBlcReliefSqliteTableName();
       		Vector dbsToDelete = new Vector();
       		dbsToDelete.add(new Pair(reliefDb, reliefTable));
       		
       		String errMsg = ((MapView)MGLMapHelper.getCurrentMapView()).deleteTilesInBlcMbTilesCacheSync(dbsToDelete);
       		if (!errMsg.equals("")) {
	            _err = true;
	            _errMsg = errMsg;
       		}
       	} catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
       	}
    }
    
    /**
     * lakeTempLayerType selects which database and table the preferences return; callers pass 0
     * for raster and 1 for vector.
     */
    private void deleteLakeTemps_blcsqlite(int lakeTempLayerType) {
       	try {
       		TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
       		
       		String lakeTempDb = trackStorePrefs.getBlcLakeTempSqliteDbPath(lakeTempLayerType);
       		String lakeTempTable = trackStorePrefs.getBlcLakeTempSqliteTableName(lakeTempLayerType);
       		Vector dbsToDelete = new Vector();
       		dbsToDelete.add(new Pair(lakeTempDb, lakeTempTable));
       		
       		String errMsg = ((MapView)MGLMapHelper.getCurrentMapView()).deleteTilesInBlcMbTilesCacheSync(dbsToDelete);
       		if (!errMsg.equals("")) {
	            _err = true;
	            _errMsg = errMsg;
       		}
       	} catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
       	}
    }
    
    private void deleteLakeTempsRaster() {
    	try {
        	deleteLakeTemps_blcsqlite(0 /* Raster */);
        } catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }

    private void deleteLakeTempsVector() {
        try {
        	deleteLakeTemps_blcsqlite(1 /* Vector */);
        } catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }
    
    /**
     * Every weather kind, including wave, Pptg and the ECMWF layers, is resolved through the
     * wind-prediction getters in preferences, with weatherType selecting the database and table.
     */
    private void deletePredictions_blcsqlite(int weatherType) {
       	try {
       		TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
       		
       		String weatherDb = trackStorePrefs.getBlcWindPredictionSqliteDbPath(weatherType);
       		String weatherTable = trackStorePrefs.getBlcWindPredictionSqliteTableName(weatherType);
       		Vector dbsToDelete = new Vector();
       		dbsToDelete.add(new Pair(weatherDb, weatherTable));
       		
       		String errMsg = ((MapView)MGLMapHelper.getCurrentMapView()).deleteTilesInBlcMbTilesCacheSync(dbsToDelete);
       		if (!errMsg.equals("")) {
	            _err = true;
	            _errMsg = errMsg;
       		}
       	} catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
       	}
    }
    
    private void deleteWindPredictions_blcsqlite() {
  		deletePredictions_blcsqlite(0 /* Wind */);
    }

    private void deleteWindPredictions() {
        try {
       		deleteWindPredictions_blcsqlite();
        } catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }

    private void deleteWavePredictions() {
        try {
        	deletePredictions_blcsqlite(1 /* Wave */);
        } catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }
    
    private void deletePptgPredictions() {
        try {
        	deletePredictions_blcsqlite(2 /* Pptg */);
        } catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }
    
    private void deleteECMWFWindPredictions() {
        try {
        	deletePredictions_blcsqlite(6 /* ECMWFWind */);
        } catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }

    private void deleteECMWFWavePredictions() {
        try {
        	deletePredictions_blcsqlite(7 /* ECMWFWave */);
        } catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }

    private void deleteECMWFPptgPredictions() {
        try {
        	deletePredictions_blcsqlite(8 /* ECMWFPptg */);
        } catch (Exception ex) {
            _err = true;
            _errMsg += ex.toString();
        }
    }

    /**
     * Runs eight deletions in a fixed order, and each one records its own failure, so a failing
     * layer does not stop the rest. Because cache failures assign _errMsg, the final text comes
     * from the last failing cache call plus any exception text after it. For example, wind failing
     * with A, wave succeeding and Pptg failing with B leaves _err true and _errMsg equal to B.
     */
    private void deleteAllWeatherPredictions() {
        deleteWindPredictions();
        deleteWavePredictions();
        deletePptgPredictions();
        deleteLakeTempsRaster();
        deleteLakeTempsVector();
        deleteECMWFWindPredictions();
        deleteECMWFWavePredictions();
        deleteECMWFPptgPredictions();
    }
   
    private void executeBody() {
        if (_operator == DELETE_MY_TRACK) {
            deleteRecordedTrack();
        }
        else if (_operator == DELETE_IMPORTED_ROUTE) {
            deleteImportedRoute();
        }
        else if (_operator == DELETE_IMPORTED_WAYPT_COLLECTION) {
            deleteImportedWayptCollection();
        }
        else if (_operator == RENAME_IMPORTED_ROUTE) {
            renameImportedRoute();
        }
        else if (_operator == RENAME_IMPORTED_WAYPT_COLLECTION) {
            renameImportedWayptCollection();
        }
        else if (_operator == REVERSE_MY_TRACK || _operator == REVERSE_IMPORTED_ROUTE) {
            reverseTrackEntries();
        }
        else if (_operator == DUPLICATE_MY_TRACKS || _operator == DUPLICATE_IMPORTED_ROUTES) {
            duplicateTrackEntries();
        }
        else if (_operator == DELETE_ALL_MAPS) {
            deleteAllMapsAction();
        }
        else if (_operator == DELETE_ALL_BACKGROUND_MAPS) {
            deleteAllBackgroundMapsAction();
        }
        else if (_operator == APPEND_TO_DEFAULT_WAYPOINTS) {
            appendToDefaultWayPoints();
        }
        else if (_operator == DELETE_WIND_PREDICTIONS) {
            deleteWindPredictions();
        }
        else if (_operator == DELETE_WAVE_PREDICTIONS) {
            deleteWavePredictions();
        }
        else if (_operator == DELETE_ALL_WEATHER_PREDICTIONS) {
            deleteAllWeatherPredictions();
        }
        else if (_operator == DELETE_PPTG_PREDICTIONS) {
            deletePptgPredictions();
        }
        else if (_operator == DELETE_LAKETEMPS_RASTER) {
            deleteLakeTempsRaster();
        }
        else if (_operator == DELETE_LAKETEMPS_VECTOR) {
            deleteLakeTempsVector();
        }
        else if (_operator == DELETE_ECMWF_WIND_PREDICTIONS) {
            deleteECMWFWindPredictions();
        }
        else if (_operator == DELETE_ECMWF_WAVE_PREDICTIONS) {
            deleteECMWFWavePredictions();
        }
        else if (_operator == DELETE_ECMWF_PPTG_PREDICTIONS) {
            deleteECMWFPptgPredictions();
        }
    }
    
    /**
     * Runs the chosen handler on the calling thread and reports exactly once. The catch covers
     * exceptions that escape a handler, such as a null vector. It records and reports them only
     * when a listener will hear, so after cancel or with no listener the failure is dropped.
     */
    public void execute() {
        try {
            executeBody();
            if (!getCancelled() && _listener != null) {
                _listener.routeDbOperResult(_operator, _err, _errMsg);
            }
        }
        catch (Exception ex) {
            if (!getCancelled() && _listener != null) {
                _err = true;
                _errMsg += ex.toString();
                _listener.routeDbOperResult(_operator, _err, _errMsg);
            }
        }
    }
    
    /**
     * Lets the operation run on a background thread; it behaves exactly like calling execute.
     */
    public void run() {
        execute();
    }
}
