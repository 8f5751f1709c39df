/*
 * Callback with a tide station's high and low predictions, or an error flag with its message and
 * code.
 */
package milator.marineweather;

public interface GetTidalStationDataListener {
	public void tidalStationData(HighLowTidePredictionContainer container, boolean err, String errMsg, int errorCode);
}
