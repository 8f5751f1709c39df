/*
 * Holds an editable route as parallel vectors of node longitudes, latitudes and mercator x/y at
 * one fixed zoom. Alongside these it keeps optional per-edge distances and bearings, a sorted list
 * of node indices that carry named route points, and a separate collection of along-route
 * waypoints. Insert, delete and move operations edit every parallel vector at the same index,
 * shift the stored route-point node indices, and, when edge tracking is on, patch only the edges
 * touching the changed node. Saving writes the nodes to a time-named gzipped track file and the
 * index, route points and waypoints to fixed-name gzipped files in one directory. Loading reads
 * nodes from a track entry's segment files and the other parts from fixed names under its URL,
 * then checks that the indices fit the node count.
 */
package milator.tracker;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.storage.TrackStore;
import milator.util.BearingUtil;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;
import milator.util.ProjectionUtil;

/**
 * Node i is the i-th entry of each of the four coordinate vectors; route points and edges are
 * keyed by these node indices, so every edit must keep all of them aligned.
 */
public class EditableRouteImpl implements EditableRoute {

  // Version number written as the first line of the route point index file.
  private static final int INDEX_FILE_VERSION = 0;
	/**
	 * Point limit handed to the track reader for each segment file loaded by
	 * unserializeLonLatPoints(TrackEntry).
	 */
	private static final int MAX_POINTS_IN_EDITABLE_PATH = 10000;
	
  // longitudes and latitudes.
  protected FloatVector  _longitudearray;
  protected FloatVector  _latitudearray;
  /**
   * Mercator x and y of each node at _zoom, derived from the node's lon/lat when it is added,
   * moved or loaded; index i matches the lon/lat vectors.
   */
  protected IntVector    _mercxarray;
  protected IntVector    _mercyarray;
  
  /**
   * When true, each add, insert, delete and move also updates the edge vectors;
   * computeEdgeDistanceAndDirectionsIfNecessary can set it after construction.
   */
  private boolean        _computeDistDirection = false;
  // distances and directions
  private FloatVector    _edgeDistances = null;
  private FloatVector    _edgeDirections = null;
  /**
   * Sorted ascending node indices that carry a route point; the k-th entry belongs to the k-th Poi
   * in _routeptCollection, which is why lookups use binary search and inserts use the sorted
   * position.
   */
  protected IntVector    _poiindicesInLatLon;
  protected PoiCollection _routeptCollection;
  /**
   * Waypoints not tied to node indices; stays null until one is added, loaded or set.
   */
  protected PoiCollection _alongRouteWayptCollection;
  /**
   * Opaque value kept for callers, -1 until set.
   */
  private int                    _userData = -1;
  /**
   * All stored mercator coordinates, and the zoom of both Poi collections, use this level; the
   * constructor fixes it at 20.
   */
  private int                    _zoom;
  /**
   * Scratch arrays reused by every projection call on this instance, so calls on one route must
   * not overlap.
   */
  private float[]        _tmplonlats=new float[2];
  private int[]          _tmpints;

  /**
   * The route-point collection gets the same zoom as the nodes so its Poi x/y match the mercator
   * vectors; the edge vectors stay null until the first edge is computed.
   */
  public EditableRouteImpl(boolean computeDistanceAndDirection) {
    _computeDistDirection = computeDistanceAndDirection;
    _edgeDistances = null;
    _edgeDirections = null;
    _longitudearray = new FloatVector();
    _latitudearray  = new FloatVector();
    _mercxarray = new IntVector();
    _mercyarray = new IntVector();
    _poiindicesInLatLon = new IntVector();
    _routeptCollection = PoiDb.createPoiCollection();
    _alongRouteWayptCollection = null;
    _zoom = 20;
    _routeptCollection.setZoom(_zoom);
    _tmpints=new int[2];
  }
  
  /**
   * Starts without edge tracking; computeEdgeDistanceAndDirectionsIfNecessary can turn it on
   * later.
   */
  public EditableRouteImpl() {
    this(false);
  }
  
  /**
   * Appends one edge to the end of both edge vectors, so callers must pass two consecutive nodes
   * in route order, the earlier one first. Mercator y is negated before the bearing call because y
   * grows downward here (moving up subtracts from y in moveLonLat), so the negated value grows
   * northward.
   */
  private void addDistAndDirection(float cur_latitude, float cur_longitude, 
                                   float next_latitude, float next_longitude,
                                   int mercx, int mercy, int nextmercx, int nextmercy)
  {
    if( (_edgeDistances == null ) ) {
      _edgeDistances = new FloatVector();
      _edgeDirections = new FloatVector();
    }
    double dist = Point.distanceLatLong(cur_latitude, cur_longitude,
                                        next_latitude, next_longitude);
    double direction = BearingUtil.getCourseFromPosition(-mercy,mercx,-nextmercy,nextmercx);
    _edgeDistances.addElement((float)dist);
    _edgeDirections.addElement((float)direction);
  }

  /**
   * Appends a node without a route point. With edge tracking on, the new node's edge from the node
   * before it is appended, e.g. adding the third node appends edge 1, joining nodes 1 and 2.
   */
  public void    addLonLat(float longitude, float latitude) {
    _longitudearray.addElement(longitude);
    _latitudearray.addElement(latitude);
    // Projected at the route's own zoom, not any display zoom.
    ProjectionUtil.toMercXYCoords(latitude, longitude, _zoom, _tmpints);
    _mercxarray.addElement(_tmpints[0]);
    _mercyarray.addElement(_tmpints[1]);
    if( _computeDistDirection ) {
      int size = _longitudearray.getSize();
      if(size >= 2 ) {
        float cur_longitude = 0, cur_latitude = 0;
        float next_longitude= 0, next_latitude= 0;
        int mercx, mercy, nextmercx, nextmercy;
        cur_longitude = _longitudearray.elementAt(size-2);
        mercx=_mercxarray.elementAt(size-2);
        cur_latitude = _latitudearray.elementAt(size-2);
        mercy=_mercyarray.elementAt(size-2);
        next_longitude = _longitudearray.elementAt(size-1);
        nextmercx=_mercxarray.elementAt(size-1);
        next_latitude = _latitudearray.elementAt(size-1);
        nextmercy=_mercyarray.elementAt(size-1);
        addDistAndDirection(cur_latitude,cur_longitude,
                            next_latitude,next_longitude,
                            mercx,mercy,nextmercx,nextmercy);
      }
    }
  }

  /**
   * Registers a named route point for node indexOffset. The sorted position returned for the index
   * is reused as the Poi's position, keeping the index vector and the collection in the same
   * order. Callers inserting a node must already have shifted the existing indices.
   */
  private void   addRoutePointToRoute(float longitude, float latitude, String desc, int indexOffset)
  {
    int index = _poiindicesInLatLon.addElementSorted(indexOffset);
    Poi poi = this._routeptCollection.makePoi(latitude, longitude,Float.NaN,0,-1);
    poi.setXY(_zoom);
    poi.setName(desc);
    this._routeptCollection.insertPoiAt(poi, index);
  }
  
  /**
   * The size read before appending is the new node's index, e.g. 4 for a route that had 4 nodes.
   */
  public void    addLonLat(float longitude, float latitude, String desc) {
    int size = _longitudearray.getSize();
    addLonLat(longitude,latitude);
    addRoutePointToRoute(longitude,latitude,desc,size);
  }

