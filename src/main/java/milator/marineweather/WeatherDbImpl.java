/*
 * Implements the weather database on the local file system, under a marineweather directory inside
 * the base directory that TrackStorePreferences supplies. A catalog directory is chosen by catalog
 * type and then by numeric country code, and a catalog file path is that directory plus a key; the
 * file subtype comes from the key's .stn extension. Favorite stations are kept as gzip-compressed
 * text, written and read through FavoriteStationCollection's text serialization. Cached station
 * data lives as per-id .xml files in a cache subdirectory. The prepare methods report failure as
 * false, while saving and loading favorites throw IOException.
 */
package milator.marineweather;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;

public class WeatherDbImpl extends WeatherDb {

    private static final String TMP_WEATHER_FILE = "weather.tmp" ; 
    private static final String MARINE_WEATHER_DIR = "marineweather" ; 

    private static final String USA_CATALOG_DIRNAME =  "usatidestn" ; 
    private static final String CAN_CATALOG_DIRNAME =  "cantidestn" ; 
    private static final String NZL_CATALOG_DIRNAME =  "nzltidestn" ; 
    private static final String GBR_CATALOG_DIRNAME =  "gbrtidestn" ; 
    private static final String DEU_CATALOG_DIRNAME =  "deutidestn" ; 
    private static final String AUS_CATALOG_DIRNAME =  "austidestn" ; 
    private static final String NLD_CATALOG_DIRNAME =  "nldtidestn" ; 
    private static final String NOR_CATALOG_DIRNAME =  "nortidestn" ; 

    private static final String USA_TIDAL_CURRENT_CATALOG_DIRNAME =  "usacurrstn" ; 
    private static final String CAN_TIDAL_CURRENT_CATALOG_DIRNAME =  "cancurrstn" ; 
    private static final String GBR_TIDAL_CURRENT_CATALOG_DIRNAME =  "gbrcurrstn" ; 

    private static final String GBR_ACTIVE_CURRENT_CATALOG_DIRNAME =  "gbrctistn" ; 
    private static final String USA_ACTIVE_CURRENT_CATALOG_DIRNAME =  "usactistn" ; 


    // all station catalog files have this extension
    private static final String STATION_FILE_EXTENSION = ".stn" ; 
	
    /**
     * Same key for every country and catalog type; isRootCatalogFile and getRootCatalogKey both
     * rely on it.
     */
    private static final String TOP_LEVEL_CATALOG_KEY = "top.top" ; 

    private static final String FAVORITE_STATION_FILE = "favstns.txt.gz" ; 

    private static final String CURRENT_STATION_FILE = "noaacurrstns.txt" ; 

    private static final String CACHE_DIR = "weacache" ; 

    // station id prefixes without monthly high/low tide predictions
    private static String[] s_prefixesForLimitedPreds = {
        "GB_", "AU_", "NL_", "DE_"} ; 

    public WeatherDbImpl() {
    }
	
