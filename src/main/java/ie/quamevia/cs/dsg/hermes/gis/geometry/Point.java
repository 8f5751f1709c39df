/*
 * Holds a latitude/longitude location in degrees, with lazily cached radian values that feed the
 * great-circle azimuth and distance calculations. Setters reset the caches to 0 so that the next
 * radian getter recomputes them. Equality and containment compare coordinates within a small
 * degree tolerance.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.math.GreatCircle;
import ie.quamevia.cs.dsg.hermes.gis.math.MoreMath;
import ie.quamevia.cs.dsg.hermes.gis.projection.model.WorldModel;
import ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneable;

/**
 * Simple object that represents a latitude/longitude location in decimal degrees.
 */
public class Point extends Shape implements RimCloneable {
  public float lat   = 0;
  public float lon   = 0;

  protected int    radius = DEFAULT_RADIUS;

  /**
   * These are cached radians, where 0 means not yet computed, so a coordinate of exactly 0 is
   * recomputed on every call.
   */
  protected transient float radLat = 0.0f;
  protected transient float radLon = 0.0f;

  protected static float    epsilon                = 0.01f;

  public static final float    EQUIVALENT_TOLERANCE   = 0.00001f;

  public static final int DEFAULT_RADIUS = 5;

  /**
   * Takes longitude first, unlike the float constructor; both pass lat, lon to setLatLon without
   * normalizing.
   */
  public Point( double lon, double lat ) {
    setLatLon( (float) lat, (float) lon );
  }

  public Point( float lat, float lon ) {
    setLatLon( lat, lon );
  }

  /**
   * Copies the radian caches too, while radius falls back to DEFAULT_RADIUS.
   */
  public Point( Point copy ) {
    lat = copy.lat;
    lon = copy.lon;
    radLat = copy.radLat;
    radLon = copy.radLon;
  }

  public float azimuth( Point copy ) {
    float azimuth = GreatCircle.spherical_azimuth( getLatitudeRad(), getLongitudeRad(), copy
        .getLatitudeRad(), copy.getLongitudeRad() );

    float degrees = azimuth * (180f / new Double( Math.PI ).floatValue());
    // Maps the signed degree result into [0, 360); for example, -90 becomes 270.
    return (degrees + 360) % 360;
  }

  public Object clone() throws CloneNotSupportedException {
    System.out.println( "Cloning not implemented yet" );
    throw new CloneNotSupportedException( "Cloning not implemented yet" );
  }

  public boolean contains( float lat, float lon ) {
    return equals( new Point( lat, lon ) );
  }

  public float distance( Point to ) {
    // The central angle in radians times circumference / 2π is the arc length, in the units
    // WorldModel uses for the circumference.
    return (float) ( (float) GreatCircle.spherical_distance( getLatitudeRad(), getLongitudeRad(), to
        .getLatitudeRad(), to.getLongitudeRad() ) * WorldModel.getPlanetEquatorialCircumference() / ( 2 * Math.PI ) );
  }

  /* Approximate distance in meters, scaling the longitude difference by the cosine of the first latitude. */
  public static double distanceLatLong( float a_lat1, float a_lon1, float a_lat2, float a_lon2 ) {
	double lon1 = a_lon1;
	double lat1 = a_lat1;
	double lon2 = a_lon2;
	double lat2 = a_lat2;
	// At 111195.18 m per degree of latitude and lat1 = 60, the longitude scale is cos(60°) = 0.5,
	// about 55597.6 m per degree.
	double meterPerDegreeLat = 111195.18;
	double meterPerDegreeLong = 111195.18 * Math.cos(0.0174532925 * Math.abs(lat1));
    lon1 = lon1 - lon2;
    lon1 = lon1 * meterPerDegreeLong;
    lat1 = lat1 - lat2;
    lat1 = lat1 * meterPerDegreeLat;
    return Math.sqrt(lon1*lon1 + lat1*lat1);
  }

  public boolean equals( Object o ) {
    boolean eq;

    if( o instanceof Point ) {
      Point p = (Point) o;
      // Both coordinates must lie within 0.00001 degrees of each other, and contains() relies on
      // this.
      if( MoreMath.approximately_equal( lat, p.lat, EQUIVALENT_TOLERANCE )
          && MoreMath.approximately_equal( lon, p.lon, EQUIVALENT_TOLERANCE ) ) {
        eq = true;
      }
      else {
        eq = false;
      }
    }
    else {
      eq = false;
    }

    return eq;
  }

  public float getLatitude() {
    return lat;
  }

  public float getLatitudeRad() {
    if( radLat == 0.0f )
      radLat = MoreMath.degToRad( lat );
    return radLat;
  }

  public float getLongitude() {
    return lon;
  }

  public float getLongitudeRad() {
    if( radLon == 0.0f )
      radLon = MoreMath.degToRad( lon );
    return radLon;
  }

  /**
   * Returns a new two-element array in the same interleaved layout Poly uses for one vertex.
   */
  public float[] getPoints() {
    return new float[] {
        lat, lon
    };
  }

  public boolean intersects( double lat1, double lon1, double lat2, double lon2 ) {
    MobileGIS.log.error( "LatLonPoint.intersects() not implemented", this );
    return false;
  }

  public void setLatitude( float lat ) {
    // Unlike setLatLon, the single-axis setters normalize or wrap their value before resetting the
    // cache.
    this.lat = MoreMath.normalizeLatitude( lat );
    radLat = 0.0f;
  }

  public void setLatLon( float lat, float lon ) {
    this.lat = lat;
    this.lon = lon;
    radLat = 0.0f;
    radLon = 0.0f;
  }

  public void setLongitude( float lon ) {
    this.lon = MoreMath.wrapLongitude( lon );
    radLon = 0.0f;
  }

  public String toString() {
    return "LatLonPoint[lat=" + lat + ",lon=" + lon + "]";
  }

  public float getArea() {
    return 0;
  }

  public int getNumberPoints() {
    return 1;
  }

  public Point getCenter() {
    return this;
  }

  public double getPerimeter() {
    return 0;
  }

}
