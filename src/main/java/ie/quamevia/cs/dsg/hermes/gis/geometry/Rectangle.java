/*
 * Keeps an axis-aligned box as four corners in the inherited interleaved array: (minLat,minLon),
 * (maxLat,minLon), (maxLat,maxLon), (minLat,maxLon), as laid out in PLANET. Containment, overlap,
 * center and growth read the min corner at indexes 0-1 and the max corner at 4-5, so they all
 * depend on that order. The box is its own bounds, and updateBounds does nothing when setPoints
 * calls it during construction.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;

/**
 * Axis-aligned latitude/longitude rectangle in decimal degrees.
 */
public class Rectangle extends Polygon {

  /**
   * Built with no points, so npoints is 0 and its first addVertex seeds a box at that point.
   */
  public static final Rectangle EMPTY = new Rectangle();
  public static final Rectangle PLANET = new Rectangle( new float[] {
      -90f, -180f, 90f, -180f, 90f, 180f, -90f, 180f
  } );

  public Rectangle() {}

  public Rectangle( float[] latlonpoints ) {
    super( latlonpoints );
    if( latlonpoints.length > 8 ) {
      MobileGIS.log.error( "Rectangles must be constructed with four points.", this );
    }
    // Reorders the corners when the first one is not the minimum; for example, lats 10 and 0 with
    // lons 20 and 5 become min (0, 5) and max (10, 20). Only corners 0 and 2 are compared.
    if( latlonpoints[0] > latlonpoints[4] || latlonpoints[1] > latlonpoints[5] ) {
      float[] normalizedPoints = new float[8];
      normalizedPoints[0] = Math.min( latlonpoints[0], latlonpoints[4] );
      normalizedPoints[1] = Math.min( latlonpoints[1], latlonpoints[5] );
      normalizedPoints[2] = Math.max( latlonpoints[0], latlonpoints[4] );
      normalizedPoints[7] = Math.max( latlonpoints[1], latlonpoints[5] );
      normalizedPoints[6] = normalizedPoints[0];
      normalizedPoints[3] = normalizedPoints[1];
      normalizedPoints[4] = normalizedPoints[2];
      normalizedPoints[5] = normalizedPoints[7];
      this.latlonpoints = normalizedPoints;
    }
  }

  /**
   * Degenerate box with all four corners at one point.
   */
  public Rectangle( Point vertex ) {
    this( new float[] {
        vertex.lat, vertex.lon, vertex.lat, vertex.lon, vertex.lat, vertex.lon, vertex.lat, vertex.lon
    } );
  }

  public Rectangle( Point v1, Point v2 ) {
    this( new float[] {
        v1.lat, v1.lon, v2.lat, v1.lon, v2.lat, v2.lon, v1.lat, v2.lon
    } );
  }

  public void addVertex( Point p ) {
    // An empty rectangle becomes a zero-size box at the point; after that, each min or max side
    // moves outward and its paired corner index is updated with it.
    if( npoints == 0 ) {
      latlonpoints = new float[] {
          p.lat, p.lon, p.lat, p.lon, p.lat, p.lon, p.lat, p.lon
      };
      npoints = latlonpoints.length / 2;
    }
    else {
      if( latlonpoints[1] > p.lon ) {
        latlonpoints[1] = p.lon;
        latlonpoints[3] = p.lon;
      }
      if( latlonpoints[0] > p.lat ) {
        latlonpoints[0] = p.lat;
        latlonpoints[6] = p.lat;
      }
      if( latlonpoints[5] < p.lon ) {
        latlonpoints[5] = p.lon;
        latlonpoints[7] = p.lon;
      }
      if( latlonpoints[2] < p.lat ) {
        latlonpoints[2] = p.lat;
        latlonpoints[4] = p.lat;
      }
    }
  }

  public final boolean contains( float lat, float lon ) {
    // Inclusive on all four sides, so points on an edge count as inside.
    return ( ( latlonpoints[1] <= lon ) && ( lon <= latlonpoints[5] ) && ( latlonpoints[0] <= lat ) && ( lat <= latlonpoints[4] ) );
  }

  public boolean contains( Shape other ) {
    if( other instanceof Point ) {
      Point p = (Point) other;
      return contains( p.lat, p.lon );
    }
    else {
      return super.contains( other );
    }
  }

  public boolean equals( Object o ) {
    if( o instanceof Rectangle ) {
      Rectangle r = (Rectangle) o;
      for( int i = 0; i < latlonpoints.length; i++ ) {
        if( latlonpoints[i] != r.latlonpoints[i] ) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  public float getArea() {
    // Multiplies the great-circle length of the western edge by that of the northern edge.
    return vertexAt( 0 ).distance( vertexAt( 1 ) ) * vertexAt( 1 ).distance( vertexAt( 2 ) );
  }

  public final Point getCenter() {
    float deltaX = Math.abs( latlonpoints[7] - latlonpoints[1] ) / 2;
    float deltaY = Math.abs( latlonpoints[4] - latlonpoints[0] ) / 2;

    // The min corner plus half of each span; for example, lat 0..10 and lon 20..40 give (5, 30).
    return new Point( latlonpoints[0] + deltaY, latlonpoints[1] + deltaX );
  }

  /**
   * Expects bounding rectangle, so does not loop around a north pole.
   */
  public final boolean intersects( Rectangle bounds ) {
    if( bounds == null ) {
      return false;
    }
    // Closed-interval overlap on both axes, so boxes that only share an edge intersect.
    return ( latlonpoints[4] >= bounds.latlonpoints[0] && latlonpoints[0] <= bounds.latlonpoints[4]
        && latlonpoints[1] <= bounds.latlonpoints[5] && latlonpoints[5] >= bounds.latlonpoints[1] );
  }

  /**
   * Returns a textual description of this polygon.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append( "Rectangle: [4] {" );
    for( int j = 0; j < 8; j += 2 ) {
      result.append( "(" + latlonpoints[j] + ", " + latlonpoints[j + 1] + ") " );
    }
    result.append( "}" );
    return result.toString();
  }

  /**
   * Modifies this Rectangle to include the specified rectangle.
   */
  public final void union( Rectangle rect ) {
    // Uses identity checks, so PLANET, EMPTY and null leave this box unchanged, while other
    // rectangles add their four corners.
    if( rect == Rectangle.PLANET || rect == Rectangle.EMPTY || rect == null ) {
      return;
    }

    for( int i = 0; i < 4; i++ ) {
      addVertex( rect.vertexAt( i ) );
    }
  }

  public Rectangle getBounds() {
    return this;
  }

  public int getNumberPoints() {
    return 4;
  }

  public void updateBounds() {
  }
}
