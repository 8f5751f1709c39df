package milator.storage;

/**
 * Picks the base64 public licensing key for the app from the package name it is licensed under,
 * one test per build id. The method holds no state, so each call repeats the comparisons in order
 * and returns the first match.
 */
public class AppType {

    //base64 encoded public license key

    //return base64 Licensing key that represent public key for the app
    public static String getBase64LicensingKey() {

        // The package name must not be null, because each test below calls equals on it and a null
        // would throw a NullPointerException before any key is chosen. Matching is exact and
        // case-sensitive, so a name that only starts with a listed one gets nothing from that
        // branch: "com.milator.nautical_astore_usa" does not match the "_us" test, and "_hrvv"
        // and "_hrv" are separate entries. No package name appears twice, so the order of the
        // tests never changes the result; a new entry can go anywhere, but if it repeats a name
        // already listed, only the first one is ever reached. Several builds (us, uk and de)
        // return YOUR_BASE64_PUBLIC_KEY_DEFAULT, the same value as the fallback at the end.
        // Removing one of those tests leaves its result unchanged. Giving one of those builds its
        // own key means changing its return value here, not adding another test.
        String packageNameForLicensing = getPackageNameForLicensing();

        // .apk build id nautical_astore_lite
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_lite") )
            return "YOUR_BASE64_PUBLIC_KEY_LITE";

        // .apk build id nautical_astore_usa
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_usa") )
            return "YOUR_BASE64_PUBLIC_KEY_USA";

        // .apk build id nautical_astore_us
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_us") )
            return "YOUR_BASE64_PUBLIC_KEY_DEFAULT";

        // .apk build id nautical_astore_ukirl
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_ukirl") )
            return "YOUR_BASE64_PUBLIC_KEY_UKIRL";

        // .apk build id nautical_astore_uk
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_uk") )
            return "YOUR_BASE64_PUBLIC_KEY_DEFAULT";

        // .apk build id nautical_astore_deu
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_deu") )
            return "YOUR_BASE64_PUBLIC_KEY_DEU";

        // .apk build id nautical_astore_nld
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_nld") )
            return "YOUR_BASE64_PUBLIC_KEY_NLD";

        // .apk build id nautical_astore_zaf
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_zaf") )
            return "YOUR_BASE64_PUBLIC_KEY_ZAF";

        // .apk build id nautical_astore_ee
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_ee") )
            return "YOUR_BASE64_PUBLIC_KEY_EE";

        // .apk build id nautical_astore_om
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_om") )
            return "YOUR_BASE64_PUBLIC_KEY_OM";

        // .apk build id nautical_astore_hrvv
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_hrvv") )
            return "YOUR_BASE64_PUBLIC_KEY_HRVV";

        // .apk build id nautical_astore_canusa
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_canusa") )
            return "YOUR_BASE64_PUBLIC_KEY_CANUSA";

        // .apk build id nautical_astore_can
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_can") )
            return "YOUR_BASE64_PUBLIC_KEY_CAN";

        // .apk build id nautical_astore_hrv
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_hrv") )
            return "YOUR_BASE64_PUBLIC_KEY_HRV";

        // .apk build id nautical_astore_ii
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_ii") )
            return "YOUR_BASE64_PUBLIC_KEY_II";

        // .apk build id nautical_astore_de
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_de") )
            return "YOUR_BASE64_PUBLIC_KEY_DEFAULT";

        // .apk build id nautical_astore_ar
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_ar") )
            return "YOUR_BASE64_PUBLIC_KEY_AR";

        // .apk build id nautical_astore_mt
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_mt") )
            return "YOUR_BASE64_PUBLIC_KEY_MT";

        // .apk build id nautical_astore_es
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_es") )
            return "YOUR_BASE64_PUBLIC_KEY_ES";

        // .apk build id nautical_astore_pteu
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_pteu") )
            return "YOUR_BASE64_PUBLIC_KEY_PTEU";

        // .apk build id nautical_astore_br
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_br") )
            return "YOUR_BASE64_PUBLIC_KEY_BR";

        // .apk build id nautical_astore_lv
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_lv") )
            return "YOUR_BASE64_PUBLIC_KEY_LV";

        // .apk build id nautical_astore_at
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_at") )
            return "YOUR_BASE64_PUBLIC_KEY_AT";

        // .apk build id nautical_astore_dk
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_dk") )
            return "YOUR_BASE64_PUBLIC_KEY_DK";

        // .apk build id nautical_astore_nzd
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_nzd") )
            return "YOUR_BASE64_PUBLIC_KEY_NZD";

        // .apk build id nautical_astore_ieu
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_ieu") )
            return "YOUR_BASE64_PUBLIC_KEY_IEU";

        // .apk build id nautical_astore_fi
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_fi") )
            return "YOUR_BASE64_PUBLIC_KEY_FI";

        // .apk build id nautical_astore_no
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_no") )
            return "YOUR_BASE64_PUBLIC_KEY_NO";

        // .apk build id nautical_astore_se
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_se") )
            return "YOUR_BASE64_PUBLIC_KEY_SE";

        // .apk build id nautical_astore_ua
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_ua") )
            return "YOUR_BASE64_PUBLIC_KEY_UA";

        // .apk build id nautical_astore_au
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_au") )
            return "YOUR_BASE64_PUBLIC_KEY_AU";

        // .apk build id nautical_astore_ru
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_ru") )
            return "YOUR_BASE64_PUBLIC_KEY_RU";

        // .apk build id nautical_astore_sa
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_sa") )
            return "YOUR_BASE64_PUBLIC_KEY_SA";

        // .apk build id nautical_astore_id
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_id") )
            return "YOUR_BASE64_PUBLIC_KEY_ID";

        // .apk build id nautical_astore_xm
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_xm") )
            return "YOUR_BASE64_PUBLIC_KEY_XM";

        // .apk build id nautical_astore_mu
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_mu") )
            return "YOUR_BASE64_PUBLIC_KEY_MU";

        // .apk build id nautical_astore_lk
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_lk") )
            return "YOUR_BASE64_PUBLIC_KEY_LK";

        // .apk build id nautical_astore_fk
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_fk") )
            return "YOUR_BASE64_PUBLIC_KEY_FK";

        // .apk build id nautical_astore_xs
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_xs") )
            return "YOUR_BASE64_PUBLIC_KEY_XS";

        // .apk build id nautical_astore_fj
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_fj") )
            return "YOUR_BASE64_PUBLIC_KEY_FJ";

        // .apk build id nautical_astore_gl
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_gl") )
            return "YOUR_BASE64_PUBLIC_KEY_GL";

        // .apk build id nautical_astore_fo
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_fo") )
            return "YOUR_BASE64_PUBLIC_KEY_FO";

        // .apk build id nautical_astore_fr
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_fr") )
            return "YOUR_BASE64_PUBLIC_KEY_FR";

        // .apk build id nautical_astore_it
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_it") )
            return "YOUR_BASE64_PUBLIC_KEY_IT";

        // .apk build id nautical_astore_gr
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_gr") )
            return "YOUR_BASE64_PUBLIC_KEY_GR";

        // .apk build id nautical_astore_tr
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_tr") )
            return "YOUR_BASE64_PUBLIC_KEY_TR";

        // .apk build id nautical_astore_rr
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_rr") )
            return "YOUR_BASE64_PUBLIC_KEY_RR";

        // .apk build id nautical_astore_isl
        if ( packageNameForLicensing.equals("com.milator.nautical_astore_isl") )
            return "YOUR_BASE64_PUBLIC_KEY_ISL";

        // Any package name not listed above falls through to the shared default key, so an unknown
        // build still gets a key rather than an exception. Adding a new build id without its own
        // test means it uses this default.
        return "YOUR_BASE64_PUBLIC_KEY_DEFAULT";
    }
}
