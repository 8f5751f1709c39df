/*
 * Registers two charts through the MapDb singleton, then uses fresh MapDbImpl instances to check
 * that both charts are read back from storage. It also checks that deleting one chart leaves the
 * other indexed.
 */
package milator.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloaded charts registered in the chart index, kept across a restart and deleted one at a time. */
@RunWith(RobolectricTestRunner.class)
public class MapDbTest {
	@Test
	public void downloadedChartsStayIndexedUntilDeleted() throws Exception {
		DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
		MapDb mapDb = MapDb.getInstance();
		mapDb.saveDownloadedMap("US5MA1AM", mapDb.getMapDirUrl("US5MA1AM", null, false), 1000, 2.0, false, "abc");
		mapDb.saveDownloadedMap("US5MA1BM", mapDb.getMapDirUrl("US5MA1BM", null, false), 1000, 2.0, false, "");

		MapDb restarted = new MapDbImpl();
		assertTrue(restarted.mapExists("US5MA1AM"));
		assertEquals("US5MA1BM", restarted.getMapProperties("US5MA1BM").first);
		assertNotNull(restarted.getMapViewParams("US5MA1AM"));

		restarted.deleteDownloadedMap("US5MA1AM");
		// New instances built after the delete show that the removal reached storage and not only
		// the restarted object.
		assertFalse(new MapDbImpl().mapExists("US5MA1AM"));
		assertTrue(new MapDbImpl().mapExists("US5MA1BM"));
	}
}
