/*
 * Tracks a moving position against a route that carries assist points, and reports progress to a
 * listener. A producer hands each GPS fix to a single-slot buffer guarded by synchronized
 * setLonLatToAssist/getLonLatToAssist. The run loop drains that slot and feeds each fix to a state
 * machine with the states INIT, ON_ROUTE and OFF_ROUTE. For each accepted fix, the route's edge
 * lookup returns candidate edges. The code snaps to one of them, preferring the edge it expects
 * next, and checks for sustained backward travel. It then updates a cache holding the next assist
 * point, the distance left to it, the bearing and the ETA, and issues a forward, backward,
 * off-route or GPS-lost callback. When enabled, autopilot output and magnetic-bearing conversion
 * branch off this same path.
 */
package milator.routeassist;

import com.mapbox.mapboxsdk.maps.MapView;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.util.Vector;

import milator.aissupport.SendToAutoPilot;
import milator.analyzersimple.TrackAnalyzerBasic;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.TrackStorePreferences;
import milator.util.BearingUtil;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.MGLMapHelper;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;
import milator.util.Rolling;
import milator.util.UnitUtil;

/**
 * RouteAssist continuously gets location updates and goes through all the
 * assist calculations to determine things like where we are on the route? Is
 * there an upcoming marker? Etc ...
 * 
 * RouteAssist implementation follows a finite state paradigm using a switch
 * statement.
 */
public class RouteAssist implements Cancellable, Runnable
{

    /**
     * Callback codes passed to issueCallback; each one selects a single listener method.
     */
    public static final int GPS_SIGNAL_LOST = 0;

    public static final int TEMPORARILY_OFF_ROUTE = 1;

    public static final int GOING_BACKWARDS = 2;

    public static final int GOING_FORWARD = 3;

    private static final boolean DEBUG_PRINT = true;

    /**
     * Values held in _state; the switch in getAssistanceStateBased dispatches on INIT, ON_ROUTE
     * and OFF_ROUTE.
     */
    private static final int INIT = 0;

    private static final int ON_ROUTE = 1;

    private static final int ON_ROUTE_BACKWARD = 2;

    private static final int OFF_ROUTE = 3;

    /**
     * When the fix is this close to the end vertex of the snapped edge, setExpectedEdgeAndNode
     * moves the expected edge on to the following edge.
     */
    private static final int DISTANCE_THRESHOLD_TO_COMPLETE_EDGE = 35;

    /**
     * While true, issueCallback drops every callback, but fixes are still processed so the state
     * keeps up with the position.
     */
    private boolean _paused = false;

    /**
     * Backward travel counts as confirmed only after at least N_MIN_BACKWARDCOUNT consecutive
     * backward snaps that together cover at least this distance between snap points.
     */
    private static final int BACKWARD_DISTANCE_THRESHOLD = 25;

    private static final int N_MIN_BACKWARDCOUNT = 4;

    /**
     * Outside INIT, a fix nearer than this to the last processed fix is skipped. The skipped fix
     * does not replace the last location, so small moves add up until one crosses the threshold.
     */
    private static final int MINIMIM_DIST_FOR_ANALYSIS = 10;

    private static final int NUM_SAMPLES_FOR_SPEED_AVERAGE = 10;

    /**
     * When the dead-reckoned distance left to the next assist point drops to this value or below,
     * the distance is recomputed from the route geometry.
     */
    private static final float THRESH_TO_COMPUTE_DIST_FROM_SCRATCH = 120;

    /**
     * Number of consecutive empty edge lookups needed before the position is treated as off route.
     */
    private static final int MIN_CONSECUTIVE_THRES_FOR_OFFROUTE = 3;

    /**
     * Current state; resetAllParams returns it to INIT.
     */
    private int _state;

    /**
     * Edge expected to be snapped to on the next fix, or -1 when there is no expectation.
     */
    private int _preferredEdge;

    /**
     * Lets the lowest edge id be chosen once per instance when no snap history exists;
     * resetAllParams does not set it back.
     */
    private boolean _pickMinimumIdIfNoHistory = true;

    /**
     * Snap point and edge from the previous successful snap; NaN and -1 until the first snap. Only
     * resetAllParams clears them, so they survive an off-route period.
     */
    private float _lastSnapPointLon;

    private float _lastSnapPointLat;

    private int _lastSnapEdge;

    /**
     * Snap point on the chosen edge for the current fix, copied from the lookup's lon/lat pairs.
     */
    private float _snapPointLon;

    private float _snapPointLat;

    private int _snappedEdge;

    /**
     * Running total of snap-to-snap distance and count of consecutive backward snaps; any snap
     * that is not backward zeroes both.
     */
    private float _backwardDistance;

    private int _backwardCount;

    private int _numConsecutiveOffRoute;

    /**
     * Written by the producer in setLonLatToAssist and read by getLonLatToAssist.
     */
    private boolean _gpsSignalLost;

    /**
     * Handle to a native geomagnetic-field object created through the MapView; 0 means none is
     * allocated.
     */
    private long _blcgeomag = 0;

    private boolean _computeBearingForThisRoute = false;

    /**
     * Reused output buffer for Mercator x,y from ProjectionUtil.
     */
    private int[] _tmpints = new int[2];

