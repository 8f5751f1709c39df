/*
 * Declares the contract for a single point of interest: latitude, longitude and altitude, integer
 * X/Y coordinates, name, category and icon name. It also covers binary, text and way-point
 * serialization. The version constants name POI file formats, with LATEST_POI_FILE_VERSION equal
 * to CUSTOM_ICON_FOR_POI_VERSION. The type constants separate plain, altitude-carrying and
 * categorized POIs.
 */
package milator.pois;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;

public interface Poi 
{
    public static final int INITIAL_RELEASE_POI_VERSION = 0 ;
    public static final int CUSTOM_ICON_FOR_POI_VERSION = 1 ;
    public static final int LATEST_POI_FILE_VERSION = 1;
    
    public static final int GENERIC=0;
    public static final int GENERIC_WITH_ALTITUDE=1;

    public static final int GENERIC_WITH_CATEGORY=2;
    
    public static final String GENERIC_STR="0";
    public static final String GENERIC_WITH_ALTITUDE_STR ="^%$_alt";

    public int getType();
    public float getLatitude();
    public float getLongitude();
	public float getAltitude();
	
    public String getName();
    public int getCategory();
    public String getIconName();
    public void setName(String s);
    public void setIconName(String iconname);
    public void setAltitude(float alt);

    public void serialize(DataOutputStream os) throws IOException;
    public void unserialize(DataInputStream is) throws IOException;
    
    public int  getX();
    public int  getY();

    public void setLonLat(float longitude, float latitude);
    
    public void setXY(int xy);

    public void setXYDirect(int x, int y);
    
    @Override
    public boolean equals(Object o);
    
    @Override
    public int  hashCode();

    public void serializeAsWayPoint(OutputStream os) throws IOException ;
    
    /**
     * formatVersion tells the text layout which of the file-format versions above to follow, and
     * unserializeFromText takes the same value.
     */
    public void serializeAsText(PrintStream os, int formatVersion)
		throws IOException;

    public void unserializeFromText(LineNumberReader is, int formatVersion) 
		throws IOException ;
    
    public boolean compare(Poi p2);
}
