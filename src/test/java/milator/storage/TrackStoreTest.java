/*
 * Builds tracks in memory, saves them with TrackStore.startTrack followed by saveTrackNew, and
 * runs CancellableTrackAnalysisBasic over them through analyse. analyse's callback stores the
 * result Vector and error flag in fields. The first test also finds the saved entry again among
 * the first day's tracks by URL and checks getPaceAsSpeed. The second test checks that fixes less
 * than a metre apart still add up to a distance.
 */
package milator.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.analyzersimple.CancellableTrackAnalysisBasic;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.Pair;

/** A recorded track saved the way TrackManager saves it, found in the track list and analysed. */
@RunWith(RobolectricTestRunner.class)
public class TrackStoreTest {
	private Vector _analysed;
	private boolean _err;

	@Test
	public void savedTrackIsListedAndAnalysed() throws Exception {
		DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
		TrackStore store = TrackStore.getInstance();
		TrackStore.TrackEntry entry = store.startTrack("some_map_key", "Some map");

		Track track = new Track();
		track.setStartTime(System.currentTimeMillis());
		for (int i = 0; i < 4; i++) {
			// 0.001 degrees of latitude apart, 10 s apart, 2, 4, 6 and 8 m/s
			track.addPosition(new GpsPosition(50.0 + i * 0.001, -4.0, 2f * (i + 1), i * 10000, 5f, 10f * i));
		}
		store.saveTrackNew(track, "some_map_key", entry, true, -1);

		Vector days = store.getDayEntries("");
		TrackStore.TrackEntry listed = null;
		for (Object t : ((TrackStore.DayEntry) days.elementAt(0)).getTrackEntries()) {
			// Entries are matched by URL because the listing returns its own TrackEntry objects.
			if (((TrackStore.TrackEntry) t).getURL().equals(entry.getURL())) {
				listed = (TrackStore.TrackEntry) t;
			}
		}
		assertNotNull(listed);

		TrackAnalysisEntry tae = analyse(listed);
		// Three gaps of 0.001° of latitude, about 111.2 m each, add up to about 333.6 m.
		assertEquals(333.6, tae.distance, 5);
		assertEquals(30000, tae.totaltime);
		// 5 is the mean of the recorded speeds (2 + 4 + 6 + 8) / 4, not 333.6 m / 30 s.
		assertEquals(5f, tae.avg_speed, 0.01);
		assertEquals(8f, tae.max_speed, 0.01);
		// The altitudes are 0, 10, 20 and 30, so the maximum is 30.
		assertEquals(30f, tae.max_altitude, 0.01);
		// the stats screen's pace as a speed: one nautical mile in 1.5 s is 2400 knots, not 3600
		assertEquals("2400.0", TrackStorePreferences.getInstance().getPaceAsSpeed(1852, 1500));
	}

	@Test
	public void slowTrackWithFixesUnderAMetreApartStillCoversItsDistance() throws Exception {
		DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
		TrackStore store = TrackStore.getInstance();
		TrackStore.TrackEntry entry = store.startTrack("some_map_key", "Some map");

		Track track = new Track();
		track.setStartTime(System.currentTimeMillis());
		for (int i = 0; i <= 10; i++) {
			// drifting at under 1 m/s: 0.000008 degrees of latitude (0.9 m) a second
			track.addPosition(new GpsPosition(50.0 + i * 0.000008, -4.0, 0.9f, i * 1000, 5f, 0f));
		}
		store.saveTrackNew(track, "some_map_key", entry, true, -1);

		TrackAnalysisEntry tae = analyse(entry);
		// Ten steps of 0.000008°, about 0.89 m each, add up to about 8.9 m over 10 × 1000 ms.
		assertEquals(8.9, tae.distance, 0.5);
		assertEquals(10000, tae.totaltime);
	}

	/** Runs the basic track analysis on one track, as the stats screen does, and returns its result. */
	private TrackAnalysisEntry analyse(TrackStore.TrackEntry track) {
		CancellableTrackAnalysisBasic analysis = new CancellableTrackAnalysisBasic(
				(pairs, err, msg) -> { _analysed = pairs; _err = err; }, "");
		analysis.addTrackEntry(track);
		analysis.run();
		assertFalse(_err);
		// The result is the second element of the first Pair in the Vector.
		return (TrackAnalysisEntry) ((Pair) _analysed.elementAt(0)).second;
	}
}
