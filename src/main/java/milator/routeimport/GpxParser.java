/*
 * Imports a GPX file, optionally gzip-compressed, into the route database by streaming it through
 * a SAX parser. parse opens the file and wraps it in a GZIPInputStream when needed. It then feeds
 * it to a fresh GpxHandler, whose callbacks build temporary tracks from trk and rte elements,
 * commit each track when its end tag arrives, and store collected waypoints in endDocument. The
 * handler keeps a stack of the object being built, so name, bicon and similar child elements apply
 * to the right owner. execute, also reached through run, parses and then reports the error flag,
 * the message and the committed entries to the listener unless cancel was called; a failed parse
 * or a cancel deletes temporary entries left half-built.
 */
package milator.routeimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.storage.TrackStore;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.Cancellable;
import milator.util.DateTimeUtil;
import milator.util.FileUtil;
import milator.util.IntVector;

public class GpxParser implements Cancellable, Runnable {
    /**
     * Whether the input is gunzipped before parsing; set from the file extension by the first
     * constructor, or given explicitly by the second.
     */
    private boolean _compressed;
    private FileImportListener _listener;
    /**
     * Set when the handler reports a parse error or any exception escapes parse; passed to the
     * listener.
     */
    private boolean _err = false;
    /**
     * Grows by each caught exception's text, so several failures in one run are concatenated.
     */
    private String _errMsg = "";
    private boolean _cancelled = false;
    private String _filePath;

    /**
     * Created anew on every parse call and set to null by cancel, so execute reads it only after
     * checking getCancelled.
     */
    private GpxHandler mHandler;

    private ParserOpts _opts;

    /**
     * Sync settings handed to the handler by reference, so setParserOpts must be called before
     * parse for them to take effect.
     */
    static class ParserOpts {
        boolean syncMode = false;
        /**
         * -1 means undefined; trkStartAction treats -1 like 0 and 1 separately, and any other
         * value skips the UUID lookup.
         */
        int syncType = -1;
        /**
         * When non-empty, replaces the UUID read from the file's uuid element in every sync
         * lookup.
         */
        String overridingUUID = null;
        
        void setParserOpts(boolean syncMode,
                           int syncType,
                           String overridingUUID) {
            this.syncMode = syncMode;
            this.syncType = syncType;
            this.overridingUUID = overridingUUID;
        }
    }
    
    /**
     * SAX callbacks that turn GPX elements into route-database entries; every callback returns at
     * once after cancel.
     */
    private static class GpxHandler extends DefaultHandler
    {
        /**
         * Track being filled between a trk or rte start and its end; non-null here means an
         * uncommitted temporary track that deleteTemps would remove.
         */
        TrackStore.TrackEntry mCurrentTrackEntry;
        GpsPosition mCurrentTrackPoint;
        private boolean _cancelled = false;
        Track mCurrentTrackSegment;
        /**
         * Only non-null between starting and committing a waypoint collection in endDocument, so
         * deleteTemps removes it just when that commit failed.
         */
        RouteDb.WayptCollectionEntry mCurrWayptCollectionEntry = null;
        /**
         * Most recently committed track, used by endDocument to attach waypoints when the file had
         * exactly one track.
         */
        TrackStore.TrackEntry mLastTrackEntry;
        /**
         * Cleared by error and fatalError; parse turns it into the outer error flag.
         */
        boolean mSuccess = true;
        String _viewName = null;
        /**
         * Text of the last non-empty uuid element; because trkStartAction reads it when a track
         * starts, the uuid element must come before trk to affect that track's lookup.
         */
        private String _uuid = null;
        
        /**
         * Holds the owner of nested elements: a TrackEntry, a GpsPosition, a Poi or the
         * waypoint-collection sentinel string. nameEndAction and biconEndAction look only at the
         * top.
         */
        private Stack mStack = null;
            
        /**
         * Counts every trk and rte start, including ones that found a track already open, so
         * endDocument can tell single-track files apart.
         */
        private int mNumTracks = 0;

