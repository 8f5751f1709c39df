/*
 * Builds per-country catalog directory and file URLs under the base directory from MapDb, and
 * checks whether a catalog file exists. getFileUrl builds on getDirUrl, and keyExists builds on
 * getFileUrl, so every path shares the same directory rule: a fixed name for country ids 0 to 23,
 * and otherwise a name from RestUrls. getCatalogFileType classifies a URL by its extension alone.
 */
package milator.rnccatalog;

import java.util.Locale;

import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.util.FileUtil;

public class RncCatalogImpl extends RncCatalog {
	
	/**
	 * Fixed directory names that getDirUrl picks by country id; each is a lowercase code followed
	 * by "catalog".
	 */
	private static final String ARG_CATALOG_DIRNAME = "argcatalog";
	private static final String AUT_CATALOG_DIRNAME = "autcatalog";
	private static final String BEL_CATALOG_DIRNAME = "belcatalog";
	private static final String BRA_CATALOG_DIRNAME = "bracatalog";
	private static final String CAN_CATALOG_DIRNAME = "cancatalog";
	private static final String CBN_CATALOG_DIRNAME = "cbncatalog";
	private static final String DEU_CATALOG_DIRNAME = "deucatalog";
	private static final String DNK_CATALOG_DIRNAME = "dnkcatalog";
	private static final String ESP_CATALOG_DIRNAME = "espcatalog";
	private static final String EST_CATALOG_DIRNAME = "estcatalog";
	private static final String FIN_CATALOG_DIRNAME = "fincatalog";
	private static final String GBR_CATALOG_DIRNAME = "gbrcatalog";
	private static final String HRV_CATALOG_DIRNAME = "hrvcatalog";	
	private static final String IEU_CATALOG_DIRNAME = "ieucatalog";	
	private static final String ISL_CATALOG_DIRNAME = "islcatalog";
	private static final String LVA_CATALOG_DIRNAME = "lvacatalog";
	private static final String MLT_CATALOG_DIRNAME = "mltcatalog";
	private static final String NLD_CATALOG_DIRNAME = "nldcatalog";
	private static final String NOR_CATALOG_DIRNAME = "norcatalog";
	private static final String NZL_CATALOG_DIRNAME = "nzlcatalog";
	private static final String OMN_CATALOG_DIRNAME = "omncatalog";
	private static final String PRT_CATALOG_DIRNAME = "prtcatalog";
	private static final String USA_CATALOG_DIRNAME = "usacatalog";	
	private static final String ZAF_CATALOG_DIRNAME = "zafcatalog";	

	@Override
	public String getDirUrl(int countryId) {
		String dirUrl = MapDb.getInstance().getBaseDirUrl();
		// Adds a trailing slash so the base and the directory name never run together. For
		// example, base "data" becomes "data/".
		if (!dirUrl.endsWith("/")) {
			dirUrl = dirUrl + "/";
		}
		
		// Ids 0 to 23 map to a fixed directory. Id 2 is tested near the end of the chain, but the
		// result is the same because each id matches only one branch. Any other id, including a
		// negative one, falls through to getDirName. For example, base "data" with id 0 gives
		// "data/usacatalog/".
		String rncDirUrl = (countryId == 0) ? dirUrl + USA_CATALOG_DIRNAME + "/" :
						    (countryId == 1) ? dirUrl + CAN_CATALOG_DIRNAME + "/" :
							(countryId == 3) ? dirUrl + GBR_CATALOG_DIRNAME + "/" :
						    (countryId == 4) ? dirUrl + NLD_CATALOG_DIRNAME + "/" :	
						    (countryId == 5) ? dirUrl + BEL_CATALOG_DIRNAME + "/" :	
						    (countryId == 6) ? dirUrl + ISL_CATALOG_DIRNAME + "/" :	
						    (countryId == 7) ? dirUrl + DEU_CATALOG_DIRNAME + "/" :	
						    (countryId == 8) ? dirUrl + CBN_CATALOG_DIRNAME + "/" :						    
						    (countryId == 9) ? dirUrl + ZAF_CATALOG_DIRNAME + "/" :						    
						    (countryId == 10) ? dirUrl + OMN_CATALOG_DIRNAME + "/" :						    
						    (countryId == 11) ? dirUrl + HRV_CATALOG_DIRNAME + "/" :						    
						    (countryId == 12) ? dirUrl + EST_CATALOG_DIRNAME + "/" :						    
						    (countryId == 13) ? dirUrl + ARG_CATALOG_DIRNAME + "/" :
							(countryId == 14) ? dirUrl + MLT_CATALOG_DIRNAME + "/" :
							(countryId == 15) ? dirUrl + ESP_CATALOG_DIRNAME + "/" :
							(countryId == 16) ? dirUrl + PRT_CATALOG_DIRNAME + "/" :
							(countryId == 17) ? dirUrl + BRA_CATALOG_DIRNAME + "/" :
							(countryId == 18) ? dirUrl + LVA_CATALOG_DIRNAME + "/" :
							(countryId == 19) ? dirUrl + AUT_CATALOG_DIRNAME + "/" :
							(countryId == 20) ? dirUrl + DNK_CATALOG_DIRNAME + "/" :
							(countryId == 2) ? dirUrl + NZL_CATALOG_DIRNAME + "/" :
							(countryId == 21) ? dirUrl + IEU_CATALOG_DIRNAME + "/" :
							(countryId == 22) ? dirUrl + FIN_CATALOG_DIRNAME + "/" :
							(countryId == 23) ? dirUrl + NOR_CATALOG_DIRNAME + "/" :
							dirUrl + getDirName(countryId) + "/";
		return rncDirUrl;
	}  
	
	/**
	 * Builds a directory name for ids without a fixed constant by lowercasing the server-side
	 * country name and appending "catalog". For example, a name "XYZ" gives "xyzcatalog".
	 */
	private String getDirName(int countryId) {
		RestUrls urls = RestUrls.getInstance();
		String countryName = urls.getServerSideCountryName(countryId);
		// Locale.ENGLISH keeps the lowercasing the same whatever the default locale is.
		return countryName.toLowerCase(Locale.ENGLISH) + "catalog";
	}
	
	@Override
	public String getFileUrl(int rncCountryId, String rncFileName) {
		String rncDirUrl = getDirUrl(rncCountryId);
		
		// Joins the directory and the file name with exactly one slash between them.
		return (rncDirUrl.endsWith("/") ? rncDirUrl : rncDirUrl + "/") + rncFileName;
	}
	
	@Override
	public int getCatalogFileType(String url) {
		// Maps the extension to a type code: ".maps" gives 0, ".grp" gives 1, ".top" gives 2, and
		// anything else gives -1. The match is case-sensitive.
		return (url.endsWith(".maps")) ? 0 :
			   (url.endsWith(".grp"))  ? 1 :
			   (url.endsWith(".top"))  ? 2 : -1;
	}
	
	@Override
	public boolean keyExists(int rncCountryId, String rncFileName) {
		String fileUrl = getFileUrl(rncCountryId, rncFileName);
		// Existence is checked on the full URL built the same way as getFileUrl.
		return FileUtil.exists(fileUrl);
	}

}
