/*
 * Callback for route assistance updates on each fix: lost signal, being off the route, or moving
 * backward or forward along a route segment.
 */
package milator.routeassist;

/**
 * Told by RouteAssist, once per fix, where the user stands on the route.
 */
public interface RouteAssistListener {
	public void gpsSignalLost();
	public void offRouteUpdate(float distanceLeft, float bearingDiff);
	/**
	 * The backward and forward updates carry the same fields, so the direction of travel is told
	 * only by which method is called.
	 */
	public void goingBackwardUpdate(int routeSegmentIndex, int nearestIndex, int targetPoiIndex,
			float distanceLeft, long secsLeft, float interpolatedBearing);
	public void goingForwardUpdate(int routeSegmentIndex, int nearestIndex, int targetPoiIndex,
			float distanceLeft, long secsLeft, float interpolatedBearing);
}
