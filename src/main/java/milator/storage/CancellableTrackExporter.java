/*
 * Exports GPS tracks, either as gzipped GPX files in a local export directory or by uploading each
 * one to a website, and reports progress and a final summary to a listener. Callers queue tracks
 * and waypoints and set the modes, then call run(), which picks one of three paths: the queued
 * tracks to disk, the queued tracks to the website, or every stored track of every resort. Each
 * path feeds the same shared counters, name lists and error string, which build the progress
 * prefix and the final message. cancel() sets a marker that every loop checks between tracks, and
 * a cancelled run sends no completion callback.
 */
package milator.storage;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.analyzer.AnalysisSummary;
import milator.analyzer.CancellableTrackAnalysis;
import milator.analyzer.CancellableTrackSummary;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeimport.RouteDb;
import milator.util.Cancellable;
import milator.util.Exportable;
import milator.util.FileUtil;
import milator.util.HttpPostUtil;
import milator.util.Pair;

/**
 * Configure the exporter through the add and set methods before run(). The counters and name lists
 * are never reset, so each instance covers one export run.
 */
public class CancellableTrackExporter implements Cancellable, Runnable {
    /**
     * The tags below are searched for anywhere in the XML that the website returns after an
     * upload.
     */
    private static String STATUS_TAG = "mdff_status";
    private static String INFO_TAG = "mdff_info";
    private static String ISNEW_TAG = "mdff_isnew";            
    
    /**
     * Longest base file name kept for disk exports, before the numeric suffix and the ".gpx.gz"
     * extension are appended.
     */
    private static short MAX_EXP_FILE_LENGTH = 16;

    /**
     * Caps on how many track names go into the final message. The counts themselves keep growing
     * past these caps.
     */
    private static int MAX_FAILED_NAMES_TO_TRACK = 5;
    private static int MAX_EMPTY_NAMES_TO_TRACK = 5;

    TrackExporterListener _listener; //dispatch progress messages and completion to this listener.
    Vector _vec; //vector of Exportable tracks
    private String _emailAddress;
    private String _mapKey;
    private String _viewName; // name of the current map;
    /**
     * Set by any failure and passed to the listener when the run completes. Once set, it is never
     * cleared.
     */
    boolean _errFlag;
    /**
     * Accumulates error text across tracks, but an XML parse failure in parseWebsiteUploadResponse
     * replaces it outright.
     */
    String _errStr;
    /**
     * Both stay null here; cancel() forwards to them only if something assigns them.
     */
    CancellableTrackAnalysis _cta;
    CancellableTrackSummary _cts;
    private boolean _statsExportAllowed;
    /**
     * When true, the website path uploads every track, even ones already marked as exported.
     */
    private boolean _forceReExport;
    /**
     * Selects runBodyUploadAllResorts, which reads tracks from TrackStore and ignores the queued
     * _vec.
     */
    private boolean _exportAllResortMode;
    /**
     * Read from preferences once, in the constructor; later preference changes do not affect this
     * instance.
     */
    private boolean _exportToFile;
    
    /**
     * The disk path also counts its written files in _numNewUploads, which is why the summary says
     * "uploads" in both modes.
     */
    private int _numNewUploads;
    private int _numAlreadyUploads;
    private int _numFailedUploads;
    private int _numEmptyIgnored;
    private StringBuffer _failedTrackNames;
    private StringBuffer _emptyTrackNames;
    private Context _context;
    private boolean _newAccountCreated;
    /**
     * Holds text from the first successful upload response only; it is shown at the end of the
     * website-mode message.
     */
    private String _infoMessageFromFirstSuccUpload = null;
    /**
     * Null means not cancelled. Any non-null object means cancelled, and this same object is
     * handed to Exportable.serializeGpx.
     */
    private Object _cancelled;
    
    //pairs of exported entry and the path of the file it was written to.
    private Vector _exportedEntryFilePathPairV;

    //file-name suffix counter shared by all resorts in one run.
    private int _allResortsFileCounter = 0;
    
    /**
     * Created lazily by addWayPoint. In run() it becomes one extra queued entry.
     */
    private PoiCollection _poiCollection;

    /**
     * Used in two places: prepended to _errStr when the server reports a new account, and at the
     * start of the website-mode final message.
     */
    private static String NEW_ACCOUNT_MESSAGE = " A new account has been created for you and a password emailed to you.\n";