  /**
   * Inserts a node at offset, where an offset equal to the node count appends; any other
   * out-of-range offset is ignored without error. All four coordinate vectors are updated first
   * because the edge patch reads the new node and its neighbours by index.
   */
  public void    addLonLat(float longitude, float latitude, int offset) {
    int numLonLats = this.getNumLonLats();
    if( offset < 0 || offset > numLonLats ) {
      // Invalid index
      return;
    }
    _longitudearray.insertElementAt(longitude,offset);
    _latitudearray.insertElementAt(latitude,offset);
    ProjectionUtil.toMercXYCoords(latitude, longitude, _zoom, _tmpints);
    _mercxarray.insertElementAt(_tmpints[0], offset);
    _mercyarray.insertElementAt(_tmpints[1], offset);
    // The edge patch reads only coordinates, so it can run before the route-point indices are
    // shifted.
    if( _computeDistDirection && getNumLonLats() >= 2)
      {
        addEdgeDistAndDirectionForNode(offset);
      }
    {
      // Every route point at "offset" or later moves one node to the right, whether or not a
      // route point refers to "offset" itself.
      int numRoutePoints = _poiindicesInLatLon.getSize();
      for(int i =0;i<numRoutePoints;i++) {
        int value = _poiindicesInLatLon.elementAt(i);
        if( value >= offset ) {
          _poiindicesInLatLon.setElementAt(value+1,i);
        }
      }
    }
  }

  /**
   * The old indices must be shifted inside addLonLat before the new index is added; in the reverse
   * order the new route point at offset would itself be shifted to offset+1.
   */
  public void    addLonLat(float longitude, float latitude, int offset, String desc)
  {
    this.addLonLat(longitude,latitude,offset);
    addRoutePointToRoute(longitude,latitude,desc,offset);
  }
  
  /**
   * Patches the edge vectors after a node was inserted at offset, assuming they still describe the
   * route without it. Example with nodes A,B,C (edges AB, BC) and X inserted at 1: old edge 0 is
   * overwritten with XB, then AX is inserted at 0, giving AX, XB, BC.
   */
  private void addEdgeDistAndDirectionForNode(int offset)
  {
    // Update distances
    int numLonLats = getNumLonLats();
    if( numLonLats >= 2) {
      
      if( (_edgeDistances == null ) ) {
        _edgeDistances = new FloatVector();
        _edgeDirections = new FloatVector();
      }
      
      // hasPrev and hasNext tell whether the new node has a neighbour on each side, e.g. offset 0
      // has no previous node and offset numLonLats-1 has no next one.
      int prevId = offset - 1;
      boolean hasPrev = false;
      if( offset >= 1) hasPrev = true;
      boolean hasNext = false;
      if( offset < numLonLats-1 ) hasNext = true;
      
      if( hasPrev && hasNext ) {
        // Overwrite the old edge with the edge to the next node and
        // insert the edge from the previous node.
        float cur_longitude = 0, cur_latitude = 0; 
        float next_longitude= 0, next_latitude= 0;
        int mercx, mercy, nextmercx, nextmercy;
        cur_latitude = _latitudearray.elementAt(offset);
        mercy = _mercyarray.elementAt(offset);
        cur_longitude = _longitudearray.elementAt(offset);
        mercx = _mercxarray.elementAt(offset);
        next_latitude = _latitudearray.elementAt(offset+1);
        nextmercy = _mercyarray.elementAt(offset+1);
        next_longitude = _longitudearray.elementAt(offset+1);
        nextmercx = _mercxarray.elementAt(offset+1);
        double dist = Point.distanceLatLong(cur_latitude,
                                            cur_longitude,
                                            next_latitude,
                                            next_longitude);
        double direction=BearingUtil.getCourseFromPosition(-mercy,mercx,-nextmercy,nextmercx);
        _edgeDistances.setElementAt((float)dist,prevId);
        _edgeDirections.setElementAt((float)direction,prevId);
        cur_latitude = _latitudearray.elementAt(prevId);
        mercy = _mercyarray.elementAt(prevId);
        cur_longitude = _longitudearray.elementAt(prevId);
        mercx = _mercxarray.elementAt(prevId);
        next_latitude = _latitudearray.elementAt(offset);
        nextmercy = _mercyarray.elementAt(offset);
        next_longitude = _longitudearray.elementAt(offset);
        nextmercx = _mercxarray.elementAt(offset);
        dist = Point.distanceLatLong(cur_latitude,
                                     cur_longitude,
                                     next_latitude,
                                     next_longitude);
        direction=BearingUtil.getCourseFromPosition(-mercy,mercx,-nextmercy,nextmercx);
        _edgeDistances.insertElementAt((float)dist,prevId);
        _edgeDirections.insertElementAt((float)direction,prevId);
      }
      else if ( hasPrev && (!hasNext) ) {
        // Not expected; insert the edge from the previous node.
        Dbg.println("This case should never occur because we always shift to right.");
        // With the new node last, e.g. 3 nodes and offset 2, the edge vectors hold 1 entry, so
        // inserting at prevId 1 appends the edge from node 1 to node 2.
        float cur_longitude = 0, cur_latitude = 0;
        float next_longitude= 0, next_latitude= 0;
        int mercx, mercy, nextmercx, nextmercy;
        cur_latitude = _latitudearray.elementAt(prevId);
        mercy = _mercyarray.elementAt(prevId);
        cur_longitude = _longitudearray.elementAt(prevId);
        mercx = _mercxarray.elementAt(prevId);
        next_latitude = _latitudearray.elementAt(offset);
        nextmercy = _mercyarray.elementAt(offset);
        next_longitude = _longitudearray.elementAt(offset);
        nextmercx = _mercxarray.elementAt(offset);
        double dist = Point.distanceLatLong(cur_latitude,
                                     cur_longitude,
                                     next_latitude,
                                     next_longitude);
        double direction=BearingUtil.getCourseFromPosition(-mercy,mercx,-nextmercy,nextmercx);
        _edgeDistances.insertElementAt((float)dist,prevId);
        _edgeDirections.insertElementAt((float)direction,prevId);
      }
      else if( ! hasPrev && hasNext ) {
        
        // New first node: its edge to the old first node is inserted at 0, shifting every other
        // edge up by one.
        float cur_longitude = 0, cur_latitude = 0;
        float next_longitude= 0, next_latitude= 0;
        int mercx, mercy, nextmercx, nextmercy;
        cur_latitude = _latitudearray.elementAt(offset);
        mercy = _mercyarray.elementAt(offset);
        cur_longitude = _longitudearray.elementAt(offset);
        mercx = _mercxarray.elementAt(offset);
        next_latitude = _latitudearray.elementAt(offset+1);
        nextmercy = _mercyarray.elementAt(offset+1);
        next_longitude = _longitudearray.elementAt(offset+1);
        nextmercx = _mercxarray.elementAt(offset+1);
        double dist = Point.distanceLatLong(cur_latitude,
                                     cur_longitude,
                                     next_latitude,
                                     next_longitude);
        double direction=BearingUtil.getCourseFromPosition(-mercy,mercx,-nextmercy,nextmercx);
        _edgeDistances.insertElementAt((float)dist,offset);
        _edgeDirections.insertElementAt((float)direction,offset);
      }
    }
  }
  

