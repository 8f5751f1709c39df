/*
 * Imports a KML or KMZ route file into the route database and reports what it created to a
 * FileImportListener. execute runs executeBody, which for a .kmz first runs a KmlUnarchiver into a
 * temp directory on the same thread; its unarchiveResults callback either points _fileToParse at
 * the extracted .kml or sets the error. parse then streams the file, gunzipping it when the path
 * ends in ".gz", through a KmlHandler that turns LineString placemarks into committed tracks and
 * Point placemarks into waypoints. Unless cancel was called, the listener then gets the error
 * flag, the message and the imported entries, and the temp directory is deleted.
 */
package milator.routeimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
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
import milator.storage.TrackStoreException;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.Cancellable;
import milator.util.FileUtil;

public class KmlParser implements Cancellable, Runnable, KmlUnarchiveListener {

  public static final String KML_EXTENSION = ".kml";
  public static final String KMZ_EXTENSION = ".kmz";

  /**
   * Placemark geometry kind, set by a Point or LineString start tag; it decides what the next
   * coordinates text is parsed into.
   */
  private static final int PLACEMARK_TYPE_UNKNOWN = -1;
  private static final int PLACEMARK_TYPE_POINT = 0;
  private static final int PLACEMARK_TYPE_LINESTRING = 1;

  /**
   * Compared against SAX local names, so a namespace prefix on the tag does not affect matching.
   */
  private static final String NODE_PLACEMARK = "Placemark";
  private static final String NODE_NAME = "name";
  private static final String NODE_POINT = "Point";
  private static final String NODE_LINESTRING = "LineString";
  private static final String NODE_COORDINATES = "coordinates";

  private static final String NS_KML_2 = "http://earth.google.com/kml/2.";

  /**
   * _filePath is the path given by the caller; _fileToParse is the path actually parsed: the same
   * for .kml, the extracted .kml for .kmz, and "" after an unarchive error.
   */
  private String _filePath;
  private String _fileToParse;
  private FileImportListener _listener;
  private boolean _cancelled;
  private boolean _err;
  /**
   * Exception text is appended here with +=, so an earlier message is kept rather than replaced.
   */
  private String _errMsg;
  private KmlHandler mHandler;
  private KmlUnarchiver _kua;
  private boolean _compressed;

  /**
   * Shared by all instances and configured once in the static block; every parse call asks it for
   * a new SAXParser.
   */
  private static SAXParserFactory sParserFactory = SAXParserFactory.newInstance();

