/*
 * Callback for an asynchronous season analysis; err and errMsg report a failure.
 */
package milator.analyzer;

/**
 * Receives the season summary that ResortSummaryAnalyzer built.
 */
public interface ResortSummaryListener {
	public void analyzedSummary(ResortSummaryAnalysis analysis, boolean err, String errMsg);
}
