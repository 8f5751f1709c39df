/*
 * Drives the map screen end to end under Robolectric against a local MarineServer. The tests open
 * the home screen and then the map activity, and work menus, dialogs and list rows by their
 * visible text through the static helpers here, which other test classes also import. click
 * searches the showing dialog before the activity's own views. Each helper drains the main looper
 * afterwards, so posted work has run before the next step. GPS fixes are pushed through the shadow
 * LocationManager, and tests repeat them with short idles until the screen reacts.
 */
package milator.mbglintf;

import static milator.view.HomeAndChartJobsTest.find;
import static milator.view.TideStationsTest.shows;
import static milator.view.TideStationsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import milator.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The map screen: Route Manager (import, new routes, following), waypoints, auto route, place search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = milator.view.StartApp.ManagedDialogs.class) // every row of the lists on screen, whatever earlier tests imported
public class RouteManagerTest {
    /**
     * Started for each test on a free port; its address reaches the app through
     * UrlUtil.SERVER_SETTING.
     */
    private localserver.MarineServer _server;

    @Before
    public void startServer() throws Exception {
        _server = new localserver.MarineServer(new File("stubs/server/data")).start(0);
        System.setProperty(milator.util.UrlUtil.SERVER_SETTING, _server.getHostAndPort());
        // Has Robolectric bind the app's real services; followRouteShowsNextPointAndExits reads
        // fields of the bound service.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void stopServer() throws Exception {
        // the waypoints made here leave the default collection, which later tests start from
        milator.pois.PoiDb.getInstance().unloadPoiCollection(milator.pois.PoiDb.getInstance().loadDefaultPois());
        // Unloading alone leaves the saved file on disk; deleting it as well means no later load
        // reads these waypoints back.
        new File(milator.pois.PoiDb.getInstance().getDefaultPoiFileUrl()).delete();
        System.clearProperty(milator.util.UrlUtil.SERVER_SETTING);
        System.clearProperty("robolectric.bindRealServices");
        _server.stop();
    }

    /**
     * One waypoint, a three-point route and a two-point track. The tests look for the route and
     * track names in the routes list and follow the route from P1 to P2.
     */
    static final String GPX = "<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
            + "<wpt lat=\"41.60\" lon=\"-70.60\"><name>Buoy A</name></wpt>"
            + "<rte><name>Harbour Run</name><rtept lat=\"41.50\" lon=\"-70.70\"><name>P1</name></rtept>"
            + "<rtept lat=\"41.52\" lon=\"-70.65\"><name>P2</name></rtept><rtept lat=\"41.55\" lon=\"-70.60\"><name>P3</name></rtept></rte>"
            + "<trk><name>Morning Track</name><trkseg><trkpt lat=\"41.50\" lon=\"-70.70\"><time>2024-06-01T10:00:00Z</time></trkpt>"
            + "<trkpt lat=\"41.51\" lon=\"-70.69\"><time>2024-06-01T10:05:00Z</time></trkpt></trkseg></trk></gpx>";

    /** Route Manager, Import GPX/KML, Import from File: the file's route and track join the routes list. */
    @Test
    public void importGpxFromFileListsItsRouteAndTrack() throws Exception {
        HelloActivity map = importGpx(GPX);
        // importGpx returns with the success dialog still showing; OK closes it so the Routes tab
        // can be clicked.
        click(map, "OK");
        click(map, "Routes");
        assertTrue(shows(map.getWindow().getDecorView(), "Harbour Run"));
        assertTrue(shows(map.getWindow().getDecorView(), "Morning Track"));
    }

    /** Sort reorders the routes list; a ticked route stays ticked, so Delete removes that route and no other. */
    @Test
    public void tickStaysWithItsRouteThroughSort() throws Exception {
        HelloActivity map = importGpx(GPX.replace("Harbour Run", "Zulu Run")); // listed before Morning Track, sorted after it
        click(map, "OK");
        click(map, "Routes");
        click(map, "Zulu Run");
        // Sort runs between the tick and Delete. Zulu Run moves from row 0 to row 1, so a tick
        // tied to the row rather than the route would delete Morning Track.
        menu(map, "Sort");
        menu(map, "Delete");
        assertEquals("Success", title());
        assertTrue(shows(map.getWindow().getDecorView(), "Morning Track"));
        assertTrue(!shows(map.getWindow().getDecorView(), "Zulu Run"));
    }

