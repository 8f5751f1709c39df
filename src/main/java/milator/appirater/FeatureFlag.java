/*
 * Bit values for features a user has touched; each is a distinct power of two, so they combine
 * with | into one int such as RaterStats.mFeaturesUsed and are tested with &, and NO_FEATURES (0)
 * has no bits set.
 */
package milator.appirater;

public class FeatureFlag {
	public static int NO_FEATURES = 0;
	public static int AUTO_FOLLOW = 0x1;
	public static int RECORD = 0x02;
	public static int GPX_IMPORT = 0x04;
	public static int SAVE_MANUAL_ROUTE = 0x08;
	public static int VIEW_POIS = 0x010;
	public static int MY_LOCATION = 0x020;
	public static int ADD_NEW_WAYPOINT = 0x40;
	public static int OBJECT_QUERY_USED = 0x80;
	public static int DISTANCE_BEARING_INTERACTED = 0x100;
	public static int TIDE_CURRENTS_FEATURE = 0x200;
	public static int MAGNETIC_BEARING_FEATURE = 0x400;
	public static int WIND_OVERLAY_ENABLED = 0x800;
	public static int IMP_SETTING_CHANGED = 0x1000;
	public static int AUTO_ROUTING_USED = 0x2000;
	public static int ANCHOR_ALARM_USED = 0x4000;
}
