/*
 * Declares an ordered, index-addressed collection of POIs with a string key and a creation zoom.
 * The database jobs and the search use it to add, rename, remove and scan entries by index, to
 * create entries through makePoi, and to write them out as text or as way points.
 */
package milator.pois;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

public interface PoiCollection {

	public void addPoi(Poi poi);
	
	public Enumeration getPois();
	public int getSize();
	public String getKey();
	public void setKey(String keyStr);
	//zoom at which a coll is created
	public void setZoom(int z);
	public int getZoom();
	public void sort();
	public int findStartsWith(String query);
	public Poi elementAt(int index);
	public void removeElementAt(int index);
	public void removeAll();
	public void reverse();
	public void insertPoiAt(Poi p, int index);
	public int findPoiIndex(int startIndex, Poi poiToFind);
    public void serializeAsText(PrintStream os) throws IOException;
	public void serializeAsText(PrintStream os, int imgWidth)
		throws IOException;
	public void serializeAsWayPoint(OutputStream os, String nameTag, String descTag) 
		throws IOException ;
	public void serializeAsWayPointSansGpxHeaderFooter(OutputStream os) 
			throws IOException ;
	
	public void unserializeFromText(LineNumberReader is) 
		throws IOException ;
	
    public boolean compare(PoiCollection pc);
	public Poi makePoi(float latitude, float longitude, 
    		float altitude, int type, int category);
	/**
	 * Turns a category id into display text; the search lowercases this text for matching and
	 * ignores a null or empty result.
	 */
	public String getTypeString(Poi p, short catId);

}
