/*
 * Builds network tile addresses and local file paths for one country code. Requests and existence
 * checks flip the tile row with (1<<z)-y-1, while local paths keep y unchanged.
 */
package milator.map;

import milator.globalarea.TileIntervals;
import milator.storage.RestUrls;

public class GlobalAreaTileUrl implements NetworkTileUrl {
	private int _countryCode;
	private TileIntervals _tileIntervals;
	private static final String BASE_URL = "http://otile1.mqcdn.com/tiles/1.0.0/osm/";
	private String _sourceBaseName = null;
	public GlobalAreaTileUrl(int countryCode) {
		_countryCode = countryCode;
		_tileIntervals = null;
	}
	
	public String tileUrl(int x, int y, int z) {
		// At z=3 there are 8 rows, so y=2 is requested as row 5.
		String url = RestUrls.getInstance().getGlobalAreaTileUrl(_countryCode, x, (1<<z)-y-1, z); //transform y
		return url;
	}
	private String getSourceBaseName() {
		// The base name is looked up once and reused for every later path and provider key.
		if (_sourceBaseName==null) {
			String baseName = RestUrls.getInstance().getServerSideCountryName(_countryCode);
			_sourceBaseName = baseName + "_gl";
		}
		return _sourceBaseName;
	}
	public String getRelativeFileUrl(int x, int y, int z) {
		return getSourceBaseName() + "/"+z+"/"+x+"/"+y+".ext";
	}
	public String getProviderKey(){
		return getSourceBaseName();
	}
	public void setTileIntervals(TileIntervals tileIntervals) {
		_tileIntervals = tileIntervals;
	}
	public boolean checkIfTileExists(int x, int y, int z) {
		// With no intervals set, every tile is reported as existing.
		if (_tileIntervals!=null) {
			return _tileIntervals.checkIfTileExists(x, (1<<z)-y-1, z);
		}
		else
			return true;
	}

}
