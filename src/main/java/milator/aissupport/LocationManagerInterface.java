/*
 * Matches the signatures of Android's LocationManager methods that the app uses, so a caller works
 * with whichever source it is given.
 */
package milator.aissupport;

import android.location.LocationListener;

/**
 * The location source that LocationManagerFactory hands out: the built-in GPS, NMEA positions or
 * the fused provider.
 */
public interface LocationManagerInterface
{
	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener);
	public void removeUpdates(LocationListener listener);
	public boolean isProviderEnabled(String provider);
}