    /**
     * Email address and export mode are fixed here from TrackStorePreferences. All counters start
     * at zero and the result vector stays null until a file is written.
     */
    public CancellableTrackExporter(TrackExporterListener listener, String mapKey, String viewName, Context context) {
        _listener = listener;
        _cancelled = null;
        _errFlag = false;
        _errStr = "";
        _context = context;
        TrackStorePreferences trackStorePref = TrackStorePreferences.getInstance();
        _exportToFile = trackStorePref.getExportToFile();
        
        _emailAddress = trackStorePref.getEmailAddress();
        _mapKey = mapKey;
        _viewName = viewName;
        _vec = new Vector();
        _cta = null;
        _cts = null;
        _statsExportAllowed = true;
        _forceReExport = false;
        _exportAllResortMode = false;
        _numNewUploads = 0;
        _numAlreadyUploads = 0;
        _numFailedUploads = 0;
        _numEmptyIgnored = 0;
        _failedTrackNames = new StringBuffer();
        _emptyTrackNames = new StringBuffer();
        _newAccountCreated = false;
        _exportedEntryFilePathPairV = null;
        _poiCollection = null;
    }
    
    /**
     * Add a track to the list.
     * 
     */
    public void addTrackEntry(Exportable trackEntry) {
        // No duplicate check is made, so a track added twice is exported twice.
        _vec.addElement(trackEntry);
    }

    
    
    /**
     * All waypoints go into one collection, which run() saves to a temporary file and exports as a
     * single entry.
     */
    public void addWayPoint(Poi wpt) {
        if (null == _poiCollection) {
            _poiCollection = PoiDb.createPoiCollection();          
        }
        // Forcing re-export also makes the website path re-upload every queued track, not only the
        // waypoint entry.
        _poiCollection.addPoi(wpt);
        //the display mechanism has to be told to display the poi.
        //setting the forceReexport to true is an easy way to do this.
        setForReExport(true);
    }
    
    /**
     * If force re-export is true then re-export every track. 
     */
    public void setForReExport(boolean forceRe){ 
        _forceReExport = forceRe;
    }
    
    public void setExportAllResortMode(boolean exportAllMode) {
    	_exportAllResortMode = exportAllMode;
    }
    
    /**
     * 
     * @param resortName
     * @param path
     * @param entry
     * @throws IOException
     */
    private void writeMetaTagOnly(String resortName, String path, Exportable entry) throws IOException
    {
        // Writes a gzip file holding only the <stats> wrapper and the metadata block. Any failure
        // is rethrown as an IOException carrying only the original toString().
        OutputStream os = null;
        GZIPOutputStream gos = null;
        try {
            File f = new File(path);
            os = new FileOutputStream(f);
            
            //truncate the file to 0.
            ((FileOutputStream)os).getChannel().truncate(0);
            gos = new GZIPOutputStream(os);
        
            FileUtil.writeStringToOutputStream("<stats>", gos);
            FileUtil.writeStringToOutputStream(constructMetadata(resortName, entry), gos);
            FileUtil.writeStringToOutputStream("</stats>", gos);
        } catch (Exception e) {
            throw new IOException(e.toString());
        } finally {
            // The gzip stream is closed first so that its trailer is written. Closing the raw
            // stream afterwards covers the case where the gzip wrapper was never created.
            if (null != gos) {
                try {gos.close();}
                catch (Exception e) {}
            }
            if (null != os) {
                try {((FileOutputStream)os).close();}
                catch (Exception e) {}
            }
        }
    }
    
    /**
     * Write the metadata followed by the analysis details and the summary,
     * wrapped in a stats tag.
     * 
     * @param resortName
     * @param path
     * @param entry 
     * @param anal
     * @param summ
     * @throws IOException 
     */
    private void writeAnalyisAndSummary(String resortName, String path, Exportable entry, Vector anal, AnalysisSummary summ) throws IOException 
    {
        // Same file handling as writeMetaTagOnly. The analysis vector and the summary are each
        // optional and are skipped when null.
        OutputStream os = null;
        GZIPOutputStream gos = null;
        try {
            File f = new File(path);
            os = new FileOutputStream(f);
            //truncate the file to 0.
            ((FileOutputStream)os).getChannel().truncate(0);
            gos = new GZIPOutputStream(os);
        
            //always write the gpx info, which is also used for checking if the
            //track has been downloaded from the site or not.
            FileUtil.writeStringToOutputStream("<stats>", gos);
            FileUtil.writeStringToOutputStream(constructMetadata(resortName, entry), gos);
        
            if (null != anal) {
                CancellableTrackAnalysis.printAnalysisDetails(anal, gos);
            }
            if (null != summ) {
                FileUtil.writeStringToOutputStream(summ.getXmlString(), gos);
            }
        
            FileUtil.writeStringToOutputStream("</stats>", gos);
        } catch (Exception e) {
            throw new IOException(e.toString());
        } finally {
            if (null != gos) {
                try {gos.close();}
                catch (Exception e) {}
            }
            if (null != os) {
                try {((FileOutputStream)os).close();}
                catch (Exception e) {}
            }
        }
        
    }
    
