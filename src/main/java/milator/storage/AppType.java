/*
 * Answers questions about which build is running, from two fixed package names: its display name,
 * its chart countries, whether it needs a market check or in-app billing, which licensing key and
 * store apply, and its device-id suffix. getPackageName feeds the country, name, key-check and
 * look-and-feel lookups, while getPackageNameForLicensing feeds the market check, billing, key,
 * store, review URL, legacy copy and suffix lookups. Each lookup is a chain of exact,
 * case-sensitive string tests where the first match wins. Three results live in static fields: the
 * supported-country list, the new-look flag and the sqlite-flow flag, which stays false until
 * doBlcSqliteFlowAnalysis runs. When the package has no fixed country, the start country is
 * guessed from the default Locale.
 */
package milator.storage;

import java.util.Locale;
import milator.util.FileUtil;
import milator.util.IntVector;

public class AppType {

    private static final boolean ALLOW_IN_APP_SUPPORT = true;

    // Store package names.
    private static final String ANDROID_MARKET_FISHING_LITE = "com.milator.nautical_fish_astore_lite";

    /**
     * This is the only entry without the "com.milator." prefix, so a test for that prefix never
     * matches it.
     */
    private static final String AMAZON_STORE = "amazon";

    /**
     * getPackageNameForLicensing returns this same string, so the licensing-keyed methods take
     * their branch for it: getInAppBillingNeeded returns true and getBase64LicensingKey returns
     * its first key. getNeedsMarketCheck, getDoLegacyDataCopy and getStoreName find no match for
     * it, so they give false, false and "unknown".
     */
    private static final String ANDROID_MARKET_PACKAGE_LITE = "com.milator.nautical_astore_lite";
    /**
     * The _astore_usa name differs from the _astore_us name below only by its last letter, and the
     * two get different answers. getNeedsMarketCheck and getBase64LicensingKey list _astore_usa.
     * getInAppBillingNeeded, getAppName (" - US") and getCountryCodeFromPackage (code 0) test only
     * _astore_us, so _astore_usa gets no suffix and -1 there.
     */
    private static final String ANDROID_MARKET_PACKAGE_US = "com.milator.nautical_astore_usa";
    private static final String ANDROID_MARKET_PACKAGE_US_LEGACY = "com.milator.nautical_astore_us";

    private static final String ANDROID_MARKET_PACKAGE_CB = "com.milator.nautical_astore_cb";
    /**
     * Holds the same string as ANDROID_MARKET_PACKAGE_CB, so a test against either constant
     * matches the same package. That name gets code 8, the suffix " - CB", a market check, the
     * default key and a legacy data copy.
     */
    private static final String ANDROID_MARKET_PACKAGE_CB_LEGACY = "com.milator.nautical_astore_cb";

    /**
     * The _astore_canusa name appears in getNeedsMarketCheck and getBase64LicensingKey but in no
     * country or name test, so it maps to -1 and no suffix. The shorter _astore_can name below
     * maps to code 1, shows " - CA & US" and is one of the twelve legacy-copy names.
     */
    private static final String ANDROID_MARKET_PACKAGE_CA = "com.milator.nautical_astore_canusa";
    private static final String ANDROID_MARKET_PACKAGE_CA_LEGACY = "com.milator.nautical_astore_can";

    private static final String ANDROID_MARKET_PACKAGE_RR = "com.milator.nautical_astore_rr";

    private static final String ANDROID_MARKET_PACKAGE_BR = "com.milator.nautical_astore_br";
   /**
    * Same string as ANDROID_MARKET_PACKAGE_BR; the _astore_br name maps to code 17, shows " - BR",
    * has a market check and its own key, and does a legacy data copy.
    */
   private static final String ANDROID_MARKET_PACKAGE_BR_LEGACY = "com.milator.nautical_astore_br";

    private static final String ANDROID_MARKET_PACKAGE_IT = "com.milator.nautical_astore_it";

    private static final String ANDROID_MARKET_PACKAGE_FJ = "com.milator.nautical_astore_fj";
    private static final String ANDROID_MARKET_PACKAGE_FK = "com.milator.nautical_astore_fk";

    private static final String ANDROID_MARKET_PACKAGE_AR = "com.milator.nautical_astore_ar";
    /**
     * Same string as ANDROID_MARKET_PACKAGE_AR; the _astore_ar name maps to code 13 and " - AR"
     * and is on both the market-check and legacy-copy lists.
     */
    private static final String ANDROID_MARKET_PACKAGE_AR_LEGACY = "com.milator.nautical_astore_ar";

    /**
     * The _astore_zaf name is tested only by getNeedsMarketCheck and getBase64LicensingKey. Code 9
     * and the suffix " - ZA" belong to SERVER_PACKAGE_ZA, the _astore_za name, which has no market
     * check.
     */
    private static final String ANDROID_MARKET_PACKAGE_ZA = "com.milator.nautical_astore_zaf";

    private static final String ANDROID_MARKET_PACKAGE_FI = "com.milator.nautical_astore_fi";


    private static final String ANDROID_MARKET_PACKAGE_NZ = "com.milator.nautical_astore_nzd";
    private static final String ANDROID_MARKET_PACKAGE_NZ_LEGACY = "com.milator.nautical_astore_nzd";
    /**
     * Both _astore_nzd and this _astore_nz name map to code 2 and the suffix " - NZ". Only
     * _astore_nzd is on the market-check, legacy-copy and key lists, so _astore_nz gets false,
     * ".blc" and the fallback key.
     */
    private static final String ANDROID_MARKET_PACKAGE_NZ_SERVER = "com.milator.nautical_astore_nz";

    private static final String ANDROID_MARKET_PACKAGE_XM = "com.milator.nautical_astore_xm";
    private static final String ANDROID_MARKET_PACKAGE_XS = "com.milator.nautical_astore_xs";
    private static final String ANDROID_MARKET_PACKAGE_TR = "com.milator.nautical_astore_tr";


    /**
     * The _astore_ukirl name gets a market check and its own key but -1 and no suffix. The
     * _astore_uk name gets code 3, " - UK", a market check, the shared default key and a legacy
     * data copy.
     */
    private static final String ANDROID_MARKET_PACKAGE_UK = "com.milator.nautical_astore_ukirl";
    private static final String ANDROID_MARKET_PACKAGE_UK_LEGACY = "com.milator.nautical_astore_uk";



