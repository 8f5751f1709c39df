/*
 * Builds every server request URL and parameter list the marine map client uses: map and file
 * downloads, key checks, catalogs, tide and current station data, search, track upload, tile sets
 * and water routing. Most builders collect Pair entries in a Vector, add the device id, a
 * millisecond "rand" value and the app type, and then do one of two things. Either they sign the
 * list with getSignature or getSignaturePair, or they pass it unsigned to UrlUtil.buildUrl with a
 * host and REST path. The country code constants index three parallel name tables, and the lookups
 * fall back to entry 0 for out-of-range codes. Shared state is the lazily created singleton, the
 * device id it caches on the first getInstance, and a base host that setBaseDomain can replace for
 * all later calls.
 */
package milator.storage;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import milator.util.ByteUtilities;
import milator.util.FileUtil;
import milator.util.MGLMapHelper;
import milator.util.MapConsts;
import milator.util.Pair;
import milator.util.UrlUtil;

/**
 * Holds no per-instance state besides DSN_TO_MAP_RESTPATH. Every builder reads the static host,
 * device id and key constants, so callers reach it through getInstance.
 */
public class RestUrls
{
	/**
	 * Created on the first getInstance call and never cleared by this class.
	 */
	private static RestUrls _singleton;
	/**
	 * Read by nearly every builder as "" + _deviceId and set only inside getInstance, so a null id
	 * is sent as the text "null".
	 */
	private static String _deviceId;
	/**
	 * Sent once per map key, so several keys produce several "k" pairs with the same name.
	 */
	private static String KEY_KEY = "k";
	private static String DEVICEID_KEY = "i";
	private static String APP_TYPE_KEY = "app";
	private static String APP_TYPE_VALUE = "marine";
	private static String RAND_KEY = "rand";
	private static final String IN_APP_KEY = "inapp";
	private static final String IN_APP_VALUE = "1";
	private static final String RENDER_KEY = "render";
	private static final String RENDER_VALUE = "vector";
	
	private static String PACKAGE_NAME_KEY = "package";
	private static String VERSION_KEY = "v";
	private static String PLATFORM_TYPE_KEY = "p";
	private static String PLATFORM_TYPE_VALUE = "android";
	private static String SOFTWARE_TYPE_KEY = "t";
	private static String FILENAME_KEY = "f";
	private static String MAP_PARTS_FILE = "map.xml";
	private static String SIZE_KEY = "s";
	/**
	 * Same query name as PLATFORM_TYPE_KEY; which meaning applies depends on the endpoint the list
	 * is sent to.
	 */
	private static String SUPER_PART_KEY = "p";
	private static String NEXT_STREAMING_PART_KEY = "n";
	/**
	 * Always sent as "1" with map file requests, inside the signed list.
	 */
	private static String SERVER_API_KEY = "ver";
	private static String SERVER_API_KEY_VALUE = "1";
	private static String RESORTID_KEY = "r";
	private static final String SIGNATURE_KEY = "sig";
	private static final String PACKAGE_NAME_CLIENT_KEY = "packcli";
	private static final String STORE_NAME_KEY = "store";
	
	private static final String CATALOG_FILE_NAME = "catalog.xml";
	private static final String SOURCE_LIST_FILE_NAME = "bgmaps.txt";

	private static final String USA_TIDAL_CURRENTS_CATALOG_FILE = "usacurrstns.zip";
	private static final String CAN_TIDAL_CURRENTS_CATALOG_FILE = "cancurrstns.zip";
	private static final String USA_HIGHLOW_TIDE_STATION_CATALOG_FILE = "usatidestns.zip";
	private static final String GBR_HIGHLOW_TIDE_STATION_CATALOG_FILE = "gbrtidestns.zip";
	private static final String NLD_HIGHLOW_TIDE_STATION_CATALOG_FILE = "nldtidestns.zip";
	private static final String DEU_HIGHLOW_TIDE_STATION_CATALOG_FILE = "deutidestns.zip";
	private static final String CAN_HIGHLOW_TIDE_STATION_CATALOG_FILE = "cantidestns.zip";
	private static final String NZL_HIGHLOW_TIDE_STATION_CATALOG_FILE = "nzltidestns.zip";
	private static final String AUS_HIGHLOW_TIDE_STATION_CATALOG_FILE = "austidestns.zip";
	private static final String NOR_HIGHLOW_TIDE_STATION_CATALOG_FILE = "nortidestns.zip";
	private static final String USA_CURRENT_STATION_FILE = "usaactistns.zip";

	private static final String USA_CATALOG_ZIPFILE = "usacatalog.zip";
	private static final String CAN_CATALOG_ZIPFILE = "cancatalog.zip";
	private static final String GBR_CATALOG_ZIPFILE = "gbrcatalog.zip";
	private static final String NLD_CATALOG_ZIPFILE = "nldcatalog.zip";
	private static final String BEL_CATALOG_ZIPFILE = "belcatalog.zip";
	private static final String ISL_CATALOG_ZIPFILE = "islcatalog.zip";
	private static final String DEU_CATALOG_ZIPFILE = "deucatalog.zip";
	private static final String CBN_CATALOG_ZIPFILE = "cbncatalog.zip";
	private static final String ZAF_CATALOG_ZIPFILE = "zafcatalog.zip";
	private static final String OMN_CATALOG_ZIPFILE = "omncatalog.zip";
	private static final String HRV_CATALOG_ZIPFILE = "hrvcatalog.zip";
	private static final String EST_CATALOG_ZIPFILE = "estcatalog.zip";
	private static final String ARG_CATALOG_ZIPFILE = "argcatalog.zip";
	private static final String MLT_CATALOG_ZIPFILE = "mltcatalog.zip";
	private static final String ESP_CATALOG_ZIPFILE = "espcatalog.zip";
	private static final String PRT_CATALOG_ZIPFILE = "prtcatalog.zip";
	private static final String BRA_CATALOG_ZIPFILE = "bracatalog.zip";
	private static final String LVA_CATALOG_ZIPFILE = "lvacatalog.zip";
	private static final String AUT_CATALOG_ZIPFILE = "autcatalog.zip";
	private static final String DNK_CATALOG_ZIPFILE = "dnkcatalog.zip";
	private static final String NZL_CATALOG_ZIPFILE = "nzlcatalog.zip";
	private static final String IEU_CATALOG_ZIPFILE = "ieucatalog.zip";
	private static final String FIN_CATALOG_ZIPFILE = "fincatalog.zip";
	private static final String NOR_CATALOG_ZIPFILE = "norcatalog.zip";

	/**
	 * Country codes are indices into _countryNames, _serverSideCountryNames and _twoLetterCodes,
	 * so a new code must be added to all three tables at the same position.
	 */
	public static final int USA_CODE = 0;
	public static final int CANADA_CODE = 1;
	public static final int NZL_CODE = 2;
	public static final int GBR_CODE = 3;
	public static final int NLD_CODE = 4;
	public static final int BEL_CODE = 5;
	public static final int ISL_CODE = 6;
	public static final int DEU_CODE = 7;
	public static final int CBN_CODE = 8;
	public static final int ZAF_CODE = 9;
	public static final int OMN_CODE = 10;
	public static final int HRV_CODE = 11;
	public static final int EST_CODE = 12;
	public static final int ARG_CODE = 13;
	public static final int MLT_CODE = 14;
	public static final int ESP_CODE = 15;
	public static final int PRT_CODE = 16;
	public static final int BRA_CODE = 17;
	public static final int LVA_CODE = 18;
	public static final int AUT_CODE = 19;
	public static final int DNK_CODE = 20;
	public static final int IEU_CODE = 21;
	public static final int FIN_CODE = 22;
	public static final int NOR_CODE = 23;
	public static final int SWE_CODE = 24;
	public static final int UKR_CODE = 25;
	public static final int AUS_CODE = 26;
	public static final int RUS_CODE = 27;
	public static final int SAU_CODE = 28;
	public static final int IDN_CODE = 29;
	public static final int XMD_CODE = 30;
	public static final int MUS_CODE = 31;
	public static final int LKD_CODE = 32;
	public static final int FLK_CODE = 33;
	public static final int FJI_CODE = 34;
	public static final int XSE_CODE = 35;
	public static final int GRL_CODE = 36;
	public static final int FRO_CODE = 37;
	public static final int FRA_CODE = 38;
	public static final int ITA_CODE = 39;
	public static final int GRC_CODE = 40;
	public static final int TUR_CODE = 41;

	public static final int RUR_CODE = 42;
	/**
	 * Returned by the reverse lookups when no table entry matches.
	 */
	public static final int UNKNOWN_CODE = -1;
	/**
	 * Bound used only by isValidCountryCode. The name tables themselves hold 43 entries, ending
	 * with the RUR_CODE row.
	 */
	public static final int NUM_COUNTRY_CODES = 42;

	
	/**
	 * Tile-set JSON paths chosen by getWindGribTilesetJsonUrl from the weather type. Each is
	 * secured on its own by MGLMapHelper rather than through getSignature.
	 */
	private static final String WIND_JSON_REST_PATH = "/weather/wind/blc_predtiles.json";
	private static final String WAVE_JSON_REST_PATH = "/weather/wave/blc_predtiles.json";
	private static final String PPTG_JSON_REST_PATH = "/weather/pptg/blc_predtiles.json";
	private static final String ECMWF_WIND_JSON_REST_PATH = "/weather/ecmwf_wind/blc_predtiles.json";
	private static final String ECMWF_WAVE_JSON_REST_PATH = "/weather/ecmwf_wave/blc_predtiles.json";
	private static final String ECMWF_PPTG_JSON_REST_PATH = "/weather/ecmwf_pptg/blc_predtiles.json";
	private static final String RELIEF_SHADING_RASTER_JSON_PATH = "/native_relieftiles_webclient/myinfo.json";
	
	/**
	 * Host and path for water routing. The path is also one of the values hashed into the routing
	 * token, so the path and the token must change together.
	 */
	private static final String AUTO_ROUTE_DOMAIN = "routing.marinemaps.example";
	private static final String AUTO_ROUTE_REST_PATH = "/waterrouting";

	/**
	 * Indexed by country code only for codes 0 to 2; getResortListHttpUrl sends every other code
	 * to entry 0.
	 */
	private static final String _featuredByCountryHttp[] =
	{
		"maps.t",
		"ca_maps.t",
		"nz_maps.t",
	};

	// This is the main server we're connecting to
	private static final String DEFAULT_BASE_DOMAIN_HOST = "www.marinemaps.example";	
	/**
	 * Mutable through setBaseDomain. Each builder reads it at call time, so a change affects every
	 * URL built afterwards but not URLs already returned.
	 */
	private static String BASE_DOMAIN_HOST = DEFAULT_BASE_DOMAIN_HOST;

	private static String BASE_DOMAIN_HOST_FOR_APPWORLD = 
		"www.marinemaps.example";
	// The order of the following must be the same as the *_CODE constants above.
	public final static String _countryNames[] =
	{
		"USA",
		"Canada",
		"New Zealand",
		"United Kingdom",
		"Netherlands",
		"Belgium",
		"Iceland",
		"Germany",
		"Caribbean",
		"South Africa",
		"Oman",
		"Croatia",
		"Estonia",
		"Argentina",
		"Malta",
		"Spain",
		"Portugal",
		"Brazil",
		"Latvia",
		"Austria",
		"Denmark",
		"Europe Rivers(Inland)",
		"Finland",
		"Norway",
		"Sweden",
		"Ukraine(Black Sea)",
		"Australia",
		"Russia",
		"Persian / Arabian Gulf & Red Sea",
		"Malaysia / South China Sea",
		"Malta, Cyprus, Crete and South Mediterranean",
		"Seychelles / Mauritius",
		"Maldives/Sri Lanka",
		"Falklands Islands",
		"Fiji/Vanuatu",
		"Scotia Sea",
		"Greenland",
		"Faroe Islands",
		"France",
		"Italy",
		"Greece",
		"Turkey",
		"Russia(RR)",
	};
	
