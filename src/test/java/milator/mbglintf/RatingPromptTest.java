/*
 * Checks the in-app rating prompt by driving the app under Robolectric against a local
 * MarineServer. Each test points the app at the server through a system property and opens the map
 * activity. The download grid then fetches rating parameters, and a GPX import gives the prompt a
 * chance to appear. The server's stats list grows by one entry per request it receives, and the
 * tests wait on its size to know a fetch or a report has arrived. After a test that reached the
 * map, stopServer puts empty parameters on the server and refreshes them in the app.
 */
package milator.mbglintf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static milator.mbglintf.RouteManagerTest.click;
import static milator.mbglintf.RouteManagerTest.imageButton;
import static milator.view.HomeAndChartJobsTest.press;
import static milator.view.HomeAndChartJobsTest.start;
import static milator.view.TideStationsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import localserver.MarineServer;
import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.UrlUtil;
import milator.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    /**
     * Started for each test on a free port; its host and port reach the app through
     * UrlUtil.SERVER_SETTING.
     */
    private MarineServer server;
    /**
     * The server's live list: one entry per request received, each a list of name/value pairs read
     * as p[0] and p[1]. Tests poll its size to know a request arrived.
     */
    private List<List<String[]>> stats;
    /**
     * Set by promptByImport; it stays null when a test never reaches the map, and then stopServer
     * skips the reset.
     */
    private HelloActivity map;

    @Before
    public void startServer() throws Exception {
        server = new MarineServer(new File("stubs/server/data")).start(0);
        // The app reads its server address from this property, so it is set before any activity
        // starts.
        System.setProperty(UrlUtil.SERVER_SETTING, server.getHostAndPort());
        stats = server.getStats();
    }

    @After
    public void stopServer() throws Exception {
        // The rating parameters are kept for the process: put the defaults back for the other tests.
        if (map != null) {
            // Empty parameters, so the refresh below fetches the server's defaults rather than a
            // test's settings.
            server.setRatingParams("<rpar></rpar>");
            // The count before the refresh; the loop below waits for it to grow, which shows the
            // app's request reached the server.
            int asked = stats.size();
            milator.appirater.RatingParamsDb.getInstance(map).refreshParams(map);
            // Polls at most 100 times at 25 ms, about 2.5 s, and goes on even if no request
            // arrived.
            for (int i = 0; i < 100 && stats.size() == asked; i++) {
                Thread.sleep(25);
            }
            // The extra pause and the looper drain let the app apply the refreshed parameters
            // before the next test starts.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.clearProperty(UrlUtil.SERVER_SETTING);
        server.stop();
    }

    /**
     * The download grid fetches the rating parameters; an import then meets them: the dialog shows the
     * server's texts, Later sends the stats, and the map keeps the permanent rate button.
     */
    @Test
    public void importAfterParamsPromptsRatingAndLaterSendsStats() throws Exception {
        Dialog rate = promptByImport();
        assertTrue(rate.isShowing());
        assertEquals("If you enjoy the app, would you take a moment to rate it?",
                ((TextView) rate.findViewById(R.id.appirater_message_area)).getText().toString());
        click(map, "Later");
        // Later makes the app send a second request; its pairs must carry nrg=1 and gi=1.
        waitFor(() -> stats.size() == 2);
        assertTrue(stats.get(1).stream().anyMatch(p -> p[0].equals("nrg") && p[1].equals("1")));
        assertTrue(stats.get(1).stream().anyMatch(p -> p[0].equals("gi") && p[1].equals("1")));

        click(map, "Create New Route"); // shows the map
        // Searched by the drawable's resource id; a null here means no visible rate button is on
        // the map.
        View rateMe = imageButton(map.getWindow().getDecorView(), R.drawable.rate_me_button);
        assertNotNull(rateMe);
        assertEquals(View.VISIBLE, rateMe.getVisibility());
    }

    /** After Later, the server's reminder wait of 30 days holds: the next import does not prompt again. */
    @Test
    public void laterWaitsTheServersReminderDays() throws Exception {
        // days_remind holds the 30-day wait the second import must respect, and cncl gives the
        // text of the button that Later clicks.
        server.setRatingParams("<rpar num_days=\"0\" map_views=\"1\" days_remind=\"30\"><cncl>Later</cncl></rpar>");
        Dialog rate = promptByImport();
        click(map, "Later");
        importGpx();
        // After the second import, the latest dialog is the import's own result, which has no
        // rating message area; a new prompt would have one.
        assertFalse(rate.isShowing());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.appirater_message_area));
    }

    /** The map screen: its first dialogs declined, the download button opens the grid, which asks for the
     * rating parameters; then a GPX file imported from the route manager. Returns the dialog after its success. */
    private Dialog promptByImport() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent runs first, so the app's start-up happens before the map activity is
        // built.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The base directory is kept for the process; another test may have moved it to a folder now gone.
        TrackStorePreferences.getInstance().setTrackDirectory(DeviceContext.getTopDirectory());
        map = (HelloActivity) start(new Intent(app, HelloActivity.class));
        // Declines each start-up alert in turn, using Negative if it is visible and Positive
        // otherwise. It idles the looper so the next alert can show, and stops at the first dialog
        // that is not a showing AlertDialog.
        while (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            (d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE
                    ? d.getButton(AlertDialog.BUTTON_NEGATIVE) : d.getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The download arrow opens the grid, which makes the app fetch the rating parameters; the
        // wait that follows needs that first stats entry.
        imageButton(map.getWindow().getDecorView(), R.drawable.download_arrow).performClick();
        waitFor(() -> stats.size() == 1);
        // Opens the route manager, whose menu holds the import entries used by importGpx.
        map.getActionBar().getCustomView().findViewById(R.id.routeManagerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        importGpx();
        // importGpx has pressed OK on the success dialog, so the latest dialog is whatever showed
        // after it, which is the rating prompt when the parameters allow one.
        return ShadowDialog.getLatestDialog();
    }

    private void importGpx() throws Exception {
        // Rewritten in the cache dir on every call, so both imports in a test read the same
        // one-waypoint file.
        File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "harbour.gpx");
        try (FileWriter w = new FileWriter(gpx)) {
            w.write("<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
                    + "<wpt lat=\"41.52\" lon=\"-70.67\"><name>Harbour</name></wpt></gpx>");
        }
        click(map, "Import GPX/KML");
        click(map, "Import from File");
        // Answers the file picker that the import started, with RESULT_OK and the file's URI, as
        // if the user had picked it.
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        // The import finishes asynchronously; this waits until the latest alert carries the
        // success title.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Import successful".contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        press("OK");
    }
}
