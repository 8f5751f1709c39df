/*
 * Turns on magnetic bearings in Options, waits for the model files to arrive from a local
 * MarineServer and saves, then opens the map with auto-follow on and feeds two GPS fixes heading
 * east. The course readout is found by the magnetic marker in its text and must show a value below
 * the true 90. Polling and text matching come from TideStationsTest, and each test gets its own
 * server on a free port.
 */
package milator.view;

import static milator.view.TideStationsTest.shows;
import static milator.view.TideStationsTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import localserver.MarineServer;
import milator.mbglintf.HelloActivity;
import milator.storage.TrackStorePreferences;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagneticBearingTest {
  private MarineServer server;

  @Before
  public void startServer() throws Exception {
    server = new MarineServer(new File("stubs/server/data")).start(0);
    // The app finds the server through this property; bindRealServices makes Robolectric create
    // and bind the app's services for real.
    System.setProperty("milator.server", server.getHostAndPort());
    System.setProperty("robolectric.bindRealServices", "true");
  }

  @After
  public void stopServer() {
    // Properties are cleared after each test so a later test does not reach a stopped server.
    server.stop();
    System.clearProperty("milator.server");
    System.clearProperty("robolectric.bindRealServices");
  }

  /**
   * Options: turning magnetic bearings on downloads the magnetic model from the server; Save keeps
   * it, and the map's course readout under auto-follow is then magnetic.
   */
  @Test
  public void magneticModelDownloadedAndBearingsShownMagnetic() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Robolectric.buildActivity(HomeScreenActivity.class).setup();
    Activity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
    options.findViewById(R.id.showmagbearing).performClick();
    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    // Both files must be non-empty before Save is pressed: the switch only starts their download.
    waitFor(() -> new File(prefs.getWmmCoeffsFilePath()).length() > 0
        && new File(prefs.getGeoidHeightsFilePath()).length() > 0);
    options.findViewById(R.id.save).performClick();
    assertTrue(prefs.getMagneticBearingEnabled());

    // Location, wake lock and notification permissions are granted up front so the map can start
    // tracking without a permission request.
    shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WAKE_LOCK, Manifest.permission.POST_NOTIFICATIONS);
    HelloActivity map = Robolectric.buildActivity(HelloActivity.class,
        new Intent(app, HelloActivity.class)).setup().get();
    // The auto-follow button sits in the action bar's custom view, not in the content view.
    map.getActionBar().getCustomView().findViewById(R.id.autoFollowButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // Two fixes 0.01° apart in longitude at the same latitude; each waits until the readout shows,
    // then advances looper time two seconds before the next.
    for (double lon : new double[] {-122.45, -122.44}) { // heading east
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(37.8);
      fix.setLongitude(lon);
      fix.setSpeed(5);
      fix.setBearing(90);
      fix.setTime(System.currentTimeMillis());
      // Both the wall time and the elapsed-realtime stamp are set to now, so the fix carries the
      // current time on both clocks.
      fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
      shadowOf(lm).simulateLocation(fix);
      waitFor(() -> readout(map) != null);
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }
    // San Francisco's declination is about 13 degrees east: 90 true is about 77 magnetic
    assertTrue(readout(map), bearing(map) > 70 && bearing(map) < 85);
  }

  /**
   * Takes the number before the degree sign, e.g. "77° M, ..." gives 77; the readout is looked up
   * twice, so the view must keep its text in between.
   */
  private static float bearing(Activity a) {
    return Float.parseFloat(readout(a).substring(0, readout(a).indexOf('°')));
  }

  /** The course readout's text, "<bearing>° M, <speed>", once it shows. */
  private static String readout(Activity a) {
    return find(a.getWindow().getDecorView());
  }

  /**
   * Depth-first search for the first shown TextView whose text holds "° M, "; null until the
   * readout appears, which is what waitFor polls for.
   */
  private static String find(android.view.View v) {
    if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains("° M, ")) {
      return ((TextView) v).getText().toString();
    }
    if (v instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        String s = find(((android.view.ViewGroup) v).getChildAt(i));
        if (s != null) {
          return s;
        }
      }
    }
    return null;
  }
}
