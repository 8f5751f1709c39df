/*
 * Decides when to show a dialog asking the user to rate the app, keeping usage counters in the
 * RaterStats singleton. Those counters are persisted to a private SharedPreferences file named
 * after the package plus "_rate". Launch, foreground and significant-event calls bump a counter
 * and save it. A dialog appears only if the caller allows prompting, the rating conditions hold
 * and a network is connected. The dialog's three buttons record rate, remind-later or decline,
 * save, and send the stats on a new thread. Counters are reset when the installed version code
 * differs from the stored one. The class also records when periodic notifications and upgrade
 * prompts were last shown, with waits of 30 and 20 days.
 */
package milator.appirater;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;
import java.util.Vector;

import milator.storage.AppType;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.subscriptions.SubscrDb;
import milator.view.R;

public class Appirater {

        private Context mContext;
        
        /**
         * Holds the dialog currently shown so it can be dismissed on pause or before another is
         * shown.
         */
        private Dialog _dialog;
  	  private static final long DAYS_FOR_PERIODIC_NOTIF = 30;
  	  private static final long DAYS_FOR_UPGRADE_PROMPT = 20;
           
          /**
           * The stats are reset with version -1 before loading. With no saved "fud" key, those
           * reset values stay in place.
           */
          public Appirater(Context mContext) {
                  _dialog = null;
           this.mContext = mContext;
           RaterStats.getInstance();//force load state.
           reinitForNewVersion(-1);
           loadSettings();
          }

          // call this if you'd like a launch count
          public void appLaunched(boolean canPromptForRating) {
            incrementAndRate(canPromptForRating);
          }

          // call this if you'd like a launch count
          public boolean appEnteredForeground(boolean canPromptForRating) {
            return incrementAndRate(canPromptForRating);
          }

          /**
           * The flag is OR'ed into the stored feature mask.
           */
          public boolean userDidSignificantEvent(boolean canPromptForRating, int featureFlag) {
            return incrementSignificantEventAndRate(canPromptForRating, featureFlag);
          }
           
          //assumes we are on the UI thread.
          private boolean incrementAndRate(boolean canPromptForRating)
          {
            // A true result means showRatingAlert was called; that method can still return without
            // a dialog when AppType does not allow prompting for this app.
            incrementUseCount();
            // Show the rating alert if appropriate
            if ((canPromptForRating == true) && (ratingConditionsHaveBeenMet(false) == true)) {
            	//check for network connectivity. If not connected, dont prompt.
            	boolean connected = connectedToNetwork();
            	if (connected == true) {
            		showRatingAlert();
            		return true;
            	}
            }
            return false;
          }

          //assumes we are on the UI thread.
          private boolean incrementSignificantEventAndRate(boolean canPromptForRating, int featureFlag)
          {
            // Same gating as incrementAndRate, after counting the event instead of a use.
            incrementSignificantEventCount(featureFlag);
            // Show the rating alert if appropriate
            if ((canPromptForRating == true) && (ratingConditionsHaveBeenMet(false) == true)) {
            	//check for network connectivity. If not connected, dont prompt.
            	boolean connected = connectedToNetwork();
            	if (connected == true) {
            		showRatingAlert();
            		return true;
            	}
            }
            return false;
          }

          /**
           * A missing manager, no active network or any exception all count as not connected.
           */
          private boolean connectedToNetwork() {
	     
        	  try {
		       	ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		   		if (cm != null) {
		   		        NetworkInfo netInfo = cm.getActiveNetworkInfo();
		   		        if (netInfo != null && netInfo.isConnected()) {
		   		                return true;
		   		        } else {
		   		                return false;
		   		        }
		   		}
		   		return false;
        	  } catch (Exception e) {
        		  System.out.println("connectedToNetwork:"+e.toString());
        		  return false;
        	  }
          }
          