    // Stored to hand over to the user of this class to be able to make
    // turn-by-turn decisions.
    private float _bearingToNextAssistPoint = Float.NaN;

    /**
     * Autopilot payload; it is created on the first fix when the autopilot is enabled, which
     * happens before any send.
     */
    private SendToAutoPilot.AutoPilotInfoStruct _aps = null;

    /**
     * Started lazily on the first forward update; stopped and nulled by cancel.
     */
    private SendToAutoPilot _autoPilot = null;

    // Listeners
    RouteAssistListener _listener;

    private boolean _cancelled;

    /**
     * Set through a cast in the constructor, so only that implementation is accepted.
     */
    RouteAugmentedWithAssistanceImpl _augmentedRoute;

    // RtreeLookupResults struct used as a trasnfer container for all rtree
    // searches.
    private RtreeLookupResults _rtreeresults;

    // Assist cache
    private int _nextAssistPointIndex;

    /**
     * Index of the next assist point in the route's assist POI collection; -1 disables the bearing
     * and ETA updates.
     */
    private int _assistPoiIndex;

    /**
     * Route distance to the next assist point, measured when last recomputed; the remaining
     * distance is this minus the distance covered since. MAX_VALUE after clearing.
     */
    private float _totalDistToNextAssistPoint;

    private float _distCoveredToNextAssistPoint;

    private int _lastSourceVertexIndex;

    private float _lastLon;

    private float _lastLat;

    private boolean _lastLocSet;

    /**
     * Straight-line distance between the current raw fix and the last processed one; it advances
     * the dead-reckoned covered distance.
     */
    private float _distToLastLoc;

    private float _lastKnownLonOnRoute;

    private float _lastKnownLatOnRoute;

    /**
     * Rolling average over the last NUM_SAMPLES_FOR_SPEED_AVERAGE speed samples, seeded with a
     * preference value.
     */
    private Rolling _rollingAverageCalculator;

    // ETA
    private long _timeToEnd;

    /**
     * Time of the last ETA computation. It is kept four intervals in the past after construction
     * or reset so that the next update computes at once.
     */
    private long _lastTimeWhenEtaComputed;

    private static final long UPDATE_ETA_INTERVAL_IN_MILLIS = 10000;

    private static final float MINIMUM_SPEED_TO_UPDATE_ETA = 0.01f;

    /**
     * Buffer of lon, lat, speed and heading that execute passes to getLonLatToAssist.
     */
    private float[] _tmpfloats;

    /**
     * Element 0 receives the GPS-lost flag.
     */
    private boolean[] _boolevents;

    // Single-slot hand-off between setLonLatToAssist and the processing
    // thread running getAssistanceStateBased.

    private float _nextlongitudetoprocess;

    private float _nextlatitudetoprocess;

    private float _nextspeedtoprocess;

    private float _nextheadingtoprocess;

    /**
     * True while the hand-off slot is free; false from a successful set until a get consumes the
     * fix.
     */
    private boolean _latlonEmpty;

    private boolean _autoPilotEnabled;

    private static final float ARRIVAL_RADIUS = 60; // metres

    /**
     * Idle wait in execute when the slot is empty.
     */
    static private long TIME_TO_SLEEP_IF_NOTHING_TO_PROCESS = 1000L;

    /**
     * INIT action; an empty lookup below the miss threshold leaves the state at INIT.
     */
    private void initStateAction(float lon, float lat, boolean gpsdown)
    {
        actionsInInitOrOnRouteState(lon, lat, gpsdown, INIT);
    }

    /**
     * Shared step for INIT and ON_ROUTE; stateToReturnIfNotFound is the state kept on a lookup
     * miss that does not yet count as off route. A hit always ends in ON_ROUTE, whether the travel
     * is forward or backward.
     */
    public void actionsInInitOrOnRouteState(float lon, float lat, boolean gpsdown, int stateToReturnIfNotFound)
    {

        // Losing GPS wipes all history, so tracking restarts from INIT with no snap bias.
        if (gpsdown)
        {
            issueCallback(GPS_SIGNAL_LOST);
            resetAllParams();
            _state = INIT;
        }
        else
        {
            // The miss counter must be updated from this lookup before isDefinitelyOffRoute reads
            // it.
            this._augmentedRoute.findNearestEdge(lon, lat, _rtreeresults);
            updateCacheForLastFewQueries(_rtreeresults);
            if (_rtreeresults.numresults == 0)
            {
                // Example: misses one and two keep the current state, and the third consecutive
                // miss switches to OFF_ROUTE and clears the assist cache.
                if (isDefinitelyOffRoute(lon, lat))
                {
                    issueCallback(TEMPORARILY_OFF_ROUTE);
                    _state = OFF_ROUTE;
                    clearAssistanceCache();
                }
                else
                {
                    // Not yet definitely off route. Retry later.
                    _state = stateToReturnIfNotFound;
                }
            }
            else
            {
                // Snapping uses the preferred edge left by the previous fix;
                // setExpectedEdgeAndNode then moves it forward for the next fix.
                snapToEdge(_rtreeresults);

                setExpectedEdgeAndNode(_rtreeresults, lon, lat);

                printSnappedEdge(_rtreeresults);

                // This check changes the backward counters, so it must run exactly once per
                // snapped fix.
                if (isDefinitelyGoingBackward())
                {
                    _state = ON_ROUTE;

                    // The cache is updated before the callback because the callback reports the
                    // cache's index, remaining distance, ETA and bearing.
                    updateAssistanceCache(lon, lat, true);

                    issueCallback(GOING_BACKWARDS);
                }
                else
                {
                    _state = ON_ROUTE;

                    updateAssistanceCache(lon, lat, false);

                    issueCallback(GOING_FORWARD);
                }

                // Recorded last because the backward check and updateAssistanceCache compare the
                // current snap against the previous one.
                _lastSnapPointLon = _snapPointLon;
                _lastSnapPointLat = _snapPointLat;
                _lastSnapEdge = _snappedEdge;
            }
        }

    }

