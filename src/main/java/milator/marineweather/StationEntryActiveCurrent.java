/*
 * Station entry whose getType returns 2, the code StationEntry.makeStationEntry maps to this
 * class.
 */
package milator.marineweather;

class StationEntryActiveCurrent extends StationEntryCommon
{
	public StationEntryActiveCurrent(String stationId, String stationName, float longitude, float latitude)
	{
		super(stationId, stationName, longitude, latitude);
	}
	
	public int getType()
	{
		return 2;
	}	
}
