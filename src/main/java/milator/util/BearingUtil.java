/*
 * Bearing helpers. Both course methods return degrees through normalize, which maps any angle into
 * [0, 360).
 */
package milator.util;

/**
 * Courses in degrees clockwise from north, in [0, 360).
 */
public class BearingUtil {

    /**
     * Planar course between two grid points. y grows northward (callers pass the negated Mercator
     * y) and x grows eastward.
     */
    public static double getCourseFromPosition(int y1, int x1, int y2, int x2) {
        // atan2 is given the east offset first, which measures the angle clockwise from north.
        // Example: from (y 0, x 0) to (y 0, x 1) gives atan2(1, 0) = 90, so due east.
        return normalize(Math.toDegrees(Math.atan2((double) x2 - x1, (double) y2 - y1)));
    }

    /** Initial great-circle bearing from the first position to the second, in degrees. */
    public static double getCourseFromPosition(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        return normalize(Math.toDegrees(Math.atan2(y, x)));
    }

    /** Easterly declination is positive, so it is subtracted from the true heading. */
    public static double magneticHeadingFromTrueHeading(double trueHeading, double declination) {
        // Example: true heading 10 with declination 15 gives -5, which normalizes to 355.
        return normalize(trueHeading - declination);
    }

    private static double normalize(double deg) {
        // Java's % keeps the sign of the dividend, so a negative result is shifted up. -90 gives
        // 270, and 360 gives 0.
        deg = deg % 360.0;
        return deg < 0 ? deg + 360.0 : deg;
    }
}
