/*
 * Public fields only, with no checks on the state or the screen values.
 */
package milator.map;

/**
 * A waypoint being placed: state 1 draws its marker at the screen point.
 */
public class PoiCreateInfo {
	public int _state, _xscreen, _yscreen;
}