	/**
	 * Three-letter server names in the same code order as the *_CODE constants. Lower-cased, they
	 * also form the catalog and interval file names.
	 */
	public final static String _serverSideCountryNames[] =
	{
		"USA",
		"CAN",
		"NZL",
		"GBR",
		"NLD",
		"BEL",
		"ISL",
		"DEU",
		"CBN",
		"ZAF",
		"OMN",
		"HRV",
		"EST",
		"ARG",
		"MLT",
		"ESP",
		"PRT",
		"BRA",
		"LVA",
		"AUT",
		"DNK",
		"IEU",
		"FIN",
		"NOR",
		"SWE",
		"UKR",
		"AUS",
		"RUS",
		"SAU",
		"IDN",
		"XMD",
		"MUS",
		"LKD",
		"FLK",
		"FJI",
		"XSE",
		"GRL",
		"FRO",
		"FRA",
		"ITA",
		"GRC",
		"TUR",
		"RUR"
	};
	
	/**
	 * Two-letter codes in code order. Lower-cased and suffixed with "marine", they form the server
	 * subscription names.
	 */
	public final static String _twoLetterCodes[] =
	{
		"US",
		"CA",
		"NZ",
		"GB",
		"NL",
		"BE",
		"IS",
		"DE",
		"CB",
		"ZA",
		"OM",
		"HR",
		"EE",
		"AR",
		"MT",
		"ES",
		"PT",
		"BR",
		"LV",
		"AT",
		"DK",
		"II",
		"FI",
		"NO",
		"SE",
		"UA",
		"AU",
		"RU",
		"SA",
		"ID",
		"XM",
		"MU",
		"LK",
		"FK",
		"FJ",
		"XS",
		"GL",
		"FO",
		"FR",
		"IT",
		"GR",
		"TR",
		"RR"
	};
	
	/**
	 * The value sent under this key tells the station endpoint which data set to return; see
	 * getStationDataHttpUrlParameters.
	 */
	private static final String STATION_TYPE_KEY = "stationinfo";
	private static final String STATION_TYPE_VALUE_HIGH_LOW_TIDE = "tideprediction";
	private static final String STATION_TYPE_VALUE_TIDAL_CURRENT = "currentsprediction";
	private static final String STATION_TYPE_VALUE_ACTIVE_CURRENT = "currentsactivestation";
	/**
	 * Lower-case key used by this server's station endpoint, while STATIONID_KEY is used only by
	 * getCurrentStationUrlOrig.
	 */
	private static final String STATIONID_KEY_OUR = "stationid";
	// Beware STATIONID_KEY is stationId (camel case), whereas STATIONID_KEY_OUR is stationid (all lower case)
	private static final String STATIONID_KEY = "stationId";
	private static final String BEGINDATE_KEY = "beginDate";
	private static final String ENDDATE_KEY = "endDate";
	private static final String BEGINDATE_KEY_OUR = "begindate";
	private static final String ENDDATE_KEY_OUR = "enddate";
	private static final String FORMAT_KEY = "format";
	private static final String XML_VALUE = "xml";
	private static final String SUBMIT_KEY = "Submit";
	
	/**
	 * Concatenated as CONST1 + CONST2 to form the secret prepended before hashing in getSignature;
	 * the two parts are always joined in that order.
	 */
	private static final String CONST1 = "<signing-secret-part-1>";

	public static final String MY_SECRET_KEY = "<secret-key>";
	private static final String CONST2 = "<signing-secret-part-2>";
	
	/**
	 * Used with BASE_DOMAIN_HOST by getSearchUrl. The auto-suggest, reverse and detail queries use
	 * SEARCH_BASE_DOMAIN instead.
	 */
	private static String SEARCH_RESTPATH = "/stores/searchmarine";
	private static final String SEARCH_BASE_DOMAIN = "search.marinemaps.example";
	private static final int SEARCH_PORT = -1;
	
	/**
	 * Region pickers: entry 0 is the prompt and the rest are choices. getStates returns these
	 * arrays themselves, not copies.
	 */
	private static final String[] NOR_STATES = new String[] { "<pick Region>", "All Norway" };
	private static final String[] FIN_STATES = new String[] { "<pick Region>", "All Finland" };
	private static final String[] IEU_STATES = new String[] { "<pick Region>", "All Europe" };
	private static final String[] DNK_STATES = new String[] { "<pick Region>", "All Denmark" };
	private static final String[] AUT_STATES = new String[] { "<pick Region>", "All Austria" };
	private static final String[] LVA_STATES = new String[] { "<pick Region>", "All Latvia" };
	private static final String[] BRA_STATES = new String[] { "<pick Region>", "All Brazil" };
	private static final String[] PRT_STATES = new String[] { "<pick Region>", "All Portugal" };
	private static final String[] ESP_STATES = new String[] { "<pick Region>", "All Spain" };
	private static final String[] MLT_STATES = new String[] { "<pick Region>", "All Malta" };
	private static final String[] ARG_STATES = new String[] { "<pick Region>", "All Argentina" };
	private static final String[] EST_STATES = new String[] { "<pick Region>", "All Estonia" };
	private static final String[] OMN_STATES = new String[] { "<pick Region>", "All Oman" };
	private static final String[] HRV_STATES = new String[] { "<pick Region>", "All Croatia" };
	private static final String[] ZAF_STATES = new String[] { "<pick Region>", "All South Africa" };
	private static final String[] CBN_STATES = new String[] { "<pick Region>", "All Caribbean" };
	private static final String[] DEU_STATES = new String[] { "<pick Region>", "All Germany" };
	private static final String[] ISL_STATES = new String[] { "<pick Region>", "All Iceland" };
	private static final String[] BEL_STATES = new String[] { "<pick Region>", "All Belgium" };
	private static final String[] NLD_STATES = new String[] { "<pick Region>", "All Netherlands" };
	private static final String[] GBR_STATES = new String[] 
    { 
	    "<pick Region>", 
	    "BRISTOL CHANNEL & SOUTH IRELAND", 
	    "ENGLAND S COAST & SCILLIES",
	    "IRELAND W C-KENMARE R-FORELAND", 
	    "IRISH SEA",
	    "N&E SCOTLAND-LEWIS-FORTH-N ISLES",
	    "NORTH SEA-FORTH-THAMES ENTRANCE", 
	    "SCOTLAND KINTYRE-LOCH BROOM",
	    "THAMES-MEDWAY & APPROACHES",
	    "OTHERS"
    };
	
	private static final String[] CANADA_STATES = new String[] { "<pick Region>", "All Canada" };
	private static final String[] NEW_ZEALAND_STATES = new String[] { "<pick Region>", "All New Zealand" };
    /**
     * USA picker list returned by getStates for USA_CODE. Entries are shown and sent exactly as
     * written.
     */
    private static final String[] STATE_NAMES_ARRAY = new String[] {
        "<pick state>",
        "Alabama",
        "Alaska",
        "California",
        "Connecticut",
        "Delaware",
        "Florida",
        "Georgia",
        "Hawaii",
        "Idaho",
        "Illinois",
        "Indiana",
        "Louisiana",
        "Maine",
        "Maine",
        "Maryland",
        "Massachusetts",
        "Michigan",
        "Mississippi",
        "Nevada",
        "New Hampshire",
        "New Jersey",
        "New York",
        "North Carolina",
        "Ohio",
        "Oregon",
        "Pacific Ocean",
        "Pennsylvania",
        "Puerto Rico",
        "Rhode Island",
        "South Carolina",
        "Texas",
        "Vermont",
        "Virgnia",
        "Washington",
        "Wisconsin"
      };

	/**
	 * Static files are requested by name through the "f" parameter on this path; catalogs, the
	 * grid JSON and the weather and WMM zips all go through it.
	 */
	private static String STATIC_FILE_RESTPATH = "/stores/get_static_file/";
	private static String MAP_PARTS_RESTPATH = "/stores/get_new_map_file_marine/";
	private static String MARINE_WEATHER_PARTS_RESTPATH = "/stores/get_marine_station/";
	private static String CHECK_VERSION_REST_PATH = "/main/software/";
	private static String VERIFY_KEY_REST_PATH = "/stores/get_maps_status/";
	private static final String UPGRADE_TO_PAID_RESTPATH = "/main/upgrade_from_trial/";
	private static final String SEND_STATS_RESTPATH = "/main/update_event/";
	private static final String EQUIVALENT_QUADS_RESTPATH = "/stores/get_dsns_for_migration/";
	private static final String RATING_PARAMS_RESTPATH = "/stores/get_static_file/";
	/**
	 * Shared by the catalog request and the local catalog path, so the downloaded and stored names
	 * stay the same.
	 */
	private static String CATALOG_LIST_FILENAME = CATALOG_FILE_NAME;
	private static String EMAIL_ADDR = "emailaddr";
	private static String EMAIL_ONLY = "emailonly";
	private static String MPROPERTY_KEY = "mproperyty";
	private static String MPROPERTY_VALUE_NAUTICAL = "gpsnauticalcharts";
	private static String BATCHEND = "batchend";
	private static String CONST_M = "m";
	private static String CONST_ZERO = "0";
	private static String CONST_ONE = "1";
	private static String TRACK_SOURCE_KEY = "track_source";
	private static String TRACK_SOURCE_VALUE = "6528743564";
	private static String FORCED_REEXPORT = "forcedreexport";
	private static String EXTENSION_KEY = "extension";
	private static String EXTENSION_VALUE = "gpxgz";
	private static String UUID_KEY = "uuid";
	private static String REST_PATH_UPLOAD_TRACKS = "/stores/upload_tracks_nautical";
	private static String DEVICE_META_KEY_EXPORT = "device";
	private static String PLATFORM_TYPE_KEY_IN_IOS = "device"; // NOT platform! Confusingly enough.
	private static String PLATFORM_TYPE_KEY_UNIF = "platform";
	private static String PLATFORM_TYPE_VALUE_UNIF_ANDROID = "android";
	private static String PLATFORM_TYPE_VALUE_UNIF_BBX = "blackberry";
	

	/**
	 * Prefix of the per-country interval zip; for example, DEU_CODE gives
	 * "global_area_gen_deu.zip".
	 */
	private static String PREFIX_FOR_INTERVAL_FILE = "global_area_gen_";
	static String GRID_FILE_NAME = "grid_pbfs.json";
	static String DSN_KEY = "dsn";
	static String TEST_MAPLIST_FILENAME = "maplist.txt";
	static String DEBUG_DOMAIN_NAME = "192.168.1.40";
	static String GET_SUBSCRIPTIONS_RESTPATH = "/stores/get_subscriptions/";

	private static final String TILE_SERVER_HOST = "203.0.113.10";

	/**
	 * An instance field, unlike the other paths, so it is reachable only through an instance.
	 */
	String DSN_TO_MAP_RESTPATH = "/stores/marine_dsn_to_map_id";

	public static final String COUNTRY_CODE_KEY = "country";

	private static final String ORDERS_KEY = "orders";
	private static final String TIDE_COUNTRY_KEY="tidecountry";
	private static final String LOCALE_KEY = "lang";

	private static final String ZOOM_KEY = "zoom";
	private static final String TOP_LEFT_LONGITUDE_KEY = "tllon";
	private static final String TOP_LEFT_LATITUDE_KEY = "tllat";
	private static final String BOTTOM_RIGHT_LONGITUDE_KEY = "brlon";
	private static final String BOTTOM_RIGHT_LATITUDE_KEY = "brlat";
	private static final String BLC_SQLITE_KEY = "blcsqlite";
	
