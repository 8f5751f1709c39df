/*
 * Stores a polygon as parallel lists of canvas x and y values projected at zoom 17, plus a
 * centroid that stays -1 until setCentroid is called. The points are parsed from a comma-separated
 * lon, lat string.
 */
package milator.util;

import milator.map.CanvasPoint;

public class Polygon {

	IntVector _mercx, _mercy;
	int _centroidx, _centroidy;

    public static final int ZOOM_TO_COMPUTE_MERCXY_FOR_POLY = 17;
	public Polygon()
	{
		_mercx = new IntVector(5);
		_mercy = new IntVector(5);
		_centroidx = _centroidy = -1;
	}
	
	public IntVector getMercxArray()
	{
		return _mercx;
	}
	
	public IntVector getMercyArray()
	{
		return _mercy;
	}
	
	public int getCentroidX()
	{
		return _centroidx;
	}
	
	public int getCentroidY()
	{
		return _centroidy;
	}
	
	public boolean parseCommaDelimitedLonLats(String commasep_lonlatpairs)
	{
		//pattern is lon, lat, lon, lat ...
		try {
            String coordinates_list[] = StringUtil.split(commasep_lonlatpairs, ",");
            int i = 0;
            int len = coordinates_list.length;
            float lon, lat;
            CanvasPoint cp = null;
            // Reads two tokens per step, longitude then latitude; an odd count or a non-numeric
            // token throws and returns false, but points added before the failure remain.
            while (i < len) {
                lon = Float.parseFloat(coordinates_list[i++]);
                lat = Float.parseFloat(coordinates_list[i++]);
                cp = ProjectionUtil.toCanvasPoint(lat, lon, ZOOM_TO_COMPUTE_MERCXY_FOR_POLY);
                _mercx.addElement(cp.X);
                _mercy.addElement(cp.Y);
            }
           
		} catch (Exception e) {

			return false;
		}
		return true;
	}
	
	public void setCentroid(float centroidlon, float centroidlat)
	{
        CanvasPoint cp = ProjectionUtil.toCanvasPoint(centroidlat, centroidlon,
                                                        ZOOM_TO_COMPUTE_MERCXY_FOR_POLY);
        _centroidx = cp.X;
        _centroidy = cp.Y;
    }

}
