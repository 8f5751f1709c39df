/*
 * Holds the base map setup for each country: start positions, map keys and view names, and the
 * on-device tile cache folders. getMapViewParams builds a whole-world view template centred on the
 * country's start point, keyed by getMapKey. getTileProvider pairs a file-backed tile provider
 * with a network URL source chosen by base type, and makes sure the cache folders exist. Keys made
 * by getMapKey can be parsed back to a country code and base type. Every path and key depends on
 * RestUrls and TrackStorePreferences singletons being ready.
 */
package milator.storage;

import android.content.Context;

import milator.grid.WGS84Position;
import milator.map.GlobalAreaTileUrl;
import milator.map.MapQuestOsmTileUrl;
import milator.map.NetworkTileUrl;
import milator.map.TileProvider;
import milator.map.TileProviderFromFile;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.view.MapViewParams;

public class BaseMap 
{
	private static final String BASE_MAP_CACHE_TOP_DIR = "basemapcache";


	
	public static final int BASE_TYPE_NONE = -1;
	public static final int MAPQUEST_BASE_TYPE = 0;
	public static final int GLOBAL_AREA_BASE_TYPE = 1;
	
	private static final String BASE_MAP_KEY_PREFIX = "_basemap_";
	private static final String GLOBAL_AREA_BASE_TYPE_SUFFIX = "_gl_";
	private static final String BASE_VIEW_NAME_PREFIX = "BaseMap";
	
	public static final int MIN_ZOOM_FOR_NETWORK_TILE_PROVIDER = 4;
	
