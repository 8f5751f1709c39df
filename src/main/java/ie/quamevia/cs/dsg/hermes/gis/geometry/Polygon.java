/*
 * Poly subclass; its array constructor copies interleaved values through setPoints.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

public class Polygon extends Poly {

  public Polygon() {}

  public Polygon( float[] latlonpoints ) {
    setPoints( latlonpoints );
  }
}
