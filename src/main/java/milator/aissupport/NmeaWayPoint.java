/*
 * Holds a way point reported over NMEA, and compares and hashes instances by longitude, latitude
 * and name.
 */
package milator.aissupport;

/** contains properties about a way point reported over NMEA
 * 
 * 
 */
class NmeaWayPoint
{
	double _longitude ;
	double _latitude;
	String _name ;
	
	NmeaWayPoint(double longitude, double latitude, String name) 
	{
		_longitude = longitude;
		_latitude = latitude;
		_name = name;
		
		// A null name becomes an empty string, so equals and hashCode can use _name without a null
		// check.
		if (_name == null)
		{
			_name = "";
		}
	}
	
	double getLongitude()
	{
		return _longitude;
	}

	double getLatitude()
	{
		return _latitude;
	}
	
	String getName()
	{
		return _name;
	}
	
	public boolean equals(Object other)
	{
		if (other == null)
		{
			return false;
		}
		
		if (!(other instanceof NmeaWayPoint))
		{
			return false;
		}
		
		
		NmeaWayPoint otherWpt = (NmeaWayPoint) other;
			
		if ((_longitude != otherWpt._longitude) ||
			(_latitude != otherWpt._latitude) ||
			(!_name.equals(otherWpt._name)))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * The hash comes from joining the text forms of both coordinates and the name, the same fields
	 * equals compares.
	 */
	public int hashCode()
	{
		/* could be slow */
		return (Double.toString(_longitude) + 
				Double.toString(_latitude) + _name).hashCode(); 
	}
}
