package milator.storage;
import milator.util.IntVector;

public class AppType {

    /**
     * Last debug-options value the cached country list was built with. Its starting value of false
     * does no harm because the list starts out null and is built on the first call anyway.
     */
    private static boolean s_cachedEnableDebugOpts = false;

    public static boolean getNeedsMarketCheck() {

        // The force-disable switch is checked before the package name, so it turns the market
        // check off even for a package in the list below.
        if (AppType.getForceDisableMarketCheck()) {
            return false;
        }

        boolean aNeedsMarketCheck = false;

        // The match uses the licensing package name, not getPackageName, so it is the licensing
        // name that must appear here.
        String aPackageName = getPackageNameForLicensing();
        // Only an exact, case-sensitive match turns the check on; a package name not listed gets
        // false.
        if (aPackageName.equals("com.milator.nautical_astore_ukirl") ||
                aPackageName.equals("com.milator.nautical_astore_uk") ||
                aPackageName.equals("com.milator.nautical_astore_usa") ||
                aPackageName.equals("com.milator.nautical_astore_nld") ||
                aPackageName.equals("com.milator.nautical_astore_be") ||
                aPackageName.equals("com.milator.nautical_astore_isl") ||
                aPackageName.equals("com.milator.nautical_astore_deu") ||
                aPackageName.equals("com.milator.nautical_astore_cb") ||
                aPackageName.equals("com.milator.nautical_astore_canusa") ||
                aPackageName.equals("com.milator.nautical_astore_can") ||
                aPackageName.equals("com.milator.nautical_astore_hrv") ||
                aPackageName.equals("com.milator.nautical_astore_ii") ||
                aPackageName.equals("com.milator.nautical_astore_de") ||
                aPackageName.equals("com.milator.nautical_astore_zaf") ||
                aPackageName.equals("com.milator.nautical_astore_hrvv") ||
                aPackageName.equals("com.milator.nautical_astore_om") ||
                aPackageName.equals("com.milator.nautical_astore_ee") ||
                aPackageName.equals("com.milator.nautical_astore_ar") ||
                aPackageName.equals("com.milator.nautical_astore_mt") ||
                aPackageName.equals("com.milator.nautical_astore_es") ||
                aPackageName.equals("com.milator.nautical_astore_pteu") ||
                aPackageName.equals("com.milator.nautical_astore_br") ||
                aPackageName.equals("com.milator.nautical_astore_lv") ||
                aPackageName.equals("com.milator.nautical_astore_at") ||
                aPackageName.equals("com.milator.nautical_astore_dk") ||
                aPackageName.equals("com.milator.nautical_astore_nzd") ||
                aPackageName.equals("com.milator.nautical_astore_fi") ||
                aPackageName.equals("com.milator.nautical_astore_no") ||
                aPackageName.equals("com.milator.nautical_astore_se") ||
                aPackageName.equals("com.milator.nautical_astore_ua") ||
                aPackageName.equals("com.milator.nautical_astore_au") ||
                aPackageName.equals("com.milator.nautical_astore_ru") ||
                aPackageName.equals("com.milator.nautical_astore_sa") ||
                aPackageName.equals("com.milator.nautical_astore_id") ||
                aPackageName.equals("com.milator.nautical_astore_xm") ||
                aPackageName.equals("com.milator.nautical_astore_mu") ||
                aPackageName.equals("com.milator.nautical_astore_lk") ||
                aPackageName.equals("com.milator.nautical_astore_fk") ||
                aPackageName.equals("com.milator.nautical_astore_xs") ||
                aPackageName.equals("com.milator.nautical_astore_fj") ||
                aPackageName.equals("com.milator.nautical_astore_gl") ||
                aPackageName.equals("com.milator.nautical_astore_fo") ||
                aPackageName.equals("com.milator.nautical_astore_fr") ||
                aPackageName.equals("com.milator.nautical_astore_it") ||
                aPackageName.equals("com.milator.nautical_astore_gr") ||
                aPackageName.equals("com.milator.nautical_astore_tr") ||
                aPackageName.equals("com.milator.nautical_astore_rr") ||
                aPackageName.equals("com.milator.nautical_astore_ieu")) {
            aNeedsMarketCheck = true;
        }

        return aNeedsMarketCheck;
    }