    /**
     * Create New Route, four points at four map centres; a tap on the last point, its bubble, Move and the up
     * arrow take it off the centre, where a dropped along-route waypoint then answers the tap; Save with a name: the
     * route is listed.
     */
    @Test
    public void newRouteOfFourPointsIsSavedAndListed() throws Exception {
        HelloActivity map = openRouteManager();
        click(map, "Create New Route");
        // The map may first offer a chart download; No declines it and OK closes the alert that
        // follows.
        if (String.valueOf(title()).equals("Download Charts")) {
            click(map, "No");
            click(map, "OK");
        }
        // The map view behind the navigator, used to move the centre and later to read the
        // markers' labels.
        com.mapbox.mapboxsdk.maps.MapView mv = map._trackNavigator.getContainerMapView().getMapView();
        map.findViewById(R.id.newroutepoint).performClick();
        mv.setZoomLevel(12); // points some 50 px apart
        for (int i = 0; i < 4; i++) {
            // Each centre lies 0.01° north and 0.02° east of the last, from 41.50, -70.70 to
            // 41.53, -70.64 at i = 3, so no two points share a centre.
            mv.setCenterCoordinate(new com.mapbox.mapboxsdk.geometry.LatLng(41.5 + i * 0.01, -70.7 + i * 0.02));
            click(map, "<== New point");
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the markers' throttled redraw
        mv.performClick(); // a tap at the centre
        // The tap at the last centre opens the bubble of the point there, titled Marker 3.
        click(map, "Marker 3");
        click(map, "Move");
        // Ten down/up pairs on row0col1 step the moving point away from the centre, so the next
        // tap at the centre meets the waypoint instead of the point.
        for (int i = 0; i < 10; i++) {
            long t = SystemClock.uptimeMillis();
            map.findViewById(R.id.row0col1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            map.findViewById(R.id.row0col1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        // Drops a waypoint along the route at the current centre; the dialog that follows asks for
        // its name, here Rock.
        map.findViewById(R.id.alongroutewaypoint).performClick();
        click(map, "Drop way point?");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Rock");
        click(map, "Ok");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // A second tap at the centre must now show Rock, and Rock must be among the labels of the
        // map's GeoJSON features.
        mv.performClick();
        assertTrue(shows(map.getWindow().getDecorView(), "Rock"));
        assertTrue(markerLabels(mv).contains("Rock"));
        map.findViewById(R.id.saveroute).performClick();
        // The name dialog appears only after the looper has run; the wait after Ok covers the save
        // finishing.
        idle(100);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Four Points");
        click(map, "Ok");
        waitFor(() -> "Save successful.".equals(title()));
        click(map, "OK");
        map.findViewById(R.id.cancelcreation).performClick();
        // Leaving route creation asks for confirmation; Yes returns to the map, so the route
        // manager can list the saved route.
        click(map, "Yes");
        map.getActionBar().getCustomView().findViewById(R.id.routeManagerButton).performClick();
        idle(100);
        click(map, "Routes");
        assertTrue(shows(map.getWindow().getDecorView(), "Four Points"));
    }

    /**
     * A checked route, Follow Route, a fix near its start: the route bar names the next point, a ting and the
     * voice prompt lead to it (a speech engine that speaks US English); Exit ends it.
     */
    @Test
    public void followRouteShowsNextPointAndExits() throws Exception {
        HelloActivity map = importGpx(GPX);
        click(map, "OK");
        click(map, "Routes");
        click(map, "Harbour Run");
        // US English is marked available before Follow Route creates its TextToSpeech, so the
        // voice prompt has a language to speak in.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
        click(map, "Follow Route");
        waitFor(() -> shows(map.getWindow().getDecorView(), "Please follow route..."));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine is initialised by hand here, so the app's listener sees SUCCESS before
        // any fixes arrive.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // Repeats the fix until the route bar names P2, at most 20 rounds of 200 ms, about 4 s.
        // The point 41.505, -70.69 lies next to P1 at 41.50, -70.70.
        for (int i = 0; i < 20 && !shows(map.getWindow().getDecorView(), "P2"); i++) {
            fix(lm, 41.505, -70.69);
            idle(200);
        }
        assertTrue(shows(map.getWindow().getDecorView(), "P2"));
        waitFor(() -> shadowOf(tts).getLastSpokenText() != null);
        assertTrue(shadowOf(tts).getLastSpokenText(), shadowOf(tts).getLastSpokenText().startsWith("Continue to P2 in "));
        // The ting is checked on the SoundPool's shadow, reached through private fields: the
        // navigator's _controller, its _boundService, that service's _rasObj, and then its sound
        // manager.
        Object assistance = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(
                map._trackNavigator, "_controller"), "_boundService"), "_rasObj");
        SoundPool sounds = ReflectionHelpers.getField(ReflectionHelpers.getField(assistance, "_soundManager"), "_soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.tingsound));
        click(map, "Exit");
        assertTrue(!shows(map.getWindow().getDecorView(), "P2"));
    }

    /** New Waypoint at the map centre, saved with a name: View Waypoints lists it with its position. */
    @Test
    public void newWaypointIsListedInViewWaypoints() throws Exception {
        HelloActivity map = openMap();
        newWaypoint(map, "Green Buoy");
        menu(map, "View Waypoints");
        assertTrue(shows(map.getWindow().getDecorView(), "Green Buoy"));
        // Center of Map saved the waypoint at the centre the map opened on; the listing shows that
        // position.
        assertTrue(shows(map.getWindow().getDecorView(), "37.812, -122.48"));
    }

    /** New Waypoint from GPS: after a cancelled lookup the form's Locate looks again and offers the fix to save. */
    @Test
    public void gpsWaypointFormLocatesAgainAfterCancel() throws Exception {
        HelloActivity map = openMap();
        menu(map, "New Waypoint");
        click(map, "Current Location (GPS)");
        // Cancel ends the first GPS lookup; the form stays open, and its positive button is
        // Locate.
        click(map, "Cancel");
        showingDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Locate
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // Sends fixes at 41.5, -70.25 until the form shows the latitude, at most 20 rounds of 200
        // ms.
        for (int i = 0; i < 20 && !shows(showingDialog().getWindow().getDecorView(), "41.5"); i++) {
            fix(lm, 41.5, -70.25);
            idle(200);
        }
        assertTrue(shows(showingDialog().getWindow().getDecorView(), "Please enter WayPoint name and click Save."));
    }

    /**
     * Walks every dialog shown so far and keeps the last one that is still showing and an
     * AlertDialog; it returns null when there is none. title and click look only at the latest
     * dialog, but this still finds the form after a later dialog has closed.
     */
    private static AlertDialog showingDialog() {
        AlertDialog shown = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog) {
                shown = (AlertDialog) d;
            }
        }
        return shown;
    }

    /** Goto WayPoint from the waypoint's actions: after a fix the route bar leads to the waypoint. */
    @Test
    public void gotoWaypointLeadsToIt() throws Exception {
        HelloActivity map = openMap();
        newWaypoint(map, "Green Buoy");
        menu(map, "View Waypoints");
        // Long-clicks through the list's own listener; the assert fails when no visible list row
        // shows the name.
        assertTrue(longClickRow(map.getWindow().getDecorView(), "Green Buoy"));
        idle(50);
        click(map, "Goto WayPoint");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // Sends fixes at 37.80, -122.50 until Exit shows and the follow notice has gone, at most
        // 20 rounds.
        for (int i = 0; i < 20 && !(shows(map.getWindow().getDecorView(), "Exit")
                && !shows(map.getWindow().getDecorView(), "Please follow route...")); i++) {
            fix(lm, 37.80, -122.50);
            idle(200);
        }
        assertTrue(shows(map.getWindow().getDecorView(), "Green Buoy"));
        click(map, "Exit");
    }

    /** Auto Route between two located points: the server refuses a leg over shallow water and routes a deep one. */
    @Test
    public void autoRouteRefusesShallowLegAndRoutesDeepOne() throws Exception {
        HelloActivity map = openMap();
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        menu(map, "Auto Route");
        // Three located points: the first sets the start, the second an end the server refuses,
        // and the third an end it routes.
        double[][] points = {{37.80, -122.55}, {37.73, -122.57}, {37.80, -122.48}};
        for (int i = 0; i < points.length; i++) {
            click(map, i == 0 ? "Set Start" : "Set End");
            click(map, "Current location");
            fix(lm, points[i][0], points[i][1]);
            // Waits out the locating dialog and then the fetch dialog, so that title() afterwards
            // is the route's result.
            waitFor(() -> !"Locating yourself.".equals(title()));
            waitFor(() -> !String.valueOf(title()).startsWith("Fetching"));
            if (i == 1) {
                assertEquals("AutoRoute Error.", title());
                click(map, "OK");
            }
        }
        assertTrue(shows(map.getWindow().getDecorView(), "Save"));
        // The end is printed from a float: 37.80 and -122.48 as floats give 37.799999 and
        // -122.480003 at six decimals.
        assertTrue(shows(map.getWindow().getDecorView(), "37.799999,-122.480003"));
    }

    /** The map's search, Marinas: the server's marinas near the map are listed. */
    @Test
    public void searchMarinasListsNearbyMarinas() throws Exception {
        HelloActivity map = openMap();
        // The search button has no text, so it is found by its drawable's resource id.
        imageButton(map.getWindow().getDecorView(), R.drawable.mag_glass_in_circle).performClick();
        idle(50);
        click(map, "Marinas");
        // Marinas come from the server, so the test polls until the first name appears before
        // checking the second.
        waitFor(() -> shows(map.getWindow().getDecorView(), "Sausalito Yacht Harbor"));
        assertTrue(shows(map.getWindow().getDecorView(), "Berkeley Marina"));
    }

    /** The labels of the map's markers, as the stand-in map keeps them in its sources. */
    private static java.util.List<String> markerLabels(com.mapbox.mapboxsdk.maps.MapView mv) throws Exception {
        // Reads MapboxMap's private sources map by reflection; only GeoJSON sources that hold data
        // contribute labels.
        java.lang.reflect.Field sources = com.mapbox.mapboxsdk.maps.MapboxMap.class.getDeclaredField("sources");
        sources.setAccessible(true);
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (Object source : ((java.util.Map<?, ?>) sources.get(mv.getMapboxMap())).values()) {
            if (source instanceof com.mapbox.mapboxsdk.style.sources.GeoJsonSource
                    && ((com.mapbox.mapboxsdk.style.sources.GeoJsonSource) source).getGeoJson() != null) {
                for (com.mapbox.services.commons.geojson.Feature f
                        : ((com.mapbox.mapboxsdk.style.sources.GeoJsonSource) source).getGeoJson().getFeatures()) {
                    // Each feature adds its t property, or null when it has none, so the list
                    // keeps one entry per feature.
                    labels.add(f.hasProperty("t") ? f.getStringProperty("t") : null);
                }
            }
        }
        return labels;
    }

    static HelloActivity openMap() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Location, wake-lock and notification permissions are granted, and GPS is enabled, before
        // any activity is built, so the app can take simulated fixes.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WAKE_LOCK, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The home screen is set up first so the app's start-up runs before the map activity is
        // built.
        Robolectric.buildActivity(Class.forName("milator.view.HomeScreenActivity").asSubclass(Activity.class)).setup();
        HelloActivity map = Robolectric.buildActivity(HelloActivity.class, new Intent(app, HelloActivity.class)).setup().get();
        idle(100);
        // String.valueOf turns a missing dialog's null title into "null", which fails the equals.
        if (String.valueOf(title()).equals("Download Charts")) {
            click(map, "No");
            click(map, "OK");
        }
        return map;
    }

