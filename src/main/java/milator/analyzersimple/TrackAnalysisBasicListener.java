package milator.analyzersimple;

import milator.analyzer.TrackAnalysisListener;

/**
 * The listener of CancellableTrackAnalysisBasic; its pairs hold TrackAnalysisEntry values.
 */
public interface TrackAnalysisBasicListener extends TrackAnalysisListener {
}
