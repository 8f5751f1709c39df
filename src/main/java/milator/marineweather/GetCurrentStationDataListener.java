/*
 * Callback with a current station's predictions, or an error flag with its message and code.
 */
package milator.marineweather;

public interface GetCurrentStationDataListener {
	public void currentStationData(CurrentPredictionEntryContainer container, boolean err, String errMsg, int errorCode);
}
