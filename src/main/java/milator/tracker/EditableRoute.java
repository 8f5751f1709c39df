/*
 * Contract for a route edited on the map. Nodes are added, moved, split or deleted, and each node
 * is exposed as lon/lat arrays plus Mercator x/y arrays at getZoom(). Named route points and
 * separate along-route way points are returned as POI collections. Edge lengths and directions are
 * computed on demand by computeEdgeDistanceAndDirectionsIfNecessary, and the route is written to a
 * directory and read back from a track entry.
 */
package milator.tracker;

import java.io.IOException;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStore;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;

/**
 * A route being built or edited on the map: its nodes (lon/lat and mercator x/y at getZoom()),
 * named route points tied to nodes, and along-route way points. Implemented by EditableRouteImpl.
 */
public interface EditableRoute {
	public FloatVector getLongitudeArray();
	public FloatVector getLatitudeArray();
	public IntVector getMercxArray();
	public IntVector getMercyArray();
	public int getZoom();
	public int getNumLonLats();

	public PoiCollection getRoutePoints();
	public Poi getRoutePoint(int index);
	public PoiCollection getAlongRouteWayPoints();
	public Poi getAlongRouteWayPoint(int index);
	public void setAlongRouteWayPoints(PoiCollection pois);

	/**
	 * Appending a node without a name. The overload below also takes a description for it.
	 */
	public void addLonLat(float longitude, float latitude);
	public void addLonLat(float longitude, float latitude, String desc);
	/**
	 * Moves take a direction type and a pixel distance at a given zoom, not a new lon/lat.
	 */
	public void moveLonLat(int pos, int direcnType, int deltaPixels, int zoom);
	public void deleteLastRoutePoint();
	public void deleteRoutePoint(int index);
	public void setRoutePointName(int index, String desc);
	/**
	 * The canAdd methods answer whether the matching addPointMidway call can insert a node before
	 * or after the given index.
	 */
	public boolean canAddPointMidwayPrior(int indexOfPoint2);
	public boolean canAddPointMidwayAfter(int indexOfPoint1);
	public void addPointMidwayPrior(int indexOfPoint2);
	public void addPointMidwayAfter(int indexOfPoint1);

	public void addAlongRouteWayPoint(float longitude, float latitude, String name);
	public void moveAlongRouteWayPoint(int pos, int direcnType, int deltaPixels, int zoom);
	public void setAlongRouteWayPointName(int index, String desc);
	public void deleteAlongRouteWayPoint(int index);

	public int getUserIntData();
	public void setUserIntData(int data);
	public FloatVector getEdgeDistances();
	public FloatVector getEdgeDirections();
	public void computeEdgeDistanceAndDirectionsIfNecessary();
	public boolean consistencyCheck();

	public void serializeTo(String dirpath) throws IOException;
	/**
	 * Reading can fail on I/O, or with MaxCapacityExceededException when the route holds more than
	 * its storage allows.
	 */
	public void unserializeFrom(TrackStore.TrackEntry trackEntry) throws IOException, MaxCapacityExceededException;
}
