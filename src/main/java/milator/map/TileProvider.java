/*
 * Contract for a map tile source that feeds the Mercator map. fetchTile may return before the tile
 * is there; the listener set with setTileProviderListener is told when it arrives. The other
 * methods set the tile ranges in use and drop loads that are still pending.
 */
package milator.map;

import android.graphics.Bitmap;

import milator.globalarea.TileIntervals;

/**
 * Hands map tiles to MercatorMapProvider.
 */
public interface TileProvider {
	public Bitmap fetchTile(int tileNumX, int tileNumY, int zoomLevel, boolean useRelevantBitmap);
	public boolean isStarted();
	public void setTileIntervals(TileIntervals tileIntervals);
	public void purgeLoadQueue();
	public boolean isCenterTileAvailableAtLowerZoom(MapDrawContext dc);
	public Bitmap getMylocationBitmap();
	public void setTileProviderListener(TileProviderListener listener);
}
