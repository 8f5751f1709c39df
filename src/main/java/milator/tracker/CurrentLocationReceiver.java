package milator.tracker;

import android.location.Location;

/**
 * Interface that defines interaction between the track manager and
 * it's current location receiver objects
 *
 */
public interface CurrentLocationReceiver {
    /**
     * The flag says whether the newest location received is real, as opposed to otherwise
     * obtained.
     */
    void locationUpdated(LocationWrapper location,
                                boolean latestLocationReceivedIsReal);

    /**
     * Update the current location from the given location provider
     */
    void updateLocation(Location loc, String provider);
}
