package milator.tracker;

/**
 * Receives the route-assistance lines and the user's location from RouteAssistanceService.
 */
public interface RouteAssistUIListener {
	/**
	 * targetIdx is -1 before the route is joined; secsToEnd is -1 when unknown and
	 * Integer.MIN_VALUE once the destination is reached.
	 */
	public void currentAssistanceInfo(int targetIdx, String topLine, String bottomLine, long secsToEnd);
	public void currentUserLocation(float lon, float lat, float speed);
}
