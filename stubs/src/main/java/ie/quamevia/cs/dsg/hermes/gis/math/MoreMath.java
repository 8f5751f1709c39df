/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis.math;

public class MoreMath {

    public static boolean approximately_equal(float a, float b, float epsilon) {
        return Math.abs(a - b) <= epsilon;
    }

    public static float degToRad(float deg) {
        return (float) Math.toRadians(deg);
    }

    /** Clamps a latitude in degrees to [-90, 90]. */
    public static float normalizeLatitude(float lat) {
        return Math.max(-90f, Math.min(90f, lat));
    }

    /** Wraps a longitude in degrees into [-180, 180). */
    public static float wrapLongitude(float lon) {
        float wrapped = (lon + 180f) % 360f;
        if (wrapped < 0)
            wrapped += 360f;
        return wrapped - 180f;
    }
}
