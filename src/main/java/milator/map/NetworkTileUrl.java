/*
 * Maps tile coordinates x, y and z to a server URL and a relative disk path, keyed by provider.
 */
package milator.map;

import milator.globalarea.TileIntervals;

/**
 * Where a tile source keeps its tiles on the server and on disk.
 */
public interface NetworkTileUrl {
	public String tileUrl(int x, int y, int z);
	public String getRelativeFileUrl(int x, int y, int z);
	public boolean checkIfTileExists(int x, int y, int z);
	public String getProviderKey();
	public void setTileIntervals(TileIntervals tileIntervals);
}
