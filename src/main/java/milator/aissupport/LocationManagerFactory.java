/*
 * Builds the LocationManagerInterface for the location source stored in TrackStorePreferences. The
 * public method reads the stored type, maps any unrecognised value to the built-in source and then
 * delegates to the package-level method. That method returns null only for a type outside the
 * three known codes.
 */
package milator.aissupport;

import android.content.Context;

import milator.storage.TrackStorePreferences;

public class LocationManagerFactory
{
	static LocationManagerInterface getLocationManager(Context context, int type)
	{
		if (type == LocationManagerConsts.BUILTIN_GEOLOCATOR)
			return LocationManagerBuiltin.getLocationManager(context);
		
		if (type == LocationManagerConsts.NMEA_OVER_WIFI_GEOLOCATOR)
			return LocationManagerNmea.getLocationManager();

		if (type == LocationManagerConsts.GOOGLE_FUSED_GEOLOCATOR)
			return LocationManagerGoogleFused.getLocationManager(context);

		return null;
	}

	public static LocationManagerInterface getLocationManager(Context context)
	{
		TrackStorePreferences preferences = TrackStorePreferences.getInstance();
		int geolocatorType = preferences.getGeolocatorType();
		switch (geolocatorType)
		{
		// A stored value such as 7 is replaced by BUILTIN_GEOLOCATOR, so the public path never
		// reaches the null return.
		default:
			geolocatorType = LocationManagerConsts.BUILTIN_GEOLOCATOR;
			break;
		case LocationManagerConsts.BUILTIN_GEOLOCATOR: break;
		case LocationManagerConsts.NMEA_OVER_WIFI_GEOLOCATOR: break;
		case LocationManagerConsts.GOOGLE_FUSED_GEOLOCATOR: break;
		}
		
		return getLocationManager(context, geolocatorType);
	}
}
