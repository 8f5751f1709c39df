/*
 * A single Robolectric journey goes from the home screen through Add Charts and USA to the visual
 * download map, against a local MarineServer. Dialogs left over at startup are dismissed, the grid
 * is turned on, and a simulated GPS fix places the boat. A click on the map then selects the grid
 * quad there, and the download button followed by Yes must leave that quad's chart in MapDb. The
 * finally block clears both system properties and stops the server.
 */
package milator.mbglintf;

import static milator.view.HomeAndChartJobsTest.dialog;
import static milator.view.HomeAndChartJobsTest.find;
import static milator.view.HomeAndChartJobsTest.home;
import static milator.view.HomeAndChartJobsTest.idle;
import static milator.view.HomeAndChartJobsTest.message;
import static milator.view.HomeAndChartJobsTest.open;
import static milator.view.HomeAndChartJobsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.mapbox.mapboxsdk.maps.MapView;
import java.io.File;
import localserver.MarineServer;
import milator.storage.MapDb;
import milator.util.UrlUtil;
import milator.view.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadGridJobTest {

  /** Visual Download turns the grid on; the quad at the boat, selected, downloads as its chart. */
  @Test
  public void selectedQuadDownloadsItsChart() throws Exception {
    MarineServer server = new MarineServer(new File("stubs/server/data")).start(0);
    System.setProperty(UrlUtil.SERVER_SETTING, server.getHostAndPort());
    System.setProperty("robolectric.bindRealServices", "true");
    try {
      Context app = RuntimeEnvironment.getApplication();
      // Fine location is granted so that the map accepts the simulated fix.
      shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      Activity map = open(open(open(home(), "Add Charts+"), "USA"), "Visual Download/Select Area");
      // the lite-version note and the no-charts offer come first on a fresh install only
      while (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
        ShadowDialog.getLatestDialog().dismiss();
      }
      MapViewLayout layout = find(map.getWindow().getDecorView(), MapViewLayout.class);
      layout.downloadGridAction(); // the map's download button
      LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(37.8);
      fix.setLongitude(-122.4);
      fix.setTime(System.currentTimeMillis());
      // The fix at 37.8, -122.4 decides which quad is selected, and the final check expects that
      // quad to be q7_20_49.
      shadowOf(lm).simulateLocation(fix);
      idle(300);
      find(layout, MapView.class).performClick();
      idle(100);
      map.findViewById(R.id.downloadButton).performClick();
      idle(1000);
      // Exactly one quad must be selected.
      assertEquals("Download 1 chart(s)?", message(dialog()));
      press("Yes");
      idle(1500);
      assertTrue(MapDb.getInstance().mapExists("q7_20_49"));
    } finally {
      System.clearProperty("robolectric.bindRealServices");
      System.clearProperty(UrlUtil.SERVER_SETTING);
      server.stop();
    }
  }
}
