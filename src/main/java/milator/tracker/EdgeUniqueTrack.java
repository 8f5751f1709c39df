/*
 * Builds and stores a track as an ordered list of integer canvas-coordinate edges at one zoom
 * level, and drops any edge equal to one already stored. A Hashtable keyed by the edge itself does
 * the duplicate check, while a Vector keeps the insertion order. Undirected tracks treat A-B and
 * B-A as the same edge; directed tracks do not. The nested creator turns a stream of GPS fixes
 * into such a track, and the stream methods write or read a header followed by a run of edges that
 * ends at end of stream. Points of interest, per-edge distances and bearings, and a flat lon/lat
 * array are derived from the stored edges on request.
 */
package milator.tracker;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import milator.map.CanvasPoint;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.util.BearingUtil;
import milator.util.FloatVector;
import milator.util.ProjectionUtil;

public class EdgeUniqueTrack {

  /**
   * Lowest zoom that getSuggestedZoomForUniqueTrack hands out.
   */
  public static final int CONST_ZOOM_LEVEL_FOR_UNIQUE = 20;
  private static final int VERSION = 1;

  /**
   * Written first by serialize and overwritten by the instance unserialize; neither reader checks
   * it against VERSION.
   */
  private int _version;
  /**
   * Holds edges in insertion order; each one also sits in _edgeHash until switchToReadOnly or
   * clear empties the hash.
   */
  private Vector _edgeList;
  /**
   * Maps each stored edge to itself and is used only for the membership test in addEdge, so
   * lookups follow Edge.equals and hashCode.
   */
  private Hashtable _edgeHash;
  private CanvasPoint _startNode, _endNode;
  /**
   * Stays -1 when the one-argument constructor is used; it is the zoom passed to ProjectionUtil
   * for lon/lat conversion and to a newly created POI collection.
   */
  protected int _zoom;
  private boolean _undirected = true;

  /**
   * Created lazily by setUpForPoiIfNull; the map rejects POIs already present before they reach
   * _poiCollection.
   */
  private HashMap _poiMap;
  private PoiCollection _poiCollection;

  /**
   * Parallel to _edgeList by index and filled by computeEdgeDistanceAndDirections. They are null
   * until computed, after clear, and when there are no edges.
   */
  FloatVector _edgeDistances, _edgeDirections;

  /*
   *  Track points kept as lon/lat pairs
   *  when requested at construction.
   */
  protected boolean _keepLonLats = false;
  /**
   * Created empty when keepLonLats is true.
   */
  protected FloatVector _lonlatarray = null;

  public static EdgeUniqueTrack makeEdgeUniqueTrack(boolean undirected, int zoom) {
    return new EdgeUniqueTrack(undirected, zoom);
  }

  /**
   * Leaves the zoom at -1 from init, so setZoom is needed before any lon/lat conversion.
   */
  public EdgeUniqueTrack(boolean undirected) {
    init(undirected, false);
  }

  public EdgeUniqueTrack(boolean undirected, int zoom, boolean keepLonLats) {
    init(undirected, keepLonLats);
    _zoom = zoom;
  }

  /**
   * Resets every field to an empty track; the three-argument constructor sets the zoom only after
   * this call, because init writes -1.
   */
  private void init(boolean undirected, boolean keepLonLats) {
    _version = VERSION;
    _zoom = -1;
    _startNode = null;
    _endNode = null;
    _edgeHash = new Hashtable();
    _edgeList = new Vector(547);
    _poiMap = null;
    _poiCollection = null;
    _undirected = undirected;
    _keepLonLats = keepLonLats;
    _lonlatarray = null;
    if (_keepLonLats) {
      _lonlatarray = new FloatVector();
    }
  }

  public EdgeUniqueTrack(boolean undirected, int zoom) {
    this(undirected, zoom, false);
  }

  public boolean getUnDirected() {
    return _undirected;
  }

  public int getLineToLastPoint(final float fa[]) {
    // not implemented.
    return 0;
  }

  public void addEdge(int x1, int y1, int x2, int y2) {
    Edge e = Edge.makeEdge(x1, y1, x2, y2, getUnDirected());
    addEdge(e);
  }

