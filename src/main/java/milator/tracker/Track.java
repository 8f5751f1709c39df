/*
 * Holds a recorded GPS track as an ordered list of positions whose time offsets are milliseconds
 * from a start time, and converts it between forms. The binary form is a header (version, start,
 * end) followed by each position, read back until end of stream. GPX output comes in pieces that
 * callers join in order: header, track start, points, track end, footer. Static helpers copy raw
 * coordinate vectors to and from the binary form and build unique and edge-unique tracks from
 * every point in order.
 */
package milator.tracker;

import android.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.storage.AppType;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.IntVector;
import milator.util.MaxCapacityExceededException;

public class Track {

	public int getPositionCount() {
		return trackPoints.size();
	}

	public boolean getEmpty() {
		return trackPoints.size() == 0;
	}

	public Enumeration getTrackPointsEnumeration() {
		return trackPoints.elements();
	}

	public GpsPosition getPosition(int i) throws ArrayIndexOutOfBoundsException {
		return (GpsPosition) trackPoints.elementAt(i);
	}

	public GpsPosition getStartPosition() {
		if (trackPoints == null || trackPoints.size() == 0)
			return null;
		GpsPosition pos = null;
		try {
			pos = (GpsPosition) trackPoints.firstElement();
		}
		catch (NoSuchElementException n) {
		}
		return pos;
	}

	public GpsPosition getEndPosition() {
		if (trackPoints == null || trackPoints.size() == 0)
			return null;
		GpsPosition pos = null;
		try {
			pos = (GpsPosition) trackPoints.lastElement();
		}
		catch (NoSuchElementException n) {}
		return pos;
	}

	public String getName() {
		return name;
	}

	public void setName(String n) {
		name = n;
	}

	/**
	 * The first point fixes _startTime at its time and gets offset 0; each later point stores its
	 * time minus that start, e.g. start 1000 and a fix at 4500 give 3500. When
	 * AppType.isPlaybook() is true, the wall clock replaces the fix time.
	 */
	public void addCurrentPosition(Location locationInfo) {
		double longitude = locationInfo.getLongitude();
		double latitude = locationInfo.getLatitude();
		float hAccuracy = locationInfo.getAccuracy();
		float altitude = 0;
		if (locationInfo.hasAltitude()) {
			altitude = (float)locationInfo.getAltitude();
		}
		float speed = 0;
		if (locationInfo.hasSpeed()) {
			speed = locationInfo.getSpeed();
		}
		long locTime = 0;
		if (AppType.isPlaybook()) {
			locTime = System.currentTimeMillis();
		}
		else {
			locTime = locationInfo.getTime();
		}
		GpsPosition pos;
		if (trackPoints.size() > 0) {
			pos = new GpsPosition(latitude, longitude, speed, (int) (locTime-_startTime), hAccuracy, altitude);
		}
		else {
			_startTime = locTime;
			pos = new GpsPosition(latitude, longitude, speed, 0, hAccuracy, altitude);
		}
		addPosition(pos);
	}

	public void addPosition(GpsPosition pos) {
		trackPoints.addElement(pos);
	}

	/**
	 * While a recording is in progress the points are kept and only a console message is printed.
	 */
	public void clear() {
		if (!_trackInProgress)
			trackPoints.removeAllElements();
		else
			System.out.println("WONT CLEAR TRACK IN PROGRESS");
	}

	/**
	 * The header is an int and two longs, 20 bytes; skipTrackHeader and unserializeTrackHeader
	 * must read the same fields in the same order.
	 */
	private static void serializeAsTrackHeader(DataOutputStream os, int version, long startTime, long endTime) throws IOException {
		os.writeInt(version);
		os.writeLong(startTime);
		os.writeLong(endTime);
	}

	private void serializeTrackHeader(DataOutputStream os) throws IOException {
		// The end time written is the moment of saving, not the time of the last point.
		serializeAsTrackHeader(os, CURRENT_VERSION, _startTime, System.currentTimeMillis());
	}

	private static void skipTrackHeader(DataInputStream is) throws IOException {
		is.readInt();
		is.readLong();
		is.readLong();
	}

	/**
	 * Positions read after this header have offsets relative to its start time, so the track's own
	 * start is overwritten with it.
	 */
	public TrackHeader unserializeTrackHeader(DataInputStream is) throws IOException {
		int version = is.readInt();
		long startTime = is.readLong();
		long endTime = is.readLong();
		// Make sure this is in sync
		_startTime = startTime;
		return new TrackHeader(startTime, endTime, version);
	}

	public class TrackHeader {

		public TrackHeader(long startTime, long endTime, int version) {
			_startTime = startTime;
			_endTime = endTime;
			_version = version;
		}

