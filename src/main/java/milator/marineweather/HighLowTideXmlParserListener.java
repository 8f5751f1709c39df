/*
 * Callback with the parsed high and low predictions, or with err set, a message and an error code.
 */
package milator.marineweather;

public interface HighLowTideXmlParserListener {
	public void fileParsed(HighLowTidePredictionContainer container, boolean err, String errMsg, int errorCode);
}
