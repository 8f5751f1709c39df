/*
 * Single callback reached once every track is analysed; iserr and errstr report a failure.
 */
package milator.analyzer;

import java.util.Vector;

/**
 * Receives the analysed tracks: a Vector of Pair(TrackEntry, analysis), or null on error.
 */
public interface TrackAnalysisListener {
	public void allTracksAnalyzed(Vector entryAnalysisPairs, boolean iserr, String errstr);
}
