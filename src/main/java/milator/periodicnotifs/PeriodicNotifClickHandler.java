/*
 * Turns a tapped periodic notification into an in-app dialog offering an upgrade, chosen by the
 * notification type the activity received. execute shows the dialog only when the rating helper
 * reports the upgrade prompt wait has expired, then records the time so the wait restarts.
 * Choosing Upgrade dismisses the dialog and starts the purchase flow through MapExpiredHelper.
 */
package milator.periodicnotifs;

import android.content.DialogInterface;

import milator.appirater.Appirater;
import milator.mbglintf.MapExpiredHelper;
import milator.util.Dbg;
import milator.view.ActivityWithBuiltInDialogs;

public class PeriodicNotifClickHandler {
	private int _notifType;
	private ActivityWithBuiltInDialogs _activity;
	private Appirater _apiRater = null;
	
	public PeriodicNotifClickHandler(ActivityWithBuiltInDialogs activity, int notifType) {
		_activity = activity;
		_notifType = notifType;
	}
	
	private Appirater getAppirater() {
		if (_apiRater == null) {
			_apiRater = new Appirater(_activity);
		}
		return _apiRater;
	}

	public void execute () {
		executeBody ();
	}
	
	private  void executeBody () {
		Appirater apiRater = getAppirater();
		if (apiRater.hasUpgradePromptWaitTimeExpired() == false) {
			Dbg.println("mbgl:UPD:skip");
			return;
		}
		// These defaults stay for types 3 and 4, which only change the title; any other type
		// returns before anything is shown or recorded.
		String title = "Upgrade to i-Boating Pro?";
		String message = "All Hydrographic Offices strongly recommend that you use the latest updated charts. The application will continue to work even if you do not purchase updates";
			// types 1 and 2 prompt an upgrade, types 3 and 4 offer next year's updates
			switch (_notifType) {
			case 1:
				message = "You would soon need to upgrade to continue using full functionality of the App.";
				title = "Upgrade to i-Boating Pro?";
				break;
				
			case 2:
				message = "You need to upgrade to continue using full functionality of the App.";
				title = "Upgrade to i-Boating Pro?";
				break;
				
			case 3:
				title = "Updates for next year.";
				break;
				
			case 4:
				title = "Updates for next year";
				break;

			default:
				return;
		}
		// we display a dialog box instead of the normal notification bar dialog
		// if the user clicks on the notification bar
		if (title.equals ("") == false) {
			_activity.prepareCustomAskDialog(title, message, "Upgrade", 
				"Cancel", _promptToPurchaseUpgrade, null);
			// Dialog id 2 is the id the click listener dismisses, so the two must stay in step.
			_activity.showDialog(2);
			apiRater.setUpgradePromptShownTime(System.currentTimeMillis());
		}
	}
	
	private void startNewMapsPurchaseFlow() {
		MapExpiredHelper.launchActivityOrBrowserForPurchase(_activity);
	}

	private DialogInterface.OnClickListener _promptToPurchaseUpgrade = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			try {
				_activity.dismissDialog (2);
			} catch (Exception e) {
			}
			startNewMapsPurchaseFlow();
		}
	};

}