    /**
     * 
     * @param entry
     * @param fullPathFileName
     * @throws TrackEmptyException
     * @throws IOException
     */
    private void serializeSingleTrackEntryInGzipToFile(Exportable entry, String fullPathFileName)
        throws TrackEmptyException, IOException 
    {
        // Writes the GPX for one entry through a gzip stream. TrackEmptyException passes through
        // unchanged so that callers can count the track as empty rather than failed. Every other
        // exception becomes an IOException.
        OutputStream os = null;
        GZIPOutputStream gos = null;
        try {
            File f = new File(fullPathFileName);
            os = new FileOutputStream(f);
            //truncate the file to 0.
            ((FileOutputStream)os).getChannel().truncate(0);
            gos = new GZIPOutputStream(os);
            // The cancel marker is passed in so that serialization of a long track can react to
            // cancel().
            entry.serializeGpx(gos, _cancelled);
        } catch (TrackEmptyException tee) {
            throw tee;
        } catch (Exception e) {
            throw new IOException(e.toString());
        } finally {
            if (null != gos) {
                try {gos.close();}
                catch (Exception e) {}
            }
            if (null != os) {
                try {((FileOutputStream)os).close();}
                catch (Exception e) {}
            }
        }
    }

    
    /**
     * If successful then just return the full path of the file. If error the return null.
     * @throws TrackEmptyException 
     */
    private String serializeSingleTrackEntry(Exportable entry, String fileName) throws TrackEmptyException, IOException, TrackStoreException {
        // Returns the full path on success and null on any error other than an empty track. In the
        // error case the failure text is recorded in _errFlag and _errStr, not thrown.
        String tmpUrl = null;
        try
        {
            String tmpDirUrl = TrackStorePreferences.getInstance().getExportDirectoryUrl();
            // The directory URL may come without a trailing slash. For example, "/exp" plus
            // "ride0.gpx.gz" becomes "/exp/ride0.gpx.gz".
            if (!tmpDirUrl.endsWith("/")) tmpDirUrl = tmpDirUrl + "/";
            tmpUrl = tmpDirUrl + fileName;
            serializeSingleTrackEntryInGzipToFile(entry, tmpUrl);
        } catch (TrackEmptyException tee) {
            throw tee;
        } catch (Exception e) {
            _errFlag = true;
            _errStr = _errStr + "Error serialzing gpx track " + entry.getName() + " " + e.toString();
            tmpUrl = null;
        }
        return tmpUrl;
    }
    
    /**
     * The vector is created on first use, so the listener receives null when nothing was written
     * to disk.
     */
    private void addExportedObjectToArray(Object entry, String tmpUrl) {
    	if (null == _exportedEntryFilePathPairV) {
    		_exportedEntryFilePathPairV = new Vector();
    	}
    	Pair p = new Pair(entry, tmpUrl);
    	_exportedEntryFilePathPairV.addElement(p);
    }
    
    /**
     * Writes one track to the export directory. This path ignores _forceReExport and the exported
     * flag, so tracks are always rewritten. Empty tracks are counted and listed rather than
     * treated as failures.
     */
    private void exportSingleTrackEntryToDisk(String mapKey, String viewName, Exportable entry, int suffixInt)
    	throws IOException, TrackStoreException {
    	
        //THIS MODE EXPORT USING GZIP And only creates the file on
        //the local file system.
        String fname = entry.getName();  
        fname = FileUtil.makeFilesystemSafe(fname);
        // For example, a 20-character safe name keeps its first 16 characters. With suffixInt 3 it
        // becomes those 16 characters plus "3.gpx.gz", so two names with the same prefix still map
        // to different files.
        if (fname.length() > MAX_EXP_FILE_LENGTH) {
            fname = fname.substring(0, MAX_EXP_FILE_LENGTH);
        }
        if (null != _listener) {
            if (!getCancelled()) {
                dispatchProgressMessage("Exporting " + viewName + " : " + entry.getName());
            }
        }
        String tmpUrl = null;   
        try {
        	fname = fname + (suffixInt) + ".gpx.gz";
        	tmpUrl  = serializeSingleTrackEntry(entry, fname);
            // A null path means serializeSingleTrackEntry has already written the error text, so
            // the failure is recorded without passing an exception.
            if (null == tmpUrl) {
                updateFailedTrackExportStats(viewName, entry, null);
                return;
            }
            addExportedObjectToArray(entry, tmpUrl);
            _numNewUploads++;
        } catch (TrackEmptyException tee) {
            addEmptyTrackName(viewName, entry);
            _numEmptyIgnored++;
        } 
        	
        
    }
    
