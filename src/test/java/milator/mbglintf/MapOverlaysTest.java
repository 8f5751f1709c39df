/*
 * Robolectric tests of the map's overlays, each run against a local MarineServer whose address is
 * published as the milator.server property. Setup runs the launcher activity first so storage is
 * ready, records one downloaded chart, and then starts the map activity. Teardown turns the tide
 * layer off if a test left it on, because that setting outlives the test, and then stops the
 * server. Tests drive the weather button's overlay list, the map layers dialog and tide-station
 * intents, and they wait on the UI through waitFor and shows.
 */
package milator.mbglintf;

import static milator.view.HomeAndChartJobsTest.find;
import static milator.view.HomeAndChartJobsTest.start;
import static milator.view.TideStationsTest.shows;
import static milator.view.TideStationsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;
import localserver.MarineServer;
import milator.storage.TrackStorePreferences;
import milator.view.R;
import milator.view.StartApp;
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
public class MapOverlaysTest {
    private MarineServer server;
    private HelloActivity map;

    @Before
    public void startServerAndMap() throws Exception {
        server = new MarineServer(new File("stubs/server/data")).start(0);
        System.setProperty("milator.server", server.getHostAndPort());
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(milator.view.HomeScreenActivity.class).setup(); // the launcher sets up storage
        // The chart is recorded before the map activity starts, so the map sees it when it is
        // created.
        milator.storage.MapDb.getInstance().saveDownloadedMap("Q7_20_48", "", 1000, 1.0, false, "");
        map = (HelloActivity) start(new Intent(app, HelloActivity.class));
    }

    @After
    public void stopServer() {
        // Menu item 18 toggles the tide layer; the tide tests use the same call to turn it on.
        if (TrackStorePreferences.getInstance().getTideCurrentsEnabled()) {
            map.onOptionsItemSelected(new RoboMenuItem(18)); // the layer is kept for the process: off again
        }
        server.stop();
        System.clearProperty("milator.server");
    }

