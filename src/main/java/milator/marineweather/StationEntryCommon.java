/*
 * Shared base for the station entry types: it stores id, name and coordinates, and at construction
 * projects them through ProjectionUtil at ZOOM_TO_COMPUTE_MERCXY, caching the point so getX and
 * getY are plain field reads.
 */
package milator.marineweather;

import milator.map.CanvasPoint;
import milator.util.ProjectionUtil;

public abstract class StationEntryCommon extends StationEntry
{
	private String _stationid;
	private String _stationname;
	private float _longitude;
	private float _latitude;
	private int _mercx;
	private int _mercy;
	
	public StationEntryCommon(String stationId, String stationName, float longitude, float latitude)
	{
		_stationid = stationId;
		_stationname = stationName;
		_longitude = longitude;
		_latitude = latitude;
		
		// ProjectionUtil takes latitude before longitude, the reverse of this constructor's order.
		CanvasPoint pt = ProjectionUtil.toCanvasPoint(latitude, longitude, StationEntry.ZOOM_TO_COMPUTE_MERCXY);
		_mercx = pt.X;
		_mercy = pt.Y;
	}
	
	public String getStationId()
	{
		return _stationid;
	}
	
	public String getStationName()
	{
		return _stationname;
	}
	
	public float getLongitude()
	{
		return _longitude;
	}

	public float getLatitude()
	{
		return _latitude;
	}
	
	public int getX()
	{
		return _mercx;
	}

	public int getY()
	{
		return _mercy;
	}	
}
