/*
 * Holds the rating-prompt parameters as one lazily created instance and exposes each value through
 * a getter. Construction layers three sources in order: the constant defaults, locale texts from
 * resources, then whatever the stored file supplies, so stored values win. updateRatingParamsDb
 * swaps in new params and saves their compact form, and refreshParams hands fetching to
 * RefreshRatingParamsOverNetwork.
 */
package milator.appirater;

import android.app.Activity;
import android.content.Context;

import milator.storage.TrackStorePreferences;
import milator.util.FileUtil;

public class RatingParamsDb {
	static private RatingParamsDb _singleton;
	private ConfigurableParams _params;
	private RefreshRatingParamsOverNetwork _refreshObj = null;
		
	public static RatingParamsDb getInstance(Context ctx) {
		if (RatingParamsDb._singleton == null) {
			RatingParamsDb._singleton = new RatingParamsDb(ctx);
		}
		return RatingParamsDb._singleton;
	}
	
	RatingParamsDb(Context ctx) {
		_params = new ConfigurableParams();
		_params.setLocaleSpecificAlertDialogMessages(ctx);
		// Runs after the locale texts are set, so texts saved in the file override the translated
		// ones.
		loadFromFile();
	}
	
	private void loadFromFile() {
		String s = FileUtil.readStringFromFile(TrackStorePreferences.getInstance().getRatingParamsDbFileUrl());
		if (s != null) {
			// The parse result is ignored; on failure the defaults and locale texts stay in use,
			// along with any fields parsed before the error.
			_params.parseFromString(s);
		}		
	}
	
	void updateRatingParamsDb(ConfigurableParams newParams) {
		try {
			// Computed before the swap, so if toString throws, the current params stay in effect.
			String newParamsString = newParams.toString(false);
			// Update memory first, so the new params are used even if writing the file fails.
			_params = newParams;
			FileUtil.writeStringToFile(TrackStorePreferences.getInstance().getRatingParamsDbFileUrl(), newParamsString);
		} catch (Exception e) {
			// Nothing done.
		}
	}
	
	int SIG_EVENTS_UNTIL_PROMPT() {
		return _params._sigEventsTillPrompt;
	}
	
	int MINIMUM_NUMBER_OF_DOWNLOADED_MAPS() {
		return _params._minimumNumDownloads;
	}
	
	int DAYS_UNTIL_PROMPT() {
		return _params._daysTillPrompt;
	}
	
	int USES_UNTIL_PROMPT() {
		return _params._numTimesMapAppearsBeforePrompt;
	}
	
    int TIME_BEFORE_REMINDING() {
    	return _params._daysBeforeReminding;
    }
    
    int MAX_NUM_REMINDERS() {
    	return _params._maxNumReminders;
    }
    	
	String APPIRATER_MESSAGE_TITLE() {
		return _params._alertTitle;
	}

	String APPIRATER_MESSAGE() {
		return _params._alertMessage;
	}
	
	String APPIRATER_RATE_BUTTON() {
		return _params._rateButtonText;
	}
	
	String APPIRATER_RATE_LATER()  {
		return _params._rateCancelButtonText;
	}
	
	boolean IS_PERMANENT_RATE_BUTTON_ALLOWED() {
		return _params._okayToShowPermanentRateButton;
	}
	
	@Override
	public String toString() {
		String str = _params.toString(true);
		return ((str != null ) ? str : "");
	}

	public void refreshParams(Activity callerActivity) {
		// Cancel any refresh still in progress before starting a new one.
		if (_refreshObj != null) {
			_refreshObj.cancel();
		}
		_refreshObj = new RefreshRatingParamsOverNetwork(callerActivity);
		_refreshObj.refresh();
	}

}