    /**
     * The _astore_deu name gets a market check and its own key only. The _astore_de name maps to
     * code 7 and " - DE", returns the default key and does a legacy data copy.
     */
    private static final String ANDROID_MARKET_PACKAGE_DE = "com.milator.nautical_astore_deu";
    private static final String ANDROID_MARKET_PACKAGE_DE_LEGACY = "com.milator.nautical_astore_de";

    private static final String ANDROID_MARKET_PACKAGE_AT = "com.milator.nautical_astore_at";
    private static final String ANDROID_MARKET_PACKAGE_BE = "com.milator.nautical_astore_be";
    /**
     * The _astore_nld name is on the market-check and key lists only. Code 4 and " - NL" go to
     * SERVER_PACKAGE_NL, the _astore_nl name, which those lists do not contain, so it gets no
     * market check and the fallback key.
     */
    private static final String ANDROID_MARKET_PACKAGE_NL = "com.milator.nautical_astore_nld";

    private static final String ANDROID_MARKET_PACKAGE_DK = "com.milator.nautical_astore_dk";
    private static final String ANDROID_MARKET_PACKAGE_DK_LEGACY = "com.milator.nautical_astore_dk";
    private static final String ANDROID_MARKET_PACKAGE_FO = "com.milator.nautical_astore_fo";
    private static final String ANDROID_MARKET_PACKAGE_NO = "com.milator.nautical_astore_no";
    private static final String ANDROID_MARKET_PACKAGE_SE = "com.milator.nautical_astore_se";

    /**
     * Both _astore_isl and IS_SERVER's _astore_is map to code 6 and " - IS", but only _astore_isl
     * has a market check and its own key.
     */
    private static final String ANDROID_MARKET_PACKAGE_IS = "com.milator.nautical_astore_isl";
    private static final String ANDROID_MARKET_PACKAGE_IS_SERVER = "com.milator.nautical_astore_is";

    private static final String ANDROID_MARKET_PACKAGE_EE = "com.milator.nautical_astore_ee";
    private static final String ANDROID_MARKET_PACKAGE_EE_LEGACY = "com.milator.nautical_astore_ee";
    private static final String ANDROID_MARKET_PACKAGE_LV = "com.milator.nautical_astore_lv";

    private static final String ANDROID_MARKET_PACKAGE_FR = "com.milator.nautical_astore_fr";
    private static final String ANDROID_MARKET_PACKAGE_GL = "com.milator.nautical_astore_gl";

    private static final String ANDROID_MARKET_PACKAGE_GR = "com.milator.nautical_astore_gr";

    /**
     * Both the _astore_hrvv and _astore_hrv names get a market check and separate keys. Only
     * _astore_hrv maps to code 11, shows " - HR" and does a legacy data copy; _astore_hrvv gets
     * -1.
     */
    private static final String ANDROID_MARKET_PACKAGE_HR = "com.milator.nautical_astore_hrvv";
    private static final String ANDROID_MARKET_PACKAGE_HR_LEGACY = "com.milator.nautical_astore_hrv";

    private static final String ANDROID_MARKET_PACKAGE_ES = "com.milator.nautical_astore_es";
    private static final String ANDROID_MARKET_PACKAGE_ES_LEGACY = "com.milator.nautical_astore_es";



    private static final String ANDROID_MARKET_PACKAGE_RU = "com.milator.nautical_astore_ru";
    private static final String ANDROID_MARKET_PACKAGE_UA = "com.milator.nautical_astore_ua";



    private static final String ANDROID_MARKET_PACKAGE_AU = "com.milator.nautical_astore_au";
    private static final String ANDROID_MARKET_PACKAGE_ID = "com.milator.nautical_astore_id";
    private static final String ANDROID_MARKET_PACKAGE_LK = "com.milator.nautical_astore_lk";

    private static final String ANDROID_MARKET_PACKAGE_SA = "com.milator.nautical_astore_sa";
    private static final String ANDROID_MARKET_PACKAGE_OM = "com.milator.nautical_astore_om";

    /**
     * Both the _astore_ieu and _astore_ii names are on the market-check and key lists. Only
     * _astore_ii maps to code 21, gets the suffix " - Europe Rivers & Waterways" and does a legacy
     * data copy.
     */
    private static final String ANDROID_MARKET_PACKAGE_II = "com.milator.nautical_astore_ieu";
    private static final String ANDROID_MARKET_PACKAGE_II_LEGACY = "com.milator.nautical_astore_ii";

    /**
     * The _astore_pteu name is on the market-check and key lists. Code 16 and " - PT" go to
     * SERVER_PACKAGE_PT, the _astore_pt name, which has neither a market check nor its own key.
     */
    private static final String ANDROID_MARKET_PACKAGE_PT = "com.milator.nautical_astore_pteu";

    private static final String ANDROID_MARKET_PACKAGE_MT = "com.milator.nautical_astore_mt";

    private static final String ANDROID_MARKET_PACKAGE_MU = "com.milator.nautical_astore_mu";

    // Carrier package names.
    private static final String CARRIER_PACKAGE_AR = "com.milator.nautical_carrier_ar";
    /**
     * getCountryCodeFromPackage and getAppName test thirteen carrier names as string literals
     * equal to these constants. The _ii, _is, _lite, _lv, _pt, _uk and _us carrier names match
     * neither, so they get -1 and no suffix.
     */
    private static final String CARRIER_PACKAGE_BE = "com.milator.nautical_carrier_be";
    private static final String CARRIER_PACKAGE_BR = "com.milator.nautical_carrier_br";
    private static final String CARRIER_PACKAGE_DE = "com.milator.nautical_carrier_de";
    private static final String CARRIER_PACKAGE_DK = "com.milator.nautical_carrier_dk";
    private static final String CARRIER_PACKAGE_EE = "com.milator.nautical_carrier_ee";
    private static final String CARRIER_PACKAGE_ES = "com.milator.nautical_carrier_es";
    private static final String CARRIER_PACKAGE_HR = "com.milator.nautical_carrier_hr";
    private static final String CARRIER_PACKAGE_II = "com.milator.nautical_carrier_ii";
    private static final String CARRIER_PACKAGE_IS = "com.milator.nautical_carrier_is";
    private static final String CARRIER_PACKAGE_LITE = "com.milator.nautical_carrier_lite";
    private static final String CARRIER_PACKAGE_LV = "com.milator.nautical_carrier_lv";
    private static final String CARRIER_PACKAGE_MT = "com.milator.nautical_carrier_mt";
    private static final String CARRIER_PACKAGE_NL = "com.milator.nautical_carrier_nl";
    private static final String CARRIER_PACKAGE_NZ = "com.milator.nautical_carrier_nz";
    private static final String CARRIER_PACKAGE_OM = "com.milator.nautical_carrier_om";
    private static final String CARRIER_PACKAGE_PT = "com.milator.nautical_carrier_pt";
    private static final String CARRIER_PACKAGE_UK = "com.milator.nautical_carrier_uk";
    private static final String CARRIER_PACKAGE_US = "com.milator.nautical_carrier_us";
    private static final String CARRIER_PACKAGE_ZA = "com.milator.nautical_carrier_za";