        /**
         * Number of points added to the current track; the latest point's index is this minus one.
         */
        private int mNumGpsPoints = 0;
        /**
         * Sorted point indices of named track points, kept parallel to mOnRoutePois by inserting
         * both at the same position.
         */
        private IntVector mPoiIndicesInLatLon = null;
        private PoiCollection mOnRoutePois = null;
            
        /**
         * Text of the current element, emptied at every start tag so that at an end tag it holds
         * only the text received since the last start tag.
         */
        StringBuffer mStringAccumulator;
            
        /**
         * Whether the current segment's start time has been taken from its first timed point;
         * reset for each segment.
         */
        boolean _currentTrackSegmentStartTimeSet;
        long _currentTrackSegmentStartTime;
            
        Poi mCurrentWayPoint;
            
        PoiCollection mWayPoints;
            
        /**
         * Scratch arrays reused by every parse call so that no new arrays are allocated per point;
         * this makes one handler unusable from two threads at once.
         */
        float[] _2floatTmp;
        double[] _2doubleTmp;

        private ParserOpts _parserOpts;

        /**
         * TrackEntry and WayptCollectionEntry objects in the order they were committed, later
         * given to the listener.
         */
        private ArrayList<Object> _importedEntryV;
            
        public GpxHandler () {
            mStringAccumulator = new StringBuffer();
            mCurrentWayPoint = null;
            mWayPoints = PoiDb.createPoiCollection();
                
            _2floatTmp = new float[2];
            _2doubleTmp = new double[2];
                
            _cancelled = false;
            _viewName = null;

            _parserOpts = new ParserOpts();

            mStack = new Stack();

            _importedEntryV = new ArrayList<Object>();
        }

        public void setViewName (String viewName) {
            _viewName = viewName;
        }

        private boolean ignoreCallbacks () {
            return _cancelled;
        }
            
        /**
         * Creates a waypoint only when lon and lat parse; its default name uses the collection
         * size before adding, so the first waypoint is "waypt_0" until a name element replaces it.
         */
        private void wptStartAction(Attributes attributes) {
                
            if (handleLocation(_2doubleTmp, attributes)) {
                mCurrentWayPoint = mWayPoints.makePoi(0.0f,
                                                      0.0f,
                                                      Float.NaN,
                                                      1,
                                                      -1 /* defaultIconIndex */);
                mCurrentWayPoint.setLonLat((float)_2doubleTmp[0],
                                           (float)_2doubleTmp[1]);
                    
                String poiName = "waypt_" + mWayPoints.getSize();
                mCurrentWayPoint.setName (poiName);
                mWayPoints.addPoi(mCurrentWayPoint);
                    
                // Pushed only on success, which is why wptEndAction pops only when
                // mCurrentWayPoint is set.
                mStack.push(mCurrentWayPoint);
            }
        }


        /**
         * Marks a named track point as a POI along the route. Example: naming the third point of
         * the track gives index 2; addElementSorted returns where 2 landed, and the Poi goes to
         * that same position so the two lists stay aligned.
         */
        private void addOnRoutePoi (GpsPosition gpsPos,
                                    String poiName) {
            float lon = (float)gpsPos.longitude;
            float lat = (float)gpsPos.latitude;
            int poiLatLonIndex = mNumGpsPoints - 1;
            int sortedInsertIndex = mPoiIndicesInLatLon.addElementSorted(poiLatLonIndex);

            Poi poi = mOnRoutePois.makePoi(lat, lon, Float.NaN, 0, -1);

            poi.setName(poiName);
            mOnRoutePois.insertPoiAt(poi, sortedInsertIndex);
        }

        /**
         * A non-empty overriding UUID wins; otherwise the UUID from the file is used, which may
         * still be null.
         */
        private String getUUIDToUse () {
            String uuid = _parserOpts.overridingUUID;
            if (uuid != null && !uuid.equals(""))
                return uuid;
            else
                return _uuid;
        }
            