  /**
   * Renames the route point on node index, or creates one at that node's coordinates if it has
   * none; index must be a valid node index since the coordinates are read from the vectors.
   */
  public void    setRoutePointName(int index, String desc)
  {
    Poi poi = getRoutePoint(index);
    if( poi != null ) {
      poi.setName(desc);
    }
    else {
      addRoutePointToRoute(_longitudearray.elementAt(index),
                           _latitudearray.elementAt(index),
                           desc,index);
    }
  }
  
  /**
   * Removes the last node itself, together with any route point on it and its edge; an empty route
   * is left unchanged.
   */
  public void deleteLastRoutePoint() { 
    int size = _longitudearray.getSize();
    if( size > 0 ) {
      int i = size - 1;
      deleteRoutePoint(i);
    }
  }

  /**
   * Removes node index and everything keyed to it: its route point, the position of later
   * route-point indices, and its edges.
   */
  public void deleteRoutePoint(int index)
  {
    // pos is the position in the route-point collection, or -1 when node index has no route point.
    int pos = _poiindicesInLatLon.findIndexByBinarySearch(index);
    if( pos != -1 ) {
      // Found a route point with equal "index" so remove that
      _routeptCollection.removeElementAt(pos);
      _poiindicesInLatLon.remove(index);
    }
    {
      // Every later route point moves one node to the left.
      int numRoutePoints = _poiindicesInLatLon.getSize();
      for(int i =0;i<numRoutePoints;i++) {
        int value = _poiindicesInLatLon.elementAt(i);
        if( value > index ) {
          _poiindicesInLatLon.setElementAt(value-1,i);
        }
      }
    }
    
    // Update distances
    if( _computeDistDirection ) {
      // Edges are patched before the coordinate vectors shrink, because the patch still reads the
      // neighbours at index-1 and index+1 and relies on the old node count.
      removeEdgeDistAndDirectionForNode(index);
    }
    
    // Removing from all four vectors at the same index keeps them aligned.
    _longitudearray.removeElementAt(index);
    _latitudearray.removeElementAt(index);
    _mercxarray.removeElementAt(index);
    _mercyarray.removeElementAt(index);
  }

  /**
   * Patches the edge vectors for removing node offset while the node is still present. Example
   * with nodes A,B,C (edges AB, BC) and offset 1: edge 1 becomes AC, then edge 0 is removed,
   * leaving AC. A route of fewer than two nodes has no edges to touch.
   */
  private void removeEdgeDistAndDirectionForNode(int offset)
  {
    // Update distances
    int numLonLats = getNumLonLats();
    if( numLonLats >= 2) {
      int prevId = offset - 1;
      boolean hasPrev = false;
      if( offset >= 1) hasPrev = true;
      boolean hasNext = false;
      if( offset < numLonLats-1 ) hasNext = true;

      int mercx, mercy, nextmercx, nextmercy;
      if( hasPrev && hasNext ) {
        // Replace the two edges around the node by one edge from the
        // previous node to the next node.
        float cur_longitude = 0, cur_latitude = 0; 
        float next_longitude= 0, next_latitude= 0;
        cur_latitude = _latitudearray.elementAt(prevId);
        mercy = _mercyarray.elementAt(prevId);
        cur_longitude = _longitudearray.elementAt(prevId);
        mercx = _mercxarray.elementAt(prevId);
        next_latitude = _latitudearray.elementAt(offset+1);
        nextmercy = _mercyarray.elementAt(offset+1);
        next_longitude = _longitudearray.elementAt(offset+1);
        nextmercx = _mercxarray.elementAt(offset+1);

        double dist = Point.distanceLatLong(cur_latitude,
                                     cur_longitude,
                                     next_latitude,
                                     next_longitude);
        double direction=BearingUtil.getCourseFromPosition(-mercy,mercx,-nextmercy,nextmercx);
        // Writing the merged edge at offset first and then removing prevId shifts the merged edge
        // down to prevId.
        _edgeDistances.setElementAt((float)dist,offset);
        _edgeDirections.setElementAt((float)direction,offset);
        _edgeDistances.removeElementAt(prevId);
        _edgeDirections.removeElementAt(prevId);
      }
      else if ( hasPrev && (!hasNext) ) {
        // Last node: only its incoming edge at prevId exists.
        _edgeDistances.removeElementAt(prevId);
        _edgeDirections.removeElementAt(prevId);
      }
      else if( ! hasPrev && hasNext ) {
        // First node: only its outgoing edge at 0 exists.
        _edgeDistances.removeElementAt(offset);
        _edgeDirections.removeElementAt(offset);
      }
    }
  }

  /**
   * Recomputes in place the incoming edge offset-1 and the outgoing edge offset of a moved node,
   * skipping whichever one does not exist at the route's ends; the edge count stays the same.
   */
  private void updatedEdgeDistAndDirectionForNode(int offset) {
    if( ! _computeDistDirection ) {
      // Distances computation not required.
      return;
    }
    int numLonLats = getNumLonLats();
    int mercx, mercy,nextmercx,nextmercy;
    if( offset >= 1 ) {
      float cur_longitude = 0, cur_latitude = 0; 
      float next_longitude= 0, next_latitude= 0;
      int prevId = offset-1;
      cur_latitude = _latitudearray.elementAt(prevId);
      mercy = _mercyarray.elementAt(prevId);
      cur_longitude = _longitudearray.elementAt(prevId);
      mercx = _mercxarray.elementAt(prevId);
      next_latitude = _latitudearray.elementAt(offset);
      nextmercy = _mercyarray.elementAt(offset);
      next_longitude = _longitudearray.elementAt(offset);
      nextmercx = _mercxarray.elementAt(offset);
      
      double dist = Point.distanceLatLong(cur_latitude,
                                   cur_longitude,
                                   next_latitude,
                                   next_longitude);
      double direction=BearingUtil.getCourseFromPosition(-mercy,mercx,-nextmercy,nextmercx);
      _edgeDistances.setElementAt((float)dist,offset-1);
      _edgeDirections.setElementAt((float)direction,offset-1);
      
    }
    if( offset < numLonLats-1 ) {
      float cur_longitude = 0, cur_latitude = 0; 
      float next_longitude= 0, next_latitude= 0;
      int nextId = offset+1;
      cur_latitude = _latitudearray.elementAt(offset);
      mercy = _mercyarray.elementAt(offset);
      cur_longitude = _longitudearray.elementAt(offset);
      mercx = _mercxarray.elementAt(offset);
      next_latitude = _latitudearray.elementAt(nextId);
      nextmercy = _mercyarray.elementAt(nextId);
      next_longitude = _longitudearray.elementAt(nextId);
      nextmercx = _mercxarray.elementAt(nextId);

      double dist = Point.distanceLatLong(cur_latitude,
                                   cur_longitude,
                                   next_latitude,
                                   next_longitude);
      double direction=BearingUtil.getCourseFromPosition(-mercy,mercx,-nextmercy,nextmercx);
      _edgeDistances.setElementAt((float)dist,offset);
      _edgeDirections.setElementAt((float)direction,offset);
    }
  }
  
