package ie.quamevia.cs.dsg.hermes.gis.geometry;

/**
 * Contains common methods and attributes for the {@link Polygon} and {@link Polyline} classes.
 */
public abstract class Poly extends Shape {
  private static final float BIG_VALUE = 3.4028234E35f;

  public float[]       latlonpoints;
  protected int            npoints;

  public Poly() {
    this( 0 );
  }

  /**
   * npoints here is only an initial capacity (10 points when not positive); the field counts
   * points actually held and starts at 0.
   */
  public Poly( int npoints ) {
    if( npoints <= 0 ) {
      npoints = 10;
    }
    latlonpoints = new float[npoints * 2];
    this.npoints = 0;
  }

  /**
   * Checks whether this polygon contains the specified point.
   */
  public boolean contains( float lat, float lon ) {
    // Cheap bounding-box rejection before the crossing count.
    if( getBounds().contains( lat, lon ) == false ) {
      return false;
    }
    else {
      int count = evaluateCrossings( lon, lat, false, BIG_VALUE );
      // Even-odd rule: an odd number of edge crossings means the point is inside.
      return ( count & 0x1 ) != 0;
    }
  }

  /**
   * Checks whether this Poly contains the specified shape.
   * 
   * @param shape
   *          the LatLonShape being tested for intersections
   * @return a boolean indicating whether or not this Poly contains the specified shape.
   */

  public boolean contains( Shape shape ) {

    // A single-point shape supplies its [lat, lon] pair directly.
    if( shape.getNumberPoints() == 1 ) {
      return contains( shape.getPoints()[0], shape.getPoints()[1] );
    }

    else {
      // Quick rejection: two corners of the other shape's bounds must lie inside first.
      if( contains( shape.getBounds().latlonpoints[0], shape.getBounds().latlonpoints[1] ) == false
          || contains( shape.getBounds().latlonpoints[6], shape.getBounds().latlonpoints[7] ) == false ) {
        return false;
      }
      else {
        // More than 1 point in shape; check each point using contains
        for( int i = 0; i < shape.getNumberPoints(); i++ ) {
          // Then every vertex must be inside; edges between vertices are not tested.
          if( contains( shape.getPoints()[i * 2], shape.getPoints()[ ( i * 2 ) + 1] ) == false ) {
            return false;
          }
        }
        return true;
      }
    }
  }

  /**
   * Tests whether two Polys contain the same locations.
   * 
   * @param objectToCompare
   *          LatLonShape
   * @return boolean true if all locations are the same.
   */
  public boolean equals( Object objectToCompare ) {
    boolean result = false;
    if( objectToCompare instanceof Poly ) {
      Poly compareTo = (Poly) objectToCompare;
      // Point counts must match, then each stored value must match exactly, with no tolerance.
      if( compareTo.getNumberPoints() == getNumberPoints() ) {
        for( int i = 0; i < latlonpoints.length; i++ ) {
          float l1 = latlonpoints[i];
          float l2 = compareTo.getPoints()[i];
          if( l1 != l2 ) {
            return false;
          }
        }
        result = true;
      }
    }
    return result;
  }

  private final int evaluateCrossings( float x, float y, boolean type, float magical_limit ) {
    /*
     * Counts how often the ray from the test point to magical_limit crosses the edges of this poly. Each pair of consecutive vertices,
     * shifted by the test point, is tested for a line segment intersection with that ray. The type flag selects which coordinate
     * arrays are paired with which offset.
     */

    float[] yvals;
    float[] xvals;
    float curx;
    float cury;
    float prevx;
    float prevy;
    float fix_penta;
    int index;

    if( type ) {
      xvals = getLatitudes();
      yvals = getLongitudes();
      // Shifting by the test point puts it at the origin, so the ray runs along the positive x
      // axis to magical_limit.
      fix_penta = x;
      x = y;
    }
    else {
      yvals = getLatitudes(); /* returns a brand new latitudes array */
      xvals = getLongitudes(); /* returns a brand new longitudes array */
      fix_penta = y;
    }

    prevx = xvals[0] - x;
    prevy = yvals[0] - fix_penta;

    int crossings = 0;

    for( index = 1; index < npoints; index++ ) {
      curx = xvals[index] - x;
      cury = yvals[index] - fix_penta;

      // A vertex lying exactly on the ray's line is nudged just below it, so an edge touching
      // there is counted once rather than by both neighbouring edges.
      if( prevy == 0 ) {
        prevy -= 0.0000001;
      }

      if( cury == 0 ) {
        cury -= 0.0000001;

      }

      // Only test the segment when the ray's line lies between both end points
      if( cury * prevy < 0 ) {
        // The ray starts just right of the origin so edges passing through the test point itself
        // are not counted.
        if( lineSegmentsIntersect( prevx, prevy, curx, cury, 0.0000001f, 0, magical_limit, 0 ) ) {
          crossings++;
        }
      }
      // Recomputed from the arrays so the nudge applied to cury does not carry into the next edge.
      prevx = xvals[index] - x;
      prevy = yvals[index] - fix_penta;
    }

    // closing edge from the last vertex back to the first one
    curx = xvals[0] - x;
    cury = yvals[0] - fix_penta;

    if( prevy == 0 ) {
      prevy -= 0.0000001;
    }

    if( cury == 0 ) {
      cury -= 0.0000001;
    }

    if( cury * prevy < 0 ) {
      if( lineSegmentsIntersect( prevx, prevy, curx, cury, 0.0000001f, 0, magical_limit, 0 ) ) {
        crossings++;
      }
    }

    return crossings;
  }

