/*
 * Keeps the on-disk store of imported tracks and waypoint collections under an "importdb" folder
 * below the map base directory. Track data lives in one directory per track under "routedb", and
 * waypoints live in one gzip file per collection under "wayptdb". Two index files list each
 * committed entry as a (key, name) Pair, and these are mirrored in the in-memory Vectors
 * _routeIndexV and _wayptIndexV. Every add, rename or remove first edits the Vector, then rewrites
 * the whole index file from it. Entries are started first, filled with data, and only then
 * committed, so an entry reaches an index only after its data was written.
 */
package milator.routeimport;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.storage.MapDb;
import milator.storage.TrackEmptyException;
import milator.storage.TrackStore;
import milator.storage.TrackStore.TrackEntry;
import milator.tracker.EditableRoute;
import milator.tracker.Track;
import milator.util.DateTimeUtil;
import milator.util.FileUtil;
import milator.util.IntVector;
import milator.util.Pair;
import milator.util.StringUtil;

/**
 * Abstraction of the route DB which consists of tracks/waypoints currently
 * being edited and the db of previously imported tracks/waypoints.
 * 
 * 
 */
public class RouteDbImpl extends RouteDb 
{
	/**
	 * Track / way pt import db related constants
	 */
	private static final String s_routedir = "routedb";
	/**
	 * Subfolder names under the top import directory: for example a base of "/data/app" gives
	 * "/data/app/importdb/routedb/" and "/data/app/importdb/wayptdb/".
	 */
	private static final String s_wayptdir = "wayptdb";
	// Note: don't change this - changing will cause existent users to lose data.
	private static final String s_topimportdir = "importdb";

	/**
	 * Builds the base URL plus the import folder, always ending in "/", so callers can append a
	 * file name directly; a base of "/data/app" and one of "/data/app/" both yield
	 * "/data/app/importdb/".
	 */
	public String getTopImportDirUrl()
	{
		String baseDirUrl = MapDb.getInstance().getBaseDirUrl();
		if (!baseDirUrl.endsWith("/")) {
			baseDirUrl = baseDirUrl + "/";
		}
		return baseDirUrl + s_topimportdir + "/";
	}
	
	/**
	 * Same layout as getTopImportDirUrl but rooted at the legacy base directory, so data from the
	 * older location can be found for import.
	 */
	public String getLegacyTopImportDirUrl() {
		String baseDirUrl = MapDb.getInstance().getLegacyBaseDirUrl();
		if (!baseDirUrl.endsWith("/")) {
			baseDirUrl = baseDirUrl + "/";
		}
		return baseDirUrl + s_topimportdir + "/";
	}

	/**
	 * The "/" check is kept even though getTopImportDirUrl already ends with one; the result is
	 * always "<top>/routedb/".
	 */
	private String getRouteDbDirUrl()
	{
		String url = getTopImportDirUrl();
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		return url + s_routedir + "/";
	}
	
	private String getWayPtDbDirUrl()
	{
		String url = getTopImportDirUrl();
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		return url + s_wayptdir + "/";
	}

	/**
	 * Creates the necessary directories. Note that prepareDb can be called multiple
	 * times with no ill effect.
	 * 
	 * @return true successful, false otherwise.
	 */
	public boolean prepareDb() 
	{
        // Directories are created top-down because routedb and wayptdb live inside the import
        // folder; any failure stops early and the index files are not read, which leaves both
        // index Vectors null.
        boolean ok = FileUtil.createDir(getTopImportDirUrl());
        if (ok == false)
        {
            return false;
        }
		ok = FileUtil.createDir(getRouteDbDirUrl());
        if (ok == false)
        {
            return false;
        }
		ok = FileUtil.createDir(getWayPtDbDirUrl());
        if (ok == false)
        {
            return false;
        }
        // read indices
        readRouteIndex();
        // Both readers are lazy, so calling prepareDb again does not reload or duplicate index
        // entries already in memory.
        readWayptIndex();
        return ok;
	}
	
	/**
	 * Creating the instance creates the directories and loads both indices; its boolean result is
	 * dropped here.
	 */
	public RouteDbImpl()
	{
		prepareDb();
	}
	
	/**
	 * Produces a directory name ending in ".tdir" for a new track: "Trip" becomes the
	 * filesystem-safe form plus ".tdir", and if that directory already exists, or the safe name is
	 * null or empty, the current time in milliseconds plus ".tdir" is used instead.
	 */
	private String getNextTempTrackDirName(String trackName)
	{
		trackName = FileUtil.makeFilesystemSafe(trackName);
		if ((trackName == null) || (trackName.equals("")))
		{
			// doesn't matter what the track's name is, use time stamp.
			trackName = "" + System.currentTimeMillis() + TRACK_DIR_EXTENSION;
		}
		else
		{
			// make safe and check if it's unique
			trackName = trackName + TRACK_DIR_EXTENSION;
			String dirUrl = getTrackDirUrl(trackName);
			// Existence is checked against the full URL under routedb, so a clash with an earlier
			// import of the same name switches to the timestamp form.
			if (FileUtil.exists(dirUrl))
			{
				// file with this name exists, so get a unique name
				trackName = "" + System.currentTimeMillis() + TRACK_DIR_EXTENSION;
			}
		}
		return trackName;
	}

