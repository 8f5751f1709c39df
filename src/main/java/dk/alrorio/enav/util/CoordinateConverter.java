/*
 * Converts between longitude/latitude in degrees and planar x/y with an oblique stereographic
 * projection on a sphere of radius RADIUS, centred on the point given to the constructor. lon2x
 * and lat2y project forward, and x2Lon and y2Lat invert. The two forward methods compute the same
 * scale denominator, and the centre maps to (0, 0) and back.
 */
package dk.alrorio.enav.util;

public final class CoordinateConverter {
    private static final double RADIUS = 6356752.3;

    /**
     * Kept in degrees only as the fallback results of the inverse methods.
     */
    private final double lon0, lat0;
    private final double lon0rad, lat0rad;

    public CoordinateConverter(double lon0, double lat0) {
        this.lon0 = lon0;
        this.lat0 = lat0;

        this.lon0rad = StrictMath.toRadians(lon0);
        this.lat0rad = StrictMath.toRadians(lat0);
    }

    public double lon2x(double lon, double lat) {
        double lonRad = StrictMath.toRadians(lon);
        double latRad = StrictMath.toRadians(lat);

        // Scale denominator; at the centre it is 1 + sin² + cos² = 2, giving x = 0, and it falls
        // to zero at the centre's antipode, where 0 is returned instead.
        double denom = 1.0 + StrictMath.sin(lat0rad) * StrictMath.sin(latRad) + StrictMath.cos(lat0rad)
                * StrictMath.cos(latRad) * StrictMath.cos(lonRad - lon0rad);
        return (denom != 0.0) ? 2 * RADIUS / denom * StrictMath.cos(latRad) * StrictMath.sin(lonRad - lon0rad) : 0.0;
    }

    public double lat2y(double lon, double lat) {
        double lonRad = StrictMath.toRadians(lon);
        double latRad = StrictMath.toRadians(lat);

        double denom = 1.0 + StrictMath.sin(lat0rad) * StrictMath.sin(latRad) + StrictMath.cos(lat0rad)
                * StrictMath.cos(latRad) * StrictMath.cos(lonRad - lon0rad);
        return (denom != 0.0) ? 2 * RADIUS / denom
                * (StrictMath.cos(lat0rad) * StrictMath.sin(latRad) - StrictMath.sin(lat0rad) * StrictMath.cos(latRad)
                        * StrictMath.cos(lonRad - lon0rad)) : 0.0;
    }

    /**
     * c is the angular distance from the centre; at x = y = 0 the denominator is zero and lon0 is
     * returned.
     */
    public double x2Lon(double x, double y) {
        double rho = StrictMath.sqrt(x * x + y * y);
        double c = 2 * StrictMath.atan(rho / (2 * RADIUS));
        double denom = rho * StrictMath.cos(lat0rad) * StrictMath.cos(c) - y * StrictMath.sin(lat0rad)
                * StrictMath.sin(c);
        return (denom != 0.0) ? StrictMath.toDegrees(lon0rad + StrictMath.atan(x * StrictMath.sin(c) / denom)) : lon0;
    }

    public double y2Lat(double x, double y) {
        double lat = lat0;
        double rho = StrictMath.sqrt(x * x + y * y);
        if (rho != 0.0) {
            double c = 2 * StrictMath.atan(rho / (2 * RADIUS));
            lat = StrictMath.toDegrees(StrictMath.asin(StrictMath.cos(c) * StrictMath.sin(lat0rad) + y
                    * StrictMath.sin(c) * StrictMath.cos(lat0rad) / rho));
        }
        return lat;
    }
}
