/*
 * Builds a route of four points plus one along-route waypoint, edits it by inserting, moving and
 * deleting points, then saves it through EditableRouteSaverLoader and loads it back. The loader
 * reports through a callback that fills the test's fields, so each operation must have run before
 * those fields are read, and a later operation overwrites what an earlier one left. The checks
 * after the load compare against the edited route, so every edit has to have reached storage.
 */
package milator.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.storage.DeviceContext;
import milator.storage.EditableRouteSaverLoader;
import milator.storage.TrackStore;

/** A route edited point by point, saved to the route database and loaded back for editing. */
@RunWith(RobolectricTestRunner.class)
public class EditableRouteTest {
	private TrackStore.TrackEntry _entry;
	private EditableRoute _route;
	private boolean _err;

	/**
	 * Calls run directly on the test thread and asserts at once, so the test relies on the
	 * callback having set _err by the time run returns; a failed save or load fails here.
	 */
	private void run(EditableRouteSaverLoader op) {
		op.run();
		assertFalse(_err);
	}

	/**
	 * Every operation gets a callback that overwrites _err, _entry and _route; the load below
	 * reads the entry that the save left in _entry.
	 */
	private EditableRouteSaverLoader op(int oper) {
		return new EditableRouteSaverLoader(oper, (o, err, msg, entry, route) -> {
			_err = err;
			_entry = entry;
			_route = route;
		});
	}

	@Test
	public void editedRouteKeepsItsPointsThroughSaveAndLoad() {
		DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
		EditableRoute route = new EditableRouteImpl();
		route.addLonLat(-4.0f, 50.00f, "Start");
		route.addLonLat(-4.0f, 50.01f);
		route.addLonLat(-4.0f, 50.02f, "Mark");
		route.addLonLat(-4.0f, 50.03f, "End");
		route.addAlongRouteWayPoint(-4.01f, 50.015f, "Rock");

		// Inserting after point 0 puts a new point at index 1, midway between latitudes 50.00 and
		// 50.01, so 50.005, named after its predecessor with "_a"; the later points shift up one,
		// so Mark moves from index 2 to 3.
		route.addPointMidwayAfter(0);
		assertEquals("Start_a", route.getRoutePoint(1).getName());
		assertEquals(50.005f, route.getLatitudeArray().elementAt(1), 1e-4);
		assertEquals("Mark", route.getRoutePoint(3).getName());

		// Only the direction of the move is checked: the last point's longitude must end up east
		// of -4.0.
		route.moveLonLat(4, 4, 10, 20);
		assertTrue(route.getLongitudeArray().elementAt(4) > -4.0f);

		// Index 2 is now the unnamed point at 50.01, so deleting it leaves 4 points and brings
		// Mark back to index 2.
		route.deleteRoutePoint(2);
		assertEquals(4, route.getNumLonLats());
		assertEquals("Mark", route.getRoutePoint(2).getName());
		assertTrue(route.consistencyCheck());

		// The save gets a null second argument and a name; the entry it hands back carries that
		// name and is the key for the load.
		EditableRouteSaverLoader save = op(EditableRouteSaverLoader.SAVE_EDITABLE_ROUTE);
		save.setSaveArgs(route, null, "Bay loop");
		run(save);
		assertEquals("Bay loop", _entry.getName());

		EditableRouteSaverLoader load = op(EditableRouteSaverLoader.LOAD_EDITABLE_ROUTE);
		load.setLoadArgs(_entry);
		run(load);
		// The loaded arrays are compared to the edited route, not to the four points first added,
		// so all three edits must have been saved.
		assertTrue(route.getLatitudeArray().compare(_route.getLatitudeArray()));
		assertTrue(route.getLongitudeArray().compare(_route.getLongitudeArray()));
		assertEquals(4, _route.getRoutePoints().getSize());
		assertEquals("Mark", _route.getRoutePoint(2).getName());
		assertEquals("Rock", _route.getAlongRouteWayPoint(0).getName());
	}
}