	//Shared tile url provider for the MapQuest base map type
	private static final NetworkTileUrl _mapquestUrl = new MapQuestOsmTileUrl();
	
	
	/**
	 * Writes longitude into latLon[0] and latitude into latLon[1], the reverse of what the local
	 * variable names suggest; the array must hold at least two elements.
	 */
	public static final void getStartLatLonForCountry(int country, float[] latLon)
	{
		float latNorth = 48.31608F;
		float lonNorth = 15.41136F;
		switch (country)
		{
		case 1:
			latNorth = 45.31F;
			lonNorth = -80.45F;
			break;
			
		case 2:
			latNorth = -36.842F;
			lonNorth = 174.7629F;
			break;
			
		case 3:
			latNorth = 54.66F;
			lonNorth = -4.17F;
			break;
			
		case 4:
			latNorth = 52.79F;
			lonNorth = 5.47F;
			break;
			
		case 5:
			latNorth = 51.32F;
			lonNorth = 3.08F;
			break;
			
		case 6:
			latNorth = 63.86F;
			lonNorth = -17.1F;
			break;
			
		case 7:
			latNorth = 54.44F;
			lonNorth = 10.23F;
			break;
			
		case 8:
			latNorth = 12.581F;
			lonNorth = -70.024F;
			break;
			
		case 9:
			latNorth = -27.92F;
			lonNorth = 33.03F;
			break;
			
		case 10:
		case 28:
			latNorth = 20.72F;
			lonNorth = 58.97F;
			break;
			
		case 11:
			latNorth = 44.11F;
			lonNorth = 15.2F;
			break;
			
		case 12:
			latNorth = 59.07F;
			lonNorth = 23.38F;
			break;
			
		case 13:
			latNorth = -34.66F;
			lonNorth = -58.32F;
			break;
			
		case 14:
		case 30:
			latNorth = 35.9F;
			lonNorth = 14.34F;
			break;
			
		case 15:
			latNorth = 39.45F;
			lonNorth = -0.42F;
			break;
			
		case 16:
			latNorth = 39.369F;
			lonNorth = -9.396F;
			break;
			
		case 17:
			latNorth = -22.885F;
			lonNorth = -43.185F;
			break;
			
		case 18:
			latNorth = 57.06062F;
			lonNorth = 24.0216F;
			break;
			
			//These keep the initial position
		case 19:
		case 21:
			break;
			
		case 20:
			latNorth = 55.7066F;
			lonNorth = 9.5635F;
			break;
			
		case 22:
			latNorth = 60.166294F;
			lonNorth = 24.955042F;
			break;
			
		case 23:
			latNorth = 59.90697F;
			lonNorth = 10.747649F;
			break;
			
		case 24:
			latNorth = 59.326485F;
			lonNorth = 18.060192F;
			break;
			
		case 25:
			latNorth = 46.154423F;
			lonNorth = 33.224037F;
			break;
			
		case 26:
			latNorth = -37.851627F;
			lonNorth = 144.89966F;
			break;
			
		case 27:
			latNorth = 55.68824F;
			lonNorth = 37.712166F;
			break;
			
		case 29:
			latNorth = 3.726629F;
			lonNorth = 103.45425F;
			break;
			
		case 31:
			latNorth = -4.609891F;
			lonNorth = 55.422276F;
			break;
			
		case 32:
			latNorth = 4.180267F;
			lonNorth = 73.507805F;
			break;
			
		case 33:
			latNorth = -51.503216F;
			lonNorth = -59.074833F;
			break;
			
		case 34:
			latNorth = -18.123625F;
			lonNorth = 178.42404F;
			break;
			
		case 35:
			latNorth = -54.68334F;
			lonNorth = -36.378204F;
			break;
			
		case 36:
			latNorth = 64.42816F;
			lonNorth = -50.592693F;
			break;
			
		case 37:
			latNorth = 62.18508F;
			lonNorth = -6.985422F;
			break;
			
		case 38:
			latNorth = 43.692795F;
			lonNorth = 7.2577753F;
			break;
			
		case 39:
			latNorth = 38.44369F;
			lonNorth = 15.894464F;
			break;
			
		case 40:
			latNorth = 37.939262F;
			lonNorth = 23.622515F;
			break;
			
		case 41:
			latNorth = 36.802826F;
			lonNorth = 34.642143F;
			break;
			
		case 42:
			latNorth = 46.113F;
			lonNorth = 48.222F;
			break;
			
		default:
			latNorth = 37.812F;
			lonNorth = -122.48F;
			break;
		}
		latLon[0] = lonNorth;
		latLon[1] = latNorth;
	}

	
	public static MapViewParams 
	getMapViewParams(int country, int mapType)
	{
		float[] latLon = new float[2];
		getStartLatLonForCountry(country, latLon);
		// Despite the names, 'north' holds the longitude and 'west' the latitude, so the position
		// below is built latitude first, matching the corner positions further down.
		float north = latLon[0];
		float west = latLon[1];
		WGS84Position pos = new WGS84Position(west, north);
		String serverSideCountryName = 
			RestUrls.getInstance().getServerSideCountryName(country );
		
		String mapKey = 	getMapKey(country, mapType);
		
		// These corners span almost the whole globe, so the view is not limited to the country's
		// area.
		WGS84Position northwest = new WGS84Position(89.99999,-179.99999);
		WGS84Position southeast = new WGS84Position(-89.99999, 179.99999);
		// Both timestamps are set to the current time because base maps have no real server update
		// or download history.
		long timeChartLastUpdatedInServer = System.currentTimeMillis();
		long timeChartLastDownloadedToDevice = System.currentTimeMillis();
		
		String pkgName = milator.storage.AppType.getPackageName();
		
		MapViewParams mvTemplate = 
			new MapViewParams(mapKey, 4, 12,     pos,
             northwest,
             southeast, 
             "1.0", 
             3.1536E08, 
             3.1536E08, 
             ".jpg", 
             serverSideCountryName, 
             timeChartLastUpdatedInServer,         timeChartLastDownloadedToDevice, pkgName);
		
		return mvTemplate;
	}
	
	/**
	 * Builds keys such as "_basemap_ABC" for MapQuest or "_basemap_ABC_gl_" for the global area
	 * type, where ABC is the server-side country name; any other type gets the plain form.
	 */
	public static String getMapKey(int country, int baseMapType)
	{
		String mapKey = BASE_MAP_KEY_PREFIX  + RestUrls.getInstance().getServerSideCountryName (country );
		if (baseMapType == GLOBAL_AREA_BASE_TYPE)
		{
			mapKey += GLOBAL_AREA_BASE_TYPE_SUFFIX;
		}
		return mapKey;
	}
	
	public static String getViewName(int country)
	{
		return BASE_VIEW_NAME_PREFIX  + RestUrls.getInstance().getServerSideCountryName (country );
	}
	
