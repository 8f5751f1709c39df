/*
 * Keeps one shared station Vector, created lazily by getInstance, so the list screen can store its
 * stations before starting the map activity; it holds a reference, not a copy.
 */
package milator.view;

import java.util.Vector;

public class StationsToShowOnMap
{
	private static StationsToShowOnMap _singleton = null;
	private Vector _stationV = null;
	private StationsToShowOnMap() {}
	
	public static StationsToShowOnMap getInstance() {
		if(_singleton == null) {
			_singleton = new StationsToShowOnMap();
		}
		return _singleton;
	}
	
	public Vector getStationV() { return _stationV; }
	public void setStationV(Vector stationV) { _stationV = stationV; }
}
