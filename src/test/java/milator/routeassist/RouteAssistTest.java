/*
 * The test class is its own RouteAssistListener, and its callbacks record the latest target index,
 * distance and bearing, whether an off-route update arrived, and how many signal-lost calls came.
 * assistNorthLeg saves a route due north along longitude -4 through A, B and C, 0.01° of latitude
 * (about 1.1 km) apart. It loads that route with RouteAssistForTrackEntry and wraps it in a
 * RouteAssist that reports here. Each test then feeds fixes through getAssistanceStateBased and
 * asserts on the recorded fields.
 */
package milator.routeassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.routeimport.RouteDb;
import milator.storage.DeviceContext;
import milator.storage.TrackStore;
import milator.tracker.EditableRouteImpl;

/** Route assistance over a saved route, fed a run of fixes along it and then away from it. */
@RunWith(RobolectricTestRunner.class)
public class RouteAssistTest implements RouteAssistListener {
	/**
	 * Stays -1 until the first forward update arrives.
	 */
	private int _target = -1;
	private float _distanceLeft;
	private float _bearing;
	private boolean _offRoute;
	private int _signalLost;

	public void gpsSignalLost() {
		_signalLost++;
	}

	/**
	 * Only the arrival of this update is recorded; its values are ignored.
	 */
	public void offRouteUpdate(float distanceLeft, float bearingDiff) {
		_offRoute = true;
	}

	public void goingBackwardUpdate(int edge, int next, int target, float dist, long secs, float bearing) {
	}

	public void goingForwardUpdate(int edge, int next, int target, float dist, long secs, float bearing) {
		_target = target;
		_distanceLeft = dist;
		_bearing = bearing;
	}

	private RouteAssist assistNorthLeg() throws Exception {
		DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
		EditableRouteImpl route = new EditableRouteImpl();
		route.addLonLat(-4.0f, 50.00f, "A");
		route.addLonLat(-4.0f, 50.01f, "B");
		route.addLonLat(-4.0f, 50.02f, "C");
		TrackStore.TrackEntry entry = RouteDb.getInstance().saveEditedRoute(route, "North leg");

		RouteAugmentedWithAssistance[] loaded = new RouteAugmentedWithAssistance[1];
		// The loader runs on this thread and calls back with the augmented route, so loaded[0] is
		// set before RouteAssist is built.
		new RouteAssistForTrackEntry(entry, (err, msg, r) -> {
			assertFalse(msg, err);
			loaded[0] = r;
		}).run();
		return new RouteAssist(loaded[0], this);
	}

	@Test
	public void fixesAlongTheRouteTargetTheNextPointUntilTheBoatLeavesIt() throws Exception {
		RouteAssist assist = assistNorthLeg();

		// Five fixes 0.001° (about 111 m) apart, heading north from A and ending at 50.005.
		for (int i = 1; i <= 5; i++) {
			assist.getAssistanceStateBased(-4.0f, 50.0f + i * 0.001f, 5f, false, 0f);
		}
		assertEquals(1, _target);
		// From 50.005 to B at 50.01 is 0.005° of latitude, about 556 m at 111.2 km per degree.
		assertEquals(556, _distanceLeft, 10);
		// A bearing just above 0 or just below 360 both count as heading north.
		assertTrue(Math.min(_bearing, 360 - _bearing) < 1);

		// The first fix is just short of B and the second just past it, so the target moves to C
		// at index 2. The distance left is 50.02 − 50.0105 = 0.0095°, about 1057 m.
		assist.getAssistanceStateBased(-4.0f, 50.0098f, 5f, false, 0f);
		assist.getAssistanceStateBased(-4.0f, 50.0105f, 5f, false, 0f);
		assertEquals(2, _target);
		assertEquals(1057, _distanceLeft, 15);

		assertFalse(_offRoute);
		// Steps 0.01°, 0.02° and 0.03° east; at latitude 50 each 0.01° is about 715 m off the
		// line.
		for (int i = 1; i <= 3; i++) {
			assist.getAssistanceStateBased(-4.0f + i * 0.01f, 50.011f, 5f, false, 0f);
		}
		assertTrue(_offRoute);
	}

	/** GPS lost while on the route (the assistance thread hands over the last fix again): told once, not on every pass. */
	@Test
	public void lostSignalOnTheRouteIsReportedOnce() throws Exception {
		RouteAssist assist = assistNorthLeg();
		for (int i = 1; i <= 3; i++) {
			assist.getAssistanceStateBased(-4.0f, 50.0f + i * 0.001f, 5f, false, 0f);
		}
		assertEquals(1, _target);
		for (int i = 0; i < 3; i++) {
			// The true argument marks the signal as lost while the same fix is repeated three
			// times, yet the counter must reach only 1.
			assist.getAssistanceStateBased(-4.0f, 50.003f, 5f, true, 0f);
		}
		assertEquals(1, _signalLost);
	}
}
