/*
 * Read-only view of one tide turn: date, weekday and time as strings, height as a float, and isLow
 * to tell low water from high.
 */
package milator.marineweather;

/**
 * One high or low water.
 */
public interface HighLowTidePredictionEntry {
	public String getYear();

	public String getMonth();

	public String getDay();

	public String getWeekday();

	public String getTime();

	public float getHeight();

	public boolean isLow();
}
