package milator.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import milator.analyzer.AnalysisSummary;
import milator.analyzer.SegmentAnalyzer;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.pois.PoiCollection;
import milator.routeimport.RouteDb;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.Track;
import milator.util.Exportable;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;
import milator.util.VersionChangeException;

/**
 * Abstract access point to the track store.
 */
public abstract class TrackStore {
    /**
     * Created lazily by getInstance; every caller then shares this one FileTrackStore, so
     * FileTrackStore is the implementation behind all the abstract methods below.
     */
    private static FileTrackStore _singleton;
    /**
     * File extension used for stored track files.
     */
    public final static String TRK_EXTENSION = ".trk";

    /**
     * Get the instance of this singleton class
     * 
     * @return the singleton instance
     */
    public static TrackStore getInstance () {
        // The store is created on the first call rather than at class load.
        if (_singleton == null) {
            _singleton = new FileTrackStore();
        }

        return _singleton;
    }

    /**
     * Create directories that will be used while running tests
     * @throws TrackStoreException
     */
    public abstract void createTestDirs () throws TrackStoreException;

    /**
     * Start a new track
     * @param trackName name of track
     * @param trackURL URL/id of track
     * @return the entry of a started track
     * @exception Throws exception if fails
     */
    public abstract TrackEntry startTrack (String trackName, String trackURL) 
    throws TrackStoreException;

    /**
     * Create a track store entry using a track name, URL and a flag indicating
     * whether this is an in-progress track.
     */
    public abstract TrackEntry createTrackEntry(String trackName, String url, boolean inProgress);



    /**
     * Populate the UUID info for a recorded track.
     * 
     * @param uuidInfo
     */
    public abstract void populateUUIDInfoForRecordedTrack(
            String trackDate, RouteDb.SyncableUUIDInfo uuidInfo);

    /**
     * Get all day entries from a season directory
     * @return day entries
     * @throws TrackStoreException
     */
    public abstract Vector getDayEntries (String seasonName) 
    throws TrackStoreException;


    /**
     * saveTrackAnalysis and saveSegmentedTrack take the same arguments; isInProgress tells the
     * store whether the track is still being recorded.
     */
    public abstract void saveTrackAnalysis (TrackEntry trackEntry, Track track, 
            String startTime, String preamble, boolean isInProgress) 
            throws TrackStoreException;
    public abstract void saveSegmentedTrack (TrackEntry trackEntry, Track track, 
            String startTime, String preamble, boolean isInProgress) 
            throws TrackStoreException;
    public abstract void saveTrackNew (Track track, String trackName, TrackEntry trackEntry,
            boolean tailCall, int requestCode) throws TrackStoreException;

    /**
     * Interface with methods that must be implemented by a class representing
     * a single entry in the track store, which is usually a day.
     */
    public interface DayEntry {
        /**
         * Get the season name for this day
         * @return season name
         */
        public String getSeasonName ();

        /**
         * Get the name for this day. It is also the name of the directory.
         * @return name for this day
         */
        public String getName ();

        /**
         * Get the URL of this day
         * @return URL
         */
        public String getURL ();

        /**
         * Are we in the current season?
         * @return true if this is in the current season
         */
        public boolean inCurrentSeason ();

        /**
         * Is today's entry
         * @return true if this entry is for today
         */
        public boolean isTodaysEntry ();

        /**
         * Is the day summary complete in this entry
         */
        public boolean isDaySummaryComplete ();

        /**
         * No checked exception is declared here, unlike the load and save methods of this
         * interface.
         */
        public void reinitForDaySummary ();


        /**
         * Load this day's summary
         * @return summary of day's events
         * @throws TrackStoreException
         */
        public AnalysisSummary loadDaySummary () throws TrackStoreException;

        /**
         * Save a day summary into the track store
         * @param summary
         * @throws TrackStoreException
         */
        public void saveDaySummary (AnalysisSummary summary) 
        throws TrackStoreException;

        /**
         * Get all the track entries of this day
         * @return vector of track entries
         * @throws TrackStoreException
         */
        public Vector getTrackEntries () throws TrackStoreException;

        /**
         * Delete a track for this day
         * @throws TrackStoreException if fails
         */
        public void deleteTrack () throws TrackStoreException;
    };


