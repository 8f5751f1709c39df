/*
 * Callback with a parsed weather catalog, returning the country code, catalog type, key and file
 * type it was asked for.
 */
package milator.marineweather;

import java.util.Vector;

public interface WeatherCatalogFileLoaderListener {
	public void weatherCatalogParsed(int countryCode, int catalogType, String key, int fileType,
			Vector results, boolean err, String errMsg);
}
