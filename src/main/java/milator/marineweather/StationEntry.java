package milator.marineweather;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;

/**
 * A station is stored as a fixed group of lines: id, name, longitude, latitude, then blank lines
 * up to the lines-per-entry count.
 */
public abstract class StationEntry
{
	// zoom level at which the x, y coords are computed
	public static final int ZOOM_TO_COMPUTE_MERCXY = 20;
	
	public static final int NUM_LINES_PER_STATION_ENTRY=5;
	private static final short KEY_INDEX=0;
	private static final short VALUE_INDEX=1;
	
	private static final short LONGITUDE_INDEX=2;
	private static final short LATITUDE_INDEX=3;	
	
	public abstract String getStationId();
	public abstract String getStationName();
	public abstract float getLongitude();
	public abstract float getLatitude();
	public abstract int getType();
	
	// x,y are the coordinates with respect to the zoom level 
	// at which the coord system is (0,0) to (2^ZOOM - 1, 2^ZOOM -1)
	public abstract int getX();
	public abstract int getY();

	// read from a file, from the current position on of a file as opened by
	// the reader
	public static StationEntry parseLineRecord(LineNumberReader reader, int linesToBeParsed, int countryCode) throws IOException
	{
		// Only a missing first line throws EOFException, which marks the end of the table. Bad or
		// missing coordinates, including null lines, give a null entry. All of the record's lines
		// are still consumed, so the next record stays aligned.
		String longitudeStr = "", latitudeStr = "", stationId ="", stationName = "";
		boolean setLongitudeAndLatitude = false;
		float longitude = 0.0f, latitude = 0.0f;
		
		for (int i = 0; i < linesToBeParsed; i++)
		{
			if (i == 0)
			{
				// line id
				String line;
				if ((line = reader.readLine())==null)
					throw new EOFException("EOF stream reached.");
				
				stationId = line;
			}
			else if (i == 1)
			{
				// line station name
				stationName = reader.readLine();
			}
			else if (i == 2)
			{
				// line longitude
				longitudeStr = reader.readLine();
			}
			else if (i == 3)
			{
				// line latitude
				latitudeStr = reader.readLine();
			}
			else
			{
				// skip the blank lines
				reader.readLine();			
			}
		}
		
		try
		{
			longitude = Float.parseFloat(longitudeStr);
			latitude = Float.parseFloat(latitudeStr);
			setLongitudeAndLatitude = true;
		}
		catch (Exception e)
		{
			
		}
		
		if (setLongitudeAndLatitude)
		{
			return StationEntry.makeStationEntry(stationId, stationName, longitude, latitude,countryCode);
		}
		return null;		
	}

	public void writeLineRecord(PrintStream writeStream, int linesToBeParsedPerEntry) throws IOException
	{
		writeStream.println(getStationId());
		writeStream.println(this.getStationName());
		writeStream.println(this.getLongitude());
		writeStream.println(this.getLatitude());
		
		// Padding keeps written records readable with the same count. For example, 5 lines per
		// entry writes one blank line. A count of 4 or less adds no padding.
		if ((linesToBeParsedPerEntry - 4)> 0)
		{
			for (int i=0; i< (linesToBeParsedPerEntry - 4); i++)
			{
				writeStream.println(""); // put one blank line
			}
		}
	}	

	// two entries are equal when their station ids match
	public boolean equals(Object obj)
	{
		 // A null station id on this entry throws NullPointerException.
		 if (!(obj instanceof StationEntry))
		 {
			 return false;
		 }
		 else
		 {
			 StationEntry se2 = (StationEntry)obj;
			 String key1 = getStationId();
			 String key2 = se2.getStationId();
			 return key1.equals(key2);
		 } 
	}
	
	public static StationEntry makeStationEntry(String key, String stationName, float longitude, float latitude, int type)
	{
		StationEntry retVal = null;
		// Type 0 is a high/low tide station, 1 a tidal current station and 2 an active current
		// station. Any other type returns null.
		if (type==0)
			retVal = new StationEntryHighLowTide(key, stationName, longitude,latitude);
		else if (type==1)
			retVal = new StationEntryTidalCurrent(key, stationName, longitude,latitude);
		else if (type==2)
			retVal = new StationEntryActiveCurrent(key, stationName, longitude,latitude);
					
		return retVal;
	}
	
}