    /**
     * Interface which must be implemented by any class providing track store
     * entry for a single track.
     * This is typically a track for a single run
     */
    public interface TrackEntry extends Exportable {
        public String getName ();
        public String getURL ();
        public String getRunFileUrl ();
        public boolean hasAlongRoutePois ();
        public boolean hasOnRoutePois ();
        public boolean hasAttributes ();
        public void setTrackExported(boolean exported);
        public boolean getTrackExported();

        /**
         * This overloads equals rather than overriding equals(Object), so Vector.contains, indexOf
         * and remove never call it; call it directly to compare entries.
         */
        public boolean equals (TrackEntry entry);
        public void setName (String name) throws TrackStoreException;
        public Vector getTrackSegmentEntries ()  throws TrackStoreException;
        public void serialize (EditableRoute route) throws IOException;
        /**
         * Throws TrackEmptyException, so callers must handle a track with nothing to write
         * separately from I/O failures.
         */
        public void serializeGpx(OutputStream out, Object caller)
        throws IOException, TrackEmptyException;
        /**
         * MaxCapacityExceededException is thrown when the stored route does not fit into an
         * EditableRoute.
         */
        public EditableRoute unserializeAsEditable()
        throws IOException, MaxCapacityExceededException;
        public void unserializeIntoEditable(EditableRoute track)
        throws IOException, MaxCapacityExceededException;
        public void deleteOldUniqueTracks ();
        public void deleteTrack () throws TrackStoreException;
        public String getFileName ();
        public PoiCollection loadAlongRoutePois(
        		int poiFileFormat) throws IOException;
        public PoiCollection loadOnRoutePois(
        		int poiFileFormat) throws IOException;
        /**
         * NumberFormatException is unchecked but declared so callers know a stored index that
         * fails to parse surfaces this way.
         */
        public IntVector loadOnRoutePoisIndex() 
        throws IOException, NumberFormatException;

        /**
         * The index vector is saved together with the collection it indexes; loadOnRoutePoisIndex
         * and loadOnRoutePois read them back separately.
         */
        public void saveOnRoutePOIs(
        		IntVector poiIndexes, PoiCollection pois) throws IOException;
        public void saveAlongRoutePOIs(
        		PoiCollection pois) throws IOException;

        public TrackAnalysisEntry loadCompleteAnalysisEntry ()
        throws TrackStoreException;
        public void initForReAnalysis () throws TrackStoreException;

        public TrackAnalysisEntry loadAnalysisEntry () throws TrackStoreException;
        public TrackAnalysisEntry loadAnalysisEntryFile (String entryName) 
        throws TrackStoreException;

        public SegmentAnalyzer loadSegmentAnalyzer (String entryName) 
        throws TrackStoreException;

        /**
         * The run-file loaders also throw VersionChangeException, which callers must handle apart
         * from storage failures.
         */
        public Vector loadRfile (String rFileName) 
        throws TrackStoreException, VersionChangeException;

        public Vector loadRunFile () 
        throws TrackStoreException, VersionChangeException;

        public Vector loadCompleteRunFile ()
        throws TrackStoreException, VersionChangeException;

        public boolean isTrackEntryInProgress ();
        public boolean isRunAnalysisComplete ();
    };

    /**
     * The TrackStoreEntry interface defines the methods implemented by a class
     * that represents a stored entry of a track.
     */
    public interface TrackStoreEntry {

        public boolean isTrackStoreEntryInProgress ();

        public void deleteTrack () throws TrackStoreException;

        /**
         * IllegalArgumentException is unchecked; it is declared so callers see that getName can
         * fail.
         */
        public String getName () throws IllegalArgumentException;

        public String getURL ();

        public void recreateUniqueTrack (
                boolean mergeAcrossSessions, int mergeWithTid)
                throws TrackStoreException;

        /**
         * With createIfNeeded true the unique track may be built when none is stored yet.
         */
        public EdgeUniqueTrack loadUniqueTrack(boolean createIfNeeded)
        throws TrackStoreException;

        /**
         * Loads into the caller's target instead of returning a new track, so several tracks can
         * be merged into one.
         */
        public void loadMergeUniqueTrack(EdgeUniqueTrack target,
                boolean edgePointsOnly, boolean mergeWaypoints)
        throws TrackStoreException;

        public Track loadTrack () throws TrackStoreException;

        public Track.TrackHeader loadTrackHeader () throws TrackStoreException;
    }
}
