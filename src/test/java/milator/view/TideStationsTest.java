/*
 * Robolectric tests that drive the tide-station screens against a local MarineServer, which is
 * started before each test and stopped after it. Its address is passed to the app through the
 * milator.server system property. Each test opens screens from Home by tapping visible text,
 * clicks list rows and dialog items the same way, and then calls waitFor. waitFor keeps turning
 * the main looper until background work has updated the views. The view-tree helpers search
 * recursively and match only whole, shown text.
 */
package milator.view;

import static milator.view.HomeAndChartJobsTest.home;
import static milator.view.HomeAndChartJobsTest.open;
import static milator.view.HomeAndChartJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.function.BooleanSupplier;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.ManagedDialogs.class)
public class TideStationsTest {
  private MarineServer server;

  @Before
  public void startServer() throws Exception {
    // The relative path resolves against the working directory of the test run, so tests must run
    // from the module root.
    server = new MarineServer(new File("stubs/server/data")).start(0);
    // Set only after start returns, because host and port are read from the running server.
    System.setProperty("milator.server", server.getHostAndPort());
  }

  @After
  public void stopServer() {
    server.stop();
    // Cleared so that a later test cannot pick up a stopped server's address.
    System.clearProperty("milator.server");
  }

  /**
   * Home, Tides & Currents, USA, Tidal Current Predictions: the catalog and station list come from the
   * server; the station opens through the map's tide database as a network station, whose table of
   * slacks and flood/ebb maxima the server predicts.
   */
  @Test
  public void currentStationTableFromServer() throws Exception {
    Activity list = openStationList("Tidal Current Predictions");
    HomeAndChartJobsTest.clickRow(list, "Golden Gate Bridge");
    Intent toMap = shadowOf(list).getNextStartedActivity();
    HelloActivity map = (HelloActivity) start(toMap);
    map.onOptionsItemSelected(new RoboMenuItem(18)); // Enable Tide Currents: downloads the tide database
    // Both conditions must hold: the database file is on disk and the latest dialog is closed;
    // getLatestDialog must already be non-null here, or the check throws.
    waitFor(() -> new File(TrackStorePreferences.getInstance().getBlcWeatherSqliteDbFileUrl()).exists()
        && !ShadowDialog.getLatestDialog().isShowing());

    // The same intent is started again now that the database exists; the class assertion below
    // checks that this launch leads to the station table.
    HelloActivity again = (HelloActivity) start(toMap);
    Activity table = start(shadowOf(again).getNextStartedActivity());
    assertEquals(CurrentStationActivity.class, table.getClass());
    // The table fills in after the server answers, so the direction checks wait until a slack row
    // appears.
    waitFor(() -> shows(table.getWindow().getDecorView(), "(Slack)"));
    assertTrue(shows(table.getWindow().getDecorView(), "250.0")); // ebb direction of the station
    assertTrue(shows(table.getWindow().getDecorView(), "70.0")); // flood direction
  }

  /** A station added to favorites from its list shows under Home's Favorite Stations until removed. */
  @Test
  public void favoriteStationAddedAndRemoved() throws Exception {
    Activity list = openStationList("High/Low Tide Predictions");
    longClickRow(list, "Alameda");
    clickRow(dialogView(), "Add to Favorites");
    // The long click opened an action dialog, and the same dialog is expected to report the
    // result.
    waitFor(() -> shows(dialogView(), "Add to Favorite Successful"));

    Activity favorites = open(home(), "Favorite Stations");
    assertTrue(shows(favorites.getWindow().getDecorView(), "Alameda"));
    longClickRow(favorites, "Alameda");
    clickRow(dialogView(), "Remove from Favorites");
    // Done once the action menu is gone from the latest dialog and a dialog is still showing.
    waitFor(() -> !shows(dialogView(), "Select Action") && ShadowDialog.getLatestDialog().isShowing());
    // A fresh Home and Favorite Stations screen is opened, so the list is built again rather than
    // reused.
    assertFalse(shows(open(home(), "Favorite Stations").getWindow().getDecorView(), "Alameda"));
  }

  /** A station the server refuses for want of a subscription (trial_expired) offers the upgrade. */
  @Test
  public void trialExpiredAnswerOffersUpgrade() throws Exception {
    // Home is set up first; the tide screen is then started directly with station extras, all
    // passed as strings, instead of through the lists.
    Robolectric.buildActivity(HomeScreenActivity.class).setup();
    Intent portsmouth = new Intent(RuntimeEnvironment.getApplication(), HighLowTideActivity.class)
        .putExtra("stationid", "GB_0065").putExtra("stationname", "Portsmouth")
        .putExtra("longitude", "-1.1117").putExtra("latitude", "50.8017").putExtra("type", "0");
    start(portsmouth);
    waitFor(() -> shows(dialogView(), "Trial Version Expired"));
  }

  /** Home, Tides & Currents, USA, the catalog row, Refresh from the server, California. */
  private static Activity openStationList(String catalog) throws Exception {
    Activity usa = open(open(home(), "Tides & Currents"), "USA");
    Activity catalogScreen = open(usa, catalog);
    click(catalogScreen, "Refresh");
    waitFor(() -> shows(catalogScreen.getWindow().getDecorView(), "California"));
    return open(catalogScreen, "California");
  }


  /**
   * Throws NullPointerException if no dialog has been created yet.
   */
  private static View dialogView() {
    Dialog d = ShadowDialog.getLatestDialog();
    return d.getWindow().getDecorView();
  }

  /** Lets the app's network threads run while the main looper turns, up to ten seconds. */
  public static void waitFor(BooleanSupplier done) throws InterruptedException {
    // 200 rounds of 50 ms each gives the ten-second limit; the condition is checked before each
    // round.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
    // A timeout ends in an assertion failure rather than a silent return.
    assertTrue(done.getAsBoolean());
  }

  /**
   * Clicks every laid-out row whose text matches, not only the first; the child index is used as
   * the adapter position, which holds only while the list is scrolled to the top.
   */
  private static void clickRow(View root, String text) {
    ListView lv = find(root, text);
    for (int i = 0; i < lv.getChildCount(); i++) {
      if (shows(lv.getChildAt(i), text)) {
        lv.performItemClick(lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void longClickRow(Activity a, String text) {
    ListView lv = find(a.getWindow().getDecorView(), text);
    for (int i = 0; i < lv.getChildCount(); i++) {
      if (shows(lv.getChildAt(i), text)) {
        // Calls the listener directly, which throws if the list has none or if find returned null.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void click(Activity a, String text) {
    clickView(a.getWindow().getDecorView(), text);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean clickView(View v, String text) {
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
      // performClick returns false when no listener ran, and the search then moves on to later
      // matches.
      return v.performClick();
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        if (clickView(((ViewGroup) v).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the first ListView, searching depth-first, that has the text anywhere beneath it, or
   * null if none has.
   */
  private static ListView find(View v, String text) {
    if (v instanceof ListView && shows(v, text)) {
      return (ListView) v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        ListView lv = find(((ViewGroup) v).getChildAt(i), text);
        if (lv != null) {
          return lv;
        }
      }
    }
    return null;
  }

  public static boolean shows(View v, String text) {
    // Hidden TextViews never match; the whole text must be equal, so a partial match returns
    // false.
    if (v instanceof TextView && v.isShown()) {
      return text.contentEquals(((TextView) v).getText());
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        if (shows(((ViewGroup) v).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }
}
