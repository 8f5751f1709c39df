/*
 * Lets code accept positions from any grid and convert them to WGS84.
 */
package milator.grid;

/**
 * A position on some grid that can be given as WGS84 latitude and longitude.
 */
public interface GridPosition {
    WGS84Position getAsWGS84Position();
}
