/*
 * Extends an editable route with what route assistance needs: an R-tree over its edges for
 * nearest-edge lookups, assist points stored as named route points on vertices, and cached
 * distances from each assist point to the end. createIndex must run after the vertices are loaded,
 * because the index is built from the coordinates present then. setDistanceToEndForEachAssistPoint
 * must run after the assist points are placed, because its first call fixes the cached distances.
 * Edges are identified by their start vertex index throughout.
 */
package milator.routeassist;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.util.Vector;

import milator.map.CanvasPoint;
import milator.pois.PoiCollection;
import milator.tracker.EditableRouteImpl;
import milator.util.FileUtil;
import milator.util.IntVector;

class RouteAugmentedWithAssistanceImpl
    extends EditableRouteImpl
    implements RouteAugmentedWithAssistance
{
    public RouteAugmentedWithAssistanceImpl()
    {
        super();
    }

    public PoiCollection getRouteAssistPoints()
    {
        return _routeptCollection;
    }

    /**
     * Marks the vertex at index as an assist point by giving it a route point name.
     */
    void addRouteAssistPoint (float longitude, float latitude, String name, int index)
    {
        super.setRoutePointName(index, name);
    }

    void createIndex()
    {
        // Rebuilding replaces the whole index; vertices added afterwards are not in it.
        _rtreeindex = new RtreeWrapper(getLongitudeArray(), getLatitudeArray());
    }

    void findNearestEdge(float longitude, float latitude, RtreeLookupResults nearestPoints)
    {
        _rtreeindex.findNearestEdge(longitude, latitude, nearestPoints);
    }

    /**
     * Returns the vertex index of the assist point found after the given edge by IntVector's
     * next-larger search over the sorted point indices, or -1 when there is none.
     */
    public int getNextAssistPointIndex(int nearestEdgeIndex)
    {
        int poiIndex = -1;

        int[] allPoiIndices = _poiindicesInLatLon.getRawArray();
        int elementIndex = IntVector.indexOfNextLargestElementInSortedArray(
                nearestEdgeIndex, allPoiIndices, _poiindicesInLatLon.size(),
                    -1);
        if (elementIndex >= 0)
        {
            poiIndex = allPoiIndices[elementIndex];
        }

        return poiIndex;
    }

    public int getAssistPoiIndex(int elementIndex)
    {
        return getRoutePointIndex(elementIndex);
    }

    /**
     * Sums the distance from the given position to the end vertex of edge prevEdgeIndex, then
     * along each following segment up to and including vertex nextPTIndex. For prevEdgeIndex 3 and
     * nextPTIndex 6 that is position to vertex 4, then 4 to 5 and 5 to 6; when nextPTIndex is at
     * most 4, only the first leg counts. prevEdgeIndex + 1 must be a valid vertex.
     */
    public float distanceToAssistPointIndex(float prevLongitude,
                                            float prevLatitude,
            int prevEdgeIndex, int nextPTIndex)
    {
        int currEdgeIndex = prevEdgeIndex + 1;
        float[] lons = getLongitudeArray().getRawArray();
        float[] lats = getLatitudeArray().getRawArray();

        float prevLat = lats[currEdgeIndex];
        float prevLon = lons[currEdgeIndex];
        float totalDistance = (float)Point.distanceLatLong(
                prevLatitude, prevLongitude, prevLat, prevLon);

        currEdgeIndex++;

        while (currEdgeIndex <= nextPTIndex)
        {
            float currLat = lats[currEdgeIndex];
            float currLon = lons[currEdgeIndex];

            float dist = (float) Point.distanceLatLong(prevLat, prevLon,
                                           currLat, currLon);
            totalDistance += dist;

            prevLat = currLat;
            prevLon = currLon;

            currEdgeIndex++;
        }

        return totalDistance;
    }

    /**
     * Distance from a position on edge prevEdgeIndex to that edge's end vertex.
     */
    public float distanceToNextVertex(float prevLongitude, float prevLatitude,
            int prevEdgeIndex)
    {
        float[] lons = getLongitudeArray().getRawArray();
        float[] lats = getLatitudeArray().getRawArray();

        float nextLat = lats[prevEdgeIndex+1];
        float nextLon = lons[prevEdgeIndex+1];

        float distance = (float)Point.distanceLatLong(prevLatitude,
                prevLongitude, nextLat, nextLon);
        return distance;
    }

    /**
     * Null for an empty route; otherwise the first vertex in Mercator canvas coordinates.
     */
    public CanvasPoint getStartNode()
    {
        CanvasPoint rval = null;
        if (getNumLonLats() > 0)
        {
            int startx = _mercxarray.elementAt(0);
            int starty = _mercyarray.elementAt(0);
            rval = new CanvasPoint(startx, starty);
        }

        return rval;
    }

    /**
     * Computes only on the first call, and later calls keep the old values even if the assist
     * points changed. The total is the distance to the end from assist point 0, which is Start in
     * the layouts RouteAssistForTrackEntry builds.
     */
    public void setDistanceToEndForEachAssistPoint()
    {
        if (_distancesToEnd == null)
        {
            _distancesToEnd = getDistanceToEndForEachAssistPoint();
            _totalRouteDistance = _distancesToEnd[0];
        }
    }

    public void print()
    {
        super.print();
        if (_distancesToEnd != null)
        {
            int numAssistPoints = _distancesToEnd.length;
            PoiCollection assistPoints = getRoutePoints();
            for (int i=0; i<numAssistPoints; i++)
            {
                String name = assistPoints.elementAt(i).getName();
                float distFromStart = getDistanceFromStart(i);
                float distFromEnd = getDistanceFromEnd(i);
                System.out.println(name + ":" + distFromStart + ":" + distFromEnd +
                        " m");
            }
        }
    }

    /**
     * NaN before the distances are computed or when the index is past the end.
     */
    public float getDistanceFromEnd(int assistPointIndex)
    {
        if(_distancesToEnd == null ||
                assistPointIndex >= _distancesToEnd.length)
        {
            return Float.NaN;
        }
        return _distancesToEnd[assistPointIndex];
    }

    /**
     * A total of 1200 with 450 from the end gives 750; a NaN from getDistanceFromEnd passes
     * straight through.
     */
    public float getDistanceFromStart(int assistPointIndex)
    {
        float distFromEnd = getDistanceFromEnd(assistPointIndex);
        return _totalRouteDistance - distFromEnd;
    }


    // call this only if the auto pilot option is on in preferences..
    void addSanitizedAutoPilotNames()
    {
        // Builds one sanitized name per assist point, in order, passing each index to FileUtil;
        // the vector stays null when there are no points.
        PoiCollection pc = getRouteAssistPoints();
        if (pc != null)
        {
            int totalPointCount = pc.getSize();
            if (totalPointCount > 0)
            {
                _sanitizedApNames = new Vector();
                
                for (int i=0; i<totalPointCount; i++)
                {
                    String origName = pc.elementAt(i).getName();
                    String sanitizedName = FileUtil.sanitizedWptNameForAP(origName, i);
                    _sanitizedApNames.addElement(sanitizedName);
                }
            }
        }
    }
    
    Vector getSanitizedNamesForAutoPilot()
    {
        return _sanitizedApNames;
    }

    private RtreeWrapper _rtreeindex;
    private float []     _distancesToEnd = null;
    private Vector       _sanitizedApNames = null;
    private float        _totalRouteDistance = 0.f;


    /**
     * Edges are numbered by their start vertex, so the following edge is the next number.
     */
    public int getNextEdgeId(int edgeId)
    {
        return edgeId + 1;
    }


    private float[] _tmp3floats = new float[3];
    private float[] _floatsForPointRect = new float[4];
}
