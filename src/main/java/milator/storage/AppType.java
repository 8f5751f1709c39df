package milator.storage;

/**
 * Every value here is a private compile-time constant, so only code inside this class can depend
 * on it. Edits take effect only after this class is recompiled.
 */
public class AppType {

    /**
     * This is a private static final boolean with a constant initialiser, so it is a compile-time
     * constant. Any branch on it is fixed when this class is compiled.
     */
    private static final boolean ALLOW_IN_APP_SUPPORT = true;

    // Store package names.
    private static final String ANDROID_MARKET_FISHING_LITE = "com.milator.nautical_fish_astore_lite";

    /**
     * This is the only entry without the "com.milator." prefix, so a test for that prefix never
     * matches it.
     */
    private static final String AMAZON_STORE = "amazon";

    private static final String ANDROID_MARKET_PACKAGE_LITE = "com.milator.nautical_astore_lite";
    private static final String ANDROID_MARKET_PACKAGE_US = "com.milator.nautical_astore_usa";
    /**
     * The legacy name ends in "_us", which is a prefix of the current "_usa". A startsWith or
     * contains test against the legacy name also matches the current one. Only an exact equality
     * check keeps the two apart.
     */
    private static final String ANDROID_MARKET_PACKAGE_US_LEGACY = "com.milator.nautical_astore_us";

    private static final String ANDROID_MARKET_PACKAGE_CB = "com.milator.nautical_astore_cb";
    /**
     * CB_LEGACY holds the same string as CB, so no comparison can tell them apart. BR, AR, NZ, EE,
     * DK and ES pair with their legacy names in the same way. Changing one of a pair changes what
     * the other matches.
     */
    private static final String ANDROID_MARKET_PACKAGE_CB_LEGACY = "com.milator.nautical_astore_cb";

    private static final String ANDROID_MARKET_PACKAGE_CA = "com.milator.nautical_astore_canusa";
    /**
     * The legacy "_can" is a prefix of the current "_canusa". A prefix or contains test on the
     * legacy name therefore also accepts the current package.
     */
    private static final String ANDROID_MARKET_PACKAGE_CA_LEGACY = "com.milator.nautical_astore_can";

    private static final String ANDROID_MARKET_PACKAGE_RR = "com.milator.nautical_astore_rr";

    private static final String ANDROID_MARKET_PACKAGE_BR = "com.milator.nautical_astore_br";
   private static final String ANDROID_MARKET_PACKAGE_BR_LEGACY = "com.milator.nautical_astore_br";

    private static final String ANDROID_MARKET_PACKAGE_IT = "com.milator.nautical_astore_it";

    private static final String ANDROID_MARKET_PACKAGE_FJ = "com.milator.nautical_astore_fj";
    private static final String ANDROID_MARKET_PACKAGE_FK = "com.milator.nautical_astore_fk";

    private static final String ANDROID_MARKET_PACKAGE_AR = "com.milator.nautical_astore_ar";
    private static final String ANDROID_MARKET_PACKAGE_AR_LEGACY = "com.milator.nautical_astore_ar";

    private static final String ANDROID_MARKET_PACKAGE_ZA = "com.milator.nautical_astore_zaf";

    private static final String ANDROID_MARKET_PACKAGE_FI = "com.milator.nautical_astore_fi";


    private static final String ANDROID_MARKET_PACKAGE_NZ = "com.milator.nautical_astore_nzd";
    private static final String ANDROID_MARKET_PACKAGE_NZ_LEGACY = "com.milator.nautical_astore_nzd";
    /**
     * This "_nz" name differs from both NZ entries, which hold "_nzd". It is still a prefix of
     * them, so only an exact comparison separates it from them.
     */
    private static final String ANDROID_MARKET_PACKAGE_NZ_SERVER = "com.milator.nautical_astore_nz";

    private static final String ANDROID_MARKET_PACKAGE_XM = "com.milator.nautical_astore_xm";
    private static final String ANDROID_MARKET_PACKAGE_XS = "com.milator.nautical_astore_xs";
    private static final String ANDROID_MARKET_PACKAGE_TR = "com.milator.nautical_astore_tr";


