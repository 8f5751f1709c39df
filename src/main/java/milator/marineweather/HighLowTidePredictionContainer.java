/*
 * Gives a tide station's high and low water entries through an untyped Enumeration.
 */
package milator.marineweather;

import java.util.Enumeration;

/**
 * A tide station's high and low water predictions.
 */
public interface HighLowTidePredictionContainer {
	public Enumeration getHighLowPredictionEntriesVI();
}
