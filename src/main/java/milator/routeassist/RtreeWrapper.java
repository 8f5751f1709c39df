/*
 * Indexes a route's edges in a JTS STRtree and answers nearest-edge queries. The constructor
 * inserts one envelope per consecutive vertex pair, keyed by the start vertex index. All inserts
 * happen there, because an STRtree cannot take inserts after its first query. findNearestEdge
 * fetches the edges whose envelopes meet a square around the position, measures each exactly and
 * feeds the distances into RtreeLookupResults, which keeps the closest.
 */
package milator.routeassist;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.strtree.STRtree;

import ie.quamevia.cs.dsg.hermes.gis.index.spatial.RTreeSpatialIndex;

import java.util.Iterator;
import java.util.List;

import milator.storage.TrackStorePreferences;
import milator.util.FloatVector;
import milator.util.MathUtil;

public class RtreeWrapper
{
    private FloatVector _longitudeArray;
    private FloatVector _latitudeArray;
    private STRtree _pgIndex;
    private float[] _floatsForPointRect;
    private float[] _tmp3floats;

    public RtreeWrapper(FloatVector longitudeArray, FloatVector latitudeArray)
    {
        _longitudeArray = longitudeArray;
        _latitudeArray = latitudeArray;
        _pgIndex = new STRtree();
        _floatsForPointRect = new float[4];
        _tmp3floats = new float[3];

        int arraySize = _longitudeArray.getSize();
        float[] lons = _longitudeArray.getRawArray();
        float[] lats = _latitudeArray.getRawArray();

        // A route of n vertices gives n - 1 edges; fewer than two vertices gives an empty index.
        for (int i=1; i<arraySize; i++)
        {
            int prev = i-1;
            insert(lons[prev], lats[prev], lons[i], lats[i], prev);
        }
    }

    public void findNearestEdge(float longitude, float latitude, RtreeLookupResults results)
    {
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();

        // we want to search for all points that might lie within some rectangle
        // around this point..

        int widthToSearchOnEachSideInMetres = prefs.getHalfSquareWidthForRectSearchInMetres();
        // The half-width comes from preferences. Edges wholly outside this square are never
        // measured, so the results can be empty even on a valid route.
        MathUtil.getApproxRect(longitude, latitude, _floatsForPointRect,
                widthToSearchOnEachSideInMetres, widthToSearchOnEachSideInMetres);

        float minLon = _floatsForPointRect[0];
        float minLat = _floatsForPointRect[1];
        float maxLon = _floatsForPointRect[2];
        float maxLat = _floatsForPointRect[3];

        Envelope query = new Envelope(minLon, maxLon, minLat, maxLat);
        List matches = _pgIndex.query(query);

        float[] lons = _longitudeArray.getRawArray();
        float[] lats = _latitudeArray.getRawArray();

        // Clears previous results so one results object can be reused across queries.
        results.init();
        for (Iterator iterator = matches.iterator(); iterator.hasNext(); )
        {
            Integer position = (Integer)iterator.next();
            int edgeid = position.intValue();

            int i=edgeid;

            float prevLon = lons[i];
            float prevLat = lats[i];

            float currLon = lons[i+1];
            float currLat = lats[i+1];

            RTreeSpatialIndex.findNearestDistanceAndIntersectingPoint(
                    prevLat, prevLon, currLat, currLon, latitude, longitude, _tmp3floats);

            // Index 2 of the helper's output is passed as longitude and index 1 as latitude.
            results.addResult(edgeid, _tmp3floats[0], _tmp3floats[2], _tmp3floats[1]);
        }
    }

    /**
     * Envelope orders each pair of bounds itself, so the edge endpoints can be passed in either
     * order.
     */
    private void insert(float minLon, float minLat, float maxLon, float maxLat, int edgeid)
    {
        Envelope box = new Envelope(minLon, maxLon, minLat, maxLat);
        _pgIndex.insert(box, new Integer(edgeid));
    }
}
