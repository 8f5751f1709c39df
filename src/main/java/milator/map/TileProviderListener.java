/*
 * Callback that gives the column, row and zoom of a tile that loaded after the first request.
 */
package milator.map;

/**
 * Told when a tile arrived after fetchTile returned without it.
 */
public interface TileProviderListener {
	public void tileLoadedAsynchronously(int tileNumX, int tileNumY, int zoomLevel);
}