    /**
     * The suffix counter starts at 0 for each call. Any exception that escapes a track ends the
     * loop, the remaining tracks are not exported, and the failure is charged to the track being
     * processed.
     */
    private void runBodyExportGzippedTrackToFile()
    {
        Exportable entry = null;
        int counter = 0;
        try {
            Enumeration enumer = _vec.elements();                
            while (enumer.hasMoreElements()) {
                // Returning here skips the remaining tracks. Because run() checks the same marker,
                // no completion message is sent.
                if (getCancelled()) { return; } // to avoid parseResponse code from running.
                entry = (Exportable) enumer.nextElement();
                exportSingleTrackEntryToDisk(_mapKey, _viewName, entry, counter);
                counter++;
            }
        } catch (Exception e) {
           //register the exception for the track that failed.
            updateFailedTrackExportStats(_viewName, entry, e);
        }
    }
    
    
    /**
     * Uploads one track through a single temporary gzip path from preferences, which every track
     * overwrites. On return, tmpUrlPair.first holds that path so the caller can delete it after
     * the loop. Empty tracks are counted and then rethrown.
     */
    private void exportSingleTrackEntryToWebsite(String mapKey, String viewName, Exportable entry, Pair tmpUrlPair)
        throws TrackEmptyException, IOException
    {
        
        String tmpUrl = TrackStorePreferences.getInstance().getTmpGzipFileUrl();
        //Decide if this item already exists in the cloud or not. It is possible
        //that the run button was pushed multiple times to upload the same tracks.
        //If the current track is already in the cloud then there is no need to
        //upload it again. Skip it.
        //
        if (!_forceReExport) {
            // Without force, tracks already marked as exported are counted as "already uploaded"
            // and skipped without any network call.
            if (entry.getTrackExported()) {
                //if already exported then skip it.
                _numAlreadyUploads++;
                if (null != _listener) {
                    dispatchProgressMessage("Already exported:" + viewName + " : " + entry.getName());
                }
                System.out.println("Already exported:" + viewName + " : " + entry.getName());
                return;
            }
        } else {
        	// With force, the exported flag is cleared first, so it ends up true only if this
        	// upload succeeds.
        	entry.setTrackExported(false);
        }
            
        try {
            serializeSingleTrackEntryInGzipToFile(entry, tmpUrl);
        } catch (TrackEmptyException tee) {
            _numEmptyIgnored++;                
            addEmptyTrackName(viewName, entry);
            throw tee;
        } 
        
        if (null != _listener) {
            if (!getCancelled()) {
                dispatchProgressMessage("Exporting " + viewName + " : " + entry.getName());
            }
        }
        boolean uploadSucc = false;
        HttpPostUtil poster = new HttpPostUtil();
		String trackRename = entry.getKey();
        // The entry key is sent as the rename value, and the force flag is passed through to the
        // upload.
        String responseStr = poster.uploadGpxFile(tmpUrl, null, _emailAddress, _forceReExport, trackRename);
            
        uploadSucc = parseWebsiteUploadResponse(responseStr);
        // Storing the parsed result in the entry is what lets later non-forced runs skip this
        // track.
        entry.setTrackExported(uploadSucc);
        
        tmpUrlPair.first = tmpUrl;
        tmpUrlPair.second = null;
        
        if (uploadSucc) {
            _numNewUploads++;
        } else {
            updateFailedTrackExportStats(viewName, entry, null);
        }
        
    }

    /**
     * Every progress message starts with the running summary, for example "2 new uploads
     * SUCCESSFUL.\n, 1 failed uploads.\n" followed by the message text.
     */
    private void dispatchProgressMessage(String msg) {
        if (null != _listener) {
            msg = constructSummaryString() + msg;
            _listener.progressMessage(msg);
        }
    }

    /**
     * Exception text goes into _errStr only when an exception is supplied. The failure count is
     * incremented before addFailedTrackName runs, so the sixth and later failure names are
     * dropped. Any error inside this method, such as a null entry, is swallowed.
     */
    private void updateFailedTrackExportStats(String viewName, Exportable entry, Exception e) {
        try {
            _errFlag = true;
            if (null != e) {
                _errStr = _errStr + " " + entry.getName() + " : " + e.toString();
            }
            _numFailedUploads++;
                
            dispatchProgressMessage("Error Exporting " + viewName+ " : " + entry.getName());
            addFailedTrackName(viewName, entry);
        } catch (Exception ee) {}
    }
  
