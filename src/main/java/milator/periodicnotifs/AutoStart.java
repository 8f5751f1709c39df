package milator.periodicnotifs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import milator.util.Dbg;

/**
 * Alarms set with AlarmManager do not survive a reboot, so the periodic check is rescheduled on
 * boot. Exceptions are swallowed.
 */
public class AutoStart extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		try {
			Dbg.println("mbgl:AutoStart::onReceive");
			// reset the periodic notif alarm if the BootCompleted broadcast was received.
			// the set alarm message is lost across boots.
			MyAlarmBroadCastReceiver.resetAlarmToNextTime(context);
		} catch (Exception e) {

		}
	}
}
