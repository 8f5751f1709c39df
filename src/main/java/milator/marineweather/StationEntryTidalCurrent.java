/*
 * Station entry whose getType returns 1, the code StationEntry.makeStationEntry maps to this
 * class.
 */
package milator.marineweather;

class StationEntryTidalCurrent extends StationEntryCommon
{
	public StationEntryTidalCurrent(String stationId, String stationName, float longitude, float latitude)
	{
		super(stationId, stationName, longitude, latitude);
	}

	public int getType()
	{
		return 1;
	}	
}