    // Device id suffixes.
    private static final String DEVICE_ID_EMPTY_SUFFIX = "";
    /**
     * getDeviceIdSuffix returns this literal for every licensing name outside its twelve legacy
     * names; an empty string is its only other result.
     */
    private static final String DEVICE_ID_SUFFIX = ".blc";
    private static final String DEVICE_ID_SUFFIX_LEGACY_MIGRATED_APP = ".mlc";

    private static final String DEFAULT_OLD_BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAng4aBK5o+JhYeyn5bxD592CzjIegmlULNSIPT4jGHwbLiPD6dAwUw7HXR6eKdsVISac31BVSEBsG+3+mi8kf4BToAeMBhEjhY3n52j+mW8ZRMDqDuYj4eee0qAzVnUJpMWB/LhGvwOGIyEqLK4ScqqfYCIlfFl1rVXujKOAc2FOxrNiR6mlHPHwIGHAvpRSTPBwZlKBAb2BuI1g5TwST+ugBBr0n8YI/P8nd3kBGIDWCFqCmYAWQubSreQkwK1CwPGANKqj+DeMxoLzdPmlt3LUGYx7G50HK8Ge03aZpH6DmXrWNaRvacbThErxV86FDf53ogb2/M3KNS+5MLWus5wIDAQAB";

    // App-specific licensing keys.
    private static final String LICENSING_KEY_AR = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkWDbIUIhDnGD5DrkdcPQrRKHWYKz6sMIbMvW4ECtki+kS8RzmKug3NTaLgHDHkoL0AMdl1lKos7xku52Ghb8fN6ZNa8A7pHOOmevzz27qq2IzwbqiWi07M0rWNor6mNFBugAof1qPE2Hkv+eTjtRcHtB9fcq6cY0fXn5YYM4IYiQ6EedfpA6TnOPsO6c0uaoSGTU9DZ/k57C6i66rIb2yBNAFVg4W0sKEuUiIYA75/IqvdEjN+I53BQVGFo9a/5w0fhfJsoaSUvxCu7vUnTl6tdq0gNf18giHDsNO2Gu/HjzxJBOK64kVpfJcYDRp2mcnylikyJna5HdY8ZPY7oyUQIDAQAB";
    private static final String LICENSING_KEY_BR = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn5ZruMn+3+nkoyPXdIgzZK5s2bOi1dLGIt2C5VRLdJyyxgUdFTVwBtt4t4XsCvMpf2/1Azbd09RNexdEa0Giav2t7eu/qtnUjnKlS1ZgX4PsC1vkupq4uo6Gp0tPXrITZus4n1q4CN0BN2Tb9p0KuSFxOSEbfcWB7oEyD64PF3YnyMrH6DeaDDR/Qor0PCS1YDIThan+mOabZZpfAn8+m+KoH1pbIrY1l1cr/zu4rBrcnS7N0GqNaclgeNCjyqZW+9q221aSeOA+NZiiVDLw6C7Ut8YCt4fPigcf2PUtujPH/5+72UDYKdmz4srW4TWM7lPrPMApcp2PfrDRSrnTMQIDAQAB";
    private static final String LICENSING_KEY_DE = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnzhoJFGQc2xrc2nG6EMeUhOkxaBH4Udjcy/ejfR5z1uo1K69XSOENdJvrPScVe47alcl5R1AeHIfSpIDYL+7iKGehbhbYWaWPL531Gnyx3vyIBVxxK0p6BsC9ep0omBcaO3n4L3QAB8+uYM7HRPHQGquClzcWSiIofVJ+BK5gOEuoHlBxugC2XmU/Uofio9yAyb4Jtvovxt1EVUcAsBfo6v3D4UAwA6xqLyZpBmJcQGdNB+mMzlZHvXcM5ZL6lqCTCxjqgt2ZF3BYHKbH0RahHNVgFurRkU9KIhhBpG22dODYkRvzdLo2Wh35l9N5vgx82FUHdzMEdPumNpd83W2BwIDAQAB";
    private static final String LICENSING_KEY_DE_LEGACY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAng4aBK5o+JhYeyn5bxD592CzjIegmlULNSIPT4jGHwbLiPD6dAwUw7HXR6eKdsVISac31BVSEBsG+3+mi8kf4BToAeMBhEjhY3n52j+mW8ZRMDqDuYj4eee0qAzVnUJpMWB/LhGvwOGIyEqLK4ScqqfYCIlfFl1rVXujKOAc2FOxrNiR6mlHPHwIGHAvpRSTPBwZlKBAb2BuI1g5TwST+ugBBr0n8YI/P8nd3kBGIDWCFqCmYAWQubSreQkwK1CwPGANKqj+DeMxoLzdPmlt3LUGYx7G50HK8Ge03aZpH6DmXrWNaRvacbThErxV86FDf53ogb2/M3KNS+5MLWus5wIDAQAB";
    private static final String LICENSING_KEY_AT = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgjbTXrBVCGc3i9lV1jBnjzz/bUuy1yAVhlHSQxXXOHJtTcboY9/IBR4+qpVRLevStDIGCClpl4jRf9Fhz7tjz5Gd5S2QirzzA/YbzohKpJbHo7qaPaF4j/20ezCKrH6rhy/YYVs0DXfud/rG3L3WvCWr9PVNnNPn12iDuP+kwNAUoNSnCojxBUVBh60AgC494DabzCaAVy72p0BAy97AKw2qBjbiRXVFbc2KW8zTaJmcqZ8BSpEZCEUKP8fR26XjmZBGSHzgwhp8gXLTqpLUOZhKi0dqdgHGxK4o4vJXoUVO/JwcPflShURupbJnFLQ2Kphnwsw5ePAnZKwKgCL0cQIDAQAB";
    private static final String LICENSING_KEY_CA = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyFSrqu5vkwjFx521IjDkq+8luG5rTG3UOwJzctzzubDrMNSbK9SBKznIWaTprb9jy4dveEAXgTlEK+Ca9wVoSF2tBKq4TAbC2ieSPFQ5Bp5DgRBy5UACEaEd1VdK9247QCstOUTBF6Oz6ccsThncyFfPByWxpmC08+NymdGqy926Vjr1qXxj2Gtd0YXbUi3sM/lmG9J7sA6pRhG6LthlQkD+jelZjI5Zv7RaD4/ncAF0sjbL3VWZfPSDKby+0HGHIf/07QXrJbaK88herC1JyuNv9LpbTtIuw8nA2WW77JZdXM4LIA7TVGENWdmjuMiammaQShFwS4i1fBk3qkTw/wIDAQAB";
    private static final String LICENSING_KEY_CA_LEGACY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3flbYliq21Hho7Vtajw6criGkBpbIJD8uQjjuZUuil25u1/dFYlK1iWEmHZ3jSudsdGM6Lzx4j839p72e/up+em/gYt99aJsjMVxBhufTKy/yHkyWj7ovv2IkByoftSGlhXvChZRr4kwG5yYr3XpVSt228M+xtvKRbD8TrqIVbUPjxP9XTX7jN0qdlvtbTJ0SgBaPSkRA0lPLo4GBajhOj9+mdQEF57pDtaBO/KxDQG11wYm20blrNOxhVZ4OXxkpAs7scxsCfJeRX62K6wEXlw7uSb4hrh/7edzt6Um8bN2X2SUgLkz15iNf2TLcMjfTIYISTosPtEcMiM+IHNjywIDAQAB";
    private static final String LICENSING_KEY_AU = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyWQA60266CwvCCTZaSgPUehp+cv1Y46LyzfKFrJ6CTYU2jki0LA6MUb1DMwGHTQu+GYtS/dnCttOc18t9GeOrP+AaHdX6wdihuR6OOCyHSOPqKA2AaDAqmVdgYOcPwEGRWeXC+T3UZ81BgOnCso48DpCsiNxGCjiVoIAym3jzSah8+c67C8uXlymKeBgI8UI/gyqULBoJvFuP0MJwvm/iWeLhqYbJV3eh2102KvzMNy0oGbR1u7CV41+D4055FzE+UJftgttmuhezK23y/QqlU1ppuAqFv+GoPq31IXUSL/b5raS4wIAy8XMuZs1JWbMMKDr5Xx2GQTshiBYxmeV0wIDAQAB";

