/*
 * Poly subclass; its array constructor copies interleaved values through setPoints.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

public class Polyline extends Poly {

  public Polyline() {}

  public Polyline( float[] latlonpoints ) {
    setPoints( latlonpoints );
  }
}
