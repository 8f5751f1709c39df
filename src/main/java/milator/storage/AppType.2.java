package milator.storage;

/**
 * Holds the public licensing key strings, one for each app variant.
 */
public class AppType {
	/**
	 * Each key is private, static and final, so only this class can read it, and it changes only
	 * by editing the literal here.
	 */
	private final static String LICENSING_KEY_DK = "YOUR_LICENSING_KEY_DK";
	private final static String LICENSING_KEY_EE = "YOUR_LICENSING_KEY_EE";
	private final static String LICENSING_KEY_ES = "YOUR_LICENSING_KEY_ES";
	/**
	 * Same value as LICENSING_KEY_ES, while the other legacy keys hold strings of their own;
	 * editing either literal leaves the other unchanged.
	 */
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
}