    public void onRouteStateAction(float lon, float lat, boolean gpsdown)
    {
        actionsInInitOrOnRouteState(lon, lat, gpsdown, ON_ROUTE);
    }

    /**
     * On a hit this only switches to ON_ROUTE; snapping and the callback happen on the next fix.
     * Snap history survives off route, so that fix is compared with the last snap before leaving,
     * and an edge change recomputes the assist point.
     */
    private void offRouteStateAction(float lon, float lat, boolean gpsdown)
    {
        if (gpsdown)
        {
            issueCallback(GPS_SIGNAL_LOST);

            resetAllParams();

            _state = INIT;
        }
        else
        {

            this._augmentedRoute.findNearestEdge(lon, lat, _rtreeresults);

            updateCacheForLastFewQueries(_rtreeresults);

            if (_rtreeresults.numresults == 0)
            {

                _state = OFF_ROUTE;
            }
            else
            {
                // Back on route for the next iteration.
                _state = ON_ROUTE;
            }
        }
    }

    /**
     * Passing a route that is not a RouteAugmentedWithAssistanceImpl fails with
     * ClassCastException. Autopilot and bearing settings are read once here.
     */
    public RouteAssist(RouteAugmentedWithAssistance route, RouteAssistListener callback)
    {
        super();

        this._augmentedRoute = (RouteAugmentedWithAssistanceImpl) route;

        this._computeBearingForThisRoute = this._augmentedRoute.getShowBearingToNextAssistPoint();
        _listener = callback;

        _cancelled = false;

        _rtreeresults = new RtreeLookupResults();

        _nextAssistPointIndex = -1;
        _assistPoiIndex = -1;

        _totalDistToNextAssistPoint = Float.MAX_VALUE;
        _distCoveredToNextAssistPoint = 0.0f;

        _lastSourceVertexIndex = -1;

        _lastLon = Float.NaN;
        _lastLat = Float.NaN;

        _lastLocSet = false;

        _distToLastLoc = 0.0f;

        _lastKnownLonOnRoute = Float.NaN;
        _lastKnownLatOnRoute = Float.NaN;

        TrackStorePreferences trackPrefs = TrackStorePreferences.getInstance();
        float averageSpeedInKmphToInitETA = trackPrefs.getAverageSpeedForInitETA();
        _rollingAverageCalculator = new Rolling(
                NUM_SAMPLES_FOR_SPEED_AVERAGE,
                averageSpeedInKmphToInitETA);

        _timeToEnd = -1;
        // Initialize this to a past value
        // so that the first call computes the ETA immediately.
        _lastTimeWhenEtaComputed = System.currentTimeMillis() - 4
                * UPDATE_ETA_INTERVAL_IN_MILLIS;

        resetAllParams();
        _tmpfloats = new float[4];
        _boolevents = new boolean[1];

        _nextlongitudetoprocess = Float.NaN;
        _nextlatitudetoprocess = Float.NaN;
        _nextspeedtoprocess = Float.NaN;
        _nextheadingtoprocess = Float.NaN;
        _latlonEmpty = true;

        _autoPilotEnabled = trackPrefs.getAutoPilotEnabled();
    }

    /**
     * Pausing silences callbacks only; it also frees the geomagnetic object, which
     * getBearingToNextAssistPoint recreates when next needed.
     */
    public void pauseAssistance(boolean paused)
    {
        this._paused = paused;
        if (paused)
        {
            deallocGeoMagFieldObject();
        }
    }

    private boolean isAssistancePaused()
    {
        return this._paused;
    }