  /**
   * Nudges node pos by deltaPixels screen pixels at the caller's zoom. Stored coordinates are
   * rescaled by shifting by the zoom difference, e.g. _zoom 20 and zoom 15 give a right shift by
   * 5, so one pixel at zoom 15 equals 32 units at zoom 20. The low bits dropped by that right
   * shift are lost when the position is converted back and reprojected at _zoom.
   */
  public void moveLonLat(int pos,int direcnType,int deltaPixels,int zoom)
  {
    int numEntries = _mercxarray.getSize();
    // An out-of-range pos is ignored.
    if( pos < 0 || pos >= numEntries ) return;
    int mercx = _mercxarray.elementAt(pos);
    int mercy = _mercyarray.elementAt(pos);
    int zoom_diff = zoom - _zoom;
    boolean do_left_shift = true;
    if( zoom_diff < 0 ) {
      zoom_diff = -zoom_diff;
      do_left_shift = false;
    }
    if( do_left_shift ) {
      mercx <<= zoom_diff;
      mercy <<= zoom_diff;
    }
    else {
      mercx >>= zoom_diff;
      mercy >>= zoom_diff;
    }
    // 1 = up, 2 = down, 4 = right, 8 = left
    switch(direcnType) {
    case 8:mercx -= deltaPixels;break;
    case 1:mercy -= deltaPixels;break;
    case 4:mercx += deltaPixels;break;
    case 2:mercy += deltaPixels;break;
    // Any other direction code leaves the coordinates unshifted, but the node is still converted
    // and reprojected.
    default:break;
    }

    ProjectionUtil.toLonLatPosition(mercx, mercy, zoom, _tmplonlats);
    float longitude = _tmplonlats[0];
    float latitude = _tmplonlats[1];

    _longitudearray.setElementAt(longitude,pos);
    _latitudearray.setElementAt(latitude,pos);
    ProjectionUtil.toMercXYCoords(latitude, longitude, _zoom, _tmpints);
    mercx = _tmpints[0];
    mercy = _tmpints[1];
    _mercxarray.setElementAt(mercx,pos);
    _mercyarray.setElementAt(mercy,pos);
    updatedEdgeDistAndDirectionForNode(pos);
  }
  
  /**
   * Moves node pos by fractional pixel offsets at the caller's zoom, scaled by 2^(_zoom-zoom) and
   * rounded; e.g. _zoom 20, zoom 18 and movedXpixels 2.5 add round(10.0) = 10 units. The rounded
   * mercator values are stored as they are and the lon/lat are derived from them, and any route
   * point on the node receives both.
   */
  public void moveLonLat(int pos,double movedXpixels,double movedYpixels,int zoom)
  {
    int numEntries = _mercxarray.getSize();
    if( pos < 0 || pos >= numEntries ) return;
    int mercx = _mercxarray.elementAt(pos);
    int mercy = _mercyarray.elementAt(pos);
    int zoom_diff = _zoom - zoom;
    mercx = (int)Math.round(mercx + movedXpixels * Math.pow(2,zoom_diff));
    mercy = (int)Math.round(mercy + movedYpixels * Math.pow(2,zoom_diff));
    CanvasPoint p = new CanvasPoint();
    p.X = mercx;
    p.Y = mercy;
    WGS84Position gridPt = ProjectionUtil.toGridPosition(p, _zoom);
    float longitude = (float)gridPt.longitude;
    float latitude = (float)gridPt.latitude;

    _longitudearray.setElementAt(longitude,pos);
    _latitudearray.setElementAt(latitude,pos);
    _mercxarray.setElementAt(mercx,pos);
    _mercyarray.setElementAt(mercy,pos);
    mercx = _mercxarray.elementAt(pos);
    mercy = _mercyarray.elementAt(pos);
    updatedEdgeDistAndDirectionForNode(pos);
    Poi routePoint = getRoutePoint(pos);
    if( routePoint != null ) {
      routePoint.setLonLat(longitude,latitude);
      routePoint.setXYDirect(mercx,mercy);
    }
  }
  
  /**
   * Maps a node index to the position of its route point in the collection, or -1; relies on the
   * index vector being sorted.
   */
  public int getRoutePointIndex(int index) {
    return _poiindicesInLatLon.findIndexByBinarySearch(index);
  }
    
  public Poi getRoutePoint(int index)
  {
    int pos = getRoutePointIndex(index);
    if( pos != -1 ) {
      return _routeptCollection.elementAt(pos);
    }
    return null;
  }

  /**
   * Returns the live vector itself; compare reads it from the other route.
   */
  IntVector getPoiIndicesInLatLon() {
    return this._poiindicesInLatLon;
  }
  
  private int getNumOnRoutePoints() {
    if( this._routeptCollection != null ) {
      return this._routeptCollection.getSize();
    }
    return 0;
  }
  
  public PoiCollection getRoutePoints() {
    return this._routeptCollection;
  }
    
  public int getZoom() { return _zoom; }
  
  /**
   * These accessors return the internal vectors themselves, so callers that change them bypass the
   * edge and route-point bookkeeping.
   */
  public FloatVector getLongitudeArray(){
    return _longitudearray;
  }
  
  public int getNumLonLats() {
    return _longitudearray.getSize();
  }
  
  /**
   * Clears the route points while keeping all nodes and edges; the index vector and the collection
   * are emptied together so their lengths stay equal.
   */
  public void removeAllOnRoutePois() {
    this._poiindicesInLatLon.removeAllElements();
    _routeptCollection.removeAll();
  }
  
  public FloatVector getLatitudeArray() {
    return _latitudearray;
  }

  public IntVector getMercxArray() {
    return _mercxarray;
  }

  public IntVector getMercyArray() {
    return _mercyarray;
  }

  /**
   * Mercator values print as floats, e.g. 123456.0, and poidesc is "null" when the node has no
   * route point.
   */
  public String routePointToString(int i) {
    float longitude = _longitudearray.elementAt(i);
    float latitude = _latitudearray.elementAt(i);
    float mercx = _mercxarray.elementAt(i);
    float mercy = _mercyarray.elementAt(i);
    Poi poiDesc = getRoutePoint(i);
    String poiname = "null";
    if( poiDesc != null ) {
      poiname = poiDesc.toString() ;
    }
    String str =
      " lon=" + longitude
      + " lat=" + latitude
      + " mercx=" + mercx
      + " mercy=" + mercy
      + " poidesc=" + poiname;
    return str;
  }

  /**
   * Prints the nodes, then the edges only if the edge vectors exist, then the along-route
   * waypoints.
   */
  public void print() {
    int lonlensize = _longitudearray.getSize();
    for(int i=0;i<lonlensize;i++) {
      String str = this.routePointToString(i);
      System.out.println(str);
    }
    if( _edgeDistances != null ) {
      int distlen = _edgeDistances.getSize();
      for(int i=0;i<distlen;i++) {
        String str = "Dist=" + _edgeDistances.elementAt(i) +
          ":Dir=" + _edgeDirections.elementAt(i);
        System.out.println(str);
      }
    }
    if( _alongRouteWayptCollection != null ) {
      int alongroutelen = _alongRouteWayptCollection.getSize();
      for(int i =0;i<alongroutelen;i++) {
        Poi point = this.getAlongRouteWayPoint(i);
        System.out.println(point.toString());
      }
    }
    else {
      System.out.println("No along route way points.");
    }
  }

  /**
   * Creates the waypoint collection on first use with the route's zoom; consistencyCheck requires
   * both collections to share a zoom.
   */
  private void setUpIfNullAlongRouteWayPoints() {
    if( _alongRouteWayptCollection == null ) {
      _alongRouteWayptCollection = PoiDb.createPoiCollection();
      _alongRouteWayptCollection.setZoom(_zoom);
    }
  }
  
