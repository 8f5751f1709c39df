package ie.quamevia.cs.dsg.hermes.gis.geometry;

import ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneNotSupportedException;
import ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneable;

/**
 * Base class for shapes whose boundaries are stored in decimal degrees, lat/lon, and used to determine whether other lat/lon
 * locations are within these shapes.
 */
public abstract class Shape implements Geometry, RimCloneable {
  static final public boolean lineSegmentsIntersect( float x1, float y1, float x2, float y2, float x3,
      float y3, float x4, float y4 ) {
    // The ray:
    float dx = x2 - x1; // deltas...
    float dy = y2 - y1;
    // The line:
    float dx2 = x4 - x3; // deltas...
    float dy2 = y4 - y3;

    // Zero means parallel or collinear segments, which are reported as not intersecting.
    float denom = dx2 * dy - dy2 * dx;
    // Check for parallel lines...
    if( denom == 0.0 ) {
      return false;
    }

    float u_a = ( dx * ( y3 - y1 ) + dy * ( x1 - x3 ) ) / denom;
    float u_b = ( dx2 * ( y1 - y3 ) + dy2 * ( x3 - x1 ) ) / -denom;

    // Both parameters in [0, 1] means the crossing lies on both segments, ends included. Example:
    // (0,0)-(2,2) and (0,2)-(2,0) give denom 8 and u_a = u_b = 0.5.
    return ( u_a >= 0.0 && u_a <= 1.0 && u_b >= 0.0 && u_b <= 1.0 );
  }

  /**
   * Returns the smallest distance between any vertex of the first shape and any vertex of the second one.
   */
  static final public double getMinimumDistance( Shape shape1, Shape shape2 ) {

    float[] s1 = shape1.getPoints();
    float[] s2 = shape2.getPoints();

    // Only vertices are compared, not edges; with no points the start value is returned.
    float min = Integer.MAX_VALUE;

    Point p1s;
    Point p2s;

    for( int i = 0; i < shape1.getNumberPoints(); i++ ) {
      p1s = new Point( s1[i * 2], s1[i * 2 + 1] );
      for( int j = 0; j < shape2.getNumberPoints(); j++ ) {
        p2s = new Point( s2[j * 2], s2[j * 2 + 1] );
        float dist = p1s.distance( p2s );
        min = ( dist < min ) ? dist : min;
      }
    }
    return min;
  }

  public Object rimclone() throws RimCloneNotSupportedException {
    System.out.println( "Cloning not implemented yet" );
    throw new RimCloneNotSupportedException( "Cloning not implemented yet" );
  }

  public Rectangle getBounds() {
    System.out.println( "FATAL : Rectangle.getBounds Should not be called for anything other than Rectangle." );
    // Shapes that do not override this return null.
    return null;
  }

  protected Object[] growArray( Object[] original, int min ) {
    // Adds min slots to the current length rather than growing to min; new slots are null.
    Object[] newSet = new Object[original.length + min];
    System.arraycopy( original, 0, newSet, 0, original.length );
    return newSet;
  }

  protected void updateBounds() {
    System.out.println( "FATAL : Shape.updateBounds Should not be called for anything other than Rectangle." );
  }

  /** Does this or will this shape appear on the screen now */
  public boolean isVisible() {
    return true;
  }

  public void setVisible( boolean vis ) {

  }

}
