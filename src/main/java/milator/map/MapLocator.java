package milator.map;

import milator.util.MathUtil;

// Encapsulates the functionality of fetching the correct map tiles for a given lat, lng,
// zoomlevel.
public class MapLocator {
    // tx, ty are the tile coordinates. This is the tile the requested lat,lng falls in.
    // px, py are the pixel coordinates of the point (lat, lng) with
    // respect to tile(tx, ty)
    static public int [] conv(double lat, double lng, int zoomLevel) {

        // Calculate position on the map.
        double n = 1 << zoomLevel;

        // n is the number of tiles along each axis. For example, lng 0 at zoom 1 gives tileXD 1.0,
        // so tile 1 with xPos 0.
        double tileXD = ((lng + 180) / 360) * n;
        // Truncate to get the tile the point falls in.
        int tileXI = ((Double)tileXD).intValue();
        // Calculate the x coordinate of the point whithin the tile. (512 units)
        int xPos = new Double(tileXD * 512.0).intValue() % 512;

        double tileYD = ((1.0 - MathUtil.log(Math.tan(Math.toRadians(lat)) +
                                1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * n);
        int tileYI = ((Double)tileYD).intValue();
        // Calculate the y coordinate of the point whithin the tile. (512 units)
        int yPos = new Double(tileYD * 512.0).intValue() % 512;

        // Order is {tileX, tileY, xPos, yPos}, and callers index by position.
        int []retVal = {tileXI, tileYI, xPos, yPos};
        return retVal;
    }

    private static final int TILE_SIZE = 512;

    static public void lastZoomTiles(int tileXI, int tileYI, int [] lastTiles) {
        // Parent tile one zoom up, plus which half of it the tile occupies. Tile (5,6) gives
        // parent (2,3) and offset (1,0).
        lastTiles[0] = tileXI/2;
        lastTiles[1] = tileYI/2;
        lastTiles[2] = tileXI%2;
        lastTiles[3] = tileYI%2;
    }
}
