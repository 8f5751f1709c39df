/*
 * One-method callback that reports success or failure with a message, and the assisted route when
 * the build succeeded.
 */
package milator.routeassist;

/**
 * Receives the route that RouteAssistForTrackEntry built for assistance.
 */
public interface AugmentedRouteLoadListener {
	public void augmentedRouteLoaded(boolean err, String errMsg, RouteAugmentedWithAssistance route);
}
