/*
 * Station entry whose getType returns 0, the code StationEntry.makeStationEntry maps to this
 * class.
 */
package milator.marineweather;

class StationEntryHighLowTide extends StationEntryCommon
{
	public StationEntryHighLowTide(String stationId, String stationName, float longitude, float latitude)
	{
		super(stationId, stationName, longitude, latitude);
	}

	public int getType()
	{
		return 0;
	}	
}
