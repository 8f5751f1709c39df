/*
 * Turns a stored track entry into a RouteAugmentedWithAssistanceImpl and reports it, or an error
 * message, to an AugmentedRouteLoadListener. Entries that have on-route points are unserialized
 * directly. Other entries, and raw routes that exceed capacity, go through a
 * CancellableUniqueTrackLoader whose allUniqueTracksLoaded callback builds the route from the
 * combined track. Both paths place assist points along the route and cache distances to the end.
 * The outcome is carried in the _err, _errStr and _augmentedRoute fields, which are read once
 * loading returns; cancel only suppresses the listener call.
 */
package milator.routeassist;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.util.Vector;

import milator.pois.PoiCollection;
import milator.storage.CancellableUniqueTrackLoader;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.storage.UniqueTrackLoaderListener;
import milator.tracker.EdgeUniqueTrack;
import milator.util.Cancellable;
import milator.util.MaxCapacityExceededException;

public class RouteAssistForTrackEntry
	implements UniqueTrackLoaderListener, Cancellable, Runnable
{

    public RouteAssistForTrackEntry(TrackStore.TrackEntry trackEntry,
                                    AugmentedRouteLoadListener listener)
    {
        _trackEntry = trackEntry;
        _listener = listener;
        _cancelled = false;

        _err = false;
        _errStr = "";
        _trackToFollow = null;
        _augmentedRoute = null;
    }

    public void cancel()
    {
        _cancelled = true;
    }

    private boolean getCancelled()
    {
        return _cancelled;
    }

    /**
     * Either path leaves its outcome in _augmentedRoute, or in _err and _errStr.
     */
    private void loadAugmentedRoute()
    {
        if (_trackEntry.hasOnRoutePois())
        {
            rawRouteAsAugmented();
        }
        else
        {
            simplifiedRouteAsAugmented();
        }
    }

    private void rawRouteAsAugmented()
    {
        // get the raw route..
        try
        {
            // The raw vertices are copied into a fresh route and indexed before the counts below
            // are compared.
            _augmentedRoute = new RouteAugmentedWithAssistanceImpl();
            _trackEntry.unserializeIntoEditable(_augmentedRoute);

            _augmentedRoute.createIndex();

            int numLonLatPoints = _augmentedRoute.getNumLonLats();
            PoiCollection editableRoutePoints = _augmentedRoute.getRoutePoints();

            // A null point collection counts as -1, so it never matches the vertex count and the
            // equidistant path is taken.
            int numSelfPoints = (editableRoutePoints != null?
                        editableRoutePoints.getSize() : -1);

            if (numSelfPoints != numLonLatPoints)
            {
                // not every vertex is a route point: replace them with
                // equi-distant assist points.
                addEquiDistantOnRoutePois(_augmentedRoute);
            }
            else
            {
                // When every vertex is already a route point, those names are kept and only the
                // extras enabled in preferences are computed.
                TrackStorePreferences prefs =
                        TrackStorePreferences.getInstance();
                if (prefs.getDrawEdgeDistAndDirection())
                {
                    _augmentedRoute.computeEdgeDistanceAndDirectionsIfNecessary();
                }

                if (prefs.getAutoPilotEnabled())
                {
                    _augmentedRoute.addSanitizedAutoPilotNames();
                }
            }

            // Runs on both branches so distance-from-start and distance-to-end lookups work for
            // whichever assist points were chosen.
            _augmentedRoute.setDistanceToEndForEachAssistPoint();
        }
        catch (MaxCapacityExceededException mex)
        {
            // A route too large for the raw path is discarded and rebuilt through the track loader
            // instead of being reported as an error.
            _augmentedRoute = null;
            simplifiedRouteAsAugmented();
        }
        catch (Exception ex)
        {
            _augmentedRoute = null;
            _err = true;
            _errStr = ex.toString();
        }
    }

    private void simplifiedRouteAsAugmented()
    {
        // This object is the loader's listener; the result reaches the fields only through
        // allUniqueTracksLoaded.
        _cut = new CancellableUniqueTrackLoader(null,
                                              this, // listener
                                  "_non_existing_",
                                  false);

        _cut.addTrackEntry(_trackEntry);
        _cut.execute();
    }

    public void allUniqueTracksLoaded(EdgeUniqueTrack combinedTrack,
            boolean error, String errStr)
    {
        // A combined track with zero vertices counts as an error even when the loader reported
        // success; a loader error or a null track passes the loader's own message on.
        _cut = null;
        if (!error &&
                combinedTrack != null)
        {
            if (combinedTrack.getSize() > 0)
            {
                createAugmentedRoute(combinedTrack);
            }
            else
            {
                _err = true;
                _errStr = "This route does not have any *Connected* Route Points/Way Points." +
                        " Please use a valid route for assistance.";
            }
        }
        else
        {
            _err = true;
            _errStr = errStr;
        }
    }

    public void execute()
    {
        try
        {
            // The listener is called with whatever state loadAugmentedRoute left, so on the loader
            // path the callback must already have run when it returns for a route to be reported.
            loadAugmentedRoute();

            if (!getCancelled())
            {
                if (_listener != null)
                {
                    _listener.augmentedRouteLoaded(_err, _errStr, _augmentedRoute);
                }
            }
        }
        catch (Exception ex)
        {
            // Also reached when the listener itself throws, in which case it is invoked again with
            // the error.
            if (!getCancelled())
            {
                if (_listener != null)
                {
                    _err = true;
                    _errStr = ex.toString();
                    _augmentedRoute = null;
                    _listener.augmentedRouteLoaded(_err, _errStr, _augmentedRoute);
                }
            }
        }
    }

    public void run()
    {
        execute();
    }

    /**
     * Replaces the route's points with Start, evenly spread "Marker:n" points and End, each tied
     * to a vertex index. Spacing starts at 500 in the units Point.distanceLatLong returns and is
     * widened so that about 50 markers at most appear. A total of 40000 estimates 81 points, so
     * spacing becomes 40000/50 = 800; a total of 3000 estimates 7 and keeps 500. An empty route
     * sets an error and adds nothing.
     */
    private void addEquiDistantOnRoutePois(RouteAugmentedWithAssistanceImpl augRoute)
    {
        int numPoints = augRoute.getNumLonLats();
        if (numPoints == 0)
        {
            _err=true;
            _errStr = "Empty route";
            return;
        }

        // forget the existing route points and make it equi-distant
        // for the augmented route points.
        augRoute.removeAllOnRoutePois();

        float totalDistance = 0;
        float prevLat = 0;
        float prevLon = 0;

        numPoints = augRoute.getNumLonLats();
        float minDist = 500;

        float[] lons = augRoute.getLongitudeArray().getRawArray();
        float[] lats = augRoute.getLatitudeArray().getRawArray();
        int numPointsMinusOne = numPoints - 1;

        prevLon = lons[0];
        prevLat = lats[0];

        // This first pass only sums segment lengths to choose the spacing.
        for (int i=1; i<numPoints; i++)
        {
            float currLat = lats[i];
            float currLon = lons[i];

            float dist = (float) Point.distanceLatLong(prevLat, prevLon,
                                           currLat, currLon);
            totalDistance += dist;

            prevLat = currLat;
            prevLon = currLon;
        }

        // A route no longer than one spacing gets just Start at vertex 0 and End at the last
        // vertex.
        if (minDist >= totalDistance)
        {
            prevLon = lons[0];
            prevLat = lats[0];
            // put Start and End..
            augRoute.addRouteAssistPoint(prevLon, prevLat, "Start", 0);
            augRoute.addRouteAssistPoint(lons[numPointsMinusOne],
                                         lats[numPointsMinusOne], "End",
                                         numPointsMinusOne);
            return;
        }

        int maxPoints = 50;
        int estimatedPoints = (int) (totalDistance / minDist) + 1;

        if (estimatedPoints > maxPoints)
        {
            minDist = totalDistance/maxPoints;
        }

        float distSoFar = 0;
        int waypointCounter = 0;
        prevLon = lons[0];
        prevLat = lats[0];
        // put Start..
        augRoute.addRouteAssistPoint(prevLon, prevLat, "Start", 0);

        // The last vertex is skipped because End always goes on it after the loop. A marker goes
        // on the first vertex where the distance since the previous marker reaches the spacing,
        // and any overshoot is dropped when distSoFar resets.
        for (int i=1; i<numPointsMinusOne; i++)
        {
            float currLat = lats[i];
            float currLon = lons[i];

            float dist = (float) Point.distanceLatLong(prevLat, prevLon,
                                           currLat, currLon);
            distSoFar += dist;

            if (distSoFar >= minDist)
            {
                augRoute.addRouteAssistPoint(currLon, currLat,
                                      "Marker:" + waypointCounter, i);
                waypointCounter++;
                distSoFar = 0f; // the next point will be measured from here.
            }

            prevLat = currLat;
            prevLon = currLon;
        }

        // put End..
        augRoute.addRouteAssistPoint(lons[numPointsMinusOne],
                                     lats[numPointsMinusOne], "End",
                                     numPointsMinusOne);

        return;

    }

    /**
     * Copies the loader's combined track into a new route, indexes it, and gives it evenly spaced
     * assist points and distances to the end. When the entry has along-route points, they are
     * loaded at the track's zoom.
     */
    private void createAugmentedRoute(EdgeUniqueTrack trackToFollow)
    {
        // first make it read only.. so that we are guaranteed
        // that the vertices etc. aren't changing under us.
        trackToFollow.switchToReadOnly();

        _augmentedRoute = new RouteAugmentedWithAssistanceImpl();
        trackToFollow.addVerticesToEditableRoute(_augmentedRoute);
        _augmentedRoute.createIndex();

        addEquiDistantOnRoutePois(_augmentedRoute);
        _augmentedRoute.setDistanceToEndForEachAssistPoint();

        if (_trackEntry.hasAlongRoutePois())
        {
            try
            {
                PoiCollection alongRouteWayPoints =
                        _trackEntry.loadAlongRoutePois(trackToFollow.getZoom());
                if (alongRouteWayPoints != null)
                {
                    _augmentedRoute.setAlongRouteWayPoints(alongRouteWayPoints);
                }
            }
            catch (Exception ex)
            {
                // forget it.. just don't add it..
                // this data is optional anyway..
            }
        }
    }

    /**
     * Set only while the loader path runs, and cleared in the callback.
     */
    private CancellableUniqueTrackLoader _cut;

    private TrackStore.TrackEntry _trackEntry;
    private AugmentedRouteLoadListener _listener;
    private boolean    _cancelled;

    private boolean     _err;
    private String      _errStr;
    private EdgeUniqueTrack _trackToFollow;

    private RouteAugmentedWithAssistanceImpl _augmentedRoute;

	public void allUniqueTracksLoadedIntoArray(Vector uniqueTracks, 
			boolean error, String errStr)
	{
		// we didn't need it
	}
}
