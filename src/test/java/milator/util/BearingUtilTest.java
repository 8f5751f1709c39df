/*
 * Checks course calculation from two positions, both on Mercator pixels at zoom 18 and on plain
 * coordinates, and the conversion from true to magnetic heading with wrap-around past north.
 */
package milator.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BearingUtilTest {

    /** Course over Mercator pixels as the route editor and heading calculator compute it. */
    private static double mercatorCourse(double lat1, double lon1, double lat2, double lon2) {
        // Pixel y grows southward, so it is negated to make north positive, and pixel x is passed
        // as each point's second coordinate, matching how the app calls getCourseFromPosition.
        int[] a = new int[2], b = new int[2];
        ProjectionUtil.toMercXYCoords(lat1, lon1, 18, a);
        ProjectionUtil.toMercXYCoords(lat2, lon2, 18, b);
        return BearingUtil.getCourseFromPosition(-a[1], a[0], -b[1], b[0]);
    }

    @Test
    public void coursesAreClockwiseFromNorth() {
        assertEquals(0, mercatorCourse(50, 10, 50.01, 10), 0.5);
        assertEquals(90, mercatorCourse(50, 10, 50, 10.01), 0.5);
        // Dividing the longitude step by cos 50° makes it as many Mercator pixels as the 0.01°
        // latitude step, so the south-west course comes out at 225.
        assertEquals(225, mercatorCourse(50, 10, 49.99, 10 - 0.01 / Math.cos(Math.toRadians(50))), 0.5);

        assertEquals(90, BearingUtil.getCourseFromPosition(0.0, 0.0, 0.0, 1.0), 1e-6);
        assertEquals(180, BearingUtil.getCourseFromPosition(10.0, 5.0, 9.0, 5.0), 1e-6);
        // From (0, 0) to (1, -1) is equal steps north and west, so the course is 315.
        assertEquals(315, BearingUtil.getCourseFromPosition(0.0, 0.0, 1.0, -1.0), 0.1);

        // easterly declination is subtracted, wrapping below north
        assertEquals(355, BearingUtil.magneticHeadingFromTrueHeading(10, 15), 1e-9);
        // A westerly declination of -15 adds to the heading: 5 minus -15 gives 20.
        assertEquals(20, BearingUtil.magneticHeadingFromTrueHeading(5, -15), 1e-9);
    }
}
