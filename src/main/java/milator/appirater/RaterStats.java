/*
 * Keeps the usage counters, prompt dates and feature bit mask that drive the rating prompt, and
 * flattens them into a Vector of Pair key-value entries with short string keys. One shared
 * instance is created lazily by getInstance, while getPreCreatedKeyValueArray reads it without
 * creating it. reinitForNewVersion clears every field for a given version, and the constructor
 * applies it with version -1.
 */
package milator.appirater;

import java.util.Date;
import java.util.Vector;

import milator.util.Pair;

class RaterStats {
	/**
	 * Short keys used as the first element of each Pair built in getKeyValueArray.
	 */
	static final String APPIRATER_CURRENT_VERSION = "acv";
	static final String APPIRATER_FIRST_USE_DATE = "fud";
	static final String APPIRATER_USE_COUNT="ucm";
	static final String APPIRATER_SIG_EVENT_COUNT = "sec";
	static final String APPIRATER_RATED_CURRENT_VERSION = "rcv";
	static final String APPIRATER_DECLINED_TO_RATE = "dtr";
    static final String APPIRATER_REMINDER_REQUEST_DATE = "rrd";
    static final String APPIRATER_FEATURES_USED = "afu";    
    static final String APPIRATER_NUM_REMINDERS_GIVEN = "nrg";    
    // Last time the periodic appirater notification was displayed
    static final String APPIRATER_PERIODIC_NOTIF_DATE = "pnd";    
    // UPd - Upgrade Prompt Date
    static final String APPIRATER_UPGRADE_PROMPT_DATE = "upd";
	
	/**
	 * State fields; getKeyValueArray writes a null date as an empty value.
	 */
	int mCurrentVersion;
	Date mFirstUseDate;
	int mUseCount;
	int mSignificantEventCount;
	boolean mRatedCurrentVersion;
	boolean mDeclinedToRate;
	Date mReminderRequestDate;
	int mFeaturesUsed;
	int mNumRemindersGiven;
	Date mLastPeriodicNotifDate;
	Date mLastUpgradePromptDate;
	
	// Following strings are used to write this to a single line string.
	private static String AUTO_FOLLOW_KEY = "af";
	private static String RECORD_KEY = "re";
	private static String GPX_IMPORT_KEY = "gi";
	private static String SAVE_MANUAL_ROUTE_KEY = "sm";
	private static String MY_LOCATION_KEY = "ml"; 
	private static String VIEW_POIS_KEY = "vp"; 
	private static String ADD_NEW_WAYPOINT_KEY = "wp"; 
	private static final String OBJECT_QUERY_USED_KEY = "oq";
	private static final String DISTANCE_BEARING_INTERACTED_KEY = "db";
	private static final String TIDE_CURRENTS_FEATURE_KEY = "tc";
	private static final String MAGNETIC_BEARING_FEATURE_KEY = "mb";
	private static final String WIND_OVERLAY_ENABLED_KEY = "wo";
	private static final String IMP_SETTING_CHANGED_KEY = "is";
	private static final String AUTO_ROUTING_USED_KEY = "ar";
	private static final String ANCHOR_ALARM_USED_KEY = "aa";
	
	private static RaterStats s_raterStats;
	
	
	void reinitForNewVersion(int currentVersion) {
		mCurrentVersion = currentVersion;
		// The first-use date becomes the moment of the call, and the use count restarts at 1
		// rather than 0.
		mFirstUseDate = new Date();
		mUseCount = 1;
		mSignificantEventCount = 0;
		mRatedCurrentVersion = false;
		mDeclinedToRate = false;
		mReminderRequestDate = null;
		// Clears all feature bits, so features recorded under an earlier version are not carried
		// over.
		mFeaturesUsed = FeatureFlag.NO_FEATURES;
		mNumRemindersGiven = 0;
		mLastPeriodicNotifDate = null;
		mLastUpgradePromptDate = null;
	}
	
	RaterStats() {
		reinitForNewVersion(-1);
	}
	
	/**
	 * The first call creates the instance with version -1 and the current time as first-use date;
	 * later calls return that same object.
	 */
	static RaterStats getInstance() {
		if (s_raterStats == null) {
			s_raterStats = new RaterStats();
		}
		
		return s_raterStats;
	}
	
	/**
	 * Skips null and empty values; the callers below pass the constant "1", so for them it always
	 * adds the pair.
	 */
	private static void addParameterIfNotEmpty(Vector arr, String param, String val) {
		if ((val == null) || val.equals("")) {
			return;
		}
		arr.addElement(new Pair(param, val));
	}
	