    private void addFailedTrackName(String viewName, Exportable entry) {
        System.out.println("Failed " + viewName + " "  +entry.getName());
        if (_numFailedUploads <= MAX_FAILED_NAMES_TO_TRACK) {
            _failedTrackNames.append(viewName + ":" + entry.getName() + "\n");
        }
    }
    
    /**
     * The cap compares against _numEmptyIgnored as the caller left it. The website path increments
     * the count before calling here, while the disk path increments it after.
     */
    private void addEmptyTrackName(String viewName, Exportable entry) {
        System.out.println("Empty " + viewName + " "  +entry.getName());
        if (_numEmptyIgnored <= MAX_EMPTY_NAMES_TO_TRACK) {
            _emptyTrackNames.append(viewName + ":" + entry.getName() + "\n");
        }
    }
    
    /**
     * The shared pair is reset before each track, and TrackEmptyException is swallowed per track
     * so the loop continues. Any other exception ends the loop. Afterwards, the temporary upload
     * file named in the pair is deleted.
     */
    private void runBodyExportGzippedTrackToWebsite()
    {       
        Pair tmpUrlPair = new Pair(null, null);
        Exportable entry = null;
        try {
            Enumeration enumer = _vec.elements();                
            while (enumer.hasMoreElements()) {
                // A cancelled run returns here without deleting the temporary upload file.
                if (getCancelled()) { return; } // to avoid parseResponse code from running.
                entry = (Exportable) enumer.nextElement();
                    
                tmpUrlPair.first = null;
                tmpUrlPair.second = null;
                try {
                    exportSingleTrackEntryToWebsite(_mapKey, _viewName, entry, tmpUrlPair);
                } catch (TrackEmptyException tee) {}
            }
        } catch (Exception e) {
           //register the exception for the track that failed.
            updateFailedTrackExportStats(_viewName, entry, e);
        }
        
        // The second slot of the pair is never filled by exportSingleTrackEntryToWebsite, so only
        // the first path is deleted in practice.
        String tmpUrl = (String)tmpUrlPair.first;
        String tmpInfoUrl = (String)tmpUrlPair.second;
        if (null != tmpUrl) {
            try {
                FileUtil.deleteIOneFile(tmpUrl);
            } catch (Exception e) {}
        }
        if (null != tmpInfoUrl) {
            try {
                FileUtil.deleteIOneFile(tmpInfoUrl);
            } catch (Exception e) {}
        }

    }
    
    /**
     * Cancellation is a flag, not an interrupt. A track already being written or uploaded
     * finishes, and the loops stop at their next check.
     */
    public void cancel() {
        _cancelled = new Integer(1);
        if (null != _cta) {
            _cta.cancel();
        }
        if (null != _cts) {
            _cts.cancel();
        }
    }
    
    private boolean getCancelled() {
        return (_cancelled != null);
    }

    /**
     * The file-mode summary leaves out the "already uploaded" count, because the disk path never
     * skips tracks. For example, 3 new, 0 failed and 2 empty gives "3 new uploads SUCCESSFUL.\n, 2
     * EMPTY ignored.\n".
     */
    private String constructSummaryString() {
        
        if (_exportToFile) {
            StringBuffer message = new StringBuffer();
            message.append(_numNewUploads + " new uploads SUCCESSFUL.\n");
            if (_numFailedUploads > 0) {
                message.append(", " + _numFailedUploads + " failed uploads.\n");
            }
            if (_numEmptyIgnored > 0) {
                message.append(", " + _numEmptyIgnored + " EMPTY ignored.\n");
            }
            return message.toString();
        }


        //For uploading to the website.
        StringBuffer message = new StringBuffer();
        message.append(_numNewUploads + " new uploads SUCCESSFUL.\n");
        if (_numAlreadyUploads > 0) {
            message.append(", " + _numAlreadyUploads + " ALREADY uploaded.\n");
        }
        if (_numFailedUploads > 0) {
            message.append(", " + _numFailedUploads + " failed uploads.\n");
        }
        if (_numEmptyIgnored > 0) {
            message.append(", " + _numEmptyIgnored + " EMPTY ignored.\n");
        }
        return message.toString();
    }
    