          private void showRatingAlert()
          {
        if (AppType.canPromptForRatingsForThisApp() ==false)
        	return;

        // Only the newest dialog is referenced, so any earlier one is closed first.
        dismissExistingDialog();
        
    	final Dialog rateDialog = new Dialog(mContext);
            
                mContext.getResources();
                
                try {
                final PackageManager pm = mContext.getPackageManager();
                pm.getApplicationLabel(pm.getApplicationInfo(mContext.getPackageName(), 0));
                } catch (Exception e) {
                	
                }                        
            RatingParamsDb appiratertext = RatingParamsDb.getInstance(mContext);
    	rateDialog.setTitle(appiratertext.APPIRATER_MESSAGE_TITLE());
            rateDialog.setContentView(R.layout.appirater);

            TextView tv = (TextView) rateDialog.findViewById(R.id.appirater_message_area);
            tv.setText(appiratertext.APPIRATER_MESSAGE());
            
            Button b1 = (Button) rateDialog.findViewById(R.id.appirater_rate_button);
            b1.setText(appiratertext.APPIRATER_RATE_BUTTON());
            
            Button b2 = (Button) rateDialog.findViewById(R.id.appirater_rate_later_button);
            b2.setText(appiratertext.APPIRATER_RATE_LATER());
            
            Button b3 = (Button) rateDialog.findViewById(R.id.appirater_cancel_button);

            // The rating is recorded and the dialog closed only if the store activity starts. When
            // no activity can handle the review URL, the dialog stays open and nothing is saved.
            b1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	try {
	                        Uri uri = Uri.parse(AppType.getUrlToLaunchForReview());
	                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	                        try {
	                                mContext.startActivity(goToMarket);
	
	                                RaterStats.getInstance().mRatedCurrentVersion = true;
	                                saveSettings();
	                                
	                                send_analytics_stats();
	                                rateDialog.dismiss();
	
	                        } catch (ActivityNotFoundException e) { }
                	} catch (Exception ex) {
                		
                	}
                }
            });
            // The request time and the reminder count feed the TIME_BEFORE_REMINDING and
            // MAX_NUM_REMINDERS checks in ratingConditionsHaveBeenMet.
            b2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        RaterStats.getInstance().mReminderRequestDate = new Date();
        RaterStats.getInstance().mNumRemindersGiven++;
        saveSettings();
        send_analytics_stats();
        rateDialog.dismiss();
                }
            });
            // Declining blocks every later prompt until the stats are reset for a new version.
            b3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
        RaterStats.getInstance().mDeclinedToRate = true;
        saveSettings();
        send_analytics_stats();
        rateDialog.dismiss();
                }
            });

        rateDialog.show();
        _dialog = rateDialog;
      }

      /**
       * Failures while dismissing are ignored, and the reference is cleared regardless.
       */
      private void dismissExistingDialog() {
    	if (_dialog != null) {
              try {
        	_dialog.dismiss();
              } catch (Exception e) { }
              
              _dialog = null;
          }
      }
      
      /**
       * Called when the activity pauses, so the dialog does not stay attached to a paused
       * activity.
       */
      public void OnActivityPause() {
    	dismissExistingDialog();
      }
      
      //assume RaterStats is loaded.
      private boolean ratingConditionsHaveBeenMet(boolean permRatingButtonClicked) {
                // The checks in order are: enough days since first use, enough uses, at least one
                // downloaded map or significant event, not declined, and not already rated.
                // Without the permanent button, the reminder limit and the reminder wait also
                // apply.
                RatingParamsDb appiratertext = RatingParamsDb.getInstance(mContext);

                Date dateOfFirstLaunch = new Date();
                double timeSinceFirstLaunch = dateOfFirstLaunch.getTime() - RaterStats.getInstance().mFirstUseDate.getTime();
                // One day is 86,400,000 ms, so a setting of 5 days requires 432,000,000 ms.
                double timeUntilRate = 1000L * 60 * 60 * 24 * appiratertext.DAYS_UNTIL_PROMPT();
                if (timeSinceFirstLaunch < timeUntilRate) return false;

                if (RaterStats.getInstance().mUseCount < appiratertext.USES_UNTIL_PROMPT()) return false;

                //must be done some minimal work to warrant remind me later.
                if ((MapDb.getInstance().numDownloadedMaps() + 
                		RaterStats.getInstance().mSignificantEventCount) < 1)
                	return false;
                
                if (permRatingButtonClicked == false) {
	                if (RaterStats.getInstance().mNumRemindersGiven >= appiratertext.MAX_NUM_REMINDERS()) {
	                	return false;
	                }
                }

                if (RaterStats.getInstance().mDeclinedToRate) {
                	return false;
                }
                //reached already
                if (RaterStats.getInstance().mRatedCurrentVersion) {
                	return false;
                }

                //user opted to be reminded later
                if (permRatingButtonClicked == false) {
	                // if the user wanted to be reminded later, has enough time passed?
	                if (RaterStats.getInstance().mReminderRequestDate != null) {
		                Date timeReminderWasRequested = new Date();
		                double timeSinceReminderRequest = timeReminderWasRequested.getTime() - RaterStats.getInstance().mReminderRequestDate.getTime();
		                double timeUntilReminder = 1000L * 60 * 60 * 24 * appiratertext.TIME_BEFORE_REMINDING();
		                if (timeSinceReminderRequest < timeUntilReminder) return false;
	            	}
                }
                return true;
          }

          // reinitialize all the variables for a new version.
          private void reinitForNewVersion(int appVersion) {
        	  // Delegates to RaterStats, which holds all counters; nothing is saved here.
        	  RaterStats.getInstance().reinitForNewVersion(appVersion);
          }
          
          /**
           * The version code is -1 if lookup fails, and a stored -1 adopts the current code. On a
           * matching version the first-use date is filled in and the use count increments. On a
           * different version the stats are reset, so this launch is not counted. The stats are
           * saved in both cases.
           */
          private void incrementUseCount() {
                // get the app version
                int appVersion = -1;
                try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) { }
                
                if (RaterStats.getInstance().mCurrentVersion == -1)
                	RaterStats.getInstance().mCurrentVersion = appVersion;
                
                if (RaterStats.getInstance().mCurrentVersion == appVersion) {
            	if (RaterStats.getInstance().mFirstUseDate == null)
            		RaterStats.getInstance().mFirstUseDate = new Date();
            	RaterStats.getInstance().mUseCount++;
          	} else {
            	reinitForNewVersion(appVersion);
          	}
          	
          	saveSettings();
          }
         
          /**
           * Unlike a use, a version change sets the event count to 1 so the triggering event still
           * counts. Flags accumulate bitwise: flags 1 then 4 give 5.
           */
          private void incrementSignificantEventCount(int featureFlag) {
                // get the app version
                int appVersion = -1;
                try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) { }
                
                if (RaterStats.getInstance().mCurrentVersion == -1)
                	RaterStats.getInstance().mCurrentVersion = appVersion;
                
                if (RaterStats.getInstance().mCurrentVersion == appVersion) {
            	if (RaterStats.getInstance().mFirstUseDate == null)
            		RaterStats.getInstance().mFirstUseDate = new Date();
            	RaterStats.getInstance().mSignificantEventCount++;
          	} else {
            	reinitForNewVersion(appVersion);
            	RaterStats.getInstance().mSignificantEventCount = 1;
          	}
          	RaterStats.getInstance().mFeaturesUsed = RaterStats.getInstance().mFeaturesUsed | featureFlag;
          	saveSettings();
          }
                  
	private String getFileNameForRatingPrefs() {
		return mContext.getPackageName() +"_" + "rate";
	}
          
          /**
           * The core values load only when "fud" exists. saveSettings always writes "fud", so any
           * earlier save qualifies. A stored -1 stands for an unset date. Errors are ignored, so
           * the values set by reinitForNewVersion remain.
           */
          private void loadSettings() {
                // load the data from shared preferences
        	  try {
	                mContext.getResources();
	                // check to see if anything is in shared preferences (if not, nothing else will be either)
	                SharedPreferences sp = mContext.getSharedPreferences(getFileNameForRatingPrefs(), Context.MODE_PRIVATE);
	                if (sp.contains("fud")) {
	              	
	                        long firstUseDate = sp.getLong("fud", -1);
	                        if (-1 != firstUseDate)
	                        	RaterStats.getInstance().mFirstUseDate = new Date(firstUseDate);
	                        long reminderRequestDate = sp.getLong("rrd", -1);
	                        if (-1 != reminderRequestDate)
	                        	RaterStats.getInstance().mReminderRequestDate = new Date(reminderRequestDate);
	                        RaterStats.getInstance().mUseCount = sp.getInt("ucm", 0);
	                        RaterStats.getInstance().mSignificantEventCount = sp.getInt("sec", 0);
	                        RaterStats.getInstance().mCurrentVersion = sp.getInt("acv", 0);
	                        RaterStats.getInstance().mRatedCurrentVersion = sp.getBoolean("rcv", false);
	                        RaterStats.getInstance().mDeclinedToRate = sp.getBoolean("dtr", false );
	                        RaterStats.getInstance().mFeaturesUsed  = sp.getInt("afu", 0);
	                        RaterStats.getInstance().mNumRemindersGiven = sp.getInt("nrg", 0);
	                }
	                
	                if (sp.contains("pnd")) {
	                  	
	                        long pnd = sp.getLong("pnd", -1);
	                        if (-1 != pnd)
	                        	RaterStats.getInstance().mLastPeriodicNotifDate = new Date(pnd);
	                }
	                
	                if (sp.contains("upd")) {
	              	
	                        long upd = sp.getLong("upd", -1);
	                        if (-1 != upd)
	                        	RaterStats.getInstance().mLastUpgradePromptDate = new Date(upd);
	                }
        	  } catch (Exception e) {
        		  
        	  }
          }
          
          /**
           * Writes all eleven keys, with unset dates stored as -1 to match loadSettings. commit
           * writes synchronously, and failures are ignored.
           */
          private void saveSettings()
          {
        	try {
                  mContext.getResources();

                  SharedPreferences sp = mContext.getSharedPreferences(getFileNameForRatingPrefs(), Context.MODE_PRIVATE);
                  
                  final SharedPreferences.Editor spe = sp.edit();
            
                  spe.putLong("fud", RaterStats.getInstance().mFirstUseDate != null ? RaterStats.getInstance().mFirstUseDate.getTime() : -1);
                  spe.putLong("rrd", RaterStats.getInstance().mReminderRequestDate != null ? RaterStats.getInstance().mReminderRequestDate.getTime() : -1);
                  spe.putLong("pnd", RaterStats.getInstance().mLastPeriodicNotifDate != null ? RaterStats.getInstance().mLastPeriodicNotifDate.getTime() : -1);
                  spe.putLong("upd", RaterStats.getInstance().mLastUpgradePromptDate != null ? RaterStats.getInstance().mLastUpgradePromptDate.getTime() : -1);
                  spe.putInt("ucm", RaterStats.getInstance().mUseCount);
                  spe.putInt("sec", RaterStats.getInstance().mSignificantEventCount);
                  spe.putInt("acv", RaterStats.getInstance().mCurrentVersion);
                  spe.putBoolean("rcv", RaterStats.getInstance().mRatedCurrentVersion );
                  spe.putBoolean("dtr", RaterStats.getInstance().mDeclinedToRate );
                  
                  spe.putInt("afu", RaterStats.getInstance().mFeaturesUsed  );
                  spe.putInt("nrg", RaterStats.getInstance().mNumRemindersGiven );
                  
                  spe.commit();
        	} catch (Exception e) {
        		
        	}
          }
          
         
         	//assume RaterStats is loaded.
          	private boolean hasUserRatedCurrentVersion() {
                // check to see if the user has already rated the current version
                return RaterStats.getInstance().mRatedCurrentVersion;
          }

          	private Vector getKeyValueArray() {
          		return RaterStats.getInstance().getKeyValueArray();
          	}
          	   
          	/**
          	 * A snapshot of the stats is taken here and sent by SendAppRateStats on a newly
          	 * started thread, away from the caller's thread.
          	 */
          	private void send_analytics_stats() {
        	
        		Vector pairs = getKeyValueArray();
        		
	        	SendAppRateStats sr = new SendAppRateStats(pairs);
	        	
	        	Thread t = new Thread(sr);
	        	t.start();
          	}
          	
        /**
         * Skips ratingConditionsHaveBeenMet; only the AppType check inside showRatingAlert still
         * applies.
         */
        public void userClickedOnPermanentRatemeButton() {
          	showRatingAlert();
          }
          /**
           * Visible only when SubscrDb allows the button, the current version is unrated and the
           * conditions pass in permanent-button mode, which ignores reminder limits and waits.
           */
          public boolean makePermanentRatingButtonVisible() { 
        	boolean showRatingButton = SubscrDb.getInstance().showPermanentRatingButton();
        	if (showRatingButton) {
	        		boolean ratedCurrVersion = hasUserRatedCurrentVersion();
	        		if ((ratedCurrVersion == false) && ratingConditionsHaveBeenMet(true)) {
	        			return true;
	    		}
          	}
        	
        	return false;
          }
          
          //returns true if the interval of time since last periodic notification has passed.
          public boolean hasPeriodicNotificationWaitTimeExpired() {
        	  // A null date means never shown, so the wait counts as expired.
        	  if (RaterStats.getInstance().mLastPeriodicNotifDate == null)
        		  return true;
        	  
        	  Date now = new Date();
        	  double dt = now.getTime() - RaterStats.getInstance().mLastPeriodicNotifDate.getTime();
        	  // 30 days is 2,592,000,000 ms, and the long constant keeps the product in long
        	  // arithmetic.
        	  double days = 1000 * 60 * 60 * 24 * DAYS_FOR_PERIODIC_NOTIF;
        	  return (dt >= days);
          }

          
          public boolean hasUpgradePromptWaitTimeExpired() {
        	  if (RaterStats.getInstance().mLastUpgradePromptDate == null)
        		  return true;
        	  
        	  Date now = new Date();
        	  double dt = now.getTime() - RaterStats.getInstance().mLastUpgradePromptDate.getTime();
        	  // 20 days is 1,728,000,000 ms.
        	  double days = 1000 * 60 * 60 * 24 * DAYS_FOR_UPGRADE_PROMPT;
        	  return (dt >= days);
          }

          /**
           * Persists immediately, so the wait survives restarts.
           */
          public void setPeriodicNotificationShownTime(long time) {
        	  RaterStats.getInstance().mLastPeriodicNotifDate = new Date(time);
        	  
        	  //save this info.
        	  saveSettings();
          }

          public void setUpgradePromptShownTime(long time) {
        	  RaterStats.getInstance().mLastUpgradePromptDate = new Date(time);
        	  
        	  saveSettings();
          }

          /**
           * Builds a temporary instance, which loads the saved values, then resets RaterStats for
           * the installed version code and overwrites the preferences file.
           */
          public static void clearRatingsDatabase(Context mContext) {
        	  Appirater dup = new Appirater(mContext);
        	  int appVersion = -1;
              try {
          		appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
              } catch (PackageManager.NameNotFoundException e) { }
              dup.reinitForNewVersion(appVersion);
              dup.saveSettings();
          }
          
          /**
           * The temporary instance makes sure the saved stats are loaded before the pairs are
           * built. If building the URL throws, the initial empty result is returned.
           */
          public static String getUpdateEventUrl(Context mContext) {
        	  String result = "";
        	  Appirater dup = new Appirater(mContext);
        	  try {
	          		Vector pairs = dup.getKeyValueArray();
	          		result = RestUrls.getInstance().getSendAppRateStatsUrl(pairs);
                  return result;
        	  } catch (Exception e) {}
        	  return result;
          }
}
