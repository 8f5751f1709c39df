package milator.tracker;

import android.location.Location;

/** 
 * <p>This class provides a simple container for {@link Location} and a <i>computed</i> heading value
 * for that location. By <i>computed</i>, we imply that the heading is not taken from the GPS update
 * but computed from the previous updates.
 * 
 */
public class LocationWrapper {
	public Location location;
	public float 	  heading;

	/**
	 * The Location reference is kept as given. The heading is held separately from the Location's
	 * own bearing.
	 */
	public LocationWrapper(Location location, float heading) {
		this.location = location;
		this.heading = heading;
	}
}