        /**
         * Opens a temporary track unless one is already open, so nested or repeated trk starts
         * reuse the open track and only raise the count.
         */
        private void trkStartAction(Attributes attributes)
            throws RouteDb.RouteDbException {
            if (mCurrentTrackEntry == null) {
                RouteDb routeDb = RouteDb.getInstance();

                boolean useDefaultUUID = true;
                String overridingUUID = null;
                // In sync mode the UUID is looked up in the route database under a code. Code 1
                // supplies the target UUID directly. For -1 or 0, code 0 is tried first, and only
                // a valid record with a URL turns off the default UUID; otherwise the code-1
                // lookup result is used with the default flag left on.
                if (_parserOpts.syncMode) {
                    String uuid = getUUIDToUse();
                    if (uuid != null && !uuid.equals("")) {
                        RouteDb.SyncableUUIDInfo uuidExistsInfo;
                        int syncType = _parserOpts.syncType;

                        if (syncType == 1) {
                            uuidExistsInfo = routeDb.getUUIDExists
                                (uuid, 1);
                            overridingUUID = uuidExistsInfo.url;
                        }
                        else if (syncType == -1
                            ||
                                 syncType == 0) {
                            uuidExistsInfo = routeDb.getUUIDExists
                                (uuid, 0);
                            overridingUUID = uuidExistsInfo.url;

                            if (uuidExistsInfo.uuidIsValid && overridingUUID != null) {
                                useDefaultUUID = false;
                            }
                            else {
                                /* fall back to the record with code 1 */
                                uuidExistsInfo = routeDb.getUUIDExists
                                    (uuid, 1);
                                overridingUUID = uuidExistsInfo.url;
                            }
                        }
                    }
                }

                // Starts the track under the file-derived view name and resets the per-track point
                // count and the POI lists that trkEndAction commits with it.
                mCurrentTrackEntry = routeDb.startTempTrack
                    (_viewName, useDefaultUUID, overridingUUID);
                mNumGpsPoints = 0;
                mPoiIndicesInLatLon = new IntVector();
                mOnRoutePois = PoiDb.createPoiCollection();

                mStack.push(mCurrentTrackEntry);
            }
            mNumTracks++;
        }
            
            
        /**
         * Starts a fresh segment and clears its start time, so the next timed point becomes time
         * zero for this segment.
         */
        private void trksegStartAction(Attributes attributes)
        {
            mCurrentTrackSegment = new Track();
            _currentTrackSegmentStartTimeSet = false;
            _currentTrackSegmentStartTime = 0;
        }
            
            
        private void trkptStartAction(Attributes attributes)
        {
            // Points outside a segment, or with lon or lat that do not parse, are skipped and not
            // pushed.
            if (mCurrentTrackSegment != null &&
                handleLocation(_2doubleTmp, attributes))
            {
                mCurrentTrackPoint = new GpsPosition();

                mCurrentTrackPoint.setLonLat (_2doubleTmp[0],
                                              _2doubleTmp[1]);
                    
                mCurrentTrackSegment.addPosition(mCurrentTrackPoint);
                mNumGpsPoints ++;

                mStack.push(mCurrentTrackPoint);
            }
        }
            
        /**
         * Pushes a fixed sentinel string, recognised by identity in nameEndAction, so that a name
         * inside the collection names the collection.
         */
        private void wptcollectionStartAction (Attributes attribs) {
            mStack.push(mWayptCollectionStackObj);
        }

        private String mWayptCollectionStackObj = "dummy";
        private String mWayptCollectionName = null;
        @Override
        public void startElement(String uri,
                                 String localName,
                                 String qName,
                                 Attributes attributes)
            throws SAXException
        {
            // After cancel all further events are ignored, so nothing new is written to the
            // database.
            if (ignoreCallbacks())
                return;
            try
                {
                    if (NODE_WAYPOINT.equals(localName))
                        wptStartAction(attributes);
                    else if ( NODE_WAYPOINTCOLLECTION.equals( localName ) ) {
                        wptcollectionStartAction(attributes);
                    }
                    else if (NODE_TRACK.equals(localName))
                        trkStartAction(attributes);
                    else if (NODE_TRACK_SEGMENT.equals(localName))
                        trksegStartAction(attributes);
                    else if (NODE_TRACK_POINT.equals(localName))
                        trkptStartAction(attributes);
                    else if (NODE_ROUTE.equals(localName)) {
                        // A route is handled as a track holding a single segment; endElement
                        // closes them in the reverse order.
                        trkStartAction(attributes);
                        trksegStartAction(attributes);
                    }
                    else if (NODE_ROUTE_POINT.equals(localName))
                        trkptStartAction(attributes);
                }
            catch (Exception e)
                {
                    // Any failure, including a database exception, aborts parsing as a
                    // SAXException, which parse catches and records as an error.
                    throw new SAXException(e.toString());
                }finally {
                    // Clearing here, even after a failure, means text before a child element does
                    // not leak into the child's value.
                    mStringAccumulator.setLength(0);
                }
        }
            
