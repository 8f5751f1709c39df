package milator.storage;

import milator.util.IntVector;

/***************************************************************************
*
* Manage app and package attributes
*/
public class AppType
{
    static boolean s_blcsqlite;
    private static boolean s_cachedEnableDebugOpts = false;
    private static final String WEBSITE_CLIENT_PKG = "com.milator.blc_naut_wvec";

    static private final String PACKAGE_TYPE_NOLIC_UK = "com.milator.nauticalcharts_uk_car_android";
    static private final String PACKAGE_TYPE_NOLIC_US = "com.milator.nauticalcharts_us_car_android";
    static private final String PACKAGE_TYPE_NOLIC_CA = "com.milator.nauticalcharts_ca_car_android";
    static private final String PACKAGE_TYPE_NOLIC_CB = "com.milator.nauticalcharts_cb_car_android";

    static private final String PACKAGE_TYPE_NOLIC    = "com.milator.nauticalcharts_us_vzw_android";


    private static final String OLD_WEBSITE_PKG          = "com.milator.gpsnauticalcharts";

    private static final String SERVER_LITE_PKG         = "com.milator.gpsnauticalcharts_lite_pb";

    private static final String SERVER_LITE_FISHING_PKG = "com.milator.fish_lite";

    private static final String LICENSING_KEY_XM = "YOUR_LICENSING_PUBLIC_KEY_XM";
    private static final String LICENSING_KEY_XS = "YOUR_LICENSING_PUBLIC_KEY_XS";
	private static final String LICENSING_KEY_ZA = "YOUR_LICENSING_PUBLIC_KEY_ZA";
    
    /**
     * Starts as null. Nothing in this class assigns it.
     */
    private static IntVector s_supportedCountryCodes = null;

    private static final boolean SUPP_US_LEGACY = false;

    private static boolean s_newLookFeel = false;
    private static boolean s_newLookFeelSet = false;

    static boolean S_COMPILE_BLC_SQLITE_FLOW = true;

    private static final String SERVER_PACKAGE_US = "com.milator.nautical_astore_us";
    private static final String SERVER_PACKAGE_NL = "com.milator.nautical_astore_nl";
    private static final String SERVER_PACKAGE_PT = "com.milator.nautical_astore_pt";
    private static final String SERVER_PACKAGE_IT = "com.milator.nautical_astore_it";
    private static final String SERVER_PACKAGE_DE = "com.milator.nautical_astore_de";
    private static final String SERVER_PACKAGE_ES = "com.milator.nautical_astore_es";
    private static final String SERVER_PACKAGE_FR = "com.milator.nautical_astore_fr";
    private static final String SERVER_PACKAGE_HR = "com.milator.nautical_astore_hrv";
    private static final String SERVER_PACKAGE_CA = "com.milator.nautical_astore_can";
    private static final String SERVER_PACKAGE_ZA = "com.milator.nautical_astore_za";

    private static final String SERVER_PACKAGE_AU = "com.milator.nautical_astore_au";

    // playbook packages
    private static final String PLAYBOOK_PACKAGE_UK = "com.milator.gpsnauticalcharts_playbook";
    private static final String PLAYBOOK_PACKAGE_US = "com.milator.gpsnauticalcharts_playbook_us";
    private static final String PLAYBOOK_PACKAGE_NL = "com.milator.gpsnauticalcharts_playbook_nl";
    private static final String PLAYBOOK_PACKAGE_BE = "com.milator.gpsnauticalcharts_playbook_be";
    private static final String PLAYBOOK_PACKAGE_IS = "com.milator.gpsnauticalcharts_playbook_is";
    private static final String PLAYBOOK_PACKAGE_DE = "com.milator.gpsnauticalcharts_playbook_de";
    private static final String PLAYBOOK_PACKAGE_CA = "com.milator.gpsnauticalcharts_playbook_ca";
    private static final String PLAYBOOK_PACKAGE_CB = "com.milator.gpsnauticalcharts_playbook_cb";
    private static final String PLAYBOOK_PACKAGE_ZA = "com.milator.gpsnauticalcharts_playbook_za";
    private static final String PLAYBOOK_PACKAGE_HR = "com.milator.gpsnauticalcharts_playbook_hr";
    private static final String PLAYBOOK_PACKAGE_OM = "com.milator.gpsnauticalcharts_playbook_om";
    
