package milator.storage;

/**
 * Every key is private, so only code inside this class can read it; a new region's key has to be
 * added and used here.
 */
public class AppType
{	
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
	/**
	 * The UK and US legacy constants hold the same string, so code that compares a key against
	 * these two cannot tell which legacy region it came from.
	 */
	private static final String LICENSING_KEY_UK_LEGACY = "YOUR_LEGACY_LICENSING_KEY";
	private static final String LICENSING_KEY_US = "YOUR_LICENSING_KEY_US";
	private static final String LICENSING_KEY_US_LEGACY = "YOUR_LEGACY_LICENSING_KEY";	
}
