/*
 * Replays a stored track through RouteAssist as if the route were being followed, and logs what
 * RouteAssist reports back. execute hands the track entry to RouteAssistForTrackEntry with this
 * object as load listener. If augmentedRouteLoaded reports success, a RouteAssist is built on the
 * augmented route with this object as its listener. The track is then fed to it point by point,
 * first in stored order and then reversed. The listener methods print the direction, segment and
 * point indices, path heading and the name of the matched route point.
 */
package milator.routeassist;

import java.util.Enumeration;
import java.util.Vector;

import milator.pois.Poi;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.CollectionUtil;
import milator.util.Dbg;

public class TestRouteAssistance 
	implements AugmentedRouteLoadListener,
		RouteAssistListener
{
	private TrackStore.TrackEntry _trackEntry;
	private boolean _cancelled;
	private boolean _err;
	private String _errStr;
	private RouteAssist _routeAssist;
	private RouteAugmentedWithAssistance _augmentedRoute;
	
	public TestRouteAssistance(TrackStore.TrackEntry trackEntry)
	{
		_trackEntry = trackEntry;
		_cancelled = false;
		_err = false;
		_errStr = "";
		_routeAssist = null;
		_augmentedRoute = null;
	}
	
	//
	// AugmentedRouteLoadListener Implementation
	//
	public void augmentedRouteLoaded(
			boolean err,
			String errStr, 
			RouteAugmentedWithAssistance augmentedRoute)
	{
		// On a load error nothing is replayed; only the error text is logged.
		if (err)
		{
			Dbg.println("Error creating agmented route:" + errStr);
			return;
		}
		testAugmentedRoute(augmentedRoute);
	}
	
	// iterate through all points on the route track
	// as if being followed.
	private void testAugmentedRoute(RouteAugmentedWithAssistance augmentedRoute)
	{
		_routeAssist = new RouteAssist(augmentedRoute, this);
		// Must be assigned before either run starts, because updateIssued reads it to turn a
		// poiIndex into a name.
		_augmentedRoute = augmentedRoute;
		// Both runs share one RouteAssist instance and this listener, and the forward run always
		// goes first.
		runRouteAssistInTestMode(false);
		runRouteAssistInTestMode(true);
	}
	
	private void runRouteAssistInTestMode(boolean reverseRun)
	{
		try
		{
			// START and END timestamps bracket each run so their difference gives the run's
			// duration in milliseconds.
			Dbg.println((reverseRun ? " REVERSE " : " REGULAR ") + "START:" + System.currentTimeMillis());
			// iterate over all the segments & points in them
			Vector segEntriesVec = _trackEntry.getTrackSegmentEntries();
			if (reverseRun)
			{
				CollectionUtil.reverse(segEntriesVec);
			}
			Enumeration segEntriesEnum = segEntriesVec.elements();
			while (segEntriesEnum.hasMoreElements())
			{
				// load the next segment.
				TrackStore.TrackStoreEntry currentSegmentEntry = (TrackStore.TrackStoreEntry)segEntriesEnum.nextElement();
				Track track = currentSegmentEntry.loadTrack();
				// Reversing the points in each segment, together with the reversed segment order,
				// replays the whole route from its last point back to its first.
				if (reverseRun)
					track.reverse();
				
				// feed all the track points to the route assist.
				Enumeration points = track.getTrackPointsEnumeration();
				while (points.hasMoreElements())
				{
					GpsPosition pos = (GpsPosition)points.nextElement();
					
					float speed = pos._speed;
					float latitude = (float)pos.latitude;
					float longitude = (float)pos.longitude;
					_routeAssist.getAssistanceStateBased(longitude, latitude, speed, 
							false, Float.NaN);
						}
			}	// while (segEntriesEnum.hasMoreElements())
			Dbg.println("END:" + System.currentTimeMillis());
		}	// try
		catch (Exception e)
		{
		}
	}
	
	//
	// RouteAssistListener implementation
	//

	public void goingForwardUpdate(int segIndex, int pointIndex, int poiIndex,  
			float curHeading, long timestamp, float sensorHeading)
	{
		updateIssued(segIndex, pointIndex, poiIndex, curHeading, true, sensorHeading);
	}
	
	public void goingBackwardUpdate(int segIndex, int pointIndex, int poiIndex,  
			float curHeading, long timestamp, float sensorHeading)
	{
		updateIssued(segIndex, pointIndex, poiIndex, curHeading, false, sensorHeading);
	}

	public void offRouteUpdate(float longitude, float latitude)
	{
		Dbg.println("OFF_ROUTE:lastloc=(" + longitude + "," + latitude + ")");
	}
	
	public void gpsSignalLost()
	{
		Dbg.println("GPS_SIGNAL_LOST");
	}
	
	public void updateIssued(int segIndex, int pointIndex, int poiIndex,  float pathHeading,
			boolean forward, float sensorHeading)
	{
		String direction = forward ? "GOING_FORWARD" : "GOING_BACKWARDS";
		
		// poiIndex indexes the augmented route's assist points, the same route this RouteAssist
		// was built on.
		Poi poi = _augmentedRoute.getRouteAssistPoints().elementAt(poiIndex);
		String poiName = null;
		if (poi != null)
		{
			poiName = poi.getName();
		}
		else
		{
			poiName = "FATAL:POI not found";
		}
		// A NaN sensor heading gives the short line; otherwise the heading is appended as a
		// bearing from TrackStorePreferences.
		if (Float.isNaN(sensorHeading))
			Dbg.println(direction + ":" + segIndex + " : " + pointIndex + " : " + pathHeading + " m " + poiName);
		else
		{
			Dbg.println(direction + ":" + segIndex + " : " + pointIndex + " : " + pathHeading + " m " + poiName + "," 
					+ TrackStorePreferences.getInstance().getBearing(sensorHeading));
		}
	}
	
	// 1. Read the route track and create augmented route
	// 2. Iterate over all the segments of the route track
	public void execute()
	{
		// execute only starts the load; the replay runs from the augmentedRouteLoaded callback.
		RouteAssistForTrackEntry routeAssist = new 
		RouteAssistForTrackEntry(_trackEntry, this);
		routeAssist.execute();
	}
}