	public Vector getKeyValueArray() {
		Vector arr = new Vector();
		// Dates are written with Date.toString in the default time zone, and a null date as an
		// empty string, so all four date keys are always present.
		String val = "";
		
		if (mFirstUseDate != null) {
			val += mFirstUseDate.toString();
		}
		arr.addElement(new Pair(APPIRATER_FIRST_USE_DATE, val));
		val = "";
		if (mReminderRequestDate != null) {
			val = mReminderRequestDate.toString(); 
		}
		arr.addElement(new Pair(APPIRATER_REMINDER_REQUEST_DATE, val));
		
		val = "";
		if (mLastPeriodicNotifDate != null) {
			val = mLastPeriodicNotifDate.toString(); 
		}
		arr.addElement(new Pair(APPIRATER_PERIODIC_NOTIF_DATE, val));
		
		val = "";
		if (mLastUpgradePromptDate != null) {
			val = mLastUpgradePromptDate.toString(); 
		}
		arr.addElement(new Pair(APPIRATER_UPGRADE_PROMPT_DATE, val));
		
		// Counts and the version are written as decimal text, and the booleans as 1 or 0.
		arr.addElement(new Pair(APPIRATER_USE_COUNT, ("" + mUseCount)));
		arr.addElement(new Pair(APPIRATER_SIG_EVENT_COUNT, ("" + mSignificantEventCount)));
		arr.addElement(new Pair(APPIRATER_CURRENT_VERSION, ("" + mCurrentVersion)));
		arr.addElement(new Pair(APPIRATER_RATED_CURRENT_VERSION, (mRatedCurrentVersion ? "1" : "0")));
		arr.addElement(new Pair(APPIRATER_DECLINED_TO_RATE, (mDeclinedToRate ? "1" : "0")));
		// Each set bit adds one pair: mFeaturesUsed = 0x5 (AUTO_FOLLOW | GPX_IMPORT) adds
		// ("af","1") and ("gi","1"), and nothing for the other features.
		if ((mFeaturesUsed & FeatureFlag.AUTO_FOLLOW) == FeatureFlag.AUTO_FOLLOW) {
			arr.addElement(new Pair(AUTO_FOLLOW_KEY, "1")); 
		}
		if ((mFeaturesUsed & FeatureFlag.RECORD) == FeatureFlag.RECORD) {
			arr.addElement(new Pair(RECORD_KEY, "1")); 
		}
		if ((mFeaturesUsed & FeatureFlag.GPX_IMPORT) == FeatureFlag.GPX_IMPORT) {
			arr.addElement(new Pair(GPX_IMPORT_KEY, "1")); 
		}
		if ((mFeaturesUsed & FeatureFlag.SAVE_MANUAL_ROUTE) == FeatureFlag.SAVE_MANUAL_ROUTE) {
			arr.addElement(new Pair(SAVE_MANUAL_ROUTE_KEY, "1")); 
		}
		if ((mFeaturesUsed & FeatureFlag.VIEW_POIS) == FeatureFlag.VIEW_POIS) {
			arr.addElement(new Pair(VIEW_POIS_KEY, "1")); 
		}
		if ((mFeaturesUsed & FeatureFlag.MY_LOCATION) == FeatureFlag.MY_LOCATION) {
			arr.addElement(new Pair(MY_LOCATION_KEY, "1")); 
		}
		if ((mFeaturesUsed & FeatureFlag.ADD_NEW_WAYPOINT) == FeatureFlag.ADD_NEW_WAYPOINT) {
			arr.addElement(new Pair(ADD_NEW_WAYPOINT_KEY, "1")); 
		}
		
		if ((mFeaturesUsed & FeatureFlag.OBJECT_QUERY_USED) == FeatureFlag.OBJECT_QUERY_USED) {
			addParameterIfNotEmpty(arr, OBJECT_QUERY_USED_KEY, "1"); 
		}
		if ((mFeaturesUsed & FeatureFlag.DISTANCE_BEARING_INTERACTED) == FeatureFlag.DISTANCE_BEARING_INTERACTED) {
			addParameterIfNotEmpty(arr, DISTANCE_BEARING_INTERACTED_KEY, "1"); 
		}
		if ((mFeaturesUsed & FeatureFlag.TIDE_CURRENTS_FEATURE) == FeatureFlag.TIDE_CURRENTS_FEATURE) {
			addParameterIfNotEmpty(arr, TIDE_CURRENTS_FEATURE_KEY, "1"); 
		}
		if ((mFeaturesUsed & FeatureFlag.MAGNETIC_BEARING_FEATURE) == FeatureFlag.MAGNETIC_BEARING_FEATURE) {
			addParameterIfNotEmpty(arr, MAGNETIC_BEARING_FEATURE_KEY, "1"); 
		}
		if ((mFeaturesUsed & FeatureFlag.WIND_OVERLAY_ENABLED) == FeatureFlag.WIND_OVERLAY_ENABLED) {
			addParameterIfNotEmpty(arr, WIND_OVERLAY_ENABLED_KEY, "1"); 
		}
		if ((mFeaturesUsed & FeatureFlag.IMP_SETTING_CHANGED) == FeatureFlag.IMP_SETTING_CHANGED) {
			addParameterIfNotEmpty(arr, IMP_SETTING_CHANGED_KEY, "1"); 
		}
		if ((mFeaturesUsed & FeatureFlag.AUTO_ROUTING_USED) == FeatureFlag.AUTO_ROUTING_USED) {
			addParameterIfNotEmpty(arr, AUTO_ROUTING_USED_KEY, "1"); 
		}		
		if ((mFeaturesUsed & FeatureFlag.ANCHOR_ALARM_USED) == FeatureFlag.ANCHOR_ALARM_USED) {
			addParameterIfNotEmpty(arr, ANCHOR_ALARM_USED_KEY, "1"); 
		}
		// The reminder count always comes last, after any feature pairs.
		arr.addElement(new Pair(APPIRATER_NUM_REMINDERS_GIVEN, ("" + mNumRemindersGiven))); 

		return arr;
	}
	
	/**
	 * Returns null until getInstance has created the instance; it never creates one itself.
	 */
	static Vector getPreCreatedKeyValueArray() {
		return ((s_raterStats == null) ? null : s_raterStats.getKeyValueArray());
	}
}
