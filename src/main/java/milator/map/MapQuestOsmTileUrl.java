/*
 * Builds tile addresses for one network tile source. A web address holds zoom, x and y in a path
 * ending in .jpg, and a local relative path starts with the provider key. It reports every tile as
 * existing and ignores tile intervals.
 */
package milator.map;

import milator.globalarea.TileIntervals;

public class MapQuestOsmTileUrl implements NetworkTileUrl {
    private static final String SOURCE_BASE_NAME = "mqosm";
    private static final String BASE_URL = "http://otile1.mqcdn.com/tiles/1.0.0/osm/";
    public MapQuestOsmTileUrl() {}
    /**
     * Puts zoom, then x, then y into the path.
     */
    public String tileUrl(int x, int y, int zoomBase13) {
        return BASE_URL + zoomBase13 + "/" + x + "/" + y + ".jpg";
    }

    public String getRelativeFileUrl(int x, int y, int zoomLevel) {
        // Uses the same zoom, x, y order under the provider key.
        return SOURCE_BASE_NAME + "/" + zoomLevel + "/" + x + "/" + y + "." + "ext";
    }

    // Always reports the tile as existing.
    public boolean checkIfTileExists(int x, int y, int zoomBase13) {
        return true;
    };

    public String getProviderKey() {
        return SOURCE_BASE_NAME;
    }

    public void setTileIntervals(TileIntervals tl) {
    }
 }
