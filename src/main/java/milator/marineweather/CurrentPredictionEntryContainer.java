/*
 * Gives a station's current prediction entries through an untyped Enumeration.
 */
package milator.marineweather;

import java.util.Enumeration;

/**
 * A current station's predictions.
 */
public interface CurrentPredictionEntryContainer {
	public Enumeration getCurrentPredictionEntriesVI();
}