    private static final String PLAYBOOK_PACKAGE_EE = "com.milator.gpsnauticalcharts_playbook_ee";
    private static final String PLAYBOOK_PACKAGE_AR = "com.milator.gpsnauticalcharts_playbook_ar";
    private static final String PLAYBOOK_PACKAGE_MT = "com.milator.gpsnauticalcharts_playbook_mt";
    private static final String PLAYBOOK_PACKAGE_ES = "com.milator.gpsnauticalcharts_playbook_es";
    private static final String PLAYBOOK_PACKAGE_PT = "com.milator.gpsnauticalcharts_playbook_pt";
    private static final String PLAYBOOK_PACKAGE_BR = "com.milator.gpsnauticalcharts_playbook_br";
    private static final String PLAYBOOK_PACKAGE_LV = "com.milator.gpsnauticalcharts_playbook_lv";
    private static final String PLAYBOOK_PACKAGE_AT = "com.milator.gpsnauticalcharts_playbook_at";
    
    
    // astore packages
    private static final String SERVER_PACKAGE_UK = "com.milator.nautical_astore_uk";

    private static final String SERVER_PACKAGE_RU = "com.milator.nautical_astore_ru";
	private static final String SERVER_PACKAGE_TR = "com.milator.nautical_astore_tr";
    private static final String SERVER_PACKAGE_SE = "com.milator.nautical_astore_se";
    private static final String SERVER_PACKAGE_NO = "com.milator.nautical_astore_no";
    private static final String SERVER_PACKAGE_FI = "com.milator.nautical_astore_fi";
    private static final String SERVER_PACKAGE_GR = "com.milator.nautical_astore_gr";
    private static final String SERVER_PACKAGE_ID = "com.milator.nautical_astore_id";
    private static final String SERVER_PACKAGE_UA = "com.milator.nautical_astore_ua";
    
    private static final String SERVER_PACKAGE_FO = "com.milator.nautical_astore_fo";
    private static final String SERVER_PACKAGE_SA = "com.milator.nautical_astore_sa";

    private static final String SERVER_PACKAGE_XM = "com.milator.nautical_astore_xm";
    private static final String SERVER_PACKAGE_XS = "com.milator.nautical_astore_xs";

	private static final String SERVER_PACKAGE_FK = "com.milator.nautical_astore_fk";
	private static final String SERVER_PACKAGE_FJ = "com.milator.nautical_astore_fj";
    private static final String SERVER_PACKAGE_RR = "com.milator.nautical_astore_rr";
	private static final String SERVER_PACKAGE_GL = "com.milator.nautical_astore_gl";

    private static final String SERVER_PACKAGE_LK = "com.milator.nautical_astore_lk";
    private static final String SERVER_PACKAGE_MU = "com.milator.nautical_astore_mu";
    private static final String SERVER_PACKAGE_II = "com.milator.nautical_astore_ii";

