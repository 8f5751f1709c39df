/*
 * Callback with the parsed current predictions, or with err set, a message and an error code.
 */
package milator.marineweather;

public interface CurrentPredictionXmlParserListener {
	public void fileParsed(CurrentPredictionEntryContainer container, boolean err, String errMsg, int errorCode);
}
