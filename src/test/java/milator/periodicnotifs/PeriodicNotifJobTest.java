/*
 * Drives the periodic notification path from start to finish under Robolectric, against a local
 * MarineServer started from stub data. UrlUtil.SERVER_SETTING points the app at that server. A
 * trial that ended ten days ago is registered and subscriptions are refreshed. A boot broadcast to
 * AutoStart then schedules an alarm, and the alarm's saved intent is handed straight to
 * MyAlarmBroadCastReceiver. The notification it posts is opened, and pressing Upgrade in the map
 * activity's dialog must start Dungeons. The finally block clears the subscriptions, the property
 * and the server so later tests never see them.
 */
package milator.periodicnotifs;

import static milator.view.HomeAndChartJobsTest.dialog;
import static milator.view.HomeAndChartJobsTest.home;
import static milator.view.HomeAndChartJobsTest.idle;
import static milator.view.HomeAndChartJobsTest.message;
import static milator.view.HomeAndChartJobsTest.press;
import static milator.view.HomeAndChartJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.example.dungeons.Dungeons;
import java.io.File;
import localserver.MarineServer;
import milator.storage.DeviceContext;
import milator.subscriptions.SubscrDb;
import milator.util.UrlUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PeriodicNotifJobTest {

  /** Boot re-arms the periodic check; with the trial expired it notifies, and the notification's map offers the upgrade. */
  @Test
  public void expiredTrialNotifiesAndTheNotificationOffersUpgrade() throws Exception {
    MarineServer server = new MarineServer(new File("stubs/server/data")).start(0);
    System.setProperty(UrlUtil.SERVER_SETTING, server.getHostAndPort());
    Context app = RuntimeEnvironment.getApplication();
    try {
      // Both permissions are granted first so that neither the location nor the notification step
      // is refused.
      shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.POST_NOTIFICATIONS);
      home();
      // The start is in milliseconds and the length in seconds: it started 40 × 86,400,000 ms ago
      // and lasted 30 × 86,400 s, so it ended ten days before now.
      server.addTrial(DeviceContext.getDeviceId(), System.currentTimeMillis() - 40 * 86400000L, 30 * 86400.0);
      SubscrDb.getInstance().refreshSubs(app);
      idle(1000);

      new AutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
      ShadowAlarmManager.ScheduledAlarm alarm =
          shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
      assertNotNull(alarm);
      new MyAlarmBroadCastReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());

      Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
          .getAllNotifications().get(0);
      // Starts the activity named by the notification's content intent, as tapping the
      // notification would.
      Activity map = start(shadowOf(n.contentIntent).getSavedIntent());
      idle(500);
      assertEquals("You need to upgrade to continue using full functionality of the App.", message(dialog()));
      press("Upgrade");
      // getNextStartedActivity returns the intent the map activity fired, which must target
      // Dungeons.
      assertEquals(Dungeons.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    } finally {
      SubscrDb.getInstance().clearSubs();
      System.clearProperty(UrlUtil.SERVER_SETTING);
      server.stop();
    }
  }
}
