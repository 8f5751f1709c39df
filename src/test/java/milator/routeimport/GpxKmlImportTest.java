/*
 * Checks route import end to end: each test writes GPX or KML text into the app cache folder and
 * runs GpxParser or KmlParser on its path. The result comes back through the imported callback,
 * which stores the error flag and entry list in the two fields. The tests then either load the
 * first segment's track to check points, times and altitudes, or serialize the entry back to GPX
 * and count its route points. One test also reverses an imported track and checks the order and
 * timing of its segments.
 */
package milator.routeimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.storage.DeviceContext;
import milator.storage.TrackStore;
import milator.tracker.GpsPosition;
import milator.tracker.Track;

/** GPX and KML files imported into the route database and written back out as GPX. */
@RunWith(RobolectricTestRunner.class)
public class GpxKmlImportTest {
	/**
	 * Entries handed to the callback by the last parser run; null until a parser reports.
	 */
	private ArrayList<Object> _imported;
	/**
	 * Error flag from the same callback; each test asserts it is false before reading the entries.
	 */
	private boolean _err;

	/**
	 * Gives the device context the Robolectric application, with no UI, before each test and so
	 * before any parsing or storing.
	 */
	@Before
	public void setUp() {
		DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
	}

	private File write(String name, String text) throws Exception {
		// Files go under the application's cache folder; a name reused by a later test overwrites
		// the earlier text.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes("UTF-8"));
		}
		return f;
	}

	/**
	 * Serializes into memory with null as the second argument, which lets the export run to the
	 * end, unlike the Boolean.TRUE call in the first test, and decodes the bytes as UTF-8.
	 */
	private String exportGpx(Object entry) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((TrackStore.TrackEntry) entry).serializeGpx(out, null);
		return out.toString("UTF-8");
	}

	/**
	 * Counts matches by splitting: limit -1 keeps trailing empty pieces so a match at the very end
	 * still counts, e.g. "x<rtepty<rtept" splits into three pieces, giving 2; the part is read as
	 * a regular expression.
	 */
	private static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	/**
	 * Callback handed to the parsers as a method reference; the message is not kept.
	 */
	private void imported(boolean err, String msg, ArrayList<Object> entries) {
		_err = err;
		_imported = entries;
	}

	@Test
	public void gpxTrackWithWayPointsImportsAndExportsAsGpx() throws Exception {
		File gpx = write("harbour.gpx", "<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
				+ "<wpt lat=\"50.10\" lon=\"-4.10\"><name>Buoy</name><ele>3.5</ele></wpt>"
				+ "<trk><name>Harbour run</name><trkseg>"
				+ "<trkpt lat=\"50.000\" lon=\"-4.000\"><time>2024-05-01T10:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"50.001\" lon=\"-4.001\"><name>Pier</name><time>2024-05-01T10:01:00Z</time></trkpt>"
				+ "<trkpt lat=\"50.002\" lon=\"-4.002\"><time>2024-05-01T10:02:00Z</time></trkpt>"
				+ "</trkseg></trk></gpx>");
		new GpxParser(gpx.getPath(), this::imported).run();

		assertFalse(_err);
		assertEquals(1, _imported.size());
		TrackStore.TrackEntry entry = (TrackStore.TrackEntry) _imported.get(0);
		Vector segments = entry.getTrackSegmentEntries();
		Track track = ((TrackStore.TrackStoreEntry) segments.elementAt(0)).loadTrack();
		assertEquals(3, track.getPositionCount());
		// Time offsets run from the first point: 10:02 minus 10:00 is two minutes, 120000 ms.
		assertEquals(120000, track.getEndPosition().getTimeOffset());

		String out = exportGpx(entry);
		// Each track point is written as a route point, so three track points give three; the
		// trkpt name Pier and the separate wpt Buoy with its elevation both survive the export.
		assertEquals(3, count(out, "<rtept"));
		assertTrue(out.contains("Pier"));
		assertTrue(out.contains("Buoy"));
		assertTrue(out.contains("<ele>3.5</ele>"));
		// A cancelled export fails instead of passing off the bare header as a whole file.
		assertThrows(IOException.class, () -> entry.serializeGpx(new ByteArrayOutputStream(), Boolean.TRUE));
	}

	@Test
	public void kmlLineStringImportsAsTrack() throws Exception {
		File kml = write("bay.kml", "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Placemark><name>Bay route</name><LineString><coordinates>"
				+ "-4.0,50.0,0 -4.01,50.01,0 -4.02,50.02,0 -4.03,50.03,0"
				+ "</coordinates></LineString></Placemark></Document></kml>");
		new KmlParser(kml.getPath(), this::imported).run();

		assertFalse(_err);
		assertEquals(1, _imported.size());
		// Coordinates are lon,lat,alt tuples separated by spaces, so four tuples become four route
		// points on export.
		assertEquals(4, count(exportGpx(_imported.get(0)), "<rtept"));
	}

	@Test
	public void gpxTrackPointWithUnreadableCoordinatesIsSkipped() throws Exception {
		File gpx = write("gap.gpx", "<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
				+ "<trk><name>Gap run</name><trkseg>"
				+ "<trkpt lat=\"50.000\" lon=\"-4.000\"></trkpt>"
				+ "<trkpt lat=\"\" lon=\"-4.001\"></trkpt>"
				+ "<trkpt lat=\"50.002\" lon=\"-4.002\"></trkpt>"
				+ "</trkseg></trk></gpx>");
		new GpxParser(gpx.getPath(), this::imported).run();

		assertFalse(_err);
		assertEquals(1, _imported.size());
		// The middle point has a blank lat, so it is dropped without failing the import and only 2
		// of the 3 points are exported.
		assertEquals(2, count(exportGpx(_imported.get(0)), "<rtept"));
	}

	@Test
	public void kmlLineStringKeepsItsAltitudes() throws Exception {
		File kml = write("climb.kml", "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Placemark><name>Climb</name><LineString><coordinates>"
				+ "-4.0,50.0,12 -4.01,50.01,15"
				+ "</coordinates></LineString></Placemark></Document></kml>");
		new KmlParser(kml.getPath(), this::imported).run();

		assertFalse(_err);
		TrackStore.TrackEntry entry = (TrackStore.TrackEntry) _imported.get(0);
		Track track = ((TrackStore.TrackStoreEntry) entry.getTrackSegmentEntries().elementAt(0)).loadTrack();
		// The third value of each tuple becomes the altitude: 12 for the first point, 15 for the
		// end point.
		assertEquals(12f, ((GpsPosition) track.getTrackPointsEnumeration().nextElement())._altitude, 0.01);
		assertEquals(15f, track.getEndPosition()._altitude, 0.01);
	}

	@Test
	public void reversedTrackChainsItsSegmentsByTheirDuration() throws Exception {
		File gpx = write("two_legs.gpx", "<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\"><trk>"
				+ "<trkseg><trkpt lat=\"50.0\" lon=\"-4.0\"><time>2024-05-01T10:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"50.01\" lon=\"-4.0\"><time>2024-05-01T10:01:00Z</time></trkpt></trkseg>"
				+ "<trkseg><trkpt lat=\"50.02\" lon=\"-4.0\"><time>2024-05-01T11:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"50.03\" lon=\"-4.0\"><time>2024-05-01T11:02:00Z</time></trkpt></trkseg></trk></gpx>");
		new GpxParser(gpx.getPath(), this::imported).run();

		// The legs last 1 min (10:00 to 10:01) and 2 min (11:00 to 11:02); reversed, the later leg
		// comes first and starts at 50.03.
		TrackStore.TrackEntry reversed = new TrackEntryReverser().reverseOneTrackEntry((TrackStore.TrackEntry) _imported.get(0));
		Vector segments = reversed.getTrackSegmentEntries();
		Track first = ((TrackStore.TrackStoreEntry) segments.elementAt(0)).loadTrack();
		Track second = ((TrackStore.TrackStoreEntry) segments.elementAt(1)).loadTrack();
		assertEquals(50.03, ((GpsPosition) first.getTrackPointsEnumeration().nextElement()).latitude, 1e-6);
		// The next reversed leg starts 120000 ms after the first, which is the first leg's
		// duration, rather than the hour between the legs' starts in the file.
		assertEquals(120000, second.getStartTime() - first.getStartTime());
	}
}
