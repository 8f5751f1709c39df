/*
 * Runs as a short-lived started service that decides whether to post a subscription reminder
 * notification and then schedules its own next run. onStartCommand prepares the device context,
 * reads the mode extra to detect a boot start, calls showAlarmIfNecessary, then stops itself.
 * onDestroy arms a wakeup alarm 180 minutes ahead that starts the service again, so each run
 * schedules the next. On non-boot runs, an Appirater wait check gates the notification, SubscrDb
 * picks its type, and showNotification builds and posts it.
 */
package milator.periodicnotifs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;

import java.util.Vector;

import milator.appirater.Appirater;
import milator.mbglintf.HelloActivity;
import milator.storage.DeviceContext;
import milator.subscriptions.SubscrDb;
import milator.util.Dbg;
import milator.util.NotificationUtil;
import milator.view.R;

public class PeriodicNotifService extends Service {
	/**
	 * Intent extra key; a value equal to BOOTUP_MODE skips the notification check, though the run
	 * still reschedules through onDestroy.
	 */
	public static final String MODE = "mode"; // intent key
	public static final String BOOTUP_MODE = "bootup"; // intent value
	
	/**
	 * Every notify call uses this id, so a new notification replaces any earlier one still shown
	 * rather than stacking.
	 */
	private static final int MY_NOTIF_ID = 7;
	/**
	 * Converted in onDestroy as 180 * 60 * 1000 = 10,800,000 ms after the current time.
	 */
	private static final double ALARM_PERIOD_IN_MINUTES = 3.0 * 60; // 3 hours = 180 minutes
	
	private Appirater _apiRater = null;
	private String mChannelId = null;

	public PeriodicNotifService() {
		
	}
	
	@Override	
	public int onStartCommand(Intent intent, int flags, int startId) {
		Dbg.println("mbgl:PeriodicNotifService.onStartCommand");
		
		// Runs before any Appirater or SubscrDb use; a failure is only logged and the run
		// continues.
		boolean prepareDevice = DeviceContext.prepareDeviceContextNoUI(this);
		
		if (!prepareDevice) {
			Dbg.println("mbgl:PeriodicNotifService:An error occured preparing DeviceContext. The app will not work correctly.");
		}
		
		// A null intent, missing extras or any other mode value all count as a normal, non-boot
		// run.
		boolean isbootup = false;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String modeType = extras.getString(MODE);
				if (modeType != null && modeType.equals(BOOTUP_MODE)) {
					isbootup = true;
				}
			}
		}
		showAlarmIfNecessary(isbootup);
		
		// Stopping right after the synchronous check leads to onDestroy, which arms the next
		// alarm; START_NOT_STICKY leaves restarting to that alarm.
		this.stopSelf();
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Register an alarm that causes the service to be started again after ALARM_PERIOD_IN_MINUTES.
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Dbg.println("mbgl:PeriodicNotifService.onDestroy");
		// Request code 0 and an identical intent yield a matching PendingIntent, so each new alarm
		// replaces a pending one instead of adding another.
		alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long)(ALARM_PERIOD_IN_MINUTES * 60 * 1000), PendingIntent.getService(this, 0, new Intent(this, PeriodicNotifService.class), 0));
	}
	
	private void showAlarmIfNecessary(boolean isbootup) {
		//displays alarm periodically
		Dbg.println("mbgl:PeriodicNotifService.showAlarmIfNecessary");
		// On boot nothing is shown; that run only serves to arm the first alarm through onDestroy.
		if (!isbootup) {
			Appirater appirater = getAppirater();
			boolean hasWaitExpired = appirater.hasPeriodicNotificationWaitTimeExpired();
			if (!hasWaitExpired) {
				// notification wait has not expired. Do not display notification.
				Dbg.println("mbgl:PND:skip");
				return;
			}
			Vector subscrsAboutToExpireV = new Vector();
			Vector subscrsThatHaveExpiredV = new Vector();
			SubscrDb subscrdb = SubscrDb.getInstance();
			// The two vectors are passed in but not read here afterwards; a result of 0 means
			// nothing to show, and 1 to 4 select the texts below.
			int notifResult = subscrdb.notificationTypeRequired(subscrsAboutToExpireV, subscrsThatHaveExpiredV);
			if (notifResult == 0) {
				// no notification required
				return;
			}
			else {
				
				String tickerText = "";
				String contentTitle = "";
				String contentBody = "";
				boolean show = true;
				
				switch (notifResult) {
				case 1:
					tickerText = "Upgrade to i-Boating Pro?";
					contentTitle = "Upgrade to i-Boating Pro?";
					contentBody = "You would soon need to upgrade to continue using full functionality of the App.";	
					break;
				case 2:
					tickerText = "Upgrade to i-Boating Pro?";
					contentTitle = "Upgrade to i-Boating Pro?";
					contentBody = "You need to upgrade to continue using full functionality of the App.";	
					break;
				case 3:
					tickerText = "Updates for next year.";
					contentTitle = "Updates for next year.";
					contentBody = "Updates are available for next year. Please click for details";	
					break;
				case 4:
					tickerText = "Updates for next year";
					contentTitle = "Updates for next year";
					contentBody = "Updates are available for next year. Please click for details";	
					break;
				default:
					break;
				}
				if (show) {
					showNotification(tickerText, contentTitle, contentBody, notifResult);
					// Recording the time restarts the wait checked above, so later runs return
					// early until it expires again.
					appirater.setPeriodicNotificationShownTime(System.currentTimeMillis());
				}
			}
		}
	}
	
	/**
	 * Created on first use and reused for the rest of this service instance.
	 */
	private Appirater getAppirater() {
		if (_apiRater == null) {
			_apiRater = new Appirater(this);
		}
		return _apiRater;
	}
	
	/**
	 * The channel is created once per instance; later calls reuse the cached id.
	 */
	private void createNotifcationChannelifNecessary() {
		if (mChannelId == null) {
			mChannelId = NotificationUtil.createNotificationChannelFolioUpdates(this);
		}	
	}
	/**
	 * With request code 0 and FLAG_UPDATE_CURRENT, a reused PendingIntent takes the latest extras,
	 * so a tap opens HelloActivity in the mode of the most recent notification.
	 */
	Notification getNotification(String tickerText, String contentTitle, String contentBody, int notifType) {
		createNotifcationChannelifNecessary();
		Intent intent = new Intent(this, HelloActivity.class);
		String mode = HelloActivity.PeriodicNotifModeTypeToString(notifType);
		intent.putExtra("mode", mode);
		intent.putExtra("key", "");
		intent.putExtra("name", "");
	
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, 
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, mChannelId );
		
		notifBuilder.setSmallIcon(R.drawable.berryski_icon_notif);
		notifBuilder.setTicker(tickerText);
		
		notifBuilder.setContentTitle(contentTitle);
		notifBuilder.setContentText(contentBody);
		notifBuilder.setContentIntent(contentIntent);
		notifBuilder.setOngoing(false);
		Notification notification = notifBuilder.getNotification();
		
		// Sound, vibration and auto-cancel are added after building, so a tap also dismisses the
		// notification.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Dbg.println("mbgl:mode="+mode);
		
		return notification;
	}
	private void showNotification(String tickerText, String contentTitle, String contentBody, int notifType) {
        Dbg.println("mbgl:PeriodicNotifService.showNotification");
		Notification notification = getNotification(tickerText, contentTitle, contentBody, notifType);
				
		final NotificationManager mgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Note that we use the same ID in all cases
		mgr.notify(MY_NOTIF_ID, notification);
		
		
	}
	
}