    /**
     * Builds "i-Boating" plus a suffix picked by package name, and the first matching branch wins.
     * For example, nautical_astore_nzd gives "i-Boating - NZ". A package that matches nothing gets
     * plain "i-Boating".
     */
    public static String getAppName() {
        String aPackageName = getPackageName();
        String aSuffix = "";
        // The website package is tested first, so it never gets a suffix, whatever its package
        // name is.
        if (isWebsitePackage()) {
            // do nothing
        } else if (aPackageName.equals("com.milator.nauticalcharts_us_vzw_android")) {
            aSuffix = " - Carrier Specific(US)";
        } else if (aPackageName.equals("com.milator.nauticalcharts_uk_car_android")) {
            aSuffix = " - Carrier Specific(UK)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_nl")) {
            aSuffix = " - Carrier Specific(NL)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_de")) {
            aSuffix = " - Carrier Specific(DE)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_dk")) {
            aSuffix = " - Carrier Specific(DK)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_be")) {
            aSuffix = " - Carrier Specific(BE)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_hr")) {
            aSuffix = " - Carrier Specific(HR)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_es")) {
            aSuffix = " - Carrier Specific(ES)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_br")) {
            aSuffix = " - Carrier Specific(BR)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_ar")) {
            aSuffix = " - Carrier Specific(AR)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_om")) {
            aSuffix = " - Carrier Specific(OM)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_ee")) {
            aSuffix = " - Carrier Specific(EE)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_za")) {
            aSuffix = " - Carrier Specific(ZA)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_mt")) {
            aSuffix = " - Carrier Specific(MT)";
        } else if (aPackageName.equals("com.milator.nautical_carrier_nz")) {
            aSuffix = " - Carrier Specific(NZ)";
        } else if (aPackageName.equals("com.milator.nauticalcharts_us_car_android")) {
            aSuffix = " - Carrier Specific(US)";
        } else if (aPackageName.equals("com.milator.nauticalcharts_ca_car_android")) {
            aSuffix = " - Carrier Specific(CA)";
        } else if (aPackageName.equals("com.milator.nauticalcharts_cb_car_android")) {
            aSuffix = " - Carrier Specific(CB)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook")) {
            aSuffix = " HD - (UK)";
        } else if (AppType.isPackageLite(aPackageName)) {
            // do nothing
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_us")) {
            aSuffix = " HD - (US)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_nl")) {
            aSuffix = " HD - (Netherlands)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_be")) {
            aSuffix = " HD - (Belgium)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_is")) {
            aSuffix = " HD - (Iceland)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_ca")) {
            aSuffix = " HD - (Canada)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_de")) {
            aSuffix = " HD - (Germany)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_cb")) {
            aSuffix = " HD - (Caribbean)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_za")) {
            aSuffix = " HD - (South Africa)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_hr")) {
            aSuffix = " HD - (Croatia)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_om")) {
            aSuffix = " HD - (Oman)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_ee")) {
            aSuffix = " HD - (Estonia)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_ar")) {
            aSuffix = " HD - (Argentina)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_mt")) {
            aSuffix = " HD - (Malta)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_es")) {
            aSuffix = " HD - (Spain)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_pt")) {
            aSuffix = " HD - (Portugal)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_br")) {
            aSuffix = " HD - (Brazil)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_lv")) {
            aSuffix = " HD - (Latvia)";
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_at")) {
            aSuffix = " HD - (Austria)";

        } else if (aPackageName.equals(
                "com.milator.nautical_astore_uk")) {
            aSuffix = " - UK";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_de")) {
            aSuffix = " - DE";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_cb")) {
            aSuffix = " - CB";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_us")) {
            aSuffix = " - US";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_nl")) {
            aSuffix = " - NL";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_be")) {
            aSuffix = " - BE";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_isl") ||
                aPackageName.equals("com.milator.nautical_astore_is")) {
            aSuffix = " - IS";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_can")) {
            aSuffix = " - CA & US";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_za")) {
            aSuffix = " - ZA";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_hrv")) {
            aSuffix = " - HR";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_om")) {
            aSuffix = " - OM";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_ee")) {
            aSuffix = " - EE";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_ar")) {
            aSuffix = " - AR";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_mt")) {
            aSuffix = " - MT";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_es")) {
            aSuffix = " - ES";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_pt")) {
            aSuffix = " - PT";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_br")) {
            aSuffix = " - BR";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_lv")) {
            aSuffix = " - LV";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_at")) {
            aSuffix = " - AT";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_dk")) {
            aSuffix = " - DK";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_nzd") ||
                aPackageName.equals("com.milator.nautical_astore_nz")) {
            aSuffix = " - NZ";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_ii")) {
            aSuffix = " - Europe Rivers & Waterways";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_fi")) {
            aSuffix = " - FI";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_no")) {
            aSuffix = " - NO";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_se")) {
            aSuffix = " - SE";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_ua")) {
            aSuffix = " - UA";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_au")) {
            aSuffix = " - AU";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_ru")) {
            aSuffix = " - RU";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_sa")) {
            aSuffix = " - SA";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_id")) {
            aSuffix = " - ID";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_xm")) {
            aSuffix = " - XM";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_mu")) {
            aSuffix = " - MU";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_lk")) {
            aSuffix = " - LK";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_fk")) {
            aSuffix = " - FK";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_xs")) {
            aSuffix = " - XS";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_fj")) {
            aSuffix = " - FJ";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_gl")) {
            aSuffix = " - GL";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_fo")) {
            aSuffix = " - FO";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_fr")) {
            aSuffix = " - FR";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_it")) {
            aSuffix = " - IT";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_gr")) {
            aSuffix = " - GR";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_tr")) {
            aSuffix = " - TR";
        } else if (aPackageName.equals(
                "com.milator.nautical_astore_rr")) {
            aSuffix = " - RR";
        }

        String aName = "i-Boating" + aSuffix;

        return aName;

    }

    /**
     * True only for the website package and the listed playbook packages; every other package,
     * including the store and carrier ones, gets false.
     */
    public static boolean getCheckForKeys() {
        boolean aCheck = false;
        String aPackageName = getPackageName();

        // The website check comes first, so its package name does not need to be among the
        // playbook names below.
        if (isWebsitePackage()) {
            aCheck = true;

        } else if (aPackageName.equals("com.milator.gpsnauticalcharts_playbook")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_us")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_nl")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_be")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_ca")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_cb")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_za")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_hr")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_om")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_ee")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_ar")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_mt")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_es")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_pt")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_br")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_lv")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_at")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_de")) {
            aCheck = true;
        } else if (aPackageName.equals(
                "com.milator.gpsnauticalcharts_playbook_is")) {
            aCheck = true;
        }

        return aCheck;
    }

    /**
     * Website updates are allowed only for the website package; every other package gets false.
     */
    public static boolean okayToUpdateFromWebsite() {

        getPackageName();

        if (isWebsitePackage()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Billing is needed for the three listed licensing names, and also for any package where
     * getDoLegacyDataCopy is true.
     */
    public static boolean getInAppBillingNeeded() {

        boolean aBillingNeeded = false;

        String aPackageName = getPackageNameForLicensing();
        if (aPackageName.equals("com.milator.nautical_astore_lite") ||
                aPackageName.equals(
                        "com.milator.nautical_fish_astore_lite") ||
                aPackageName.equals("com.milator.nautical_astore_us")) {
            aBillingNeeded = true;
        }
        else if (AppType.getDoLegacyDataCopy() == true) {
            aBillingNeeded = true;
        }

        return aBillingNeeded;
    }

    public static boolean getShowPurchaseCharts() {

        boolean aShowPurchaseCharts = false;

        // Any single condition is enough to show chart purchases. Billing is tested first, so the
        // website and carrier-lite checks only run when billing is not needed.
        if (AppType.getInAppBillingNeeded()) {
            aShowPurchaseCharts = true;
        } else if (AppType.isWebsitePackage()) {
            aShowPurchaseCharts = true;
        } else if (getPackageNameForLicensing().equals(
                "com.milator.nautical_carrier_lite")) {
            aShowPurchaseCharts = true;
        }

        return aShowPurchaseCharts;
    }

    // does this charts need to show exactly the country it is targetted at
    private static boolean showExactlyMatchingCountry() {

        // With debug options on, no package is limited to its own country, so
        // getSupportedCountries adds all the others too.
        if (TrackStorePreferences.getInstance().getEnableDebugOpts()) {
            return false;
        }

        String aPackageName = getPackageName();

        // Only these two carrier packages are limited to their own country; every other package
        // with a country code also lists the rest.
        if (aPackageName.equals("com.milator.nauticalcharts_us_car_android") ||
                aPackageName.equals("com.milator.nauticalcharts_cb_car_android")) {
            return true;
        } else {
            return false;
        }
    }

    private static IntVector s_supportedCountryCodes = null;

    /**
     * Returns country codes from 0 through 41 with the package's own country first. Callers get
     * the shared cached IntVector itself, so changing it changes what every later caller sees
     * until the cache is rebuilt.
     */
    public static IntVector getSupportedCountries() {
        boolean aEnableDebugOpts =
                TrackStorePreferences.getInstance().getEnableDebugOpts();

        // The list is cached, but its contents depend on the debug-options flag through
        // showExactlyMatchingCountry, so a change of the flag since the last call throws the cache
        // away and forces a rebuild below.
        if (s_cachedEnableDebugOpts != aEnableDebugOpts) {
            s_cachedEnableDebugOpts = aEnableDebugOpts;
            s_supportedCountryCodes = null;
        }

        if (s_supportedCountryCodes == null) {

            s_supportedCountryCodes = new IntVector();

            int aCountryCode =
                    AppType.getCountryCodeFromPackage(getPackageName());

            // A country code of -1 means the package is tied to no country, so all 42 codes are
            // added in ascending order.
            if (aCountryCode == -1) {
                //  this is the full charts, so enable everything
                for (int i = 0; i <= 41; i++) {
                    s_supportedCountryCodes.addElement(i);
                }
            }
            else {
                // The package's own country always goes first. With code 5 the list is 5, 0, 1, 2,
                // 3, 4, 6, and so on up to 41, which is still 42 entries with no duplicate because
                // the loop skips 5. In exact-match mode the list is just 5.
                s_supportedCountryCodes.addElement(aCountryCode);
                // unless only the matching country is allowed, add all the others too
                if (!showExactlyMatchingCountry()) {
                    for (int i = 0; i <= 41; i++) {
                        if (i != aCountryCode) {
                            s_supportedCountryCodes.addElement(i);
                        }
                    }
                }
            }
        }
        return s_supportedCountryCodes;
    }

    /**
     * Clients see the licensing package name, which need not be the same as getPackageName.
     */
    public static String getClientPackageName() {
        return getPackageNameForLicensing();
    }

    //
    // store related methods
    //
    public static String getStoreName() {
        // Only the carrier-lite licensing name maps to "amazon"; every other package reports
        // "unknown".
        String aStoreName = "unknown";

        String aPackageName = getPackageNameForLicensing();

        if (aPackageName.equals("com.milator.nautical_carrier_lite")) {
            aStoreName = "amazon";
        }

        return aStoreName;
    }

    /**
     * Depends on the exact "amazon" string from getStoreName, so both must change together.
     */
    private static boolean isAmazonPackage() {
        return getStoreName().equals("amazon");
    }

}