	/**
	 * Track keys stored in the route index are these directory names, so this maps a key back to
	 * its directory URL.
	 */
	private String getTrackDirUrl(String tempDirTrackName)
	{
		String dbDirUrl = getRouteDbDirUrl();
		if (!dbDirUrl.endsWith("/")) 
		{
			dbDirUrl = dbDirUrl + "/"; 
		}
		return dbDirUrl + tempDirTrackName;
	}
	
    /**
     * @param dirUrl If specified use that dirUrl else create an internal url
     */
    public TrackEntry startTempTrack(String trackName, boolean isImported, 
    	String dirUrl)
            throws RouteDbException
    {
    	// Exceptions from any step below, including RouteDbException itself, are rewrapped into a
    	// new RouteDbException carrying the original's toString text.
    	TrackEntry key = null;
        try 
        {
        	// A caller-supplied dirUrl is used as is; only without one is a unique name generated
        	// under routedb.
        	if (dirUrl == null) 
        	{
	            String tempDirTrackName = getNextTempTrackDirName(trackName);
	            dirUrl = getTrackDirUrl(tempDirTrackName);
        	}
            // With no name, the last path part of the URL becomes the name, e.g. "<millis>.tdir"
            // for a generated directory.
            if (trackName == null || trackName.equals(""))
            {
            	// No track name specified. Use the last part of the url.
            	trackName = FileUtil.getFileNameFromUrl(dirUrl);
            }
			// Created as imported or not according to isImported; the returned entry is what later
			// save and commit calls work on.
			key = TrackStore.getInstance().createTrackEntry(
					dirUrl, trackName, isImported);
			
			// delete any existing data for this entry
			try 
			{
				// Clears old data at this URL and, if the key is in the route index, removes it
				// there and rewrites the index file, so a reused URL starts empty and unlisted
				// until committed.
				deleteTrack(key);
			}
			catch (Exception e1) 
			{
				// ignore
			}
			// The directory must exist before saveTempTrack writes track data into it.
			boolean dirCreated = FileUtil.createDirRecursive(dirUrl);
			if (dirCreated == false)
			{
				throw new RouteDbException(
						"Error creating temp route directory.");
			}
        } 
        catch (Exception e) 
        {
            throw new RouteDbException(e.toString());
        }
        return key;
    }
    
	/**
	 * Convenience overload that always lets startTempTrack pick a fresh directory under routedb.
	 */
	public TrackEntry startTempTrack(String trackName, boolean isImported) 
    	throws RouteDbException
	{
		return startTempTrack(trackName, isImported, null /* dirUrl */);
	}
	

    /**
     * @param currentTempTrackEntry - temp track created with startTempTrack.
     * @param track - track to save
     * @throws RouteDbException
     */
    public void saveTempTrack(TrackEntry currentTempTrackEntry, Track track)
            throws RouteDbException
    {
        try 
        {
            // Writes the track into the directory of an entry from startTempTrack; the entry is
            // not listed in the index until commitTrackEntry or commitTempTrack runs.
            TrackStore.getInstance().saveTrackNew(track, "", 
                currentTempTrackEntry, false, 
                20);
        } 
        catch (Exception e) 
        {
            throw new RouteDbException(e.toString());
        }
    }
    
    /**
     * Lists a saved track by adding or updating its directory-name key in the route index and
     * rewriting the index file.
     */
    private void commitTrackEntry(TrackEntry entryToSave)
    	throws RouteDbException
    {
        // Entries without attributes are not added to the index, so such a track stays on disk but
        // is not listed by importedTrackKeys.
        if (entryToSave.hasAttributes() == true)
        {
            String trackKey = entryToSave.getFileName();
            String trackName = entryToSave.getName();
            addToIndex(_routeIndexV, trackKey, trackName);
            writeIndexFile(getRouteIndexUrl(), _routeIndexV);
        }
    }
    
    /**
     * Finishing step after saveTempTrack: POIs are written before the index is touched, so a
     * failure while saving them leaves the track unlisted.
     */
    public void commitTempTrack(TrackEntry entryToSave, IntVector vTracemarks, 
    		PoiCollection poiRoute, PoiCollection poiAlong)
    	throws RouteDbException	
    {
		try	
		{
			// this saves the on route POIs
			entryToSave.saveOnRoutePOIs(vTracemarks, poiRoute); 

			// A null poiAlong skips the along-route POIs; vTracemarks and poiRoute are always
			// passed to saveOnRoutePOIs.
			if (poiAlong != null)
			{
				entryToSave.saveAlongRoutePOIs(poiAlong);
			}
			
			// if we get to this point, then we know track was saved ok
			commitTrackEntry(entryToSave);
		}
		catch (Exception e) 
		{
			throw new RouteDbException(e.toString());
		}
    }
    
