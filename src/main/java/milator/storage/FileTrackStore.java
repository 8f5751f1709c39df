/*
 * Stores recorded tracks as files in a per-map folder tree: one folder per day (named
 * month_day_year with a .day extension), one folder per track inside it (named by its millisecond
 * start id), and gzip-compressed .trk segment files plus .eun/.dun unique-edge files inside that.
 * The nested entry classes turn folder listings into day, track and segment entries, and then
 * read, write, rename or delete the files behind them. The save paths write a segment first, then
 * its unique-edge file, then analysis state into trk.run and seg.las. A final save renames trk.run
 * to trk.comp, which marks the run analysis complete. In-progress data is not read from disk: a
 * marker entry sends loads to TrackManager's live segment.
 */
package milator.storage;

import ie.quamevia.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import milator.analyzer.AnalysisSummary;
import milator.analyzer.SegmentAnalyzer;
import milator.analyzer.TrackAnalyzerWithReinforcement;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.analyzersimple.TrackAnalyzerBasic;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeimport.RouteDb;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.EditableRouteImpl;
import milator.tracker.Track;
import milator.tracker.TrackManager;
import milator.util.DateTimeUtil;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;
import milator.util.VersionChangeException;

/**
 * File-system backed TrackStore. Every URL it builds is plain string concatenation, so directory
 * URLs are given a trailing slash before a file name is appended.
 */