    /**
    * Holds the public licensing key strings, one for each app variant.
    */
	private final static String LICENSING_KEY_DK = "YOUR_LICENSING_KEY_DK";
	private final static String LICENSING_KEY_EE = "YOUR_LICENSING_KEY_EE";
	private final static String LICENSING_KEY_ES = "YOUR_LICENSING_KEY_ES";
	private final static String LICENSING_KEY_ES_LEGACY = "YOUR_LICENSING_KEY_ES";
	private final static String LICENSING_KEY_FI = "YOUR_LICENSING_KEY_FI";
	private final static String LICENSING_KEY_FJ = "YOUR_LICENSING_KEY_FJ";
	private final static String LICENSING_KEY_FK = "YOUR_LICENSING_KEY_FK";
	private final static String LICENSING_KEY_FO = "YOUR_LICENSING_KEY_FO";
	private final static String LICENSING_KEY_FR = "YOUR_LICENSING_KEY_FR";
	private final static String LICENSING_KEY_GL = "YOUR_LICENSING_KEY_GL";
	private final static String LICENSING_KEY_GR = "YOUR_LICENSING_KEY_GR";
	private final static String LICENSING_KEY_HR = "YOUR_LICENSING_KEY_HR";
	private final static String LICENSING_KEY_HR_LEGACY = "YOUR_LICENSING_KEY_HR_LEGACY";
	private final static String LICENSING_KEY_ID = "YOUR_LICENSING_KEY_ID";
	private final static String LICENSING_KEY_II = "YOUR_LICENSING_KEY_II";
	private final static String LICENSING_KEY_II_LEGACY = "YOUR_LICENSING_KEY_II_LEGACY";
	private final static String LICENSING_KEY_IS = "YOUR_LICENSING_KEY_IS";
	private final static String LICENSING_KEY_IT = "YOUR_LICENSING_KEY_IT";
	private final static String LICENSING_KEY_LITE = "YOUR_LICENSING_KEY_LITE";

    /**
    * Every key is private, so only code inside this class can read it; a new region's key has to be
    * added and used here.
    */
	// Base64-encoded RSA public keys for license verification, one per region
	private static final String LICENSING_KEY_LK = "YOUR_LICENSING_KEY_LK";
	private static final String LICENSING_KEY_LV = "YOUR_LICENSING_KEY_LV";
	private static final String LICENSING_KEY_MT = "YOUR_LICENSING_KEY_MT";
	private static final String LICENSING_KEY_MU = "YOUR_LICENSING_KEY_MU";
	private static final String LICENSING_KEY_NL = "YOUR_LICENSING_KEY_NL";
	private static final String LICENSING_KEY_NO = "YOUR_LICENSING_KEY_NO";
	private static final String LICENSING_KEY_NZ = "YOUR_LICENSING_KEY_NZ";
	private static final String LICENSING_KEY_OM = "YOUR_LICENSING_KEY_OM";
	private static final String LICENSING_KEY_PT = "YOUR_LICENSING_KEY_PT";
	private static final String LICENSING_KEY_RR = "YOUR_LICENSING_KEY_RR";
	private static final String LICENSING_KEY_RU = "YOUR_LICENSING_KEY_RU";
	private static final String LICENSING_KEY_SA = "YOUR_LICENSING_KEY_SA";
	private static final String LICENSING_KEY_SE = "YOUR_LICENSING_KEY_SE";
	private static final String LICENSING_KEY_TR = "YOUR_LICENSING_KEY_TR";
	private static final String LICENSING_KEY_UA = "YOUR_LICENSING_KEY_UA";
	private static final String LICENSING_KEY_UK = "YOUR_LICENSING_KEY_UK";
	private static final String LICENSING_KEY_UK_LEGACY = "YOUR_LEGACY_LICENSING_KEY";
	private static final String LICENSING_KEY_US = "YOUR_LICENSING_KEY_US";
	private static final String LICENSING_KEY_US_LEGACY = "YOUR_LEGACY_LICENSING_KEY";	

