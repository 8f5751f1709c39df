/*
 * Represents a two-point segment as four interleaved latitude/longitude floats held by the Poly
 * base. It tests the segment for crossings with other lines, polygon edges or shape edges through
 * Shape.lineSegmentsIntersect, returning as soon as one edge pair crosses.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;

public class Line extends Polyline {
  public Line( float[] latlong ) {
    super( latlong );
    // Extra points are only logged, and every value is still kept by the superclass.
    if( latlong.length > 4 ) {
      MobileGIS.log.error( "Lines must be constructed with two points.", this );
    }
  }

  public Line( Point p1, Point p2 ) {
    super( new float[] {
        p1.lat, p1.lon, p2.lat, p2.lon
    } );
  }

  public boolean intersects( Line line2 ) {
    // Both segments are passed in longitude, latitude order, so the test runs consistently in
    // lon/lat space.
    return lineSegmentsIntersect( latlonpoints[1], latlonpoints[0], latlonpoints[3], latlonpoints[2],
        line2.latlonpoints[1], line2.latlonpoints[0], line2.latlonpoints[3], line2.latlonpoints[2] );
  }

  public boolean intersects( Polygon polygon ) {
    int i0 = 0;

    // Tests edges between consecutive vertices, with i0 trailing i1 by one pair; for example,
    // three vertices give edges 0-1 and 1-2, and no last-to-first edge.
    for( int i1 = 1; i1 < polygon.npoints; i1++ ) {
      int i2 = i1 * 2;

      if( lineSegmentsIntersect( polygon.latlonpoints[i0], polygon.latlonpoints[i0 + 1],
          polygon.latlonpoints[i0 + 2], polygon.latlonpoints[i0 + 3], latlonpoints[0], latlonpoints[1],
          latlonpoints[2], latlonpoints[3] ) ) {
        return true;
      }
      i0 = i2;
    }
    return false;
  }

  public boolean intersects( Shape shape ) {
    float[] points = shape.getPoints();
    if( points.length == 2 ) {
      return contains( points[0], points[1] );
    }
    else {
      // More than 1 point in shape; check for lineSegmentsIntersect
      int i0 = 0;

      for( int i1 = 1; i1 < shape.getNumberPoints(); i1++ ) {
        int i2 = i1 * 2;

        if( lineSegmentsIntersect( points[i0], points[i0 + 1], points[i0 + 2], points[i0 + 3],
            latlonpoints[0], latlonpoints[1], latlonpoints[2], latlonpoints[3] ) ) {
          return true;
        }
        i0 = i2;
      }
      return false;
    }
  }

  @Override
  public String toString() {
    return "Line [" + vertexAt( 0 ) + ", " + vertexAt( 1 ) + "]";
  }

}
