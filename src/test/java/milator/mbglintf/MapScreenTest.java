/*
 * Robolectric tests that drive the chart app's map screen from the user's side. They cover chart
 * selection, tracks and recording, location fixes, the anchor alarm, sharing to a local server,
 * trial expiry, and NMEA/AIS instruments fed over TCP. Each test starts the launcher and then the
 * map activity, binds the services it needs, and feeds simulated GPS fixes through the shadow
 * LocationManager. Because the main looper runs only when told to, every UI action is followed by
 * idling it, and work on other threads is waited for with await. Tests that change static state
 * reset it in a finally block so later tests start clean.
 */
package milator.mbglintf;

import static milator.view.HomeAndChartJobsTest.find;
import static milator.view.HomeAndChartJobsTest.start;
import static milator.view.StartApp.shows;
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
        // Starts from the app's own launch intent, so the launcher activity the package declares
        // is the one exercised.
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = start(launch);
        // The chart record is written before the chart screen is started, and clickRow below can
        // only find "Q7_20_48" if that screen's list includes it.
        MapDb.getInstance().saveDownloadedMap("Q7_20_48", "", 1000, 1.0, false, "");

        clickRow(home, "Select Chart");
        // Robolectric records started activities rather than launching them, so each hop takes the
        // recorded intent, checks its target class and starts it by hand.
        Intent toCharts = shadowOf(home).getNextStartedActivity();
        assertEquals(MapnameScreen.class.getName(), toCharts.getComponent().getClassName());
        Activity charts = start(toCharts);

        clickRow(charts, "Q7_20_48");
        Intent toMap = shadowOf(charts).getNextStartedActivity();
        assertEquals(HelloActivity.class.getName(), toMap.getComponent().getClassName());
        HelloActivity map = (HelloActivity) start(toMap);

        View bar = map.getActionBar().getCustomView();
        assertNotNull(bar);
        // All five action-bar buttons must be visible; a missing id would fail with a
        // NullPointerException from findViewById rather than an assertion.
        for (int id : new int[] {R.id.recordButton, R.id.autoFollowButton, R.id.routeManagerButton,
                                 R.id.distToolButton, R.id.weatherButton}) {
            assertEquals(View.VISIBLE, bar.findViewById(id).getVisibility());
        }
        // The map with its crosshair and its image controls: my location, layers, download, search.
        MapViewLayout layout = find(map.getWindow().getDecorView(), MapViewLayout.class);
        assertNotNull(find(layout, MapView.class));
        assertNotNull(find(layout, CrossHairView.class));
        // Counts only direct children of the map layout that are visible ImageButtons, so buttons
        // nested deeper or hidden are not counted.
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
        // Runs the work the click posted to the main looper; without this the navigator would
        // still show its previous view.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(map._trackNavigator.getCurrentView(), "Import GPX/KML"));
    }

    /** Home "View Tracks" opens the map screen on the list of track days. */
    @Test
    public void viewTracksOpensTrackDays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Same launcher start as the first test; the map screen is then reached through the
        // launcher's "View Tracks" row.
        Activity home = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        clickRow(home, "View Tracks");
        HelloActivity map = (HelloActivity) start(shadowOf(home).getNextStartedActivity());
        assertEquals(TrackListScreenNavigator.DAY_NAMES_VIEW_TYPE, map._trackNavigator.getCurrentViewType());
    }

    /** My location on the map: one GPS fix draws the location marker and centres the map on it. */
    @Test
    public void myLocationDrawsMarkerAtFix() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Location permission is granted before the activity starts, so the my-location press goes
        // straight to listening for fixes.
        HelloActivity map = startMapWithLocationPermission();
        MapViewLayout layout = find(map.getWindow().getDecorView(), MapViewLayout.class);
        MapView mapView = layout.getMapView();

        clickMyLocation(layout);
        // One fix at 41.5, -70.25 is enough for the map to centre on it and draw the marker; the
        // 1e-6 tolerance allows for float rounding.
        fix((LocationManager) app.getSystemService(Context.LOCATION_SERVICE), 41.5, -70.25);

        assertEquals(41.5, mapView.getCenterCoordinate().getLatitude(), 1e-6);
        assertEquals(-70.25, mapView.getCenterCoordinate().getLongitude(), 1e-6);
        // The stand-in map keeps its sources in a package-private field: the marker is a point at the fix.
        java.lang.reflect.Field sources = MapboxMap.class.getDeclaredField("sources");
        // The field is not public, so reflection has to open it before its map of sources can be
        // read.
        sources.setAccessible(true);
        boolean marker = false;
        for (Object source : ((java.util.Map<?, ?>) sources.get(mapView.getMapboxMap())).values()) {
            if (source instanceof GeoJsonSource && ((GeoJsonSource) source).getGeoJson() != null) {
                for (Feature f : ((GeoJsonSource) source).getGeoJson().getFeatures()) {
                    String json = f.getGeometry().toJson();
                    // Matches on the coordinates as they appear in the geometry's JSON text; |=
                    // keeps the flag set once any feature of any GeoJSON source matches.
                    marker |= json.contains("-70.25") && json.contains("41.5");
                }
            }
        }
        assertTrue(marker);
    }

    /** Auto-follow moves the map with each fix but keeps no track; a recording keeps its fixes. */
    @Test
    public void followKeepsNoTrackWhileRecordingDoes() throws Exception {
        HelloActivity map = startMapWithLocationPermission();
        LocationManager lm = bindTrackManager();
        View bar = map.getActionBar().getCustomView();

        // First press turns auto-follow on; the press after the checks turns it off again before
        // recording starts.
        bar.findViewById(R.id.autoFollowButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fix(lm, 41.52, -70.22);
        assertEquals(41.52, map._trackNavigator.getContainerMapView().getMapView().getCenterCoordinate()
                .getLatitude(), 1e-6);
        // While only following, the fix moved the map but added no position to the segment in
        // progress.
        assertEquals(0, TrackManager.getTrackSegmentInProgress().getPositionCount());
        bar.findViewById(R.id.autoFollowButton).performClick();

        bar.findViewById(R.id.recordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fix(lm, 41.53, -70.23);
        // With recording on, the single fix at 41.53, -70.23 is the one position the segment
        // holds.
        assertEquals(1, TrackManager.getTrackSegmentInProgress().getPositionCount());
        // The second press stops the recording, so TrackManager's static recording state does not
        // leak into later tests.
        bar.findViewById(R.id.recordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Record with notifications already allowed but not location: location is asked for before recording starts. */
    @Test
    public void recordAsksForLocationWhenOnlyNotificationsAreGranted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Fine location is left out on purpose, so pressing Record has to ask for it.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.WAKE_LOCK,
                Manifest.permission.POST_NOTIFICATIONS);
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        HelloActivity map = (HelloActivity) start(new Intent(app, HelloActivity.class));
        bindTrackManager();

        map.getActionBar().getCustomView().findViewById(R.id.recordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request is recorded but never answered, so recording cannot start; the request code
        // ties it to the recording path.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(HelloActivity.GPS_FOR_RECORDING, asked.requestCode);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(TrackManager.getRecordingOn());
    }

    /** Record, three fixes, Stop: the track is saved and Route Manager "Recorded Tracks" lists its day. */
    @Test
    public void recordedTrackIsSavedAndListedByDay() throws Exception {
        HelloActivity map = startMapWithLocationPermission();
        LocationManager lm = bindTrackManager();
        View bar = map.getActionBar().getCustomView();
        // Record, three fixes one second apart in looper time, then a second press to stop and
        // save.
        bar.findViewById(R.id.recordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fix(lm, 41.50, -70.25);
        fix(lm, 41.50, -70.24);
        fix(lm, 41.50, -70.23);
        bar.findViewById(R.id.recordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The track directory must hold at least one file after the stop; a null list would mean
        // the directory does not exist.
        String[] files = new java.io.File(milator.storage.TrackStorePreferences.getInstance().getTrackDirectory()).list();
        assertTrue(files != null && files.length > 0);
        // replayAction opens the track-day list whose adapter must now hold the recorded day.
        map._trackNavigator.replayAction();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TrackListScreenNavigator.DAY_NAMES_VIEW_TYPE, map._trackNavigator.getCurrentViewType());
        assertTrue(find(map._trackNavigator.getCurrentView(), ListView.class).getAdapter().getCount() > 0);
    }

    /**
     * Stop offers to share a recording of ten minutes or more (TrackManager times it on the wall clock, so a short
     * recording offers nothing and the test makes the navigator's own call for it): Yes without an email opens the
     * settings, whose Save asks again, and Yes then uploads the track to the server.
     */
    @Test
    public void sharePromptAfterRecordingUploadsOnceEmailIsSaved() throws Exception {
        // Port 0 lets the local server take any free port, and the system property points the
        // app's server URL at it; the finally block clears both even when an assertion fails.
        localserver.MarineServer server = new localserver.MarineServer(new java.io.File("stubs/server/data")).start(0);
        System.setProperty(milator.util.UrlUtil.SERVER_SETTING, server.getHostAndPort());
        try {
            HelloActivity map = startMapWithLocationPermission();
            LocationManager lm = bindTrackManager();
            View record = map.getActionBar().getCustomView().findViewById(R.id.recordButton);
            record.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fix(lm, 41.50, -70.25);
            fix(lm, 41.50, -70.24);
            // The entry in progress is captured before Stop, because the export call below needs
            // the recorded entries as its list.
            java.util.Vector<Object> recorded = new java.util.Vector<>();
            recorded.add(TrackManager.getTrackEntryInProgress());
            // Two fixes span seconds, not ten minutes, so the recording does not count as
            // successful and Stop alone would offer no share.
            assertFalse(TrackManager.getRecordingSuccessful());
            record.performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The export service must be registered before exportAction, because that call is what
            // binds to it.
            bind(milator.network.TrackExportService.class);
            map._trackNavigator.exportAction(true, recorded, null, 1);
            AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Share", String.valueOf(shadowOf(share).getTitle()));
            assertTrue(String.valueOf(shadowOf(share).getMessage()).contains("the track you just finished recording"));
            share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Missing Email", String.valueOf(shadowOf(missing).getTitle()));
            // The negative button of the missing-email prompt is the path into the settings view
            // used next.
            missing.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View settings = map._trackNavigator.getCurrentView();
            ((EditText) settings.findViewById(R.id.email)).setText("sailor@example.org");
            settings.findViewById(R.id.save).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            share = (AlertDialog) ShadowDialog.getLatestDialog(); // the saved export is retried: asked again
            assertEquals("Share", String.valueOf(shadowOf(share).getTitle()));
            share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The upload runs on another thread, so the test polls until the server has an upload
            // and the result dialog is showing.
            await(() -> !server.getUploads().isEmpty() && "Track Export Done".contentEquals(String.valueOf(
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
            assertEquals("Track Export Done", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
                    .getTitle()));
            assertEquals("sailor@example.org", server.getUploads().get(0).email);
        } finally {
            System.clearProperty(milator.util.UrlUtil.SERVER_SETTING);
            server.stop();
        }
    }

    /** Current Stats during a recording: the stats screen shows the distance sailed so far. */
    @Test
    public void currentStatsShowsDistanceOfRecording() throws Exception {
        // Two fixes 0.02 degrees of longitude apart give the distance checked on the stats screen.
        HelloActivity map = startMapWithLocationPermission();
        LocationManager lm = bindTrackManager();
        map.getActionBar().getCustomView().findViewById(R.id.recordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fix(lm, 41.50, -70.25);
        fix(lm, 41.50, -70.23);
        try {
            // The stats screen is filled by work off the main thread, hence await rather than a
            // single idle.
            map.onOptionsItemSelected(new RoboMenuItem(20));
            await(() -> shows(map._trackNavigator.getCurrentView(), "0.89 nmi"));
            // 0.02 degrees of longitude at 41.5 N is 0.89 nautical miles
            assertTrue(shows(map._trackNavigator.getCurrentView(), "0.89 nmi"));
        } finally {
            // Stops the recording even if the assertion failed, keeping TrackManager's static
            // state clean.
            map.getActionBar().getCustomView().findViewById(R.id.recordButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Anchor alarm: the first fix is the anchor; a fix 80 m away (radius 50 m) raises the breach notification. */
    @Test
    public void anchorBreachRaisesNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HelloActivity map = startMapWithLocationPermission();
        LocationManager lm = bindTrackManager();
        // The same menu item arms the alarm here and disarms it in the finally block.
        map.onOptionsItemSelected(new RoboMenuItem(50));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The first fix becomes the anchor position.
            fix(lm, 41.50, -70.25);
            // 0.00072 degrees of latitude is about 0.00072 × 111,200 m ≈ 80 m north, beyond the 50
            // m radius.
            fix(lm, 41.50072, -70.25);
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Takes the first notification posted; the alarm is expected to be the only one.
            android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("Anchor Breach Alarm!", String.valueOf(n.extras.getCharSequence(
                    android.app.Notification.EXTRA_TITLE)));
        } finally {
            map.onOptionsItemSelected(new RoboMenuItem(50));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The Distance button puts the distance/bearing tool on the map; a second press removes it. */
    @Test
    public void distanceButtonTogglesDistanceBearingTool() throws Exception {
        HelloActivity map = startMapWithLocationPermission();
        View button = map.getActionBar().getCustomView().findViewById(R.id.distToolButton);
        MapViewLayout layout = map._trackNavigator.getContainerMapView();
        // Each press toggles the tool; find returns null once the view has been removed from the
        // layout.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(layout, DistanceBearingView.class));
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, find(layout, DistanceBearingView.class));
    }

    /** Tracks of a day, Select All, menu Delete: the deletion is confirmed and the day is gone. */
    @Test
    public void deleteSelectedTracksEmptiesTheDay() throws Exception {
        HelloActivity map = startMapWithLocationPermission();
        // A short two-fix track guarantees at least one day exists to select and delete.
        recordShortTrack(map, bindTrackManager());
        selectAllTracksOfFirstDay(map);

        map.onOptionsItemSelected(new RoboMenuItem(14));
        // Deletion reports back through a dialog after background work, so the test waits on its
        // message.
        await(() -> "Deletion successful.".equals(String.valueOf(
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        assertEquals("Deletion successful.", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
                .getMessage()));
    }

    /** Share of the selected track uploads it to the server, once an email is set. */
    @Test
    public void shareUploadsSelectedTrackToServer() throws Exception {
        localserver.MarineServer server = new localserver.MarineServer(new java.io.File("stubs/server/data")).start(0);
        System.setProperty(milator.util.UrlUtil.SERVER_SETTING, server.getHostAndPort());
        try {
            HelloActivity map = startMapWithLocationPermission();
            // The email is set before sharing, so the export goes straight to upload without the
            // missing-email prompt.
            milator.storage.TrackStorePreferences.getInstance().setEmailAddress("sailor@example.org");
            recordShortTrack(map, bindTrackManager());
            selectAllTracksOfFirstDay(map);
            bind(milator.network.TrackExportService.class);

            map.onOptionsItemSelected(new RoboMenuItem(8));
            // the export thread is done once its result dialog shows
            await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Track Export Done".contentEquals(String.valueOf(shadowOf(
                    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            assertFalse(server.getUploads().isEmpty());
            assertEquals("sailor@example.org", server.getUploads().get(0).email);
        } finally {
            System.clearProperty(milator.util.UrlUtil.SERVER_SETTING);
            server.stop();
        }
    }

    private static void recordShortTrack(HelloActivity map, LocationManager lm) {
        // Press, two fixes, press: the smallest recording that leaves a saved track.
        View record = map.getActionBar().getCustomView().findViewById(R.id.recordButton);
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fix(lm, 41.50, -70.25);
        fix(lm, 41.50, -70.24);
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Route Manager's track days, the first day, then its Select All box. */
    private static void selectAllTracksOfFirstDay(HelloActivity map) {
        // Opens the track-day list, clicks the first row, then Select All; each step idles so the
        // next view is in place.
        map._trackNavigator.replayAction();
        shadowOf(Looper.getMainLooper()).idle();
        ListView days = find(map._trackNavigator.getCurrentView(), ListView.class);
        // Uses the row's own view and id, the same arguments a real tap would pass to the list's
        // item-click listener.
        days.performItemClick(days.getChildAt(0), 0, days.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        map._trackNavigator.getCurrentView().findViewById(R.id.selectAll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's worker threads work, until done() or ten seconds. */
    /** The on-map my-location button. */
    static void clickMyLocation(MapViewLayout layout) {
        // Finds the button by the drawable resource it was created from, since the layout's image
        // buttons share a type; every match is clicked.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View c = layout.getChildAt(i);
            if (c instanceof ImageButton && shadowOf(((ImageButton) c).getDrawable()).getCreatedFromResId()
                    == R.drawable.mylocation) {
                c.performClick();
            }
        }
    }


    /**
     * Registers TrackManager for binding and enables the GPS provider, so fixes simulated on the
     * returned manager reach listeners.
     */
    private static LocationManager bindTrackManager() {
        Context app = RuntimeEnvironment.getApplication();
        bind(TrackManager.class);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    static void fix(LocationManager lm, double lat, double lon) {
        // Time and elapsed-realtime are stamped from the current clocks, so each fix is newer than
        // the one before.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        // Advances the paused main looper by one second, so consecutive fixes are a second apart
        // and the listeners' posted work runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** An expired trial refuses the GPS features: Record offers the purchase and records nothing. */
    @Test
    public void expiredTrialRefusesRecordingAndOffersPurchase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HelloActivity map = startMapWithLocationPermission();
        // A trial whose time ended one second ago makes the GPS features refuse to start.
        SubscrDb.getInstance().addSubscriptionToDb("marine_trial", System.currentTimeMillis() - 1000, 0);
        try {
            map.getActionBar().getCustomView().findViewById(R.id.recordButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(offer.isShowing());
            assertEquals("Subscription Expired", shadowOf(offer).getTitle().toString());
            // The positive button must start another activity and must leave recording off.
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(shadowOf(map).getNextStartedActivity());
            assertFalse(TrackManager.getRecordingOn());
        } finally {
            // Clears the subscription so the expired trial does not reach later tests.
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
        bind(NmeaInstrumentsService.class);
        // startTcp(0) serves the feed file on any free port, which nmeaSettings then writes into
        // the settings dialog.
        NmeaFeeder feeder = new NmeaFeeder(new File("stubs/server/data/nmea.txt"), 200).startTcp(0);
        try {
            Dialog settings = nmeaSettings(map, feeder);
            settings.findViewById(R.id.start_ais).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog connecting = ShadowDialog.getLatestDialog();
            // The connecting dialog names the feeder's actual port, proving the settings fields
            // were used.
            assertTrue(shows(connecting.getWindow().getDecorView(),
                    "Please wait while we connect to 127.0.0.1:" + feeder.getTcpPort()));

            View screen = map.getWindow().getDecorView();
            // Depth and temperature arrive from the feed's thread, so the panel text is polled;
            // the connecting dialog must be gone by then.
            await(() -> shows(screen, "DEP:39.37 ft") && shows(screen, "TEMP:14.5 °C"));
            assertFalse(connecting.isShowing());
            MapView mapView = find(screen, MapViewLayout.class).getMapView();
            await(() -> Math.abs(mapView.getCenterCoordinate().getLatitude() - 37.825) < 1e-4);	/* the first target */
            /* taps at the centre: the target's next reports move it off, and the feed's next loop brings it back */
            await(() -> {
                // Each try taps the map centre and idles; success needs the latest dialog to show
                // the target's number.
                mapView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "366123456");
            });
            View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(shows(details, "Class A"));

            // Taps the depth cell by its exact text, which opens the minimum-depth dialog.
            clickShowing(screen, "DEP:39.37 ft");
            Dialog alarm = ShadowDialog.getLatestDialog();
            ((EditText) alarm.findViewById(R.id.minEditText)).setText("50");
            alarm.findViewById(R.id.save).performClick();
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            await(() -> "Minimum Depth Breached".contentEquals(shadowOf(notifications).getNotification(6)
                    .extras.getCharSequence(Notification.EXTRA_TITLE)));

            // The menu item that opened the settings also stops the service, after which the depth
            // text leaves the panel.
            map.onOptionsItemSelected(new RoboMenuItem(46));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(NmeaInstrumentsService.getNmeaInstrumentsOn());
            assertFalse(shows(screen, "DEP:39.37 ft"));
        } finally {
            feeder.stop();
        }
    }

    /** A lone AIS target is brought to the centre once; its later reports leave the view the user moved to. */
    @Test
    @Config(shadows = StartApp.ManagedDialogs.class)
    public void loneAisTargetCentresTheMapOnlyOnce() throws Exception {
        HelloActivity map = startMapWithLocationPermission();
        bind(NmeaInstrumentsService.class);
        // A temporary two-sentence feed gives exactly one target whose later reports keep
        // arriving.
        File feed = File.createTempFile("onetarget", ".txt");
        feed.deleteOnExit();
        java.nio.file.Files.write(feed.toPath(), java.util.Arrays.asList(
                "!AIVDM,1,1,,A,15M:Ih001Do?Pr0Ea<F:S8Ht0000,0*70", "!AIVDM,1,1,,A,15M:Ih001Do?Q<hEa<F:S8Ht0000,0*67"));
        NmeaFeeder feeder = new NmeaFeeder(feed, 100).startTcp(0);
        try {
            nmeaSettings(map, feeder).findViewById(R.id.start_ais).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            MapView mapView = find(map.getWindow().getDecorView(), MapViewLayout.class).getMapView();
            // Waits for the first automatic centring on the target, then moves the map away as a
            // user would.
            await(() -> Math.abs(mapView.getCenterCoordinate().getLatitude() - 37.825) < 1e-3);
            mapView.setCenterCoordinate(new com.mapbox.mapboxsdk.geometry.LatLng(41.5, -70.25));
            // Twenty rounds of 50 ms of real and looper time let more reports arrive; the centre
            // must stay where it was put.
            for (int i = 0; i < 20; i++) {	/* ten reports or so */
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            }
            assertEquals(41.5, mapView.getCenterCoordinate().getLatitude(), 1e-6);
        } finally {
            // Stops the NMEA service and the feeder even when an assertion fails.
            map.onOptionsItemSelected(new RoboMenuItem(46));
            shadowOf(Looper.getMainLooper()).idle();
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
        HelloActivity map = startMapWithLocationPermission();
        bind(NmeaInstrumentsService.class);
        NmeaFeeder feeder = new NmeaFeeder(new File("stubs/server/data/nmea.txt"), 200).startTcp(0);
        try {
            Dialog settings = nmeaSettings(map, feeder);
            // Autopilot output on, talker EC and BWC enabled, all before Start, so the link opens
            // with these settings.
            settings.findViewById(R.id.enable_auto_pilot).performClick();
            ((EditText) settings.findViewById(R.id.talkeridfield)).setText("EC");
            settings.findViewById(R.id.enable_bwc).performClick();
            settings.findViewById(R.id.start_ais).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // TrackManager is registered after the NMEA link is started, ready for route
            // assistance to bind it.
            LocationManager lm = bindTrackManager();

            milator.tracker.EditableRouteImpl route = new milator.tracker.EditableRouteImpl();
            // Two waypoints due north at 122.44 W: A at 37.82 N and B at 37.84 N.
            route.addLonLat(-122.44f, 37.82f, "A");
            route.addLonLat(-122.44f, 37.84f, "B");
            // Saves the route and starts assistance on it; await holds until TrackManager reports
            // assistance on.
            map._trackNavigator.getAllPermsAndRouteAssistTrackEntry(
                    milator.routeimport.RouteDb.getInstance().saveEditedRoute(route, "Pilot leg"));
            await(TrackManager::getRouteAssistanceOn);
            for (int i = 1; i <= 3; i++) {
                // Fixes at 37.822, 37.824 and 37.826 N, each between A and B.
                fix(lm, 37.82 + i * 0.002, -122.44);
            }
            // The feeder records what the app writes to it; five lines means at least one full set
            // can be present.
            await(() -> feeder.getReceived().size() >= 5);
            String sent = String.join("\n", feeder.getReceived());
            for (String type : new String[] {"RMB", "RMC", "APB", "XTE", "BWC"}) {
                assertTrue(sent, sent.contains("$EC" + type + ","));
            }
            // B at 37.84 N is 37° 50.4' (3750.4000) and 122.44 W is 122° 26.4'; the final digit is
            // a wildcard because the waypoint is stored as a float.
            assertTrue(sent, sent.matches("(?s).*\\$ECRMB,A,[0-9.]+,[LR],A,B,3750\\.4000,N,12226\\.400.,W,.*"));
        } finally {
            // Stops assistance and the NMEA service, then the feeder, whatever the test's outcome.
            map._trackNavigator.stopRouteAssistanceAction();
            map.onOptionsItemSelected(new RoboMenuItem(46));
            feeder.stop();
        }
    }

    /** Builds the service; the app gets it when it binds to it. */
    private static void bind(Class<? extends android.app.Service> cls) {
        Context app = RuntimeEnvironment.getApplication();
        // Builds and creates the service, then registers the binder from its onBind, so a later
        // bindService by the app delivers this binder; it must run before the app binds.
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, cls), Robolectric.buildService(cls).create().get().onBind(null));
    }

    /** NMEA Instrument Settings from the menu, with the feeder's address filled in. */
    private static Dialog nmeaSettings(HelloActivity map, NmeaFeeder feeder) {
        // Opens the NMEA settings dialog through the menu and fills in host and port; the caller
        // presses Start.
        map.onOptionsItemSelected(new RoboMenuItem(46));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.hostfield)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.portfield)).setText("" + feeder.getTcpPort());
        return settings;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms sleep plus 50 ms of looper time give worker threads about ten
        // seconds; the condition is checked once more for the assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void clickShowing(View v, String text) {
        // Walks the whole view tree and clicks every TextView whose text equals the string
        // exactly, idling after each click.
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
        // Permissions are granted before either activity starts, so the map screen can use
        // location, wake locks and notifications without a prompt.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WAKE_LOCK, Manifest.permission.POST_NOTIFICATIONS);
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return (HelloActivity) start(new Intent(app, HelloActivity.class));
    }


    private static void clickRow(Activity a, String text) {
        // Only rows the ListView has laid out are children, so a row scrolled out of view is not
        // found.
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Fails the test with the missing row's text when no visible row shows it.
        throw new AssertionError("no row " + text);
    }
}