    /**
     * Processes one fix: it first feeds the autopilot and speed average, then filters out
     * duplicates and short moves, then runs the action for the current state, and finally records
     * the fix as the last location.
     */
    public void getAssistanceStateBased(float lon, float lat, float speedinMetresPerSec, boolean gpsdown, float headingTrue)
    {
        // Called before the filters, so the autopilot struct holds the newest raw fix even when
        // that fix is dropped.
        if (_autoPilotEnabled)
        {
            autopilotUpdateCurrentLocation(lon, lat, speedinMetresPerSec, headingTrue);
        }

        // NaN speeds are left out of the average.
        if (!Float.isNaN(speedinMetresPerSec))
        {
            _rollingAverageCalculator.add(speedinMetresPerSec);
        }

        // A lost-GPS report repeats the last fix, so it passes the filters until the state is reset to INIT.
        if (_lastLocSet && (!gpsdown || _state == INIT))
        {
            if (TrackAnalyzerBasic.getTooCloseToLastPoint(_lastLat, _lastLon, lat, lon))
            {
                // Duplicates
                return;
            }

            // Example: a fix 6 away from the last processed fix returns here; a later fix 12 from
            // that same point is processed, with _distToLastLoc at 12.
            _distToLastLoc = (float) Point.distanceLatLong(_lastLat, _lastLon, lat, lon);
            if ((_distToLastLoc < MINIMIM_DIST_FOR_ANALYSIS) && (_state != INIT))
            {

                return;
            }
        }

        // A state value without a case here does nothing, although the fix is still recorded
        // below.
        switch (_state)
        {

        case INIT:

            initStateAction(lon, lat, gpsdown);

            break;

        case ON_ROUTE:

            onRouteStateAction(lon, lat, gpsdown);

            break;

        case OFF_ROUTE:

            offRouteStateAction(lon, lat, gpsdown);

            break;
        }

        // After a GPS-loss reset these lines record the fix again, so later repeats of that fix
        // pass through the duplicate check in INIT.
        _lastLon = lon;
        _lastLat = lat;
        _lastLocSet = true;
    }

    /*
     * Resets the state machine, snapping history, assistance cache and ETA.
     */
    private void resetAllParams()
    {
        _state = INIT;

        _preferredEdge = -1;

        _lastSnapPointLon = Float.NaN;
        _lastSnapPointLat = Float.NaN;
        _lastSnapEdge = -1;

        _snapPointLon = Float.NaN;
        _snapPointLat = Float.NaN;
        _snappedEdge = -1;

        _backwardDistance = 0.0f;
        _backwardCount = 0;

        _lastLon = Float.NaN;
        _lastLat = Float.NaN;
        _lastLocSet = false;

        _distToLastLoc = 0.0f;

        clearAssistanceCache();

        _numConsecutiveOffRoute = 0;

        // ETA
        _timeToEnd = -1;
        _lastTimeWhenEtaComputed = System.currentTimeMillis() - 4
                * UPDATE_ETA_INTERVAL_IN_MILLIS;

        return;
    }

    /**
     * Linear search over the first N entries; returns the index of the first match, or -1.
     */
    private int edgeInList(int id, int[] values, int N)
    {
        int retval = -1;

        for (int i = 0; i < N; i++)
        {
            if (values[i] == id)
            {
                return i;
            }
        }

        return retval;
    }

    // Keeps track of the consecutive number of queries without any result.
    private void updateCacheForLastFewQueries(RtreeLookupResults latestquery)
    {
        if (latestquery.numresults > 0)
        {
            _numConsecutiveOffRoute = 0;
        }
        else
        {
            _numConsecutiveOffRoute++;
        }

        return;
    }

    /**
     * Decided only by the consecutive-miss counter; lon and lat are not used.
     */
    private boolean isDefinitelyOffRoute(float lon, float lat)
    {
        float rval = _numConsecutiveOffRoute;

        return (rval >= MIN_CONSECUTIVE_THRES_FOR_OFFROUTE);
    }

    /**
     * Measures the previous and current snap points against the end vertex of the current edge.
     * Example: 50 before and 60 now means the snap moved away from the vertex, which counts as
     * backward.
     */
    private boolean isCurrentSnapPointMovingBackwards()
    {
        boolean retval = false;

        if (Float.isNaN(_lastSnapPointLon) || Float.isNaN(_lastSnapPointLat))
        {
            // No backwards possible in the first snap
            retval = false;
        }
        else
        {
            float dist2 = _augmentedRoute.distanceToNextVertex(
                    _lastSnapPointLon,
                    _lastSnapPointLat,
                    _snappedEdge);
            float dist1 = _augmentedRoute.distanceToNextVertex(_snapPointLon,
                    _snapPointLat,
                    _snappedEdge);

            retval = (dist1 > dist2);
        }

        return retval;
    }

    /**
     * Example: four consecutive backward snaps 7 apart give a count of 4 and a distance of 28,
     * which passes both thresholds; a single forward snap in between restarts the count.
     */
    private boolean isDefinitelyGoingBackward()
    {
        boolean retval = false;

        // A drop to a lower edge id also counts as backward.
        if ((((_lastSnapEdge != -1) && (_lastSnapEdge > _snappedEdge))
                || isCurrentSnapPointMovingBackwards()))
        {
            _backwardCount++;
            _backwardDistance += (float) Point.distanceLatLong(
                    _lastSnapPointLat,
                    _lastSnapPointLon, _snapPointLat, _snapPointLon);
        }
        else
        {
            _backwardCount = 0;

            _backwardDistance = 0.0f;
        }

        if ((_backwardCount >= N_MIN_BACKWARDCOUNT)
                && (_backwardDistance >= BACKWARD_DISTANCE_THRESHOLD))
        {
            retval = true;
        }

        return retval;
    }