	/**
	 * Accepts 0 to NUM_COUNTRY_CODES - 1, that is 0..41; -1 (UNKNOWN_CODE) and 42 return false.
	 */
	public static boolean isValidCountryCode(int mapCountry)
	{
		return mapCountry >=0 && mapCountry < NUM_COUNTRY_CODES;
	}

    public String getApplicationName()
    {
    	return "TopoSports";
    }

    public String getListOfObjectsToSync()
    {
        return "http://" + UrlUtil.host("www.marinemaps.example") + "/static_html/s/infile.txt";
    }

    public String getSupportEmail()
    {
        return "support@marinemaps.example";
    }

	/**
	 * The first call creates the instance and reads the device id once from DeviceContext. Later
	 * calls return the same object and keep that first id.
	 */
	public static RestUrls getInstance()
	{
		if(_singleton == null)
		{
			_singleton = new RestUrls();
			_deviceId = DeviceContext.getDeviceId();
		}
		return _singleton;
	}

	/**
	 * Signs the key, device id, app type, rand, package and language with the combined secret,
	 * then appends the signature last, so it covers every parameter except itself. getSignature
	 * sorts v in place, so the final URL lists the parameters in key order with sig at the end.
	 */
	public String getKeyVerifyHttpUrl(String key, String packageName)
	{
		Vector v = new Vector();
		String signature;
		v.addElement(new Pair(KEY_KEY, key));
		String dId = "" + _deviceId;
		v.addElement(new Pair(DEVICEID_KEY, dId));
		v.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));
		
		// The millisecond timestamp differs per request, so each URL and each signature differs
		// too.
		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		v.addElement(new Pair(RAND_KEY, timeInMillis));
		v.addElement(new Pair(PACKAGE_NAME_KEY, packageName));
		addLocaleParam(v);
		try
		{
			// Must run after all other pairs are added; a pair added after this line would reach
			// the server unsigned.
			signature = getSignature(CONST1 + CONST2, v);
		}
		catch(Exception e)
		{
			// On a digest or encoding failure the request is still built, carrying the error text
			// as its sig value.
			signature = "Signing error " + e.toString();
		}
		v.addElement(new Pair(SIGNATURE_KEY, signature));
		
		String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, VERIFY_KEY_REST_PATH, v);
		// The vector is emptied once the URL string exists, since nothing else holds it.
		v.removeAllElements();
		return url;
	}

	/**
	 * Unsigned version check carrying the version, platform "android", software type and rand.
	 */
	public String getUpdateCheckUrl(String versionString) 
	{
		Vector v = new Vector();
		v.addElement(new Pair(VERSION_KEY, versionString));
		v.addElement(new Pair(PLATFORM_TYPE_KEY, PLATFORM_TYPE_VALUE));
		v.addElement(new Pair(SOFTWARE_TYPE_KEY, APP_TYPE_VALUE));
		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		v.addElement(new Pair(RAND_KEY, timeInMillis));

		String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, CHECK_VERSION_REST_PATH, v);
		v.removeAllElements();
		return url;
	}
	
	/**
	 * Only codes 0, 1 and 2 have their own featured list. Any other value, such as GBR_CODE 3 or
	 * -1, falls back to entry 0 instead of throwing.
	 */
	public String getResortListHttpUrl(int mapCountry) 
	{
		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		if((mapCountry < 0) || (mapCountry >= _featuredByCountryHttp.length))
		{
			String urlString =
				UrlUtil.getHttpOrHttps() +
				"://" +
				UrlUtil.host(BASE_DOMAIN_HOST) + "/static_html/" + _featuredByCountryHttp[0]
				+ "?" + RAND_KEY + "=" + timeInMillis;
			return urlString;
		}
		String urlString =
			UrlUtil.getHttpOrHttps() +
			"://" +
			UrlUtil.host(BASE_DOMAIN_HOST) + "/static_html/" + _featuredByCountryHttp[mapCountry]
				+ "?" + RAND_KEY + "=" + timeInMillis;
		return urlString;
	}

	/**
	 * Out-of-range codes, including -1, return the first entry rather than throwing; for example,
	 * 99 gives "USA".
	 */
	public String getCountryName(int mapCountry)
	{
		if((mapCountry < 0) || (mapCountry >= _countryNames.length))
		{
			return _countryNames[0];
		}
		else
		{
			return _countryNames[mapCountry];
		}
	}

	public String getServerSideCountryName(int mapCountry)
	{
		if((mapCountry < 0) || (mapCountry >= _serverSideCountryNames.length))
		{
			return _serverSideCountryNames[0];
		}
		else
		{
			return _serverSideCountryNames[mapCountry];
		}
	}

	/**
	 * Bounds-checks against _serverSideCountryNames but indexes _twoLetterCodes. Both tables have
	 * 43 entries, so the same bound holds for both.
	 */
	public String getServerSideTwoLetterCode(int mapCountry)
	{
		if((mapCountry < 0) || (mapCountry >= _serverSideCountryNames.length))
		{
			return _twoLetterCodes[0];
		}
		else
		{
			return _twoLetterCodes[mapCountry];
		}
	}

	/**
	 * When AppType.getSupportedCountry returns -1 the trial name is sent. Any other value goes
	 * through the two-letter lookup, where out-of-range codes give "US".
	 */
	public String getNameToSendIfNoSubsPresent()
	{
		int supportedCountryCode = AppType.getSupportedCountry();
		if(supportedCountryCode == -1)
		{
			// Trial!
			return "marine_trial";
		}
		return getServerSideTwoLetterCode(supportedCountryCode);
	}

	/**
	 * Returns the lower-cased two-letter code plus "marine": GBR_CODE 3 gives "GB" and so
	 * "gbmarine". Codes outside the table give "unknown".
	 */
	public String getServerSideSubscriptionName(int mapCountry)
	{
		if((mapCountry < 0) || (mapCountry >= _serverSideCountryNames.length))
		{
			return "unknown";
		}
		else
		{
			return _twoLetterCodes[mapCountry].toLowerCase(Locale.ENGLISH) + "marine";
		}
	}

	/**
	 * Inverse of getServerSideSubscriptionName: "gbmarine" matches at index 3. Matching is exact
	 * and case-sensitive, and the first match wins. A null or unmatched name gives UNKNOWN_CODE.
	 */
	public int getCountryCodeFromServerSideSubscriptionName(String serverSideSubsName)
	{
		int codes = _twoLetterCodes.length;
		for(int i = 0; i < codes; ++i)
		{
			String countryCodeLower = _twoLetterCodes[i].toLowerCase(Locale.ENGLISH);
			countryCodeLower += "marine";
			if(countryCodeLower.equals(serverSideSubsName))
			{
				return i;
			}
		}
		return RestUrls.UNKNOWN_CODE;
	}

	/**
	 * Case-sensitive exact match against the three-letter names; for example, "NZL" gives 2.
	 * Anything else, including null, gives UNKNOWN_CODE.
	 */
	public int getCountryCodeFromServerSideCountryName(String serverSideName)
	{
		int codes = _serverSideCountryNames.length;
		for(int i = 0; i < codes; ++i)
		{
			if(_serverSideCountryNames[i].equals(serverSideName))
				return i;
		}
		return RestUrls.UNKNOWN_CODE;
	}
	
	/**
	 * Drops null and empty values, so no key is sent without a value and none is included in a
	 * signature.
	 */
	static void addParameterIfNotEmpty(Vector v, String key, String value)
	{
		if((value != null) && (!value.equals("")))
		{
			v.addElement(new Pair(key, value));
		}		
	}
	
	/**
	 * Adds the default locale's language, such as "en". Any exception is swallowed, so a request
	 * is never lost for want of a language.
	 */
	private static final void addLocaleParam(Vector paramVec)
	{
		try
		{
			addParameterIfNotEmpty(paramVec, LOCALE_KEY, Locale.getDefault().getLanguage());
		}
		catch(Exception e)
		{
		}		
	}

	/**
	 * Builds the signed parameter list for a named file download, shared by the map parts, file
	 * and purchased-subscriptions calls. Pairs are added in a fixed order, but getSignature sorts
	 * them by key and then value before hashing. v is left in that sorted order with sig appended
	 * after it.
	 */
	public Vector getFileHttpUrlParameters(
		String resortId, 
		Vector keys,
		String fileName,
		boolean includeSize,
		int size,
		String superPart,
		String nextPart,
		String packageName,
		String orders,
		boolean tosAgreed,
		boolean nginxLinksRequired)
	{
		Vector v = new Vector();
		String signature;
		if(keys != null)
		{
			// Each key becomes its own "k" pair; when names are equal, the comparator orders them
			// by value for signing.
			Enumeration keysEnum = keys.elements();
			while(keysEnum.hasMoreElements())
			{
				String key = (String) keysEnum.nextElement();
				v.addElement(new Pair(KEY_KEY, key));
			}
		}
		String dId = "" + _deviceId;
		v.addElement(new Pair(DEVICEID_KEY, dId));
		v.addElement(new Pair(FILENAME_KEY, fileName));
		v.addElement(new Pair(RESORTID_KEY, resortId));
		addLocaleParam(v);
		
		// Start with latest BLC sqlite schema if upgraded for this app install.
		if(AppType.useBlcSqliteFlowForThisInstall())
		{
			// Only the map list file, MAP_PARTS_FILE, gets the blcsqlite flag. Other file names
			// are unaffected even when the install uses that flow.
			if(fileName.equals(MAP_PARTS_FILE))
				addParameterIfNotEmpty(v, BLC_SQLITE_KEY, "1");
		}
		
		// A size of 0 is still sent when includeSize is true. When includeSize is false, no "s"
		// pair is added whatever size holds.
		if(includeSize)
		{
			String sizeString = "" + size;
			v.addElement(new Pair(SIZE_KEY, sizeString));
		}
		// Empty strings count as absent here, matching addParameterIfNotEmpty.
		if((superPart != null) && (!superPart.equals("")))
		{
			v.addElement(new Pair(SUPER_PART_KEY, superPart));			
		}
		if((nextPart != null) && (!nextPart.equals("")))
		{
			v.addElement(new Pair(NEXT_STREAMING_PART_KEY, nextPart));			
		}
		v.addElement(new Pair(SERVER_API_KEY, SERVER_API_KEY_VALUE));
		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		v.addElement(new Pair(RAND_KEY, timeInMillis));
		v.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));
		v.addElement(new Pair(IN_APP_KEY, IN_APP_VALUE));
		
		// Adds "tokenurls"=1 only when the caller asks for token links.
		if(nginxLinksRequired)
		{
			addParameterIfNotEmpty(v, "tokenurls", "1");
		}
		addParameterIfNotEmpty(v, RENDER_KEY, RENDER_VALUE);
	
		if((packageName != null) && (!packageName.equals("")))
		{
			v.addElement(new Pair(PACKAGE_NAME_KEY, packageName));
		}

		if((orders != null) && (!orders.equals("")))
		{
			v.addElement(new Pair(ORDERS_KEY, orders));
		}
		
		try
		{
			// Signs the complete list; the package name and orders are added above so that they
			// are covered.
			signature = getSignature(CONST1 + CONST2, v);
		}
		catch(Exception e)
		{
			signature = "Signing error " + e.toString();
		}
		v.addElement(new Pair(SIGNATURE_KEY, signature));

		return v;
	}

	/**
	 * Same parameters as getFileHttpUrlParameters, joined to the base host and map parts path in
	 * one URL string.
	 */
	public String getFileHttpUrl(
		String resortId, 
		Vector keys,
		String fileName,
		boolean includeSize,
		int size,
		String superPart,
		String nextPart,
		String packageName,
		String orders,
		boolean tosAgreed,
		boolean nginxLinksRequired)
	{
		Vector v = getFileHttpUrlParameters(resortId, keys, fileName, includeSize, 
				size, superPart, nextPart, packageName, orders, tosAgreed, nginxLinksRequired);

		String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, MAP_PARTS_RESTPATH, v);
		v.removeAllElements();
		return url;
	}

	/**
	 * Host and map parts path with a null parameter list. It matches getFileHttpUrlParameters,
	 * which returns the signed pairs apart from any host.
	 */
	public String getFileHttpUrlBase()
	{
		return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, MAP_PARTS_RESTPATH, null);
	}

	/**
	 * Fixes the file name to MAP_PARTS_FILE and passes a null super part, so no "p" pair is sent.
	 */
	public String getMapPartsHttpUrl(
			String resortId, 
			Vector keys,
			boolean includeSize,
			int size,
			String nextPart,
			String packageName,
			String orders,
			boolean tosAgreed,
			boolean nginxLinksRequired)
	{
		return getFileHttpUrl(resortId, keys, MAP_PARTS_FILE, includeSize,
				size, null, nextPart, packageName, orders, tosAgreed, nginxLinksRequired);
	}
	
	public Vector getMapPartsHttpUrlParameters(
			String resortId, 
			Vector keys,
			boolean includeSize,
			int size,
			String nextPart,
			String packageName,
			String orders,
			boolean tosAgreed,
			boolean nginxLinksRequired)
	{
		return getFileHttpUrlParameters(resortId, keys, MAP_PARTS_FILE, includeSize,
				size, null, nextPart, packageName, orders, tosAgreed, nginxLinksRequired);		
	}
	
	public String getMapPartsHttpUrlBase()
	{
		return getFileHttpUrlBase();
	}

	/**
	 * Unsigned URL of a static test file; the rand value makes each fetch distinct.
	 */
	public String getTestUrl()
	{
		return UrlUtil.getHttpOrHttps() + "://" + UrlUtil.host(BASE_DOMAIN_HOST) + "/static_html/test.txt?" + RAND_KEY + "=" + java.lang.System.currentTimeMillis();
	}

	/**
	 * Always uses the fixed public host, not BASE_DOMAIN_HOST, so setBaseDomain does not affect
	 * it.
	 */
	public String getWebsite()
	{
		return UrlUtil.getHttpOrHttps() + "://" + UrlUtil.host("www.marinemaps.example");
	}

	public String getTosUrl()
	{
		String urlString =
			UrlUtil.getHttpOrHttps() + "://" + UrlUtil.host("www.marinemaps.example") + "/main/tos?" + RAND_KEY + "=" + java.lang.System.currentTimeMillis();
		return urlString;
	}

	/**
	 * Built on BASE_DOMAIN_HOST, unlike getTosUrl, so it follows setBaseDomain.
	 */
	public String getRenewUrl()
	{
		String urlString =
			UrlUtil.getHttpOrHttps() +
			"://" +
			UrlUtil.host(BASE_DOMAIN_HOST) + "/main/renew?" + RAND_KEY + "=" + java.lang.System.currentTimeMillis();
		return urlString;
	}

	/**
	 * Replaces the shared host for every instance and every later call;
	 * isBaseDomainChangedForDebugging compares against the default to detect this.
	 */
	public void setBaseDomain(String baseDomain)
	{
		BASE_DOMAIN_HOST = baseDomain;
	}
	
	/**
	 * Has three outcomes. The preference that disables the proxy sends uploads straight to the
	 * external upload host. Otherwise the new-sharing flag picks the account upload path, or else
	 * the older nautical upload path; both are on BASE_DOMAIN_HOST.
	 */
	public String getGpxPostUrl()
	{
		String urlString;
	
		if(TrackStorePreferences.getInstance().getDisableUploadProxy())
		{
			urlString = UrlUtil.getHttpOrHttps() + "://" + UrlUtil.host("www.trackupload.example") + "/en/ffupload.php";
		}
		else
		{
			if(FileUtil.NEW_SHARING_ENABLED)
			{
				String url = UrlUtil.buildUrl(
						BASE_DOMAIN_HOST,
						-1,
						"/stores/upload_tracks_to_account",
						null);
				urlString = url;
			}
			else
			{
				urlString =
					UrlUtil.getHttpOrHttps() +
					"://" + 
					UrlUtil.host(BASE_DOMAIN_HOST) + REST_PATH_UPLOAD_TRACKS;			
			}
		}
		return urlString;
	}

	/**
	 * Returns the 16-byte MD5 digest of the given bytes from a fresh MessageDigest instance.
	 */
	private static byte[] sampleMD5Digest(byte[] string) throws NoSuchAlgorithmException, NullPointerException
	{
	    MessageDigest algo = MessageDigest.getInstance("MD5");
	    algo.reset();
	    algo.update(string);
	    byte digest[] = algo.digest();
	    return digest;
	}

	/**
	 * Sorts v in place with _nameComparator, then hashes the secret followed by each key and value
	 * run together. For example, pairs (k,"A") and (i,"7") sort to i then k, so the text hashed is
	 * secret + "i7kA". The result is the digest in hex. Because the caller's vector is reordered,
	 * any later appends land after the sorted pairs.
	 */
	public static String getSignature(String secret, Vector v) throws NoSuchAlgorithmException, NullPointerException, UnsupportedEncodingException
	{
		String ret;
		Collections.sort(v, _nameComparator);
		StringBuffer sb = new StringBuffer();
		sb.append(secret);
		
		Enumeration k = v.elements();
		while(k.hasMoreElements())
		{
			Pair kvPair = (Pair)k.nextElement();
			String key = (String)kvPair.first;
			String value = (String) kvPair.second;
			// There is no separator between key and value or between pairs, so only the same
			// concatenation in the same sorted order reproduces the digest.
			sb.append(key);
			sb.append(value);
		}

		// Hashing the UTF-8 bytes means non-ASCII values, such as region names, hash the same
		// whatever the device's default charset.
		byte[] digest = sampleMD5Digest(sb.toString().getBytes("UTF-8"));
		ret = ByteUtilities.toHexString(digest);

		return ret;
	}
	/* -- END SIGNATURE MD5 STUFF-- */
	
	public static String getTokenForNginx(String secret, Vector valuesList)
	{
		// Unlike getSignature, this hashes only the values, in the caller's order, with no keys
		// and no sorting, then appends a space and the secret. The MD5 digest is Base64 encoded
		// without line breaks and made URL-friendly. Any failure returns the "Signing error" text
		// instead of throwing.
		String retValue;
		try
		{
			StringBuffer sb = new StringBuffer();
			
			for(int i=0,size=valuesList.size();i<size;i++)
			{
				String key = (String)valuesList.elementAt(i);
				sb.append(key);
			}
			// The single space separates the joined values from the secret and is itself part of
			// the hashed text.
			sb.append(" ");
			sb.append(secret);
			byte digest[] = sampleMD5Digest(sb.toString().getBytes("UTF-8"));
			String base64Encoding = Base64.encodeToString(digest,Base64.NO_WRAP);
			retValue = replaceCharsInBase64String(base64Encoding);
		}
		catch(Exception e)
		{
			retValue = "Signing error " + e.toString();
		}
		return retValue;
	}
	
	/**
	 * Turns standard Base64 into a URL-safe form: padding is removed, '+' becomes '-' and '/'
	 * becomes '_'. A 16-byte digest encodes to 24 characters ending "==", so the token is 22
	 * characters.
	 */
	private static String replaceCharsInBase64String(String src)
	{
		src = src.replace("=", "");
		src = src.replace("+", "-");
		src = src.replace("/", "_");

		return src;
	}
	
	/**
	 * Like addParameterIfNotEmpty, but wraps fname and state values in single quotes, so Maine
	 * becomes 'Maine'. The quoted form is what gets signed and sent.
	 */
	private void addParameter(Vector v, String key, String value)
	{
		if((value != null) && (!value.equals("")))
		{
			if(key.equals("fname") || key.equals("state"))
				value = "'" + value + "'";
			v.addElement(new Pair(key, value));
		}
	}

	// Search related
	public Vector getSearchUrlParameters(
		String fname,
		String state,
		String op,
		String cnty,
		String cell,
		String x1,
		String y1,
		String x2,
		String y2,
		String fid,
		String lat,
		String lon,
		String zoom,
		String countryCode,
		String resortId,
		Vector keys,
		String tllon,
		String tllat,
		String brlon,
		String brlat,
		String orders)
	{
		// Collects the search filters in a fixed order, skipping empty ones. It then adds the app
		// type, resort id, "intelligent" flag, keys, package, rand, device id and orders, and
		// signs them all. getSignature reorders v by key, so the returned list is sorted with sig
		// last.
		Vector v = new Vector();

		addLocaleParam(v);
		addParameter(v, "fname", fname);
		addParameter(v, "state", state);
		addParameter(v, "op", op);
		addParameter(v, "cnty", cnty);
		addParameter(v, "cell", cell);
		addParameter(v, "x1", x1);
		addParameter(v, "y1", y1);
		addParameter(v, "x2", x2);
		addParameter(v, "y2", y2);
		addParameter(v, "fid", fid);
		addParameter(v, "lat", lat);
		addParameter(v, "lon", lon);
		addParameter(v, "zoom", zoom);
		addParameter(v, COUNTRY_CODE_KEY, countryCode);
		addParameter(v, TOP_LEFT_LONGITUDE_KEY, tllon);
		addParameter(v, TOP_LEFT_LATITUDE_KEY, tllat);
		addParameter(v, BOTTOM_RIGHT_LONGITUDE_KEY, brlon);
		addParameter(v, BOTTOM_RIGHT_LATITUDE_KEY, brlat);
		addParameter(v, APP_TYPE_KEY, APP_TYPE_VALUE);

		addParameter(v, RESORTID_KEY, resortId);
		
		// Always sent, since its value is never empty.
		addParameter(v, "intelligent", "1");

		if(keys != null)
		{
			Enumeration keysEnum = keys.elements();
			while(keysEnum.hasMoreElements())
			{
				String key = (String) keysEnum.nextElement();
				addParameter(v, KEY_KEY, key);
			}
		}

		// Takes the package name from AppType rather than from a caller argument as the file
		// download builder does.
		String mobileAppPackageName = AppType.getPackageName();
		addParameter(v, PACKAGE_NAME_KEY, mobileAppPackageName);

		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		addParameter(v, RAND_KEY, timeInMillis);

		String dId = "" + _deviceId;
		addParameter(v, DEVICEID_KEY, dId);

		addParameter(v, ORDERS_KEY, orders);

		String signature;
		try
		{
			signature = getSignature(CONST1 + CONST2, v);
		}
		catch(Exception e)
		{
			signature = "Signing error " + e.toString();
		}
		addParameter(v, SIGNATURE_KEY, signature);

		return v;
	}
	
	/**
	 * Signed search URL on BASE_DOMAIN_HOST, so setBaseDomain redirects searches as well;
	 * SEARCH_PORT is -1, the same port value the other builders pass.
	 */
	public String getSearchUrl(
		String fname,
		String state,
		String op,
		String cnty,
		String cell,
		String x1,
		String y1,
		String x2,
		String y2,
		String fid,
		String lat,
		String lon,
		String zoom,
		String country,
		String resortId,
		Vector keys,
		String tllon,
		String tllat,
		String brlon,
		String brlat,
		String orders)
	{
		Vector v = getSearchUrlParameters(fname, state, op, cnty, cell, x1, y1, x2, y2,
			fid, lat, lon, zoom, country, resortId, keys, tllon, tllat, brlon, brlat, orders);

		String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, SEARCH_PORT,
			SEARCH_RESTPATH, v);
		v.removeAllElements();
		return url;
	}

	/**
	 * Parameterless counterpart of getSearchUrl on the same host and search path, to go with
	 * getSearchUrlParameters.
	 */
	public String getSearchUrlBase()
	{
		return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, SEARCH_RESTPATH, null);
	}
	
	/**
	 * Returns the static array for the listed countries, so callers must not modify it. Every
	 * other code, including SWE_CODE 24 and UNKNOWN_CODE, gets a fresh two-entry array from
	 * createStatesForCountry.
	 */
	public String[] getStates(int countryCode)
	{
		String[] p;
		if(countryCode == USA_CODE)
		{
			p = STATE_NAMES_ARRAY;
		}
		else if(countryCode == GBR_CODE)
		{
			p = GBR_STATES;
		}
		else if(countryCode == NLD_CODE)
		{
			p = NLD_STATES;
		}
		else if(countryCode == BEL_CODE)
		{
			p = BEL_STATES;
		}
		else if(countryCode == ISL_CODE)
		{
			p = ISL_STATES;
		}
		else if(countryCode == CANADA_CODE)
		{
			p = CANADA_STATES;
		}
		else if(countryCode == DEU_CODE)
		{
			p = DEU_STATES;
		}
		else if(countryCode == CBN_CODE)
		{
			p = CBN_STATES;
		}
		else if(countryCode == ZAF_CODE)
		{
			p = ZAF_STATES;
		}
		else if(countryCode == OMN_CODE)
		{
			p = OMN_STATES;
		}
		else if(countryCode == HRV_CODE)
		{
			p = HRV_STATES;
		}
		else if(countryCode == EST_CODE)
		{
			p = EST_STATES;
		}
		else if(countryCode == ARG_CODE)
		{
			p = ARG_STATES;
		}
		else if(countryCode == MLT_CODE)
		{
			p = MLT_STATES;
		}
		else if(countryCode == ESP_CODE)
		{
			p = ESP_STATES;
		}
		else if(countryCode == PRT_CODE)
		{
			p = PRT_STATES;
		}
		else if(countryCode == BRA_CODE)
		{
			p = BRA_STATES;
		}
		else if(countryCode == LVA_CODE)
		{
			p = LVA_STATES;
		}
		else if(countryCode == AUT_CODE)
		{
			p = AUT_STATES;
		}
		else if(countryCode == DNK_CODE)
		{
			p = DNK_STATES;
		}
		else if(countryCode == NZL_CODE)
		{
			p = NEW_ZEALAND_STATES;
		}
		else if(countryCode == IEU_CODE)
		{
			p = IEU_STATES;
		}
		else if(countryCode == FIN_CODE)
		{
			p = FIN_STATES;
		}
		else if(countryCode == NOR_CODE)
		{
			p = NOR_STATES;
		}
		else
		{
			p = createStatesForCountry(countryCode);
		}
		return p;
	}

	/**
	 * Builds the prompt plus an "All" entry from the display name: SWE_CODE 24 gives "All Sweden",
	 * while out-of-range codes fall back to "All USA".
	 */
	private String[] createStatesForCountry(int countryCode)
	{
		String additions[] = new String[2];
		additions[0] = "<pick Region>";
		additions[1] = "All " + getCountryName(countryCode);
		return additions;
	}


	/**
	 * Common unsigned parameters for static file requests: the file name in "f", the platform
	 * value under both "platform" and "device", and the app, package, language and render values.
	 * Where signing is wanted, the caller adds it, as getCatalogHttpUrlParameters does.
	 */
	private Vector getStaticFileHttpUrlParameters(String staticFileName)
	{
		Vector v = new Vector();
		String dId = "" + _deviceId;
		v.addElement(new Pair(DEVICEID_KEY, dId));
		v.addElement(new Pair(FILENAME_KEY, staticFileName));
		addLocaleParam(v);
		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		v.addElement(new Pair(RAND_KEY, timeInMillis));
		v.addElement(new Pair(PLATFORM_TYPE_KEY_UNIF, getPlatformTypeValueUnif()));
		// The platform value is repeated under the iOS-style key so that both key names carry it.
		v.addElement(new Pair(PLATFORM_TYPE_KEY_IN_IOS, getPlatformTypeValueUnif()));
		v.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));
		String mobileAppPackageName = AppType.getPackageName();
		v.addElement(new Pair(PACKAGE_NAME_KEY, mobileAppPackageName));
		addParameterIfNotEmpty(v, RENDER_KEY, RENDER_VALUE);
		
		return v;
	}

	private String getStaticFileHttpUrlBase()
	{
		return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, STATIC_FILE_RESTPATH, null);
	}

	/**
	 * Builds an unsigned static file URL for any host; getTestMapListUrl uses it with the debug
	 * host. The URL is also printed to standard output.
	 */
	private String getStaticFileHttpUrlForDomain(String hostName, String staticFileName)
	{
		Vector v = getStaticFileHttpUrlParameters(staticFileName);

		String url = UrlUtil.buildUrl(hostName, -1, STATIC_FILE_RESTPATH, v);
		v.removeAllElements();
		System.out.println(url);
		return url;
	}

	private String getStaticFileHttpUrl(String staticFileName)
	{
		return getStaticFileHttpUrlForDomain(BASE_DOMAIN_HOST, staticFileName);
	}


	/**
	 * The 24 explicit names all follow the pattern of the lower-cased server name plus
	 * "catalog.zip", which getCatalogZipFileName applies to the remaining codes; for example,
	 * SWE_CODE 24 gives "swecatalog.zip". An out-of-range code resolves to the USA name.
	 */
	public String getRncCatalogHttpUrl(int mapCountry)
	{
		String catalogFile = 
		(mapCountry == USA_CODE) ? USA_CATALOG_ZIPFILE :
		(mapCountry == CANADA_CODE) ? CAN_CATALOG_ZIPFILE :
		(mapCountry == GBR_CODE) ? GBR_CATALOG_ZIPFILE : 
		(mapCountry == NLD_CODE) ? NLD_CATALOG_ZIPFILE :
		(mapCountry == BEL_CODE) ? BEL_CATALOG_ZIPFILE :
		(mapCountry == ISL_CODE) ? ISL_CATALOG_ZIPFILE :
		(mapCountry == DEU_CODE) ? DEU_CATALOG_ZIPFILE :
		(mapCountry == CBN_CODE) ? CBN_CATALOG_ZIPFILE :
		(mapCountry == ZAF_CODE) ? ZAF_CATALOG_ZIPFILE :
		(mapCountry == OMN_CODE) ? OMN_CATALOG_ZIPFILE :
		(mapCountry == HRV_CODE) ? HRV_CATALOG_ZIPFILE :
		(mapCountry == EST_CODE) ? EST_CATALOG_ZIPFILE :
		(mapCountry == ARG_CODE) ? ARG_CATALOG_ZIPFILE :
		(mapCountry == MLT_CODE) ? MLT_CATALOG_ZIPFILE :
		(mapCountry == ESP_CODE) ? ESP_CATALOG_ZIPFILE :
		(mapCountry == PRT_CODE) ? PRT_CATALOG_ZIPFILE :
		(mapCountry == BRA_CODE) ? BRA_CATALOG_ZIPFILE :
		(mapCountry == LVA_CODE) ? LVA_CATALOG_ZIPFILE :
		(mapCountry == AUT_CODE) ? AUT_CATALOG_ZIPFILE :
		(mapCountry == DNK_CODE) ? DNK_CATALOG_ZIPFILE :
		(mapCountry == NZL_CODE) ? NZL_CATALOG_ZIPFILE :
		(mapCountry == IEU_CODE) ? IEU_CATALOG_ZIPFILE :
		(mapCountry == FIN_CODE) ? FIN_CATALOG_ZIPFILE :
		(mapCountry == NOR_CODE) ? NOR_CATALOG_ZIPFILE :
		getCatalogZipFileName(mapCountry) ;
		
		return getStaticFileHttpUrl(catalogFile);
	}
	
	/**
	 * An out-of-range code maps to "USA" through getServerSideCountryName, so it yields
	 * "usacatalog.zip".
	 */
	private String getCatalogZipFileName(int countryCode)
	{
		return getServerSideCountryName(countryCode).toLowerCase(Locale.ENGLISH) + "catalog.zip";
	}

	
	// Fetch High and Low Tide tidal prediction data
	// From www.co-ops.nos.noaa.gov
	// And also active data.
	public String getCurrentStationUrlOrig(String stationId, String bDate, String eDate)
	{
		// Uses the camel-case station keys and the external service host, with the path carried
		// inside the host string and an empty REST path. Nothing is signed, and the URL is
		// printed.
		Vector v = new Vector();
		v.addElement(new Pair(STATIONID_KEY, stationId));
		v.addElement(new Pair(BEGINDATE_KEY, bDate));
		v.addElement(new Pair(ENDDATE_KEY, eDate));
		v.addElement(new Pair(FORMAT_KEY, XML_VALUE));
		v.addElement(new Pair(SUBMIT_KEY, SUBMIT_KEY));
		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		v.addElement(new Pair(RAND_KEY, timeInMillis));

		String url = UrlUtil.buildUrl("opendap.co-ops.nos.noaa.gov/axis/webservices/currents/response.jsp", -1, "", v);
		v.removeAllElements();
		System.out.println(url);
		return url;
	}

	public String getCurrentStationUrlBase()
	{
		return getStationDataHttpUrlBase();
	}

	/**
	 * Requests the active-current data set with empty dates; the shared builder leaves the date
	 * pairs out for this type anyway.
	 */
	public Vector getCurrentStationUrlParameters(Vector keys, String stationId,
		String packageName)
	{
		return getStationDataHttpUrlParameters(keys, stationId, "", "", STATION_TYPE_VALUE_ACTIVE_CURRENT, packageName);
	}

	private String getCurrentStationUrl(Vector keys, String stationId,
		String packageName)
	{
		return getStationDataHttpUrl(keys, stationId, "", "", STATION_TYPE_VALUE_ACTIVE_CURRENT, packageName);
	}

	/**
	 * Only USA_CODE has a current station file; other codes request a static file with an empty
	 * name.
	 */
	public String getCurrentStationListHttpUrl(int countryCode)
	{
		// XXX: Catalogs per country!
		String catalogFile = (countryCode == USA_CODE) ? USA_CURRENT_STATION_FILE : "";
		return getStaticFileHttpUrl(catalogFile);
	}
	
	/**
	 * Eight countries have high/low tide catalogs. Any other code yields an empty file name inside
	 * an otherwise complete static file URL.
	 */
	private String getHighLowTideStaionCatalogHttpUrl(int countryCode)
	{
		// XXX: Catalogs per country!
		String catalogFile = (countryCode == USA_CODE) ? USA_HIGHLOW_TIDE_STATION_CATALOG_FILE : 
							(countryCode == DEU_CODE) ? DEU_HIGHLOW_TIDE_STATION_CATALOG_FILE : 
								(countryCode == GBR_CODE) ? GBR_HIGHLOW_TIDE_STATION_CATALOG_FILE :
									(countryCode == NZL_CODE) ? NZL_HIGHLOW_TIDE_STATION_CATALOG_FILE :
										(countryCode == CANADA_CODE) ? CAN_HIGHLOW_TIDE_STATION_CATALOG_FILE :
											(countryCode == AUS_CODE) ? AUS_HIGHLOW_TIDE_STATION_CATALOG_FILE :
												(countryCode == NLD_CODE) ? NLD_HIGHLOW_TIDE_STATION_CATALOG_FILE :
													(countryCode == NOR_CODE) ? NOR_HIGHLOW_TIDE_STATION_CATALOG_FILE :
												"" ;
		return getStaticFileHttpUrl(catalogFile);
	}

	/**
	 * Only USA and Canada have tidal current catalogs; other codes give an empty file name.
	 */
	private String getTidalCurrentsStationCatalogHttpUrl(int countryCode)
	{
		// XXX: Catalogs per country!
		String catalogFile = (countryCode == USA_CODE) ? USA_TIDAL_CURRENTS_CATALOG_FILE : 
									(countryCode == CANADA_CODE) ? CAN_TIDAL_CURRENTS_CATALOG_FILE : 
									"";
		return getStaticFileHttpUrl(catalogFile);
	}

	/**
	 * Weather types outside 0..2 return an empty string rather than a URL.
	 */
	public String getWeatherCatalogHttpUrl(int countryCode, int weatherType)
	{
		String url = "";
		// 0: high/low tide stations, 1: tidal current stations, 2: current stations
		if(weatherType == 0)
		{
			url = getHighLowTideStaionCatalogHttpUrl(countryCode);
		}
		else if(weatherType == 1)
		{
			url = getTidalCurrentsStationCatalogHttpUrl(countryCode);
		}
		else if(weatherType == 2)
		{
			url = getCurrentStationListHttpUrl(countryCode);
		}
		return url;
	}

	/**
	 * Builds the signed list for the station endpoint. stationInfoType must be non-null, since
	 * equals is called on it. Begin and end dates are sent for the tide and tidal current types,
	 * never for active current stations.
	 */
	private Vector getStationDataHttpUrlParameters(
		Vector keys,
		String stationId,
		String bDate,
		String eDate,
		String stationInfoType,
		String orders
		)
	{
		Vector v = new Vector();
		if(keys != null)
		{
			Enumeration keysEnum = keys.elements();
			while(keysEnum.hasMoreElements())
			{
				String key = (String) keysEnum.nextElement();
				v.addElement(new Pair(KEY_KEY, key));
			}
		}
		String dId = "" + _deviceId;
		v.addElement(new Pair(DEVICEID_KEY, dId));
		v.addElement(new Pair(STATION_TYPE_KEY, stationInfoType));

		v.addElement(new Pair(STATIONID_KEY_OUR, stationId));
		addLocaleParam(v);

		if(!stationInfoType.equals(STATION_TYPE_VALUE_ACTIVE_CURRENT))
		{
			v.addElement(new Pair(BEGINDATE_KEY_OUR, bDate));
			v.addElement(new Pair(ENDDATE_KEY_OUR, eDate));
		}

		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		v.addElement(new Pair(RAND_KEY, timeInMillis));

		v.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));
		v.addElement(new Pair(IN_APP_KEY, IN_APP_VALUE));
		String mobileAppPackageName = AppType.getPackageName();
		v.addElement(new Pair(PACKAGE_NAME_KEY, mobileAppPackageName));

		if((orders != null) && (!orders.equals("")))
		{
			v.addElement(new Pair(ORDERS_KEY, orders));
		}

		String signature;
		try
		{
			signature = getSignature(CONST1 + CONST2, v);
		}
		catch(Exception e)
		{
			signature = "Signing error " + e.toString();
		}
		v.addElement(new Pair(SIGNATURE_KEY, signature));

		return v;
	}

	private String getStationDataHttpUrlBase()
	{
		return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, MARINE_WEATHER_PARTS_RESTPATH, null);
	}

	/**
	 * Same signed list as the parameter builder, joined to the station path on BASE_DOMAIN_HOST in
	 * one URL.
	 */
	private String getStationDataHttpUrl(
		Vector keys,
		String stationId,
		String bDate,
		String eDate,
		String stationInfoType,
		String orders)
	{
		Vector v = getStationDataHttpUrlParameters(
			keys,
			stationId,
			bDate,
			eDate,
			stationInfoType,
			orders);
		String url = UrlUtil.buildUrl("" + BASE_DOMAIN_HOST, -1, MARINE_WEATHER_PARTS_RESTPATH, v);
		v.removeAllElements();
		return url;
	}

	/**
	 * Tide, tidal current and active current data all share one station path; the stationinfo
	 * value is what distinguishes them.
	 */
	public String getHighLowTideStationDataHttpUrlBase()
	{
		return getStationDataHttpUrlBase();
	}

	public Vector getHighLowTideStationDataHttpUrlParameters(Vector keys,
		String stationId, String bDate, String eDate, String orders)
	{
		return getStationDataHttpUrlParameters(keys,
			stationId, bDate, eDate, STATION_TYPE_VALUE_HIGH_LOW_TIDE, orders);
	}

	private String getHighLowTideStationDataHttpUrl(Vector keys,
		String stationId, String bDate, String eDate, String orders)
	{
		return getStationDataHttpUrl(keys, stationId, bDate, eDate, STATION_TYPE_VALUE_HIGH_LOW_TIDE, orders);
	}

	public String getTidalCurrentStationDataHttpUrlBase()
	{
		return getStationDataHttpUrlBase();
	}

	public Vector getTidalCurrentStationDataHttpUrlParameters(Vector keys,
		String stationId, String bDate, String eDate, String orders)
	{
		return getStationDataHttpUrlParameters(keys,
			stationId, bDate, eDate, STATION_TYPE_VALUE_TIDAL_CURRENT, orders);
	}

	private String getTidalCurrentStationDataHttpUrl(Vector keys,
		String stationId, String bDate, String eDate, String orders)
	{
		return getStationDataHttpUrl(keys,
			stationId, bDate, eDate, STATION_TYPE_VALUE_TIDAL_CURRENT, orders);
	}

	/**
	 * Builds an unsigned upgrade URL. The "r" pair is present only when kSubStr is non-empty, and
	 * the optional client package and store names are left out when AppType returns nothing. The
	 * URL is printed to standard output.
	 */
	public String getUpdateToPaidUrl(String kSubStr, String mobileAppPackageName)
	{
		Vector v = new Vector();
		if((kSubStr != null)
			&& (!kSubStr.equals("")))
		{
			v.addElement(new Pair(RESORTID_KEY, kSubStr));
		}
		v.addElement(new Pair(PLATFORM_TYPE_KEY_IN_IOS, getPlatformTypeValueUnif()));
		addParameterIfNotEmpty(v, PACKAGE_NAME_CLIENT_KEY, AppType.getClientPackageName());
		addParameterIfNotEmpty(v, STORE_NAME_KEY, AppType.getStoreName());
		v.addElement(new Pair(PLATFORM_TYPE_KEY_UNIF, getPlatformTypeValueUnif()));
		addParameterIfNotEmpty(v, APP_TYPE_KEY, APP_TYPE_VALUE);
		String deviceMetaString = getDeviceMetaStringForExport();
		addParameterIfNotEmpty(v, DEVICE_META_KEY_EXPORT, deviceMetaString);
		String dId = "" + _deviceId;
		addParameterIfNotEmpty(v, DEVICEID_KEY, dId);
		addParameterIfNotEmpty(v, PACKAGE_NAME_KEY, mobileAppPackageName);
		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		v.addElement(new Pair(RAND_KEY, timeInMillis));

		addLocaleParam(v);
		addParameterIfNotEmpty(v, RENDER_KEY, RENDER_VALUE);
		String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, UPGRADE_TO_PAID_RESTPATH, v);
		v.removeAllElements();
		System.out.println(url);
		return url;
	}

	/**
	 * Extends the catalog.xml static file list with the intelligent flag, orders, tide country and
	 * one "k" pair per non-empty key. It then appends a signature over all of them.
	 * getSignaturePair sorts a copy, so v keeps its insertion order.
	 */
	public Vector getCatalogHttpUrlParameters(String orders, Vector keys, String tideCountry)
	{
		Vector v = getStaticFileHttpUrlParameters(CATALOG_LIST_FILENAME);
		addParameterIfNotEmpty(v, "intelligent", "1");
		addParameterIfNotEmpty(v, ORDERS_KEY, orders);
		addParameterIfNotEmpty(v,TIDE_COUNTRY_KEY,tideCountry);

		if(keys != null)
		{
			Enumeration keysEnum = keys.elements();
			while(keysEnum.hasMoreElements())
			{
				String key = (String) keysEnum.nextElement();
				addParameterIfNotEmpty(v, KEY_KEY, key);
			}
		}
		v.addElement(getSignaturePair(v, null));
		return v;
	}

	public String getCatalogHttpUrlBase()
	{
		return getStaticFileHttpUrlBase();
	}

	public String getCatalogHttpUrl(String orders, Vector keys, String tideCountry)
	{
		Vector v = getCatalogHttpUrlParameters(orders, keys,tideCountry);
		String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, STATIC_FILE_RESTPATH, v);
		v.removeAllElements();
		return url;
	}
	
	/**
	 * Local path of the catalog file in the app's private files directory. A slash is added only
	 * when the directory path lacks one, so a single separator precedes the name.
	 */
	public String getCatalogFileUrl(Context context)
	{
		String fileDir = context.getFilesDir().getAbsolutePath();
		if(! fileDir.endsWith("/"))
		{
			fileDir += "/";
		}
		return fileDir + CATALOG_LIST_FILENAME;
	}
	
	/**
	 * Appends platform, package, language, device id and rand to the caller's vector, so the
	 * caller sees these pairs afterwards. The list is neither signed nor cleared, and the URL is
	 * printed.
	 */
	public String getSendAppRateStatsUrl(Vector v)
	{
		v.addElement(new Pair(PLATFORM_TYPE_KEY, PLATFORM_TYPE_VALUE));
		String mobileAppPackageName = AppType.getPackageName();
		if((mobileAppPackageName != null) && (!mobileAppPackageName.equals("")))
		{
			v.addElement(new Pair(PACKAGE_NAME_KEY, mobileAppPackageName));
		}
		addLocaleParam(v);
		String dId = "" + _deviceId;
		addParameter(v, DEVICEID_KEY, dId);

		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		v.addElement(new Pair(RAND_KEY, timeInMillis));
		String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, SEND_STATS_RESTPATH, v);
		System.out.println(url);
		return url;
	}

	/**
	 * Null fields become empty strings so the separators stay in place: model "X", display null
	 * and product "Y" give "X, , Y".
	 */
	private static String getDeviceMetaStringForExport()
	{
		// Model, display and product of the device, comma separated.
		String deviceMetaString;
		String model = Build.MODEL;
		if(model == null)
		{
			model = "";
		}
		String display = Build.DISPLAY;
		if(display == null)
		{
			display = "";
		}
		String product = Build.PRODUCT;
		if(product == null)
		{
			product = "";
		}
		deviceMetaString = model + ", " + display + ", " + product;

		return deviceMetaString;
	}
	
	/**
	 * Returns "blackberry" when AppType.isPlaybook() is true, otherwise "android".
	 */
	private static String getPlatformTypeValueUnif()
	{
		return AppType.isPlaybook() ? PLATFORM_TYPE_VALUE_UNIF_BBX : PLATFORM_TYPE_VALUE_UNIF_ANDROID;
	}
	
	/**
	 * Builds the form fields for a track export: fixed constants, the e-mail address, uuid,
	 * platform, device meta, device id, package and rand. forcedreexport is always present as 1 or
	 * 0. The list is unsigned.
	 */
	public Vector getParametersForExport(String emailAddress, 
			boolean forcedReexport,
			String uuid)
	{
		Vector paramList = new Vector();
		paramList.addElement(new Pair(CONST_M, CONST_ZERO));
		// 2097152 bytes is 2 × 1024 × 1024, a 2 MiB limit sent as a form field.
		paramList.addElement(new Pair("MAX_FILE_SIZE", "2097152"));
		paramList.addElement(new Pair(EMAIL_ADDR, emailAddress));
		paramList.addElement(new Pair(EMAIL_ONLY, CONST_ONE));
		paramList.addElement(new Pair(MPROPERTY_KEY, MPROPERTY_VALUE_NAUTICAL));
		paramList.addElement(new Pair(BATCHEND, CONST_ZERO));
		paramList.addElement(new Pair(EXTENSION_KEY, EXTENSION_VALUE));
		paramList.addElement(new Pair("Action", "Upload"));
		paramList.addElement(new Pair(TRACK_SOURCE_KEY, TRACK_SOURCE_VALUE));
		paramList.addElement(new Pair(UUID_KEY, uuid));
		paramList.addElement(new Pair(PLATFORM_TYPE_KEY_UNIF, getPlatformTypeValueUnif()));
		paramList.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));
		String deviceMetaString = getDeviceMetaStringForExport();
		paramList.addElement(new Pair(DEVICE_META_KEY_EXPORT, deviceMetaString));
		addLocaleParam(paramList);
		String dId = "" + _deviceId;
		paramList.addElement(new Pair(DEVICEID_KEY, dId));
		String mobileAppPackageName = AppType.getPackageName();
		paramList.addElement(new Pair(PACKAGE_NAME_KEY, mobileAppPackageName));
		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		paramList.addElement(new Pair(RAND_KEY, timeInMillis));

		if(forcedReexport)
		{
			paramList.addElement(new Pair(FORCED_REEXPORT, CONST_ONE));
		}
		else
		{
			paramList.addElement(new Pair(FORCED_REEXPORT, CONST_ZERO));
		}
		return paramList;
	}

	/**
	 * Signs the union of v and additionalV without touching either. Pairs from v are copied by
	 * reference and pairs from additionalV are rebuilt, all into a new vector that getSignature
	 * then sorts. Returns the "sig" pair; on failure its value is the "Signing error" text.
	 */
	public Pair getSignaturePair(Vector v, Vector additionalV)
	{
		String signature;
		Vector totalV = new Vector();
		if(v != null)
		{
			Enumeration keysEnum = v.elements();
			while(keysEnum.hasMoreElements())
			{
				Pair kvPair = (Pair)keysEnum.nextElement();
				totalV.addElement(kvPair);
			}
		}
		if(additionalV != null)
		{
			Enumeration keysEnum = additionalV.elements();
			while(keysEnum.hasMoreElements())
			{
				Pair kvPair = (Pair)keysEnum.nextElement();
				String key = (String)kvPair.first;
				String value = (String) kvPair.second;
				Pair kvPairNew = new Pair(key, value);
				totalV.addElement(kvPairNew);
			}
		}
		try
		{
			signature = getSignature(CONST1 + CONST2, totalV);
		}
		catch(Exception e)
		{
			signature = "Signing error " + e.toString();
		}
		return new Pair(SIGNATURE_KEY, signature);
	}

	// Geography file stuff
	public String getGlobalAreaTileUrl(int countryCode, int x, int y, int z)
	{
		// Plain http tile URL in z/x/y order: NZL_CODE 2 with z 5, x 10 and y 12 gives
		// "/tiles/nz/5/10/12.png". Out-of-range codes use "us".
		String tilesHost = UrlUtil.host(TILE_SERVER_HOST);
		String cc = getServerSideTwoLetterCode(countryCode).toLowerCase(Locale.ENGLISH);
		String urlString = "http://" +
						tilesHost + "/tiles/" + cc
						+ "/" + z + "/" + x + "/" + y + ".png";
		return urlString;
	}

	/**
	 * Interval zip on the tile host, named from the lower-cased server name; out-of-range codes
	 * fall back to "usa".
	 */
	public String getTileIntervalHttpUrl(int countryCode)
	{
		String cc = getServerSideCountryName(countryCode) .toLowerCase(Locale.ENGLISH);
		String tilesHost = UrlUtil.host(TILE_SERVER_HOST);
		String urlString = "http://" + tilesHost + "/static_html/" +
							PREFIX_FOR_INTERVAL_FILE + cc + ".zip";
		return urlString;
	}
	
	// URL of the grid tiles json file.
	public String getGridTileJsonUrl()
	{
		// Unsigned static file request for the grid JSON on BASE_DOMAIN_HOST.
		return getStaticFileHttpUrl(GRID_FILE_NAME);
	}
	
	
	public String getDsnToMapKeyUrlBase()
	{
		return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, DSN_TO_MAP_RESTPATH, null);
	}

	/**
	 * Adds the shared client fields, then signs the whole vector, including any pairs the caller
	 * added earlier, so it must be the last step. getSignature sorts v in place, and sig is
	 * appended last. Empty values are skipped, including an empty signature.
	 */
	void addCommonParameters(Vector v)
	{
		addParameterIfNotEmpty(v, PLATFORM_TYPE_KEY_UNIF, getPlatformTypeValueUnif());
		addParameterIfNotEmpty(v, APP_TYPE_KEY, APP_TYPE_VALUE);
		
		String deviceMetaString = getDeviceMetaStringForExport();
		addParameterIfNotEmpty(v, DEVICE_META_KEY_EXPORT, deviceMetaString);
		
		String dId = "" + _deviceId;
		addParameterIfNotEmpty(v, DEVICEID_KEY, dId);
		
		String mobileAppPackageName = AppType.getPackageName();
		addParameterIfNotEmpty(v, PACKAGE_NAME_KEY, mobileAppPackageName);
		
		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		addParameterIfNotEmpty(v, RAND_KEY, timeInMillis);
		
		addLocaleParam(v);
		addParameterIfNotEmpty(v, RENDER_KEY, RENDER_VALUE);
		
		String signature;
		try
		{
			signature = getSignature(CONST1 + CONST2, v);
		}
		catch(Exception e)
		{
			signature = "Signing error " + e.toString();
		}
		addParameterIfNotEmpty(v, SIGNATURE_KEY, signature);
	}
	
	/**
	 * Adds one "dsn" pair per DSN and one "k" pair per key, skipping empty strings, then orders
	 * and the common signed fields. The signature covers these pairs, so anything appended to the
	 * result afterwards would be unsigned.
	 */
	public Vector getDsnToMapKeyUrlParameters (Vector v, Vector keys,
	                                                    String orderString)
	{
		Vector params = new Vector();
		if(v != null)
		{
			Enumeration vals = v.elements();
			while(vals.hasMoreElements())
			{
				String dsn = (String) vals.nextElement();
				addParameterIfNotEmpty(params, DSN_KEY, dsn);
			}
		}
		if(keys != null)
		{
			Enumeration keyEnum = keys.elements();
			while(keyEnum.hasMoreElements())
			{
				String key = (String) keyEnum.nextElement();
				addParameterIfNotEmpty(params, KEY_KEY, key);
			}
		}
		addParameterIfNotEmpty(params, ORDERS_KEY, orderString);
	
		addCommonParameters(params);
		
		return params;
		}   
	
	/**
	 * Static file URL for the test map list on the fixed debug host, so it ignores setBaseDomain.
	 */
	public String getTestMapListUrl()
	{
		return getStaticFileHttpUrlForDomain(DEBUG_DOMAIN_NAME, TEST_MAPLIST_FILENAME);
	}
	
	
	/**
	 * Identical to the map parts parameters, with key passed as the resort id.
	 * getPurchasedSubsHttpUrlBase supplies the subscriptions path to go with it.
	 */
	public Vector getPurchasedSubsHttpUrlParameters(
		String key,
		Vector keys,
		boolean includeSize,
		int size,
		String nextPart,
		String packageName,
		String orders,
		boolean tosAgreed,
		boolean nginxTokenRequired)
	{
		return getMapPartsHttpUrlParameters(
			key, 
			keys,
			includeSize,
			size,
			nextPart,
			packageName,
			orders,
			tosAgreed,
			nginxTokenRequired);
	}
	
	public String getPurchasedSubsHttpUrlBase()
	{
		return UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, GET_SUBSCRIPTIONS_RESTPATH, null);
	}

	/**
	 * Combines the static file list for "rparams.txt" with the caller's pairs, added by reference,
	 * and the device meta. Nothing is signed, and the URL is printed.
	 */
	public String getRatingParamsHttpUrl(Vector v)
	{
		Vector params = getStaticFileHttpUrlParameters("rparams.txt");
		if(v != null)
		{
			Enumeration vals = v.elements();
			while(vals.hasMoreElements())
			{
				Pair kvPair = (Pair)vals.nextElement();
				params.addElement(kvPair);
			}
		}
		
		String deviceMetaString = getDeviceMetaStringForExport();
		addParameterIfNotEmpty(params, DEVICE_META_KEY_EXPORT, deviceMetaString);
		
		String url = UrlUtil.buildUrl(BASE_DOMAIN_HOST, -1, RATING_PARAMS_RESTPATH, params);
		System.out.println(url);
		return url;
	}
	
	/**
	 * Uses the legacy device id from DeviceContext instead of the cached _deviceId, dropping it if
	 * empty. It then signs through getSignaturePair, which leaves v in insertion order.
	 */
	private Vector getEquivalentQuadsForLegacyMapsUrlParameters()
	{
		Vector v = new Vector();
		String deviceIdToSend = DeviceContext.getLegacyDeviceId();
		addParameterIfNotEmpty(v, DEVICEID_KEY, deviceIdToSend);
		String packageName = AppType.getPackageName();
		v.addElement(new Pair(PACKAGE_NAME_KEY, packageName));
		addLocaleParam(v);
		String timeInMillis = "" + java.lang.System.currentTimeMillis();
		v.addElement(new Pair(RAND_KEY, timeInMillis));
		v.addElement(new Pair(PLATFORM_TYPE_KEY_UNIF, getPlatformTypeValueUnif()));
		v.addElement(new Pair(PLATFORM_TYPE_KEY_IN_IOS, getPlatformTypeValueUnif()));
		v.addElement(new Pair(APP_TYPE_KEY, APP_TYPE_VALUE));
		addParameterIfNotEmpty(v, RENDER_KEY, RENDER_VALUE);
		v.addElement(getSignaturePair(v, null));
		return v;
	}
	
	public String getEquivalentQuadsForLegacyMapsUrl()
	{
		Vector params = getEquivalentQuadsForLegacyMapsUrlParameters();
		
		String url = UrlUtil.buildUrl(
				BASE_DOMAIN_HOST,
				-1,
				EQUIVALENT_QUADS_RESTPATH,
				params);
		params.removeAllElements();
		return url;
	}
	
	public String getAvailableBaseMapSourcesUrl()
	{
		return getStaticFileHttpUrl(SOURCE_LIST_FILE_NAME);
	}

	public String getBlcWeatherDbHttpUrl()
	{
		// Signed static file url for the weather zip file.
		return getStaticFileHttpUrl(BLC_WEATHER_ZIP_NAME);
	}
	
	static String BLC_WEATHER_ZIP_NAME = "blcweather4.zip";
	
	/**
	 * True when setBaseDomain has set any host other than the default. The tile-set JSON builders
	 * then use BASE_DOMAIN_HOST instead of the tiles host.
	 */
	private boolean isBaseDomainChangedForDebugging()
	{
		return !BASE_DOMAIN_HOST.equals("www.marinemaps.example"); 
	}
	
	//----For Vector grib dat 
	private static final String LAKE_TEMP_VECTOR_JSON_PATH = "/weather/surface_temperature_vector/myinfo.json";
	private static final String LAKE_TEMP_RASTER_JSON_PATH = "/weather/surface_temperature_raster/myinfo.json";
	
	/**
	 * Picks the JSON path from vmapType, checking in order 0, 1, isPptgForecastType, 6, 7 and
	 * isECMWFPptgForecastType; the first match wins. An unmatched type leaves the path empty, so
	 * the URL has only the host and token.
	 */
	public String getWindGribTilesetJsonUrl(int vmapType)
	{
		String url = "";
		String resource = "";

		if(vmapType == 0) {
			resource = WIND_JSON_REST_PATH;
		} else if(vmapType == 1) {
			resource = WAVE_JSON_REST_PATH;
		} else if(MapConsts.WeatherForecastConsts.isPptgForecastType(vmapType)) {
			resource = PPTG_JSON_REST_PATH;
		} else if(6 == vmapType) {
			resource = ECMWF_WIND_JSON_REST_PATH;
		} else if(7 == vmapType) {
			resource = ECMWF_WAVE_JSON_REST_PATH;
		} else if(MapConsts.WeatherForecastConsts.isECMWFPptgForecastType(vmapType)) {
			resource = ECMWF_PPTG_JSON_REST_PATH;
		}
		String baseDomain = UrlUtil.host(isBaseDomainChangedForDebugging() ? BASE_DOMAIN_HOST : "tiles.marinemaps.example");

		// Secure the tileset url using the nginx token mechanism.
		String tileSecureStr = MGLMapHelper.getSecureTokenForUri(resource);
		// The token from MGLMapHelper is the whole query string, so no other parameters are sent.
		url = UrlUtil.getHttpOrHttps() + "://" + baseDomain + resource + "?" + tileSecureStr;

		return url;
	}

	public String getWmmCoeffsHttpUrl()
	{
		// Signed static file url for the WMM coefficients zip file.
		return getStaticFileHttpUrl(WMM_COEFFS_ZIP_NAME);
	}
	
	static String WMM_COEFFS_ZIP_NAME = "wmm.zip";
	
	/**
	 * Sends coordinates and depth through String.valueOf, so 1.5 becomes "1.5". depoffset is added
	 * only when non-zero and disablerectrc only when requested; "of" always asks for xml.
	 */
	private Vector getFetchAutoRouteUrlParameters (double sls,double slt,
									  double dls,double dlt,
									  double minimumDepth, boolean disableRectify,
									  double depthOffSet
									 )
	{
		Vector params = new Vector();
		addParameterIfNotEmpty(params, "srclon", String.valueOf(sls));
		addParameterIfNotEmpty(params, "srclat", String.valueOf(slt));
		addParameterIfNotEmpty(params, "destlon", String.valueOf(dls));
		addParameterIfNotEmpty(params, "destlat", String.valueOf(dlt));
		addParameterIfNotEmpty(params, "mindepth", String.valueOf(minimumDepth));
		addParameterIfNotEmpty(params, "of", "xml");
		// An offset of exactly 0.0 is left out; -0.0 also equals 0.00, so it is left out too.
		if(depthOffSet != 0.00)
		{
			addParameterIfNotEmpty(params, "depoffset",String.valueOf(depthOffSet) );
		}
		
		if(disableRectify)
		{
			addParameterIfNotEmpty(params, "disablerectrc", "1" );
		}

		return params;
	}
	
	/**
	 * Builds a routing URL on the routing host with a token from getTokenForNginx. The expiry, the
	 * path and the five coordinate and depth strings are hashed in a fixed order with the route
	 * secret, and ts and token are appended to the plain parameters. The token covers only those
	 * seven values, not depoffset, disablerectrc or of.
	 */
	public String getFetchAutoRouteUrl (double sls,double slt,
                                        double dls,double dlt,
                                        double minimumDepth, boolean disableRectify,
                                        double depthOffSet
                                       )
    {
        Vector tokenVector = new Vector();
		// Token expiry: three days from now, in seconds.
		String ts = String.valueOf((System.currentTimeMillis()+259200000L)/1000L);
		// ts is in seconds: a current time of 1,000,000,000,000 ms plus 259,200,000 ms gives
		// 1,000,259,200,000 ms, which is 1000259200 seconds.
		tokenVector.add(ts);
		tokenVector.add(AUTO_ROUTE_REST_PATH);
        // Latitude is hashed before longitude, while the query sends srclon before srclat. The
        // token depends only on this hashing order, not on the query order.
        String srclat = String.valueOf(slt);
        tokenVector.add(srclat);
        String srclon = String.valueOf(sls);
        tokenVector.add(srclon);
        String destlat = String.valueOf(dlt);
        tokenVector.add(destlat);
        String destlon = String.valueOf(dls);
        tokenVector.add(destlon);
        String mindepth = String.valueOf(minimumDepth);
        tokenVector.add(mindepth);
        // This is secret key which we need to take care of in the final build
        String tokenStr = RestUrls.getTokenForNginx("<route-token-secret>", tokenVector);
        
        // The same String.valueOf text goes into both the token and the query, so the hashed
        // values match what is sent.
        Vector params = getFetchAutoRouteUrlParameters(sls,slt,dls,dlt,
                                       minimumDepth,disableRectify,depthOffSet);
        addParameterIfNotEmpty(params,"ts",ts);
        addParameterIfNotEmpty(params,"token",tokenStr);
        
        String url = UrlUtil.buildUrl(
                AUTO_ROUTE_DOMAIN,
                -1,
                AUTO_ROUTE_REST_PATH,
                params);
        
        return url;
    }

	/**
	 * Token key used only for the relief shading tile set.
	 */
	private static final String RELIEF_FILTER_KEY = "<relief-token-secret>";
	/**
	 * 0 selects the raster JSON and 1 the vector JSON; other values leave the path empty. Host
	 * choice and token handling match getWindGribTilesetJsonUrl.
	 */
	public String getLakeTempTilesetJsonUrl(int vmapType)
	{
		String url = "";
		String resource = "";

		// 0: raster, 1: vector
		if(vmapType == 0) {
			resource = LAKE_TEMP_RASTER_JSON_PATH;
		} else if(vmapType == 1) {
			resource = LAKE_TEMP_VECTOR_JSON_PATH;
		}
		String baseDomain = UrlUtil.host(isBaseDomainChangedForDebugging() ? BASE_DOMAIN_HOST : "tiles.marinemaps.example");

		String tileSecureStr = MGLMapHelper.getSecureTokenForUri(resource);
		url = UrlUtil.getHttpOrHttps() + "://" + baseDomain + resource + "?" + tileSecureStr;

		return url;
	}
	
	/**
	 * Always uses the tiles host, even after setBaseDomain, and secures the path with the relief
	 * key and an empty second argument.
	 */
	public String getReliefShadingTilesetJsonUrl() {
		String signedUrlToken = MGLMapHelper.getSecureTokenForUriForToken(RELIEF_SHADING_RASTER_JSON_PATH, "", RELIEF_FILTER_KEY);
		return UrlUtil.getHttpOrHttps() + "://" + UrlUtil.host("tiles.marinemaps.example") +
				RELIEF_SHADING_RASTER_JSON_PATH + "?" + signedUrlToken;
	}

	/**
	 * Plain holder for a chosen result's distance and endpoints; getSelectedSearchItemUrl sends
	 * each field through String.valueOf.
	 */
	public static class SelectedSearchResultInfo {
		public double distance, from_lat, from_lon, to_lat, to_lon;
	}
	
	/**
	 * Sends the query text and a limit of 10, plus the position with zoom 10 only when neither
	 * coordinate is NaN. With testWithPhotonHack set, it targets the alternate public host and
	 * leaves out the bump flag, device key and session. Otherwise the cached device id is sent as
	 * the session. Nothing is signed.
	 */
	private String getAutoSuggestSearchUrl(String mpattrib, double searchLon, double searchLat, boolean testWithPhotonHack)
	{
	
		String endpointURL =  testWithPhotonHack ? "photon.komoot.io" : SEARCH_BASE_DOMAIN;
		Vector params = new Vector();
		params.addElement(new Pair("q", mpattrib));
		params.addElement(new Pair("limit", "10"));
		if(!testWithPhotonHack) {
			params.addElement(new Pair("blc_bumpwater", "1"));
		}
		if ( !(Double.isNaN(searchLon) || Double.isNaN(searchLat))) {
			params.addElement(new Pair("lon", String.valueOf(searchLon)));
			params.addElement(new Pair("lat", String.valueOf(searchLat)));
			params.addElement(new Pair("zoom", String.valueOf(10)));
		}

		if (!testWithPhotonHack) {
			params.addElement(new Pair(PLATFORM_TYPE_KEY_IN_IOS, getPlatformTypeValueUnif()));
			String sessionId = "" + _deviceId;
			params.addElement(new Pair("session", sessionId));
		}
		String url = UrlUtil.buildUrl(

				endpointURL,
				-1,
				"/api",
				params);

		return url;
	}
	
	/**
	 * Always builds the production variant.
	 */
	public String getAutoSuggestSearchUrl(String mpattrib, double searchLon, double searchLat)
	{
		return getAutoSuggestSearchUrl(mpattrib, searchLon, searchLat, false);
	}

	/**
	 * Always builds the production variant of the reverse query.
	 */
	public String getReverseQueryUrl(String osmAtrb, double lon, double lat)
	{
		return getReverseQueryUrl(osmAtrb, lon, lat, false);
	}
	
	/**
	 * Sends the attribute as an osm_tag prefixed with a colon, so "harbour" becomes ":harbour",
	 * with limit 50, radius 50 and distance sorting. The position is sent only when both
	 * coordinates are numbers.
	 */
	private String getReverseQueryUrl(String osmAtrb, double lon, double lat, boolean testWithPhotonHack)
	{
		String endpointURL = testWithPhotonHack ? "photon.komoot.io" : SEARCH_BASE_DOMAIN;

		Vector v = new Vector();
		String keyValue = ":" + osmAtrb;
		v.addElement(new Pair("osm_tag", keyValue));
		v.addElement(new Pair("limit", "50"));
		v.addElement(new Pair("radius", "50"));
		v.addElement(new Pair("distance_sort", "true"));
		if ( !(Double.isNaN(lon) || Double.isNaN(lat)))
		{

			v.addElement(new Pair("lon", String.valueOf(lon)));
			v.addElement(new Pair("lat", String.valueOf(lat)));
		}

		if (!testWithPhotonHack) {
			v.addElement(new Pair(PLATFORM_TYPE_KEY_IN_IOS, getPlatformTypeValueUnif()));
			String sessionId = "" + _deviceId;
			v.addElement(new Pair("session", sessionId));
		}
		String url = UrlUtil.buildUrl(
				endpointURL,
				-1,
				"/reverse",
				v);

		return url;
	}

	/**
	 * Reports a chosen search result: type, index and query, plus distance and endpoints only when
	 * info is non-null, then the session and device values. Nothing is signed.
	 */
	public String getSelectedSearchItemUrl(String mappresent, int id, String searchText, SelectedSearchResultInfo info)
	{
		Vector v = new Vector();
		String endpointURL = SEARCH_BASE_DOMAIN;
		v.addElement(new Pair("type",mappresent));
		v.addElement(new Pair("index", String.valueOf(id)));
		v.addElement(new Pair("query",searchText));
		if (info != null) {
			v.addElement(new Pair("distance", String.valueOf(info.distance)));
			v.addElement(new Pair("from_lat", String.valueOf(info.from_lat)));
			v.addElement(new Pair("from_lon", String.valueOf(info.from_lon)));
			v.addElement(new Pair("to_lat", String.valueOf(info.to_lat)));
			v.addElement(new Pair("to_lon", String.valueOf(info.to_lon)));
		}
		String sessionId = "" + _deviceId;
		v.addElement(new Pair("session",sessionId));
		v.addElement(new Pair(PLATFORM_TYPE_KEY_IN_IOS, getPlatformTypeValueUnif()));

		String url = UrlUtil.buildUrl(
				endpointURL,
				-1,
				"/searchdetail",
				v);
		
		return url;
	}

    /**
     * Orders pairs by key, then by value when keys match, so repeated keys such as several "k"
     * pairs sign in a stable order. Keys and values must be non-null Strings: a null key, or a
     * null value among tied keys, throws NullPointerException.
     */
    private static Comparator _nameComparator = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            Pair p1 = (Pair) o1;
            Pair p2 = (Pair) o2;
            String k1 = (String) p1.first;
            String k2 = (String) p2.first;
            int kc = k1.compareTo(k2);
            if(kc == 0)
            {
	            String v1 = (String) p1.second;
	            String v2 = (String) p2.second;
	            return v1.compareTo(v2);
            }
            return kc;
        }
    };

}