  /**
   * Keeps only the first of equal edges. On an undirected track, adding (0,0)-(5,5) and then
   * (5,5)-(0,0) stores one edge, while a directed track stores both. After switchToReadOnly the
   * hash is empty, so a new edge is checked only against edges added since then.
   */
  public void addEdge(Edge e) {
    if (!_edgeHash.containsKey(e)) {
      _edgeHash.put(e, e);
      _edgeList.addElement(e);
    }
  }

  /**
   * Frees the lookup tables but keeps the edge list and the POI collection, so reading still
   * works; later additions are no longer compared with earlier ones.
   */
  public void switchToReadOnly() {
    if (_edgeHash != null) {
      _edgeHash.clear();
    }
    if (_poiMap != null) {
      _poiMap.clear();
    }
  }

  /**
   * Replaces each edge from index 2 upward with the coordinate-wise integer average of itself and
   * the two edges before it. Walking downward means both predecessors are still unsmoothed when
   * read. Example: x1 values 0, 3, 7 at indices 0 to 2 give (0+3+7)/3 = 3 at index 2. Edges 0 and
   * 1 keep their values, and a track with fewer than three edges is unchanged.
   */
  public void smoothen() {
    for (int i = _edgeList.size() - 1; i >= 2; i--) {
      int x1 = 0, x2 = 0, y1 = 0, y2 = 0;
      for (int j = 0; j < 3; j++) {
        x1 += ((Edge)_edgeList.elementAt(i - j)).x1;
        y1 += ((Edge)_edgeList.elementAt(i - j)).y1;
        x2 += ((Edge)_edgeList.elementAt(i - j)).x2;
        y2 += ((Edge)_edgeList.elementAt(i - j)).y2;
      }
      ((Edge)_edgeList.elementAt(i)).x1 = x1 / 3;
      ((Edge)_edgeList.elementAt(i)).x2 = x2 / 3;
      ((Edge)_edgeList.elementAt(i)).y1 = y1 / 3;
      ((Edge)_edgeList.elementAt(i)).y2 = y2 / 3;
    }
  }

  public CanvasPoint getStartNode() {
    return _startNode;
  }

  public void setStartNode(CanvasPoint s) {
    _startNode = s;
  }

  public void setEndNode(CanvasPoint e) {
    _endNode = e;
  }

  public CanvasPoint getEndNode() {
    return _endNode;
  }

  public int getZoom() {
    return _zoom;
  }

  public void setZoom(int zoom) {
    _zoom = zoom;
  }

  public Enumeration getEdgesEnumeration() {
    return _edgeList.elements();
  }

  public int getSize() {
    if (_edgeList != null) {
      return _edgeList.size();
    } else {
      return 0;
    }
  }

  /**
   * Empties the edges, the lookups and the POIs, and drops the distance and direction vectors. The
   * zoom, the direction mode and the lon/lat array are kept.
   */
  public void clear() {
    if (_edgeList != null) {
      _edgeList.removeAllElements();
    }
    if (_edgeHash != null) {
      _edgeHash.clear();
    }
    if (_poiMap != null) {
      _poiMap.clear();
    }
    if (_poiCollection != null) {
      _poiCollection.removeAll();
    }
    if (_edgeDistances != null) {
      _edgeDistances = null;
    }
    if (_edgeDirections != null) {
      _edgeDirections = null;
    }
    _startNode = null;
    _endNode = null;
  }

  /**
   * Layout: version, zoom, a flag that is true when the start node is absent, the start node if
   * present, the same pair for the end node, then four ints per edge. No edge count is written, so
   * readers stop at end of stream.
   */
  public void serialize(DataOutputStream os) throws IOException {
    os.writeInt(_version);
    os.writeInt(_zoom);

    boolean startNull = _startNode == null;
    os.writeBoolean(startNull);
    if (!startNull) {
      _startNode.serialize(os);
    }
    boolean endNull = _endNode == null;
    os.writeBoolean(endNull);
    if (!endNull) {
      _endNode.serialize(os);
    }

    Enumeration en = _edgeList.elements();
    while (en.hasMoreElements()) {
      Edge e = (Edge)en.nextElement();
      e.serialize(os);
    }
  }

