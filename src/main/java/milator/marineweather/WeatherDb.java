package milator.marineweather;

import java.io.IOException;

// the abstract class that abstracts where the weather database is located on the file system

public abstract class WeatherDb {

    /**
     * Each catalog type numbers its subtypes alike, 0 for key-value and 1 for station list, so a
     * subtype of one catalog type compares equal to the matching constant of the others.
     */
    public final static short HIGH_LOW_TIDE_CATALOG_KEY_VALUE_SUBTYPE = 0 ; 
    public final static short HIGH_LOW_TIDE_CATALOG_STATIONLIST_SUBTYPE = 1 ; 
	
    public final static short TIDAL_CURRENTS_CATALOG_KEY_VALUE_SUBTYPE = 0 ; 
    public final static short TIDAL_CURRENTS_CATALOG_STATIONLIST_SUBTYPE = 1 ; 
	
    public final static short ACTIVE_CURRENTS_CATALOG_KEY_VALUE_SUBTYPE = 0 ; 
    public final static short ACTIVE_CURRENTS_CATALOG_STATIONLIST_SUBTYPE = 1 ; 
	
	
	
    /**
     * -1 stays outside the 0 and 1 used by the subtypes.
     */
    public final static short UNKNOWN_CATALOG_FILE_TYPE = -1 ; 
	
    public final static short  HIGH_LOW_TIDE_CATALOG = 0 ; 
    public final static short  TIDAL_CURRENTS_CATALOG = 1 ; 
    public final static short  ACTIVE_CURRENTS_CATALOG = 2 ; 
    public final static short  UNKNOWN_CATALOG = -1 ; 

    public final int CURRENT_STATION_RESPONSE = 0;
	
    private static WeatherDb _singleton = null ; 
	
    /**
     * The first call fixes the instance to WeatherDbImpl; later calls return that same object.
     */
    public static WeatherDb getInstance() {
        if (_singleton == null) {
            _singleton = new WeatherDbImpl() ; 
        }
        return _singleton ; 
    }

    // prepare the weatherdb, everything inside it is prepared separately
    public abstract boolean prepareWeatherDb() ;

    public abstract boolean prepareCatalogForDownload(int countryCode, int catalogType) ; 

    // return the top level directory of catalog type
    public abstract String getWeatherCatalogDirUrl(int countryCode, int catalogType) ; 
    /**
     * The key is a file name inside the directory given by getWeatherCatalogDirUrl.
     */
    public abstract String getFileUrl(int countryCode, int catalogType, String key) ;

    // based on the key and catalog type, find out the type of file
    public abstract int  getCatalogFileType(int countryCode, int catalogType, String key) ; 

    public abstract boolean isRootCatalogFile(int countryCode, int catalogType, String key) ; 
    public abstract String getRootCatalogKey(int countryCode, int catalogType) ; 
	
    // find out if key exists in catalog
    public abstract boolean existsKeyInCatalog(int countryCode, int catalogType, String key) ; 

    public abstract String getCurrentStationFileUrl() ; 
    public abstract String getTmpFileUrl();

    public abstract void saveFavorites(FavoriteStationCollection favorites) throws IOException ; 

    public abstract FavoriteStationCollection loadFavorites() throws IOException ;

    public abstract  boolean hasFavoriteStations() ; 

    public abstract FavoriteStationCollection makeFavoriteStationCollection() ; 

    public abstract boolean prepareCacheDir() ; 

    public abstract boolean getCacheExists(String stationId, int catalogType) ; 

    public abstract String getCacheFileUrl(String stationId, int catalogType) ; 

    // false for stations without monthly predictions
    public abstract boolean getCanShowMonthlyPredictions(String stationId, int catalogType) ; 

}