        // collects the text content of the current element
        @Override
        public void characters(char[] ch,
                               int start,
                               int length)
            throws SAXException
        {
            if (ignoreCallbacks())
                return;
            mStringAccumulator.append(ch, start, length);
        }
            
        /**
         * Commits the open track together with its on-route POIs and records it as imported; the
         * state is reset even when no track was open, so a stray end tag is harmless.
         */
        private void trkEndAction()
            throws RouteDb.RouteDbException
        {
            if (mCurrentTrackEntry != null) { 
                RouteDb routeDb = RouteDb.getInstance();
                routeDb.commitTempTrack(mCurrentTrackEntry,
                                        mPoiIndicesInLatLon,
                                        mOnRoutePois,
                                        null);

                _importedEntryV.add(mCurrentTrackEntry);
                
                mLastTrackEntry = mCurrentTrackEntry;

                mStack.pop();
            }
            mCurrentTrackEntry = null;
            mNumGpsPoints = 0;

        }
            
        /**
         * Writes the finished segment into the open temporary track; a segment with no open track
         * is discarded.
         */
        private void trksegEndAction()
            throws RouteDb.RouteDbException
        {
            if (mCurrentTrackEntry != null && mCurrentTrackSegment != null) {
                RouteDb routeDb = RouteDb.getInstance();
                routeDb.saveTempTrack(mCurrentTrackEntry,
                                      mCurrentTrackSegment);
            }
            mCurrentTrackSegment = null;
            _currentTrackSegmentStartTimeSet = false;
            _currentTrackSegmentStartTime = 0;
        }
            
        /**
         * Pops only when trkptStartAction pushed a point, keeping the stack balanced for points
         * with bad coordinates.
         */
        private void trkptEndAction ()
        {
            if (mCurrentTrackPoint != null)
                mStack.pop();
                
            mCurrentTrackPoint = null;
        }

        private void wptEndAction ()
        {
            if (mCurrentWayPoint != null)
                mStack.pop();
            mCurrentWayPoint = null;
        }

        /**
         * Sets the icon only when the innermost owner is a waypoint; icon text elsewhere is
         * ignored.
         */
        private void biconEndAction ()
        {
            if (!mStack.empty()) {
                Object o = mStack.peek();
                if (o instanceof Poi) {
                    String iconName = mStringAccumulator.toString();
                    if (iconName != null && !iconName.equals("")) {
                        ((Poi)o).setIconName(iconName);
                    }
                }
            }
        }

        private void uuidEndAction () {
            String uuid = mStringAccumulator.toString();
            if (uuid != null && !uuid.equals("")) {
                _uuid = uuid;
            }
        }

