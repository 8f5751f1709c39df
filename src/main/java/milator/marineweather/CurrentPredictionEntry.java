/*
 * Read-only view of one current prediction: date and time as strings, speed and direction as
 * floats, and an int type code.
 */
package milator.marineweather;

/**
 * One flood, ebb or slack.
 */
public interface CurrentPredictionEntry {
	public String getYear();

	public String getMonth();

	public String getDay();

	public String getTime();

	public float getSpeed();

	public float getDirection();

	public int getType();
}
