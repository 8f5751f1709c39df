/*
 * Converts between latitude/longitude and integer Web Mercator pixel coordinates, and gives ground
 * metres per pixel. The forward path uses mercX and mercY and the reverse uses longitude and
 * latitude, all scaled by worldSize for the zoom.
 */
package milator.util;

import milator.grid.WGS84Position;
import milator.map.CanvasPoint;

/**
 * Web Mercator pixel coordinates. The world is 512 pixels wide at zoom 0 and doubles with each
 * zoom level; x grows eastward from longitude -180 and y grows southward from the north edge.
 * Arguments are always latitude first, then longitude.
 */
public class ProjectionUtil {
    private static final double EARTH_RADIUS_M = 6378137.0;
    /**
     * Beyond this latitude the map would be taller than wide, and clamping also keeps the log
     * finite at the poles.
     */
    private static final double MAX_LATITUDE = 85.0511287798;

    private static double worldSize(int zoom) {
        // Zoom 3 gives 512 x 8 = 4096 pixels.
        return 512.0 * (1L << zoom);
    }

    private static double mercX(double lon, double size) {
        return (lon + 180.0) / 360.0 * size;
    }

    private static double mercY(double lat, double size) {
        lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
        double sinLat = Math.sin(Math.toRadians(lat));
        // Latitude 0 gives sinLat 0 and log 1 = 0, so the result is the middle row, size / 2.
        return (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * size;
    }

    private static double longitude(double x, double size) {
        return x / size * 360.0 - 180.0;
    }

    private static double latitude(double y, double size) {
        double n = Math.PI * (1 - 2 * y / size);
        // Inverse of mercY: y = size / 2 gives n = 0 and latitude 0.
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static CanvasPoint toCanvasPoint(double lat, double lon, int zoom) {
        double size = worldSize(zoom);
        // floor rather than a cast, so values below zero round down as well.
        return new CanvasPoint((int) Math.floor(mercX(lon, size)), (int) Math.floor(mercY(lat, size)));
    }

    /** xy[0] = x, xy[1] = y */
    public static void toMercXYCoords(double lat, double lon, int zoom, int[] xy) {
        double size = worldSize(zoom);
        xy[0] = (int) Math.floor(mercX(lon, size));
        xy[1] = (int) Math.floor(mercY(lat, size));
    }

    /** lonLat[0] = longitude, lonLat[1] = latitude */
    public static void toLonLatPosition(int x, int y, int zoom, float[] lonLat) {
        double size = worldSize(zoom);
        lonLat[0] = (float) longitude(x, size);
        lonLat[1] = (float) latitude(y, size);
    }

    public static WGS84Position toGridPosition(CanvasPoint p, int zoom) {
        double size = worldSize(zoom);
        return new WGS84Position(latitude(p.Y, size), longitude(p.X, size));
    }

    /** Metres on the ground that one pixel spans at this position and zoom. */
    public static double pixelSize(double lat, double lon, int zoom) {
        // At the equator and zoom 0 this is 2π x 6378137 / 512, about 78,272 m.
        return Math.cos(Math.toRadians(lat)) * 2 * Math.PI * EARTH_RADIUS_M / worldSize(zoom);
    }
}