        /**
         * Applies a name to the innermost owner: on a track point it creates an on-route POI, on a
         * track it renames the entry if it has attributes, on a waypoint it replaces the default
         * name, and inside a waypoint collection it records the collection name.
         */
        private void nameEndAction ()
        {
            if (!mStack.empty()) {
                Object o = mStack.peek();
                if (o instanceof GpsPosition) {
                    /* a poi */
                    String poiName = mStringAccumulator.toString();
                    if (poiName != null && !poiName.equals("")) {
                        addOnRoutePoi ((GpsPosition)o, poiName);
                    }
                }
                else if (o instanceof TrackStore.TrackEntry) {
                    String trackName = mStringAccumulator.toString();
                    if (trackName != null && !trackName.equals("")) {
                        TrackStore.TrackEntry trackEntry = (TrackStore.TrackEntry)o;
                        try {
                            if (trackEntry.hasAttributes()) {
                                trackEntry.setName(trackName);
                            }
                        }catch(Exception e){
                            
                        }
                    }
                }
                else if (o instanceof Poi) {
                    String wayPointName = mStringAccumulator.toString();
                    if (wayPointName != null && !wayPointName.equals("")) {
                        ((Poi)o).setName (wayPointName);
                    }
                }
                else if (o == mWayptCollectionStackObj) {
                    String wayptCollectionName = mStringAccumulator.toString();
                    if (wayptCollectionName != null && !wayptCollectionName.equals("")) {
                        mWayptCollectionName = wayptCollectionName;
                    }
                }
            }
        }

        /**
         * Pops unconditionally, matching the unconditional push at the collection's start.
         */
        private void wptcollectionEndAction () {
            mStack.pop();
        }

        @Override
        public void endElement(String uri,
                               String localName,
                               String qName)
            throws SAXException
        {
            if (ignoreCallbacks())
                return;
            try
                {
                    if (NODE_WAYPOINT.equals(localName))
                        wptEndAction();
                    else if (NODE_WAYPOINTCOLLECTION.equals(localName)) {
                        wptcollectionEndAction();
                    }
                    else if (NODE_TRACK.equals(localName))
                        trkEndAction();
                    else if (NODE_TRACK_SEGMENT.equals(localName))
                        trksegEndAction();
                    else if (NODE_TRACK_POINT.equals(localName))
                        trkptEndAction();
                    else if (NODE_ROUTE.equals(localName)) {
                        trksegEndAction();
                        trkEndAction();
                    }
                    else if (NODE_ROUTE_POINT.equals(localName))
                        trkptEndAction();
                    else if (NODE_NAME.equals(localName))
                        nameEndAction();
                    else if (NODE_ICON .equals(localName))
                        biconEndAction();
                    else if (NODE_UUID.equals(localName))
                        uuidEndAction();
                    else if (NODE_TIME.equals(localName))
                        {
                            if (mCurrentTrackPoint != null)
                                {
                                    // The first timed point in a segment sets the segment's start
                                    // time; every point stores its absolute distance from that
                                    // start. Example: stamps 1000 then 1600 in the units
                                    // DateTimeUtil returns give offsets 0 and 600.
                                    long timeStamp = DateTimeUtil.parseUniversalDateStamp
                                        (mStringAccumulator.toString());

                                    if (!_currentTrackSegmentStartTimeSet)
                                        {
                                            mCurrentTrackSegment.setStartTime(timeStamp);
                                            _currentTrackSegmentStartTimeSet = true;
                                            _currentTrackSegmentStartTime = timeStamp;
                                        }

                                    int timeOffset = (int) Math.abs (timeStamp - _currentTrackSegmentStartTime);

                                    mCurrentTrackPoint.setTimeOffset(timeOffset);
                                }
                        }
                    else if (NODE_ELEVATION.equals(localName))
                        {
                            // Elevation goes to the current track point if there is one, otherwise
                            // to the current waypoint.
                            if (mCurrentTrackPoint != null)
                                {
                                    boolean parsedAltitude =
                                        parseFloat(_2floatTmp, mStringAccumulator.toString());

                                    if (parsedAltitude)
                                        mCurrentTrackPoint.setAltitude(_2floatTmp[0]);
                                }
                            else if (mCurrentWayPoint != null)
                                {
                                    boolean parsedElevation =
                                        parseFloat(_2floatTmp, mStringAccumulator.toString());

                                    if (parsedElevation)
                                        mCurrentWayPoint.setAltitude(_2floatTmp[0]);
                                }
                        }
                    else if (NODE_DESCRIPTION.equals(localName)) {
                        /* not handled */
                    }
                    else if (NODE_SPEED.equals(localName))
                        {
                            // Speed is stored only for track and route points; speed on a waypoint
                            // is ignored.
                            if (mCurrentTrackPoint != null)
                                {
                                    boolean parsedSpeed = parseFloat(_2floatTmp,
                                                                     mStringAccumulator.toString());
                                    if (parsedSpeed)
                                        mCurrentTrackPoint.setSpeed(_2floatTmp[0]);
                                }
                        }
                }
            catch (Exception e)
                {
                    throw new SAXException(e.toString());
                }
        }