    /**
     * Index file related stuff.
     * 
     */
    private static int DIR_INDEX = 0;
    /**
     * Column positions within one index record: position 0 holds the key (directory or file name)
     * and position 1 the display name.
     */
    private static int NAME_INDEX = 1;
    
    /**
     * Suffix for track directories, as in "Trip.tdir".
     */
    private static String TRACK_DIR_EXTENSION = ".tdir";
    /**
     * Marker file name appended directly to an entry URL to flag it as exported.
     */
    private static String TRACK_EXPORT_DONE = "exp.done";
    /**
     * Suffix for waypoint collection files, as in "Home.poi.gz".
     */
    private static final String WAYPT_FILE_EXTENSION = ".poi.gz";

    /**
     * Reads an index file into indexVector, appending one Pair(key, name) per record; the reading
     * is described below.
     */
    private void readIndexFile(String url, Vector indexVector)
    {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        LineNumberReader lnr = null;
        try
        {
        	File indexFile = new File(url);
            fis = new FileInputStream(indexFile);
            isr = new InputStreamReader(fis);
            lnr = new LineNumberReader(isr);

            // The first line is a comma-separated schema; its column count says how many lines
            // make up one record, e.g. "dir,name" gives two lines per record.
            String schemaStr = lnr.readLine();
            String[] schema = StringUtil.split(schemaStr, ",");
            int numCols = schema.length;
            String dir = "";
            String name = "";
            // The loop only ends by exception: an EOFException marks the normal end, and any other
            // exception returns with whatever Pairs were already added.
            while (true) // read one record of numCols values
            {
                for (int i = 0; i < numCols; ++i)
                {
                    // Lines for columns beyond the second are read and dropped, so a longer schema
                    // still yields only key and name.
                    if (i == DIR_INDEX)
                    {
                    	dir = lnr.readLine();
                        if (dir == null)
                        {
                            throw new EOFException("EOF file reached.");
                        }
                    }
                    else if (i == NAME_INDEX)
                    {
                        name = lnr.readLine();
                        if (name == null)
                        {
                            throw new EOFException("EOF file reached.");
                        }
                    }
                    else
                    {
                    	// other columns ignored...	
                        lnr.readLine();
                    }
                }
                // A Pair is added only after all numCols lines of a record were read; a record cut
                // short by end of file is dropped.
                Pair entry = new Pair(dir, name);
                indexVector.addElement(entry);
            }
        }
        catch (EOFException e)
        {
            // normal ending
        }
        catch (Exception e)
        {
            // A missing index file ends up here, leaving the Vector empty, which is the state on
            // first use.
            return;
        }
        finally 
        {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Overwrites the whole file each time: the schema line "dir,name", then for each Pair its key
     * and name on separate lines, e.g. "dir,name", "Trip.tdir", "Trip".
     */
    private void writeIndexFile(String url, Vector indexVector) 
        throws RouteDbException
	{
	    FileOutputStream fos = null;
	    PrintStream ps = null;
	    try {
	        fos = new FileOutputStream(url);
	        ps = new PrintStream(fos);
	        // write schema
	        ps.println("dir,name");
	        // Entries are written in Vector order, so the file order matches insertion order apart
	        // from removals.
	        Enumeration entries = indexVector.elements();
	        while (entries.hasMoreElements())
	        {
	            Pair entry = (Pair)entries.nextElement();
	            String coluid = (String)entry.first;
	            String name = (String)entry.second;
	            ps.println(coluid);
	            ps.println(name);
	        }
	    } 
	    catch (Exception e)
	    {
	        throw new RouteDbException(e.toString());
	    }
	    finally 
	    {
	    	if (ps != null) 
	    	{
	    		try {
	    			ps.close();
	    		}
	    		catch (Exception e) {
	    			// ignore
	    		}
	    	}
	    	if (fos != null) 
	    	{
	    		try {
	    			fos.close();
	    		}
	    		catch (Exception e) {
	    			// ignore
	    		}
	    	}
	    }
	}
    
    /**
     * Route index file name, placed directly in the top import folder.
     */
    String s_routesIndex = "myroutes.txt";

    /**
     * Location of the route index, e.g. "/data/app/importdb/myroutes.txt".
     */
    String getRouteIndexUrl()
    {
        String dirUrl = getTopImportDirUrl();
        if (!dirUrl.endsWith("/")) 
        {
        	dirUrl = dirUrl + "/";
        }
        return dirUrl + s_routesIndex;
    }
    
    /**
     * In-memory copy of the route index; null until readRouteIndex first runs and reset to null by
     * rereadIndices.
     */
    private Vector _routeIndexV = null;
    /**
     * Loads the route index only while the Vector is null, so repeated calls keep the current
     * in-memory state.
     */
    private void readRouteIndex()
    {
        if (_routeIndexV == null)
        {
            _routeIndexV = new Vector();
            String routeIndexFileName = getRouteIndexUrl();
            readIndexFile(routeIndexFileName, _routeIndexV);
        }
    }
    
    /**
     * Waypoint index file name, also placed in the top import folder.
     */
    String s_wayptsIndex = "mywaypts.txt";

    String getWayptIndexUrl()
    {
        String dirUrl = getTopImportDirUrl();
        if (!dirUrl.endsWith("/")) 
        {
        	dirUrl = dirUrl + "/";
        }
        return dirUrl + s_wayptsIndex;
    }
    
    /**
     * In-memory copy of the waypoint index with the same Pair(key, name) layout and lifecycle as
     * _routeIndexV.
     */
    private Vector _wayptIndexV = null;
    private void readWayptIndex()
    {
        if (_wayptIndexV == null)
        {
            _wayptIndexV = new Vector();
            String wayptFileName = getWayptIndexUrl();
            readIndexFile(wayptFileName, _wayptIndexV);
        }
    }
    
    /**
     * Returns true only when neither index file exists in the current import folder, so importing
     * legacy data cannot overwrite an existing index.
     */
    public boolean canImportFromLegacyWithoutDataLoss() {
    	// we can import from legacy without data loss IF there are no wp and track indices.
    	if (FileUtil.exists(getRouteIndexUrl())) return false;
    	if (FileUtil.exists(getWayptIndexUrl())) return false;
    	
    	return true;
    }

    /**
     * Used when the index files are changed externally by some file download operation.
     */
    public void rereadIndices() {
    	// Nulling each Vector first forces the lazy readers to load the files again.
    	_routeIndexV = null;
    	readRouteIndex();

    	_wayptIndexV = null;
    	readWayptIndex();
    }
    
    /**
     * @param entries
     * @param uid
     * @param newName
     * @return true if name was updated, false otherwise.
     */
    private boolean changeNameInIndex(Vector entries, String uid, String newName)
    {
    	// Only the first Pair whose key equals uid is examined; returns true only when its name
    	// actually changed, so callers skip rewriting the file when nothing changed.
    	if (entries == null)
    	{
    		return false;
    	}
        Enumeration entriesEnum = entries.elements();
        while (entriesEnum.hasMoreElements())
        {
            Pair entry = (Pair)entriesEnum.nextElement();
            String coluid = (String)entry.first;
            if (coluid.equals(uid))
            {
                if (!((String)entry.second).equals(newName))
                {
                    entry.first = uid;
                    entry.second = newName;
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * Upserts by key: the first Pair with an equal key gets the new name, otherwise a new Pair is
     * appended, so keys stay unique when added only through here.
     */
    private void addToIndex(Vector entries, String uid, String name)
    {
    	if (entries == null)
    	{
    		return;
    	}
        Enumeration entriesEnum = entries.elements();
        boolean foundSpot = false;
        while (entriesEnum.hasMoreElements())
        {
            Pair entry = (Pair)entriesEnum.nextElement();
            String coluid = (String)entry.first;
            if (coluid.equals(uid))
            {
            	// update the entry
            	foundSpot = true;
            	entry.first = uid;
            	entry.second = name;
            	break;
            }
        }
        // New entries go to the end, keeping the order of existing entries.
        if (foundSpot == false)
        {
        	// add new entry
        	Pair p = new Pair(uid, name);
    		entries.addElement(p);
        }
    }
    
    /**
     * Doesn't physically delete the track/waypt data.
     * 
     * @param entries
     * @param uid
     * @return true if the entry is found and removed, false otherwise
     */
    private boolean removeFromIndex(Vector entries, String uid, String name)
    {
    	// Finds the position of the first Pair with an equal key and removes it, keeping the
    	// others in order; a null Vector or no match returns false.
    	boolean found = false;
    	if (entries == null)
    	{
    		return found;
    	}
        Enumeration entriesEnum = entries.elements();
        int index = 0;
        while (entriesEnum.hasMoreElements())
        {
            Pair entry = (Pair)entriesEnum.nextElement();
            String coluid = (String)entry.first;
            if (coluid.equals(uid))
            {
                found = true;
                break;
            }
            index++;
        }
        if (found) 
        {
        	entries.removeElementAt(index);
        }
        return found;
    }

    /**
     * Track entries are matched by directory name (getFileName), the same key commitTrackEntry
     * stored.
     */
    boolean removeTrackFromIndex(TrackEntry trackEntryToRemove)
    {
        String trackKey = trackEntryToRemove.getFileName();
        String trackName = trackEntryToRemove.getName();
        return removeFromIndex(_routeIndexV, trackKey, trackName);
    }
    
	/**
     * @param trackEntryToRemove entry of the track to delete
	 */
    public void deleteTrack(TrackEntry trackEntryToRemove) throws RouteDbException
    {
    	// Two separate try blocks: the index entry is removed even if deleting the data fails, and
    	// all exceptions from both steps are swallowed.
    	try 
    	{
	        trackEntryToRemove.deleteTrack();
    	}
    	catch (Exception e)
    	{
    		// ignore
    	}
    	// The index file is rewritten only when an entry was actually removed.
    	try 
    	{
			if (removeTrackFromIndex(trackEntryToRemove) == true)
			{
				writeIndexFile(getRouteIndexUrl(), _routeIndexV);
			}
    	}
    	catch (Exception e)
    	{
    		// ignore
    	}
    }

    /**
     * Chooses a file name for a new waypoint collection: the filesystem-safe name plus ".poi.gz",
     * or the current time in milliseconds plus ".poi.gz" when the safe name is empty or the file
     * already exists in wayptdb.
     */
    private String getNextWayPointFileName(String name)
	{
		String fileName = FileUtil.makeFilesystemSafe(name);
		if ((fileName == null) || (fileName.equals("")))
		{
			// doesn't matter what the track's name is, use time stamp.
			fileName = "" + System.currentTimeMillis() + WAYPT_FILE_EXTENSION;
		}
		else
		{
			// make safe and check if it's unique
			fileName = fileName + WAYPT_FILE_EXTENSION;
			String fileUrl = getWayPointFileUrl(fileName);
			if (FileUtil.exists(fileUrl))
			{
				// file with this name exists, so get a unique name
				fileName = "" + System.currentTimeMillis() + WAYPT_FILE_EXTENSION;
			}
		}
		return fileName;
	}

	/**
	 * Maps a waypoint file name (its key) to a URL inside wayptdb.
	 */
	private String getWayPointFileUrl(String wayPtFileName)
	{
		String dbDirUrl = getWayPtDbDirUrl();
		if (!dbDirUrl.endsWith("/")) 
		{
			dbDirUrl = dbDirUrl + "/";
		}
		return dbDirUrl + wayPtFileName;
	}
	
	/**
	 * Builds an entry without writing any file; nothing reaches disk or the index until
	 * commitWayPointCollection.
	 */
	public WayptCollectionEntry startTempWayPointCollection(
			String wayPointName, String passedInFileName) 
		throws RouteDbException
	{
		String wayPointFileName = passedInFileName;
		if (wayPointFileName == null)
		{
			wayPointFileName = getNextWayPointFileName(wayPointName);
		}
		// With no display name, the generated file name, e.g. "Home.poi.gz", serves as the name.
		if ((wayPointName == null) || (wayPointName.equals("")))
		{
			// use the whole name of the file
			wayPointName = wayPointFileName; 
		}
		// A default key resolves to the PoiDb default file instead of a file under wayptdb.
		wayPointFileName = getWayPointFileUrlFromKey(wayPointFileName);
		WayptCollectionEntry newEntry = new 
			FileWayptCollectionEntry(wayPointName, wayPointFileName);
		return newEntry;
	}
	
    public WayptCollectionEntry startTempWayPointCollection(String wayPointName)
    	throws RouteDbException
    {
		return startTempWayPointCollection(wayPointName, null);
    }
    
	/**
	 * Replaces the collection: deletes the old file and index entry, saves poiSet to the entry
	 * URL, and only after a successful save adds the key back to the index.
	 */
	public void commitWayPointCollection(WayptCollectionEntry entryToSave,
			PoiCollection poiSet) throws RouteDbException
	{
    	try 
    	{
    		// Failures during cleanup are ignored so a first-time save, with nothing to delete,
    		// can proceed.
    		deleteWayPointCollection(entryToSave);
		}
    	catch (Exception e) {
    		// ignore
    	}
		// Errors from saving or from writing the index are rethrown as RouteDbException.
		try {
	    	// serialize to file
			String targetFileName = entryToSave.getURL();
			PoiDb.getInstance().savePoisToFile (poiSet, targetFileName);

			// now we know it's been serialized correctly
			// so add to index
			if (entryToSave.isDefaultCollectionEntry() == false)
			{
				// The key is the file name at the end of the entry URL; the default collection is
				// never listed in the index.
				String wayPtUid = entryToSave.getKey();
		        String wayPtName = entryToSave.getName();
		        addToIndex(_wayptIndexV, wayPtUid, wayPtName);
		        writeIndexFile(getWayptIndexUrl(), _wayptIndexV);
			}
		} catch (Exception e) {
			throw new RouteDbException(e.toString());
		}
	}

	/**
	 * @param wayptCollectionEntry
	 * @see milator.routeimport.RouteDb#deleteWayPointCollection(milator.routeimport.RouteDb.WayptCollectionEntry)
	 */
	public void deleteWayPointCollection(WayptCollectionEntry wayptCollectionEntry)
		throws RouteDbException 
	{
    	// Removes the file at the entry URL, then for non-default entries the index entry; every
    	// exception is swallowed.
    	try 
    	{
    		FileUtil.deleteFolder(wayptCollectionEntry.getURL());
    	}
    	catch (Exception e)
    	{
    		// ignore
    	}
    	try 
    	{
			// The index file is rewritten only if a Pair with this key was found and removed.
			if (wayptCollectionEntry.isDefaultCollectionEntry() == false)
			{
				String wayPtUid = wayptCollectionEntry.getKey();
		        String wayPtName = wayptCollectionEntry.getName();
		        boolean removed = removeFromIndex(
		        		_wayptIndexV, wayPtUid, wayPtName);
		        if (removed == true)
		        {
		        	// this is an imported file, update the index
		        	writeIndexFile(getWayptIndexUrl(), _wayptIndexV);
		        }
			}
    	}
    	catch (Exception e)
    	{
    		// ignore
    	}
	}

	/**
	 * @return enumeration of the track index entries, or null
	 * @see milator.routeimport.RouteDb#importedTrackKeys()
	 */
	public Enumeration importedTrackKeys()
	{
		// Each element is a Pair whose first field is the track directory name and whose second is
		// the display name; null only if the index was never loaded.
		if (_routeIndexV != null)
			return _routeIndexV.elements();
		return null;
	};
	
	/**
	 * Rebuilds an imported track entry from an index Pair: the key is resolved to its directory
	 * under routedb.
	 */
	public TrackEntry getTrackEntry(String trackKey, String trackName)
	{
		String dirUrl = getTrackDirUrl(trackKey);
		TrackEntry key = TrackStore.getInstance().createTrackEntry(
				dirUrl, trackName, true);
		return key;
	}

	/**
	 * @return enumeration of the way point index entries, or null
	 * @see milator.routeimport.RouteDb#importedWayPointCollectionKeys()
	 */
	public Enumeration importedWayPointCollectionKeys() 
	{
		// Elements are Pair(file name, display name); null only if the index was never loaded.
		if (_wayptIndexV != null)
			return _wayptIndexV.elements();
		return null;
	}

	/**
	 * Any of the default key spellings resolves to the PoiDb default file; other keys are file
	 * names under wayptdb.
	 */
	private String getWayPointFileUrlFromKey(String wayPtKey)
	{
		String fileUrl;
		if (isDefaultWayPointCollectionKey(wayPtKey) == true)
		{
			fileUrl = PoiDb.getInstance().getDefaultPoiFileUrl();
		}
		else
		{
			fileUrl = getWayPointFileUrl(wayPtKey);
		}
		return fileUrl;
	}
	
	/**
	 * @param wayptCollectionKey
	 * @param wayptCollectionName
	 * @return
	 * @see milator.routeimport.RouteDb#getWayptCollectionEntry(java.lang.String, java.lang.String)
	 */
	public WayptCollectionEntry getWayptCollectionEntry(
			String wayptCollectionKey, String wayptCollectionName)
	{
		// Turns an index key into an entry, so a default key yields an entry whose
		// isDefaultCollectionEntry is true.
		String wayPtFileUrl = getWayPointFileUrlFromKey(wayptCollectionKey);
		WayptCollectionEntry entry = new FileWayptCollectionEntry(
				wayptCollectionName, wayPtFileUrl);
		return entry;
	}
	
	/**
	 * @param wayptCollectionUrl
	 * @param wayptCollectionName
	 * @return
	 * @see milator.routeimport.RouteDb#makeWayptCollectionEntry(java.lang.String, java.lang.String)
	 */
	public WayptCollectionEntry makeWayptCollectionEntry(
			String wayptCollectionUrl, String wayptCollectionName)
	{
		// Unlike getWayptCollectionEntry, the URL is used as given and is not resolved from a key.
		WayptCollectionEntry entry = new FileWayptCollectionEntry(
				wayptCollectionName, wayptCollectionUrl);
		return entry;
	};
	
	/**
	 * Looks up a display name by key: the fixed default key gets "Default Way Points", an indexed
	 * key gets its stored name, and any other key gets "Exported at:" plus the current date and
	 * time.
	 */
	public String getWayptCollectionNameFromKey(String wayptCollectionKey)
	{
		if (wayptCollectionKey.equals("__default_waypt__"))
			return "Default Way Points";
		// Only the first matching Pair is used.
		Enumeration entriesEnum = _wayptIndexV.elements();
        while (entriesEnum.hasMoreElements())
        {
            Pair entry = (Pair)entriesEnum.nextElement();
            String coluid = (String)entry.first;
            if (wayptCollectionKey.equals(coluid))
            {
                return (String) entry.second;
            }
        }
        
        // if we're here, this collection was never imported, so just return something.
        
        return "Exported at:" + DateTimeUtil.getCurrentDateTimeForWpt();
	}
	
	/**
	 * Places a downloaded file directly in the top import folder, e.g. "list.gpx" becomes
	 * "<top>/importdb/list.gpx".
	 */
	public String getTempUrlForNetworkImport(String fileName)
	{
		String topImportDir = getTopImportDirUrl();
		if (topImportDir.endsWith("/") == false)
			topImportDir = topImportDir + "/";
		topImportDir = topImportDir + fileName;
		return topImportDir;
	}
	
	/**
	 * @param selTrackKey
	 * @param trackName
	 * @throws RouteDbException
	 * @see milator.routeimport.RouteDb#renameTrack(milator.storage.TrackStore.TrackEntry, java.lang.String)
	 */
	public void renameTrack(TrackEntry selTrackKey, String trackName)
		throws RouteDbException
	{
		// it's fine if we write the index
		// we may fail writing the name -- in that case
		// the index will be wrong, and the user will need to 
		// import again to recover.
    	String trackKey = selTrackKey.getFileName();
        // Only the index name changes; the track directory and its key stay the same, and the file
        // is rewritten only when the name differed.
        if (changeNameInIndex(_routeIndexV, trackKey, trackName))
        {
        	// write the index back out
            writeIndexFile(getRouteIndexUrl(), _routeIndexV);
        }
	}

	
	/**
	 * @param selEntry
	 * @param newName
	 * @throws RouteDbException
	 * @see milator.routeimport.RouteDb#renameWayptCollection(milator.routeimport.RouteDb.WayptCollectionEntry, java.lang.String)
	 */
	public void renameWayptCollection(
			RouteDb.WayptCollectionEntry selEntry, String newName)
		throws RouteDbException 
	{
    	// Matches by file-name key; a default collection is not in the index, so renaming it
    	// leaves the Vector and file unchanged.
    	String wayptKey = selEntry.getKey();
        if (changeNameInIndex(_wayptIndexV, wayptKey, newName))
        {
        	// write the index back out
            writeIndexFile(getWayptIndexUrl(), _wayptIndexV);
        }
	}
	
	/**
	 * Scratch folder name under the top import folder, used for unpacking archives.
	 */
	private String s_tmpUnarchiveDir = "tmpua";
	
	/**
	 * @return
	 * @see milator.routeimport.RouteDb#getTempDirUrlForUnarchive()
	 */
	public String getTempDirUrlForUnarchive() {		
		// Gives "<top>/importdb/tmpua/"; the separator check mirrors the other URL helpers.
		return getTopImportDirUrl() + 
			((getTopImportDirUrl().endsWith("/")) ? "" : "/") + 
			s_tmpUnarchiveDir + "/";
	}
	
	/**
	 * Writes an edited route as a new imported track: a fresh directory, serialized route data,
	 * then an index entry.
	 */
	public TrackEntry saveEditedRoute (EditableRoute newRoute, String name) 
	throws RouteDbException, IOException {
		TrackEntry finalEntry;
	    try 
	    {
	    	// A new unique directory is always made, so an existing track with the same name is
	    	// not overwritten.
	    	finalEntry = startTempTrack(name, true);
	        finalEntry.serialize(newRoute);
	        commitTrackEntry(finalEntry);
	    } 
	    catch (RouteDbException e) 
	    {
	    	// RouteDbException and IOException pass through unchanged; other exceptions are
	    	// wrapped.
	    	throw e; 
	    } 
	    catch (IOException e)
	    {
	    	throw e; 
	    }
	    catch (Exception e) 
	    {
	        throw new RouteDbException(e.toString());
	    }
	    return finalEntry;
	}
	
	/**
	 * @param entry
	 * @param newName
	 * @throws RouteDbException
	 * @throws IOException
	 * @see milator.routeimport.RouteDb#duplicateTrackEntry(milator.storage.TrackStore.TrackEntry, java.lang.String)
	 */
	public TrackEntry duplicateTrackEntry (TrackEntry entry, String newName) throws RouteDbException, IOException 
	{
	    try
	    {
	    	// The destination directory already exists after startTempTrack, so the copy goes into
	    	// an empty folder.
	    	TrackEntry destEntry = startTempTrack(newName, true);
	        
	    	// copy directory
	    	// first need to create destination url
	    	String destUrl = destEntry.getURL();
	    	// now do copy
	    	String srcUrl = entry.getURL();
	    	File srcFile = new File(srcUrl);
	    	File destFile = new File(destUrl);
	        // The whole source directory, including any marker files inside it, is copied before
	        // the new entry is indexed.
	        milator.util.FileUtil.CopyFolder(srcFile, destFile);

	        // The copy is listed under the new directory name with newName as its display name,
	        // provided the entry has attributes.
	        commitTrackEntry(destEntry);

	        return destEntry;
	    } 
	    catch (RouteDbException e) 
	    {
	    	throw e; 
	    } 
	    catch (IOException e)
	    {
	    	throw e; 
	    }
	    catch (Exception e) 
	    {
	        throw new RouteDbException(e.toString());
	    }
	}
	
	
	/**
	 * Four key spellings all mean the default collection; a match anywhere in the list returns
	 * true.
	 */
	private static boolean isDefaultWayPointCollectionKey(String wptKey)
	{
		String oldDefaultWayPtFiles[] = {
			"default.wpt.gz",
			"default.poi.gz",
			"__blc_key_def__",
			"__default_waypt__"
		};
		for (int i = 0; i < oldDefaultWayPtFiles.length; i++)
		{
			if (oldDefaultWayPtFiles[i].equals(wptKey) == true)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Collapses any default spelling to "__default_waypt__" and leaves other keys unchanged.
	 */
	private static String convertWPTUUIDToPlatform(String uuid)
	{
		return (isDefaultWayPointCollectionKey(uuid) == true) 		
			? "__default_waypt__" : uuid;
	}
	
	
	/**
	 * Kind codes accepted by getUUIDExists: 0 for a recorded track, 1 for a track directory and 2
	 * for a waypoint file.
	 */
	private static final int kRecordedTrack = 0;
	private static final int kTrackBackupFile = 1;
	private static final int kWPTBackupFile = 2;
	
	/**
	 * Reports whether the data for the given UUID of the given kind exists
	 * in the local store.
	 */
	public SyncableUUIDInfo getUUIDExists(String uuid, int kind)
	{
		// For a null or empty uuid, or a kind not among the three codes, the info is returned with
		// its default field values.
		SyncableUUIDInfo info = new SyncableUUIDInfo();
		if (uuid != null && !uuid.equals(""))
		{
			// Track backups are checked as directories named by the uuid under routedb.
			if (kTrackBackupFile == kind) // tracks are dirs
			{
				info.uuidIsValid = true;
				info.url = getTrackDirUrl(uuid);
				info.exists = FileUtil.directoryExists(info.url);
			}
			else if (kWPTBackupFile == kind)
			{
				info.uuidIsValid = true;
				// default uuid's can change, so convert them.
				uuid = convertWPTUUIDToPlatform(uuid);
				// The converted key routes every default spelling to the same default file before
				// the existence check.
				info.url = getWayPointFileUrlFromKey(uuid);
				info.exists = FileUtil.exists(info.url);
			}
			else if (kRecordedTrack == kind)
			{
				// Recorded tracks are resolved by TrackStore, which fills in the info object
				// itself.
				TrackStore.getInstance().populateUUIDInfoForRecordedTrack(
						uuid, info);
			}
		}
		return info;
	}
	
	
    /**
	 * A way point collection stored in a file.
	 * 
	 */
	public class FileWayptCollectionEntry implements WayptCollectionEntry
	{
		/**
		 * Display name, and full file URL whose last part doubles as the index key.
		 */
		String _name;
		String _url;
		
		/**
		 * Stores the name and URL as given; no file is read or created.
		 */
		public FileWayptCollectionEntry(String name, String url)
		{
			_name = name;
			_url = url;
		}

		/**
		 * @return Returns the name.
		 */
		public String getName()
		{
			return _name;
		}

		/**
		 * @return Returns the url.
		 */
		public String getURL()
		{
			return _url;
		}
		
		/**
		 * Last path part of the URL, e.g. "Home.poi.gz" for ".../wayptdb/Home.poi.gz".
		 */
		public String getFileName()
		{
			return milator.util.FileUtil.getFileNameFromUrl(_url);
		}
		
		/**
		 * The key equals the file name, matching the keys written by commitWayPointCollection.
		 */
		public String getKey()
		{
			return getFileName();
		}
		

		/**
		 * Default status is decided by comparing the URL with the PoiDb default file URL, not by
		 * the key spellings.
		 */
		public boolean isDefaultCollectionEntry()
		{
			String defaultColUrl = 
		    	milator.pois.PoiDb.getInstance().getDefaultPoiFileUrl();
			return _url.equals(defaultColUrl);
		}

		/**
		 * Writes the collection as waypoints to osToSave using its name and key; a missing or
		 * empty file raises TrackEmptyException, and any other failure becomes an IOException.
		 */
		public void serializeGpx(OutputStream osToSave, Object creator) 
			throws IOException, TrackEmptyException
		{
			try 
			{
				String wayPtFileUrl = getURL();
				
				PoiCollection wpToSave = null;
				if (milator.util.FileUtil.exists(wayPtFileUrl)) 
				{
					wpToSave = PoiDb.getInstance().loadPoisFromFile(wayPtFileUrl, 
							false);
				}
				// A null collection, from a missing file, is treated the same as one with zero
				// points.
				if (wpToSave == null || wpToSave.getSize() == 0) 
				{
					throw new TrackEmptyException("WayptCollectionEntry has no points");
				}
				wpToSave.serializeAsWayPoint(
					osToSave, getName(), getKey());
			}
			catch (TrackEmptyException e) 
			{
				throw e;
			}
			catch (Exception e) 
			{
				// Only the message text of the original exception is kept.
				throw new IOException (e.toString());
			}
		}

		
		/**
		 * The marker name is appended with no separator, so ".../Home.poi.gz" gives
		 * ".../Home.poi.gzexp.done".
		 */
		private String getTrackExportDoneFileUrl() {
			return getURL() + TRACK_EXPORT_DONE;
		}
    	
		/**
		 * The exported flag is true exactly when the marker file exists.
		 */
		public boolean getTrackExported() {
			String url  = getTrackExportDoneFileUrl();
			return FileUtil.exists(url);
		}

		/**
		 * Setting the flag deletes any old marker and writes a new one holding "exported";
		 * clearing it only deletes, and errors are ignored in both paths.
		 */
		public void setTrackExported(boolean value) {
			String url  = getTrackExportDoneFileUrl();
			if (value == true) {
				try
				{
					FileUtil.deleteIOneFile(url);
				}
				catch (Exception e) {
					// ignore, file may not exist
				}
				try
				{
					FileUtil.writeStringToFile(url, "exported");
				}
				catch (Exception e) {
					// ignore
				}
			}
			else {
				// Deleting when no marker exists is harmless because the exception is swallowed.
				try
				{
					FileUtil.deleteIOneFile(url);
				}
				catch (Exception e) {
					// ignore
				}
			}
		}
	}

}