  /**
   * Appends at the end, so waypoints keep insertion order rather than order along the route.
   */
  public void addAlongRouteWayPoint(float longitude, float latitude, String string) {
    setUpIfNullAlongRouteWayPoints();
    Poi poi = _alongRouteWayptCollection.makePoi(latitude, longitude,Float.NaN,0,-1);
    poi.setXY(_zoom);
    poi.setName(string);
    _alongRouteWayptCollection.addPoi(poi);
  }
  
  /**
   * Returns null when no collection exists; indices past its size are left to the collection.
   */
  public Poi getAlongRouteWayPoint(int index) {
    if( _alongRouteWayptCollection != null ) {
      return _alongRouteWayptCollection.elementAt(index);
    }
    return null;
  }

  public PoiCollection getAlongRouteWayPoints() {
    return this._alongRouteWayptCollection;
  }
  
  /**
   * Stores the caller's collection directly without setting its zoom, so it must already use _zoom
   * or consistencyCheck throws.
   */
  public void setAlongRouteWayPoints(PoiCollection pois) {
    this._alongRouteWayptCollection = pois;
  }
  
  /**
   * Does nothing when there is no collection.
   */
  public void deleteAlongRouteWayPoint(int index) {
    if( _alongRouteWayptCollection != null ) {
      _alongRouteWayptCollection.removeElementAt(index);
    }
  }
  
  public void setAlongRouteWayPointName(int index, String desc) {
    if( _alongRouteWayptCollection != null ) {
      Poi poi = getAlongRouteWayPoint(index);
      if( poi != null ) {
        poi.setName(desc);
      }
    }
  }
  
  /**
   * Same pixel nudge as the node version, applied to the waypoint's own x/y. numEntries starts at
   * -1 so that without a collection every pos fails the range test.
   */
  public void moveAlongRouteWayPoint(int pos,int direcnType,int deltaPixels,int zoom) {
	  int numEntries = -1;
	  if( _alongRouteWayptCollection != null ) {
		  numEntries = _alongRouteWayptCollection.getSize();
	  }
	  if( pos < 0 || pos >= numEntries ) return;
	  Poi poi =getAlongRouteWayPoint(pos);
	  if( poi != null ) {
		  int mercx = poi.getX();
		  int mercy = poi.getY();
		  int zoom_diff = zoom - _zoom;
		  boolean do_left_shift = true;
		  if( zoom_diff < 0 ) {
			  zoom_diff = -zoom_diff;
			  do_left_shift = false;
		  }
		  if( do_left_shift ) {
			  mercx <<= zoom_diff;
			  mercy <<= zoom_diff;
		  }
		  else {
			  mercx >>= zoom_diff;
			  mercy >>= zoom_diff;
		  }
		  // 1 = up, 2 = down, 4 = right, 8 = left
		  switch(direcnType) {
		  case 8:mercx -= deltaPixels;break;
		  case 1:mercy -= deltaPixels;break;
		  case 4:mercx += deltaPixels;break;
		  case 2:mercy += deltaPixels;break;
		  default:break;
		  }

		  ProjectionUtil.toLonLatPosition(mercx, mercy, zoom,_tmplonlats);
		  float longitude = _tmplonlats[0];
		  float latitude = _tmplonlats[1];

		  // setXY recomputes the Poi's x/y at _zoom from the new lon/lat, which come from the
		  // shifted caller-zoom pixel.
		  poi.setLonLat(longitude, latitude);
		  poi.setXY(_zoom);
	  }
  }
  
  /**
   * Same fractional move as the node version: the offsets are scaled by 2^(_zoom-zoom) and
   * rounded, the rounded x/y are stored directly, and lon/lat are derived from them.
   */
  public void moveAlongRouteWayPoint(int pos,double movedXpixels, double movedYpixels,int zoom) {
	  int numEntries = -1;
	  if( _alongRouteWayptCollection != null ) {
		  numEntries = _alongRouteWayptCollection.getSize();
	  }
	  if( pos < 0 || pos >= numEntries ) return;
	  Poi poi =getAlongRouteWayPoint(pos);
	  if( poi != null ) {
		  int mercx = poi.getX();
		  int mercy = poi.getY();
		  int zoom_diff =  _zoom - zoom;
		  mercx = (int)Math.round(mercx + movedXpixels * Math.pow(2,zoom_diff));
		  mercy = (int)Math.round(mercy + movedYpixels * Math.pow(2,zoom_diff));
		  CanvasPoint p = new CanvasPoint();
		  p.X = mercx;
		  p.Y = mercy;
		  WGS84Position gridPt = ProjectionUtil.toGridPosition(p, _zoom);
		  float longitude = (float)gridPt.longitude;
		  float latitude = (float)gridPt.latitude;

	      poi.setLonLat(longitude, latitude);
	      poi.setXYDirect(mercx, mercy);
	  }	
  }
  
  /**
   * Fixed file names inside a route directory; the node track file instead gets a time-based name.
   */
  private static final String routePointsFile = "routepoints.txt.gz";
  private static final String routePointIndexFile = "rpindex.txt.gz";
  private static final String alongRouteWayPointsFile = "alongroute.txt.gz";
 
  /**
   * Writes lon/lat for nodes startIndex through endIndex in the shared track format; the only
   * caller passes the last index, size-1, as endIndex.
   */
  private void serializeLonLatPoints(DataOutputStream out_stream, int startIndex, int endIndex)
    throws IOException
  {
    Track.serializeAsTrack(out_stream,_longitudearray,_latitudearray,
                           startIndex, endIndex);
  }

  private static void serializeRoutePointsIndex(IntVector routePointsIndex,
                                                PrintStream output_stream) throws
    IOException
  {
    output_stream.println(INDEX_FILE_VERSION);
    int numEntries = routePointsIndex.getSize();
    for(int i =0;i<numEntries ;i++) {
      output_stream.println(routePointsIndex.elementAt(i));
    }
  }

  private void serializeRoutePoints(PrintStream output_stream) throws IOException
  {
    this._routeptCollection.serializeAsText(output_stream);
  }

  private void serializeAlongRouteWayPoints(PrintStream output_stream) throws IOException
  {
    this._alongRouteWayptCollection.serializeAsText(output_stream);
  }
  
  /**
   * Writes all nodes to a new gzipped file named by the current time in milliseconds plus ".trk",
   * so each call creates another file rather than overwriting one; an empty route writes nothing.
   */
  private void serializeLonLatPoints(String dirpath)
    throws IOException
  {
    if( _longitudearray == null || 
        _longitudearray.getSize() <= 0 ) return;
    if( !dirpath.endsWith("/") ) {
      dirpath += "/";
    }
    String file = dirpath + System.currentTimeMillis() + ".trk";
    DataOutputStream data_output_stream = null;
    try {
      FileOutputStream file_output_stream = FileUtil.createFile(file);
      GZIPOutputStream gzip_output_stream =
          new GZIPOutputStream(file_output_stream);
      data_output_stream = new DataOutputStream(gzip_output_stream);
      // endIndex is the last valid index, not a count.
      this.serializeLonLatPoints(data_output_stream,0,_longitudearray.getSize()-1);
    }
    catch (IOException e) {
      // IOExceptions pass through; any other exception is rethrown as an IOException carrying only
      // its text.
      throw e;
    }
    catch (Exception e) {
      throw new IOException(e.toString());
    }
    finally {
      // Closing the outermost stream also finishes the gzip data and closes the file; failures
      // while closing are ignored.
      if( data_output_stream != null ) {
        try {
          data_output_stream.flush();
          data_output_stream.close();
        }
        catch (Exception ignore) {
        }
      }
    }
  }
  
