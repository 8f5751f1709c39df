package milator.mbglintf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;

import milator.aissupport.NmeaInstrumentsService;
import milator.storage.MapDb;
import milator.subscriptions.SubscrDb;
import milator.tracker.TrackManager;
import java.io.File;

import localserver.NmeaFeeder;
import milator.view.MapnameScreen;
import milator.view.R;
import milator.view.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /** The launcher's "Select Chart" lists the downloaded chart; tapping it opens the map screen. */
    @Test
    public void selectChartOpensMapWithControlsAndActionBarButtons() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = start(launch);
        MapDb.getInstance().saveDownloadedMap("Q7_20_48", "", 1000, 1.0, false, "");

        clickRow(home, "Select Chart");
        Intent toCharts = shadowOf(home).getNextStartedActivity();
        assertEquals(MapnameScreen.class.getName(), toCharts.getComponent().getClassName());
        Activity charts = start(toCharts);

        clickRow(charts, "Q7_20_48");
        Intent toMap = shadowOf(charts).getNextStartedActivity();
        assertEquals(HelloActivity.class.getName(), toMap.getComponent().getClassName());
        HelloActivity map = (HelloActivity) start(toMap);

        View bar = map.getActionBar().getCustomView();
        assertNotNull(bar);
        for (int id : new int[] {R.id.recordButton, R.id.autoFollowButton, R.id.routeManagerButton,
                                 R.id.distToolButton, R.id.weatherButton}) {
            assertEquals(View.VISIBLE, bar.findViewById(id).getVisibility());
        }
        // The map with its crosshair and its image controls: my location, layers, download, search.
        MapViewLayout layout = find(map.getWindow().getDecorView(), MapViewLayout.class);
        assertNotNull(find(layout, MapView.class));
        assertNotNull(find(layout, CrossHairView.class));
        int imageButtons = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View c = layout.getChildAt(i);
            if (c instanceof ImageButton && c.getVisibility() == View.VISIBLE) {
                imageButtons++;
            }
        }
        assertEquals(4, imageButtons);

        // The Route Manager button leads to the route manager screen.
        bar.findViewById(R.id.routeManagerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(map._trackNavigator.getCurrentView(), "Import GPX/KML"));
    }

    /** Home "View Tracks" opens the map screen on the list of track days. */
    @Test
    public void viewTracksOpensTrackDays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity home = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        clickRow(home, "View Tracks");
        HelloActivity map = (HelloActivity) start(shadowOf(home).getNextStartedActivity());
        assertEquals(TrackListScreenNavigator.DAY_NAMES_VIEW_TYPE, map._trackNavigator.getCurrentViewType());
    }

    /** My location on the map: one GPS fix draws the location marker and centres the map on it. */
    @Test
    public void myLocationDrawsMarkerAtFix() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HelloActivity map = startMapWithLocationPermission();
        MapViewLayout layout = find(map.getWindow().getDecorView(), MapViewLayout.class);
        MapView mapView = layout.getMapView();

        for (int i = 0; i < layout.getChildCount(); i++) {
            View c = layout.getChildAt(i);
            if (c instanceof ImageButton && shadowOf(((ImageButton) c).getDrawable()).getCreatedFromResId()
                    == R.drawable.mylocation) {
                c.performClick();
            }
        }
        fix((LocationManager) app.getSystemService(Context.LOCATION_SERVICE), 41.5, -70.25);

        assertEquals(41.5, mapView.getCenterCoordinate().getLatitude(), 1e-6);
        assertEquals(-70.25, mapView.getCenterCoordinate().getLongitude(), 1e-6);
        // The stand-in map keeps its sources in a package-private field: the marker is a point at the fix.
        java.lang.reflect.Field sources = MapboxMap.class.getDeclaredField("sources");
        sources.setAccessible(true);
        boolean marker = false;
        for (Object source : ((java.util.Map<?, ?>) sources.get(mapView.getMapboxMap())).values()) {
            if (source instanceof GeoJsonSource && ((GeoJsonSource) source).getGeoJson() != null) {
                for (Feature f : ((GeoJsonSource) source).getGeoJson().getFeatures()) {
                    String json = f.getGeometry().toJson();
                    marker |= json.contains("-70.25") && json.contains("41.5");
                }
            }
        }
        assertTrue(marker);
    }

    /** Auto-follow moves the map with each fix but keeps no track; a recording keeps its fixes. */
    @Test
    public void followKeepsNoTrackWhileRecordingDoes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HelloActivity map = startMapWithLocationPermission();
        TrackManager tracker = Robolectric.buildService(TrackManager.class).create().get();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrackManager.class), tracker.onBind(null));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        View bar = map.getActionBar().getCustomView();

        bar.findViewById(R.id.autoFollowButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fix(lm, 41.52, -70.22);
        assertEquals(41.52, map._trackNavigator.getContainerMapView().getMapView().getCenterCoordinate()
                .getLatitude(), 1e-6);
        assertEquals(0, TrackManager.getTrackSegmentInProgress().getPositionCount());
        bar.findViewById(R.id.autoFollowButton).performClick();

        bar.findViewById(R.id.recordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fix(lm, 41.53, -70.23);
        assertEquals(1, TrackManager.getTrackSegmentInProgress().getPositionCount());
        bar.findViewById(R.id.recordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fix(LocationManager lm, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** An expired trial refuses the GPS features: Record offers the purchase and records nothing. */
    @Test
    public void expiredTrialRefusesRecordingAndOffersPurchase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HelloActivity map = startMapWithLocationPermission();
        SubscrDb.getInstance().addSubscriptionToDb("marine_trial", System.currentTimeMillis() - 1000, 0);
        try {
            map.getActionBar().getCustomView().findViewById(R.id.recordButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(offer.isShowing());
            assertEquals("Subscription Expired", shadowOf(offer).getTitle().toString());
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(shadowOf(map).getNextStartedActivity());
            assertFalse(TrackManager.getRecordingOn());
        } finally {
            SubscrDb.getInstance().clearSubs();
        }
    }

    /**
     * Map menu NMEA/AIS against the feeder: the settings come first, Start connects and the panel shows depth and
     * water temperature; the first AIS target is brought to the map centre and a tap there shows its details; a
     * minimum depth above the feed's depth, set on the DEP cell, fires the alarm; the same menu item stops it all.
     */
    @Test
    @Config(shadows = StartApp.ManagedDialogs.class)
    public void nmeaAisMenuShowsInstrumentsTargetDetailsAndDepthAlarmUntilStopped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HelloActivity map = startMapWithLocationPermission();
        NmeaInstrumentsService service = Robolectric.buildService(NmeaInstrumentsService.class).create().get();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NmeaInstrumentsService.class), service.onBind(null));
        NmeaFeeder feeder = new NmeaFeeder(new File("stubs/server/data/nmea.txt"), 200).startTcp(0);
        try {
            map.onOptionsItemSelected(new RoboMenuItem(46));
            shadowOf(Looper.getMainLooper()).idle();
            Dialog settings = ShadowDialog.getLatestDialog();
            ((EditText) settings.findViewById(R.id.hostfield)).setText("127.0.0.1");
            ((EditText) settings.findViewById(R.id.portfield)).setText("" + feeder.getTcpPort());
            settings.findViewById(R.id.start_ais).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog connecting = ShadowDialog.getLatestDialog();
            assertTrue(shows(connecting.getWindow().getDecorView(),
                    "Please wait while we connect to 127.0.0.1:" + feeder.getTcpPort()));

            View screen = map.getWindow().getDecorView();
            await(() -> shows(screen, "DEP:39.37 ft") && shows(screen, "TEMP:14.5 °C"));
            assertFalse(connecting.isShowing());
            MapView mapView = find(screen, MapViewLayout.class).getMapView();
            await(() -> Math.abs(mapView.getCenterCoordinate().getLatitude() - 37.825) < 1e-4);	/* the first target */
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));	/* the markers are redrawn */
            mapView.performClick();	/* a tap at the centre, before the target's next position report */
            shadowOf(Looper.getMainLooper()).idle();
            View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(shows(details, "366123456"));
            assertTrue(shows(details, "Class A"));

            clickShowing(screen, "DEP:39.37 ft");
            Dialog alarm = ShadowDialog.getLatestDialog();
            ((EditText) alarm.findViewById(R.id.minEditText)).setText("50");
            alarm.findViewById(R.id.save).performClick();
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            await(() -> "Minimum Depth Breached".contentEquals(shadowOf(notifications).getNotification(6)
                    .extras.getCharSequence(Notification.EXTRA_TITLE)));

            map.onOptionsItemSelected(new RoboMenuItem(46));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(NmeaInstrumentsService.getNmeaInstrumentsOn());
            assertFalse(shows(screen, "DEP:39.37 ft"));
        } finally {
            feeder.stop();
        }
    }

    /**
     * Route assistance with the autopilot output on (talker EC, BWC added to the default RMB, RMC, APB, XTE): each
     * fix along the route writes the five sentences to the NMEA link, as the feeder records them.
     */
    @Test
    @Config(shadows = StartApp.ManagedDialogs.class)
    public void routeAssistanceWritesAutopilotSentencesToTheNmeaLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HelloActivity map = startMapWithLocationPermission();
        NmeaInstrumentsService service = Robolectric.buildService(NmeaInstrumentsService.class).create().get();
        TrackManager tracker = Robolectric.buildService(TrackManager.class).create().get();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NmeaInstrumentsService.class), service.onBind(null));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        NmeaFeeder feeder = new NmeaFeeder(new File("stubs/server/data/nmea.txt"), 200).startTcp(0);
        try {
            map.onOptionsItemSelected(new RoboMenuItem(46));
            shadowOf(Looper.getMainLooper()).idle();
            Dialog settings = ShadowDialog.getLatestDialog();
            ((EditText) settings.findViewById(R.id.hostfield)).setText("127.0.0.1");
            ((EditText) settings.findViewById(R.id.portfield)).setText("" + feeder.getTcpPort());
            settings.findViewById(R.id.enable_auto_pilot).performClick();
            ((EditText) settings.findViewById(R.id.talkeridfield)).setText("EC");
            settings.findViewById(R.id.enable_bwc).performClick();
            settings.findViewById(R.id.start_ais).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, TrackManager.class), tracker.onBind(null));

            milator.tracker.EditableRouteImpl route = new milator.tracker.EditableRouteImpl();
            route.addLonLat(-122.44f, 37.82f, "A");
            route.addLonLat(-122.44f, 37.84f, "B");
            map._trackNavigator.getAllPermsAndRouteAssistTrackEntry(
                    milator.routeimport.RouteDb.getInstance().saveEditedRoute(route, "Pilot leg"));
            await(TrackManager::getRouteAssistanceOn);
            for (int i = 1; i <= 3; i++) {
                fix(lm, 37.82 + i * 0.002, -122.44);
            }
            await(() -> feeder.getReceived().size() >= 5);
            String sent = String.join("\n", feeder.getReceived());
            for (String type : new String[] {"RMB", "RMC", "APB", "XTE", "BWC"}) {
                assertTrue(sent, sent.contains("$EC" + type + ","));
            }
            assertTrue(sent, sent.matches("(?s).*\\$ECRMB,A,[0-9.]+,[LR],A,B,3750\\.4000,N,12226\\.400.,W,.*"));
        } finally {
            map._trackNavigator.stopRouteAssistanceAction();
            map.onOptionsItemSelected(new RoboMenuItem(46));
            feeder.stop();
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void clickShowing(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clickShowing(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    /** The launcher first (it prepares the device context), then the map screen. */
    private static HelloActivity startMapWithLocationPermission() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WAKE_LOCK, Manifest.permission.POST_NOTIFICATIONS);
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return (HelloActivity) start(new Intent(app, HelloActivity.class));
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void clickRow(Activity a, String text) {
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static <T extends View> T find(View v, Class<T> cls) {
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

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (shows(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