    /**
     * Saves a waypoint at the map centre under the given name, then declines the share offer if
     * one follows.
     */
    private static void newWaypoint(HelloActivity map, String name) {
        menu(map, "New Waypoint");
        click(map, "Center of Map");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText(name);
        click(map, "Save");
        if ("Share".equals(title())) {
            click(map, "No");
        }
    }

    /**
     * Builds a fresh RoboMenu and runs the activity's create and prepare callbacks, so item
     * visibility matches the current screen. It then selects the first visible item whose title
     * matches exactly, and throws AssertionError if none does.
     */
    static void menu(Activity a, String title) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                a.onOptionsItemSelected(menu.getItem(i));
                idle(50);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search for a row of a visible ListView that shows the text. The item position is
     * the first visible position plus the child index; for example, child 2 under first visible 5
     * is item 7. | true calls the listener and still counts the match when the listener returns
     * false.
     */
    private static boolean longClickRow(View v, String text) {
        if (v instanceof ListView && v.getVisibility() == View.VISIBLE) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    int pos = list.getFirstVisiblePosition() + i;
                    return list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), pos, list.getItemIdAtPosition(pos)) | true;
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (longClickRow(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search for the first visible ImageButton whose drawable was created from the
     * given resource id; it returns null when there is none.
     */
    static View imageButton(View v, int image) {
        if (v instanceof android.widget.ImageButton && v.getVisibility() == View.VISIBLE
                && ((android.widget.ImageButton) v).getDrawable() != null && shadowOf(((android.widget.ImageButton) v).getDrawable()).getCreatedFromResId() == image) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = imageButton(((ViewGroup) v).getChildAt(i), image);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    static HelloActivity openRouteManager() throws Exception {
        HelloActivity map = openMap();
        map.getActionBar().getCustomView().findViewById(R.id.routeManagerButton).performClick();
        idle(100);
        // contains rather than equals: any dialog whose title includes Lite is closed as the
        // greeting.
        if (String.valueOf(title()).contains("Lite")) {
            click(map, "OK"); // the lite version's greeting
        }
        return map;
    }

    /**
     * Writes the text as UTF-8 to the cache dir, chooses Import from File and answers the picker
     * with the file's URI. It returns with Import successful still showing, for the caller to
     * close.
     */
    private static HelloActivity importGpx(String text) throws Exception {
        HelloActivity map = openRouteManager();
        File gpx = new File(map.getCacheDir(), "harbour.gpx");
        try (FileOutputStream out = new FileOutputStream(gpx)) {
            out.write(text.getBytes("UTF-8"));
        }
        click(map, "Import GPX/KML");
        click(map, "Import from File");
        Intent pick = shadowOf(map).getNextStartedActivityForResult().intent;
        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        waitFor(() -> "Import successful".equals(title()));
        return map;
    }

    /**
     * Builds a GPS fix at the given position, moving at 5 m/s on bearing 60 with 5 m accuracy. It
     * is stamped with both the wall clock and the elapsed-realtime clock, and the shadow manager
     * delivers it to the app's listeners.
     */
    static void fix(LocationManager lm, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setSpeed(5);
        fix.setBearing(60);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** The title of the dialog showing, or null. */
    static String title() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts; when that one is dismissed this returns null, even if an
        // older dialog still shows.
        return d instanceof AlertDialog && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : null;
    }


    /**
     * Drains the main looper, sleeps so background threads can post their results, then drains
     * again to run what they posted. An interrupt only cuts the sleep short.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the dialog button, list row or view that shows the text, the showing dialog first. */
    static void click(Activity a, String text) {
        // The showing dialog is searched first, its visible buttons and then its views. The
        // activity's window is searched only when neither matches, and a failure names the current
        // dialog title.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            if (d instanceof AlertDialog) {
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    View b = ((AlertDialog) d).getButton(which);
                    // performClick sits in the condition, so a button whose click goes unhandled
                    // lets the search move on to the next button.
                    if (b != null && b.getVisibility() == View.VISIBLE && shows(b, text) && b.performClick()) {
                        idle(50);
                        return;
                    }
                }
            }
            if (clickIn(d.getWindow().getDecorView(), text)) {
                idle(50);
                return;
            }
        }
        assertTrue("nothing shows " + text + " under " + title(), clickIn(a.getWindow().getDecorView(), text));
        idle(50);
    }

    /**
     * Depth-first over visible views. A list row showing the text is clicked as an item, unless
     * the text is on a Button inside the row; that button is left to the recursion. A TextView
     * with exactly the text climbs to its nearest clickable ancestor, stopping below any
     * AdapterView, and clicks it. | true reports the match even when performClick returns false.
     */
    private static boolean clickIn(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (shows(row, text) && !(find(row, android.widget.Button.class) != null
                        && shows(find(row, android.widget.Button.class), text))) {
                    int pos = list.getFirstVisiblePosition() + i;
                    return list.performItemClick(row, pos, list.getItemIdAtPosition(pos)) | true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickIn(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View target = v;
            while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
                target = (View) target.getParent();
            }
            return target.performClick() | true;
        }
        return false;
    }
}