  /**
   * Adds a separator only when it is missing, e.g. "tracks/r1" gives "tracks/r1/rpindex.txt.gz".
   */
  private static String getRoutePointIndexFileUrl(String trackDir) {
    String file = trackDir;
    if( !trackDir.endsWith("/") ) {
      file += "/";
    }
    file += routePointIndexFile;
    return file;
  }
  
  /**
   * Writes no file for a null or empty index, so a later unserializeFrom finds no file and keeps
   * the route's own index vector.
   */
  public static void serializeRoutePointsIndex(IntVector poiIndicesInLatLon,String dirpath)
  throws IOException {
    if( poiIndicesInLatLon == null || 
        poiIndicesInLatLon.getSize() <= 0 ) return;
    String file = getRoutePointIndexFileUrl(dirpath);
    PrintStream print_stream = null;
    try {
      FileOutputStream file_output_stream = FileUtil.createFile(file);
      GZIPOutputStream gzip_output_stream = new GZIPOutputStream(file_output_stream);
      print_stream = new PrintStream(gzip_output_stream);
      serializeRoutePointsIndex(poiIndicesInLatLon, print_stream);
    }
    catch (IOException e) {
      throw e;
    }
    catch (Exception e) {
      throw new IOException(e.toString());
    }
    finally {
      if( print_stream != null ) {
        try {
          print_stream.flush();
          print_stream.close();
        }
        catch (Exception ignore) {
        }
      }
    }
  }

  private void serializeRoutePointsIndex(String dirpath) throws IOException {
    serializeRoutePointsIndex(this._poiindicesInLatLon, dirpath);
  }
  
  public static String getRoutePointsFileUrl(String trackDir) {
    String file = trackDir;
    if( !trackDir.endsWith("/") ) {
      file += "/";
    }
    file += routePointsFile;
    return file;
  }
  
  /**
   * A null or empty collection writes no file, and unserializeRoutePoints then skips loading.
   */
  public static void serializeRoutePoints(PoiCollection poiCollection, String dirpath)
    throws IOException
  {
    if( poiCollection == null ||  poiCollection.getSize() <= 0 ) return;
    
    String file = getRoutePointsFileUrl(dirpath);
    PoiDb poiDb = PoiDb.getInstance();
    poiDb.savePoisToFile(poiCollection,file);
  }

  private void serializeRoutePoints(String dirpath) throws IOException {
    serializeRoutePoints(this._routeptCollection,dirpath);
  }
 
  public static String getAlongRouteWayPointsFileUrl(String trackDir) {
    String file = trackDir;
    if( !trackDir.endsWith("/") ) {
      file += "/";
    }
    file += alongRouteWayPointsFile;
    return file;
  }
  
  public static void serializeAlongRouteWayPoints(PoiCollection poiCollection, String dirpath)
    throws IOException
  {
    if( poiCollection== null || poiCollection.getSize() <= 0 ) return;
    
    String file = getAlongRouteWayPointsFileUrl(dirpath);
    PoiDb poiDb = PoiDb.getInstance();
    poiDb.savePoisToFile(poiCollection,file);
  }

  private void serializeAlongRouteWayPoints(String dirpath) throws IOException {
    serializeAlongRouteWayPoints(this._alongRouteWayptCollection,dirpath);
  }
  
  /**
   * Writes the four parts in a fixed order; an exception from one part stops the rest.
   */
  public void serializeTo(String dirpath)
    throws IOException
  {
    this.serializeLonLatPoints(dirpath);
    this.serializeRoutePointsIndex(dirpath);
    this.serializeRoutePoints(dirpath);
    this.serializeAlongRouteWayPoints(dirpath);
  }

  /**
   * Appends to the lon/lat vectors only; the mercator vectors are filled separately by the caller.
   */
  public void unserializeLonLatPoints(DataInputStream dis, int maxPoints)
    throws java.io.IOException, MaxCapacityExceededException
  {
    Track.unserializeIntoFloatVector(dis,_longitudearray,_latitudearray,maxPoints);
  }

  /**
   * Reads the format written by serializeRoutePointsIndex. The version line is read but not
   * checked, reading stops at end of stream, and a non-numeric line, including an empty one,
   * raises NumberFormatException.
   */
  private static IntVector unserializeRoutePointsIndex(LineNumberReader input_stream)
    throws IOException, NumberFormatException
  {
    IntVector routePointsIndex = null;
    try {
      routePointsIndex = new IntVector();
      // Skip the version line.
      input_stream.readLine();
      while(true) {
        String str = input_stream.readLine();
        if( str == null ) break;
        int index = Integer.parseInt(str);
        routePointsIndex.addElement(index);
      }
      return routePointsIndex;
    }
    catch (EOFException e) {
      return routePointsIndex;
    }
    catch (NumberFormatException e) {
      throw e;
    }
    catch (IOException e) {
      throw e;
    }
    catch (Exception e) {
      throw new IOException(e.toString());
    }
  }
  
  /** Loads the lon/lat points of every track segment of the entry and
   * computes their mercator coordinates.
   */
  public void unserializeLonLatPoints(TrackStore.TrackEntry track_entry)
    throws IOException, MaxCapacityExceededException
  {
    try {
      // Segments are appended in the order the entry lists them, so their points form one node
      // sequence.
      Enumeration list = track_entry.getTrackSegmentEntries().elements();
      while( list.hasMoreElements() ) {
        DataInputStream dis = null;
        try {
          TrackStore.TrackStoreEntry segmentEntry = (TrackStore.TrackStoreEntry)list.nextElement();
          String absoluteUrl = segmentEntry.getURL();
          File trackSegmentFile = new File(absoluteUrl);
          FileInputStream file_input_stream = new FileInputStream(trackSegmentFile);
          GZIPInputStream gzip_input_stream = new GZIPInputStream(file_input_stream);
          dis = new DataInputStream(gzip_input_stream);
          this.unserializeLonLatPoints(dis,MAX_POINTS_IN_EDITABLE_PATH);
        }
        catch (MaxCapacityExceededException e) {
          throw e;
        }
        catch (IOException e) {
          throw e;
        }
        finally {
          if(dis != null){
            try {
              dis.close();
            }catch (IOException ignore) {}            
          }
        }
      }
    }
    catch (MaxCapacityExceededException e) {
      throw e;
    }
    catch (IOException e) {
      throw e;
    }
    catch (Exception e) {
      throw new IOException(e.toString());
    }
    // Every point is projected from index 0 and appended, so the mercator vectors match the
    // lon/lat vectors only when all four were empty before the call; no edges are computed here.
    int numLonLatsRead = _longitudearray.getSize();
    for( int i = 0;i<numLonLatsRead ;i++){
      float longitude = _longitudearray.elementAt(i);
      float latitude  = _latitudearray.elementAt(i);
      ProjectionUtil.toMercXYCoords(latitude, longitude, _zoom, _tmpints);
      _mercxarray.addElement(_tmpints[0]);
      _mercyarray.addElement(_tmpints[1]);
    }
  }