	public static TileProvider getTileProvider( int country, int baseMapType, Context context)
	{
		// For a type that is neither known constant, this stays null and is passed on as the URL
		// source.
		NetworkTileUrl urlProviderToBeUsed = null;
		if (baseMapType == MAPQUEST_BASE_TYPE)
		{
			urlProviderToBeUsed = _mapquestUrl;
		}else
		if (baseMapType == GLOBAL_AREA_BASE_TYPE)
		{
			urlProviderToBeUsed = new GlobalAreaTileUrl(country);
		}
		
		String topDirUrl = getBaseMapCacheTopDirUrl();
		TileProviderFromFile tp = new TileProviderFromFile(context, topDirUrl, urlProviderToBeUsed);
		
		// A failure here is only logged; the tile provider is returned either way.
		boolean retVal = prepareBaseMapDir(urlProviderToBeUsed);
		if (!retVal)
		{
			Dbg.println("Base map dir creation failed.");
		}
		return tp;
	}
	
	public static boolean isBaseMapKey(String mapKey)
	{
		if (mapKey != null && mapKey.startsWith(BASE_MAP_KEY_PREFIX))
			return true;
		return false;
	}
	
	public static boolean
	isGlobalAreaBaseMapKey(String mapKey)
	{
		// Only keys that end with the suffix match, while baseMapKeyToType accepts the suffix
		// anywhere in the key.
		if (mapKey != null && mapKey.endsWith("_gl_"))
			return true;
		return false;
		
	}
	
	public static int baseMapKeyToCountryCode(String mapKey)
	{
		if (mapKey == null || !mapKey.startsWith(BASE_MAP_KEY_PREFIX))
		{
			return 0;
		}
		try
		{
			int pos = mapKey.indexOf(BASE_MAP_KEY_PREFIX);
			if (pos != -1)
			{
				// Reads exactly three characters after the prefix, e.g. "_basemap_ABC_gl_" gives
				// "ABC". A shorter key throws, which is caught below and gives 0.
				String keyPrefix = mapKey.substring(pos + BASE_MAP_KEY_PREFIX.length(), pos + BASE_MAP_KEY_PREFIX.length() + 3);
				return RestUrls.getInstance().getCountryCodeFromServerSideCountryName(keyPrefix);
			}
		}catch(Exception ex)
		{
		}
		return 0;
	}
	
	public static int baseMapKeyToType(String mapKey)
	{
		if (mapKey != null && mapKey.indexOf(GLOBAL_AREA_BASE_TYPE_SUFFIX) != -1)
		{
			return GLOBAL_AREA_BASE_TYPE;
		}
		return MAPQUEST_BASE_TYPE;
	}
	
	public static String getBaseMapCacheTopDirUrl()
	{
		String baseUrl = TrackStorePreferences.getInstance().getBaseDirUrl();
		// Adds a separator when one is missing, e.g. "base" becomes "base/basemapcache/".
		if (!baseUrl.endsWith("/"))
			baseUrl+="/";
		baseUrl += BASE_MAP_CACHE_TOP_DIR + "/";
		return baseUrl;
	}
	
	/**
	 * Adds the provider's key as a subfolder under the cache top folder, giving one cache folder
	 * per tile source.
	 */
	private static String getBaseMapDirUrl(NetworkTileUrl urlProvider) 
	{
		String baseUrl = getBaseMapCacheTopDirUrl();
		if (!baseUrl.endsWith("/"))
			baseUrl+="/";
		baseUrl += urlProvider.getProviderKey() + "/";
		return baseUrl;
	}
	
	private static boolean
	prepareBaseMapDir(NetworkTileUrl urlProvider)
	{
		try
		{
			// The top folder is created first so that the nested provider folder has a parent. Any
			// failure or exception, such as a null URL provider, gives false.
			boolean retVal = FileUtil.createDir(getBaseMapCacheTopDirUrl());
			if (!retVal)
				return false;
			retVal = FileUtil.createDir(getBaseMapDirUrl(urlProvider));
			if (!retVal)
				return false;
		}catch(Exception ex)
		{
			return false;
		}
		
		return true;
	}

	

}