		public long getStartTime() {
			return _startTime;
		}

		public long getDuration() {
			return _endTime - _startTime;
		}

		public int getVersion() {
			return _version;
		}

		public void setStartTime(long st) {
			_startTime = st;
		}

		private long _startTime;
		private long _endTime;
		private int _version;
	}

	public void serialize(DataOutputStream os) throws IOException {
		serializeTrackHeader(os);
		int siz = trackPoints.size();
		for (int i = 0; i < siz; i++) ((GpsPosition) trackPoints.elementAt(i)).serialize(os);
	}

	/**
	 * Replaces any current points with those read after the header; EOF is the normal end of the
	 * list, while any other failure surfaces as IOException.
	 */
	public void unserialize(DataInputStream is) throws IOException {
		_header = unserializeTrackHeader(is);
		trackPoints = new Vector();
		try {
			for(;;) {
				GpsPosition pos = new GpsPosition();
				pos.unserialize(is);
				addPosition(pos);
			}
		}
		catch(EOFException e1) {
			trackPoints.trimToSize();
		}
		catch(Exception e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * seqId numbers this track's first point and rises by one per point. It is looked up by binary
	 * search in poiTrackIndices, which must be sorted, and a hit at index k names the point after
	 * pois element k. E.g. seqId 10 and indices {3, 12}: the third point has seqId 12, found at 1.
	 * Lookup failures leave a point unnamed.
	 */
	public void serializeGpx(OutputStream os, int seqId, IntVector poiTrackIndices, PoiCollection pois, boolean isUniqueTrack) throws IOException {
		int siz = trackPoints.size();
		for (int i = 0; i < siz; i++) {
			String id = null;
			if (poiTrackIndices != null && pois != null) {
				try {
					int index = poiTrackIndices.findIndexByBinarySearch(seqId);
					if (index != -1) {
						Poi poi = pois.elementAt(index);
						if (poi != null) {
							id = poi.getName();
						}
					}
				}
				catch(Exception ex) {}

			}
			((GpsPosition) trackPoints.elementAt(i)).serializeGpx(os, _startTime, false, id, isUniqueTrack);
			seqId++;
		}
	}

	public void serializeGpx(OutputStream os, int seqId, IntVector poiTrackIndices, PoiCollection pois) throws IOException {
		serializeGpx(os, seqId, poiTrackIndices, pois, false);
	}

	/**
	 * A header loaded by unserialize wins; otherwise a new one is built on each call with the
	 * current time as its end.
	 */
	public TrackHeader getTrackHeader() {
		if (_header != null)
			return _header;
		return new TrackHeader(_startTime, System.currentTimeMillis(), CURRENT_VERSION);
	}

	public static UniqueTrack getUniqueTrack(Track track, int accuracy) {
		UniqueTrack uniqueTrack = new UniqueTrack(accuracy);
		Enumeration en = track.getTrackPointsEnumeration();
		while (en.hasMoreElements()) {
			GpsPosition pos = (GpsPosition)en.nextElement();
			uniqueTrack.addPosition(pos);
		}
		return uniqueTrack;
	}

	/**
	 * The creator needs init before any point and finish after the last, before its result is
	 * taken.
	 */
	public static EdgeUniqueTrack getEdgeUniqueTrack(Track track, boolean ignoreZeroEdges, int accuracy) {
		EdgeUniqueTrack.EdgeUniqueTrackCreater creater = new EdgeUniqueTrack.EdgeUniqueTrackCreater();
		creater.init(ignoreZeroEdges, accuracy);
		Enumeration en = track.getTrackPointsEnumeration();
		while (en.hasMoreElements()) {
			GpsPosition pos = (GpsPosition)en.nextElement();
			creater.addPosition(pos);
		}
		creater.finish();
		return creater.getEdgeUniqueTrack();
	}

	public static void addGpxHeader(OutputStream os) throws IOException {
		String gpxHeader1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\""
				+ COMPANY_NAME + "\">\r\n";
		os.write(gpxHeader1.getBytes("UTF-8"));
	}

	/**
	 * isUniqueTrack writes a route element instead of a track with one segment; addGpxTrackEnd
	 * must get the same flag so the closing tags match.
	 */
	public static void addGpxTrackStart(OutputStream os, String trackName, boolean isUniqueTrack) throws IOException {
		// A "]]>" inside the name would end the CDATA section early, so split it across two sections
		String safeName = (trackName == null) ? null : trackName.replace("]]>", "]]]]><![CDATA[>");
		if (!isUniqueTrack) {
			String header1 =  "<trk>\r\n" + "<name><![CDATA[" + safeName + "]]></name>" + "<trkseg>\r\n";
			os.write(header1.getBytes("UTF-8"));
		}
		else {
			String routeStart = "<rte>\r\n" + "<name><![CDATA[" + safeName + "]]></name>\r\n";
			os.write(routeStart.getBytes("UTF-8"));
		}
	}

	public static void addGpxTrackEnd(OutputStream os, boolean isUniqueTrack) throws IOException {
		if (!isUniqueTrack)
			os.write("</trkseg>\r\n</trk>\r\n".getBytes("UTF-8"));
		else
			os.write("\r\n</rte>\r\n".getBytes("UTF-8"));
	}

	public static void addGpxFooter(OutputStream os) throws IOException {
		os.write("</gpx>\r\n".getBytes("UTF-8"));
	}

	public static void addGpxUuid(OutputStream os, String uuid) throws IOException {
		if (uuid != null && !uuid.equals("")) {
			String s = "<uuid>" + uuid  + "</uuid>\r\n";
			FileUtil.writeStringToOutputStream(s, os);
		}
	}

	void setTrackInProgress(boolean b) {
		_trackInProgress = b;		
	}

	public boolean getTrackInProgress() {
		return _trackInProgress;
	}

	/**
	 * Without a loaded header, getTrackHeader returns a throwaway object, so only _startTime
	 * changes; with one, both are updated so getStartTime reports the new value.
	 */
	public void setStartTime(long t) {
		_startTime = t;
		getTrackHeader().setStartTime(t);
	}

	public long getStartTime() {
		return getTrackHeader().getStartTime();
	}

	/**
	 * Writes indices startIndex through min(endIndex, last index of lons), inclusive, after a
	 * header stamped now, giving each point offset index times 1000 ms. E.g. startIndex 2,
	 * endIndex 10 and 6 points write indices 2 to 5 with offsets 2000 to 5000.
	 */
	public static void serializeAsTrack(DataOutputStream os, FloatVector lons, FloatVector lats, int startIndex, int endIndex) throws IOException {
		serializeAsTrackHeader(os, CURRENT_VERSION, System.currentTimeMillis(), System.currentTimeMillis());
		int siz = Math.min(endIndex, lons.getSize()-1);
		GpsPosition gpsPosition = new GpsPosition();
		for (int i = startIndex; i <= siz; i++) {
			float lon = lons.elementAt(i);
			float lat = lats.elementAt(i);
			gpsPosition.latitude = (double)lat;
			gpsPosition.longitude = (double)lon;
			gpsPosition._speed = 0;
			gpsPosition._timeOffset = i*1000;
			gpsPosition._horizontalAccuracy = 0;
			gpsPosition._altitude = 0;
			gpsPosition.serialize(os);
		}
	}

	/**
	 * Appends to lons and lats, counting from their existing size, until end of stream.
	 */
	public static void unserializeIntoFloatVector(DataInputStream is, FloatVector lons, FloatVector lats, int max) throws IOException, MaxCapacityExceededException {
		skipTrackHeader(is);
		try {
			int count = lons.getSize();
			do {
				GpsPosition.unserializeIntoFloatVector(is, lons, lats);
			} while (++count <= max);
			throw new MaxCapacityExceededException("This file has more points than " + max);
		}
		catch(EOFException e1) {
		}
		catch(MaxCapacityExceededException me) {
			throw me;
		}
		catch(IOException ioe) {
			throw ioe;
		}
		catch(Exception e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Swaps points pairwise from both ends inward along with their time offsets, so coordinates
	 * run backwards while offsets keep their ascending order by slot. E.g. A(0), B(5), C(9)
	 * becomes C(0), B(5), A(9).
	 */
	public void reverse() {
		Vector v = trackPoints;
		int n = v.size() - 1;
		for(int i = 0 ; i < n ; i++, n--) {
			GpsPosition pos1 = (GpsPosition)v.elementAt(i);
			int index1 = pos1.getTimeOffset();
			GpsPosition pos2 = (GpsPosition)v.elementAt(n);
			int index2 = pos2.getTimeOffset();
			pos1.setTimeOffset(index2);
			pos2.setTimeOffset(index1);
			v.setElementAt(pos2, i);
			v.setElementAt(pos1, n);
		}
	}

	private Vector trackPoints = new Vector();
	/**
	 * This defaults to construction time until the first recorded point or a loaded header
	 * replaces it.
	 */
	private long _startTime = System.currentTimeMillis();
	private String name = "";
	/**
	 * Set only by unserialize; null for a track built in memory.
	 */
	private TrackHeader _header = null;
	private boolean _trackInProgress = false;

	static private String COMPANY_NAME = "Example Software";
	static private int CURRENT_VERSION = 1;

	private static final String XML_HEADER =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

}