        /**
         * Only records the failure; the outer parse reads it through getSuccess after the parser
         * returns.
         */
        @Override
        public void error(SAXParseException e) 
            throws SAXException
        {
            mSuccess = false;

            if (ignoreCallbacks())
                return;            
        }

        @Override
        public void fatalError(SAXParseException e) 
            throws SAXException
        {
            mSuccess = false;

            if (ignoreCallbacks())
                return;
        }
            
        @Override
        public void endDocument()
            throws SAXException
        {    
            if (ignoreCallbacks()) {
                return;
            }

            try {
                // Waypoints are stored only here, after the whole file is read. With exactly one
                // committed track they become that track's along-route POIs; otherwise they become
                // a separate waypoint collection.
                if (mWayPoints != null
                    &&
                    mWayPoints.getSize() > 0) { 
                    if (mNumTracks == 1 && mLastTrackEntry != null) {
                        mLastTrackEntry.saveAlongRoutePOIs(mWayPoints);
                    }
                    else {
                        RouteDb routeDb = RouteDb.getInstance();
                        String wayptCollectionName;
                        if (mWayptCollectionName != null && !mWayptCollectionName.equals("")) {
                            wayptCollectionName = mWayptCollectionName;
                            // Example: outside sync mode a collection named "Default Way Points"
                            // is stored as "Default Way Points - Imported"; a missing or empty
                            // name falls back to the file-derived view name.
                            if (wayptCollectionName.equals("Default Way Points")) {
                                wayptCollectionName += " - Imported";
                            }
                        }
                        else {
                            wayptCollectionName = _viewName;
                        }

                        String foreignUUID = null;
                        // In sync mode a valid code-2 record with a URL makes the collection reuse
                        // the file's UUID and keep its plain name, without the suffix added above.
                        if (_parserOpts.syncMode) {
                            String uuid = getUUIDToUse();
                            if (uuid != null && !uuid.equals("")) {
                                RouteDb.SyncableUUIDInfo uuidExistsInfo = routeDb.getUUIDExists
                                    (uuid, 2);
                                if (uuidExistsInfo.uuidIsValid && uuidExistsInfo.url != null) {
                                    foreignUUID = uuid;
                                    if (mWayptCollectionName != null && !mWayptCollectionName.equals("")) {
                                        wayptCollectionName = mWayptCollectionName;
                                    }
                                    else {
                                        wayptCollectionName = _viewName;
                                    }
                                }
                            }
                        }

                        String wayptCollectionUUID = foreignUUID;

                        mCurrWayptCollectionEntry = routeDb.startTempWayPointCollection (wayptCollectionName, wayptCollectionUUID);
                        routeDb.commitWayPointCollection(mCurrWayptCollectionEntry,
                                                         mWayPoints);
                        _importedEntryV.add (mCurrWayptCollectionEntry);
                        // Cleared right after committing so that deleteTemps does not delete a
                        // collection that was saved successfully.
                        mCurrWayptCollectionEntry = null;
                    }
                }
            }
            catch (Exception e) {
                throw new SAXException(e.toString());
            }
        }

        /**
         * Sets the flag first so no callback adds entries while the temporaries are being removed.
         */
        public void cancel () {
            _cancelled = true;

            deleteTemps();
        }

        /**
         * Removes the uncommitted collection and track, each in its own try, so a failure on one
         * still lets the other be attempted.
         */
        public void deleteTemps () {
            try {
                if (mCurrWayptCollectionEntry != null) {
                    RouteDb.getInstance().deleteWayPointCollection(mCurrWayptCollectionEntry);
                    mCurrWayptCollectionEntry = null;
                }
            }
            catch (Exception e){
            }

            try {
                if (mCurrentTrackEntry != null) {
                    RouteDb.getInstance().deleteTrack(mCurrentTrackEntry);
                    mCurrentTrackEntry = null;
                }
            }
            catch (Exception e) {
            }
        }
        
