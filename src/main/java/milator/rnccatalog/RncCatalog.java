package milator.rnccatalog;

/**
 * Per-country catalog of files looked up by key; file types are told apart by the extension
 * constants.
 */
public abstract class RncCatalog {
	
	// constants for catalog keys
	public static final String TOP_LEVEL_CATALOG_KEY = "top.top";
	
	// constants for catalog file types and extensions
	public static final short MAPS_CATALOG_FILE = 0;
	public static final String MAPS_CATALOG_FILE_EXTENSION = ".maps";
	public static final short MAPCOLLECTION_CATALOG_FILE = 1;
	public static final String MAPCOLLECTION_CATALOG_FILE_EXTENSION = ".grp";
	public static final short TOPLEVEL_CATALOG_FILE = 2;
	public static final String TOPLEVEL_CATALOG_FILE_EXTENSION = ".top";
	public static final short UNKNOWN_TYPE_CATALOG_FILE = -1;
	
	
	// returns the catalog directory url
	public abstract String getDirUrl(int countryCode);
	
	// Returns true if the key exists in the catalog
	public abstract boolean keyExists(int countryCode, String key);

	// Key is really the file name
	// Returns the file url for the key
	public abstract String getFileUrl(int countryCode, String key);
	
	// returns the catalog file type
	public abstract int getCatalogFileType(String key);

	
	private static RncCatalogImpl _singleton = null;
	/**
	 * Created on first call and reused afterwards.
	 */
	public static RncCatalog getInstance() {
		if (_singleton == null) {
			_singleton = new RncCatalogImpl();
		}
		return _singleton;
	}

}