    /**
     * Example: snapped to edge 5 and 30 from its end vertex, the preferred edge becomes the next
     * edge. If the next fix still snaps to 5 and the next edge is 6, the difference of 1 keeps 6
     * so that snapToEdge can switch to it.
     */
    private void setExpectedEdgeAndNode(RtreeLookupResults results, float lon, float lat)
    {
        // Check whether we have completed this edge.

        if ((_preferredEdge != -1) && ((_preferredEdge - _snappedEdge) == 1))
        {
            return;
        }
        else
        {
            _preferredEdge = _snappedEdge;
        }

        float distToNextVertex = _augmentedRoute.distanceToNextVertex(lon, lat, _preferredEdge);

        if (distToNextVertex <= DISTANCE_THRESHOLD_TO_COMPLETE_EDGE)
        {
            _preferredEdge = _augmentedRoute.getNextEdgeId(_preferredEdge);
        }
    }

    /**
     * The lookup's coordinates hold lon/lat pairs, so result i's point is at indices 2i and 2i+1.
     * With history, the order of choice is the preferred edge, then the last snapped edge, then
     * the first result.
     */
    private void snapToEdge(RtreeLookupResults results)
    {

        if (results.numresults == 0)
        {
            throw new IllegalStateException(
                    "Should be called when at least one intersecting edge");
        }

        if (_lastSnapEdge != -1)
        {
            int index = -1;

            int lastsnapedgeindex = -1;
            boolean isPreferredEdgePresent = false;
            boolean isLastSnapEdgePresent = false;

            int numresults = results.numresults;
            // The loop stops at the preferred edge, so it wins whatever its position among the
            // results.
            for (int i = 0; i < numresults; i++)
            {
                if (_preferredEdge == results.edgeids[i])
                {
                    isPreferredEdgePresent = true;
                    index = i;
                    break;
                }
                else if (_lastSnapEdge == results.edgeids[i])
                {
                    isLastSnapEdgePresent = true;
                    lastsnapedgeindex = i;
                }
            }

            if (isPreferredEdgePresent)
            {
                _snappedEdge = results.edgeids[index];
                _snapPointLon = results.coordinates[index * 2];
                _snapPointLat = results.coordinates[index * 2 + 1];
            }
            else if (isLastSnapEdgePresent)
            {
                _snappedEdge = results.edgeids[lastsnapedgeindex];
                _snapPointLon = results.coordinates[lastsnapedgeindex * 2];
                _snapPointLat = results.coordinates[lastsnapedgeindex * 2 + 1];
            }
            else
            {
                // Neither the preferred nor the last snapped edge was found.
                // Pick first one.
                _snappedEdge = results.edgeids[0];
                _snapPointLon = results.coordinates[0];
                _snapPointLat = results.coordinates[1];

            }

        }
        else if (_pickMinimumIdIfNoHistory)
        {
            // Cleared at once, so the minimum-id rule applies to the first snap of this instance
            // only.
            _pickMinimumIdIfNoHistory = false;
            int minval = Integer.MAX_VALUE;
            int index = 0;

            // Edge i joins route vertices i and i+1, so the lowest id is the candidate nearest the
            // route start.
            for (int i = 0; i < results.numresults; i++)
            {
                if (results.edgeids[i] < minval)
                {
                    minval = results.edgeids[i];
                    index = i;
                }
            }

            _snappedEdge = results.edgeids[index];
            _snapPointLon = results.coordinates[index * 2];
            _snapPointLat = results.coordinates[index * 2 + 1];
        }
        else
        {
            // Everything else failed. Pick first one
            _snappedEdge = results.edgeids[0];
            _snapPointLon = results.coordinates[0];
            _snapPointLat = results.coordinates[1];
        }

    }

    /**
     * Logs the chosen edge, every candidate edge id and the preferred edge for each snapped fix.
     */
    private void printSnappedEdge(RtreeLookupResults results)
    {
        int numresults = results.numresults;
        String alledges = "[";
        for (int i = 0; i < numresults; i++)
        {
            alledges += "," + results.edgeids[i];
        }

        alledges += "]";

        Dbg.println("PICKW:" + _snappedEdge + "," + alledges + _preferredEdge);
    }

    /**
     * Allocates only when no handle exists. Without a current MapView the handle stays 0, and the
     * next call tries again.
     */
    private void allocNewGeoMagFieldObject()
    {
        if (_blcgeomag == 0)
        {
            TrackStorePreferences trackPrefs = TrackStorePreferences.getInstance();
            String wmmCoeffsFilePath = trackPrefs.getWmmCoeffsFilePath();
            String geoidHeightsFilePath = trackPrefs.getGeoidHeightsFilePath();
            MapView mapView = (MapView) MGLMapHelper.getCurrentMapView();
            if (mapView != null)
            {
                _blcgeomag = mapView.newBlcGeoMagneticField(
                        wmmCoeffsFilePath,
                        geoidHeightsFilePath);
            }
        }
    }

    /**
     * The handle is released and zeroed only when a MapView is available; otherwise it is kept so
     * a later call can free it.
     */
    private void deallocGeoMagFieldObject()
    {
        if (_blcgeomag != 0)
        {
            MapView mapView = (MapView) MGLMapHelper.getCurrentMapView();
            if (mapView != null)
            {
                mapView.deleteBlcGeoMagneticField(_blcgeomag);
                _blcgeomag = 0;
            }
        }
    }