        /**
         * Writes lon into index 0 and lat into index 1 and reports whether both attributes parsed
         * as numbers.
         */
        private boolean handleLocation(double[] lonLat,
                                       Attributes attr)
        {
            try
                {
                    double longitude = Double.parseDouble(attr.getValue(ATTR_LONGITUDE));
                    double latitude = Double.parseDouble(attr.getValue(ATTR_LATITUDE));

                    lonLat[0] = longitude;
                    lonLat[1] = latitude;

                    return true;
                }catch (NumberFormatException nfe){
                return false;
            }
        }
            
        /**
         * Text that is not a number leaves NaN in value[0].
         */
        private boolean parseFloat (float[] value, String stringValue) {
            boolean ret = true;
            try {
                value[0] = Float.parseFloat (stringValue);
            }
            catch (NumberFormatException nfe) {
                value[0] = Float.NaN;
            }
            return ret;
        }

        boolean getSuccess () {
            return mSuccess;
        }

        void setParserOpts (ParserOpts opts) {
            _parserOpts = opts;
        }

        ArrayList<Object> getImportedEntryV () {
            return _importedEntryV;
        }
    }


    /**
     * Compared against localName, which the namespace-aware factory fills, so elements match
     * whatever prefix or namespace the file uses.
     */
    private static final String NODE_TRACK = "trk";
    private static final String NODE_TRACK_SEGMENT = "trkseg";
    private static final String NODE_TRACK_POINT = "trkpt";
    private static final String NODE_WAYPOINT = "wpt";
    private static final String NODE_ROUTE = "rte";
    private static final String NODE_ROUTE_POINT = "rtept";

    private static final String NODE_WAYPOINTCOLLECTION = "wptcollection"; /* milator specific */
    private static final String NODE_TIME = "time";
    private static final String NODE_ELEVATION = "ele";
    private static final String NODE_DESCRIPTION = "desc";
    private static final String NODE_SPEED = "speed";
    private static final String NODE_NAME = "name";
    private static final String NODE_UUID = "uuid"; /* milator specific */
    private static final String NODE_ICON = "bicon"; /* milator specific */

    private static final String ATTR_LATITUDE = "lat";
    private static final String ATTR_LONGITUDE = "lon";

    private static final String GPX_EXTENSION = ".gpx";
    private static final String RECOMMENED_COMPRESSED_GPX_EXTENSION = ".gpxgz";

    /**
     * Shared by every parser instance; each parse asks it for a new SAXParser.
     */
    private static SAXParserFactory sParserFactory = SAXParserFactory.newInstance();
    