    /***************************************************************************
    *
    * Manage app and package attributes
    */
    private static final String WEBSITE_CLIENT_PKG = "com.milator.blc_naut_wvec";

    /**
     * Maps to code 3, the code the UK playbook and _astore_uk names also get, and to the suffix "
     * - Carrier Specific(UK)". Its supported-country list has 3 first, then the rest.
     */
    static private final String PACKAGE_TYPE_NOLIC_UK = "com.milator.nauticalcharts_uk_car_android";
    /**
     * Maps to code 0. showExactlyMatchingCountry returns true for it when debug options are off,
     * so its supported-country list holds only 0.
     */
    static private final String PACKAGE_TYPE_NOLIC_US = "com.milator.nauticalcharts_us_car_android";
    /**
     * Maps to code 1 and the suffix " - Carrier Specific(CA)"; not an exact-match name, so its
     * country list has 1 first and then every other code.
     */
    static private final String PACKAGE_TYPE_NOLIC_CA = "com.milator.nauticalcharts_ca_car_android";
    /**
     * Maps to code 8; like the _us_car name, it is restricted by showExactlyMatchingCountry to a
     * single-entry country list when debug options are off.
     */
    static private final String PACKAGE_TYPE_NOLIC_CB = "com.milator.nauticalcharts_cb_car_android";

    /**
     * Maps to code 0 and the suffix " - Carrier Specific(US)", the same as the _us_car name. It is
     * not an exact-match name, so its list holds 0 and then codes 1 through 41.
     */
    static private final String PACKAGE_TYPE_NOLIC    = "com.milator.nauticalcharts_us_vzw_android";


    private static final String OLD_WEBSITE_PKG          = "com.milator.gpsnauticalcharts";

    /**
     * getPackageName and getLitePackageName return this same string, and it is one of the two
     * names isPackageLite accepts. That is why this build's country lookup returns -1 and
     * getAppName adds no suffix.
     */
    private static final String SERVER_LITE_PKG         = "com.milator.gpsnauticalcharts_lite_pb";

    /**
     * The other name isPackageLite accepts, and the only one for which
     * getFishingAppWithNewLookFeel returns true.
     */
    private static final String SERVER_LITE_FISHING_PKG = "com.milator.fish_lite";

    private static final String LICENSING_KEY_XM = "YOUR_LICENSING_PUBLIC_KEY_XM";
    private static final String LICENSING_KEY_XS = "YOUR_LICENSING_PUBLIC_KEY_XS";
	private static final String LICENSING_KEY_ZA = "YOUR_LICENSING_PUBLIC_KEY_ZA";
    

    private static final boolean SUPP_US_LEGACY = false;



    /**
     * The _astore_us name makes getInAppBillingNeeded true, maps to code 0 and " - US", and
     * returns the default key. It is not on the market-check list.
     */
    private static final String SERVER_PACKAGE_US = "com.milator.nautical_astore_us";
    private static final String SERVER_PACKAGE_NL = "com.milator.nautical_astore_nl";
    private static final String SERVER_PACKAGE_PT = "com.milator.nautical_astore_pt";
    private static final String SERVER_PACKAGE_IT = "com.milator.nautical_astore_it";
    private static final String SERVER_PACKAGE_DE = "com.milator.nautical_astore_de";
    private static final String SERVER_PACKAGE_ES = "com.milator.nautical_astore_es";
    private static final String SERVER_PACKAGE_FR = "com.milator.nautical_astore_fr";
    private static final String SERVER_PACKAGE_HR = "com.milator.nautical_astore_hrv";
    /**
     * The _astore_can name maps to code 1 and " - CA & US", gets its own key, and is on both the
     * market-check and legacy-copy lists.
     */
    private static final String SERVER_PACKAGE_CA = "com.milator.nautical_astore_can";
    private static final String SERVER_PACKAGE_ZA = "com.milator.nautical_astore_za";

    private static final String SERVER_PACKAGE_AU = "com.milator.nautical_astore_au";

    // playbook packages
    private static final String PLAYBOOK_PACKAGE_UK = "com.milator.gpsnauticalcharts_playbook";
    /**
     * getCheckForKeys tests each PLAYBOOK_PACKAGE_ name. Each also maps to a country code and an "
     * HD - (country)" suffix, such as " HD - (Germany)" for the _de playbook.
     */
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

            // The no-licence UK build shares code 3 with the UK playbook and _astore_uk names.
            if (pkg.equals(PACKAGE_TYPE_NOLIC_UK)) {
                return 3;
            }

            // The carrier tests compare against literals rather than the CARRIER_PACKAGE_
            // constants, so renaming a carrier package means changing the literal here and in
            // getAppName as well.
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