    /**
     * Returns NaN unless the route enables bearings, an assist POI is known and exists, and the
     * POI collection has a zoom. The current fix is projected to Mercator pixels at that zoom and
     * compared with the POI's stored x,y.
     */
    private float getBearingToNextAssistPoint(float lon, float lat)
    {
        float bearing = Float.NaN;

        if (_computeBearingForThisRoute)
        {
            if (_assistPoiIndex != -1)
            {
                PoiCollection routeAssistPoints = this._augmentedRoute.getRouteAssistPoints();
                Poi poi = routeAssistPoints.elementAt(_assistPoiIndex);

                if (poi != null)
                {
                    int zoom = routeAssistPoints.getZoom();
                    if (zoom != -1)
                    {
                        double mLatitude = lat;
                        double mLongitude = lon;

                        ProjectionUtil.toMercXYCoords(mLatitude, mLongitude, zoom, _tmpints);
                        int x1 = _tmpints[0];
                        int y1 = _tmpints[1];

                        int x2 = poi.getX();
                        int y2 = poi.getY();

                        // Both y values are negated the same way before being passed, y first, to
                        // getCourseFromPosition.
                        y1 = -y1;
                        y2 = -y2;

                        bearing = (float) BearingUtil.getCourseFromPosition(y1, x1, y2, x2);

                        // With magnetic bearing on, the true bearing is adjusted by the
                        // declination at the fix, at altitude 0 and the current time; if no handle
                        // or map exists it stays true.
                        if (TrackStorePreferences.getInstance().getMagneticBearingEnabled())
                        {
                            allocNewGeoMagFieldObject();
                            MapView mapView = (MapView) MGLMapHelper.getCurrentMapView();
                            if (_blcgeomag != 0 && mapView != null)
                            {
                                double magneticdeclination = mapView.declinationForCoordinateAtCurrTime(
                                        mLatitude,
                                        mLongitude,
                                        0,
                                        _blcgeomag);

                                bearing = (float) BearingUtil.magneticHeadingFromTrueHeading(bearing, magneticdeclination);
                            }
                        }
                    }
                }
            }
        }

        return bearing;
    }

    private void updateBearingToNextAssistPoint(float lon, float lat)
    {
        float bearing;
        bearing = getBearingToNextAssistPoint(lon, lat);

        _bearingToNextAssistPoint = bearing;
    }

    /**
     * Runs at most once per UPDATE_ETA_INTERVAL_IN_MILLIS. _timeToEnd stays -1 until the first
     * successful computation.
     */
    private void updateEtaToEnd()
    {
        long currTimeInMillis = System.currentTimeMillis();
        long timeElapsedSinceLastEtaCompute = currTimeInMillis
                - _lastTimeWhenEtaComputed;
        if (timeElapsedSinceLastEtaCompute < UPDATE_ETA_INTERVAL_IN_MILLIS)
        {
            return;
        }

        if (_assistPoiIndex != -1)
        {
            // The route distance from the assist POI to the end, plus what is left to reach that
            // POI. Example: 1200 plus (500 - 200) gives 1500; at an average of 5 the result is
            // 300.
            float distToEnd = _augmentedRoute.getDistanceFromEnd(_assistPoiIndex)
                    + (_totalDistToNextAssistPoint - _distCoveredToNextAssistPoint);

            // Get speed in metres/s.
            float speedInkmph = (float) _rollingAverageCalculator.getAverage();

            // Below the minimum speed the timestamp is not advanced, so the next fix tries again.
            if (speedInkmph >= MINIMUM_SPEED_TO_UPDATE_ETA)
            {
                _timeToEnd = (long) (distToEnd / speedInkmph);
                _lastTimeWhenEtaComputed = currTimeInMillis;
            }
        }
    }

    // Updates the next assist point, the distance to it, the bearing and the
    // ETA.
    private void updateAssistanceCache(float lon, float lat, boolean isGoingBackwards)
    {

        // A missing assist point, or a change of edge, forces a lookup from the route; on the same
        // edge the covered distance is dead-reckoned.
        if (_nextAssistPointIndex == -1)
        {
            setNextAssistPointFromScratch(lon, lat, this._snappedEdge);
        }
        else
        {
            if (_snappedEdge != _lastSnapEdge)
            {
                setNextAssistPointFromScratch(lon, lat, this._snappedEdge);
            }
            else
            {
                if (isGoingBackwards)
                {
                    // Uses the straight-line distance between raw fixes, not along the edge, so
                    // drift builds up until the next recompute.
                    _distCoveredToNextAssistPoint -= _distToLastLoc;
                }
                else
                {
                    _distCoveredToNextAssistPoint += _distToLastLoc;
                }

                float distleft = _totalDistToNextAssistPoint
                        - _distCoveredToNextAssistPoint;

                // Example: a total of 500 with 390 covered leaves 110, which is within 120, so the
                // distance is recomputed; this also moves on to the following assist point once
                // the current one is passed.
                if (distleft <= THRESH_TO_COMPUTE_DIST_FROM_SCRATCH)
                {
                    setNextAssistPointFromScratch(lon, lat, this._snappedEdge);
                }
            }
        }

        updateBearingToNextAssistPoint(lon, lat);

        updateEtaToEnd();

        return;
    }

