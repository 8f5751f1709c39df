/*
 * A WGS84 position extended with speed, time offset, horizontal accuracy and altitude. It can be
 * written to and read back from a fixed binary record, and rendered as a GPX track point or route
 * point. serialize, unserialize and unserializeIntoFloatVector all assume one field order, so
 * changing any one of them means changing all three.
 */
package milator.tracker;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import milator.grid.WGS84Position;
import milator.util.DateTimeUtil;
import milator.util.FloatVector;
import milator.util.MathUtil;

public final class GpsPosition extends WGS84Position {
	public static final double 	EarthRadiusInKm = 6371.00072;
	public static final double 	EarthRadiusInMetres = 6.3710072E06;
	// speed in m/s, accuracy in metres, alt in metres
	public int 		_timeOffset;
	public float 	_speed; // metres/sec
	public float    _horizontalAccuracy;
	public float    _altitude;
	private static float CONSTANT_ALTITUDE;
	
	/**
	 * Speed and time offset start at zero, while accuracy and altitude start as NaN; serializeGpx
	 * would write that altitude as the text NaN.
	 */
	public GpsPosition() {
		super(-1d,-1d);
		_speed = 0;
		_timeOffset = 0;
		_horizontalAccuracy = Float.NaN;
		_altitude = Float.NaN;
	}
	
	public GpsPosition(double lon, double lat, float speed, int timeOffset, float ha, float alt) {
		super(lon, lat);
		_speed = speed;
		_timeOffset = timeOffset;
		_horizontalAccuracy = ha;
		_altitude = alt;
	}
	
	/**
	 * Only the two coordinates are compared, exactly, so speed, time and altitude are ignored.
	 * This overloads equals(Object) rather than overriding it, so collections do not use it.
	 */
	public boolean equals(GpsPosition other) {
		return longitude== other.longitude && latitude==other.latitude;
	}
	
	public double getDistanceFromPosition(GpsPosition other)
	{
		return getDistanceFromPosition(other.latitude, other.longitude); 
	}
	public double getDistanceFromPosition(double lat2, double lon2)
	{
		// Both positions are narrowed to float before the call, so precision beyond float is lost
		// in the distance.
		return Point.distanceLatLong((float)latitude, (float)longitude, (float)lat2, (float)lon2);
	}
	
	/**
	 * Each record is 32 bytes: two 8-byte doubles, then a 4-byte float, a 4-byte int and two more
	 * 4-byte floats.
	 */
	public void serialize(DataOutputStream dos) throws IOException {
		dos.writeDouble(longitude);
		dos.writeDouble(latitude);
		dos.writeFloat(_speed);
		dos.writeInt(_timeOffset);
		dos.writeFloat(_horizontalAccuracy);
		dos.writeFloat(_altitude);
	}

	public void unserialize(DataInputStream dis) throws IOException {
		try {
			longitude = dis.readDouble();
			latitude = dis.readDouble();
			_speed = dis.readFloat();
			_timeOffset = dis.readInt();
			_horizontalAccuracy = dis.readFloat();
			_altitude = dis.readFloat();
		} catch(EOFException e) {
			throw new EOFException("Error reading GPS Point: " + e.getMessage());
		}
	}
	
	public void serializeGpx(OutputStream stream, long trackTime, boolean absAltitude, String pointName, boolean isRtePt) throws IOException {
		
		String timeStamp = DateTimeUtil.getUniversalDateStamp(trackTime + _timeOffset);
		
		String pointLatLon, verticalDiv, endDiv;
		if(!isRtePt) {
 			pointLatLon = "<trkpt lat=\"" + MathUtil.formatDouble(latitude) + "\" lon=\"" + MathUtil.formatDouble(longitude) + "\" " ;
 			verticalDiv = "</speed><ele>";
 			endDiv = "</trkpt>\r\n";
		} else {
			pointLatLon = "<rtept lat=\"" + MathUtil.formatDouble(latitude) + "\" lon=\"" + MathUtil.formatDouble(longitude) + "\" " ;
 			verticalDiv = "</speed><ele>";
 			endDiv = "</rtept>\r\n";
		}
		
		// With absAltitude set, the sign is dropped, so an altitude of -12.5 is written as 12.5.
		String altitudeStr = absAltitude ? Float.toString(Math.abs(_altitude)) : Float.toString(_altitude);
		// A "]]>" inside the name would end the CDATA section early, so split it
		String ptName = pointName == null ? "" : "<name><![CDATA[" + pointName.replace("]]>", "]]]]><![CDATA[>") + "]]></name>";  
		
		// The output is one line, for example <trkpt lat="..." lon="..."
		// ><speed>3.5</speed><ele>120.0</ele><time>...</time></trkpt>, with the optional name
		// before the closing tag, ended by CRLF and encoded as UTF-8.
		stream.write((pointLatLon +  "><speed>" + _speed + verticalDiv + altitudeStr + 
				"</ele><time>" + timeStamp + "</time>" +  ptName +  endDiv).getBytes("UTF-8"));
	}
	public float getSpeed() {
		return _speed;
	}
	public int getTimeOffset() {
		return _timeOffset;
	}
	public void setLonLat(double lon, double lat) {
		longitude = lon;
		latitude = lat;
	}
	public void setTimeOffset(int offset) {
		_timeOffset = offset;
	}
	public void setAltitude(float altitude) {
		_altitude = altitude;
	}
	public void setSpeed(float s) {
		_speed = s;
	}
	/**
	 * Convenience function for unserializing into a FloatVector the longitudes and latitudes
	 * @param dis stream to read the point from; the remaining fields are skipped.
	 * @param longitude
	 * @param latitude
	 * @throws IOException
	 */
	public static void unserializeIntoFloatVector(DataInputStream dis, FloatVector longitude, FloatVector latitude) throws IOException {
		// Reads the same 32-byte layout as serialize and keeps only the coordinates, narrowed to
		// float. The four trailing fields are read and discarded so that the stream lands on the
		// start of the next record.
		double lon, lat ; 
		lon = dis.readDouble();
		lat = dis.readDouble();
		longitude.addElement( (float)lon);
		latitude.addElement( (float)lat);
		dis.readFloat();
		dis.readInt();
		dis.readFloat();
		dis.readFloat();
	}

	/**
	 * Returns this object itself, so changes made through the result also change this position.
	 */
	public WGS84Position getWGS84Position() {
		return this;
	}
}