    private static final String ANDROID_MARKET_PACKAGE_UK = "com.milator.nautical_astore_ukirl";
    /**
     * The legacy "_uk" is a prefix of the current "_ukirl". Only an exact equality check keeps the
     * two apart.
     */
    private static final String ANDROID_MARKET_PACKAGE_UK_LEGACY = "com.milator.nautical_astore_uk";



    private static final String ANDROID_MARKET_PACKAGE_DE = "com.milator.nautical_astore_deu";
    /**
     * The legacy "_de" is a prefix of the current "_deu". Only an exact comparison separates the
     * two packages.
     */
    private static final String ANDROID_MARKET_PACKAGE_DE_LEGACY = "com.milator.nautical_astore_de";

    private static final String ANDROID_MARKET_PACKAGE_AT = "com.milator.nautical_astore_at";
    private static final String ANDROID_MARKET_PACKAGE_BE = "com.milator.nautical_astore_be";
    private static final String ANDROID_MARKET_PACKAGE_NL = "com.milator.nautical_astore_nld";

    private static final String ANDROID_MARKET_PACKAGE_DK = "com.milator.nautical_astore_dk";
    private static final String ANDROID_MARKET_PACKAGE_DK_LEGACY = "com.milator.nautical_astore_dk";
    private static final String ANDROID_MARKET_PACKAGE_FO = "com.milator.nautical_astore_fo";
    private static final String ANDROID_MARKET_PACKAGE_NO = "com.milator.nautical_astore_no";
    private static final String ANDROID_MARKET_PACKAGE_SE = "com.milator.nautical_astore_se";

    private static final String ANDROID_MARKET_PACKAGE_IS = "com.milator.nautical_astore_isl";
    /**
     * The "_is" name is a prefix of the "_isl" name above. A prefix or contains test on it would
     * also match IS.
     */
    private static final String ANDROID_MARKET_PACKAGE_IS_SERVER = "com.milator.nautical_astore_is";

    private static final String ANDROID_MARKET_PACKAGE_EE = "com.milator.nautical_astore_ee";
    private static final String ANDROID_MARKET_PACKAGE_EE_LEGACY = "com.milator.nautical_astore_ee";
    private static final String ANDROID_MARKET_PACKAGE_LV = "com.milator.nautical_astore_lv";

    private static final String ANDROID_MARKET_PACKAGE_FR = "com.milator.nautical_astore_fr";
    private static final String ANDROID_MARKET_PACKAGE_GL = "com.milator.nautical_astore_gl";

    private static final String ANDROID_MARKET_PACKAGE_GR = "com.milator.nautical_astore_gr";

    private static final String ANDROID_MARKET_PACKAGE_HR = "com.milator.nautical_astore_hrvv";
    /**
     * The legacy "_hrv" is a prefix of the current "_hrvv". A loose match on the legacy name would
     * also accept the current one.
     */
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

    private static final String ANDROID_MARKET_PACKAGE_II = "com.milator.nautical_astore_ieu";
    /**
     * The legacy "_ii" is neither equal to nor a prefix of the current "_ieu", so any string test
     * keeps them apart.
     */
    private static final String ANDROID_MARKET_PACKAGE_II_LEGACY = "com.milator.nautical_astore_ii";

    private static final String ANDROID_MARKET_PACKAGE_PT = "com.milator.nautical_astore_pteu";

    private static final String ANDROID_MARKET_PACKAGE_MT = "com.milator.nautical_astore_mt";

    private static final String ANDROID_MARKET_PACKAGE_MU = "com.milator.nautical_astore_mu";

    // Carrier package names.
    private static final String CARRIER_PACKAGE_AR = "com.milator.nautical_carrier_ar";
    /**
     * Every carrier name uses "nautical_carrier_" where store names use "nautical_astore_". A
     * full-name lookup can never match a carrier name against a store name.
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
    private static final String DEVICE_ID_SUFFIX = ".blc";
    /**
     * The two non-empty suffixes have the same length but different text. An id built with one
     * never ends with the other.
     */
    private static final String DEVICE_ID_SUFFIX_LEGACY_MIGRATED_APP = ".mlc";

