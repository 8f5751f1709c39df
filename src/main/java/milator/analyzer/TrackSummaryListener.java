/*
 * Callback for one summary computation; err and errMsg report a failure.
 */
package milator.analyzer;

/**
 * Receives the summary that CancellableTrackSummary built, or null on error.
 */
public interface TrackSummaryListener {
	public void analyzedSummary(AnalysisSummary summary, boolean err, String errMsg);
}
