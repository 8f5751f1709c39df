/*
 * Callback with the untyped Vector of parsed station table rows, or an error flag and message.
 */
package milator.marineweather;

import java.util.Vector;

public interface StationTableParserListener {
	public void stationTableFileParsed(Vector results, boolean err, String errMsg);
}