    /**
     * Builds the final message from the summary, the capped failed and empty name lists, and
     * _errStr, which is added only when there were failures. Website mode also opens with the
     * new-account notice and ends with the server's info text.
     */
    private String constructMessage() {
        StringBuffer message = new StringBuffer();
        
        String s1 = constructSummaryString();
 
        if (_exportToFile) {
            message.append(s1);
            if (_numFailedUploads > 0) {
                message.append("\nFailed uploads:\n");
                message.append(_failedTrackNames);
                message.append(_errStr);
            }
            if (_numEmptyIgnored > 0) {
                message.append("\nEMPTY tracks:\n");
                message.append(_emptyTrackNames);
            }
        } else {
            if (_newAccountCreated) {
            	message.append(NEW_ACCOUNT_MESSAGE);
            }

            message.append(s1);
            if (_numFailedUploads > 0) {
            message.append("\nFailed uploads:\n");
            message.append(_failedTrackNames);
            message.append(_errStr);
            }
            if (_numEmptyIgnored > 0) {
            message.append("\nEMPTY tracks:\n");
            message.append(_emptyTrackNames);
            }
            if (null != _infoMessageFromFirstSuccUpload) {
            message.append("\n");
            message.append(_infoMessageFromFirstSuccUpload);
            message.append("\n");
            }
        }
        return message.toString();
    }
    
	/**
	 * Name of the subfolder under the base directory that holds the temporary waypoint file.
	 */
	private static String s_tempdirForWayPt = "tmpwaypt_dir";
	static String s_tempwptfile = "my_wpt.poi.gz";
	
    /**
     * Deletes and recreates the waypoint folder, so only the newest file is kept there. The
     * timestamp in the name, for example "tmpwaypt_dir/my_wpt1700000000000.poi.gz" under the base
     * directory, makes each call's file distinct.
     */
    private static String prepareAndGetTempUrlForWayPoint() {
        TrackStorePreferences trackStorePref = TrackStorePreferences.getInstance();
        String tmpDirUrl = trackStorePref.getBaseDirUrl();
        if (!tmpDirUrl.endsWith("/")) tmpDirUrl = tmpDirUrl + "/";
        tmpDirUrl = tmpDirUrl + CancellableTrackExporter.s_tempdirForWayPt + "/";
        //remove everything that may exist in the folder now.
        try {
            FileUtil.deleteFolder(tmpDirUrl);
        } catch (Exception e) {
            //ignore
        }
        FileUtil.createDir(tmpDirUrl);
        tmpDirUrl = tmpDirUrl + "my_wpt" + System.currentTimeMillis()+".poi.gz";
        return tmpDirUrl;
    }
    
    /**
     * Return a name for the waypoint collection, based on the name of
     * its first waypoint.
     */
    private static String getTempWayPointCollectionName(PoiCollection poiC) {
        // For example, three waypoints whose first is "Lift A" give "Lift A,...", and a single one
        // gives "Lift A". A null or empty collection gives "waypoint".
        if (null != poiC) {
            int numWpts = poiC.getSize();
            if (numWpts > 0) {
                String n = poiC.elementAt(0).getName();
                if (numWpts == 1) {
                    return n;
                } else {
                    return n + ",...";
                }
            }
        }
        return "waypoint";
    }
    
    /**
     * Save the waypoint collection to a temporary file and keep the
     * waypoint collection as a track entry for the exporter.
     * @param poiC The waypoints that need to be exported
     * @return a new waypt collection entry to be used in the next exporter.
     * @throws IOException 
     */
    RouteDb.WayptCollectionEntry addTempEntryForWayPoints(PoiCollection poiC) throws IOException {
        // Saves the waypoints to a temporary file and queues an entry wrapping that file in _vec.
        // Only the file and website paths read _vec.
        String tmpUrl = prepareAndGetTempUrlForWayPoint();
        PoiDb.getInstance().savePoisToFile(poiC, tmpUrl);
        RouteDb.WayptCollectionEntry e = RouteDb.getInstance().makeWayptCollectionEntry(tmpUrl, getTempWayPointCollectionName(poiC));
        addTrackEntry(e);
        return e;
    }
    
    /**
     * Waypoints are turned into a queued entry first, so they are exported together with the
     * tracks. The completion callback gets the written-file pairs on normal return, null if an
     * exception escapes, and nothing at all when cancelled.
     */
    public void run() {
        try {
            
        	// Because _poiCollection is not cleared here, calling run() again would save and queue
        	// the same waypoints a second time.
        	if (null != _poiCollection) {
        		addTempEntryForWayPoints(_poiCollection);
        	}
        	        	
        	if (_exportAllResortMode) {
        		runBodyUploadAllResorts();
        	} else if (_exportToFile) {
        		runBodyExportGzippedTrackToFile();
        	} else {
        		runBodyExportGzippedTrackToWebsite();
        	}
        	
        	if (!getCancelled()) {
        		if (null != _listener) {
        			String message = constructMessage();
        			_listener.allTracksExported(_errFlag, message, _exportedEntryFilePathPairV);
        		}
        	}
            
        }
        catch (Exception e) {
            if (null != _listener) {
                if (!getCancelled()) {
                    String message = constructMessage();
                    _listener.allTracksExported(_errFlag, message, null);
                }
            }
        }
    }
    
