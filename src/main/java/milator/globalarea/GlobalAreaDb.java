/*
 * Gives access to the global-area storage layout: getInstance creates one GlobalAreaDbImpl on
 * first call and returns that same object afterwards.
 */
package milator.globalarea;

public abstract class GlobalAreaDb {
	private static GlobalAreaDb _singleton;

	public static GlobalAreaDb getInstance() {
		 if ( _singleton == null){
			 _singleton = new GlobalAreaDbImpl();
		 }
		 return _singleton;
	 }
	
	public abstract boolean prepareForDownload(int countryCode );
	public abstract String getDbDirUrlForCountry(int countryCode);
	public abstract String getFileUrlForTileIntervals(int countryCode);
}
