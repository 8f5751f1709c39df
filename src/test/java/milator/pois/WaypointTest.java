/*
 * Both tests drive CancellablePoiDbOper through run. Its callback copies the collection, error
 * flag and message into fields, and run fails the test with that message whenever the flag is set.
 * The first test adds two waypoints to the default file, unloads the collection so that LOAD reads
 * it back, and then searches by name. The second saves a collection to its own gzip file, exports
 * it as GPX, and reads that back through GpxParser. DeviceContext.prepareDeviceContextNoUI runs
 * first in each test.
 */
package milator.pois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import milator.routeimport.GpxParser;
import milator.routeimport.RouteDb;
import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;

/** Waypoints added to the default collection, loaded back from its file and found by name; exported as GPX and imported back. */
@RunWith(RobolectricTestRunner.class)
public class WaypointTest {
	/**
	 * Holds the collection passed to the most recent callback; ADD_POI_AND_SAVE and LOAD set it,
	 * and the next step reads it.
	 */
	private PoiCollection _pc;
	private boolean _err;
	private String _msg;

	/**
	 * Calls run on the test thread, then asserts on the fields the callback has just set.
	 */
	private void run(CancellablePoiDbOper op) {
		op.run();
		assertFalse(_msg, _err);
	}

	private CancellablePoiDbOper op(int oper) {
		// The callback ignores o, url and idx.
		return new CancellablePoiDbOper((o, url, pc, err, msg, idx) -> { _pc = pc; _err = err; _msg = msg; }, oper);
	}

	@Test
	public void waypointsAreSavedLoadedAndFoundByName() {
		DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
		CancellablePoiDbOper add = op(CancellablePoiDbOper.ADD_POI_AND_SAVE);
		// The first waypoint has NaN altitude and no icon. Only the second one, with 12 m and an
		// icon, is checked after loading.
		add.setPoiToAdd(50.1, -4.1, Float.NaN, 0, "Marina", "");
		run(add);
		add = op(CancellablePoiDbOper.ADD_POI_AND_SAVE);
		add.setPoiToAdd(50.2, -4.2, 12f, 1, "Lighthouse", "light_icon");
		run(add);
		// Unloads the collection so that the LOAD below has to bring it back from the default
		// file.
		PoiDb.getInstance().unloadPoiCollection(_pc);

		CancellablePoiDbOper load = op(CancellablePoiDbOper.LOAD);
		// LOAD is given zoom 20, and the check on getX below expects a positive x at that zoom.
		load.setZoomForPoi(20);
		load.setPoiFileUrl(PoiDb.getInstance().getDefaultPoiFileUrl());
		run(load);
		assertEquals(2, _pc.getSize());
		// Index 1 is the Lighthouse because the collection keeps the order in which waypoints were
		// added.
		Poi lighthouse = _pc.elementAt(1);
		assertEquals("Lighthouse", lighthouse.getName());
		assertEquals("light_icon", lighthouse.getIconName());
		assertEquals(12f, lighthouse.getAltitude(), 0);
		assertEquals(50.2f, lighthouse.getLatitude(), 1e-5);
		assertTrue(lighthouse.getX() > 0);
		assertTrue(PoiDb.getInstance().isCachedPoiCollection(_pc));

		PoiCollection[] found = new PoiCollection[1];
		// The search is centred on the Marina, and the lowercase text "light" must match
		// "Lighthouse" alone.
		new CancellablePoiSearch((err, msg, results) -> found[0] = results, 50.1f, -4.1f, "light").run();
		assertEquals(1, found[0].getSize());
		assertEquals("Lighthouse", found[0].elementAt(0).getName());
	}

	@Test
	public void exportedWaypointsImportBackAsACollection() throws Exception {
		DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
		// Exporting to external storage needs that storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String url = RuntimeEnvironment.getApplication().getCacheDir() + "/anchorages.poi.gz";
		PoiCollection pc = PoiDb.createPoiCollection();
		Poi cove = pc.makePoi(50.3f, -4.3f, 2.5f, Poi.GENERIC_WITH_ALTITUDE, -1);
		cove.setName("Quiet cove");
		cove.setIconName("anchor");
		pc.addPoi(cove);
		CancellablePoiDbOper save = op(CancellablePoiDbOper.SAVE);
		save.setPoiFileUrl(url);
		save.setPoiCollection(pc);
		run(save);
		CancellablePoiDbOper export = op(CancellablePoiDbOper.EXPORT_WAY_POINTS_SDCARD);
		export.setPoiFileUrl(url);
		run(export);

		Object[] imported = new Object[1];
		// The GPX is read from the export location set in TrackStorePreferences, not from url.
		new GpxParser(TrackStorePreferences.getInstance().getWayPointExportFileUrl(),
				(err, msg, entries) -> imported[0] = entries.get(0), true).run();
		RouteDb.WayptCollectionEntry entry = (RouteDb.WayptCollectionEntry) imported[0];
		// The imported waypoint collection is named after the file name of the saved collection.
		assertEquals("anchorages.poi.gz", entry.getName());
		PoiCollection back = PoiDb.getInstance().loadPoisFromFile(entry.getURL(), false);
		assertEquals(1, back.getSize());
		assertEquals("Quiet cove", back.elementAt(0).getName());
		assertEquals("anchor", back.elementAt(0).getIconName());
		assertEquals(2.5f, back.elementAt(0).getAltitude(), 0);
	}
}