    /**
     * Returns true only when the response parses and the status tag reads 0. A missing,
     * non-numeric or non-zero status sets _errFlag. A null response returns false without setting
     * any error field, and the caller then records the failure.
     */
    private boolean parseWebsiteUploadResponse(String xmlStr)
    {
        boolean uploadSucc = false;
        if (null != xmlStr) {
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                //the response never needs a DTD, so do not allow one.
                try {
                    // Not every XML parser supports this feature, so a failure to set it is
                    // ignored and parsing still goes ahead.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (Exception feature_ee) {}
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                byte[] bytes = xmlStr.getBytes("UTF-8");
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                Document doc = builder.parse(bais);
                Element docElm = doc.getDocumentElement();
                docElm.normalize();
                
                int result = -1;
                try {
                    result = getValueOfTagWithIntegerTextChild(docElm, STATUS_TAG);
                } catch (Exception parse_ee) {}
                
                if (0 == result) {
                    uploadSucc = true;
                    try {
                        // Only the first successful response is consulted. A missing info tag
                        // still yields a non-null empty string, so later responses never replace
                        // it.
                        if (null == _infoMessageFromFirstSuccUpload) {
                            Object infoMessage = getTextChildOfTag(docElm, INFO_TAG);
                            if (null != infoMessage) {
                                _infoMessageFromFirstSuccUpload = (String)infoMessage;
                            }
                        }
                    } catch (Exception inner_ee) {
                        //ignore
                    }
                } else {
                    _errFlag = true;
                }
                
                // The new-account check runs whatever the status was. For example, a response with
                // mdff_status 0 and mdff_isnew 1 counts as a success and also flags a new account.
                result = -1;
                try {
                    result = getValueOfTagWithIntegerTextChild(docElm, ISNEW_TAG);
                } catch (Exception parse_ee) {}
                
                if (result > 0) {
                    //PROTOCOL
                    //This means that the server created a new account for the
                    //user with the email. The password for the account has been
                    //emailed to the user.
                    //So in this case set an error string that would be
                    //displayed to the user with the new information.
                    _errStr = NEW_ACCOUNT_MESSAGE + _errStr;
                    _newAccountCreated = true;
                }
            }
            catch (Exception e) {
                _errFlag = true;
                // This replaces, rather than appends to, any earlier accumulated error text.
                _errStr = e.toString();
                uploadSucc = false;
            }
        }
        return uploadSucc;
    }
    
    /**
     * Reads the integer in the first element with this name anywhere below the parent. The text is
     * trimmed, so " 0 " gives 0. A missing tag, missing text or non-numeric text all end in an
     * IOException.
     */
    private int getValueOfTagWithIntegerTextChild(Element parent, String n) throws IOException {
                                
        NodeList children = parent.getElementsByTagName(n);
        if (children.getLength() <= 0) {
            throw new IOException("Tag " + n + " could not be found.");
        }
        
        Node child = children.item(0);
        if (child.getNodeType() != Node.ELEMENT_NODE) {
            throw new IOException("Element "+ n + " found is not a tag");
        }
        Element element = (Element)child;
        Node textChild = element.getFirstChild();
        String value = "";
        if (textChild != null) {
            value = textChild.getNodeValue().trim();
        }
        try {
            return Integer.parseInt(value, 10);
        } catch (Exception e) {
            throw new IOException("Value could not be parsed.");
        }
    }
    
