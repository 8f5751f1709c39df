/*
 * Delivers a single location or error message to a CurrentLocationReceiver. execute first reuses
 * TrackManager's last fix when recording is on and locked to satellites; otherwise it requests GPS
 * updates and starts a five-minute timer. Whichever event comes first is passed on: a fix, a
 * provider-disabled or out-of-service report, or the timeout. After that, GPS and the timer are
 * stopped and the receiver is dropped, so later events are ignored. cancel suppresses delivery and
 * stops locating.
 */
package milator.tracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import milator.aissupport.LocationManagerFactory;
import milator.aissupport.LocationManagerInterface;
import milator.util.Cancellable;

public class GetCurrentLocation implements Runnable, Cancellable {

  private Timer _detectTimeout = null;
  /**
   * In milliseconds: 5*60*1000 = 300000, or five minutes, since Timer.schedule takes its delay in
   * ms.
   */
  private long TIMEOUT = 5*60*1000;
  private Context _context;
  LocationManagerInterface _locationManager = null;
  private boolean _cancelled;

  /**
   * Passed to requestLocationUpdates as a minimum of 1 metre and 1000 ms between updates.
   */
  private static float MIN_DISTANCE_FOR_UPDATE = 1;
  private static long UPDATE_INTERVAL = 1000;

  private LocationListener _locationListener = new LocationListener() {
      public void onLocationChanged(Location location) {
        if (location != null) {
          callBackForLocationReceiver(location, "");
        }
      }
      public void onProviderDisabled(String provider) {
        callBackForLocationReceiver(null, "GPS is disabled. Please enable GPS.");
      }
      public void onProviderEnabled(String provider) {
      }
      public void onStatusChanged(String provider, int status, Bundle extras) {
        if (status == LocationProvider.OUT_OF_SERVICE) {
          callBackForLocationReceiver(null, "GPS OUT_OF_SERVICE");
        }
      }
    };

  private CurrentLocationReceiver _receiver;

  /**
   * A single TimerTask instance, scheduled by actionsStartLocating.
   */
  private TimerTask _cancelMonitoringLocation = new TimerTask() {
      public void run() {
        callBackForLocationReceiver(null, "GPS TIMEOUT.");
        actionsStopLocating();
      }
    };

  public GetCurrentLocation(CurrentLocationReceiver r, Context c) {
    _receiver = r;
    _context = c;
    _cancelled = false;
  }

  public void cancel() {
    _cancelled = true;
    actionsStopLocating();
  }

  private boolean getCancelled() {
    return _cancelled;
  }

  /**
   * An empty err marks success and a null loc marks failure. Stopping and clearing the receiver
   * happen even when cancelled, so only the first callback can reach the receiver.
   */
  private void callBackForLocationReceiver(Location loc, String err) {
    if (!getCancelled()) {
      if (_receiver != null) {
        _receiver.updateLocation(loc, err);
      }
    }
    actionsStopLocating();
    _receiver = null;
  }

  private void actionsStartLocating() {
    startGps();
    _detectTimeout = new Timer();
    _detectTimeout.schedule(_cancelMonitoringLocation, TIMEOUT);
  }

  private void actionsStopLocating() {
    stopGps();
    if (_detectTimeout != null) {
      _detectTimeout.cancel();
      _detectTimeout = null;
    }
  }

  /**
   * Returns null when TrackManager is not recording, is not locked, or throws.
   */
  public Location getLastKnownLocation() {
    Location loc = null;
    try {
      boolean on = TrackManager.getRecordingOn();
      boolean locked = TrackManager.getLockedToSats();
      if (on && locked) {
        loc = TrackManager.getLastKnownLocation();
      }
    } catch (Exception e) {
    }
    return loc;
  }

  private void executeBody() {
    Location loc = getLastKnownLocation();
    if (loc != null) {
      callBackForLocationReceiver(loc, "");
    } else {
      actionsStartLocating();
    }
  }

  public void execute() {
    try {
      executeBody();
    } catch (Exception e) {
      callBackForLocationReceiver(null, e.toString());
    }
  }

  public void run() {
    execute();
  }

  /**
   * Failures here are swallowed, which leaves only the timeout to report back.
   */
  void startGps() {
    try {
      _locationManager = LocationManagerFactory.getLocationManager(_context);
      _locationManager.requestLocationUpdates(
        LocationManager.GPS_PROVIDER,
        UPDATE_INTERVAL, MIN_DISTANCE_FOR_UPDATE,
        _locationListener);
    } catch (Exception e) {
    }
  }

  void stopGps() {
    if (_locationManager != null) {
      _locationManager.removeUpdates(_locationListener);
    }
    _locationManager = null;
  }

  /**
   * Also false when the manager cannot be obtained or the check throws.
   */
  public static boolean isGpsEnabled(Context ctx) {
    boolean res = false;
    try {
      LocationManagerInterface manager = LocationManagerFactory.getLocationManager(ctx);
      res = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception e) {
    }
    return res;
  }

}
