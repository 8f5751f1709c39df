/*
 * Mutable latitude and longitude pair; as a GridPosition it converts by returning itself, so no
 * copy is made.
 */
package milator.grid;

/**
 * A WGS84 position in degrees.
 */
public class WGS84Position implements GridPosition {
    public double latitude;
    public double longitude;

    /**
     * Latitude comes first, unlike the longitude-first map calls.
     */
    public WGS84Position(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public WGS84Position getAsWGS84Position() {
        return this;
    }
}