    static {
        // Namespace awareness is needed for the localName checks in the handler.
        sParserFactory.setNamespaceAware(true);

        /* do not resolve external entities */
        String[] disabledFeatures = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
        };
        // Turns off loading of external general and parameter entities; a parser that rejects a
        // feature name leaves that feature as it was.
        for (int i = 0; i < disabledFeatures.length; ++i) {
            try {
                sParserFactory.setFeature(disabledFeatures[i], false);
            }
            catch (Exception e) {
            }
        }
    }
    
    public GpxParser (String filePath, FileImportListener listener) {
        _filePath = filePath;
        _listener = listener;
        _cancelled = false;
        _err = false;
        _errMsg = "";

        // Infers compression from the extension, for example "route.gpx.gz" counts as compressed.
        _compressed = isCompressedGpxFile(filePath);

        _opts = new ParserOpts();
    }

    public GpxParser (String filePath, FileImportListener listener, boolean compressed) {
        this(filePath, listener);

        // Replaces the extension-based guess, for files whose name does not show their format.
        _compressed = compressed;
    }

    /**
     * Stores the options that the next parse passes to its handler.
     */
    public void setParserOpts (boolean syncMode,
                               int syncType, // -1 is undefined
                               String overridingUUID) {
        _opts.setParserOpts(syncMode,
                            syncType,
                            overridingUUID);
    }

    public void parse() {
        
        SAXParser parser;
        GZIPInputStream decompressor = null;
        InputStream fileStream = null;
        try {
            parser = sParserFactory.newSAXParser();
            // A new handler per call starts with an empty stack, counters and imported list.
            mHandler = new GpxHandler();
            mHandler.setParserOpts(_opts);

            File f = new File (_filePath);

            fileStream = new FileInputStream(_filePath);
            InputStream inputStream = fileStream;

            if (_compressed) {
                decompressor = new GZIPInputStream( fileStream );
                inputStream = decompressor;
            }

            // The track and collection default name comes from the file name after FileUtil makes
            // it filesystem-safe.
            String trackName = FileUtil.makeFilesystemSafe (FileUtil.getFileNameFromUrl(_filePath));
                
            mHandler.setViewName(trackName);
            
            // Blocks until the document ends or parsing fails; committed entries stay in the
            // database even when a later element fails.
            parser.parse(inputStream, mHandler);

            // Catches errors reported through the handler's error callbacks that did not end in an
            // exception.
            _err = !mHandler.getSuccess();
        }
        catch (Exception e) {
            _err = true;
            _errMsg += e.toString();
        } finally {
            // The decompressor is closed before the raw file stream it wraps; close failures are
            // ignored.
            if (decompressor != null) {
                try {
                    decompressor.close();
                } catch (Exception e) {
                }
            }

            if (fileStream != null) {
                try {
                    fileStream.close ();
                }
                catch (Exception e) {
                }
            }

            // After a failure, tracks or collections that were started but not committed are
            // deleted; entries already committed remain and are listed by the handler.
            if (_err && mHandler != null) {
                try {
                    mHandler.deleteTemps();
                }
                catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void cancel () {
        _cancelled = true;
        try {
            if (mHandler != null) {
                mHandler.cancel();
            }
            mHandler = null;
        }
        catch (Exception e) {
        }
    }

    public boolean getCancelled() {
        return _cancelled;
    }

    /**
     * The parsing step of execute, run on the calling thread.
     */
    public void executeBody () 
    {
        parse();
    }

    /**
     * Reports the outcome to the listener exactly once unless cancelled; if an exception escapes,
     * the listener may receive a null entry list.
     */
    public void execute () {
        ArrayList<Object> importedEntryV = null;
        try {
            executeBody();
            if (!getCancelled()) {
                importedEntryV = mHandler.getImportedEntryV();
                _listener.fileImported (_err, _errMsg, importedEntryV);
            }
        }
        catch (Exception e) {
            if (!getCancelled()) {
                _err = true;
                _errMsg += e.toString();
                _listener.fileImported (_err, _errMsg, importedEntryV);
            }
        }
    }

    @Override
    public void run () {
        execute();
    }

    /**
     * Case-insensitive; true for ".gpx" or any compressed GPX extension.
     */
    public static boolean isGpxFile (String filePath) {
        filePath = filePath.toLowerCase();
        return (filePath.endsWith(GPX_EXTENSION)
                ||
                isCompressedGpxFile(filePath));
    }

    /**
     * Example: "Trip.GPX.GZ" lowercased ends with ".gpx.gz", so it counts as compressed.
     */
    public static boolean isCompressedGpxFile (String filePath) {
        String [] compressedGpxExtensionsToCheck = {
            ".gpx.gz",
            ".gpxgz",
            ".gxz",
        };

        filePath = filePath.toLowerCase();

        for (int i = 0; i< compressedGpxExtensionsToCheck.length; ++i) {
            if (filePath.endsWith(compressedGpxExtensionsToCheck[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gives ".gpxgz" for compressed output and ".gpx" otherwise; both are accepted by isGpxFile.
     */
    public static String getRecommendedExtension (boolean compressed) {
        return (compressed ? RECOMMENED_COMPRESSED_GPX_EXTENSION : GPX_EXTENSION);
    }
}