  static {
    // Namespace awareness makes SAX pass the local name as lName, which the handler matches
    // against the NODE_ constants.
    sParserFactory.setNamespaceAware(true);
    // Imported files must not pull in external entities or DTDs
    try {
      // Each feature is set in its own try, so a parser that rejects one feature still gets the
      // others.
      sParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    } catch (Exception e) {}
    try {
      sParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (Exception e) {}
    try {
      sParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (Exception e) {}
  }


  /**
   * @param filePath         Path to the .kml or .kmz file
   */
  public KmlParser (String filePath, FileImportListener listener) {
    _filePath = filePath;
    _fileToParse = filePath;
    _listener = listener;
	_cancelled = false;
	_err = false;
	_errMsg = "";
	_kua = null;
	_compressed = false;

    // Determine the file is compressed
    if (filePath.endsWith(".gz")) {
      // The check is case-sensitive, so "route.kml.GZ" is read as plain XML.
      _compressed = true;
    }
  }


  /**
   * Parses one file with a fresh KmlHandler, so no placemark state carries over from an earlier
   * call. _err ends up true when any step throws or when the handler saw an error or fatalError
   * callback.
   */
  public void parse(String kmlFilePath) {
    SAXParser parser;
    GZIPInputStream gzipInputStream = null;
    InputStream inputStream = null;

    try {
      parser = sParserFactory.newSAXParser();
      mHandler = new KmlHandler();


      File kmlFile = new File(kmlFilePath);

      inputStream = new FileInputStream(kmlFile);
      // Gzip wrapping is chosen from the constructor's path, not from kmlFilePath.
      if (_compressed) {
        InputStream gsin = inputStream;
        gzipInputStream = new GZIPInputStream(gsin);
        inputStream = gzipInputStream;
      }
      String fName = FileUtil.getFileNameFromUrl(kmlFilePath);
      // The file name, made filesystem safe, becomes the view name for every track and waypoint
      // collection this parse creates.
      String viewName = FileUtil.makeFilesystemSafe(fName);
      mHandler.setViewName(viewName);
      parser.parse(inputStream, mHandler);
      _err = !mHandler.getSuccess();
    } catch (Exception e) {
      _err = true;
      _errMsg += e.toString();
    } finally {
      // When compressed, inputStream refers to the same gzip stream, so the second close repeats
      // the first. If the GZIPInputStream constructor threw, gzipInputStream is still null and the
      // plain file stream is closed by the second block.
      if (gzipInputStream != null) {
        try {
          gzipInputStream.close();
          gzipInputStream = null;
        } catch (Exception ee) { }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
          inputStream = null;
        } catch (Exception ee) { }
      }
      // On failure the handler removes the waypoint collection and the open track it started;
      // tracks committed at earlier Placemark ends are not touched here.
      if (_err && (mHandler != null)) {
        try {
          mHandler.deleteTemps();
        } catch (Exception e) {}
      }
    }
  }

  /**
   * Sets the flag execute checks before notifying the listener, makes the handler ignore further
   * SAX callbacks and delete its temps, and stops the unarchiver. Every step swallows exceptions,
   * so cancel does not throw to its caller.
   */
  public void cancel() {
    _cancelled = true;
    try {
      if (mHandler != null) {
        mHandler.cancel();
      }
      mHandler = null;
    } catch (Exception e) {}
    try {
      if (_kua != null) {
        _kua.cancel();
      }
      _kua = null;
    } catch (Exception e) {}
  }

  public boolean getCancelled() { return _cancelled; }

  // KmlUnarchiveListener methods


  public void unarchiveResults (String kmlFileUrl, boolean err, String errMsg) {
    if (err) {
      _err = err;
      _errMsg = errMsg;
      _fileToParse = "";
    } else {
      _fileToParse = kmlFileUrl;
    }
  }


  // Runnable methods

  public void executeBody() {
    // Non-null only for .kmz input; the finally block uses it to remove the extracted files once
    // parsing is done.
    String uncompressedDirUrl = null;
    try {
      _fileToParse = _filePath;
      // The extension test lowercases the path, so ".KMZ" also goes through unarchiving.
      if (_filePath.toLowerCase().endsWith(KmlParser.KMZ_EXTENSION)) {
        uncompressedDirUrl = RouteDb.getInstance().getTempDirUrlForUnarchive();
        _kua = new KmlUnarchiver(this, uncompressedDirUrl, _filePath);
        _kua.execute();
      }
      // Skipped when unarchiving failed or the import was cancelled.
      if (!_err && !getCancelled()) {
        parse(_fileToParse);
      }
    } finally {
      if (uncompressedDirUrl != null) {
        try {
          FileUtil.deleteFolder(uncompressedDirUrl);
        } catch (Exception e) {
          // do nothing
        }
      }
    }
  }


  /**
   * Reports the result to the listener unless the import was cancelled; an exception escaping
   * executeBody is appended to the message and reported as an error.
   */
  public void execute() {
    ArrayList entryV = null;
    try {
      executeBody();
	  if (!getCancelled()) {
        // No handler exists when unarchiving failed before parsing
        if (mHandler != null) {
          entryV = mHandler.getImportedEntryV();
        }
		_listener.fileImported(_err, _errMsg, entryV);
	  }
    } catch (Exception e) {
      if (!getCancelled()) {
		_err = true;
        _errMsg += e.toString();
		_listener.fileImported(_err, _errMsg, entryV);
      }
    }
  }

  public void run() {
    execute();
  }

  /**
   * Case-insensitive, unlike the ".gz" check elsewhere in this class.
   */
  public static boolean isKmlFile (String filePath) {
    // For example, "Trip.KMZ" lowercases to "trip.kmz" and returns true.
    String fpLc = filePath.toLowerCase();
    return (fpLc.endsWith(KML_EXTENSION) || fpLc.endsWith(KMZ_EXTENSION));
  }

  /**
   * SAX callback handler holding the state of the placemark being read. Start tags set the
   * geometry kind, end tags of name and coordinates feed text into it, and the Placemark end tag
   * saves the result and resets the state.
   */
  private static class KmlHandler extends DefaultHandler {

    private boolean _cancelled;
    /**
     * Created only in endDocument; kept so deleteTemps can remove it after a failure.
     */
    RouteDb.WayptCollectionEntry mCurrWayptCollectionEntry = null;
    /**
     * Cleared by error or fatalError and read through getSuccess after parsing.
     */
    boolean mSuccess = true;
    String _viewName = null;
    /**
     * Counts tracks committed so far; endDocument uses it to decide where the waypoints go.
     */
    private int mNumTracks = 0;
    /**
     * Emptied at every start tag, so at an end tag it holds only text read since the latest start
     * tag, which for name and coordinates is the element's own text.
     */
    StringBuffer mStringAccumulator = new StringBuffer();
    /**
     * mCurrentTrackEntry is opened at the first LineString of a placemark and reset at the
     * Placemark end, so it is non-null only while a track is uncommitted.
     */
    Track mCurrentTrackSegment; TrackStore.TrackEntry mCurrentTrackEntry;
    long _currentTrackSegmentStartTime;
    boolean _currentTrackSegmentStartTimeSet;
    /**
     * mWayPoints gathers every Point placemark in the document; it is only stored in endDocument.
     */
    Poi mCurrentWayPoint; PoiCollection mWayPoints;
    private ArrayList _importedEntryV;
    TrackStore.TrackEntry mLastTrackEntry;
    GpsPosition mCurrentTrackPoint;

    /**
     * Reset at every Placemark start and end, so a name or type never leaks into the next
     * placemark.
     */
    private int _currPlaceMarkType; private String _currPlaceMarkName;
    private String _currPlaceMarkDesc;

    float[] floatTmp;
    double[] doubleTmp;

    private void setPlaceMarkName (String name) { _currPlaceMarkName = name; }
    private String getPlaceMarkName () { return _currPlaceMarkName; }
    private void setPlaceMarkDesc (String desc) { _currPlaceMarkDesc = desc; }


    public KmlHandler() {
      _cancelled = false;
      mCurrentTrackSegment = null; mCurrentTrackEntry = null;
      mCurrentWayPoint = null;
      mWayPoints = PoiDb.createPoiCollection();

      floatTmp = new float[2];
      doubleTmp = new double[2];

      _viewName = null;
      setPlaceMarkType(PLACEMARK_TYPE_UNKNOWN);
      setPlaceMarkName("");
      setPlaceMarkDesc("");
      _importedEntryV = new ArrayList();
    }

    public void setViewName (String viewName) {
      _viewName = viewName;
    }

    private boolean ignoreCallbacks() {
      return _cancelled;
    }

    private void setPlaceMarkType (int type) {
      _currPlaceMarkType = type;
    }

    private int getPlaceMarkType () { return _currPlaceMarkType; }

    /**
     * Dispatches on the local name. Any exception is rethrown as a SAXException, which stops the
     * parse and makes parse() set _err; the finally block clears the text buffer even for tags
     * that are not matched.
     */
    public void startElement(String namespaceURI, String lName, String qName,
                             Attributes attrs) throws SAXException {
      if (ignoreCallbacks()) {
        return;
      }
      try {
        if (NODE_PLACEMARK.equals(lName)) {
          placeMarkStartAction(attrs);
        } else if (NODE_POINT.equals(lName)) {
          pointStartAction(attrs);
        } else if (NODE_COORDINATES.equals(lName)) {
          coordinatesStartAction(attrs);
        } else if (NODE_NAME.equals(lName)) {
          nameStartAction(attrs);
        } else if (NODE_LINESTRING.equals(lName)) {
          linestringStartAction(attrs);
        }
      } catch (Exception exc) {
        throw new  SAXException(exc.toString());
      } finally {
        mStringAccumulator.setLength(0);
      }
    }

    private void placeMarkStartAction (Attributes attrs) {
      setPlaceMarkType(PLACEMARK_TYPE_UNKNOWN);
      setPlaceMarkName("");
      setPlaceMarkDesc("");
    }

    private void pointStartAction (Attributes attrs) {
      setPlaceMarkType(PLACEMARK_TYPE_POINT);
      // The waypoint starts at 0,0; its real position is written when its coordinates element
      // ends.
      mCurrentWayPoint = mWayPoints.makePoi(0, 0, Float.NaN, 1, -1);
    }

    /**
     * A placemark's first LineString opens a temp track entry and later ones reuse it; each
     * LineString gets a new Track for its points.
     */
    private void linestringStartAction (Attributes attrs) throws RouteDb.RouteDbException {
      setPlaceMarkType(PLACEMARK_TYPE_LINESTRING);
      if (mCurrentTrackEntry == null) {
        RouteDb db = RouteDb.getInstance();
        mCurrentTrackEntry = db.startTempTrack(_viewName, true);
      }
      mCurrentTrackSegment = new Track();
    }

    private void coordinatesStartAction (Attributes attrs) {
    }

    private void nameStartAction (Attributes attrs) {
    }

    /**
     * Routes the coordinate text by geometry kind; text seen while the kind is unknown, such as a
     * Polygon's, is ignored.
     */
    private void parseCoordinates (String coordinateStr) {
      int placeMarkType = getPlaceMarkType();
      if (placeMarkType == PLACEMARK_TYPE_LINESTRING) {
        if (mCurrentTrackSegment != null) {
          KmlParserUtil.parseKmlCoordinateString(mCurrentTrackSegment, coordinateStr);
        }
      } else if (placeMarkType == PLACEMARK_TYPE_POINT) {
        if (mCurrentWayPoint != null) {
          KmlParserUtil.parseKmlCoordinateString(mCurrentWayPoint, coordinateStr);
        }
      }
    }

    // Callbacks implementation
    public void characters(char[] chars, int start, int end) throws SAXException {
      if (ignoreCallbacks()) {
        return;
      }
      mStringAccumulator.append(chars, start, end);
    }

    /**
     * For a LineString, saves the segment into the temp track, commits it under the placemark name
     * and records the entry; for a Point, names the waypoint and adds it to the collection.
     * Nulling mCurrentTrackEntry afterwards keeps deleteTemps from deleting a track that is
     * already committed.
     */
    private void placeMarkEndAction() throws RouteDb.RouteDbException,
                                             TrackStoreException {
      int placeMarkType = getPlaceMarkType();
      if (placeMarkType == PLACEMARK_TYPE_LINESTRING) {
        if ((mCurrentTrackEntry != null) &&
            (mCurrentTrackSegment != null)) {
          String trackName = getPlaceMarkName();

          mCurrentTrackEntry.setName(trackName);
          RouteDb db = RouteDb.getInstance();
          db.saveTempTrack(mCurrentTrackEntry, mCurrentTrackSegment);
          db.commitTempTrack(mCurrentTrackEntry, null, null , null);
          _importedEntryV.add(mCurrentTrackEntry);
          ++mNumTracks;
          mLastTrackEntry = mCurrentTrackEntry;
        }
      } else if (placeMarkType == PLACEMARK_TYPE_POINT) {
        if (mCurrentWayPoint != null) {
          String poiName = getPlaceMarkName();
          mCurrentWayPoint.setName(poiName);
          mWayPoints.addPoi(mCurrentWayPoint);
        }
      }
      setPlaceMarkType(PLACEMARK_TYPE_UNKNOWN);
      setPlaceMarkName("");
      setPlaceMarkDesc("");

      mCurrentTrackSegment = null;
      mCurrentWayPoint = null;
      mCurrentTrackEntry = null;
    }

    private void pointEndAction() {
    }

    private void linestringEndAction() {
    }

    /**
     * A malformed tuple throws IllegalArgumentException here, which endElement turns into a
     * SAXException that aborts the parse.
     */
    private void coordinatesEndAction() {
      parseCoordinates(mStringAccumulator.toString());
    }

    private void nameEndAction() {
      // Any name element overwrites the current name, so the last name read before the Placemark
      // end tag is the one used.
      setPlaceMarkName(mStringAccumulator.toString());
    }

    public void endElement(String namespaceURI,
                           String sName,
                           String qName
                           ) throws SAXException {
      if (ignoreCallbacks()) {
        return;
      }
      try {
        if (NODE_PLACEMARK.equals(sName)) {
          placeMarkEndAction();
        } else if (NODE_POINT.equals(sName)) {
          pointEndAction();
        } else if (NODE_COORDINATES.equals(sName)) {
          coordinatesEndAction();
        } else if (NODE_NAME.equals(sName)) {
          nameEndAction();
        } else if (NODE_LINESTRING.equals(sName)) {
          linestringEndAction();
        }
      } catch (Exception exc) {
        throw new SAXException(exc.toString());
      }
    }

    /**
     * Marks the import failed but does not throw, so the parser may go on reading.
     */
    public void error(SAXParseException e) throws SAXException {
      mSuccess = false;
      if (ignoreCallbacks()) {
        return;
      }
    }

    public void fatalError(SAXParseException e) throws SAXException {
      mSuccess = false;
      if (ignoreCallbacks()) {
        return;
      }
    }


    /**
     * With exactly one committed track, the waypoints are saved on it as along-route POIs. With
     * zero or several tracks they become a separate waypoint collection that is also reported; for
     * example two tracks and three points give three entries.
     */
    public void endDocument() throws SAXException {
      if (ignoreCallbacks()) {
        return;
      }
      try {
        // In case there are any waypoints seen outside of tracks
        if ((mWayPoints != null) && (mWayPoints.getSize() > 0)) {
          if ((mNumTracks == 1) && (mLastTrackEntry != null)) {
            mLastTrackEntry.saveAlongRoutePOIs(mWayPoints);
          } else {
            RouteDb db = RouteDb.getInstance();
            mCurrWayptCollectionEntry =
              db.startTempWayPointCollection(_viewName);
            db.commitWayPointCollection(mCurrWayptCollectionEntry,
                                        mWayPoints);
            _importedEntryV.add(mCurrWayptCollectionEntry);
          }
        }
      } catch (Exception exc) {
        throw new SAXException(exc.toString());
      }
    }


    /**
     * Stops all later callbacks before removing the temp entries.
     */
    public void cancel() {
      _cancelled = true;
      deleteTemps();
    }
    
    /**
     * Each deletion has its own try so one failure does not skip the other; the fields are nulled
     * so a second call does nothing.
     */
    public void deleteTemps() {
      try {
        if (mCurrWayptCollectionEntry != null) {
          RouteDb.getInstance().deleteWayPointCollection(mCurrWayptCollectionEntry);
          mCurrWayptCollectionEntry = null;
        }
      } catch (Exception e) {}
      try {
        if (mCurrentTrackEntry != null) {
          RouteDb.getInstance().deleteTrack(mCurrentTrackEntry);
          mCurrentTrackEntry = null;
        }
      } catch (Exception e) {}
    }

    boolean getSuccess() { return mSuccess; }

    ArrayList getImportedEntryV () { return _importedEntryV; }
    
  }
}
