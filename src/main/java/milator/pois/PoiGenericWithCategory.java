package milator.pois;

import java.util.Hashtable;

/**
 * POI with a category code, type 2. The inherited binary and text forms do not store the category.
 */
public class PoiGenericWithCategory extends PoiGeneric {

	public PoiGenericWithCategory(float lat, float lon, short category) {
		super(lat, lon);
		_category = category;
	}
	public int getType() {
		return 2;
	}
	
	public int getCategory() {
		return _category;
	}

	public String toString() {
		return super.toString()+":categrory="+_category;
	}
	
	public static final String DROPOFF_STR = "Drop Off";
	public static final String TICKET_STR = "Ticket";
	public static final String PARKING_STR = "Parking";
	public static final String RESTROOM_STR = "Restroom";
	public static final String LODGE_STR = "Lodge";
	public static final String BOWL_STR = "Bowl";
	public static final String LIFTS_CAT_STR = "Lifts";
	public static final String GREEN_CAT_STR = "Green Trails";
	public static final String BLUE_CAT_STR = "Blue Trails";
	public static final String BLACK_CAT_STR = "Black Trails";
	public static final String RED_CAT_STR = "Red Trails";
	public static final String DOUBLE_BLUE_CAT_STR = "Double Blue Trails";
	public static final String DOUBLE_BLACK_CAT_STR = "Double Black Trails";
	public static final String TERRAIN_PARK_STR = "Terrain Park";

	// Category 0 is for all lifts (of all kinds)
	// Category 1 is for all green trails
	// Category 2 is for all blue trails
	// Category 3 is for all black trails
	// Category 4 is for all red trails
	// Category 5 is for all double blue trails
	// Category 6 is for all double black trails
	// DO NOT CHANGE THESE CONSTANTS!!!
	public static final short LIFT = 0;
	public static final short GREEN = 1;
	public static final short BLUE = 2;
	public static final short BLACK = 3;
	public static final short RED = 4;
	public static final short DOUBLE_BLUE = 5;
	public static final short DOUBLE_BLACK = 6;
	
	/**
	 * Clears and refills the given table, or creates one when null. Only lifts and the trail
	 * colours get entries; the other *_STR names are not mapped.
	 */
	public static Hashtable initCategoryTable(Hashtable xHashtable) {
		if (xHashtable == null) {
			xHashtable = new Hashtable();
		}
		xHashtable.clear();
		
		xHashtable.put(LIFTS_CAT_STR, new Short(LIFT));
		xHashtable.put(GREEN_CAT_STR, new Short(GREEN));
		xHashtable.put(BLUE_CAT_STR, new Short(BLUE));
		xHashtable.put(BLACK_CAT_STR, new Short(BLACK));
		xHashtable.put(RED_CAT_STR, new Short(RED));
		xHashtable.put(DOUBLE_BLUE_CAT_STR, new Short(DOUBLE_BLUE));
		xHashtable.put(DOUBLE_BLACK_CAT_STR, new Short(DOUBLE_BLACK));
		return xHashtable;
	}
	/**
	 * -1 matches the base class's "no category"; the constructor always overwrites it.
	 */
	private short _category = -1;
}