    // maps a package name to its country code, -1 if the package has no fixed country
    private static int getCountryCodeFromPackage(String pkg)
    {
        // website package has no fixed country - returns -1
        if (!AppType.isWebsitePackage())
        {
            // The website test above ignores pkg. When it is true, every argument, null included,
            // returns -1. Otherwise pkg must not be null, because the first equals call throws
            // NullPointerException. Matching is exact and case sensitive, so
            // "com.milator.nautical_astore_UK" or a name with an extra suffix gets -1.
            if (pkg.equals(PACKAGE_TYPE_NOLIC)) {
                // Each code is shared by every package of the same country, whether carrier,
                // no-licence, playbook or astore. For example, 0 is returned for this package,
                // PACKAGE_TYPE_NOLIC_US, PLAYBOOK_PACKAGE_US and SERVER_PACKAGE_US, and 8 for
                // PACKAGE_TYPE_NOLIC_CB, PLAYBOOK_PACKAGE_CB and
                // "com.milator.nautical_astore_cb". Returned codes run from 0 to 42, and -1 means
                // no fixed country.
                return 0;
            }

            if (pkg.equals(PACKAGE_TYPE_NOLIC_UK)) {
                return 3;
            }

            if (pkg.equals("com.milator.nautical_carrier_nl")) {
                return 4;
            }

            if (pkg.equals("com.milator.nautical_carrier_de"))
                return 7;

            if (pkg.equals("com.milator.nautical_carrier_dk"))
                return 20;

            if (pkg.equals("com.milator.nautical_carrier_be"))
                return 5;

            if (pkg.equals("com.milator.nautical_carrier_hr"))
                return 11;

            if (pkg.equals("com.milator.nautical_carrier_es"))
                return 15;
            
            if (pkg.equals("com.milator.nautical_carrier_br"))
                return 17;            

            if (pkg.equals("com.milator.nautical_carrier_ar"))
                return 13;                                    

            if (pkg.equals("com.milator.nautical_carrier_om"))
                return 10;
            
            if (pkg.equals("com.milator.nautical_carrier_ee"))
                return 12;
            
            if (pkg.equals("com.milator.nautical_carrier_za"))
                return 9;

            if (pkg.equals("com.milator.nautical_carrier_mt"))
                return 14;
            
            if (pkg.equals("com.milator.nautical_carrier_nz"))
                return 2;

            if (pkg.equals(PACKAGE_TYPE_NOLIC_US))
            {
                return 0;
            }
            if (pkg.equals(PACKAGE_TYPE_NOLIC_CA))
            {
                return 1;
            }

            if (pkg.equals(PACKAGE_TYPE_NOLIC_CB))
            {
                return 8;
            }

            // Playbook packages
            if (pkg.equals(PLAYBOOK_PACKAGE_UK))
                return 3;

            // lite packages have no fixed country
            if (AppType.isPackageLite(pkg))
            {
                return -1;
            }

            // Only the no-licence names, the carriers and PLAYBOOK_PACKAGE_UK are tested before
            // the isPackageLite check. Any name that isPackageLite accepts and that also appears
            // in a test from here down returns -1 rather than its country code. Moving that check
            // up or down can therefore change results. Apart from it, the order of the tests has
            // no effect, because each name string appears in only one test.
            if (pkg.equals(PLAYBOOK_PACKAGE_US))
                return 0;

            if (pkg.equals(PLAYBOOK_PACKAGE_NL))
                return 4;

            if (pkg.equals(PLAYBOOK_PACKAGE_BE))
                return 5;

            if (pkg.equals(PLAYBOOK_PACKAGE_IS))
                return 6;

            if (pkg.equals(PLAYBOOK_PACKAGE_CA))
                return 1;

            if (pkg.equals(PLAYBOOK_PACKAGE_DE))
                return 7;

            if (pkg.equals(PLAYBOOK_PACKAGE_CB))
                return 8;

            if (pkg.equals(PLAYBOOK_PACKAGE_ZA))
                return 9;

            if (pkg.equals(PLAYBOOK_PACKAGE_HR))
                return 11;

            if (pkg.equals(PLAYBOOK_PACKAGE_OM))
                return 10;

            if (pkg.equals(PLAYBOOK_PACKAGE_EE))
                return 12;

            if (pkg.equals(PLAYBOOK_PACKAGE_AR))
                return 13;

            if (pkg.equals(PLAYBOOK_PACKAGE_MT))
                return 14;

            if (pkg.equals(PLAYBOOK_PACKAGE_ES))
                return 15;
            
            if (pkg.equals(PLAYBOOK_PACKAGE_PT))
                return 16;
            
            if (pkg.equals(PLAYBOOK_PACKAGE_BR))
                return 17;
            
            
            if (pkg.equals(PLAYBOOK_PACKAGE_LV))
                return 18;

            if (pkg.equals(PLAYBOOK_PACKAGE_AT))
                return 19;
    		
    		if (pkg.equals(SERVER_PACKAGE_UK))
                return 3;

    		if (pkg.equals(SERVER_PACKAGE_DE))
                return 7;
    		
    		if (pkg.equals("com.milator.nautical_astore_cb"))
                return 8;
        
    		if (pkg.equals(SERVER_PACKAGE_US))
                return 0;
    		
    		if (pkg.equals(SERVER_PACKAGE_NL))
                return 4;
    		
    		if (pkg.equals("com.milator.nautical_astore_be"))
                return 5;
    		
    		// Two spellings of the package name are accepted for country 6. Dropping either one
    		// makes that package return -1.
    		if (pkg.equals("com.milator.nautical_astore_is") || pkg.equals("com.milator.nautical_astore_isl"))
                return 6;
    		
    		if (pkg.equals(SERVER_PACKAGE_CA))
                return 1;
    		
    		if (pkg.equals(SERVER_PACKAGE_ZA))
                return 9;
    		
    		
    		if (pkg.equals(SERVER_PACKAGE_HR))
                return 11;
    		
    		
    		if (pkg.equals("com.milator.nautical_astore_om"))
                return 10;
    		
    		
    		if (pkg.equals("com.milator.nautical_astore_ee"))
                return 12;
    		

            if (pkg.equals("com.milator.nautical_astore_ar"))
                return 13;
    				
    		
    		if (pkg.equals("com.milator.nautical_astore_mt"))
                return 14;
    		
    		if (pkg.equals(SERVER_PACKAGE_ES))
                return 15;
    		
    		if (pkg.equals(SERVER_PACKAGE_PT))
                return 16;
    		
    		
    		if (pkg.equals("com.milator.nautical_astore_br"))
                return 17;
    		

    		if (pkg.equals("com.milator.nautical_astore_lv"))
                return 18;
    		
            if (pkg.equals("com.milator.nautical_astore_at"))
                return 19;
            
            if (pkg.equals("com.milator.nautical_astore_dk"))
                return 20;
            
            
            // As with 6, both the "nzd" and "nz" astore names map to 2, the same code as the New
            // Zealand carrier package.
            if (pkg.equals("com.milator.nautical_astore_nzd") || pkg.equals("com.milator.nautical_astore_nz"))
                return 2;
            
            if (pkg.equals(SERVER_PACKAGE_II))
                return 21;
            
            if (pkg.equals(SERVER_PACKAGE_FI))
                return 22;
            
            if (pkg.equals(SERVER_PACKAGE_NO))
                return 23;
            
            
            if (pkg.equals(SERVER_PACKAGE_SE))
                return 24;
            
            if (pkg.equals(SERVER_PACKAGE_UA))
                return 25;
            
            if (pkg.equals(SERVER_PACKAGE_AU))
                return 26;
            
            if (pkg.equals(SERVER_PACKAGE_RU))
                return 27;
            
            if (pkg.equals(SERVER_PACKAGE_SA))
                return 28;
            
            if (pkg.equals(SERVER_PACKAGE_ID))
                return 29;
            
            if (pkg.equals(SERVER_PACKAGE_XM))
                return 30;
            
            if (pkg.equals(SERVER_PACKAGE_MU))
                return 31;
            
            if (pkg.equals(SERVER_PACKAGE_LK))
                return 32;
            
            if (pkg.equals(SERVER_PACKAGE_FK))
                return 33;
                        
            // Codes here do not follow the order of the tests. XS gets 35 and FJ, tested next,
            // gets 34, so a new code cannot be taken from the last test's value plus one. The
            // largest code in use is 42.
            if (pkg.equals(SERVER_PACKAGE_XS))
                return 35;
            
            if (pkg.equals(SERVER_PACKAGE_FJ))
                return 34;
            
            if (pkg.equals(SERVER_PACKAGE_GL))
                return 36;
            
            if (pkg.equals(SERVER_PACKAGE_FO))
                return 37;
            
            if (pkg.equals(SERVER_PACKAGE_FR))
                return 38;
            
            if (pkg.equals(SERVER_PACKAGE_IT))
                return 39;

            if (pkg.equals(SERVER_PACKAGE_GR))
                return 40;
            
            if (pkg.equals(SERVER_PACKAGE_TR))
                return 41;
            
            if (pkg.equals(SERVER_PACKAGE_RR))
                return 42;

        }

        // This is reached when the website test skips the lookup or when no test matches.
        // OLD_WEBSITE_PKG has no test of its own, so it always gets -1, whether or not
        // isPackageLite accepts it.
        return -1;
    }
}
