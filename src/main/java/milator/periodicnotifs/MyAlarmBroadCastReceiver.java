/*
 * Runs a recurring background check that may post an upgrade or next-year-updates notification. On
 * each alarm broadcast, onReceive prepares the device context without UI, schedules the next alarm
 * three hours ahead, then asks the subscription database which notification is due. One is shown
 * only when the rating helper says the periodic wait has expired, and the shown time is recorded
 * so the wait restarts. Tapping it opens HelloActivity with the notification type encoded as the
 * mode extra.
 */
package milator.periodicnotifs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.Vector;

import milator.appirater.Appirater;
import milator.mbglintf.HelloActivity;
import milator.storage.DeviceContext;
import milator.subscriptions.SubscrDb;
import milator.util.Dbg;
import milator.util.NotificationUtil;
import milator.view.R;

public class MyAlarmBroadCastReceiver extends BroadcastReceiver {
	private static final long DEFAULT_TIME_DELTA_IN_SECS = 3*3600; // 3 hours
	private static final int MY_NOTIF_ID = 7;
	private String mChannelId = null;
	private Appirater _apiRater = null;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		Dbg.println("mbgl:MyAlarmBroadCastReceiver.onReceive");
		// If this fails no next alarm is scheduled, so checks stop until resetAlarmToNextTime is
		// called again.
		if (DeviceContext.prepareDeviceContextNoUI(context) == false) {
			Dbg.println ("mbgl:MyAlarmBroadCastReceiver:An error occured preparing DeviceContext. The app will not work correctly.");
			return;
		}
		// Rescheduling comes first, each step in its own catch, so a failure while building the
		// notification still leaves the next check scheduled.
		try {
			// schedule the next periodic check
			resetAlarmToNextTime(context);
		} catch (Exception e) {
			Dbg.println("Error in resetAlarmToNextTime:" + e.toString());
		}
		try {
			showAlarmIfNecessary(false, context);
		} catch (Exception e2) {
			Dbg.println("Error in broadcast handling:" + e2.toString());
		}
    }
	
	/**
	 * Posts the type 1 upgrade notification unconditionally, skipping the wait-time and
	 * subscription checks.
	 */
	private void showAlarmIfNecessaryDebug(boolean bypassCheck, Context context) {
		String ticker = "Upgrade to i-Boating Pro?";
		String title = "Upgrade to i-Boating Pro?";
		String text = "You would soon need to upgrade to continue using full functionality of the App.";
		int notificationMode = 1;
		showNotification(ticker, title, text, notificationMode, context);
	}
	
	public static void resetAlarmToNextTime(Context ctxt) {
		resetAlarmToNextTime(ctxt, DEFAULT_TIME_DELTA_IN_SECS);
	}
		
	/**
	 * delayInSecs is a count of seconds. The same component intent and request code 0 are
	 * used every time, so the PendingIntent matches and set replaces the pending alarm rather than
	 * adding another. RTC_WAKEUP fires on wall-clock time even while the device sleeps.
	 */
	private static void resetAlarmToNextTime(Context ctxt, long delayInSecs) {
		Intent intent = new Intent(ctxt, MyAlarmBroadCastReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, intent, NotificationUtil.addImmutabilityFlag(0));
		// Example: the default 10800 seconds becomes 10,800,000 ms added to the current wall-clock
		// time.
		long currTime = System.currentTimeMillis();
		AlarmManager mgr = (AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
		// the delay is given in seconds
		mgr.set(AlarmManager.RTC_WAKEUP, currTime + delayInSecs*1000L, pi);

	}
	
	private void createNotifcationChannelifNecessary(Context context) {
		// The channel id is cached per receiver instance, so each new instance creates it again.
		if (mChannelId == null) {
			mChannelId = NotificationUtil.createNotificationChannelFolioUpdates(context);
		}
	}
	
	/**
	 * Builds a one-shot notification with default sound and vibration that removes itself when
	 * tapped. Request code 0 with FLAG_UPDATE_CURRENT makes a newer notification replace the
	 * extras of an older pending click intent.
	 */
	Notification getNotification(String ticker, String title, String message, int notifMode, Context context) {
		createNotifcationChannelifNecessary(context);
		Intent startIntent = new Intent(context, HelloActivity.class);
		String mode = HelloActivity.PeriodicNotifModeTypeToString(notifMode);
		startIntent.putExtra("mode", mode);
		// we don't want the notification click to take us to a map!
		startIntent.putExtra("key", "");
		startIntent.putExtra("name", "");
		PendingIntent intentClick = PendingIntent.getActivity(context, 0, startIntent, NotificationUtil.addImmutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, mChannelId);
		notificationBuilder.setSmallIcon(R.drawable.berryski_icon_notif);
		notificationBuilder.setTicker(ticker);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);
		notificationBuilder.setContentIntent(intentClick);
		notificationBuilder.setOngoing(false);
		// Completed the notification building
		Notification notification = notificationBuilder.getNotification();
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// this flag makes it go away after it has been clicked
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Dbg.println("mbgl:mode=" + mode);
		return notification;
	}

	private void showNotification(String ticker, String title, String message, int notifMode, Context context) {
		Dbg.println("mbgl:PeriodicNotifService.showNotification");
		Notification notification = getNotification(ticker, title, message, notifMode, context);
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 7 makes a new notification replace any earlier one from this receiver still
		// on screen.
		nm.notify(MY_NOTIF_ID, notification);
	}
	
	private void showAlarmIfNecessary(boolean bypassCheck, Context context) {
		Dbg.println("mbgl:PeriodicNotifService.showAlarmIfNecessary");
		// With bypassCheck true nothing is shown; onReceive passes false.
		if (bypassCheck == true) {
			// for debugging purposes
			return;
		}

		Appirater apiRater = getAppirater(context);
		if (apiRater.hasPeriodicNotificationWaitTimeExpired() == false) {
			Dbg.println("mbgl:PND:skip");
			return;
		}
		Vector mapKeys = new Vector();
		Vector extendedChartSubscrKeys = new Vector();
		String ticker = "";
		String title = "";
		String message = "";
		int type = SubscrDb.getInstance().notificationTypeRequired (mapKeys, extendedChartSubscrKeys);
		// Types 1 and 2 differ only in "soon" versus now; 3 and 4 only by the title's trailing
		// period, mirrored in PeriodicNotifClickHandler.
		switch (type) {
		case 0:
			// no notification required
			return;
		case 1:
			title = "Upgrade to i-Boating Pro?";
			ticker = title;
			message = "You would soon need to upgrade to continue using full functionality of the App.";
			break;
		case 2:
			title = "Upgrade to i-Boating Pro?";
			ticker = title;
			message = "You need to upgrade to continue using full functionality of the App.";
			break;

		case 3:
			title = "Updates for next year.";
			ticker = title;
			message = "Updates are available for next year. Please click for details";
			break;
			
		case 4:
			title = "Updates for next year";
			ticker = title;
			message = "Updates are available for next year. Please click for details";
			break;

		// Any other type leaves the texts empty but still posts, passing its number on as the
		// mode.
		default:
			break;
		}

		showNotification(ticker, title, message, type, context);
		// Recording the time after posting makes hasPeriodicNotificationWaitTimeExpired block
		// further notifications until the wait elapses.
		apiRater.setPeriodicNotificationShownTime(System.currentTimeMillis());
	}
	
	private Appirater getAppirater(Context context) {
		if (_apiRater == null) {
			_apiRater = new Appirater(context);
		}
		return _apiRater;
	}
}