  /**
   * Returns null when no index file exists under the entry's URL; every failure, including a
   * malformed number, is reported as an IOException naming the index file.
   */
  public static IntVector unserializeRoutePointsIndex(TrackStore.TrackEntry trackEntry)
    throws IOException, NumberFormatException
  {
    String file = getRoutePointIndexFileUrl(trackEntry.getURL());
    if( !FileUtil.exists(file) ) return null;
    
    IntVector routePointsIndex = null;
    GZIPInputStream gzip_input_stream = null;
    InputStream file_input_stream = null;
    try {
      file_input_stream = new FileInputStream(new File(file));
      gzip_input_stream = new GZIPInputStream(file_input_stream);
      InputStreamReader reader_stream = new InputStreamReader(gzip_input_stream);
      LineNumberReader input_stream = new LineNumberReader(reader_stream);
      routePointsIndex = unserializeRoutePointsIndex(input_stream);
    }
    catch (Exception e) {
      throw new IOException("Failed to load route point index file: "+ e.toString());
    }
    finally {
      // Closing the gzip stream also closes the file stream; if the gzip constructor failed, only
      // the file stream is open and the second close releases it.
      if( gzip_input_stream != null ) {
        try { gzip_input_stream.close(); }
        catch (Exception ignore) {
        }
      }
      if( file_input_stream != null ) {
        try { file_input_stream.close(); }
        catch (Exception ignore) {
        }
      }
    }
    return routePointsIndex;
  }
  
  /**
   * Loads into the existing collection; a missing file leaves it unchanged.
   */
  public void unserializeRoutePoints(TrackStore.TrackEntry trackEntry)
    throws IOException
  {
    String file = getRoutePointsFileUrl(trackEntry.getURL());
    if( !FileUtil.exists(file) ) return;

    PoiDb poiDb = PoiDb.getInstance();
    poiDb.loadPoisFromFileToCollection(file, false,_routeptCollection);
  }

  /**
   * Creates the collection with the route's zoom before loading, and only when the file exists.
   */
  public void unserializeAlongRouteWayPoints(TrackStore.TrackEntry trackEntry)
    throws IOException
  {
    String file = getAlongRouteWayPointsFileUrl(trackEntry.getURL());
    if( !FileUtil.exists(file) ) return;

    this.setUpIfNullAlongRouteWayPoints();
    PoiDb poiDb = PoiDb.getInstance();
    poiDb.loadPoisFromFileToCollection(file,false,_alongRouteWayptCollection);
  }

  /**
   * Checks after loading that there are no more route-point indices than nodes and that the last
   * index, the largest since the vector is sorted, names an existing node; e.g. 5 nodes with last
   * index 5 fail with "5>4". Both problems are reported in one IOException.
   */
  private void doConsistencyCheck() throws IOException {
    if( this._poiindicesInLatLon != null ) {
      int poiIndicesLen = this._poiindicesInLatLon.size();
      String errorString = "";
      boolean gotError = false;
      if( poiIndicesLen > this._longitudearray.getSize() ) {
        errorString += "OnRoutePois length higher then LonLats" + ":" + poiIndicesLen + ">" + this._longitudearray.size();
        gotError = true;
      }
      if( poiIndicesLen > 0 ) {
        int maxPoiIndex = _poiindicesInLatLon.elementAt(poiIndicesLen-1);
        if( maxPoiIndex > _longitudearray.size()-1 ) {
          gotError = true;
          errorString += "max OnRoutePoi index higher then LonLats" + ":" + maxPoiIndex + ">" + (this._longitudearray.size()-1);
        }
      }
      if( gotError ) throw new IOException(errorString);
    }
  }
  
  /**
   * Nodes load first so the final check can compare indices against them, and the loaded index
   * replaces the current one only when its file exists. Edge vectors are not rebuilt here;
   * computeEdgeDistanceAndDirectionsIfNecessary does that on request.
   */
  public void unserializeFrom(TrackStore.TrackEntry trackEntry)
    throws IOException, MaxCapacityExceededException
  {
    this.unserializeLonLatPoints(trackEntry);
    IntVector rpi = unserializeRoutePointsIndex(trackEntry);
    if( rpi != null ) {
      this._poiindicesInLatLon = rpi;
    }
    this.unserializeRoutePoints(trackEntry);
    this.unserializeAlongRouteWayPoints(trackEntry);
    this.doConsistencyCheck();
  }
  
  /**
   * Returns true or throws IllegalStateException; it never returns false. Edge counts are checked
   * only once the edge vectors exist, e.g. 4 nodes need exactly 3 edges.
   */
  public boolean consistencyCheck()
  {
    int numLonLatPoints=this._longitudearray.getSize();
    int numRoutePointIndices = this._poiindicesInLatLon.getSize();
    int numPois = this._routeptCollection.getSize();
    if( this._latitudearray.getSize() != numLonLatPoints ) {
      throw new IllegalStateException("lonlen and latlen are not same.");
    }
    if( this._mercxarray.getSize() != this._mercyarray.getSize() ) {
      throw new IllegalStateException("mercxlen and mercylen are not same.");
    }
    if( this._mercxarray.getSize() != numLonLatPoints ) {
      throw new IllegalStateException("lonlen and mercxlen are not same.");
    }
    if( numRoutePointIndices != numPois ) {
      throw new IllegalStateException("poiIndexLen and routePointsLen are not same.");
    }
    if( this._alongRouteWayptCollection != null && (this._alongRouteWayptCollection.getZoom() != this._routeptCollection.getZoom()) ) {
      throw new IllegalStateException("routepointzoom and alongroutezoom are not same.");
    }
    if (this._edgeDistances != null) {
      int numEdgeDist = _edgeDistances.getSize();
      int numEdgeDir = _edgeDirections.getSize();
      if (numEdgeDist != numEdgeDir) {
        throw new IllegalStateException("Unequal number of distances and directions:" +
                                        numEdgeDist + "!=" + numEdgeDir);
      }
      if ((numLonLatPoints-1) != numEdgeDist) {
        throw new IllegalStateException("Number of edges should be one less than number of nodes :" +
                                        numLonLatPoints + "," + numEdgeDist);
      }
    }
    return true;
  }


  /**
   * Both routes are checked first, so an inconsistent one throws instead of comparing unequal, and
   * the argument is cast to this class. Nodes, mercator coordinates, route-point indices and both
   * Poi collections are compared; edges and user data are not.
   */
  public boolean compare(EditableRoute ert)
  {
    this.consistencyCheck();
    ert.consistencyCheck();
    EditableRouteImpl eri = (EditableRouteImpl)ert;
    
    int numlonlats1 = this._longitudearray.getSize();
    int numlonlats2 = eri.getLongitudeArray().getSize();
    if( numlonlats1 != numlonlats2 ) return false;
    FloatVector latitudePts = eri.getLongitudeArray();
    if( ! this._longitudearray.compare(latitudePts) ) return false;
    
    latitudePts = eri.getLatitudeArray();
    if( ! this._latitudearray.compare(latitudePts) ) return false;

    IntVector mercxPts = eri.getMercxArray();
    if( ! this._mercxarray.compare(mercxPts) ) return false;

    IntVector mercyPts = eri.getMercyArray();
    if( ! this._mercyarray.compare(mercyPts) ) return false;
    
    IntVector poiIndicesLatLon = eri.getPoiIndicesInLatLon();
    if( ! this._poiindicesInLatLon.compare(poiIndicesLatLon) ) return false;
    
    if( ! comparePoiCollections(this._routeptCollection,eri.getRoutePoints()) ) return false;
    if( ! comparePoiCollections(this._alongRouteWayptCollection,eri.getAlongRouteWayPoints()) ) return false;
    return true;
  }