    /**
     * Adds a slash only when missing, so a base of /data and a base of /data/ both yield
     * /data/marineweather/. Every other path in this class is built on this result.
     */
    private String getWeatherDbDirUrl() {
        String baseUrl =  TrackStorePreferences.getInstance().getBaseDirUrl();
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/" ; 
        }
        baseUrl = baseUrl + "marineweather/" ; 
        return baseUrl ; 
    }

    public boolean prepareWeatherDb() {


        if (!FileUtil.createDir(getWeatherDbDirUrl())) {
            return false ; 
        }

        return true ; 
    }

    private final String CURRENT_SATION_RESPONSE_SUFFIX = ".csr";
    private String getCurentStationResponseFileUrl(String id) {
        return getWeatherDbDirUrl() + id + CURRENT_SATION_RESPONSE_SUFFIX;
    }

    public String getTmpFileUrl() {
        return getWeatherDbDirUrl() + TMP_WEATHER_FILE;
    }

    public String getCurrentStationFileUrl() {
        return getWeatherDbDirUrl() + CURRENT_STATION_FILE;
    }

    /**
     * Country codes not listed leave the result as an empty string rather than a path. For
     * example, code 3 gives the base path plus gbrtidestn/, while code 5 gives an empty string.
     */
    private String getHighLowTideStaionCatalogDirUrl(int countryCode) {
        String baseDir = getWeatherDbDirUrl(); 
        String catalogDirname = "" ;  

        if  (countryCode == 0) {
            catalogDirname = baseDir + USA_CATALOG_DIRNAME + "/" ; 
        } else if  (countryCode == 3) {
            catalogDirname = baseDir + GBR_CATALOG_DIRNAME + "/" ; 
        } else if  (countryCode == 7) {
            catalogDirname = baseDir + DEU_CATALOG_DIRNAME + "/" ; 
        } else if  (countryCode == 2) {
            catalogDirname = baseDir + NZL_CATALOG_DIRNAME + "/" ; 
        } else if  (countryCode == 1) {
            catalogDirname = baseDir + CAN_CATALOG_DIRNAME + "/" ; 
        } else if  (countryCode == 26) {
            catalogDirname = baseDir + AUS_CATALOG_DIRNAME + "/" ; 
        } else if  (countryCode == 4) {
            catalogDirname = baseDir + NLD_CATALOG_DIRNAME + "/" ; 
        } else if  (countryCode == 23) {
            catalogDirname = baseDir + NOR_CATALOG_DIRNAME + "/" ; 
        }
        return catalogDirname ; 
    }

    /**
     * Accepts a smaller set of country codes (0, 3 and 1) than the tide catalog; any other code
     * yields an empty string.
     */
    private String getTidalCurrentStationCatalogDirUrl(int countryCode) {
        String baseDir = getWeatherDbDirUrl(); 
        String catalogDirname = "" ;  
        if  (countryCode == 0) {
            catalogDirname = baseDir + USA_TIDAL_CURRENT_CATALOG_DIRNAME + "/" ; 
        } else if  (countryCode == 3) {
            catalogDirname = baseDir + GBR_TIDAL_CURRENT_CATALOG_DIRNAME + "/" ; 
        } else if  (countryCode == 1) {
            catalogDirname = baseDir + CAN_TIDAL_CURRENT_CATALOG_DIRNAME + "/" ; 
        }
        return catalogDirname ;  
    }

    /**
     * Only codes 0 and 3 map to a directory; other codes yield an empty string.
     */
    private String getActiveCurrentStationCatalogDirUrl(int countryCode) {
        String baseDir = getWeatherDbDirUrl(); 
        String catalogDirname = "" ;  
        if  (countryCode == 0) {
            catalogDirname = baseDir + USA_ACTIVE_CURRENT_CATALOG_DIRNAME + "/" ; 
        } else if  (countryCode == 3) {
            catalogDirname = baseDir + GBR_ACTIVE_CURRENT_CATALOG_DIRNAME + "/" ; 
        }
        return catalogDirname ;  
    }

    // return the top level directory of catalog type
    public String getWeatherCatalogDirUrl(int countryCode, int catalogType) {

        // An unknown catalog type also yields an empty string, so callers cannot tell an
        // unsupported type from an unsupported country.
        if  (catalogType == HIGH_LOW_TIDE_CATALOG) {
            return  getHighLowTideStaionCatalogDirUrl(countryCode) ; 
        } else if  (catalogType == TIDAL_CURRENTS_CATALOG) {
            return  getTidalCurrentStationCatalogDirUrl(countryCode) ; 
        } else if  (catalogType == ACTIVE_CURRENTS_CATALOG) {
            return  getActiveCurrentStationCatalogDirUrl(countryCode) ; 
        } else {
            return "" ; 
        }
    }

    private boolean prepareWeatherDbDir() {
        if (!FileUtil.createDir(getWeatherDbDirUrl())) {
            return false ; 
        }
        return true ; 
    }

    /**
     * Creates the database directory before the catalog directory inside it, and stops at the
     * first failure.
     */
    public boolean prepareCatalogForDownload(int countryCode, int catalogType) {
        if (!prepareWeatherDbDir()) {
            return false ; 
        }

        if (!FileUtil.createDir(getWeatherCatalogDirUrl(countryCode, catalogType))) {
            return false ; 
        }

        return true ; 
    }

    /**
     * For country 0 and HIGH_LOW_TIDE_CATALOG, key top.top gives the database path plus
     * usatidestn/top.top. existsKeyInCatalog checks this same path, so the loader and the
     * existence check agree.
     */
    public String getFileUrl(int countryCode, int catalogType, String key) {

        String catalogPath = getWeatherCatalogDirUrl(countryCode, catalogType) ; 

        if (!catalogPath.endsWith("/")) {
            catalogPath = catalogPath + "/" ; 
        }

        return catalogPath + key ; 
    }

    // based on the key and catalog type, find out the type of file
    public int  getCatalogFileType(int countryCode, 
                                   int catalogType, 
                                   String key) {
	
        // Only the extension decides the subtype: a key ending in .stn gives 1 and any other key
        // gives 0, for all three accepted catalog types. The high/low tide constants are returned
        // for tidal and active currents too, which works because the matching constants of all
        // three catalogs share the values 0 and 1.
        if (catalogType == HIGH_LOW_TIDE_CATALOG || 
            catalogType == ACTIVE_CURRENTS_CATALOG ||
            catalogType == TIDAL_CURRENTS_CATALOG) {

            if (key.endsWith(STATION_FILE_EXTENSION)) {	

                if (catalogType == HIGH_LOW_TIDE_CATALOG 
                    ||  catalogType == TIDAL_CURRENTS_CATALOG || 
                    catalogType == ACTIVE_CURRENTS_CATALOG) {
                    return HIGH_LOW_TIDE_CATALOG_STATIONLIST_SUBTYPE ; 
                }
            } else  {

                if (catalogType == HIGH_LOW_TIDE_CATALOG 
                    || catalogType == TIDAL_CURRENTS_CATALOG || 
                    catalogType == ACTIVE_CURRENTS_CATALOG) {
                    return HIGH_LOW_TIDE_CATALOG_KEY_VALUE_SUBTYPE ; 
                }
            }

            return UNKNOWN_CATALOG_FILE_TYPE ; 

        } else {
            return WeatherDb.UNKNOWN_CATALOG_FILE_TYPE ; 
        }
    }

    public boolean isRootCatalogFile(int countryCode, int catalogType, String key) {
        if (key.equals(TOP_LEVEL_CATALOG_KEY)) {
            return true ; 
        } else {
            return false ; 
        }
    }

    // find out if key exists in catalog
    public boolean existsKeyInCatalog(int countryCode, 
                                      int catalogType,
                                      String key) {

        return FileUtil.exists(getFileUrl(countryCode, 
                                          catalogType, key)) ; 
    }

    private String getFavoriteStaionFileUrl() {
        return getWeatherDbDirUrl() + FAVORITE_STATION_FILE ; 
    }

    /**
     * Creates the database directory first so the file can be created in it. PrintStream does not
     * throw on a write failure, so checkError is polled after serialization, and finish then
     * writes the gzip trailer. Any exception, including those IOExceptions, is rethrown as a new
     * IOException carrying only its toString text.
     */
    public void saveFavorites(FavoriteStationCollection favorites) throws IOException {
        FileOutputStream favoriteStationStream = null ; 
        PrintStream ps = null ; 

        try {		
            if (!prepareWeatherDbDir()) {
                throw new IOException("Error creating weatherdb dir") ; 
            }

            favoriteStationStream = FileUtil.createFile(getFavoriteStaionFileUrl()) ; 
            GZIPOutputStream zipStream = new GZIPOutputStream(favoriteStationStream) ; 
            ps = new PrintStream(zipStream) ; 
            favorites.serializeAsText(ps) ;
            if (ps.checkError()) {
                throw new IOException("Error writing favorites") ; 
            }
            zipStream.finish() ;
        } catch (Exception ex) {
            throw new IOException(ex.toString()) ; 
        } finally {
            if (ps != null) {
                try {
                    // Closing the PrintStream closes the GZIP stream and the file under it; the
                    // gzip trailer is written by finish above, or here if that was not reached.
                    ps.flush() ;
                    ps.close() ; 
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Reads the file written by saveFavorites, undoing the gzip layer and handing a line reader to
     * a fresh collection from makeFavoriteStationCollection. A missing file or bad data surfaces
     * as an IOException whose message is the cause's message followed directly by the file path.
     * WeatherDbOper calls hasFavoriteStations first to avoid the missing-file case.
     */
    public FavoriteStationCollection   loadFavorites() throws IOException {

        FileInputStream fis = null ; 
        GZIPInputStream gzis = null ; 
        String fileName = "" ; 

        try {
            fileName = getFavoriteStaionFileUrl() ; 

            File favoritesFile = new File(fileName) ; 

            fis =  new FileInputStream(favoritesFile);
            gzis = new GZIPInputStream(fis) ; 
            InputStreamReader inputStreamReader = new InputStreamReader(gzis) ; 

            LineNumberReader lnr = new LineNumberReader(inputStreamReader) ; 

            FavoriteStationCollection collection = makeFavoriteStationCollection() ; 

            collection.unserializeFromText(lnr) ; 

            return collection ; 

        } catch (Exception e) {
            throw new IOException("Error loading favorities: " + e.getMessage() + fileName) ; 
        } finally {
            // Each close has its own guard, so a failure closing the gzip stream still lets the
            // file stream be closed.
            if (gzis != null) {
                try {
                    gzis.close() ; 
                } catch (Exception ignore) {
                }
            }
            if (fis != null) {
                try {
                    fis.close() ; 
                } catch (Exception ignore) {
                }
            }
        }
    }

    public boolean hasFavoriteStations() {
        return FileUtil.exists(getFavoriteStaionFileUrl()) ; 
    }

    public FavoriteStationCollection makeFavoriteStationCollection() {
        return new FavoriteStationCollectionImpl() ;  
    }

    private String  getCacheDirUrl() {
        return getWeatherDbDirUrl() + CACHE_DIR + "/" ; 
    }

    /**
     * The catalog type is not part of the name, so an id maps to one cache file across catalog
     * types; id X1 gives the cache directory plus X1.xml.
     */
    public String getCacheFileUrl(String id, int catalogType) {
        return getCacheDirUrl() + id + ".xml" ;
    }

    /**
     * Creates the database directory before the cache directory nested in it, returning false at
     * the first failure.
     */
    public boolean prepareCacheDir() {

        if (!prepareWeatherDbDir()) {
            return false ; 
        }

        if (!FileUtil.createDir(getCacheDirUrl())) {
            return false ; 
        }

        return true ; 
    }

    public boolean getCacheExists(String id, int catalogType) {
        return FileUtil.exists(getCacheFileUrl(id, catalogType)) ; 
    }

    /**
     * Only HIGH_LOW_TIDE_CATALOG can return false, and only for an id starting with one of the
     * listed prefixes. For example, GB_123 gives false, while US_123, a null id or any current
     * catalog gives true.
     */
    public boolean getCanShowMonthlyPredictions(String id, int catalogType) {
        boolean ret = true ; 
        if (catalogType == HIGH_LOW_TIDE_CATALOG) {
            try {
                if (id != null) { 
                    for (int i = 0, len = s_prefixesForLimitedPreds.length ; i < len ; i++) {
                        if (id.startsWith(s_prefixesForLimitedPreds[i])) {
                            ret = false ; 
                            break ; 
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return ret ; 
    } 

    public String getRootCatalogKey(int countryCode, int catalogType) {
        return TOP_LEVEL_CATALOG_KEY ; 
    }
}
