/*
 * Drives the app's home, options, about, chart selection, chart catalog, search, download and
 * registration screens through Robolectric as a user would, against a MarineServer started for
 * each test from the data folder. The helpers do the navigation. home launches the package's
 * launcher activity, and open taps a list row and starts the activity that tap requested.
 * clickRow, press and dialog find rows, buttons and the latest alert, and text flattens visible
 * text for assertions. Each tap and start calls idle so the app's background work can run, and
 * Preferences and MapDb are read directly to check what a screen saved.
 */
package milator.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import localserver.MarineServer;
import milator.storage.MapDb;
import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;
import milator.util.UrlUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The home, options, about and chart jobs, driven from the launcher against the local server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndChartJobsTest {

  /**
   * Started before and stopped after each test; its host and port reach the app through a system
   * property.
   */
  private MarineServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the server take a free port, so the address is read back from the server rather
    // than fixed.
    server = new MarineServer(new File("stubs/server/data")).start(0);
    System.setProperty(UrlUtil.SERVER_SETTING, server.getHostAndPort());
    System.setProperty("robolectric.bindRealServices", "true");
  }

  /**
   * Clears both properties so a later test does not reach a stopped server.
   */
  @After
  public void stopServer() {
    System.clearProperty(UrlUtil.SERVER_SETTING);
    System.clearProperty("robolectric.bindRealServices");
    server.stop();
  }

  /** The first start asks for the terms; Yes accepts them and shows the about text. */
  @Test
  public void firstStartAsksTermsAndYesShowsAbout() throws Exception {
    home();
    assertEquals("Terms of Service", title(dialog()));
    press("Yes");
    assertTrue(TrackStorePreferences.getInstance().getTosAccepted());
    assertTrue(text(dialog()).contains("Copyright"));
  }

  /** Options saves the chosen units and the typed scroll sensitivity, and closes. */
  @Test
  public void optionsSavesUnits() throws Exception {
    Activity options = open(home(), "Options");
    Spinner metric = (Spinner) options.findViewById(R.id.metric);
    // Adding one modulo the entry count always picks an entry other than the saved one, e.g. saved
    // 2 of 3 entries gives 0, so the save is seen to change it.
    int other = (TrackStorePreferences.getInstance().getMetric() + 1) % metric.getCount();
    metric.setSelection(other);
    ((EditText) options.findViewById(R.id.sensitivity)).setText("20");
    options.findViewById(R.id.save).performClick();
    assertEquals(other, TrackStorePreferences.getInstance().getMetric());
    assertEquals(20, TrackStorePreferences.getInstance().getMoveSensitivity());
    assertTrue(options.isFinishing());
  }

  /** Home "About" shows the about text over the home list. */
  @Test
  public void aboutShowsAboutText() throws Exception {
    Activity home = home();
    clickRow(home, "About");
    assertTrue(text(dialog()).contains("Copyright"));
    // No started activity shows that About opens as a dialog over home, not as a new screen.
    assertEquals(null, shadowOf(home).getNextStartedActivity());
  }

  /** Select Chart lists the charts by name; Edit, check one, Delete removes just that one. */
  @Test
  public void selectChartDeletesOnlyTheCheckedChart() throws Exception {
    Activity home = home();
    // Two charts are put in place directly, without a download, so Delete has one to remove and
    // one to keep.
    chart("us5ca12m", "San Francisco Bay Central");
    chart("us4ca11m", "San Pablo Bay");
    MapnameScreen charts = (MapnameScreen) open(home, "Select Chart");
    RoboMenu menu = new RoboMenu(charts);
    charts.onCreateOptionsMenu(menu);
    // The options menu is built into a RoboMenu and Edit is selected on it directly; the row tap
    // that follows checks the row rather than opening it.
    charts.onOptionsItemSelected(menu.findMenuItem("Edit"));
    ListView list = find(charts.getWindow().getDecorView(), ListView.class);
    clickRow(charts, "San Pablo Bay");
    ((Button) list.findViewById(R.id.leftButton)).performClick();
    // The delete result is given 500 ms before the dialog and MapDb are checked.
    idle(500);
    assertTrue(text(dialog()).contains("deleted successfully"));
    assertFalse(MapDb.getInstance().mapExists("us4ca11m"));
    assertTrue(MapDb.getInstance().mapExists("us5ca12m"));
    assertTrue(text(list).contains("San Francisco Bay Central"));
  }

  /** Add Charts+, a region, Chart Catalog; a state lists its charts with scales, and a tap offers the download. */
  @Test
  public void chartCatalogListsStateChartsAndOffersDownload() throws Exception {
    Activity regions = open(home(), "Add Charts+");
    Activity choices = open(regions, "USA");
    assertTrue(text(choices.getWindow().getDecorView()).contains("Search Charts"));
    Activity catalog = open(choices, "Chart Catalog");
    // Refresh fetches the catalog from the server; the idle gives it a second before the state
    // list is opened.
    catalog.findViewById(R.id.refresh).performClick();
    idle(1000);
    Activity state = open(catalog, "California");
    String rows = text(state.getWindow().getDecorView());
    // The message argument prints the rows when either the name or the scale is missing.
    assertTrue(rows, rows.contains("San Pablo Bay") && rows.contains("1:80000"));
    clickRow(state, "San Pablo Bay");
    assertEquals("Download San Pablo Bay?", message(dialog()));
  }

  /** A search lists the matching chart; a tap downloads it and Select Chart lists it by name. */
  @Test
  public void searchedChartDownloadsAndIsListed() throws Exception {
    Activity choices = open(open(home(), "Add Charts+"), "USA");
    Activity search = search(open(choices, "Search Charts"), "Alcatraz");
    clickRow(search, "San Francisco Bay Central");
    press("Yes");
    idle(1500);
    assertEquals("Chart download finished.", message(dialog()));
    assertTrue(MapDb.getInstance().mapExists("us5ca12m"));
    Activity charts = open(home(), "Select Chart");
    assertTrue(text(charts.getWindow().getDecorView()).contains("San Francisco Bay Central"));
  }

  /** Over a slow link: Cancel stops the download; a download left running shows its progress again on return and ends there. */
  @Test
  @Config(shadows = {StartApp.StartedServices.class, StartApp.SelfStoppedServices.class})
  public void chartDownloadCancelsAndResumesItsProgress() throws Exception {
    // Slowing the server's chart transfer keeps the download running long enough to press Cancel,
    // and later to leave the screen and return.
    server.setChartRate(400);
    Activity choices = open(open(home(), "Add Charts+"), "USA");
    clickRow(choices, "Search Charts");
    ActivityController<SearchMapActivity> search =
        Robolectric.buildActivity(SearchMapActivity.class, shadowOf(choices).getNextStartedActivity()).setup();
    search(search.get(), "Point Bonita");
    clickRow(search.get(), "San Francisco Bay Entrance");
    press("Yes");
    assertEquals("Chart Download", title(dialog()));
    press("Cancel");
    idle(2500);
    // Cancel must leave no chart behind even after the transfer had time to run.
    assertFalse(MapDb.getInstance().mapExists("us5ca13m"));
    clickRow(search.get(), "San Francisco Bay Entrance");
    press("Yes");
    // Leaves the screen while the second download runs; on return the progress dialog must show
    // again.
    search.pause().stop();
    idle(500);
    search.restart().resume();
    idle(100);
    assertEquals("Chart Download", title(dialog()));
    // Polls at most 50 × 200 ms, about 10 s, until the progress dialog gives way to the finished
    // message.
    for (int i = 0; i < 50 && title(dialog()).equals("Chart Download"); i++) {
      idle(200);
    }
    assertEquals("Chart download finished.", message(dialog()));
    assertTrue(MapDb.getInstance().mapExists("us5ca13m"));
  }

  /**
   * Types the text, picks California in the state list, runs the search and waits a second for
   * results; the loop has no break, so the last matching entry is the one selected.
   */
  private static Activity search(Activity search, String text) {
    ((EditText) search.findViewById(R.id.searchstring)).setText(text);
    Spinner state = (Spinner) search.findViewById(R.id.state);
    for (int i = 0; i < state.getCount(); i++) {
      if ("California".equals(String.valueOf(state.getItemAtPosition(i)))) {
        state.setSelection(i);
      }
    }
    search.findViewById(R.id.search).performClick();
    idle(1000);
    return search;
  }

  /** Register refuses a key the server does not know and accepts one that a test added to it. */
  @Test
  public void registerRefusesUnknownKeyAndAcceptsAddedKey() throws Exception {
    OptionsActivity options = (OptionsActivity) open(home(), "Options");
    register(options, "BADKEY-123");
    assertEquals("Error", title(dialog()));
    // 365 × 86400 is 31,536,000, the seconds in 365 days; the key is added to the server only
    // after the first attempt has failed.
    server.addKey("GOODKEY-1", 1, "usmarine", System.currentTimeMillis(), 365 * 86400.0);
    register(options, "GOODKEY-1");
    assertEquals("Success", title(dialog()));
    assertTrue(MapDb.getInstance().getKeyList().contains("GOODKEY-1"));
  }

  /**
   * Opens Register from the options menu, types the key into the first visible EditText of the
   * dialog, confirms with Ok and waits for the server's answer, leaving the result dialog on
   * screen.
   */
  private static void register(Activity a, String key) {
    RoboMenu menu = new RoboMenu(a);
    a.onCreateOptionsMenu(menu);
    a.onOptionsItemSelected(menu.findMenuItem("Register"));
    idle(100);
    find(dialog().getWindow().getDecorView(), EditText.class).setText(key);
    press("Ok");
    idle(1000);
  }

  /** A chart as its download leaves it: the parts list in its folder and its index entry. */
  private static void chart(String key, String name) throws Exception {
    // The folder path is joined directly with the file name, and the upper-cased key is written as
    // the dsn attribute.
    String dir = MapDb.getInstance().getMapDirUrl(key, "1", true);
    FileUtil.writeStringToFile(dir + "map.xml",
        "<map key=\"" + key + "\" dsn=\"" + key.toUpperCase() + "\" name=\"" + name + "\"/>");
    MapDb.getInstance().saveDownloadedMap(key, dir, 1, 1.0, false, "");
  }

  public static Activity home() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // The launcher intent names the activity, which start then loads by its class name.
    return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  public static Activity start(Intent intent) throws Exception {
    // Needs an explicit component: an intent without one has a null component and fails here with
    // a NullPointerException.
    Class<? extends Activity> cls =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup runs create, start and resume, then the looper gets 100 ms for work those steps began.
    Activity a = Robolectric.buildActivity(cls, intent).setup().get();
    idle(100);
    return a;
  }

  /** Taps the row and starts the activity that it asks for. */
  public static Activity open(Activity from, String row) throws Exception {
    clickRow(from, row);
    Intent next = shadowOf(from).getNextStartedActivity();
    // A row that shows a dialog or does nothing fails here with the row name.
    if (next == null) {
      throw new AssertionError(row + " started nothing");
    }
    return start(next);
  }

  public static void clickRow(Activity a, String text) {
    ListView list = find(a.getWindow().getDecorView(), ListView.class);
    for (int pos = 0; pos < list.getCount(); pos++) {
      // Each row is built from the adapter rather than taken from the laid-out children, so rows
      // outside the visible area are found too.
      View row = list.getAdapter().getView(pos, null, list);
      // Matches the whole row text or its first line: a row reading "San Pablo Bay\n1:80000"
      // matches "San Pablo Bay".
      if (text(row).equals(text) || text(row).startsWith(text + "\n")) {
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        idle(100);
        return;
      }
    }
    throw new AssertionError("no row " + text + " in " + text(list));
  }

  /** Runs the main looper while the app's own threads (network, files) work. */
  public static void idle(long ms) {
    StartApp.idle(ms);
  }

  public static AlertDialog dialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    // Only the latest dialog is checked; it must be an AlertDialog still showing, and the failure
    // message prints its text.
    assertTrue("no dialog shown: " + (d == null ? null : text(d)), d instanceof AlertDialog && d.isShowing());
    return (AlertDialog) d;
  }

  public static void press(String label) {
    AlertDialog d = dialog();
    // Tries the positive, negative and neutral buttons in turn and clicks the first whose label
    // equals the given one.
    for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
        AlertDialog.BUTTON_NEUTRAL}) {
      Button b = d.getButton(which);
      if (b != null && label.contentEquals(b.getText())) {
        b.performClick();
        idle(100);
        return;
      }
    }
    throw new AssertionError("no button " + label + " in " + text(d));
  }

  public static String title(AlertDialog d) {
    return String.valueOf(shadowOf(d).getTitle());
  }

  public static String message(AlertDialog d) {
    return String.valueOf(shadowOf(d).getMessage());
  }

  public static String text(Dialog d) {
    return text(d.getWindow().getDecorView());
  }

  /** The visible texts under the view, one a line. */
  public static String text(View v) {
    // INVISIBLE and GONE views contribute nothing, and neither do their children.
    if (v.getVisibility() != View.VISIBLE) {
      return "";
    }
    if (v instanceof TextView) {
      // Buttons and EditTexts are TextViews, so their labels and contents appear too.
      return ((TextView) v).getText().toString();
    }
    StringBuilder sb = new StringBuilder();
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        String t = text(g.getChildAt(i));
        if (!t.isEmpty()) {
          // Empty child texts are skipped so no blank lines appear; the newline goes only between
          // entries.
          sb.append(sb.length() == 0 ? "" : "\n").append(t);
        }
      }
    }
    return sb.toString();
  }

  public static <T extends View> T find(View v, Class<T> cls) {
    // Depth-first, the first visible match wins; an invisible match is skipped but its children
    // are still searched, and null means none was found.
    if (cls.isInstance(v) && v.getVisibility() == View.VISIBLE) {
      return cls.cast(v);
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        T t = find(g.getChildAt(i), cls);
        if (t != null) {
          return t;
        }
      }
    }
    return null;
  }
}
