/*
 * Callbacks ending asynchronous unique-track loading, either into a vector or into one target
 * track, each with an error flag and text.
 */
package milator.storage;

import java.util.Vector;

import milator.tracker.EdgeUniqueTrack;

public interface UniqueTrackLoaderListener {
    public void allUniqueTracksLoadedIntoArray(
            Vector uniqueTracks, boolean err, String errStr);

    public void allUniqueTracksLoaded(
            EdgeUniqueTrack loadToUt, boolean err, String errStr);
}