    /**
     * Returns the untrimmed text of the first matching element. It returns the empty string, never
     * null, when the tag or its text is missing or any error occurs.
     */
    private static String getTextChildOfTag(Element parent, String n) {
        String result = "";
        try {
            NodeList children = parent.getElementsByTagName(n);
            if (children.getLength() <= 0) {
                return result;
            }
           
            Node child = children.item(0);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                return result;
            }
            Element element = (Element)child;
            Node textChild = element.getFirstChild();
            if (textChild != null) {
                result = textChild.getNodeValue();
            }
        } catch (Exception e) {}
        return result;
    }


    /**
     * Every value is wrapped in CDATA. The device field joins PRODUCT, MODEL and DISPLAY with
     * spaces, with any null build value replaced by "".
     */
    private String constructMetadata(String resortName, Exportable entry){
        String model = Build.MODEL;
        if (model == null) model = "";
        String display = Build.DISPLAY;
        if (display == null) display = "";
        String device = Build.PRODUCT;
        if (device == null) device = "";
        return "<metadata><resort><![CDATA[" + resortName+ "]]></resort>" +
        "<device><![CDATA[" + device + " " + model + " " + display + 
        "]]></device>" + 
        "<email><![CDATA[" + _emailAddress + "]]></email>"+
        "<name><![CDATA["+ entry.getName() + "]]></name>"+
        "<trackpath><![CDATA[" + entry.getURL() + "]]></trackpath></metadata>";
    }
    
	/**
	 * Each track has its own catch, so one failure is recorded and the other tracks of this resort
	 * are still exported. The counter continues across resorts, keeping file-name suffixes
	 * distinct in the export directory.
	 */
	private void uploadTracksForAResort(String mapKey, String viewName ) {
		 // One pair is reused for every website upload of this resort, so that the temporary file
		 // can be deleted once at the end.
		 Pair tmpUrlPair = new Pair(null, null);
	     Enumeration enumer1;
		 // Continues from the previous resort's suffix, so disk file names stay unique across the
		 // whole run.
		 int counter = _allResortsFileCounter;
		 try
		 	{
		     Vector dayEntries = TrackStore.getInstance().getDayEntries(mapKey);
		     enumer1 = dayEntries.elements();
		     System.out.println("DAYS");
		     // Returning on cancel skips both saving the counter and the temporary-file cleanup
		     // below.
		     if (getCancelled()) { return; } // to avoid parseResponse code from running.
		     while (enumer1.hasMoreElements()) {
		         TrackStore.DayEntry dayEntry = (TrackStore.DayEntry) enumer1.nextElement();
		         System.out.println("n=" + dayEntry.getName() + ":url=" + dayEntry.getURL());
		         Enumeration enumer2 = dayEntry.getTrackEntries().elements();
		         System.out.println("TRACKS");
		         if (getCancelled()) { return; } // to avoid parseResponse code from running.
		         while (enumer2.hasMoreElements()) {                        
		             Exportable entry = (Exportable) enumer2.nextElement();
		             System.out.println("n=" + entry.getName() + ":url=" + entry.getURL());
		             if (getCancelled()) { return; } // to avoid parseResponse code from running.
		             try {
			             if (_exportToFile) { //export to disk
			             	exportSingleTrackEntryToDisk(mapKey, viewName, entry, counter);
			             } else {
			             	tmpUrlPair.first = null;
				             tmpUrlPair.second = null;
				             try {
				             	exportSingleTrackEntryToWebsite(mapKey, viewName, entry, tmpUrlPair);
				             } catch (TrackEmptyException tee) {}
			             }
		             } catch (Exception e) {
		             	//catch the error to proceed with other tracks, but register the exception.
		             	updateFailedTrackExportStats(viewName, entry, e);
		             }
		             // The suffix advances for every track, including failed, empty or skipped
		             // ones.
		             counter++;
		         }
		     }
		} catch (Exception exp) {
		}
		// The outer catch above silently ignores errors outside the per-track block, such as
		// getDayEntries failing. The counter is still saved.
		_allResortsFileCounter = counter;
		//cleanup
		String tmpUrl = (String)tmpUrlPair.first;
		String tmpInfoUrl = (String)tmpUrlPair.second;
		if (null != tmpUrl) {
			try {
				FileUtil.deleteIOneFile(tmpUrl);
			} catch (Exception e) {}
		}
		if (null != tmpInfoUrl) {
			try {
				FileUtil.deleteIOneFile(tmpInfoUrl);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Walks every key with tracks in MapDb and exports that resort under the view name held in the
	 * first slot of its property pair. Any exception, such as an unexpected property type, stops
	 * the walk and is recorded in _errFlag and _errStr.
	 */
	private void runBodyUploadAllResorts() {
		try {
			   MapDb all = MapDb.getInstance();
			   Enumeration keys = all.keysTracks();
			   
			   while (keys.hasMoreElements()) {
				   String nextKey = (String) (keys.nextElement());
				   Object resultPair = all.getTrackProperties(nextKey);
				   Object first=((Pair) resultPair).first;
				   String viewName = (String) first;
				   if (getCancelled()) { return; } // to avoid parseResponse code from running.
				   uploadTracksForAResort(nextKey, viewName);
			   }

		    } catch(Exception e) {
		        _errFlag = true;
		        _errStr = _errStr + e.toString();
		    }
		
	}


	/**
	 * Replacing the listener affects later progress and completion callbacks. A null listener
	 * silences both.
	 */
	public void setListener(TrackExporterListener listener) {
	   _listener = listener;
		
		
	}


	
}
