/*
 * Feeds positions from the Play services fused location client to any number of LocationListeners.
 * The first listener added starts a high-accuracy request at a one-second interval and also pushes
 * the last known location, while later listeners get only an AVAILABLE status. Removing a listener
 * while exactly one is registered stops updates and drops the client, so the next add starts a new
 * one. Fixes from the callback and from the last-location lookup both go through one synchronized
 * fan-out over the shared listener list. The provider, time and distance arguments are ignored.
 */
package milator.aissupport;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Vector;

import milator.util.Dbg;

class LocationManagerGoogleFused implements LocationManagerInterface
{
	private String NMEA_GPS_PROVIDER_STR = "LocationManagerGoogleFused";
	private Vector _listenersV = null;
	private FusedLocationProviderClient mFusedLocationClient;
	private Context _context;
	/**
	 * Each non-null location in a delivered batch is passed, in order, to every registered
	 * listener.
	 */
	private LocationCallback locationCallback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (locationResult == null) {
            return;
        }
        for (Location location : locationResult.getLocations()) {
            if (location != null) {
							distributeOnLocationChanged(location);
            }
        }
    }
	};

	LocationManagerGoogleFused(Context context)
	{
		_context = context;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener)
	{
		addListener(listener);
	}

	public void removeUpdates(LocationListener listener)
	{
		removeListener(listener);
	}

	/**
	 * Reports true for any provider name, without checking anything.
	 */
	public boolean isProviderEnabled(String provider)
	{
		return true;
	}

	static LocationManagerInterface getLocationManager(Context context)
	{
		return new LocationManagerGoogleFused(context);
	}

	private synchronized void addListener(LocationListener listener)
	{
		boolean isFirstListener = false;
		if (null == _listenersV)
		{
			_listenersV = new Vector();
		}
		_listenersV.addElement(listener);
		// The client starts only when the list grows from zero to one entry; adding the same
		// listener twice stores it twice, so it receives each fix twice.
		if (_listenersV.size() == 1)
		{
			isFirstListener = true;
		}

		if (isFirstListener)
		{
			startGPS();
		}
		else
		{
			// Since this not the first listener, less proactively reflect the connected status.
			listener.onStatusChanged(NMEA_GPS_PROVIDER_STR, LocationProvider.AVAILABLE, null);
		}
	}

	private void startGPS()
	{
		// The guard keeps a second start from creating another client while one already exists.
		if (mFusedLocationClient != null)
		{
			Dbg.println("Already created FusedLocationProviderClient.");
			return;
		}
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(_context);
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(1000);
			mFusedLocationClient.requestLocationUpdates(locationRequest,
				locationCallback,
				null /* Looper */);
			mFusedLocationClient.getLastLocation()
				.addOnSuccessListener(new OnSuccessListener<Location>()
				{
					@Override
					public void onSuccess(Location location)
					{
						// Got last known location. In some rare situations, this can be null.
						if (location != null)
						{
							distributeOnLocationChanged(location);
						}
					}
				});
	}

	private synchronized void removeListener(LocationListener listener)
	{
		boolean isLastListener = false;
		// The count is checked before removal, so the call that removes from a one-entry list also
		// stops the client.
		if (_listenersV != null && _listenersV.size() == 1)
			isLastListener = true;
		if (_listenersV != null)
			_listenersV.remove(listener);
		if (isLastListener)
			stopGPS();
	}

	private void stopGPS()
	{
		if (mFusedLocationClient != null)
		{
			mFusedLocationClient.removeLocationUpdates(locationCallback);
			// Clearing the field lets a later startGPS create a fresh client and request.
			mFusedLocationClient = null;
		}
	}

	/**
	 * distributeOnLocationChanged
	 *
	 * @param location the location
	 */
	private synchronized void distributeOnLocationChanged(Location location)
	{
		if (_listenersV != null)
		{
			int size = _listenersV.size();
			for (int i = 0; i < size; i++)
			{
				LocationListener listener = (LocationListener) _listenersV.elementAt(i);
				listener.onLocationChanged(location);
			}
		}
	}
}