  /**
   * Returns the area of this polygon or polyline.
   */
  public float getArea() {
    return getArea( false );
  }

  /**
   * Returns the area of this polygon or polyline. If isSigned is true, then the calculation will retain the sign.
   */
  private float getArea( boolean isSigned ) {
    float result = 0;
    for( int p = 0; p < npoints; p++ ) {
      // q goes to 0 if p goes to npoints, but stays at p+1 otherwise.
      int q = ( p + 1 ) % npoints;
      result = result + latlonpoints[p * 2 + 1]
          * latlonpoints[q * 2] - latlonpoints[p * 2]
          * latlonpoints[q * 2 + 1];
    }
    // Shoelace-style sum, halved; the sign depends on vertex winding, so the unsigned form returns
    // its magnitude. Units are square degrees.
    result = result / 2;
    if( isSigned ) {
      return result;
    }
    else {
      return ( result < 0 ? -result : result );
    }
  }

  public Point getCenter() {
    return getBounds().getCenter();
  }

  /**
   * Returns a new array of the latitudes in this polygon.
   */
  private float[] getLatitudes() {
    float[] result = new float[npoints];
    int i = 0;
    int j = 0;
    while( j < npoints ) {
      result[j] = latlonpoints[i];
      j++;
      i += 2;
    }
    return result;
  }

  public float[] getLatLonPoints() {
    // Returns the backing array, not a copy; it may be longer than 2 * npoints.
    return latlonpoints;
  }

  /**
   * Returns a new array of the longitudes in this polygon.
   */
  private float[] getLongitudes() {
    float[] result = new float[npoints];
    int i = 0;
    int j = 0;
    while( j < npoints ) {
      result[j] = latlonpoints[i + 1];
      j++;
      i += 2;
    }
    return result;
  }

  /**
   * Returns the number of points in this polygon.
   */
  public int getNumberPoints() {
    return npoints;
  }

  /**
   * Returns the array of points associated with this polygon.
   * 
   * @return float[] of interleaved latitude/longitude values.
   */
  public float[] getPoints() {
    return latlonpoints;
  }

  private void growVector( int min ) {
    // Doubles the capacity, or grows to min if doubling is not enough; only the 2 * npoints used
    // values are copied.
    int sz = latlonpoints.length * 2;
    if( sz < min ) {
      sz = min;
    }
    float[] newSet = new float[sz];
    System.arraycopy( latlonpoints, 0, newSet, 0, npoints * 2 );
    latlonpoints = newSet;
  }

  /**
   * Convenience method for setting the points which make up this polyline, when the points belong to a <code>float[]</code> array.
   * 
   * @param points
   *          an array of points to copy.
   */
  public void setPoints( float[] points ) {
    // Copies the input, so later changes to the caller's array do not affect this shape.
    latlonpoints = new float[points.length];
    System.arraycopy( points, 0, latlonpoints, 0, points.length );
    // An odd trailing value is copied but not counted as a point.
    npoints = points.length / 2;
    updateBounds();
  }

  /**
   * Returns a textual description of this polygon.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append( "Poly: [" + npoints + "] {" );
    int i = 0;
    int j = 0;
    while( j < npoints ) {
      result.append( "(" + latlonpoints[i] + ", " + latlonpoints[i + 1] + ") " );
      j++;
      i += 2;
    }
    result.append( "}" );
    return result.toString();
  }

  public Point vertexAt( int index ) {
    // Vertex index is converted to the float offset of its latitude in the interleaved array.
    index *= 2;
    return new Point( latlonpoints[index], latlonpoints[index + 1] );
  }
}
