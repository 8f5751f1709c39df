/*
 * Callback for track export: one method for progress text along the way and one for the final
 * result.
 */
package milator.storage;

import java.util.Vector;

/**
 * Receives the progress and the end of a CancellableTrackExporter run.
 */
public interface TrackExporterListener {
	public void progressMessage(String message);
	/**
	 * exportedEntryFilePathPairV holds a Pair of entry and exported file path per track, or null.
	 */
	public void allTracksExported(boolean error, String message, Vector exportedEntryFilePathPairV);
}