class FileTrackStore extends TrackStore {
    private static final String TRACK_DIR_EXTENSION_WINDOWS = ".tdir";
    private static final String TRACK_ENTRY_EXTENSION_IOS = ".ten";
    private static final String DAY_EXTENSION = ".day";
    private static final String SEG_EXTENSION = ".seg";
    private static final String DAY_SUMMARY_FILE_SUFFIX = ".sum";
    private static String NAME_FOR_CURR_SEG_IN_PROGRESS = "";
    private static String OLD_UNIQ_EXTENSION = ".uniq";
    private static String EDGE_UNIQ_EXTENSION = ".eun";
    private static String DIRECTED_EDGE_UNIQ_EXTENSION = ".dun";
    private static String TRACK_EXPORT_DONE = "exp.done";
    private static String RUN_FILE = "trk.run";
    private static String COMPLETE_RUN_FILE = "trk.comp";
    private static String SEGMENT_FILE = "seg.las";
    private static final String DAY_SUMMARY_FILE = "day.sum";
    /**
     * Indexed by the zero-based month that Calendar.MONTH returns and that day folder names store,
     * so index 0 gives "Jan".
     */
    private static final String[] MONTHS = new String[]{"Jan", "Feb", "Mar",
        "Apr", "May", "Jun", "July", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * Orders FileDayEntry objects by the {day, month, year} parsed from their folder names,
     * comparing year, then month, then day. A name that fails to parse leaves month and year at 0
     * and the day at -1, so it sorts as the oldest entry.
     */
    private static Comparator _dayAscComparator = new Comparator() {
        @Override
        public int compare(Object a, Object b) {
            FileDayEntry aFile = (FileDayEntry) a;
            FileDayEntry bFile = (FileDayEntry) b;
            int[] aDate = new int[3];
            int[] bDate = new int[3];
            aFile.getDayMonthYear(aDate);
            bFile.getDayMonthYear(bDate);
            int aDay = aDate[0];
            int aMonth = aDate[1];
            int aYear = aDate[2];
            int bDay = bDate[0];
            int bMonth = bDate[1];
            int bYear = bDate[2];
            int returnVal = 0;
            //Years first
            if (aYear == bYear) {
                if (aMonth == bMonth) {
                    if (aDay == bDay) {
                        returnVal = 0;
                    } else if (aDay < bDay) {
                        returnVal = -1;
                    } else {
                        returnVal = 1;
                    }
                } else if (aMonth < bMonth) {
                    returnVal = -1;
                } else {
                    returnVal = 1;
                }
            } else if (aYear < bYear) {
                returnVal = -1;
            } else {
                returnVal = 1;
            }
            return returnVal;
        }
    };

    /**
     * Reverses the ascending order so the newest day comes first; getDirectoryEntries uses it to
     * sort day listings.
     */
    private static Comparator _dayDescComparator = new Comparator() {
        @Override
        public int compare(Object a, Object b) {
            int val = _dayAscComparator.compare(a, b);
            return (val != 0) ? -val : val;
        }
    };

    /**
     * Sorts segment file names by the number before the first dot, not as text: "9.trk" comes
     * before "10.trk", while a plain string sort would put "10" first. A name whose prefix does
     * not parse counts as 0 and sorts first.
     */
    private Comparator _trackSegmentNameComparator = new Comparator() {

        private final long longFromTracksegmentName(String a) {
            long aVal = 0;
            try {
                aVal = Long.parseLong(a.substring(0, a.indexOf('.')));//strip off extension
            } catch (Exception e) {
            }
            return aVal;
        }

        @Override
        public int compare(Object a, Object b) {
            String aString = (String) a;
            String bString = (String) b;
            long aVal = longFromTracksegmentName(aString);
            long bVal = longFromTracksegmentName(bString);
            int returnVal = 0;
            if (aVal < bVal) {
                returnVal = -1;
            } else if (aVal > bVal) {
                returnVal = 1;
            } else {
                returnVal = 0;
            }
            return returnVal;
        }
    };
    /**
     * Entry type codes passed to getDirectoryEntries; each one picks both a name filter and the
     * FileEntry subclass that is built for each match.
     */
    private static short DAY_ENTRY_TYPE = 0;
    private static short TRACK_ENTRY_TYPE = 1;
    private static short TRACK_STORE_ENTRY_TYPE = 2;
    /**
     * Accepts any name that contains ".day" anywhere, not only at the end.
     */
    private FilenameFilter _dayNameEntryFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            boolean returnVal = false;
            if ((name != null) && (name.indexOf(DAY_EXTENSION) != -1)) {
                returnVal = true;
            }
            return returnVal;
        }
    };

    /**
     * Track folders are named by a bare number or by a sanitized name, with no extension, so
     * rejecting dotted names skips the trk.run, seg.las and similar files that sit beside them.
     */
    private class IgnoreFilesWithDotFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            boolean returnVal = false;
            if ((name != null) && (name.indexOf('.') == -1)) {
                returnVal = true;
            }
            return returnVal;
        }
    }
    private FilenameFilter _trackEntryFilter = new IgnoreFilesWithDotFilter();

    /**
     * Selects only the gzip segment files, leaving out the .eun/.dun unique-edge files written
     * next to each segment.
     */
    class TrackStoreEntryFileNameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            boolean returnVal = false;
            if ((name != null) && (name.endsWith(".trk"))) {
                returnVal = true;
            }
            return returnVal;
        }
    }
    private FilenameFilter _trackStoreEntryNameFilter = new TrackStoreEntryFileNameFilter();

    public FileTrackStore() {
    }

    /**
     * Writes the segment as dirUrl/trackName.trk through a gzip stream, then writes its
     * edge-unique .eun file. A failure while writing the segment throws before the unique file is
     * attempted. Analysis runs only when a track entry is given, and its exceptions are swallowed
     * so the saved segment stands even when analysis fails.
     */
    public void saveTrackInternal(TrackStore.TrackEntry trackEntry,
            Track track, String dirUrl, String trackName,
            String attributes, boolean finalSave,
            int zoomLevelForUniqueTrack) throws TrackStoreException {
        DataOutputStream trackOut = null;
        try {
            trackOut = new DataOutputStream(
                    new GZIPOutputStream(
                    FileUtil.createFile(dirUrl, trackName, ".trk")));
            track.serialize(trackOut);
        } catch (IOException ioEx) {
            throw new TrackStoreException(ioEx);
        } finally {
            // The stream is closed in finally so the gzip trailer is written even if serialize
            // threw; errors during close are ignored.
            if (trackOut != null) {
                try {
                    trackOut.flush();
                    trackOut.close();
                } catch (Exception ignore) {
                }
            }
        }
        saveUniqueTrack(track, trackName, dirUrl, true, zoomLevelForUniqueTrack);
        //Now try analyzing -- don't propogate any exceptions!!!! The track is already saved!!
        if (trackEntry != null) {
            try {
                saveTrackAnalysis(trackEntry, track, dirUrl, attributes, finalSave);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds an EdgeUniqueTrack at the given zoom and writes it gzip-compressed as trackName.eun
     * when saveEdgeUnique is true, otherwise as trackName.dun. The temporary unique track is
     * cleared in finally whether or not the write succeeded.
     */
    private void saveUniqueTrack(Track track, String trackName,
            String dirUrl, boolean saveEdgeUnique,
            int zoomLevelForUniqueTrack) throws TrackStoreException {

        EdgeUniqueTrack uniqueTrack = Track.getEdgeUniqueTrack(track, saveEdgeUnique, zoomLevelForUniqueTrack);
        DataOutputStream trackOut = null;
        try {
            trackOut = new DataOutputStream(
                    new GZIPOutputStream(
                    FileUtil.createFile(dirUrl, trackName, saveEdgeUnique ? EDGE_UNIQ_EXTENSION : DIRECTED_EDGE_UNIQ_EXTENSION)));
            uniqueTrack.serialize(trackOut);
        } catch (Exception ioEx) {
            throw new TrackStoreException(ioEx);
        } finally {
            if (trackOut != null) {
                try {
                    trackOut.flush();
                    trackOut.close();
                } catch (Exception ignore) {
                }
            }
            uniqueTrack.clear();
        }
    }

    /**
     * This helper and the next three build the URLs of fixed file names inside a track folder,
     * adding a slash when the entry URL lacks one. For example, "base/123" becomes
     * "base/123/exp.done".
     */
    private String getTrackExportDoneFileUrlInternal(TrackStore.TrackEntry trackEntry) {
        String entryUrl = trackEntry.getURL();
        if (!entryUrl.endsWith("/")) {
            entryUrl += "/";
        }
        entryUrl += TRACK_EXPORT_DONE;
        return entryUrl;
    }

    private String getRunFileUrlInternal(TrackStore.TrackEntry trackEntry) {
        String entryUrl = trackEntry.getURL();
        if (!entryUrl.endsWith("/")) {
            entryUrl += "/";
        }
        entryUrl += RUN_FILE;
        return entryUrl;
    }

    private String getCompleteRunFileUrl(TrackStore.TrackEntry trackEntry) {
        String entryUrl = trackEntry.getURL();
        if (!entryUrl.endsWith("/")) {
            entryUrl += "/";
        }
        entryUrl += COMPLETE_RUN_FILE;
        return entryUrl;
    }

    /**
     * Turns trk.run into trk.comp, which isRunAnalysisComplete then checks for. An existing
     * trk.comp is deleted first so the rename target is free. Every failure, including the rename
     * returning false, reaches the caller as a TrackStoreException whose message starts with the
     * method name.
     */
    private void renameRunFileToComplete(TrackStore.TrackEntry trackEntry) throws TrackStoreException {
        String runUrl = getRunFileUrlInternal(trackEntry);
        String completeUrl = getCompleteRunFileUrl(trackEntry);
        if (!FileUtil.exists(runUrl)) {
            throw new TrackStoreException("Trying to rename non existent file!!");
        }
        boolean completeExists = FileUtil.exists(completeUrl);
        try {
            if (completeExists) {
                FileUtil.deleteIOneFile(completeUrl);
            }
            boolean renameResult = FileUtil.rename(runUrl, completeUrl);
            if (!renameResult) {
                throw new TrackStoreException("Move run file to run complete file failed.");
            }
        } catch (Exception e) {
            throw new TrackStoreException("renameRunFileToComplete " + e.toString());
        }
    }

    private String getSegmentAnalyzerFileUrl(TrackStore.TrackEntry trackEntry) {
        String entryUrl = trackEntry.getURL();
        if (!entryUrl.endsWith("/")) {
            entryUrl += "/";
        }
        entryUrl += SEGMENT_FILE;
        return entryUrl;
    }

    /**
     * Reads a SegmentAnalyzer from an uncompressed file and attaches the map's feature attributes.
     * It returns null on an I/O error, and the callers then throw.
     */
    SegmentAnalyzer unserializeSegmentAnalyzer(FeatureAttributesTable attribHash, String segAnalyzerPath) {
        SegmentAnalyzer segAnalyzer = null;
        DataInputStream segAnalyzerIn = null;
        FileInputStream fis = null;
        try {
            File file = new File(segAnalyzerPath);
            fis = new FileInputStream(file);
            segAnalyzerIn = new DataInputStream(fis);
            segAnalyzer = new SegmentAnalyzer();
            segAnalyzer.unserialize(segAnalyzerIn);
            segAnalyzer.setFeatureAttributesTable(attribHash);
        } catch (IOException ex) {
            System.out.println("Unnnnnserailizing seganal error.");
            segAnalyzer = null;
        } finally {
            if (segAnalyzerIn != null) {
                try {
                    segAnalyzerIn.close();
                } catch (Exception ignore) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignore) {
                }
            }
        }
        return segAnalyzer;
    }

    /**
     * Resumes analysis state from seg.las when that file exists, otherwise starts a fresh analyzer
     * for the map. After initForReAnalysis deletes seg.las, this therefore starts over.
     */
    public SegmentAnalyzer getSegmentAnalyzer(TrackStore.TrackEntry trackEntry, String mapName) {
        FidToName fidToName = FidToName.getInstance();
        FeatureAttributesTable attribHash = fidToName.getFeatureAttributesTable(mapName);
        String segAnalyzerPath = getSegmentAnalyzerFileUrl(trackEntry);
        SegmentAnalyzer segAnalyzer = null;
        if (FileUtil.exists(segAnalyzerPath)) {
            segAnalyzer = unserializeSegmentAnalyzer(attribHash, segAnalyzerPath);
        } else {
            segAnalyzer = new SegmentAnalyzer(attribHash);
        }
        return segAnalyzer;
    }

    @Override
    public void saveSegmentedTrack(TrackStore.TrackEntry trackEntry, Track track, String trackName, String mapName, boolean finalSave) throws TrackStoreException {
        MapDb mapDb = MapDb.getInstance();
        String gisDirUrl = mapDb.getGisDirUrl(mapName);
        FidToName fidToName = FidToName.getInstance();
        fidToName.getFeatureAttributesTable(mapName);
        DataOutputStream trackOut = null;
        FileOutputStream fos = null;//opened for run file contents
        try {
            String runFileUrl = getRunFileUrlInternal(trackEntry);
            File runFile = new File(runFileUrl);
            // Creates trk.run on the first call and appends on later calls, so the runs from each
            // saved segment accumulate.
            if (false == runFile.exists()) {
                fos = new FileOutputStream(runFile);
            } else {
                fos = new FileOutputStream(runFile, true/*append*/);
            }
            trackOut = new DataOutputStream(fos);
            TrackAnalyzerWithReinforcement analyser = TrackAnalyzerWithReinforcement.getInstance();

            // The "l.qix" R-tree comes from the map's GIS folder; without it no segment can be
            // matched, so the save stops before anything is analyzed.
            RTreeSpatialIndex spatialIndex = RTreeSpatialIndex.getRtreeforResortPath(gisDirUrl, "l.qix");
            if (spatialIndex == null) {
                throw new TrackStoreException("Error loading spatial db, incorrect installation, try re-downloading the map.");
            }

            SegmentAnalyzer segAnalyzer = getSegmentAnalyzer(trackEntry, mapName);
            if (segAnalyzer == null) {
                throw new TrackStoreException("Error creating SegmentAnalyzer");
            }
            // The analyzer writes run records straight into trk.run through this stream while
            // analyzeTrack runs.
            segAnalyzer.setRunFile(trackOut);
            analyser.analyzeTrack(track, spatialIndex, segAnalyzer);
            if (finalSave) {
                // Only a final save flushes the run still being built; otherwise it stays in the
                // analyzer state saved below and continues with the next segment.
                segAnalyzer.flushCurrentRun();
            }
            String analysisFileUrl = getSegmentAnalyzerFileUrl(trackEntry);
            FileOutputStream fosSegAnal = null;
            DataOutputStream segAnal = null;
            try {
                File file = new File(analysisFileUrl);
                fosSegAnal = new FileOutputStream(file);
                //need this to truncate old contents of file
                fosSegAnal.getChannel().truncate(0);
                segAnal = new DataOutputStream(fosSegAnal);
                segAnalyzer.serialize(segAnal);
            } catch (Exception e) {
                throw new TrackStoreException(e);
            } finally {
                if (segAnal != null) {
                    try {
                        segAnal.flush();
                        segAnal.close();
                    } catch (Exception ignore) {
                    }
                }
                if (fosSegAnal != null) {
                    try {
                        fosSegAnal.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (Exception e) {
            // Any failure above, including one from the nested seg.las write, is rewrapped here
            // with the method name and the original exception text.
            throw new TrackStoreException("saveSegmentedTrack" + e.toString());
        } finally {
            if (trackOut != null) {
                try {
                    trackOut.flush();
                    trackOut.close();
                } catch (Exception ignore) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }
        // Runs after the finally block has closed trk.run, so the rename never acts on a file this
        // method still holds open.
        if (finalSave) {
            //rename compete file at the end
            renameRunFileToComplete(trackEntry);
        }
    }

    /**
     * Asks MapDb for the track folder URL. Only when createIt is true is a null result turned into
     * an exception; otherwise null is passed on, and getDirectoryEntries treats it as an empty
     * listing.
     */
    private String getTrackDirectoryUrl(String mapName,
            String trackName,
            boolean createIt) throws TrackStoreException {
        String url = MapDb.getInstance().getTrackDirectoryUrl(mapName, trackName, createIt);
        if (createIt && (url == null)) {
            throw new TrackStoreException("Error creating track directory!!");
        }
        return url;
    }

    /**
     * Builds a day folder name as month_day_year plus ".day", with the month zero-based as
     * Calendar gives it: month 0, day 5, year Y becomes "0_5_Y.day".
     */
    private static String getDirectoryNameFromMonthDayYear(int month, int day, int year) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(month).append("_").append(day).append("_").append(year).append(DAY_EXTENSION);
        return buffer.toString();
    }

    /**
     * Uses the default Calendar, so "today" follows the device's current time zone.
     */
    private static String getTodaysDirectory() {
        Calendar now = Calendar.getInstance();
        return getDirectoryNameFromMonthDayYear(now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.YEAR));
    }

    @Override
    public TrackStore.TrackEntry startTrack(String mapName, String dirName) throws TrackStoreException {
        String dirUrl = getTrackDirectoryUrl(mapName, dirName, true);
        //Create a day dir and a track folder within it
        String todayDirUrl = dirUrl + getTodaysDirectory() + "/";
        if (!FileUtil.createDir(todayDirUrl)) {
            throw new TrackStoreException("Error creating today's dir for tracking.");
        }
        long trackId = new Date().getTime();
        TrackStore.TrackEntry trackInfo = new FileTrackEntry(todayDirUrl, trackId);
        if (!FileUtil.createDir(trackInfo.getURL())) {
            throw new TrackStoreException("Error creating track directory");
        }
        return trackInfo;
    }

    @Override
    public void createTestDirs() throws TrackStoreException {
        String dirUrl = getTrackDirectoryUrl("", "", true);
        String[] dateNameList = {"0_1_2019", "1_1_2019", "0_1_2018", "1_1_2018", "0_1_2020", "1_1_2020"};
        for (int i = 0; i < dateNameList.length; i++) {
            String todayDirUrl = dirUrl + dateNameList[i] + DAY_EXTENSION + "/";
            if (!FileUtil.createDir(todayDirUrl)) {
                throw new TrackStoreException("Error creating today's dir for tracking.");
            }
        }
    }

    @Override
    public void saveTrackNew(Track track, String mapName, TrackStore.TrackEntry trackInfo, boolean generateAttribute, int zoomLevelForUniqueTrack) throws TrackStoreException {
        if (zoomLevelForUniqueTrack < 0) {
            zoomLevelForUniqueTrack = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(zoomLevelForUniqueTrack);
        }
        String dirUrl = trackInfo.getURL();
        if (!FileUtil.createDir(dirUrl)) {
            throw new TrackStoreException("Error creating track directory");
        }
        String trackName = "" + track.getTrackHeader().getStartTime();
        saveTrackInternal(trackInfo, track, dirUrl, trackName, mapName,
                generateAttribute, zoomLevelForUniqueTrack);
    }

    /**
     * Get a decription of the entries within that map traces can have
     */
    @Override
    public Vector getDayEntries(String mapName) throws TrackStoreException {
        // With createIt false, a missing store folder yields null and so an empty Vector instead
        // of an error.
        String entryDirUrl = getTrackDirectoryUrl(mapName, null, false);
        return getDirectoryEntries(entryDirUrl, DAY_ENTRY_TYPE);
    }

    /**
     * Returns null for numbers outside 0..11; FileDayEntry.getName then keeps the unconverted
     * name.
     */
    private static String getMonthName(int monthNumber) {
        if ((monthNumber < 0) || (monthNumber >= 12)) {
            return null;
        }
        return MONTHS[monthNumber];
    }

    /**
     * Base for all entries: it wraps a file or folder URL and derives names and parent folders
     * from it with string operations.
     */
    public class FileEntry {

        String _fileUrl;

        public FileEntry() {
            _fileUrl = null;
        }

        public FileEntry(String fileUrl) {
            _fileUrl = fileUrl;
        }

        public String getFileName() {
            return FileUtil.getFileNameFromUrl(_fileUrl);
        }

        public String getFileUrl() {
            return _fileUrl;
        }

        /**
         * Removes one trailing slash and keeps everything up to and including the last remaining
         * slash: "a/b/c/" and "a/b/c" both give "a/b/". A URL with no slash throws
         * IllegalArgumentException.
         */
        public String getBaseDirUrl() {
            String trackEntryUrl = _fileUrl;
            if (_fileUrl.endsWith("/")) {
                int endIndex = _fileUrl.lastIndexOf('/');
                trackEntryUrl = _fileUrl.substring(0, endIndex);
            }
            int index = trackEntryUrl.lastIndexOf('/');
            if (index == -1) {
                throw new IllegalArgumentException("fileinfo must have a slash");
            }
            index += 1;  // add one so we see the slash
            return trackEntryUrl.substring(0, index);
        }
    }

    /**
     * A track folder inside a day folder. Its file name is the track key, and the fixed files
     * inside it hold the export flag, the run analysis, the segment analyzer state and the route
     * POIs.
     */
    public class FileTrackEntry extends FileEntry implements TrackStore.TrackEntry {

        public FileTrackEntry(String fileUrl) {
            super(fileUrl);
        }

        /**
         * Appends the id with no separator, so dirUrl must already end with a slash, as
         * startTrack's day URL does.
         */
        public FileTrackEntry(String dirUrl, long trackId) {
            super();
            _fileUrl = dirUrl + trackId;
        }

        @Override
        public String getKey() {
            return this.getFileName();
        }

        /**
         * A numeric folder name is read as epoch milliseconds and shown as a Date string; a name
         * set through setName is not numeric and is returned as it is.
         */
        @Override
        public String getName() {
            String name = this.getFileName();
            try {
                long trackId = Long.parseLong(name, 10 /* radix */);
                Date date = new Date(trackId);
                name = date.toString();
            } catch (NumberFormatException ignore) {
            }
            return name;
        }

        @Override
        public String getURL() {
            return this.getFileUrl();
        }

        @Override
        public boolean getTrackExported() {
            String doneFileName = getTrackExportDoneFileUrlInternal(this);
            return FileUtil.exists(doneFileName);
        }

        /**
         * The export flag is only the presence of exp.done. Setting it deletes any old file and
         * writes a new one; clearing it deletes the file. Failures are ignored in both cases.
         */
        @Override
        public void setTrackExported(boolean status) {
            String doneFileName = getTrackExportDoneFileUrlInternal(this);
            if (status) {
                try {
                    FileUtil.deleteIOneFile(doneFileName);
                } catch (Exception e) {
                }
                try {
                    FileUtil.writeStringToFile(doneFileName, "exported");
                } catch (Exception e) {
                }
            } else {
                try {
                    FileUtil.deleteIOneFile(doneFileName);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public Vector getTrackSegmentEntries() throws TrackStoreException {
            String entryDirUrl = this.getFileUrl();
            Vector trackSegments = getDirectoryEntries(entryDirUrl, TRACK_STORE_ENTRY_TYPE);
            //even for current track
            if (this.isTrackEntryInProgress()) {
                TrackStoreEntry currTrack = new FileTrackStoreEntry(NAME_FOR_CURR_SEG_IN_PROGRESS);
                trackSegments.addElement(currTrack);
            }
            return trackSegments;
        }

        @Override
        public Vector loadCompleteRunFile() throws TrackStoreException,
                VersionChangeException {
            String completeRunUrl = getCompleteRunFileUrl(this);
            return loadRfile(completeRunUrl);
        }

        @Override
        public Vector loadRunFile() throws TrackStoreException,
                VersionChangeException {
            return loadRfile(getRunFileUrlInternal(this));
        }

        @Override
        public String getRunFileUrl() {
            return getRunFileUrlInternal(this);
        }

        /**
         * Reads the run records written by saveSegmentedTrack. A missing file raises
         * TrackStoreException. A file last modified at or before the analyzer update time raises
         * VersionChangeException, which is rethrown as it is so callers can tell it apart and
         * reanalyze. Any other failure is wrapped.
         */
        @Override
        public Vector loadRfile(String rfileUrl) throws TrackStoreException,
                VersionChangeException {
            FileInputStream fis = null;
            DataInputStream segAnalyzerIn = null;
            Vector runEntries = null;
            try {

                File file = new File(rfileUrl);
                boolean fileExists = file.exists();
                if (false == fileExists) {
                    throw new TrackStoreException("Run file does not exist.");
                }
                if (file.lastModified() <= DateTimeUtil.getAnalyzerUpdateDate()) {
                    //analyzer updated, need to update the run file too!!
                    throw new VersionChangeException("Analyzer updated since run file was created.");
                }
                fis = new FileInputStream(file);
                segAnalyzerIn = new DataInputStream(fis);
                runEntries = SegmentAnalyzer.unserializeRunFromFile(segAnalyzerIn);
            } catch (VersionChangeException versionEx) {
                throw versionEx;
            } catch (Exception ex) {
                throw new TrackStoreException(ex.toString());
            } finally {
                if (segAnalyzerIn != null) {
                    try {
                        segAnalyzerIn.close();
                    } catch (Exception ignore) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            return runEntries;
        }

        @Override
        public TrackAnalysisEntry loadAnalysisEntryFile(String url) throws TrackStoreException {
            return unserializeTrackAnalysisEntry(url);
        }

        @Override
        public TrackAnalysisEntry loadCompleteAnalysisEntry() throws TrackStoreException {
            String completeAnalysisEntryUrl = getCompleteRunFileUrl(this);
            return loadAnalysisEntryFile(completeAnalysisEntryUrl);
        }

        @Override
        public TrackAnalysisEntry loadAnalysisEntry() throws TrackStoreException {
            return getTrackAnalysisEntry(this);
        }

        @Override
        public SegmentAnalyzer loadSegmentAnalyzer(String mapName) throws TrackStoreException {
            SegmentAnalyzer segAnal
                    = getSegmentAnalyzer(this, mapName);
            if (segAnal == null) {
                throw new TrackStoreException("Error creating SegmentAnalyzer");
            }
            return segAnal;
        }

        @Override
        public void deleteTrack() throws TrackStoreException {
            try {
                FileUtil.deleteFolder(getURL());
            } catch (Exception ex) {
                throw new TrackStoreException(ex);
            }
        }

        @Override
        public void setName(String name) throws TrackStoreException {
            String safeName = FileUtil.makeFilesystemSafe(name);

            String entryUrl = getBaseDirUrl();
            if (!entryUrl.endsWith("/")) {
                entryUrl += "/";
            }
            //Check for current url exists 
            if (FileUtil.exists(_fileUrl)) {
                String newUrl = entryUrl + safeName;
                if (!FileUtil.rename(_fileUrl, newUrl)) {
                    throw new TrackStoreException("Track set name failed: Probably track with that name exists already.");
                }
            }
            _fileUrl = entryUrl + safeName;
            if (_fileUrl.endsWith("/") == false) {
                _fileUrl += "/";
            }
        }

        @Override
        public boolean hasAttributes() {
            return false;
        }

        @Override
        public boolean isRunAnalysisComplete() {
            String completeRunUrl = getCompleteRunFileUrl(this);
            return FileUtil.exists(completeRunUrl);
        }

        private void deleteIfExists(String url) throws IOException {
            if (FileUtil.exists(url)) {
                FileUtil.deleteIOneFile(url);
            }
        }

        @Override
        public void initForReAnalysis() throws TrackStoreException {
            try {
                String segAnalFileUrl = getSegmentAnalyzerFileUrl(this);
                String runFileUrl = getRunFileUrlInternal(this);
                String completeRunFileUrl = getCompleteRunFileUrl(this);
                deleteIfExists(segAnalFileUrl);
                deleteIfExists(runFileUrl);
                deleteIfExists(completeRunFileUrl);
            } catch (Exception e) {
                throw new TrackStoreException("initForReAnalysis " + e.toString());
            }
        }

        /**
         * Writes one GPX document: the header, a uuid from the key, and the track start with the
         * entry name, then every segment in order, the track end, the along-route waypoints and
         * the footer. Any failure after the opening parts becomes an IOException.
         * TrackEmptyException is raised only after the whole document is written, when no segment
         * loaded with positions.
         */
        public void serializeGpx(OutputStream outputStream, Object cancelable, boolean addFilterComments)
                throws IOException, TrackEmptyException {
            try {
                Track.addGpxHeader(outputStream);
                Track.addGpxUuid(outputStream, this.getKey());
                Track.addGpxTrackStart(outputStream, this.getName(), addFilterComments);
            } catch (Exception ioEx) {
                throw new IOException(ioEx.toString());
            }
            boolean entireTrackEmpty = true;
            Enumeration entries = null;
            try {
                PoiCollection onRoutePois = null;
                IntVector onRoutePoiIndex = null;
                // On-route POIs carry indexes into the whole track, so they are loaded once here
                // and passed to every segment.
                if (this.hasOnRoutePois()) {
                    int zoomLevel = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
                    onRoutePois = this.loadOnRoutePois(zoomLevel);
                    onRoutePoiIndex = this.loadOnRoutePoisIndex();
                }
                entries = this.getTrackSegmentEntries().elements();
                // Running position offset of the current segment within the whole track: after
                // segments of 100 and 50 positions, the third segment starts at index 150, which
                // keeps the on-route POI indexes aligned across segments.
                int totalIndex = 0;
                while (entries.hasMoreElements()) {
                    if (cancelable != null) {
                        throw new IOException("Export cancelled.");
                    }
                    TrackStoreEntry entry = (TrackStoreEntry) entries.nextElement();
                    Track track = null;
                    int positions = 0;
                    try {
                        // A segment that fails to load is reported and skipped; the export goes on
                        // with the remaining segments.
                        track = entry.loadTrack();
                        positions = track.getPositionCount();
                    } catch (Exception ignore) {
                        System.out.println("Serializing track segment error: loadTrack failed " + ignore.toString());
                    }

                    if (track != null) {
                        if (!track.getEmpty()) {
                            entireTrackEmpty = false;
                        }
                        track.serializeGpx(outputStream, totalIndex, onRoutePoiIndex, onRoutePois, addFilterComments);
                        // Each segment is cleared once written, so only one segment's positions
                        // are held in memory at a time.
                        track.clear();
                        totalIndex += positions;
                    }
                }
                Track.addGpxTrackEnd(outputStream, addFilterComments);
                if (this.hasAlongRoutePois()) {
                    int zoomLevel = EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
                    PoiCollection alongRoutePois = this.loadAlongRoutePois(zoomLevel);
                    if (alongRoutePois != null) {
                        alongRoutePois.serializeAsWayPointSansGpxHeaderFooter(outputStream);
                    }
                }
                Track.addGpxFooter(outputStream);
            } catch (Exception ioEx) {
                throw new IOException(ioEx.toString());
            }
            if (entireTrackEmpty) {
                throw new TrackEmptyException("Empty track");
            }
        }

        @Override
        public void serializeGpx(OutputStream outputStream, Object cancelable)
                throws IOException, TrackEmptyException {
            // Filter comments are added only for entries that report attributes, meaning
            // FileTrackEntryWithAttributes.
            boolean addFilterComments = this.hasAttributes();
            serializeGpx(outputStream, cancelable, addFilterComments);
        }

        @Override
        public boolean equals(TrackEntry entry) {
            String thisUrl = this.getURL();
            if (!thisUrl.endsWith("/")) {
                thisUrl += "/";
            }

            String entryUrl = entry.getURL();
            if (!entryUrl.endsWith("/")) {
                entryUrl += "/";
            }
            if (thisUrl.equals(entryUrl)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isTrackEntryInProgress() {
            return TrackManager.equalsTrackInProgress(this);
        }

        @Override
        public void serialize(EditableRoute editableRoute) throws IOException {
            String fileUrl = this.getURL();
            FileUtil.deleteFolderContents(fileUrl);
            editableRoute.serializeTo(fileUrl);
        }

        @Override
        public EditableRoute unserializeAsEditable() throws IOException, MaxCapacityExceededException {
            EditableRouteImpl er = new EditableRouteImpl();
            this.unserializeIntoEditable(er);
            return er;
        }

        @Override
        public void unserializeIntoEditable(EditableRoute editableRoute)
                throws IOException, MaxCapacityExceededException {
            editableRoute.unserializeFrom(this);
        }

        @Override
        public boolean hasOnRoutePois() {
            return FileUtil.exists(EditableRouteImpl.getRoutePointsFileUrl(this.getURL()));
        }

        @Override
        public boolean hasAlongRoutePois() {
            return FileUtil.exists(EditableRouteImpl.getAlongRouteWayPointsFileUrl(this.getURL()));
        }

        @Override
        public PoiCollection loadOnRoutePois(int zoomLevel) throws IOException {
            PoiCollection pois = null;
            if (this.hasOnRoutePois()) {
                pois = PoiDb.createPoiCollection();
                pois.setZoom(zoomLevel);
                PoiDb.getInstance().loadPoisFromFileToCollection(EditableRouteImpl.getRoutePointsFileUrl(this.getURL()), false, pois);
            }
            return pois;
        }

        @Override
        public IntVector loadOnRoutePoisIndex() throws IOException, NumberFormatException {
            return EditableRouteImpl.unserializeRoutePointsIndex(this);
        }

        @Override
        public PoiCollection loadAlongRoutePois(int zoomLevel) throws IOException {
            PoiCollection pois = null;
            if (this.hasAlongRoutePois()) {
                pois = PoiDb.createPoiCollection();
                pois.setZoom(zoomLevel);
                PoiDb.getInstance().loadPoisFromFileToCollection(EditableRouteImpl.getAlongRouteWayPointsFileUrl(this.getURL()), false, pois);

            }
            return pois;
        }

        @Override
        public void saveOnRoutePOIs(IntVector routePointsIndex, PoiCollection onRoutePois) throws IOException {
            String fileUrl = this.getURL();
            EditableRouteImpl.serializeRoutePointsIndex(routePointsIndex, fileUrl);
            EditableRouteImpl.serializeRoutePoints(onRoutePois, fileUrl);
        }

        @Override
        public void saveAlongRoutePOIs(PoiCollection alongRoutePois) throws IOException {
            String fileUrl = this.getURL();
            EditableRouteImpl.serializeAlongRouteWayPoints(alongRoutePois, fileUrl);
        }

        @Override
        public void deleteOldUniqueTracks() {
        }
    }

    /**
     * A track entry whose display name is kept in memory. setName here changes only that string
     * and never renames the folder, and hasAttributes makes GPX export add filter comments.
     */
    public class FileTrackEntryWithAttributes extends FileTrackEntry {

        private String _name;

        public FileTrackEntryWithAttributes(String trkHeaderFileInfo, String attributes) {
            super(trkHeaderFileInfo);
            _name = attributes;
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public void setName(String name) throws TrackStoreException {
            _name = name;
        }

        @Override
        public boolean hasAttributes() {
            return true;
        }
    }

    /**
     * Lists dirUrl with the filter for entryType and wraps each match in the matching FileEntry
     * subclass. A null URL or a missing folder gives an empty Vector. Segments are sorted by start
     * time and days newest first; track folders keep File.list order, which File does not define.
     */
    public Vector getDirectoryEntries(String dirUrl, int entryType) throws TrackStoreException {
        FileEntry entry = null;
        Vector dirEntries = new Vector();
        if (dirUrl == null) {
            return dirEntries;
        }
        try {
            if (dirUrl.endsWith("/") == false) {
                dirUrl += "/";
            }
            File file = new File(dirUrl);
            boolean fileExists = file.exists();
            if (false == fileExists) {
                return dirEntries;
            }

            FilenameFilter filter = null;
            if (entryType == TRACK_STORE_ENTRY_TYPE) {
                filter = _trackStoreEntryNameFilter;
            } else if (entryType == TRACK_ENTRY_TYPE) {
                filter = _trackEntryFilter;
            } else if (entryType == DAY_ENTRY_TYPE) {
                filter = _dayNameEntryFilter;
            }
            // File.list returns null when the path is not a readable folder; the length read below
            // then throws, and the catch turns that into a TrackStoreException.
            String[] fileList = file.list(filter);

            if (entryType == TRACK_STORE_ENTRY_TYPE) {
                sortTrackSegments(fileList);
            }
            int len = fileList.length;
            for (int i = 0; i < len; i++) {
                String fullFileName = dirUrl + fileList[i];
                if (entryType == DAY_ENTRY_TYPE) {
                    entry = new FileDayEntry(fullFileName);
                } else if (entryType == TRACK_ENTRY_TYPE) {
                    entry = new FileTrackEntry(fullFileName);
                } else if (entryType == TRACK_STORE_ENTRY_TYPE) {
                    entry = new FileTrackStoreEntry(fullFileName);
                } else {
                    // An unknown type reaches this point only when the folder lists at least one
                    // name, so an empty folder returns an empty Vector even for a bad type.
                    throw new TrackStoreException("Unknow FileEntryType");
                }
                dirEntries.addElement(entry);
            }
            //Day entries are sorted by date, newest first
            if (entryType == DAY_ENTRY_TYPE) {
                Collections.sort(dirEntries, _dayDescComparator);
            }
        } catch (Exception e) {
            throw new TrackStoreException(e);
        }

        return dirEntries;
    }

    private void sortTrackSegments(String[] aFileList) {
        Arrays.sort(aFileList, _trackSegmentNameComparator);
    }

    /**
     * Reads a TrackAnalysisEntry from an uncompressed file, or returns null on an I/O error.
     */
    TrackAnalysisEntry unserializeTrackAnalysisEntry(String tleFileUrl) {
        TrackAnalysisEntry trackAnalysisEntry = null;
        DataInputStream trackEntryFileIn = null;
        FileInputStream fis = null;
        try {
            File file = new File(tleFileUrl);
            fis = new FileInputStream(file);
            trackEntryFileIn = new DataInputStream(fis);
            trackAnalysisEntry = new TrackAnalysisEntry();
            trackAnalysisEntry.unserialize(trackEntryFileIn);
        } catch (IOException ex) {
            System.out.println("Unnnnnserailizing TrackAnalysisEntry error.");
            trackAnalysisEntry = null;
        } finally {
            if (trackEntryFileIn != null) {
                try {
                    trackEntryFileIn.close();
                } catch (Exception ignore) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignore) {
                }
            }
        }
        return trackAnalysisEntry;
    }

    /**
     * Uses the same trk.run file that saveSegmentedTrack appends run records to, here read as one
     * TrackAnalysisEntry. A missing file gives an empty entry, so the first analysis starts from
     * nothing.
     */
    public TrackAnalysisEntry getTrackAnalysisEntry(TrackStore.TrackEntry trackEntry) {
        String tleFileUrl = getRunFileUrlInternal(trackEntry);
        TrackAnalysisEntry tae = null;
        if (FileUtil.exists(tleFileUrl)) {
            tae = unserializeTrackAnalysisEntry(tleFileUrl);
        } else {
            tae = new TrackAnalysisEntry();
        }
        return tae;
    }

    @Override
    public void saveTrackAnalysis(TrackStore.TrackEntry trackEntry,
            Track track, String trackFileName, String attributes,
            boolean finalSave) throws TrackStoreException {
        try {
            TrackAnalyzerBasic analyser = TrackAnalyzerBasic.getInstance();
            TrackAnalysisEntry trackAnalyzerEntry = getTrackAnalysisEntry(trackEntry);
            if (trackAnalyzerEntry == null) {
                throw new TrackStoreException("Error creating TrackAnalysisEntry");
            }
            // Analysis adds to the entry loaded above, so results build up over the segments of
            // one track until the final save.
            analyser.analyzeTrack(track, trackAnalyzerEntry);
            String tleFileUrl = getRunFileUrlInternal(trackEntry);
            DataOutputStream trackEntryFileOut = null;
            FileOutputStream fos = null;
            try {
                File file = new File(tleFileUrl);
                fos = new FileOutputStream(file);
                //need this to truncate old contents of file
                fos.getChannel().truncate(0);

                trackEntryFileOut = new DataOutputStream(fos);
                trackAnalyzerEntry.serialize(trackEntryFileOut);
            } catch (Exception e) {
                throw new TrackStoreException(e);
            } finally {
                if (trackEntryFileOut != null) {
                    try {
                        trackEntryFileOut.flush();
                        trackEntryFileOut.close();
                    } catch (Exception ignore) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (Exception e1) {
            throw new TrackStoreException("saveTrackAnalysis" + e1.toString());
        }
        if (finalSave) {
            //Now rename run file name
            renameRunFileToComplete(trackEntry);
        }
    }

    @Override
    public TrackEntry createTrackEntry(String url, String name,
            boolean trackHasAttributes) {
        if (trackHasAttributes) {
            return new FileTrackEntryWithAttributes(url, name);
        } else {
            return new FileTrackEntry(url);
        }
    }

    /**
     * Returns the track id encoded in the uuid, or 0 if it is not a recorded track.
     */
    static long canUUIDBeRecordedTrack(String uuid) {
        String[] extensions = {TRACK_DIR_EXTENSION_WINDOWS, TRACK_ENTRY_EXTENSION_IOS};
        for (int i = 0; i < extensions.length; i++) {
            String trackId = uuid.replace(extensions[i], "");
            try {
                return Long.parseLong(trackId);
            } catch (Exception e) {
            }
        }
        return 0L;
    }

    @Override
    public void populateUUIDInfoForRecordedTrack(String uuid, RouteDb.SyncableUUIDInfo info) {
        long trackId = canUUIDBeRecordedTrack(uuid);
        if (trackId == 0L) {
            return;
        }
        Calendar trackTime = Calendar.getInstance();
        trackTime.setTime(new Date(trackId));
        int month = trackTime.get(Calendar.MONTH);
        int day = trackTime.get(Calendar.DAY_OF_MONTH);
        int year = trackTime.get(Calendar.YEAR);
        try {
            String dayDirName = getDirectoryNameFromMonthDayYear(month, day, year);
            String dayDirUrl = getTrackDirectoryUrl("", "", false) + dayDirName + "/";
            String trackUrl = dayDirUrl + trackId;
            info.uuidIsValid = true;
            info.url = trackUrl;
            info.exists = FileUtil.directoryExists(trackUrl);
        } catch (Exception e) {
        }
    }

    /**
     * One .trk segment file, or the in-progress marker, whose loads are served from TrackManager.
     */
    private class FileTrackStoreEntry extends FileEntry
            implements TrackStoreEntry {

        public FileTrackStoreEntry(String fileUrl) {
            super(fileUrl);
        }

        @Override
        public String getURL() {
            return this.getFileUrl();
        }

        /**
         * Strips the folder and the extension and shows a numeric name as a Date string:
         * ".../1700.trk" gives the Date for 1700 ms. A non-numeric base name is returned as it is.
         */
        @Override
        public String getName() throws IllegalArgumentException {
            String name = null;
            String fileInfo = getFileUrl(); //strip off directory and file extension
            int index = fileInfo.lastIndexOf('/');
            if (index == -1) {
                throw new IllegalArgumentException("fileinfo must have a slash");
            }
            index += 1;  // add one so we see the slash
            name = fileInfo.substring(index);
            index = name.lastIndexOf('.');
            name = name.substring(0, index);

            try {
                long trackId = Long.parseLong(name, 10 /* radix */);
                Date date = new Date(trackId);
                name = date.toString();
            } catch (NumberFormatException ignore) {
            }
            return name;
        }

        /**
         * A false result from File.delete is thrown and then caught by the same catch, so every
         * failure reaches the caller with the "Failed to delete track: " prefix.
         */
        public void deleteFile(String url) throws TrackStoreException {
            try {
                File f = new File(url);
                if (f.delete() == false) {
                    throw new TrackStoreException("Failed to delete track: ");
                }
            } catch (Exception e) {
                throw new TrackStoreException("Failed to delete track: " + e.getMessage());
            }
        }

        @Override
        public void deleteTrack() throws TrackStoreException {
            String url = getFileUrl();
            this.deleteFile(url);
            String uniqTrackUrl = this.getUniqueUrl(true);
            this.deleteFile(uniqTrackUrl);
            uniqTrackUrl = this.getUniqueUrl(false);
            this.deleteFile(uniqTrackUrl);
        }

        @Override
        public Track.TrackHeader loadTrackHeader() throws TrackStoreException {
            Track.TrackHeader tHeader = null;
            DataInputStream trackIn = null;
            try {
                String fileUrl = this.getFileUrl();
                File file = new File(fileUrl);
                FileInputStream fis = new FileInputStream(file);
                trackIn = new DataInputStream(new GZIPInputStream(
                        fis));
                tHeader = new Track().unserializeTrackHeader(trackIn);
            } catch (IOException ioEx) {
                throw new TrackStoreException("Failed to load TrackHeader: " + ioEx.getMessage());
            } finally {
                if (trackIn != null) {
                    try {
                        trackIn.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            return tHeader;
        }

        @Override
        public Track loadTrack() throws TrackStoreException {
            return this.loadBinaryTrack();
        }

        @Override
        public boolean isTrackStoreEntryInProgress() {
            String fileUrl = this.getFileUrl();
            return fileUrl.equals(NAME_FOR_CURR_SEG_IN_PROGRESS);
        }

        /**
         * The in-progress marker returns TrackManager's current segment instead of reading a file.
         */
        private Track loadBinaryTrack() throws TrackStoreException {
            DataInputStream trackIn = null;
            if (this.isTrackStoreEntryInProgress()) {
                return TrackManager.getTrackSegmentInProgress();
            }
            Track track = null;
            try {
                String fileUrl = this.getFileUrl();
                File file = new File(fileUrl);
                FileInputStream fis = new FileInputStream(file);
                trackIn = new DataInputStream(new GZIPInputStream(
                        fis));
                track = new Track();
                track.unserialize(trackIn);
            } catch (IOException ioEx) {
                throw new TrackStoreException("Failed to load track: " + ioEx.getMessage());
            } finally {
                if (trackIn != null) {
                    try {
                        trackIn.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            return track;
        }

        @Override
        public EdgeUniqueTrack loadUniqueTrack(boolean edgeUniq) throws TrackStoreException {
            if (this.isTrackStoreEntryInProgress()) {
                if (!edgeUniq) {
                    Dbg.println("Should be IllegalStateException: current track can only be viewed.");
                }
                Track currTrack = TrackManager.getTrackSegmentInProgress();
                return Track.getEdgeUniqueTrack(currTrack, edgeUniq, TrackManager.getZoomLevelForUniqueTrack());
            }

            DataInputStream trackIn = null;
            EdgeUniqueTrack uniqueTrack = null;
            try {
                String fileUrl = this.getUniqueUrl(edgeUniq);
                File file = new File(fileUrl);
                FileInputStream fis = new FileInputStream(file);
                trackIn = new DataInputStream(new GZIPInputStream(
                        fis));
                uniqueTrack = new EdgeUniqueTrack(edgeUniq);
                uniqueTrack.unserialize(trackIn);
            } catch (IOException ioEx) {
                throw new TrackStoreException("Failed to load UniqueTrack: " + ioEx.getMessage());
            } finally {
                if (trackIn != null) {
                    try {
                        trackIn.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            return uniqueTrack;
        }

        @Override
        public void loadMergeUniqueTrack(EdgeUniqueTrack uniqueTrack,
                boolean edgeUniq, boolean prune) throws TrackStoreException {
            if (this.isTrackStoreEntryInProgress()) {
                Track currTrack = TrackManager.getTrackSegmentInProgress();
                EdgeUniqueTrack eut = Track.getEdgeUniqueTrack(currTrack, edgeUniq, TrackManager.getZoomLevelForUniqueTrack());
                Enumeration edges = eut.getEdgesEnumeration();
                while (edges.hasMoreElements()) {
                    EdgeUniqueTrack.Edge edge = (EdgeUniqueTrack.Edge) edges.nextElement();
                    uniqueTrack.addEdge(edge);
                }
                eut.clear();
                return;
            }

            DataInputStream trackIn = null;
            try {
                String fileUrl = this.getUniqueUrl(edgeUniq);
                File file = new File(fileUrl);
                FileInputStream fis = new FileInputStream(file);
                trackIn = new DataInputStream(new GZIPInputStream(
                        fis));
                EdgeUniqueTrack.unserialize(uniqueTrack, trackIn, prune);
            } catch (IOException ioEx) {
                throw new TrackStoreException("Failed to load UniqueTrack: " + ioEx.getMessage());
            } finally {
                if (trackIn != null) {
                    try {
                        trackIn.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        @Override
        public void recreateUniqueTrack(boolean saveEdgeUnique,
                int zoomLevel) throws TrackStoreException {
            Track track = this.loadTrack();
            String uniqUrl = getUniqueUrl(saveEdgeUnique);
            int index = uniqUrl.lastIndexOf('/') + 1;
            String trackDirUrl = uniqUrl.substring(0, index);
            String uniqueTrackFileName = uniqUrl.substring(index);
            index = uniqueTrackFileName.lastIndexOf('.');
            if (index != -1) {
                uniqueTrackFileName = uniqueTrackFileName.substring(0, index);
            }
            saveUniqueTrack(track, uniqueTrackFileName, trackDirUrl, saveEdgeUnique, zoomLevel);
            track.clear();
        }

        /**
         * Replaces the text after the last dot: "dir/1700.trk" gives "dir/1700.eun" when edgeUniq
         * is true and "dir/1700.dun" otherwise.
         */
        public String getUniqueUrl(boolean edgeUniq) {
            String fileUrl = this.getFileUrl();
            String uniqUrl = fileUrl.substring(0, fileUrl.lastIndexOf('.'));
            if (edgeUniq) {
                uniqUrl += EDGE_UNIQ_EXTENSION;
            } else {
                uniqUrl += DIRECTED_EDGE_UNIQ_EXTENSION;
            }
            return uniqUrl;
        }
    }

    /**
     * A day folder. Its name holds a zero-based month, the day and the year, and it may hold a
     * gzip day.sum summary.
     */
    public class FileDayEntry extends FileEntry implements TrackStore.DayEntry {

        public FileDayEntry(String fileUrl) {
            super(fileUrl);
        }

        @Override
        public String getName() {
            String name = this.getFileName();
            String dateName = name;
            try {
                dateName = dateName.substring(0, dateName.lastIndexOf('.')); //strip off extension
                int monthIndex = dateName.indexOf('_');
                int dayIndex = dateName.lastIndexOf('_');
                String month = dateName.substring(0, monthIndex);
                String day = dateName.substring(monthIndex + 1, dayIndex);
                String year = dateName.substring(dayIndex + 1);
                int monthIntVal = Integer.parseInt(month);
                String monthName = FileTrackStore.getMonthName(monthIntVal);
                if (null != monthName) {
                    dateName = monthName + " " + day + ", " + year;
                }
            } catch (Exception e) {
                dateName = name;
            }
            return dateName;
        }

        // Fills dayMonthYear with {day of month, month, year}
        void getDayMonthYear(int[] dayMonthYear) {
            String name = this.getFileName();
            String dateName = name;
            try {
                dateName = dateName.substring(0, dateName.lastIndexOf('.')); //strip off extension
                int monthIndex = dateName.indexOf('_');
                int dayIndex = dateName.lastIndexOf('_');
                String month = dateName.substring(0, monthIndex);
                String day = dateName.substring(monthIndex + 1, dayIndex);
                String year = dateName.substring(dayIndex + 1);
                int yearIntVal = Integer.parseInt(year);
                int monthIntVal = Integer.parseInt(month);
                int dayIntVal = Integer.parseInt(day);
                dayMonthYear[0] = dayIntVal;
                dayMonthYear[1] = monthIntVal;
                dayMonthYear[2] = yearIntVal;
            } catch (Exception e) {
                dayMonthYear[0] = -1;
            }
        }

        @Override
        public String getSeasonName() {
            int[] dayMonthYear = new int[]{-1, -1, -1};
            getDayMonthYear(dayMonthYear);
            String season = null;
            if (dayMonthYear[0] != -1) {
                season = DateTimeUtil.getSeasonName(dayMonthYear[0], dayMonthYear[1], dayMonthYear[2]);
            }
            return season;
        }

        @Override
        public boolean inCurrentSeason() {
            int[] dayMonthYear = new int[]{-1, -1, -1};
            getDayMonthYear(dayMonthYear);
            boolean inSeason = false;
            if (dayMonthYear[0] != -1) {
                inSeason = DateTimeUtil.inCurrentSeason(dayMonthYear[0], dayMonthYear[1], dayMonthYear[2]);
            }
            return inSeason;
        }

        @Override
        public String getURL() {
            return this.getFileUrl();
        }

        @Override
        public Vector getTrackEntries() throws TrackStoreException {
            return getDirectoryEntries(this.getFileUrl(), TRACK_ENTRY_TYPE);
        }

        @Override
        public void deleteTrack() throws TrackStoreException {
            try {
                FileUtil.deleteFolder(getURL());
            } catch (Exception ex) {
                throw new TrackStoreException(ex);
            }
        }

        private String getDayAnalysisUrl() {
            String entryUrl = getURL();
            boolean endsWithSlash = entryUrl.endsWith("/");
            if (!endsWithSlash) {
                entryUrl += "/";
            }
            entryUrl += DAY_SUMMARY_FILE;
            return entryUrl;
        }

        @Override
        public boolean isTodaysEntry() {
            boolean isToday = false;
            String todaysDir = getTodaysDirectory();
            String entryName = this.getFileName();
            if (todaysDir.equals(entryName)) {
                isToday = true;
            }
            return isToday;
        }

        @Override
        public boolean isDaySummaryComplete() {
            boolean complete = false;
            if (false == isTodaysEntry()) {
                String dayAnalysisUrl = getDayAnalysisUrl();
                complete = FileUtil.exists(dayAnalysisUrl);
            }
            return complete;
        }

        @Override
        public void reinitForDaySummary() {
            String dayAnalysisUrl = getDayAnalysisUrl();
            //delete it
            try {
                FileUtil.deleteIOneFile(dayAnalysisUrl);
            } catch (Exception e) {
            }
        }

        @Override
        public AnalysisSummary loadDaySummary() throws TrackStoreException {
            AnalysisSummary analysisSummary = null;
            DataInputStream dayAnalysisStream = null;
            try {
                String dayAnalysisUrl = getDayAnalysisUrl();
                File file = new File(dayAnalysisUrl);
                if (file.exists() == false) {
                    return analysisSummary;
                }
                FileInputStream fis = new FileInputStream(file);
                dayAnalysisStream = new DataInputStream(new GZIPInputStream(
                        fis));
                analysisSummary = new AnalysisSummary();
                analysisSummary.unserialize(dayAnalysisStream);
            } catch (Exception ex) {
                System.out.println("Unnnnnserailizing seganal error.");
                analysisSummary = null;
            } finally {
                if (dayAnalysisStream != null) {
                    try {
                        dayAnalysisStream.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            return analysisSummary;
        }

        @Override
        public void saveDaySummary(AnalysisSummary analysisSummary) throws TrackStoreException {
            DataOutputStream dayAnalysisFileOut = null;
            try {
                dayAnalysisFileOut = new DataOutputStream(
                        new GZIPOutputStream(
                        FileUtil.createFile(this.getDayAnalysisUrl())));
                analysisSummary.serialize(dayAnalysisFileOut);
            } catch (Exception e) {
                throw new TrackStoreException(e);
            } finally {
                if (dayAnalysisFileOut != null) {
                    try {
                        dayAnalysisFileOut.flush();
                        dayAnalysisFileOut.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }
}
