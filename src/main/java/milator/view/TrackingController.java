/*
 * Every public call wraps its work in a Request and passes it to request(). With a bound service
 * the request runs at once; otherwise it is queued, and the first queued request starts and binds
 * TrackManager. onServiceConnected then drains the queue in order. Each stop first checks
 * TrackManager's static flag and returns when that mode is already off. After a stop,
 * okayToShutDown decides whether to unbind and stop the service, and pausing unbinds and drops any
 * queued requests.
 */
package milator.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Vector;

import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.TrackStore;
import milator.tracker.RouteAssistUIListener;
import milator.tracker.TrackManager;

/**
 * Starts and binds the TrackManager service and hands it the map screen's requests: recording,
 * follow, route assistance and anchor alarm. Requests made before the service is bound run once
 * it is; the service is stopped when the last of its modes stops.
 */
public class TrackingController {

    /**
     * A deferred call on the service; an exception it throws ends up as a toast.
     */
    private interface Request {
        void runOn(TrackManager service) throws Exception;
    }

    private Context _context;
    private TrackManager _boundService = null;
    /**
     * True between bindService and onServiceConnected, so later requests queue up without binding
     * again.
     */
    private boolean _binding = false;
    /**
     * Requests waiting for the connection, kept in the order they were made.
     */
    private Vector<Request> _pendingRequests = new Vector<Request>();

    private ServiceConnection _connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            _boundService = ((TrackManager.LocalBinder) service).getService();
            _binding = false;
            // Copied and cleared before running. A request may reach disconnectFromService, which
            // clears _pendingRequests, and iterating the copy keeps that change from breaking the
            // loop.
            Vector<Request> requests = new Vector<Request>(_pendingRequests);
            _pendingRequests.removeAllElements();
            for (Request r : requests) {
                request(r);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is dropped, so the next request starts and binds the service
            // again.
            _boundService = null;
        }
    };

    public TrackingController(Context context) {
        _context = context;
    }

    public void OnActivityPause() {
        disconnectFromService();
    }

    private void disconnectFromService() {
        // Unbinds only when bound or binding, but queued requests are dropped either way, so
        // anything asked before the connection arrives is lost on pause.
        if (_boundService != null || _binding) {
            _context.unbindService(_connection);
            _boundService = null;
            _binding = false;
        }
        _pendingRequests.removeAllElements();
    }

    private void request(Request r) {
        if (_boundService != null) {
            runRequest(r);
            return;
        }
        // Only the first request made while unbound binds. startService comes first, so the
        // service outlives the unbind done on pause.
        _pendingRequests.addElement(r);
        if (!_binding) {
            _binding = true;
            _context.startService(new Intent(_context, TrackManager.class));
            _context.bindService(new Intent(_context, TrackManager.class), _connection, Context.BIND_AUTO_CREATE);
        }
    }

    private void runRequest(Request r) {
        try {
            r.runOn(_boundService);
        }
        catch (Exception e) {
            // A failing request shows its exception message in a long toast; the remaining queued
            // requests still run.
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * After a mode stops, the service goes when no other mode is on.
     */
    private void shutdownServiceIfNecessary(int mode) {
        // mode is the mode that was just stopped; when okayToShutDown refuses, the binding stays.
        if (TrackManager.okayToShutDown(mode)) {
            disconnectFromService();
            _context.stopService(new Intent(_context, TrackManager.class));
        }
    }

    public void startTracking(final String mapKey, final String mapName) {
        request(new Request() {
            public void runOn(TrackManager service) throws Exception {
                // Each start sets the region name statically before starting its mode.
                TrackManager.setRegionName(mapKey, mapName);
                service.startTracking();
            }
        });
    }

    public void stopTracking() {
        // Checked before request(), so a stop with the mode already off never starts or binds the
        // service.
        if (!TrackManager.getRecordingOn())
            return;
        request(new Request() {
            public void runOn(TrackManager service) {
                service.stopTracking();
                shutdownServiceIfNecessary(TrackManager.TRACK_REC_MODE);
            }
        });
    }

    public void startAutoFollow(final String mapKey, final String mapName) {
        request(new Request() {
            public void runOn(TrackManager service) throws Exception {
                TrackManager.setRegionName(mapKey, mapName);
                service.startFollowMode();
            }
        });
    }

    public void stopAutoFollow() {
        if (!TrackManager.getFollowLocationOn())
            return;
        request(new Request() {
            public void runOn(TrackManager service) {
                service.stopFollowMode();
                shutdownServiceIfNecessary(TrackManager.FOLLOW_LOCATION_MODE);
            }
        });
    }

    public void startRouteAssistance(final String mapKey, final String mapName, final RouteAssistUIListener uiListener,
                                     final RouteAugmentedWithAssistance route, final TrackStore.TrackEntry keepTrackForDebug) {
        request(new Request() {
            public void runOn(TrackManager service) throws Exception {
                TrackManager.setRegionName(mapKey, mapName);
                // The UI listener is attached only after route assistance has started.
                service.startRouteAssistance(route, keepTrackForDebug);
                service.setRouteAssistUIListener(uiListener);
            }
        });
    }

    public void stopRouteAssistance() {
        if (!TrackManager.getRouteAssistanceOn())
            return;
        request(new Request() {
            public void runOn(TrackManager service) {
                service.stopRouteAssistance();
                shutdownServiceIfNecessary(TrackManager.ROUTE_ASSIST_MODE);
            }
        });
    }

    /**
     * The position is passed as lon then lat, and unlike the other starts no region name is set.
     */
    public void startAnchorAlarm(final double lon, final double lat) {
        request(new Request() {
            public void runOn(TrackManager service) {
                service.startAnchorAlarm(lon, lat);
            }
        });
    }

    public void stopAnchorAlarm() {
        if (!TrackManager.getAnchorAlarmOn())
            return;
        request(new Request() {
            public void runOn(TrackManager service) {
                service.stopAnchorAlarm();
                shutdownServiceIfNecessary(TrackManager.ANCHOR_ALARM_MODE);
            }
        });
    }
}