            // This and the vzw test at the top both return 0, so both US no-licence names start
            // their country list at 0.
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
                // Returning -1 gives a lite build every country in getSupportedCountries and makes
                // getStartCountryWhenAppIsLaunched fall back to the locale guess. The fixed
                // getPackageName value takes this path. Only the two lite names pass this test, so
                // its place among the playbook tests changes no result.
                return -1;
            }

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
    		
    		// The astore tests mix constants and literals; each returns the code already used for
    		// the same country's carrier or playbook name, for example 3 for _astore_uk and 7 for
    		// _astore_de.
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
    		
    		// Two spellings share code 6: the _astore_is name held by IS_SERVER and the
    		// _astore_isl market name.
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
            
            
            // The _astore_nzd market name and the _astore_nz server name both return 2, the same
            // as the NZ carrier name.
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
                        
            // XS (35) is tested before FJ (34). Every name in these tests is distinct, so their
            // order never changes a result.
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

        // Reached when isWebsitePackage is true or no test matched, e.g. for the _astore_lite
        // licensing name or _astore_canusa.
        return -1;
    }

    /**
     * The debug-options value the cached country list was built with. getSupportedCountries drops
     * the cache when the preference differs, because showExactlyMatchingCountry reads that
     * preference. It starts false; a first call with debug on then only nulls a cache that is
     * already null.
     */
    private static boolean s_cachedEnableDebugOpts = false;

    /**
     * Tests the licensing name against a fixed list of astore names. Names such as _astore_us,
     * _astore_nl, _astore_pt, _astore_is, _astore_za and _astore_lite are not on it. With the
     * fixed licensing name _astore_lite, this returns false.
     */
    public static boolean getNeedsMarketCheck() {

        // getForceDisableMarketCheck always returns false, so this early exit is never taken and
        // the list below always decides.
        if (AppType.getForceDisableMarketCheck()) {
            return false;
        }

        boolean aNeedsMarketCheck = false;

        String aPackageName = getPackageNameForLicensing();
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
     * Builds the display name from getPackageName, not the licensing name. The first branch whose
     * test matches picks the suffix, and names that match nothing keep the empty suffix. For this
     * build's lite name, the isPackageLite branch matches, so the fixed prefix is returned alone.
     * For the _de playbook name, the result is the prefix followed by " HD - (Germany)".
     */
    public static String getAppName() {
        String aPackageName = getPackageName();
        String aSuffix = "";
        // A website build gets no suffix whatever its name. isWebsitePackage returns false, so the
        // name chain always runs.
        if (isWebsitePackage()) {
            // do nothing
        } else if (aPackageName.equals("com.milator.nauticalcharts_us_vzw_android")) {
            // Two different US carrier names, vzw here and the _us_car name further down, produce
            // the same " - Carrier Specific(US)" suffix.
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
            // Only _astore_can gets " - CA & US"; the _astore_canusa market name matches no branch
            // and gets no suffix.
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
            // The _astore_ii name gets a descriptive suffix rather than a two-letter code, unlike
            // the other astore names.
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

        // With an empty suffix, the fixed prefix is returned as it is; this happens for lite,
        // website and unlisted names such as _astore_usa.
        String aName = "i-Boating" + aSuffix;

        return aName;

    }

    /**
     * Returns true for a website build or any of the 19 PLAYBOOK_PACKAGE_ names, including the UK
     * one without a country suffix. It returns false otherwise, so for this build's lite name it
     * is false.
     */
    public static boolean getCheckForKeys() {
        boolean aCheck = false;
        String aPackageName = getPackageName();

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

    public static boolean okayToUpdateFromWebsite() {

        getPackageName();

        // The result equals isWebsitePackage, which always returns false, so this method returns
        // false too.
        if (isWebsitePackage()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for three licensing names (the two astore lite names and _astore_us) or for any name
     * getDoLegacyDataCopy accepts. The fixed licensing name _astore_lite makes the first test
     * true.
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

    /**
     * The first true check wins: billing, then website, then the carrier lite licensing name. This
     * build returns true through getInAppBillingNeeded.
     */
    public static boolean getShowPurchaseCharts() {

        boolean aShowPurchaseCharts = false;

        if (AppType.getInAppBillingNeeded()) {
            aShowPurchaseCharts = true;
        } else if (AppType.isWebsitePackage()) {
            aShowPurchaseCharts = true;
        } else if (getPackageNameForLicensing().equals(
                "com.milator.nautical_carrier_lite")) {
            // This carrier lite name is the same one getStoreName maps to "amazon", so that
            // store's build always shows chart purchases.
            aShowPurchaseCharts = true;
        }

        return aShowPurchaseCharts;
    }

    // does this charts need to show exactly the country it is targetted at
    private static boolean showExactlyMatchingCountry() {

        // With debug options on, no build is restricted, so even the two exact-match carriers get
        // every country from getSupportedCountries.
        if (TrackStorePreferences.getInstance().getEnableDebugOpts()) {
            return false;
        }

        String aPackageName = getPackageName();

        // Only these two carrier names restrict the list; the vzw and _uk_car no-licence names
        // still get their own code first and then every other code.
        if (aPackageName.equals("com.milator.nauticalcharts_us_car_android") ||
                aPackageName.equals("com.milator.nauticalcharts_cb_car_android")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cached list shared by all callers; getSupportedCountries builds it lazily and sets it back
     * to null when the debug preference changes.
     */
    private static IntVector s_supportedCountryCodes = null;

    /**
     * Rebuilds the list only when the cache is null. Otherwise it returns the same object, so a
     * caller that changes the returned IntVector changes what later callers see.
     */
    public static IntVector getSupportedCountries() {
        boolean aEnableDebugOpts =
                TrackStorePreferences.getInstance().getEnableDebugOpts();

        // Dropping the cache here forces a rebuild below, because the exact-match rule depends on
        // the debug flag just read.
        if (s_cachedEnableDebugOpts != aEnableDebugOpts) {
            s_cachedEnableDebugOpts = aEnableDebugOpts;
            s_supportedCountryCodes = null;
        }

        if (s_supportedCountryCodes == null) {

            s_supportedCountryCodes = new IntVector();

            int aCountryCode =
                    AppType.getCountryCodeFromPackage(getPackageName());

            // A package with no fixed country, including this lite build, gets codes 0 through 41
            // in ascending order, 42 addElement calls in all.
            if (aCountryCode == -1) {
                //  this is the full charts, so enable everything
                for (int i = 0; i <= 41; i++) {
                    s_supportedCountryCodes.addElement(i);
                }
            }
            else {
                // The package's own code goes in first, so it heads the list. For code 7, for
                // example, the list runs 7, 0 to 6, then 8 to 41.
                s_supportedCountryCodes.addElement(aCountryCode);
                // unless only the matching country is allowed, add all the others too
                if (!showExactlyMatchingCountry()) {
                    // The own code is skipped in this loop so that it is not added twice.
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

    public static String getClientPackageName() {
        // Returns the licensing name, not getPackageName; for this build that is _astore_lite
        // rather than the _lite_pb package name.
        return getPackageNameForLicensing();
    }

    //
    // store related methods
    //
    public static String getStoreName() {
        // Every licensing name other than the carrier lite one gets "unknown", including this
        // build's _astore_lite.
        String aStoreName = "unknown";

        String aPackageName = getPackageNameForLicensing();

        if (aPackageName.equals("com.milator.nautical_carrier_lite")) {
            aStoreName = "amazon";
        }

        return aStoreName;
    }

    private static boolean isAmazonPackage() {
        // getStoreName's result is the only input, so this is true only when the licensing name is
        // the carrier lite name.
        return getStoreName().equals("amazon");
    }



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

        // The fallback for unlisted names, such as _astore_nl, _astore_pt, _astore_is and every
        // carrier name. For this build, the first test returns before this line is reached.
        return "YOUR_BASE64_PUBLIC_KEY_DEFAULT";
    }
	/**
	 * Whether this build is the package distributed through the website
	 * rather than through an online market.
	 */
	public static boolean isWebsitePackage()
	{
		// Always false, so the website branches in getCountryCodeFromPackage, getAppName,
		// getCheckForKeys, okayToUpdateFromWebsite, getShowPurchaseCharts and
		// canPromptForRatingsForThisApp are never taken.
		return false;
	}
	
	// Switch for the BLC sqlite flow.
	static boolean S_COMPILE_BLC_SQLITE_FLOW = true;
	
	/**
	 * Written only by doBlcSqliteFlowAnalysis; it reads false until that method has run at least
	 * once.
	 */
	static boolean s_blcsqlite = false;
	
	/**************** Start of Country Code mapping **********************************/
	
	/**
	 * Guesses a country code from the default locale: first from its language,
	 * then from its ISO3 country. It is not foolproof as Canada and USA both share en.
	 * Returns -1 when nothing matches.
	 */
	private static int guessCountryCodeUsingPreferredLanguage()
	{
		// Stays -1 when no branch matches or when an exception is thrown before an assignment.
		int countryCode = -1;
		try
		{
			Locale defaultLocale = Locale.getDefault();
			// Locale.getLanguage gives a lowercase language code. Language is tested before
			// country, so language wins: a de_AT locale yields 7 from "de", not 19 from AUT, and
			// nb and no both give 23.
			String langCode = defaultLocale.getLanguage();

			if (langCode.equals("de"))
				countryCode = 7;
			else if (langCode.equals("nl"))
				countryCode = 4;
			else if (langCode.equals("fi"))
				countryCode = 22;
			else if (langCode.equals("no"))
				countryCode = 23;
			else if (langCode.equals("nb"))
				countryCode = 23;
			else if (langCode.equals("se"))
				countryCode = 24;
			else if (langCode.equals("ua"))
				countryCode = 25;
			else if (langCode.equals("au"))
				countryCode = 26;
			else if (langCode.equals("ru"))
				countryCode = 27;
			else if (langCode.equals("fr"))
				countryCode = 38;
			else if (langCode.equals("dk") || langCode.equals("da"))
				countryCode = 20;

			else
			{
				// The country branch runs only when no language matched, e.g. an en locale.
				// getISO3Country can throw MissingResourceException when there is no three-letter
				// code; the catch below then leaves -1. An empty country gives an empty string and
				// no match. Upper-casing with Locale.ENGLISH keeps the comparison independent of
				// the default locale's case rules. For example, en_US gives USA and code 0, and
				// en_GB gives GBR and code 3.
				String fullCountryCode = defaultLocale.getISO3Country().toUpperCase(Locale.ENGLISH);
				if (fullCountryCode.equals("USA"))
					countryCode = 0;
				else if (fullCountryCode.equals("CAN"))
					countryCode = 1;
				else if (fullCountryCode.equals("CAN"))
					countryCode = 2;
				else if (fullCountryCode.equals("GBR"))
					countryCode = 3;
				else if (fullCountryCode.equals("NLD"))
					countryCode = 4;
				else if (fullCountryCode.equals("BEL"))
					countryCode = 5;
				else if (fullCountryCode.equals("ISL"))
				{
					countryCode = 6;
				}

				else if (fullCountryCode.equals("ZAF"))
					countryCode = 9;
				else if (fullCountryCode.equals("OMN"))
					countryCode = 10;
				else if (fullCountryCode.equals("HRV"))
					countryCode = 11;
				else if (fullCountryCode.equals("EST"))
					countryCode = 12;
				else if (fullCountryCode.equals("ARG"))
					countryCode = 13;
				else if (fullCountryCode.equals("MLT"))
					countryCode = 14;
				else if (fullCountryCode.equals("ESP"))
					countryCode = 15;
				else if (fullCountryCode.equals("PRT"))
					countryCode = 16;
				else if (fullCountryCode.equals("BRA"))
					countryCode = 17;
				else if (fullCountryCode.equals("LVA"))
					countryCode = 18;
				else if (fullCountryCode.equals("AUT"))
					countryCode = 19;
				else if (fullCountryCode.equals("DNK"))
					countryCode = 20;
				else if (fullCountryCode.equals("FIN"))
					countryCode = 22;
				else if (fullCountryCode.equals("NOR"))
					countryCode = 23;
				else if (fullCountryCode.equals("SWE"))
					countryCode = 24;
				else if (fullCountryCode.equals("UKR"))
					countryCode = 25;
				else if (fullCountryCode.equals("AUS"))
					countryCode = 26;
				else if (fullCountryCode.equals("RUS"))
					countryCode = 27;
				else if (fullCountryCode.equals("FRA"))
					countryCode = 38;
				else if (fullCountryCode.equals("MYS"))
					countryCode = 29;
				else if (fullCountryCode.equals("CYP"))
					countryCode = 30;
				else if (fullCountryCode.equals("MUS"))
					countryCode = 31;
				else if (fullCountryCode.equals("SYC"))
					countryCode = 31; // Seychelles mapped with Mauritius
				else if (fullCountryCode.equals("MDV"))
					countryCode = 32;
				else if (fullCountryCode.equals("LKA"))
					countryCode = 32; // Sri Lanka mapped with Maldives
				else if (fullCountryCode.equals("FLK"))
					countryCode = 33;
				else if (fullCountryCode.equals("FJI"))
					countryCode = 34;
				else if (fullCountryCode.equals("SGS"))
					countryCode = 35;
				else if (fullCountryCode.equals("FRA"))
					countryCode = 38;
				else if (fullCountryCode.equals("ITA"))
					countryCode = 39;
				else if (fullCountryCode.equals("GRC"))
					countryCode = 40;
				else if (fullCountryCode.equals("TUR"))
					countryCode = 41;
			}
		}
		catch (Exception e)
		{
		}

		// The codes use the same numbering as getCountryCodeFromPackage, e.g. 7 for Germany in
		// both.
		return countryCode;
	}
	
	/**
	 * Country used when the app is launched: the country supported by this
	 * package, or else a guess from the default locale.
	 */
	static int getStartCountryWhenAppIsLaunched()
	{
		// Uses the package's fixed code when there is one; this lite build gets -1.
		int countryId = getSupportedCountry();
		if (countryId == -1)
		{
			// Only a package without a fixed country reaches the locale guess. With a fr_FR
			// default locale, the language "fr" gives 38 here.
			countryId = guessCountryCodeUsingPreferredLanguage();
		}
		return countryId;
	}
	
	/**************** End of Country Code mapping **********************************/


	public static boolean canPromptForRatingsForThisApp()
	{
		if (isWebsitePackage())
		{
			return false;
		}
		
		// This build returns true through isPackageLite on its _lite_pb name; getNeedsMarketCheck
		// would return false for it.
		return isPackageLite(getPackageName()) || getNeedsMarketCheck();
	}
	
	public static String getUrlToLaunchForReview()
	{
		if (isAmazonPackage())		
		{
			return "amzn://apps/android?p=" + getPackageNameForLicensing();
		}
		else
		{
			return String.format("market://details?id=%s", getPackageNameForLicensing());
		}
	}
	
	
	public static int getSupportedCountry()
	{
		// Runs the package-name lookup directly, with no cache; for this lite build it returns -1.
		return getCountryCodeFromPackage(getPackageName());
	}
	
	public static boolean isPlaybook()
	{
		// Always false, regardless of the playbook names tested elsewhere in this class.
		return false;
	}
	
	public static boolean isPackageLite(String pkgName)
	{
		// A null name throws NullPointerException here. Matching is exact, and only the two lite
		// package names return true.
		if (pkgName.equals( "com.milator.gpsnauticalcharts_lite_pb"))
		{
			return true;
		}
		else if (pkgName.equals("com.milator.fish_lite"))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Cases where data is migrated from one installer to another.
	 */
	public static boolean getDoLegacyDataCopy()
	{		
		String pkgName = getPackageNameForLicensing();
		
		// The same twelve names appear in getDeviceIdSuffix. A true result here also makes
		// getInAppBillingNeeded true. This build's _astore_lite name is not listed, so it returns
		// false.
		if (pkgName.equals( "com.milator.nautical_astore_can") ||
				pkgName.equals( "com.milator.nautical_astore_uk") ||
				pkgName.equals( "com.milator.nautical_astore_cb") ||
				pkgName.equals( "com.milator.nautical_astore_hrv") ||
				pkgName.equals( "com.milator.nautical_astore_ii") ||
				pkgName.equals( "com.milator.nautical_astore_es") ||
				pkgName.equals( "com.milator.nautical_astore_br") ||
				pkgName.equals( "com.milator.nautical_astore_ar") ||
				pkgName.equals( "com.milator.nautical_astore_ee") ||
				pkgName.equals( "com.milator.nautical_astore_dk") ||
				pkgName.equals( "com.milator.nautical_astore_nzd") ||
				pkgName.equals( "com.milator.nautical_astore_de") )
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Suffix for the device id: empty for the legacy astore packages,
	 * ".blc" for all others.
	 */
	public static String getDeviceIdSuffix()
	{
		// For the current licensing name, com.milator.nautical_astore_lite, this returns ".blc".
		String pkgName = getPackageNameForLicensing();
		
		// This list matches getDoLegacyDataCopy name for name, so the empty suffix goes exactly to
		// the builds that do a legacy data copy. Adding a name to one list but not the other would
		// split that pairing.
		if (pkgName.equals( "com.milator.nautical_astore_can") ||
				pkgName.equals( "com.milator.nautical_astore_uk") ||
				pkgName.equals( "com.milator.nautical_astore_cb") ||
				pkgName.equals( "com.milator.nautical_astore_hrv") ||
				pkgName.equals( "com.milator.nautical_astore_ii") ||
				pkgName.equals( "com.milator.nautical_astore_es") ||
				pkgName.equals( "com.milator.nautical_astore_br") ||
				pkgName.equals( "com.milator.nautical_astore_ar") ||
				pkgName.equals( "com.milator.nautical_astore_ee") ||
				pkgName.equals( "com.milator.nautical_astore_dk") ||
				pkgName.equals( "com.milator.nautical_astore_nzd") ||
				pkgName.equals( "com.milator.nautical_astore_de") )
		{
			return "";
		}
		
		return ".blc";
	}
	
	public static void doBlcSqliteFlowAnalysis()
	{
		// S_COMPILE_BLC_SQLITE_FLOW is a non-final static field visible in this package. If it is
		// false when this runs, the flow flag is set false whatever is on disk.
		if (S_COMPILE_BLC_SQLITE_FLOW)
		{
			// the sqlite flow is used only when no legacy BLC vector directory exists
			if (FileUtil.directoryExists(TrackStorePreferences.getInstance().getLegacyBlcVectorDirUrl()))
			{
				// An existing legacy BLC vector directory keeps the install off the sqlite flow;
				// only its absence turns the flow on.
				s_blcsqlite = false;
			}
			else
			{
				s_blcsqlite = true;
			}
		}
		else
		{
			s_blcsqlite = false;
		}
	}
	
	public static boolean useBlcSqliteFlowForThisInstall()
	{
		// Returns the result of the last doBlcSqliteFlowAnalysis call, or false if that method has
		// not run yet, so it must be called first.
		return s_blcsqlite;
	}
	
	/**
	 * Stored result of the look-and-feel test; it is meaningful only after s_newLookFeelSet
	 * becomes true.
	 */
	private static boolean s_newLookFeel = false;
	/**
	 * Set on the first getFishingAppWithNewLookFeel call so the package test runs only once.
	 */
	private static boolean s_newLookFeelSet = false;
	public static boolean getFishingAppWithNewLookFeel()
	{		
		// Later calls return the stored value without reading the package name again.
		if (!s_newLookFeelSet)
		{
			String pkgName = getPackageName();
			
			// Only the fishing lite package turns the new look on; this build's _lite_pb name
			// leaves it false.
			if (pkgName.equals( "com.milator.fish_lite"))
			{
				s_newLookFeel = true;
			}
			
			s_newLookFeelSet = true;
		}
		
		return s_newLookFeel;
	}
	
	public static String getLitePackageName()
	{
		// The same string as getPackageName and SERVER_LITE_PKG return.
		return "com.milator.gpsnauticalcharts_lite_pb";
	}
	
	public static String getPackageName()
	{
		// Fixed package name used by the name, country, key-check, exact-match and look-and-feel
		// lookups. It is one of the two lite names, so it leads to country -1 and an empty name
		// suffix.
		return "com.milator.gpsnauticalcharts_lite_pb";
	}
	
	public static String getPackageNameForLicensing()
	{
		// Fixed licensing name used by the market check, billing, key, store, review URL, legacy
		// copy and device-id suffix lookups. It differs from getPackageName, so the two sets of
		// lookups can disagree about the same build.
		return "com.milator.nautical_astore_lite";
	}
	
	private static boolean getForceDisableMarketCheck()
	{
		// Always false, so getNeedsMarketCheck always goes on to its list of names.
		return false;
	}
}
