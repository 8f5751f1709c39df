package milator.storage;

import java.util.Locale;

import milator.util.FileUtil;

public class AppType
{
	/**
	 * Whether this build is the package distributed through the website
	 * rather than through an online market.
	 */
	public static boolean isWebsitePackage()
	{
		return false;
	}
	
	// Switch for the BLC sqlite flow.
	static boolean S_COMPILE_BLC_SQLITE_FLOW = true;
	
	static boolean s_blcsqlite = false;
	
	/**************** Start of Country Code mapping **********************************/
	
	/**
	 * Guesses a country code from the default locale: first from its language,
	 * then from its ISO3 country. It is not foolproof as Canada and USA both share en.
	 * Returns -1 when nothing matches.
	 */
	private static int guessCountryCodeUsingPreferredLanguage()
	{
		// Stays -1 when no branch matches or a lookup below throws.
		int countryCode = -1;
		try
		{
			Locale defaultLocale = Locale.getDefault();
			String langCode = defaultLocale.getLanguage();

			// The language is checked before the country, so a German-language locale in Austria
			// yields 7, not the AUT code 19. Both "no" and "nb" map to 23.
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
				// getISO3Country can throw MissingResourceException, which the catch turns into
				// -1. An empty country gives "" and also ends at -1. Uppercasing with
				// Locale.ENGLISH keeps the result the same whatever the default locale's casing
				// rules are.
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

		return countryCode;
	}
	
	/**
	 * Country used when the app is launched: the country supported by this
	 * package, or else a guess from the default locale.
	 */
	static int getStartCountryWhenAppIsLaunched()
	{
		int countryId = getSupportedCountry();
		// The locale is consulted only when this package names no country.
		if (countryId == -1)
		{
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
		
		// Website builds never prompt. Market builds prompt only for a lite package or when a
		// market check is needed.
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
		return getCountryCodeFromPackage(getPackageName());
	}
	
	public static boolean isPlaybook()
	{
		return false;
	}
	
	public static boolean isPackageLite(String pkgName)
	{
		// The match is exact and case-sensitive, and a null name throws. The current
		// getPackageName() value returns true here.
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
		// This list of twelve astore packages must stay identical to the one in
		// getDeviceIdSuffix(). Packages that copy legacy data also keep the unsuffixed device id.
		String pkgName = getPackageNameForLicensing();
		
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
		// This must run before useBlcSqliteFlowForThisInstall() is read. The result reflects the
		// directory only at the time of this call.
		if (S_COMPILE_BLC_SQLITE_FLOW)
		{
			// the sqlite flow is used only when no legacy BLC vector directory exists
			if (FileUtil.directoryExists(TrackStorePreferences.getInstance().getLegacyBlcVectorDirUrl()))
			{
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
		// This is false until doBlcSqliteFlowAnalysis() has run.
		return s_blcsqlite;
	}
	
	private static boolean s_newLookFeel = false;
	private static boolean s_newLookFeelSet = false;
	public static boolean getFishingAppWithNewLookFeel()
	{		
		// The result is computed once and then served from s_newLookFeel.
		if (!s_newLookFeelSet)
		{
			String pkgName = getPackageName();
			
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
		return "com.milator.gpsnauticalcharts_lite_pb";
	}
	
	public static String getPackageName()
	{
		// This differs from getPackageNameForLicensing(). The lite, country and look-and-feel
		// checks use this name, while the store link, legacy copy and device-id suffix use the
		// licensing name.
		return "com.milator.gpsnauticalcharts_lite_pb";
	}
	
	public static String getPackageNameForLicensing()
	{
		return "com.milator.nautical_astore_lite";
	}
	
	private static boolean getForceDisableMarketCheck()
	{
		return false;
	}
}
