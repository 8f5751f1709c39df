/*
 * Turns NMEA position sentences from the shared NmeaConnectionManager into Location updates for
 * registered LocationListeners, and maps connection events to provider status changes.
 * getLocationManager hands out one shared instance. The first listener registers that instance
 * with the connection manager, and removing the last listener unregisters it and clears the shared
 * instance, so the next request builds a new one. Each position fix also feeds
 * DeriveSpeedFromGeoloc, whose current estimate becomes the Location speed. AIS messages are
 * ignored.
 */
package milator.aissupport;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;

import dk.dma.ais.message.AisMessage;

import java.util.Vector;

import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.sentence.PositionSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.util.Position;

import milator.util.Dbg;

class LocationManagerNmea implements NmeaConnectionManager.NmeaConnectionManagerDelegate, LocationManagerInterface
{
	private String NMEA_GPS_PROVIDER_STR = "LocationManagerNmea";
	private static LocationManagerNmea s_nmeaGeoLocator = null;
	private Vector _listenersV = null;
	private boolean _callbacksEnabled = false;
	NmeaConnectionManager _reader = null;
	/**
	 * Counts consecutive non-terminal connection errors; it is reset on a successful connection,
	 * on start and on stop.
	 */
	private int _connectingErrorCount;
	/**
	 * Speed state lives as long as this instance, so an instance created after a stop starts again
	 * from zero.
	 */
	private DeriveSpeedFromGeoloc _speedCalc = new DeriveSpeedFromGeoloc();

	public LocationManagerNmea()
	{
		_connectingErrorCount = 0;
	}

	public void handleAisMessage(AisMessage aisMsg)
	{
	}

	public void handleNonAisMessage(Sentence msg)
	{
		if (msg != null && msg instanceof PositionSentence)
		{
			PositionSentence posMsg = (PositionSentence) msg;
			Position position = posMsg.getPosition();
			if (position != null)
			{
				double lat = position.getLatitude();
				double lon = position.getLongitude();
				// Only GGA sentences supply altitude, and other position sentences leave the
				// Location without one.
				double alt = Double.NaN;
				boolean isAltValid = false;
				if (msg instanceof GGASentence)
				{
					alt = position.getAltitude();
					isAltValid = true;
				}
				issueLocationUpdate(lon, lat, alt, isAltValid);
			}
		}
	}

	public void connectionSuccessful(boolean isRestoredConnection)
	{
		_connectingErrorCount = 0;
		distributeOnStatusChanged(LocationProvider.AVAILABLE);
	}

	public void readerIsAlive()
	{
	}

	public void connectionError(boolean terminate, String errMsg)
	{
		if (terminate)
		{
			distributeOnStatusChanged(LocationProvider.OUT_OF_SERVICE);
		}
		else
		{
			_connectingErrorCount++;
			// Errors 1 and 2 send nothing, and the third and every later one each send
			// TEMPORARILY_UNAVAILABLE until a success resets the count.
			if (_connectingErrorCount >= 3)
				distributeOnStatusChanged(LocationProvider.TEMPORARILY_UNAVAILABLE);
		}
	}

	private void issueLocationUpdate(double longitude, double latitude, double altitudeMeters, boolean isAltitudeValid)
	{
		Location loc = new Location(NMEA_GPS_PROVIDER_STR);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		if (isAltitudeValid)
			loc.setAltitude(altitudeMeters);
		// The estimate is updated before it is read, and it stays 0 for the first two fixes
		// because DeriveSpeedFromGeoloc needs a previous and a current sample a few seconds apart.
		_speedCalc.addGeolocation(longitude, latitude);
		loc.setSpeed((float)_speedCalc.getSpeed());
		// The time stamp is local receipt time, not a time taken from the sentence.
		loc.setTime(System.currentTimeMillis());

		distributeOnLocationChanged(loc);
	}

	private void setEnableCallbacks(boolean enable)
	{
		_callbacksEnabled = enable;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener)
	{
		addListener(listener);
	}

	public void removeUpdates(LocationListener listener)
	{
		removeListener(listener);
	}

	public boolean isProviderEnabled(String provider)
	{
		return true;// assume it is enabled.
	}

	/**
	 * Lazily creates the single shared instance and returns the same one until stopGPS clears it.
	 */
	static LocationManagerInterface getLocationManager()
	{
		if (s_nmeaGeoLocator == null)
		{
			s_nmeaGeoLocator = new LocationManagerNmea();
		}
		return s_nmeaGeoLocator;
	}

	private static void resetNmeaGeoLocator()
	{
		s_nmeaGeoLocator = null;
	}

	private synchronized void addListener(LocationListener listener)
	{
		boolean isFirstListener = false;
		if (null == _listenersV)
		{
			_listenersV = new Vector();
		}
		_listenersV.addElement(listener);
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

	private synchronized void removeListener(LocationListener listener)
	{
		boolean isLastListener = false;
		if (_listenersV != null && _listenersV.size() == 1)
			isLastListener = true;
		if (_listenersV != null)
			_listenersV.remove(listener);
		if (isLastListener)
			stopGPS();
	}

	private synchronized void distributeOnStatusChanged(int status)
	{
		if (_listenersV != null)
		{
			int size = _listenersV.size();
			for (int i = 0; i < size; i++)
			{
				LocationListener listener = (LocationListener) _listenersV.elementAt(i);
				listener.onStatusChanged(NMEA_GPS_PROVIDER_STR, status, null);
			}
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

	/**
	 * startGPS - registers with the shared NMEA connection manager.
	 */
	private void startGPS()
	{
		// The guard makes a repeat start a no-op while already registered with the connection
		// manager.
		if(_reader != null)
		{
			Dbg.println("Already connected to GPS Server.");
			return;
		}
		_connectingErrorCount = 0;
		_reader = NmeaConnectionManager.getInstance();
		_reader.addListener(this);
		setEnableCallbacks(true);
	}

	private void stopGPS()
	{
		// Any exception from unregistering is swallowed so that the resets below always run.
		try
		{
			setEnableCallbacks(false);
			_reader.removeListener(this);
		}
		catch (Exception e)
		{
		}
		_reader = null;
		// After this, getLocationManager returns a fresh object, while this stopped instance keeps
		// its own listener list.
		resetNmeaGeoLocator();
		_connectingErrorCount = 0;
	}
}