    /**
     * Leaves snap history and the backward counters untouched.
     */
    private void clearAssistanceCache()
    {
        _nextAssistPointIndex = -1;

        _assistPoiIndex = -1;

        _distCoveredToNextAssistPoint = 0;

        _totalDistToNextAssistPoint = Float.MAX_VALUE;

        _bearingToNextAssistPoint = Float.NaN;

    }

    private boolean getCancelled()
    {
        return _cancelled;
    }

    /**
     * execute sees the flag on its next loop check, which can be up to one sleep later.
     * issueCallback returns early once the flag is set, so the autopilot is not restarted.
     */
    public void cancel()
    {
        _cancelled = true;

        if (_autoPilot != null)
        {
            _autoPilot.stopAutoPilot();
            _autoPilot = null;
        }
    }

    /**
     * Dropped while paused, after cancel, or with no listener. The remaining distance reported is
     * the total minus the covered distance.
     */
    private void issueCallback(int typeOfCallback)
    {
        if (isAssistancePaused())
        {
            return;
        }

        if (getCancelled())
        {
            return;
        }

        if (_listener == null)
        {
            return;
        }

        switch (typeOfCallback)
        {
        case GPS_SIGNAL_LOST:
            _listener.gpsSignalLost();
            break;

        case TEMPORARILY_OFF_ROUTE:
            // Reports the last on-route snap point, which is NaN if nothing has been snapped since
            // the last reset.
            _listener.offRouteUpdate(_lastSnapPointLon, _lastSnapPointLat);
            break;

        case GOING_BACKWARDS:
            _listener.goingBackwardUpdate(this._snappedEdge, _nextAssistPointIndex,
                    _assistPoiIndex, _totalDistToNextAssistPoint - _distCoveredToNextAssistPoint,
                    _timeToEnd, _bearingToNextAssistPoint);
            break;

        case GOING_FORWARD:
            // The autopilot is updated before the listener hears of the forward step.
            if (_autoPilotEnabled)
            {
                sendAutoPilotUpdates();
            }
            _listener.goingForwardUpdate(this._snappedEdge, _nextAssistPointIndex,
                    _assistPoiIndex, _totalDistToNextAssistPoint - _distCoveredToNextAssistPoint,
                    _timeToEnd, _bearingToNextAssistPoint);
            break;
        }

    }

    /**
     * Measures from the current position along edgeId to the cached assist point, so
     * _nextAssistPointIndex must already be set; the covered distance restarts at 0.
     */
    private void setUpDistToNextAssistPointFromScratch(float lon, float lat, int edgeId, int nextVertex)
    {
        _totalDistToNextAssistPoint = _augmentedRoute.distanceToAssistPointIndex(lon, lat, edgeId, _nextAssistPointIndex);
        _distCoveredToNextAssistPoint = 0;
    }

    /**
     * A route edge without a following assist point throws IllegalStateException; the POI index is
     * looked up before that check.
     */
    private void setNextAssistPointFromScratch(float lon, float lat, int id)
    {
        _nextAssistPointIndex = _augmentedRoute.getNextAssistPointIndex(id);
        _assistPoiIndex = _augmentedRoute.getAssistPoiIndex(_nextAssistPointIndex);

        if (_nextAssistPointIndex == -1)
        {
            throw new IllegalStateException(
                    "Every source vertex index must a next assist point.");
        }

        setUpDistToNextAssistPointFromScratch(lon, lat, id, _nextAssistPointIndex);
    }

    /**
     * Producer side. A GPS-down report only sets the flag and returns true. Otherwise the fix is
     * stored only if the slot is free; false means it was dropped because the previous fix was not
     * yet consumed.
     */
    public synchronized boolean setLonLatToAssist(
            float lon, float lat, float speedinMetresPerSec, boolean gpsdown,
            float headingTrue)
    {

        _gpsSignalLost = gpsdown;
        if (gpsdown)
        {
            return true;
        }

        if (_latlonEmpty)
        {
            _nextlongitudetoprocess = lon;
            _nextlatitudetoprocess = lat;
            _nextspeedtoprocess = speedinMetresPerSec;
            _nextheadingtoprocess = headingTrue;
            _latlonEmpty = false;
            return true; // Taken
        }

        return false;
    }

    /**
     * Consumer side. While GPS is lost this returns true with the floats untouched, so the caller
     * reprocesses its previous fix. Otherwise it hands over the waiting fix and frees the slot, or
     * returns false when the slot is empty.
     */
    public synchronized boolean getLonLatToAssist(float[] floatsToFill, boolean[] boolsToFill)
    {
        boolsToFill[0] = _gpsSignalLost;

        if (_gpsSignalLost)
        {
            return true;
        }

        if (_latlonEmpty == false)
        {

            // Get it
            floatsToFill[0] = _nextlongitudetoprocess;
            floatsToFill[1] = _nextlatitudetoprocess;
            floatsToFill[2] = _nextspeedtoprocess;
            floatsToFill[3] = _nextheadingtoprocess;

            _latlonEmpty = true;

            return true;
        }

        return false;
    }