    /**
     * LICENSING_KEY_DE_LEGACY holds exactly this same text. Changing one without the other makes
     * them diverge.
     */
    private static final String DEFAULT_OLD_BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAng4aBK5o+JhYeyn5bxD592CzjIegmlULNSIPT4jGHwbLiPD6dAwUw7HXR6eKdsVISac31BVSEBsG+3+mi8kf4BToAeMBhEjhY3n52j+mW8ZRMDqDuYj4eee0qAzVnUJpMWB/LhGvwOGIyEqLK4ScqqfYCIlfFl1rVXujKOAc2FOxrNiR6mlHPHwIGHAvpRSTPBwZlKBAb2BuI1g5TwST+ugBBr0n8YI/P8nd3kBGIDWCFqCmYAWQubSreQkwK1CwPGANKqj+DeMxoLzdPmlt3LUGYx7G50HK8Ge03aZpH6DmXrWNaRvacbThErxV86FDf53ogb2/M3KNS+5MLWus5wIDAQAB";

    // App-specific licensing keys.
    private static final String LICENSING_KEY_AR = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkWDbIUIhDnGD5DrkdcPQrRKHWYKz6sMIbMvW4ECtki+kS8RzmKug3NTaLgHDHkoL0AMdl1lKos7xku52Ghb8fN6ZNa8A7pHOOmevzz27qq2IzwbqiWi07M0rWNor6mNFBugAof1qPE2Hkv+eTjtRcHtB9fcq6cY0fXn5YYM4IYiQ6EedfpA6TnOPsO6c0uaoSGTU9DZ/k57C6i66rIb2yBNAFVg4W0sKEuUiIYA75/IqvdEjN+I53BQVGFo9a/5w0fhfJsoaSUvxCu7vUnTl6tdq0gNf18giHDsNO2Gu/HjzxJBOK64kVpfJcYDRp2mcnylikyJna5HdY8ZPY7oyUQIDAQAB";
    private static final String LICENSING_KEY_BR = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn5ZruMn+3+nkoyPXdIgzZK5s2bOi1dLGIt2C5VRLdJyyxgUdFTVwBtt4t4XsCvMpf2/1Azbd09RNexdEa0Giav2t7eu/qtnUjnKlS1ZgX4PsC1vkupq4uo6Gp0tPXrITZus4n1q4CN0BN2Tb9p0KuSFxOSEbfcWB7oEyD64PF3YnyMrH6DeaDDR/Qor0PCS1YDIThan+mOabZZpfAn8+m+KoH1pbIrY1l1cr/zu4rBrcnS7N0GqNaclgeNCjyqZW+9q221aSeOA+NZiiVDLw6C7Ut8YCt4fPigcf2PUtujPH/5+72UDYKdmz4srW4TWM7lPrPMApcp2PfrDRSrnTMQIDAQAB";
    private static final String LICENSING_KEY_DE = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnzhoJFGQc2xrc2nG6EMeUhOkxaBH4Udjcy/ejfR5z1uo1K69XSOENdJvrPScVe47alcl5R1AeHIfSpIDYL+7iKGehbhbYWaWPL531Gnyx3vyIBVxxK0p6BsC9ep0omBcaO3n4L3QAB8+uYM7HRPHQGquClzcWSiIofVJ+BK5gOEuoHlBxugC2XmU/Uofio9yAyb4Jtvovxt1EVUcAsBfo6v3D4UAwA6xqLyZpBmJcQGdNB+mMzlZHvXcM5ZL6lqCTCxjqgt2ZF3BYHKbH0RahHNVgFurRkU9KIhhBpG22dODYkRvzdLo2Wh35l9N5vgx82FUHdzMEdPumNpd83W2BwIDAQAB";
    /**
     * This matches DEFAULT_OLD_BASE64_PUBLIC_KEY character for character, not the current
     * LICENSING_KEY_DE.
     */
    private static final String LICENSING_KEY_DE_LEGACY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAng4aBK5o+JhYeyn5bxD592CzjIegmlULNSIPT4jGHwbLiPD6dAwUw7HXR6eKdsVISac31BVSEBsG+3+mi8kf4BToAeMBhEjhY3n52j+mW8ZRMDqDuYj4eee0qAzVnUJpMWB/LhGvwOGIyEqLK4ScqqfYCIlfFl1rVXujKOAc2FOxrNiR6mlHPHwIGHAvpRSTPBwZlKBAb2BuI1g5TwST+ugBBr0n8YI/P8nd3kBGIDWCFqCmYAWQubSreQkwK1CwPGANKqj+DeMxoLzdPmlt3LUGYx7G50HK8Ge03aZpH6DmXrWNaRvacbThErxV86FDf53ogb2/M3KNS+5MLWus5wIDAQAB";
    private static final String LICENSING_KEY_AT = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgjbTXrBVCGc3i9lV1jBnjzz/bUuy1yAVhlHSQxXXOHJtTcboY9/IBR4+qpVRLevStDIGCClpl4jRf9Fhz7tjz5Gd5S2QirzzA/YbzohKpJbHo7qaPaF4j/20ezCKrH6rhy/YYVs0DXfud/rG3L3WvCWr9PVNnNPn12iDuP+kwNAUoNSnCojxBUVBh60AgC494DabzCaAVy72p0BAy97AKw2qBjbiRXVFbc2KW8zTaJmcqZ8BSpEZCEUKP8fR26XjmZBGSHzgwhp8gXLTqpLUOZhKi0dqdgHGxK4o4vJXoUVO/JwcPflShURupbJnFLQ2Kphnwsw5ePAnZKwKgCL0cQIDAQAB";
    private static final String LICENSING_KEY_CA = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyFSrqu5vkwjFx521IjDkq+8luG5rTG3UOwJzctzzubDrMNSbK9SBKznIWaTprb9jy4dveEAXgTlEK+Ca9wVoSF2tBKq4TAbC2ieSPFQ5Bp5DgRBy5UACEaEd1VdK9247QCstOUTBF6Oz6ccsThncyFfPByWxpmC08+NymdGqy926Vjr1qXxj2Gtd0YXbUi3sM/lmG9J7sA6pRhG6LthlQkD+jelZjI5Zv7RaD4/ncAF0sjbL3VWZfPSDKby+0HGHIf/07QXrJbaK88herC1JyuNv9LpbTtIuw8nA2WW77JZdXM4LIA7TVGENWdmjuMiammaQShFwS4i1fBk3qkTw/wIDAQAB";
    /**
     * CA and CA_LEGACY hold different keys, unlike the DE legacy key, which repeats the default.
     */
    private static final String LICENSING_KEY_CA_LEGACY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3flbYliq21Hho7Vtajw6criGkBpbIJD8uQjjuZUuil25u1/dFYlK1iWEmHZ3jSudsdGM6Lzx4j839p72e/up+em/gYt99aJsjMVxBhufTKy/yHkyWj7ovv2IkByoftSGlhXvChZRr4kwG5yYr3XpVSt228M+xtvKRbD8TrqIVbUPjxP9XTX7jN0qdlvtbTJ0SgBaPSkRA0lPLo4GBajhOj9+mdQEF57pDtaBO/KxDQG11wYm20blrNOxhVZ4OXxkpAs7scxsCfJeRX62K6wEXlw7uSb4hrh/7edzt6Um8bN2X2SUgLkz15iNf2TLcMjfTIYISTosPtEcMiM+IHNjywIDAQAB";
    private static final String LICENSING_KEY_AU = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyWQA60266CwvCCTZaSgPUehp+cv1Y46LyzfKFrJ6CTYU2jki0LA6MUb1DMwGHTQu+GYtS/dnCttOc18t9GeOrP+AaHdX6wdihuR6OOCyHSOPqKA2AaDAqmVdgYOcPwEGRWeXC+T3UZ81BgOnCso48DpCsiNxGCjiVoIAym3jzSah8+c67C8uXlymKeBgI8UI/gyqULBoJvFuP0MJwvm/iWeLhqYbJV3eh2102KvzMNy0oGbR1u7CV41+D4055FzE+UJftgttmuhezK23y/QqlU1ppuAqFv+GoPq31IXUSL/b5raS4wIAy8XMuZs1JWbMMKDr5Xx2GQTshiBYxmeV0wIDAQAB";
}
