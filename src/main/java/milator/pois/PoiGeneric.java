/*
 * Holds a point of interest with latitude, longitude, name and icon, plus canvas x/y cached from a
 * projection at one zoom level. It has three output forms. The binary form writes lon, lat and
 * name. The text form is versioned, one field per line, and starts with a field count so readers
 * can skip trailing lines they do not know. The third is a GPX-style wpt element. Subclasses
 * override type, category and altitude and add their fields after the mandatory ones.
 */
package milator.pois;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;

import milator.map.CanvasPoint;
import milator.util.FileUtil;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

class PoiGeneric implements Poi {

	public PoiGeneric(float lat, float lon) {
		_latitude = lat;
		_longitude = lon;
		_name="";
		_icon="";
	}
	public String getName() {
		return _name;
	}
	public void setName(String str) {
		_name = str;
	}
	
	public String getIconName () {
		// Gives an empty string in place of null, so compare can call equals on the result.
		return _icon == null?"":_icon;		
	}
	public void setIconName(String icon) {
		// A null icon keeps the current value, so a missing icon line in the text form leaves the
		// icon unchanged.
		if (icon!=null) {
			this._icon = icon;
		}
	}
	
	public float getLatitude() {
		return _latitude;
	}
	
	public float getAltitude() {
		// NaN means no elevation, which makes writeWayPointString leave out the ele element.
		return Float.NaN;
	}
	
	public void setAltitude(float alt) {
	}
	
	public int getCategory() {
		return -1;  // Generic POI does not have categories
	}
	/**
	 * Longitude comes first here, the reverse of the constructor's order.
	 */
	public void setLonLat(float lon, float lat) {
		_longitude = lon;
		_latitude = lat;
	}
	
	/**
	 * Sets canvas coordinates as given, with no projection; setXY recomputes them from lat/lon.
	 */
	public void setXYDirect(int x, int y) {
		_x = x;
		_y = y;	
	}
	public float getLongitude() {
		return _longitude;
	}
	
	public int getX() {
		return _x;
	}
	
	public int getY() {
		return _y;
	}
	public void setXY(int zoomLevel) {
	    // The cached x/y belong to this zoom level and keep their old values after setLonLat until
	    // setXY runs again.
	    CanvasPoint cp = ProjectionUtil.toCanvasPoint(getLatitude(), getLongitude(), zoomLevel);
		_x = cp.X;
		_y = cp.Y;
	}
	
	/**
	 * The binary layout is float lon, float lat, then name as modified UTF-8; unserialize must
	 * read in the same order, and the icon is not included.
	 */
	public void serialize(DataOutputStream dos) throws IOException {
		dos.writeFloat(_longitude);
		dos.writeFloat(_latitude);
		dos.writeUTF(_name);
	}
	
	public String toString() {
		return "type="+getType()+":name="+getName()+":lat="+getLatitude()+":lon="+getLongitude()+":desc=";
	}
	public void unserialize(DataInputStream dis) throws IOException {
		_longitude = dis.readFloat();
		_latitude = dis.readFloat();
		_name = dis.readUTF();
	}
	public static void writeWayPointString(float lat, float lon, float alt, String name, String icon, OutputStream fos) throws IOException{
		// For example, NaN gives no ele element and 120.5 gives <ele>120.5</ele>.
		String altStr = Float.isNaN(alt)?"":"<ele>"+alt+"</ele>";
		// A null or empty icon leaves out the bicon element; the name and icon are wrapped in
		// CDATA.
		String iconStr = ((icon != null)&&!icon.equals(""))? "<bicon><![CDATA["+icon+"]]></bicon>":"";
		FileUtil.writeStringToOutputStream("<wpt lat=\"" +MathUtil.formatDouble(lat) 
				+"\" lon=\""+MathUtil.formatDouble(lon)+
				"\" >" + "<name><![CDATA[" +
			name + "]]></name>" + iconStr + altStr+" <sym>Circle, Blue</sym></wpt>\r\n", fos);
	}
	public void serializeAsWayPoint(OutputStream fos) throws IOException {
		writeWayPointString(_latitude, _longitude, Float.NaN, _name, _icon, fos);
	}
	
	public int getType() {
		return 0;
	}
	
	
	// Version 0:  lon, lat, name
	// Version 1: Version 1 adds icon.
	public int getNumMandatoryFields(int version) throws IOException {
		if (version == 0) {
			return 3;
		} else if (version == 1) {
			return 4;
		}
		// Any other version fails here, which makes serializeAsText and unserializeFromText fail
		// too.
		throw new IOException("Unknown version for POI"+version);
	}
	
	// Writes the fields common to all POIs, one per line;
	// derived classes append their own fields after these
	public void serializeMandatoryFieldsAsText(PrintStream ps, int version) throws IOException {
		ps.println(_longitude);
		ps.println(_latitude);
		ps.println(_name);
		if (version >= 1) {
			ps.println(_icon);
		}
	}
	
	public void serializeAsText(PrintStream ps, int version) throws IOException {
		// For version 1 this writes 4, then the lon, lat, name and icon lines.
		ps.println(getNumMandatoryFields(version));
		serializeMandatoryFieldsAsText(ps, version);
	}
	
	public void unserializeMandatoryFieldsFromText(LineNumberReader lnr, int version) throws IOException {
		try {
			// readLine returns null at end of input, which parseFloat rejects; any failure is
			// rethrown as IOException carrying the original text.
			_longitude = Float.parseFloat(lnr.readLine());
			_latitude = Float.parseFloat(lnr.readLine());
			_name = lnr.readLine();
			if (version >= 1) {
				setIconName(lnr.readLine());
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
	public void unserializeFromText(LineNumberReader lnr, int version) throws IOException {
		try {
			// The first line holds the number of field lines that follow
			int numfields = Integer.parseInt(lnr.readLine());
			unserializeMandatoryFieldsFromText(lnr, version);
			// Skip any extra lines that this class does not know about
			int extra = numfields - getNumMandatoryFields(version);
			for (int i=0; i< extra; i++) {
				lnr.readLine();
			}
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}
	public boolean compare(Poi rhs) {
		// Returns false at the first differing field; floats are compared exactly, with no
		// tolerance.
		boolean cmp = false;
		// Check type
		if (getType() != rhs.getType()) return cmp;
		// Check category
		if (getCategory() != rhs.getCategory()) return cmp;
		// Check lat/long/x/y
		if (getLongitude() != rhs.getLongitude()) return cmp;
		if (getLatitude() != rhs.getLatitude()) return cmp;
		if (getX() != rhs.getX()) return cmp;
		if (getY() != rhs.getY()) return cmp;
		if (!getName().equals(rhs.getName())) return cmp;
		if (!getIconName().equals(rhs.getIconName())) return cmp;
		return true;
	}
	public boolean equals(Object rhs) {
		return this.compare((Poi) rhs);
	}
	
	/**
	 * Uses only the name, which matches equals, since equal POIs have equal names.
	 */
	public int hashCode() {
		return _name.hashCode();
	}
		
	/**
	 * Canvas coordinates stay 0 until setXY or setXYDirect sets them.
	 */
	private int _x;
	private int _y;
	// latitude and longitudes
	private float _latitude;
	private float _longitude;
	private String _name;
	private String _icon;
}