    /**
     * Loops until cancel, processing one waiting fix per pass and sleeping
     * TIME_TO_SLEEP_IF_NOTHING_TO_PROCESS whenever the slot is empty.
     */
    public void execute()
    {
        Dbg.println("STARTING ASSISTANCE");
        while (!_cancelled)
        {
            if (getLonLatToAssist(_tmpfloats, _boolevents))
            {
                float lon = _tmpfloats[0];
                float lat = _tmpfloats[1];
                float speed = _tmpfloats[2];
                float headingtrue = _tmpfloats[3];
                getAssistanceStateBased(lon, lat, speed, _boolevents[0], headingtrue);
                Dbg.println("PROCESS");
            }
            else
            {
                Dbg.println("SLEEP");
                try
                {
                    // An interrupt only cuts the sleep short; the loop exits only through the
                    // cancelled flag.
                    Thread.sleep(TIME_TO_SLEEP_IF_NOTHING_TO_PROCESS);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    public void run()
    {
        execute();
    }

    // AutoPilot impl

    private void autopilotUpdateCurrentLocation(double currLongitude, double currLatitude, double currSpeedMetresPerSecond,
            float currHeadingTrue)
    {
        // Created on first use; getAssistanceStateBased calls this before any send, which ensures
        // _aps exists in autopilotUpdateSnappedEdge.
        if (_aps == null)
        {
            _aps = new SendToAutoPilot.AutoPilotInfoStruct();
        }

        _aps.currLongitude = currLongitude;
        _aps.currLatitude = currLatitude;
        // The heading is stored as given, while the speed is converted from metres per second to
        // knots.
        _aps.currSpeedKnots = UnitUtil.metrespersecondToKnots(currSpeedMetresPerSecond);
        _aps.currHeadingTrue = currHeadingTrue;
    }

    /**
     * Fills the autopilot struct with the snapped edge's endpoints and waypoint ids, the
     * cross-track error and the arrival flag.
     */
    private void autopilotUpdateSnappedEdge()
    {
        if (_snappedEdge == -1)
        {
            return;
        }
        FloatVector longitude = this._augmentedRoute.getLongitudeArray();
        FloatVector latitude = this._augmentedRoute.getLatitudeArray();

        float[] longs = longitude.getRawArray();
        float[] lats = latitude.getRawArray();

        int size = longitude.getSize();

        // Edge i needs vertex i+1, so with 10 vertices the last valid edge is 8; a higher id is
        // logged and skipped.
        if (_snappedEdge > (size - 2))
        {
            Dbg.println("mbgl:Illegal Argument Exception. Snapped edge is out of bounds.\n");
            return;
        }

        double srcLongitude = longs[_snappedEdge];
        double dstLongitude = longs[_snappedEdge + 1];

        double srcLatitude = lats[_snappedEdge];
        double dstLatitude = lats[_snappedEdge + 1];

        // Route-supplied names are indexed by vertex; without them, ids are generated from the
        // vertex index.
        Vector sanitizedWaypointNames = _augmentedRoute.getSanitizedNamesForAutoPilot();
        if (sanitizedWaypointNames != null)
        {
            _aps.sourceWptId = (String) sanitizedWaypointNames.elementAt(_snappedEdge);
            _aps.destWptId = (String) sanitizedWaypointNames.elementAt(_snappedEdge + 1);
        }
        else
        {
            _aps.sourceWptId = FileUtil.sanitizedWptNameForAP(null, _snappedEdge);
            _aps.destWptId = FileUtil.sanitizedWptNameForAP(null, _snappedEdge + 1);
        }
        _aps.destLongitude = dstLongitude;
        _aps.destLatitude = dstLatitude;
        _aps.sourceLongitude = srcLongitude;
        _aps.sourceLatitude = srcLatitude;

        // Cross-track error is the distance from the raw fix to its snap point on the edge,
        // converted to nautical miles to 3 decimal places.
        double crossTrackErrorMetres = MathUtil.distanceLatLongAccurate(_aps.currLatitude, _aps.currLongitude, this._snapPointLat, this._snapPointLon);
        _aps.crossTrackErrorNm = UnitUtil.metresToNauticalMilesForPrecision(crossTrackErrorMetres, 3);

        // Arrival means the remaining distance to the next assist point is within ARRIVAL_RADIUS.
        if ((_totalDistToNextAssistPoint - _distCoveredToNextAssistPoint) <= ARRIVAL_RADIUS)
        {
            _aps.arrived = true;
        }
        else
        {
            _aps.arrived = false;
        }

    }

    /**
     * Starts the autopilot on first use and refreshes the edge data. The info is sent only when a
     * MapView exists, otherwise this update is skipped.
     */
    private void sendAutoPilotUpdates()
    {

        if (_autoPilot == null)
        {
            _autoPilot = new SendToAutoPilot();
            _autoPilot.startAutoPilot();
        }

        autopilotUpdateSnappedEdge();

        Object mapView = MGLMapHelper.getCurrentMapView();
        if (mapView != null)
        {
            _autoPilot.sendAutoPilotInfo(_aps, mapView);
        }
    }

    private void prepareForAssistance()
    {
    }

}