  /**
   * Replaces the header fields and appends every edge read until the stream ends, going through
   * addEdge so duplicates are dropped; edges already held stay. An EOF inside a partly read edge
   * also ends reading quietly, and that partial edge is not added.
   */
  public void unserialize(DataInputStream ds) throws IOException {
    _version = ds.readInt();
    _zoom = ds.readInt();

    _startNode = null;
    boolean startNull = ds.readBoolean();
    if (!startNull) {
      _startNode = new CanvasPoint();
      _startNode.unserialize(ds);
    }
    _endNode = null;
    boolean endNull = ds.readBoolean();
    if (!endNull) {
      _endNode = new CanvasPoint();
      _endNode.unserialize(ds);
    }
    try {
      while (true) {
        Edge e = Edge.makeEdge(getUnDirected());
        e.unserialize(ds);
        addEdge(e);
      }
    } catch (EOFException ex) {
      return;
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Appends a serialized track onto an existing track of the same zoom. The incoming start becomes
   * ut's start only when ut has neither a start nor an end. Ut's end becomes the incoming end, or
   * the incoming start when no end was stored. With linkNodes, an edge joins ut's old end to the
   * incoming start when both exist and differ: old end (10,10) and incoming start (12,10) add
   * (10,10)-(12,10).
   */
  public static void unserialize(EdgeUniqueTrack ut, DataInputStream ds, boolean linkNodes) throws IOException {
    // Read only to advance the stream.
    int version = ds.readInt();
    int zoom = ds.readInt();
    if (zoom != ut.getZoom()) {
      throw new IOException("Attempt to unserialize a unique track of different zoom.");
    }

    // Captured before setEndNode below overwrites it, because the linking edge needs the previous
    // end.
    CanvasPoint ep = ut.getEndNode();
    CanvasPoint sp = null;
    
    boolean startNull = ds.readBoolean();
    if (!startNull) {
      sp = new CanvasPoint();
      sp.unserialize(ds);
      if (ut.getStartNode() == null && ep == null) {
        ut.setStartNode(sp);
      }
    }
    
    boolean endNull = ds.readBoolean();
    if (!endNull) {
      CanvasPoint ee = new CanvasPoint();
      ee.unserialize(ds);
      ut.setEndNode(ee);
    } else if (sp != null) {
      ut.setEndNode(sp);
    }

    if (linkNodes && ep != null && sp != null) {
      if (!ep.equals(sp)) {
        ut.addEdge(Edge.makeEdge(ep.X, ep.Y, sp.X, sp.Y, ut.getUnDirected()));
      }
    }
    
    try {
      while (true) {
        Edge e = Edge.makeEdge(ut.getUnDirected());
        e.unserialize(ds);
        ut.addEdge(e);
      }
    } catch (EOFException ex) {
      return;
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }
  }

  public Vector getEdges() {
    return _edgeList;
  }

  public void print() {
    System.out.println("version=" + _version);
    System.out.println("zoom=" + _zoom);
    boolean startNull = _startNode == null;
    if (!startNull) {
      System.out.println("startnode=" + _startNode.toString());
    } else {
      System.out.println("startnode=null");
    }
    boolean endNull = _endNode == null;
    if (!endNull) {
      System.out.println("endnode=" + _endNode.toString());
    } else {
      System.out.println("endnode=null");
    }
    System.out.println("numedge=" + _edgeList.size());

    Enumeration en = _edgeList.elements();
    while (en.hasMoreElements()) {
      Edge e = (Edge)en.nextElement();
      System.out.println("edge=" + e.toString());
    }
  }

  /**
   * Mixes the bits of key with shifts, additions and xors; int overflow simply wraps around.
   */
  public static int hash32shift(int key) {
    key = ~key + (key << 15); // key = (key << 15) - key - 1;
    key = key ^ (key >>> 12);
    key = key + (key << 2);
    key = key ^ (key >>> 4);
    key = key * 2057; // key = (key + (key << 3)) + (key << 11);
    key = key ^ (key >>> 16);
    return key;
  }

  public static class Edge {
    public int x1, y1, x2, y2;
    public Edge(int x1, int y1, int x2, int y2) {
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
    }
    /**
     * Placeholder coordinates of -1, overwritten when the edge is read from a stream.
     */
    public Edge() {
      x1 = -1;
      y1 = -1;
      x2 = -1;
      y2 = -1;
    }
    /**
     * Equal when the endpoints match in the same or swapped order. The argument is cast without a
     * type check, so a non-Edge argument throws ClassCastException.
     */
    public boolean equals(Object o) {
      Edge e = (Edge)o;
      if ((x1 == e.x1 && y1 == e.y1 && x2 == e.x2 && y2 == e.y2) ||
          (x1 == e.x2 && y1 == e.y2 && x2 == e.x1 && y2 == e.y1)) {
        return true;
      } else {
        return false;
      }
    }
    /**
     * The sum of the four coordinates is unchanged when the endpoints swap, so edges that are
     * equal under either equals method land in the same bucket.
     */
    public int hashCode() {
      return hash32shift(x1 + y1 + x2 + y2);
    }
    public void serialize(DataOutputStream os) throws IOException {
      os.writeInt(x1);
      os.writeInt(y1);
      os.writeInt(x2);
      os.writeInt(y2);
    }
    /**
     * An EOF partway leaves the fields read so far set and is rethrown as EOFException, which the
     * track readers treat as the end of data.
     */
    public void unserialize(DataInputStream ds) throws IOException {
      try {
        x1 = ds.readInt();
        y1 = ds.readInt();
        x2 = ds.readInt();
        y2 = ds.readInt();
      } catch (EOFException ex) {
        throw new EOFException("Error reading Edge: " + ex.getMessage());
      }
    }
    public String toString() {
      return "(" + x1 + "," + y1 + ")-(" + x2 + "," + y2 + ")";
    }
    public int getMinX() {
      return Math.min(x1, x2);
    }
    public int getMaxX() {
      return Math.max(x1, x2);
    }
    public int getMinY() {
      return Math.min(y1, y2);
    }
    public int getMaxY() {
      return Math.max(y1, y2);
    }
    /**
     * Picks the class whose equals matches the track's mode, so duplicate detection follows the
     * undirected flag.
     */
    public static Edge makeEdge(int x1, int y1, int x2, int y2, boolean unDirected) {
      if (unDirected) {
        return new Edge(x1, y1, x2, y2);
      } else {
        return new DirectedEdge(x1, y1, x2, y2);
      }
    }
    public static Edge makeEdge(boolean unDirected) {
      if (unDirected) {
        return new Edge();
      } else {
        return new DirectedEdge();
      }
    }
  }

  public static class DirectedEdge extends Edge {
    public DirectedEdge(int x1, int y1, int x2, int y2) {
      super(x1, y1, x2, y2);
    }
    public DirectedEdge() {
      super();
    }
    /**
     * Equal only when both endpoints match in the same order, so A-B and B-A are distinct. They
     * share the inherited hashCode, so both land in one bucket but both are kept.
     */
    public boolean equals(Object o) {
      Edge e = (Edge)o;
      if ((x1 == e.x1 &&
           y1 == e.y1 &&
           x2 == e.x2 &&
           y2 == e.y2)
         ) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Emits N+1 lon/lat points for N edges: both ends of the first edge, then the end of each later
   * edge. This assumes each edge starts where the previous one ended. Nothing is added for an
   * empty track.
   */
  public void addVerticesToEditableRoute(EditableRoute route) {
    int numpoints = getSize();
    if (numpoints <= 0) {
      return;
    }
    float xPoints[] = new float[numpoints + 1];
    float yPoints[] = new float[numpoints + 1];
    Enumeration enumeration = _edgeList.elements();
    boolean firstTime = true;
    float lonlat[] = new float[2];
    while (enumeration.hasMoreElements()) {
      Edge e = (Edge)enumeration.nextElement();
      if (firstTime) {
        ProjectionUtil.toLonLatPosition(e.x1, e.y1, _zoom, lonlat);
        route.addLonLat(lonlat[0], lonlat[1]);
        ProjectionUtil.toLonLatPosition(e.x2, e.y2, _zoom, lonlat);
        route.addLonLat(lonlat[0], lonlat[1]);
        firstTime = false;
      } else {
        ProjectionUtil.toLonLatPosition(e.x2, e.y2, _zoom, lonlat);
        route.addLonLat(lonlat[0], lonlat[1]);
      }
    }
  }

  /**
   * The collection takes the track's zoom at the moment it is created; a later setZoom does not
   * reach it.
   */
  void setUpForPoiIfNull() {
    if (_poiMap == null) {
      _poiMap = new HashMap();
    }
    if (_poiCollection == null) {
      _poiCollection = PoiDb.createPoiCollection();
      _poiCollection.setZoom(_zoom);      
    }
  }

  private void addPoi(Poi p) {
    setUpForPoiIfNull();
    if (!_poiMap.containsKey(p)) {
      _poiMap.put(p, p);
      _poiCollection.addPoi(p);
    }
  }

  /**
   * Adds each POI of pc that is not already held. Duplicates are found through _poiMap, so they
   * are judged by Poi's own equals and hashCode.
   */
  public void addPoisToUniqueTrack(PoiCollection pc) {
    Enumeration pois = pc.getPois();
    while (pois.hasMoreElements()) {
      Poi p = (Poi)pois.nextElement();
      addPoi(p);
    }
  }

  public PoiCollection getPois() {
    return _poiCollection;
  }

  public boolean hasPois() {
    return (_poiCollection != null &&
            _poiCollection.getSize() > 0
           );
  }

  private int getNumPois() {
    int res = 0;
    if (_poiCollection != null) {
      res = _poiCollection.getSize();
    }
    return res;
  }

  public FloatVector getEdgeDistances() {
    return _edgeDistances;
  }

  public FloatVector getEdgeDirections() {
    return _edgeDirections;
  }

  /**
   * Converts both endpoints to lon/lat at the current zoom to get the distance. The bearing,
   * however, is taken from canvas coordinates, with y negated and passed before x. The vectors are
   * created on the first edge, so an empty track leaves both null.
   */
  private void computeEdgeDistanceAndDirections() {
    _edgeDistances = null;
    _edgeDirections = null;
    
    int zoom = getZoom();

    Enumeration en = getEdgesEnumeration();
    float fa[] = new float[2];
    while (en.hasMoreElements()) {
      Edge e = (Edge) en.nextElement();
      int p1x = e.x1;
      int p1y = e.y1;
      int p2x = e.x2;
      int p2y = e.y2;

      if (_edgeDistances == null) {
        _edgeDistances = new FloatVector();
        _edgeDirections = new FloatVector();
      }

      ProjectionUtil.toLonLatPosition(p1x, p1y, zoom, fa);
      float lon1 = fa[0];
      float lat1 = fa[1];
      ProjectionUtil.toLonLatPosition(p2x, p2y, zoom, fa);
      float lon2 = fa[0];
      float lat2 = fa[1];
      float edgeDist = (float) Point.distanceLatLong(lat1, lon1, lat2, lon2);

      float edgeDir = (float)BearingUtil.getCourseFromPosition(-p1y, p1x, -p2y, p2x);

      _edgeDistances.addElement(edgeDist);
      _edgeDirections.addElement(edgeDir);
    }
  }

  /**
   * True only with at least one edge and more POIs than edges: 4 edges and 5 POIs qualify, 4 and 4
   * do not.
   */
  private boolean okayToComputeEdgeDistancesAndDirections() {
    int numEdges = getSize();
    int numPois = getNumPois();

    return (numPois > numEdges && numEdges > 0);
  }

  /**
   * When the condition fails, any earlier vectors are left unchanged.
   */
  public void computeEdgeDistanceAndDirectionsIfNecessary() {
    if (!okayToComputeEdgeDistancesAndDirections()) {
      return;
    }
    computeEdgeDistanceAndDirections();
  }

  /**
   * Builds a flat array lon0, lat0, lon1, lat1 and so on, chaining edges as
   * addVerticesToEditableRoute does. Two edges give 3 points, or 6 floats; no edges give an empty
   * vector.
   */
  private FloatVector toLonLatArray() {
    FloatVector retArray = new FloatVector();

    int zoom = getZoom();

    Enumeration en = getEdgesEnumeration();
    float fa[] = new float[2];
    int count = 0;
    while (en.hasMoreElements()) {
      Edge e = (Edge) en.nextElement();
      int p1x = e.x1;
      int p1y = e.y1;
      int p2x = e.x2;
      int p2y = e.y2;

      count++;
      if (count == 1) {
        ProjectionUtil.toLonLatPosition(p1x, p1y, zoom, fa);
        float lon1 = fa[0];
        float lat1 = fa[1];
        retArray.addElement(lon1);
        retArray.addElement(lat1);
      }

      ProjectionUtil.toLonLatPosition(p2x, p2y, zoom, fa);
      float lon2 = fa[0];
      float lat2 = fa[1];
      retArray.addElement(lon2);
      retArray.addElement(lat2);
    }

    return retArray;
  }

  /**
   * Overwrites the stored array even when the track was built without keepLonLats.
   */
  public void convertToLonLatArray() {
    _lonlatarray = toLonLatArray();
  }

  public FloatVector getAsLonLatArray() {
    return _lonlatarray;
  }

  /**
   * Raises any zoom below 20 to 20 and passes others through: 15 gives 20, 22 gives 22.
   */
  public static int getSuggestedZoomForUniqueTrack(int zoom) {
    int res = zoom;
    if (zoom < CONST_ZOOM_LEVEL_FOR_UNIQUE) {
      res = CONST_ZOOM_LEVEL_FOR_UNIQUE;
    }
    return res;
  }

  /**
   * Turns GPS fixes into a track. init must run first because addPosition uses the track it
   * creates; finish records the last accepted point as the end node.
   */
  public static class EdgeUniqueTrackCreater {
    private int _zoomLevel;
    EdgeUniqueTrack _ut;
    CanvasPoint _lastPos;
    private CanvasPoint last4[] = new CanvasPoint[4];
    private int count;
    /**
     * Fixes closer than this to the last accepted fix, as measured by getDistanceFromPosition, are
     * dropped.
     */
    private float MIN_DIST_BETWEEN_POINTS_THRESH = 30;
    private GpsPosition _lastGpsPos;

    public void init(boolean undirected, int zoom) {
      _ut = new EdgeUniqueTrack(undirected, zoom);
      _zoomLevel = zoom;
      _lastPos = null;
      for (int i = 0; i < last4.length; i++) {
        last4[i] = new CanvasPoint();
      }
      count = 0;
      _lastGpsPos = null;
    }

    /**
     * The first accepted fix becomes the start node, and each later one adds an edge from the
     * previous canvas point. A fix that maps to the same pixel adds no edge, yet still becomes the
     * new previous point and the new distance reference.
     */
    public void addPosition(final GpsPosition gp) {
      // skip positions too close to the previous one.
      if (_lastGpsPos != null) {
        float dist = (float)gp.getDistanceFromPosition(_lastGpsPos.latitude, _lastGpsPos.longitude);
        if (dist < MIN_DIST_BETWEEN_POINTS_THRESH) {
          return;
        }
      }

      CanvasPoint cur = ProjectionUtil.toCanvasPoint(gp.latitude, gp.longitude, _zoomLevel);

      if (_ut.getStartNode() == null) {
        _ut.setStartNode(cur);
      } else {
        int x1 = _lastPos.X;
        int y1 = _lastPos.Y;

        int x2 = cur.X;
        int y2 = cur.Y;

        if (!(x1 == x2 && y1 == y2)) {
          // we don't want to add edge with same endpoints.
          _ut.addEdge(x1, y1, x2, y2);
        }
      }
      _lastPos = cur;
      _lastGpsPos = gp;
    }

    /**
     * Leaves the end node null when no fix was accepted.
     */
    public void finish() {
      _ut.setEndNode(_lastPos);
    }

    public EdgeUniqueTrack getEdgeUniqueTrack() {
      return _ut;
    }
  }

};