  /**
   * Two null collections count as equal and one null as unequal; otherwise the collections compare
   * themselves.
   */
  private static boolean comparePoiCollections(PoiCollection lhsP, PoiCollection rhsP) {
    if( lhsP != null || rhsP != null ) {
      if( lhsP == null && rhsP != null || lhsP != null && rhsP == null )
        return false;
      if( ! lhsP.compare(rhsP) ) return false;
    }
    return true;

  }
  
  public void setUserIntData(int data) {
    this._userData = data;
  }

  public int getUserIntData() {
    return _userData;
  }
  
  /* Returns, for each route point, the distance along the route from that
   * point to the end of the route, or null if there are no route points.
   */
  protected float[]  getDistanceToEndForEachAssistPoint()
  {
    PoiCollection poicollection= getRoutePoints();
    if (poicollection != null && poicollection.getSize() > 0){
      int n = poicollection.getSize();
      float results[] = new float[n];
      // NaN marks route points not yet reached, so the check below finds any whose node index
      // matches no node.
      for (int i=0; i<n; i++) results[i] = Float.NaN;

      FloatVector lons = getLongitudeArray();
      FloatVector lats = getLatitudeArray();

      int i = lons.size()-1;
      float ax, ay, bx, by;
      float dist_sum = 0;
      boolean hasPrev = false;

      ax = Float.NaN;
      ay = Float.NaN;
      
      // Walks from the last node back to the first, so dist_sum is the distance along the route
      // from node i to the end. Example: edges of 100 and 50 with route points on nodes 0 and 2
      // give 0 for node 2 and 150 for node 0.
      for (; i>=0; i--) {
        bx = ax;
        by = ay;
        ax = lons.elementAt(i);
        ay = lats.elementAt(i);

        if( hasPrev ){
          // Arguments are latitude then longitude, as in the other distance calls.
          dist_sum += Point.distanceLatLong(by,bx,ay,ax);
        }else{
          dist_sum = 0;
        }
        hasPrev = true;

        int assistPointLocation = getRoutePointIndex(i);

        if (assistPointLocation != -1) {
          results[assistPointLocation] = dist_sum;
        }
      }
      
      // Safety check
      for (int j=0; j<n; j++){
        if (Float.isNaN(results[j])){
          throw new IllegalStateException("An error ocurred in setting distance for each assist point.");
        }
      }
      return results;

    }else{

      return null;

    }

  }
  
  /**
   * Appends edges for every consecutive node pair to whatever the edge vectors already hold, so
   * its only caller runs it when they are null or empty.
   */
  private void computeEdgeDistanceAndDirections() {
    // Update distances
    int numLonLats = getNumLonLats();
    if( numLonLats >= 2) {
      float cur_longitude = 0, cur_latitude = 0;
      float next_longitude= 0, next_latitude= 0;
      int cur_mercx, cur_mercy, next_mercx, next_mercy;
      for(int i = 1;i<numLonLats;i++) {
        cur_longitude  = _longitudearray.elementAt(i-1);
        cur_mercx  = _mercxarray.elementAt(i-1);
        cur_latitude = _latitudearray.elementAt(i-1);
        cur_mercy = _mercyarray.elementAt(i-1);
        next_longitude = _longitudearray.elementAt(i);
        next_mercx=_mercxarray.elementAt(i);
        next_latitude = _latitudearray.elementAt(i);
        next_mercy=_mercyarray.elementAt(i);
        addDistAndDirection(cur_latitude,cur_longitude,
                            next_latitude,next_longitude,
                            cur_mercx,cur_mercy,
                            next_mercx,next_mercy);
      }
    }
  }

  /**
   * E.g. 5 nodes with 5 route points allow it; 5 nodes with 2 do not.
   */
  private boolean okayToComputeEdgeDistancesAndDirections() {
    // Edge distances and directions are computed only if the number of route
    // points is the same as the number of lon lat points.
    if( this.getNumLonLats() == this.getNumOnRoutePoints() ) {
      return true;
    }
    else return false;
  }

  /**
   * Builds edges once when none exist and the counts match, then turns on tracking so later edits
   * keep them current; a route that already has edges is left alone.
   */
  public void computeEdgeDistanceAndDirectionsIfNecessary() {
    if( _edgeDistances == null || _edgeDistances.getSize() <= 0 ) {
      if( ! okayToComputeEdgeDistancesAndDirections() ) {
        return;
      }
      computeEdgeDistanceAndDirections();
      _computeDistDirection = true;
    }
  }
  
  public FloatVector getEdgeDistances() {
    return _edgeDistances;
  }

  public FloatVector getEdgeDirections() {
    return _edgeDirections;
  }

  /**
   * Uses the same node and route-point count test as the edge computation.
   */
  public boolean getShowBearingToNextAssistPoint() {
    if( this.okayToComputeEdgeDistancesAndDirections() ) return true;
    else return false;
  }

  /**
   * True when the node has a predecessor, i.e. indices 1 to n-1.
   */
  public boolean canAddPointMidwayPrior(int indexOfPoint2) {
    int numLonLats = getNumLonLats();
    if( indexOfPoint2 >= 1 && indexOfPoint2 < numLonLats ) return true;
    else return false;
  }
  
  /**
   * Inserts the plain average of the two lon/lat pairs at indexOfPoint2, so the new node sits
   * between the pair and the old point 2 moves one place right. It always gets a route point named
   * after point 2, e.g. "Marker:3_p" when node 3 has none.
   */
  public void addPointMidwayPrior(int indexOfPoint2) {
    if( ! this.canAddPointMidwayPrior(indexOfPoint2) ) return;
    float point1lon = _longitudearray.elementAt(indexOfPoint2-1);
    float point1lat = _latitudearray.elementAt(indexOfPoint2-1);
    float point2lon = _longitudearray.elementAt(indexOfPoint2);
    float point2lat = _latitudearray.elementAt(indexOfPoint2);
    Poi point2 = getRoutePoint(indexOfPoint2);
    String pointstring = (point2 != null) ? point2.getName()+"_p" : "Marker:"+indexOfPoint2+"_p";
    addLonLat((point1lon + point2lon)/2,(point1lat + point2lat)/2,indexOfPoint2,pointstring);
  }
  
  /**
   * True for indices 0 to n-2, which have a successor.
   */
  public boolean canAddPointMidwayAfter(int indexOfPoint1) {
    int numLonLats = getNumLonLats();
    if( indexOfPoint1 >= 0 && indexOfPoint1 < numLonLats-1 ) return true;
    else return false;
  }

  /**
   * Inserts the average at indexOfPoint1+1, between the node and its successor; the name comes
   * from the node at indexOfPoint1 with the suffix "_a".
   */
  public void addPointMidwayAfter(int indexOfPoint1) {
    if( ! this.canAddPointMidwayAfter(indexOfPoint1) ) return;
    float point1lon = _longitudearray.elementAt(indexOfPoint1+1);
    float point1lat = _latitudearray.elementAt(indexOfPoint1+1);
    float point2lon = _longitudearray.elementAt(indexOfPoint1);
    float point2lat = _latitudearray.elementAt(indexOfPoint1);
    Poi point1 = getRoutePoint(indexOfPoint1);
    String pointstring = (point1 != null) ? point1.getName()+"_a" : "Marker:"+indexOfPoint1+"_a";
    addLonLat((point1lon + point2lon)/2,(point1lat + point2lat)/2,indexOfPoint1+1,pointstring);
  }
  
}