    /**
     * Enable Tide Currents fetches the tide database; a Canadian station then opens the tide graph
     * with its highs and lows, and a British one asks for the UK tides purchase.
     */
    @Test
    public void tideLayerOpensGraphAndAsksPurchaseForUk() throws Exception {
        map.onOptionsItemSelected(new RoboMenuItem(18));
        waitFor(() -> TrackStorePreferences.getInstance().getTideCurrentsEnabled()); // once the database is in

        // This starts HelloActivity in tide mode for one station id.
        HelloActivity graph = (HelloActivity) start(tideIntent("CA7735"));
        assertEquals(11, graph._trackNavigator.getCurrentViewType());
        View root = graph.getWindow().getDecorView();
        assertTrue(shows(root, "Vancouver"));
        // the station's standard offset by this JDK's zone rules (UTC - 8 before British Columbia's 2026 change, UTC - 7 after)
        int offset = ZoneId.of("America/Vancouver").getRules().getStandardOffset(Instant.now()).getTotalSeconds();
        // For example, an offset of -28800 seconds gives the text "UTC - 8.0 hrs".
        assertTrue(shows(root, String.format(Locale.US, "Height in ft, Time in LST(UTC %s %.1f hrs)",
                offset >= 0 ? "+" : "-", Math.abs(offset) / 3600.0)));

        start(tideIntent("GB_0065"));
        // A GB station opens no graph; the latest dialog is the purchase prompt instead.
        assertEquals("UK Tides Purchase Needed", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    /**
     * Object query over the tide layer: the map on a tide station (my location at its fix), a long press there and
     * Object Query list the stations nearby and the location marker.
     */
    @Test
    public void longPressOnTideStationListsNearbyFeatures() throws Exception {
        map.onOptionsItemSelected(new RoboMenuItem(18));
        waitFor(() -> TrackStorePreferences.getInstance().getTideCurrentsEnabled()); // once the database is in
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MapViewLayout layout = map._trackNavigator.getContainerMapView();
        // My location is turned on before the fix, so the map centres on the station and puts it
        // under the view's centre.
        MapScreenTest.clickMyLocation(layout);
        MapScreenTest.fix((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE),
                37.8067, -122.4650); // San Francisco, Golden Gate
        View mapView = layout.getMapView();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down,
                android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper's clock moves one second between down and up, and the up event is stamped
        // 1000 ms after down, so the touch counts as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 1000,
                android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        ListView rows = find(dialog().getDecorView(), ListView.class);
        assertTrue(shows(rows, "Object Query"));
        // Row 0 is clicked, and the test takes it to be Object Query.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        View screen = map.getWindow().getDecorView();
        // Results fill in asynchronously, so the first one is awaited and the rest are checked
        // after it.
        waitFor(() -> shows(screen, "tide (San Francisco, Golden Gate) [tide]"));
        assertTrue(shows(screen, "actcurr (Alcatraz Island South) [actcurr]"));
        assertTrue(shows(screen, "Point [Point]"));
    }

    /** The weather button's Wind overlay plays the server's forecast times; the time button lists them. */
    @Test
    public void windOverlayPlaysForecastTimes() throws Exception {
        pickOverlay("Wind");
        View time = map.findViewById(R.id.predtimebutton);
        // The button must be visible and no dialog may still be showing before the click.
        waitFor(() -> time.isShown() && !ShadowDialog.getLatestDialog().isShowing());
        time.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(map.getWindow().getDecorView(), "Wind Prediction Times"));
        assertTrue(shows(map.getWindow().getDecorView(), "Legend"));
    }

    /**
     * A tap on the Wind overlay reads the server's forecast tile at that point: the bubble shows the
     * speed and direction, and a click on it lists that point's forecast for every prediction time.
     */
    @Test
    public void windTapShowsValueAndPointForecast() throws Exception {
        pickOverlay("Wind");
        waitFor(() -> map.findViewById(R.id.predtimebutton).isShown() && !ShadowDialog.getLatestDialog().isShowing());
        map._trackNavigator.getContainerMapView().getMapView().performClick(); // a tap at the centre
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.Button bubble = map.findViewById(R.id.buttoninfo);
        // Bubble text of the form "<speed> knots, <direction>°" splits into exactly two parts, and
        // the direction keeps its degree sign.
        String[] speedDir = bubble.getText().toString().split(" knots, ");
        assertTrue(bubble.isShown() && speedDir.length == 2 && speedDir[1].endsWith("\u00b0"));

        bubble.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View table = map.getWindow().getDecorView();
        // The table shows directions to two decimals, so 45.6 is compared as "45.60".
        String dir = String.format(java.util.Locale.US, "%.2f", Double.parseDouble(speedDir[1].replace("\u00b0", "")));
        assertTrue(shows(table, "Wind Predictions") && shows(table, speedDir[0]) && shows(table, dir));
    }

    /**
     * Lake Temperature shows its control, whose label box tells whether the temperature labels show, and the
     * overlay list then offers to disable it.
     */
    @Test
    public void lakeTemperatureOverlay() throws Exception {
        pickOverlay("Lake Temperature");
        waitFor(() -> map.findViewById(R.id.disable_temperature_labels).isShown());
        waitFor(() -> map._trackNavigator.getMapboxMap().getLayer("blc_lake_temp_vector_layer") != null);
        // The layer's visibility follows the checkbox: checked means visible and unchecked means
        // none.
        assertEquals(((CheckBox) map.findViewById(R.id.disable_temperature_labels)).isChecked() ? "visible" : "none",
                map._trackNavigator.getMapboxMap().getLayer("blc_lake_temp_vector_layer").getVisibility().value);
        map.getActionBar().getCustomView().findViewById(R.id.weatherButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // When the weather list is opened again with the overlay on, it offers to disable it.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Disable Lake Temperature"));
    }

    /**
     * Weather Settings: a comfortable gust typed in, then its unit changed there and back, is still
     * the value typed.
     */
    @Test
    public void weatherSettingsUnitChangeKeepsTypedValue() throws Exception {
        pickOverlay("Weather Settings");
        android.widget.EditText gust = (android.widget.EditText) dialog().findViewById(R.id.comfortableGust);
        Spinner unit = (Spinner) dialog().findViewById(R.id.unitForComfortableGust);
        int shown = unit.getSelectedItemPosition();
        gust.setText("20");
        // The unit steps to the next entry, wrapping at the end, and then back again; idling after
        // each change lets the spinner's listener run.
        unit.setSelection((shown + 1) % unit.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        unit.setSelection(shown);
        shadowOf(Looper.getMainLooper()).idle();
        // After that round trip the field must still read 20, within 1e-4.
        assertEquals(20.0, Double.parseDouble(gust.getText().toString()), 1e-4);
    }

    /**
     * Map layers: the base-map list refreshed from the server, a network base map verified, relief
     * shading on (its control shows) and fishing spots off.
     */
    @Test
    public void mapLayersReliefFishingAndNetworkBaseMap() throws Exception {
        openMapLayers();
        Spinner basemaps = (Spinner) dialog().findViewById(R.id.mapbackground);
        basemaps.setSelection(basemaps.getCount() - 1); // Refresh Available Sources...
        waitFor(() -> shows(dialog().getDecorView(), "Refresh Successful"));
        // button1 is the positive button of the Refresh Successful alert.
        dialog().getDecorView().findViewById(android.R.id.button1).performClick();

        // The dialog is reopened so that its spinner is filled from the refreshed list.
        openMapLayers();
        Spinner refreshed = (Spinner) dialog().findViewById(R.id.mapbackground);
        // The loop does not stop at a match, so a later entry with the same name would be the one
        // selected.
        for (int i = 0; i < refreshed.getCount(); i++) {
            if ("Depth Shading".equals(refreshed.getItemAtPosition(i))) {
                refreshed.setSelection(i);
            }
        }
        ((CheckBox) dialog().findViewById(R.id.enableReliefShading)).performClick();
        ((CheckBox) dialog().findViewById(R.id.enableFishingAI)).performClick();
        dialog().findViewById(R.id.save).performClick();
        waitFor(() -> map.findViewById(R.id.disable_depth) != null && map.findViewById(R.id.disable_depth).isShown());
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        assertEquals("depthshade", prefs.getBaseMapSourceKey());
        assertTrue(prefs.getReliefShadingEnabled() && prefs.getDisableFishingAI());
        // The selected network base map is saved as a style file named after its source key.
        assertTrue(new File(prefs.getTopDirForMGLMapFiles() + "depthshade.json").exists());
    }

    private void pickOverlay(String name) {
        map.getActionBar().getCustomView().findViewById(R.id.weatherButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Only rows currently laid out as children are searched, so a row scrolled out of view
        // would not be clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shows(rows.getChildAt(i), name)) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openMapLayers() {
        // The button is found by its drawable resource; the one-element loop just clicks it.
        for (ImageButton b : new ImageButton[] {(ImageButton) RouteManagerTest.imageButton(map.getWindow().getDecorView(), R.drawable.map_layers)}) {
            b.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.view.Window dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow();
    }

    private static Intent tideIntent(String stationId) {
        return new Intent(RuntimeEnvironment.getApplication(), HelloActivity.class)
                .putExtra("mode", "tide").putExtra("stationid", stationId);
    }
}
