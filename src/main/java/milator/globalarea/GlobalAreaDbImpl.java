/*
 * Builds the on-disk paths for global-area data under the base directory from preferences, and
 * creates those directories before a download. The layout is base/globalarea/<server country
 * name>/, and the tile-interval file global_area_gen_<lowercased name>.xml sits inside it. Because
 * directory paths carry their trailing slash, file names are joined by plain concatenation.
 */
package milator.globalarea;

import java.util.Locale;

import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;

class GlobalAreaDbImpl extends GlobalAreaDb {
	private  static final String DIRNAME = "globalarea";
	private static String PREFIX_FOR_INTERVAL_FILE = "global_area_gen_";
	
	//directory names end with a /, file names don't
		private String getDbDirUrl(){
			String baseDirUrl = TrackStorePreferences.getInstance().getBaseDirUrl();
			// Example: a base of "/data/app" becomes "/data/app/globalarea/"; a base that already
			// ends in "/" gets no second slash.
			if ( !baseDirUrl.endsWith("/")){
				baseDirUrl += "/";
			}
			baseDirUrl += DIRNAME;
			baseDirUrl += "/";
			return baseDirUrl;
		}
		
		public String getDbDirUrlForCountry(int countryCode){
			String parentDirUrl = getDbDirUrl();
			String countryName = RestUrls.getInstance().getServerSideCountryName(countryCode);
			return parentDirUrl + countryName + "/";
		}
		public String getFileUrlForTileIntervals(int countryCode){
			String parentDirUrl = getDbDirUrlForCountry(countryCode);
			String countryName = RestUrls.getInstance().getServerSideCountryName(countryCode);
			// Only the file name part is lowercased, with Locale.ENGLISH so the result does not
			// depend on the device locale. Example: a server name "India" gives
			// ".../globalarea/India/global_area_gen_india.xml".
			countryName = countryName.toLowerCase(Locale.ENGLISH);
			return parentDirUrl + PREFIX_FOR_INTERVAL_FILE + countryName + ".xml";
		}
	

	
	public boolean prepareDb(){
		String dbDirUrl = getDbDirUrl();
		boolean made_dir = FileUtil.createDir(dbDirUrl);
		if ( !made_dir){
			return false;
		}
		return true;
	}
	
	//this has some filesystem access.

	public boolean prepareForDownload(int countryCode ) {
		// The parent globalarea directory must exist before the country directory inside it can be
		// made.
		if ( !this.prepareDb()) return false;
		//create directory
		String unzipDirUrl = this.getDbDirUrlForCountry(countryCode);
		return FileUtil.createDir(unzipDirUrl);
	}

}
