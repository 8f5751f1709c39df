/*
 * Checks RTreeSpatialIndex.findNearestDistanceAndIntersectingPoint, which returns the distance in
 * metres from a point to a segment and writes that distance and the nearest point's latitude and
 * longitude into out.
 */
package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The distance from a fix to a route edge that route assistance snaps to (arguments lat first). */
public class NearestEdgeDistanceTest {
    /**
     * With 0.001 degree north of the edge this gives about 111.2 m, so the 0.5 m tolerance allows
     * only rounding.
     */
    private static final double METRES_PER_DEGREE = 111195.18;

    @Test
    public void footPointIsOnTheEdgeOrItsNearestEnd() {
        float[] out = new float[3];
        // edge along the equator from lon 0 to lon 0.01; fix 0.001 deg north of its middle
        float d = RTreeSpatialIndex.findNearestDistanceAndIntersectingPoint(0f, 0f, 0f, 0.01f, 0.001f, 0.005f, out);
        assertEquals(0.001 * METRES_PER_DEGREE, d, 0.5);
        assertEquals(d, out[0], 0f);
        assertEquals(0f, out[1], 1e-6f);
        assertEquals(0.005f, out[2], 1e-6f);

        // past the far end: the end point is the nearest point
        d = RTreeSpatialIndex.findNearestDistanceAndIntersectingPoint(0f, 0f, 0f, 0.01f, 0f, 0.012f, out);
        // The fix is 0.012 - 0.01 = 0.002 degree beyond the end along the equator, which is about
        // 222.4 m.
        assertEquals(0.002 * METRES_PER_DEGREE, d, 0.5);
        assertEquals(0.01f, out[2], 1e-6f);
    }
}
