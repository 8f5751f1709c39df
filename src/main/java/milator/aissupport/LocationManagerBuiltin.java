/*
 * Adapts the platform LocationManager to LocationManagerInterface, forwarding each call directly.
 * The system service is looked up once at construction; if it is null, requests and removals do
 * nothing and isProviderEnabled reports false.
 */
package milator.aissupport;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

class LocationManagerBuiltin implements LocationManagerInterface
{
	private LocationManager _locationManager;
	
	LocationManagerBuiltin(Context context)
	{
		_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener)
	{
		if (_locationManager != null)
			_locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
	}
	
	public void removeUpdates(LocationListener listener)
	{
		if (_locationManager != null)
			_locationManager.removeUpdates(listener);
	}

	public boolean isProviderEnabled(String provider)
	{
		boolean isEnabled = false;
		if (_locationManager != null)
			isEnabled = _locationManager.isProviderEnabled(provider);
		return isEnabled;
	}

	/**
	 * Builds a new wrapper on each call, unlike the NMEA source's single shared instance.
	 */
	static LocationManagerInterface getLocationManager(Context context)
	{
		return new LocationManagerBuiltin(context);
	}
}
