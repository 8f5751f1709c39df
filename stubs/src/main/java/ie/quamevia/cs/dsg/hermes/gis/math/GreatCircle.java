/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis.math;

/** Great-circle formulas on the unit sphere; angles in radians. */
public class GreatCircle {

    /** Central angle between the two points (haversine form). */
    public static float spherical_distance(float lat1, float lon1, float lat2, float lon2) {
        double sinDLat = Math.sin((lat2 - lat1) / 2.0);
        double sinDLon = Math.sin((lon2 - lon1) / 2.0);
        double a = sinDLat * sinDLat + Math.cos(lat1) * Math.cos(lat2) * sinDLon * sinDLon;
        return (float) (2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)));
    }

    /** Initial azimuth from the first point to the second, clockwise from north, in (-pi, pi]. */
    public static float spherical_azimuth(float lat1, float lon1, float lat2, float lon2) {
        double dLon = lon2 - lon1;
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (float) Math.atan2(y, x);
    }
}
