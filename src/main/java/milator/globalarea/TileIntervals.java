/*
 * Query that answers whether the tile at x, y and zoom exists.
 */
package milator.globalarea;

/**
 * Which tiles of a country's global area exist, by zoom.
 */
public interface TileIntervals {
	public boolean checkIfTileExists(int x, int y, int zoom);
}
