/*
 * Per-zoom counterpart of TileIntervals, visible only inside its package.
 */
package milator.globalarea;

/**
 * Which tiles exist at one zoom level.
 */
interface ZoomInfo {
	public boolean checkIfTileExists(int x, int y);

	public int getZoom();
}
