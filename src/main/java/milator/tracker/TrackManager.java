/*
 * Runs a bound foreground service that owns one GPS subscription shared by four location modes:
 * track recording, auto-follow, route assistance and anchor alarm. Each start method calls
 * setupProvider, which subscribes only when no location manager exists, then sets that mode's flag
 * in the static _modesOn array. Each stop method calls shutdownProvider, which unsubscribes only
 * when no other mode's flag is set. Each non-null fix passes through one listener that appends to
 * the in-progress track while recording, computes a heading for the follower, and then feeds route
 * assistance, the anchor watcher and the realtime overlay. A timer saves the recording
 * periodically by swapping two Track buffers, and most state is static so callers can query modes
 * and the last location without binding.
 */
package milator.tracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import milator.aissupport.LocationManagerFactory;
import milator.aissupport.LocationManagerInterface;
import milator.mbglintf.HelloActivity;
import milator.network.ServiceCommon;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.AppType;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.util.NotificationUtil;
import milator.util.Pair;
import milator.view.R;

public class TrackManager extends ServiceCommon {
	
	/**
	 * Timer callback that saves the recording without finishing it; it runs on the Timer's own
	 * thread, not the main thread.
	 */
	private class TrackSaveTask extends TimerTask {
		TrackManager _mgr;
		public TrackSaveTask(TrackManager mgr) {
			_mgr = mgr;
		}
		public void run() {
			_mgr.saveTrack(false);
		}
	}
	
	/**
	 * Mode ids double as indexes into _modesOn, so they must stay within 0 to NUM_LOC_FOLLOW_MODES
	 * - 1.
	 */
	public static final short TRACK_REC_MODE = 0;
	public static final short FOLLOW_LOCATION_MODE = 1;
	public static final short ROUTE_ASSIST_MODE = 2;
	public static final short ANCHOR_ALARM_MODE = 3;

	/**
	 * One id serves the foreground notification and every later update, so each showNotification
	 * replaces the visible content rather than adding a second entry.
	 */
	private static final int MY_NOTIF_ID = 4;
	
	/**
	 * One flag per mode, indexed by the mode constants; a mode counts as running exactly while its
	 * flag is true.
	 */
	private static boolean[] _modesOn = new boolean[TrackManager.NUM_LOC_FOLLOW_MODES];
	/**
	 * Set by a fix or an AVAILABLE status, cleared by signal loss or provider shutdown; it gates
	 * the notification text and the last-location getters.
	 */
	private static boolean _lockedToSats = false;

	private static final short NUM_LOC_FOLLOW_MODES = 4;

	private TrackStore _trackStore;	
	/**
	 * Second recording buffer: saveTrack swaps it with _currentTrack so new fixes go to one object
	 * while the other is written out.
	 */
	private Track _lastTrack;
	private static Track _currentTrack;
	/**
	 * Store entry of the recording in progress; set by startTracking and set back to null by
	 * stopTracking.
	 */
	private static TrackStore.TrackEntry _currTrackEntry;
	private TrackSaveTask _saveTask;
	private Timer _saveTimer;
 	
	private static String _mapKey;
	private static String _viewName;
	
	private LocationManagerInterface _locationManager;
	private LocationListener _locationListener;
	/**
	 * Latest fix with its computed heading; reset to null whenever the provider is set up or shut
	 * down.
	 */
	private static LocationWrapper _lastLocationWrapper;
	private static CurrentLocationReceiver _follower;
	/**
	 * True until the follower receives its first fix after follow mode starts, so the follower can
	 * treat that fix differently.
	 */
	private boolean _firstFix;
    private NotificationManager mNM;
    private String mChannelId = null;
    
    /**
     * Start times read by getOperationWasSuccessful to measure how long a mode has run.
     */
    private static long _beginTimeTracking;
    private static long _beginTimeFollow;
    private static short RESET_MODE = -1;
    private HeadingCalculator _headingComputer;
    
    /*
     * Realtime overlay related stuff.
     */
    private static RealtimeOverlayProvider _rtop;
    /**
     * Renderer waiting for an overlay provider to exist; setupRealtimeOverlayProvider hands it
     * over.
     */
    private static RealtimeTrackRenderer s_rtrenderer;
    /**
     * Reassigned from preferences each time the provider is set up.
     */
    public static boolean REALTIME_OVERLAY_SUPPORTED = true; 
    
    /*
     * Route assistance support.
     */
    private RouteAssistanceService _rasObj = null;
    
    //Anchor alarm.
    private static AnchorWatcher _anchorWatcher;
    /**
     * Kept so that an AnchorWatcher created later by startAnchorAlarm receives it too.
     */
    private static AnchorWatcher.AnchorWatcherListener _anchorWatcherListener;
    
    public static boolean getLockedToSats() {
    	return _lockedToSats;
    }
  
    public void onCreate() {
    	super.onCreate();
    	_locationListener = new LocationListener() {

			public void onLocationChanged(Location l) {
	    		if (l != null) {
	    			// The first fix after losing the lock marks the service locked and redraws the
	    			// notification to list the active modes.
	    			if (_lockedToSats == false) {
	    				_lockedToSats = true;
	    				updateNotificationIfLockedToSats();
	    			}
	
					// Only a recording keeps fixes. Synchronized with the buffer swap in
					// saveTrack, which runs on the timer thread.
					if (getRecordingOn())
					synchronized (_currentTrack) {
						_currentTrack.addCurrentPosition(l);
					}
					
					// Must run before route assistance, because it builds the _lastLocationWrapper
					// passed on the next line.
					fireLocationUpdatedForFollower(l);
	    			if (getRouteAssistanceOn() && _rasObj != null)
	    				_rasObj.fireLocationEvents(_lastLocationWrapper, false);
	    			
	    			if (TrackManager.getAnchorAlarmOn())
	    				handleLocationForAnchorAlarm(l);

	    			// The overlay gets every fix regardless of mode; addPoint is reached only
	    			// while a provider exists.
	    			fireCallbackForRealtimeOverlay(l);
				}
			}

			public void onProviderDisabled(String arg0) {
				showNotification("GPS Disabled", "GPS Disabled",
						"Please enable GPS for Tracking...");
			}

			public void onProviderEnabled(String arg0) {
				showNotification("GPS Enabled", "SCAN",
						"Scanning for GPS Signal...");
			}

			public void onStatusChanged(String arg0, int status, Bundle arg2) {
				if (status == LocationProvider.AVAILABLE) {
					_lockedToSats = true; //note that scanning stops when moved to AVAILABLE from OUT_OF_SERVICE.
										  //so in this case, we call showNotification w/ title Locked to satellites even
										  //though we have never scanned, but that should be ok.
					updateNotificationIfLockedToSats();
					
				} else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
					// Signal loss clears the lock, shows a scanning notice and informs route
					// assistance with a null location and the lost flag set.
					_lockedToSats = false;
					showNotification("GPS Signal Lost", "SCAN", "Scanning for GPS Signal...");
					
	    			if (getRouteAssistanceOn() && _rasObj != null)
	    				_rasObj.fireLocationEvents(null, true);
	    			
				} else if (status == LocationProvider.OUT_OF_SERVICE) {
					// Same as temporary loss, except the notification is left unchanged.
					_lockedToSats = false;
					                    
	    			if (getRouteAssistanceOn() && _rasObj != null)
	    				_rasObj.fireLocationEvents(null, true);
				}
			}
			
		};
		
		_firstFix = true;
		_headingComputer = null;
		
		_lockedToSats = false;
		// Both buffers start empty; only the current one is marked in progress because it receives
		// the fixes.
		_currentTrack = new Track();
		_currentTrack.setTrackInProgress(true);
		_lastTrack = new Track();
		_currTrackEntry = null;
		_trackStore = TrackStore.getInstance();
		_saveTask = null;
		_saveTimer = null;
		_locationManager = null; 
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Foreground status begins at creation with a scanning notification, before any mode is
		// on.
		prepareForeGroundCompat();
		startForegroundCompat(MY_NOTIF_ID, getNotification("Scanning for Satellites", 
				                       "SCAN", 
				                       "Scanning for GPS Signal..."));
		showNotification("Scanning for Satellites",
						  "SCAN", "Scanning for GPS Signal...");
		// Lets other code check statically whether the service is alive.
		setServiceStarted(true);
    }
    
    /**
     * Each running mode is stopped through its own stop method, so saves, timers and listeners are
     * released; whichever stops last unsubscribes from GPS.
     */
    public void onDestroy() {
    	setServiceStarted(false);    	
    	if (getRecordingOn())
    		stopTracking();
    	
    	if (getFollowLocationOn())
    		stopFollowMode();

    	if (getRouteAssistanceOn())
    		stopRouteAssistance();

    	if (getAnchorAlarmOn())
    		stopAnchorAlarm();
    	
    	mNM.cancel(MY_NOTIF_ID);
    }
 
    public class LocalBinder extends Binder {
        public TrackManager getService() {
            return TrackManager.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    /**
     * Must be called before startTracking or startFollowMode, which throw when either value is
     * null; saveTrack also needs the key.
     */
    public static void setRegionName(String resortName, String viewName) {
    	_mapKey = resortName;
    	_viewName = viewName;
    }
    
    /**
     * The channel is created at most once per service instance, and its id is cached.
     */
    private void createNotifcationChannelifNecessary() {
    	if (mChannelId == null) {
			mChannelId = NotificationUtil.createNotificationChannelTrackRecording(this);
    	}
    }
    
    Notification getNotification(String ticker, String title, String message) {
    	
    	createNotifcationChannelifNecessary();
    	
    	// The PendingIntent to launch our activity if the user selects this notification
    	Intent notifyIntent = new Intent(this, HelloActivity.class);
    	// Extras tell the activity which map to open when the notification is tapped.
    	notifyIntent.putExtra("mode", "mm");
        notifyIntent.putExtra("key", _mapKey);
        notifyIntent.putExtra("name", _viewName);
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
    			notifyIntent, NotificationUtil.addImmutabilityFlag(0));
        
        // Set the info for the views that show in the notification panel.
    	
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this, mChannelId);
		builder.setSmallIcon(R.drawable.berryski_icon_notif);
		builder.setTicker(ticker);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setContentIntent(contentIntent);
		// Ongoing, so the user cannot swipe it away while the service runs.
		builder.setOngoing(true);
		builder.setColor(0xFF1F75FE);
    	
        return builder.getNotification();
    }
    
    void showNotification(String ticker, String title, String message) {
        Notification notification = getNotification(ticker, title, message);
        mNM.notify(MY_NOTIF_ID, notification);
    }
    
    
    /**
     * Set in onCreate and cleared first thing in onDestroy.
     */
    private static boolean _serviceStarted = false;
    public static boolean getServiceStarted() {
    	return _serviceStarted;
    }
    
    public static void setServiceStarted(boolean value) {
    	_serviceStarted = value;
    }
    
    /**
     * Joins the short names of active modes with "/" in a fixed order: anchor, route, recording,
     * follow. For example, anchor and recording on gives "ANCHOR/REC"; with no mode on it returns
     * an empty string.
     */
    private String getNotifTitleWhenLockedToSats() {
    	boolean anchor = getAnchorAlarmOn();
    	boolean recording = getRecordingOn();
    	boolean follow = getFollowLocationOn();
    	boolean route = getRouteAssistanceOn();
    	
    	StringBuffer strbuf = new StringBuffer();
    	boolean hasPriorEntry = false;
    	if (anchor) {
    		strbuf.append("ANCHOR");
    		hasPriorEntry = true;
    	}
    	if (route) {
    		if (hasPriorEntry)
    			strbuf.append("/");
    		strbuf.append("ROUTE-ASSIST");
    		hasPriorEntry = true;
    	}
    	if (recording) {
    		if (hasPriorEntry)
    			strbuf.append("/");
    		strbuf.append("REC");
    		hasPriorEntry =true;
    	}
    	if (follow) {
    		if (hasPriorEntry)
    			strbuf.append("/");
    		strbuf.append("AUTO-FOLLOW");
    	}
    	return strbuf.toString();
    }
    
    /**
     * Same order as the title but with longer names and a suffix; for example, route assistance
     * and follow give "Route Assistance/Auto Follow in progress...".
     */
    private String getNotifMessageWhenLockedToSats() {
    	boolean anchor = getAnchorAlarmOn();
    	boolean recording = getRecordingOn();
    	boolean follow = getFollowLocationOn();
    	boolean route = getRouteAssistanceOn();
    	
    	StringBuffer strbuf = new StringBuffer();
    	boolean hasPriorEntry = false;
    	if (anchor) {
    		strbuf.append("ANCHOR");
    		hasPriorEntry = true;
    	}
    	if (route) {
    		if (hasPriorEntry)
    			strbuf.append("/");
    		strbuf.append("Route Assistance");
    		hasPriorEntry = true;
    	}
    	if (recording) {
    		if (hasPriorEntry)
    			strbuf.append("/");
    		strbuf.append("Track Recording");
    		hasPriorEntry =true;
    	}
    	if (follow) {
    		if (hasPriorEntry)
    			strbuf.append("/");
    		strbuf.append("Auto Follow");
    	}
    	strbuf.append(" in progress...");
    	return strbuf.toString();
    }
    
    /**
     * Does nothing while unlocked, so the scanning text stays until a fix or AVAILABLE status
     * arrives.
     */
    void updateNotificationIfLockedToSats() {    	
    	if (_lockedToSats) {
    		showNotification("Locked to Satellites",
    				getNotifTitleWhenLockedToSats(),
    				getNotifMessageWhenLockedToSats());
    	}
    }

    /**
     * Only the first mode to start creates the subscription; later modes find _locationManager set
     * and reuse it. Foreground status is restored here because shutdownProvider drops it.
     */
    private void setupProvider() {
		if (_locationManager == null) {
			startForegroundCompat(MY_NOTIF_ID, getNotification("Scanning for Satellites", 
                    "SCAN", 
                    "Scanning for GPS Signal..."));
			
			showNotification("Scanning for Satellites",
					  "SCAN", "Scanning for GPS Signal...");
			_lockedToSats = false;
			_lastLocationWrapper = null;
			_locationManager = LocationManagerFactory.getLocationManager(this);
			// GPS only, with interval and distance chosen by app type; the defaults are 1000 ms
			// and 1 m.
			_locationManager.requestLocationUpdates(   LocationManager.GPS_PROVIDER,
	                    								getIntervalForUpdate(),
	                    								getMinimumDistanceForUpdate(),
	                    								_locationListener);
			// Wake lock and overlay provider are paired with their release in shutdownProvider.
			acquireWakeLock();
			setupRealtimeOverlayProvider();
		} 
    }
    
    /**
     * Any failure, including the missing-region check, is rewrapped as a TrackManagerException
     * whose message holds the inner exception's toString text.
     */
    public void startTracking() throws TrackManagerException {
    	try {
    		if (_mapKey == null || _viewName == null)
    			throw new TrackManagerException("Region name should be set before starting tracking.");
    		setupProvider();
    		setRecordingOn(true);
    		_currTrackEntry = _trackStore.startTrack(_mapKey, _viewName);
	    	// Task and timer are created once per recording and nulled by stopTracking. The first
	    	// save fires after SAVE_INTERVAL (900000 ms), then every 900000 ms.
	    	if (_saveTask == null)
	    		_saveTask = new TrackSaveTask(this);
	    	if (_saveTimer == null) {
	    		_saveTimer = new Timer();
	    		_saveTimer.scheduleAtFixedRate(_saveTask, SAVE_INTERVAL, SAVE_INTERVAL);
	    	}
	    	updateNotificationIfLockedToSats();
	    	// Read by getRecordingSuccessful.
	    	_beginTimeTracking = System.currentTimeMillis();
    	}
    	catch (Exception ex) {
    		throw new TrackManagerException(ex);
    	}
    }
  
    /**
     * True when no mode other than modeId is on; the caller's own flag is ignored so stop methods
     * may check before clearing it. Example: stopping recording (0) while follow (1) is on returns
     * false.
     */
    public static boolean okayToShutDown(int modeId) {
    	for (int i = 0; i < _modesOn.length; i++) {
    		if (i != modeId && _modesOn[i] == true)
    			return false;
    	}
    	return true;
    }
    
    private static void setModeFlag(int mode, boolean set) {
   		_modesOn[mode] = set;
    }
    
    private static boolean getModeFlag(int mode) {
       	return _modesOn[mode];
    }
    
    private static void setRecordingOn(boolean flag) {
    	setModeFlag(TRACK_REC_MODE, flag);
    }
    
    private static void setFollowLocationOn(boolean flag) {
    	setModeFlag(FOLLOW_LOCATION_MODE, flag);
    }
    
    private static void setRouteAssistanceOn(boolean flag) {
    	setModeFlag(ROUTE_ASSIST_MODE, flag);
    }
     
    public static boolean getRecordingOn() {
    	return getModeFlag(TRACK_REC_MODE);
    }
    
    public static boolean getFollowLocationOn() {
    	return getModeFlag(FOLLOW_LOCATION_MODE);
    }
    
    public static boolean getRouteAssistanceOn() {
    	return getModeFlag(ROUTE_ASSIST_MODE);
    }

    /**
     * Returns early while another mode still needs GPS, leaving the subscription, wake lock and
     * notification in place.
     */
    private void shutdownProvider(int modeId) {
    	if (okayToShutDown(modeId) == false)
    		return;

		if (_locationManager != null)
			_locationManager.removeUpdates(_locationListener);
		
		_lockedToSats = false;
		_lastLocationWrapper = null;
		_locationManager = null;
    	releaseWakeLock();
    	// Leaves foreground and removes the notification; setupProvider restores both on the next
    	// start.
    	stopForegroundCompat(MY_NOTIF_ID);
    	mNM.cancel(MY_NOTIF_ID);
		
		shutdownRealtimeOverlayProvider();
		if (_headingComputer != null)
			_headingComputer.reset();
    }
    
    /**
     * shutdownProvider can run before the flag is cleared because okayToShutDown skips
     * TRACK_REC_MODE. If GPS was shut down, _lockedToSats is now false and no notification is
     * posted; otherwise the notification is redrawn without REC.
     */
    public void stopTracking() {
    	shutdownProvider(TRACK_REC_MODE);
    	setRecordingOn(false);
		updateNotificationIfLockedToSats();
		if (_saveTimer != null) {
			// Timer is cancelled first so no periodic save runs after the final one, which passes
			// recDone true.
			_saveTimer.cancel();
			saveTrack(true);
			_saveTimer = null;
			_saveTask = null;
		}
		// Cleared only after the final save, because saveTrack hands this entry to the store.
		_currTrackEntry = null;
	}

    /**
     * Swaps the buffers under the current track's lock, so the listener's next fix lands in the
     * emptied buffer while the filled one is written. Any exception, including the missing-key
     * check, is caught and discarded, so callers see no error.
     */
    public void saveTrack(boolean recDone) {    	
		try {
    		if (_mapKey == null)
    			throw new IOException("Resort name should be set before saving track.");
			
			synchronized (_currentTrack) {
				Track tmpTrack = _lastTrack;
				_lastTrack = _currentTrack;
				_currentTrack = tmpTrack;
				_currentTrack.setTrackInProgress(true);
			}
			
			_trackStore.saveTrackNew(_lastTrack, _mapKey, _currTrackEntry, recDone, getZoomLevelForUniqueTrack());
			
			//wait to clear the _lastTrack, or it will end up writing nothing.
			_lastTrack.setTrackInProgress(false);
			_lastTrack.clear(); // To give GC an early hint.
		} catch (Exception ex) {
		}
    }
    
    /**
     * Returns whichever buffer is receiving fixes now; after a save this is a different object.
     */
    public static Track getTrackSegmentInProgress() {
    	return _currentTrack;
    }
    
    /**
     * False whenever no recording is on or no entry exists.
     */
    public static boolean equalsTrackInProgress(TrackStore.TrackEntry otherEntry) {
    	if (_currTrackEntry == null ||
    			               getRecordingOn() == false)
    		return false;
    	return _currTrackEntry.equals(otherEntry);
    }
    
    public static TrackStore.TrackEntry getTrackEntryInProgress() {
    	if (getRecordingOn()) {
    		return _currTrackEntry;
    	} else {
    		return null;
    	}
    }
    
    private static boolean isLastKnownLocationValid() {
    	//The last known location is only reported while locked to satellites and some location mode is on.
    	if (getLockedToSats() &&
    		(getRecordingOn() || getFollowLocationOn() || getRouteAssistanceOn() ||
    			getAnchorAlarmOn()))
    		return true;
    	else
    		return false;
    }
    
    /**
     * Null unless locked, at least one mode is on, and a fix has arrived since the provider was
     * set up.
     */
    public static Location getLastKnownLocation() {
    	if (isLastKnownLocationValid()) {
    		LocationWrapper wrapper = getLastKnownLocationWrapper();
    		return wrapper != null ? wrapper.location : null;
    	}
    	else
    		return null;
    }
 
    public static LocationWrapper getLastKnownLocationWrapper() {
    	if (isLastKnownLocationValid())
        	return _lastLocationWrapper;
    	else
    		return null;
    }

    /**
     * No change when already on. The flag is set only if setupProvider left a location manager,
     * and _firstFix is reset so the follower treats the next fix as first.
     */
    public void startFollowMode() throws TrackManagerException {
    	if (getFollowLocationOn()) {
    		return;
    	}

    	if (_mapKey == null || _viewName == null)
			throw new TrackManagerException("Region name should be set before starting tracking.");
    	setupProvider();
    	if (_locationManager != null) {
	    	setFollowLocationOn(true);
	    	_firstFix = true;
    	}
    	updateNotificationIfLockedToSats();
    	_beginTimeFollow = System.currentTimeMillis();
    }
    
    public void stopFollowMode() {
    	shutdownProvider(FOLLOW_LOCATION_MODE);
    	setFollowLocationOn(false);
    	updateNotificationIfLockedToSats();
    	_firstFix = true;
    }
    
    /**
     * Static, so a follower can be set before the service exists and stays across mode changes.
     */
    public static void setCurrentLocationFollower(CurrentLocationReceiver follower) {
    	_follower = follower;
    }
    
    /**
     * Created lazily; shutdownProvider resets it so headings do not carry over between sessions.
     */
    private HeadingCalculator getHeadingCalculator() {
    	if (_headingComputer == null)
    		_headingComputer = new HeadingCalculator();

    	return _headingComputer;
    }
    
    /**
     * Heading uses coordinates narrowed to float. _lastLocationWrapper is updated even without a
     * follower, since route assistance and the getters read it; _firstFix clears only once a
     * follower has received a fix.
     */
    public void fireLocationUpdatedForFollower(Location l) {
    	float heading = getHeadingCalculator().getHeading((float)l.getLatitude(),
        		   									      (float)l.getLongitude());
        _lastLocationWrapper = new LocationWrapper(l, heading);
        if (_follower != null) {
			_follower.locationUpdated(_lastLocationWrapper, _firstFix);
			_firstFix = false;
		}
    }
    
    /**
     * Playbook builds use their own interval and distance instead of the defaults.
     */
    private static long getIntervalForUpdate() {
    	if (AppType.isPlaybook() == true)
    		return UPDATE_INTERVAL_PLAYBOOK;
    	else
    		return UPDATE_INTERVAL;
    }

    private static float getMinimumDistanceForUpdate() {
    	if (AppType.isPlaybook() == true)
    		return MIN_DISTANCE_FOR_UPDATE_PLAYBOOK;
    	else
    		return MIN_DISTANCE_FOR_UPDATE;
    }
    
    public static int getZoomLevelForUniqueTrack() {
    	return EdgeUniqueTrack.getSuggestedZoomForUniqueTrack(-1);
    }
        
    /**
     * Overlay is on unless disabled in preferences; a renderer stored earlier by
     * setRealtimeTrackRenderer is attached to the new provider.
     */
    private void setupRealtimeOverlayProvider() {
    	// Means if disable btn is not checked, we set realtime overlay to true.
    	boolean isAllowed =
    		!(TrackStorePreferences.getInstance().getDisableRealtimeTrackOverlay());
    	REALTIME_OVERLAY_SUPPORTED = isAllowed;
    	if (isAllowed) {
    		_rtop = new RealtimeOverlayProvider();
    		if (s_rtrenderer != null) {
    			setRealtimeTrackRenderer(s_rtrenderer);
    		}
    	}
    }
    
    /**
     * Also drops a pending renderer, so one must be set again after the next setup.
     */
    private void shutdownRealtimeOverlayProvider() {
    	if (REALTIME_OVERLAY_SUPPORTED == true) {
    		_rtop = null;
    		s_rtrenderer = null;
    	}
    }
    
    private void fireCallbackForRealtimeOverlay(Location l) {
    	if (REALTIME_OVERLAY_SUPPORTED == true && _rtop != null) {
    		_rtop.addPoint(l);
    	}
    }
    
    /**
     * With a provider, the renderer goes straight to it; without one, it is kept for
     * setupRealtimeOverlayProvider. Ignored while the overlay is disabled.
     */
    public static void setRealtimeTrackRenderer(RealtimeTrackRenderer renderer) {
    	if (REALTIME_OVERLAY_SUPPORTED == true) {
        	if (_rtop != null) {
        		_rtop.setRealtimeTrackRenderer(renderer);
        		s_rtrenderer = null;
        	} else
        		s_rtrenderer = renderer;
    	}
    }
    
    public static EdgeUniqueTrack getRealtimeEdgeUniqueTrack() {
    	if (REALTIME_OVERLAY_SUPPORTED == true) {
	    	if (_rtop != null) {
	    		return _rtop.getRealtimeEdgeUniqueTrack();
	    	} else {
	    		return null;
	    	}
    	} else {
    		return null;
    	}
    }
   
    /**
     * True only while locked and when at least the threshold has passed since the mode started;
     * ids other than recording and follow give false. Example: recording started 11 min ago with a
     * lock gives 660000 >= 600000, true; at 9 min it is false.
     */
    private static boolean getOperationWasSuccessful(int opId) {
    	boolean successful = false;
    	long threshold = 0;
    	long beginTime = 0;
    	if (opId == TRACK_REC_MODE) {
    		threshold = THRESHOLD_REC_SUCCESS;
    		beginTime = _beginTimeTracking;
    	} else if (opId == FOLLOW_LOCATION_MODE) {
    		threshold = THRESHOLD_FOLLOW_SUCCESS;
    		beginTime = _beginTimeFollow;
    	} else
    		return successful;
    	
    	long currTime = System.currentTimeMillis();
    	if (_lockedToSats && (currTime - beginTime) >= threshold) {
    		successful = true;
    	}
    	
    	return successful;
    }
   
    public static boolean getRecordingSuccessful() {
    	return getOperationWasSuccessful(TRACK_REC_MODE);
    }
    
    public static boolean getAutoFollowSuccessful() {
    	return getOperationWasSuccessful(FOLLOW_LOCATION_MODE);
    }
    
    /**
     * Ignored when already on; unlike recording, no region check is made. The flag is set last, so
     * the listener calls route assistance only after startRouteAssistance returns.
     */
    public void startRouteAssistance(RouteAugmentedWithAssistance routeObj, TrackStore.TrackEntry entry) throws TrackManagerException {
    	if (getRouteAssistanceOn())
    		return;
    	
    	setupProvider();
    	_rasObj = new RouteAssistanceService(this);
    	_rasObj.startRouteAssistance(routeObj, entry);
    	setRouteAssistanceOn(true);
    }
    
    /**
     * GPS stays subscribed if other modes are on; the assistance object is stopped and dropped
     * either way.
     */
    public void stopRouteAssistance() {
    	shutdownProvider(ROUTE_ASSIST_MODE);
    	setRouteAssistanceOn(false);
    	if (_rasObj != null) {
    		_rasObj.stopRouteAssistance();
    		_rasObj = null;
    	}
    }
    
    /**
     * Has effect only while an assistance object exists.
     */
    public void setRouteAssistUIListener(RouteAssistUIListener obj) {
    	if (_rasObj != null)
    		_rasObj.setRouteAssistUIListener(obj);
    }
    
    private static void setAnchorAlarmOn(boolean set) {
    	setModeFlag(ANCHOR_ALARM_MODE, set);
    }
    
    public static boolean getAnchorAlarmOn() {
    	return getModeFlag(ANCHOR_ALARM_MODE);
    }
      
    /**
     * The flag is set before the watcher is created; handleLocationForAnchorAlarm's null check
     * covers fixes that arrive in between.
     */
    public void startAnchorAlarm(double longitude, double latitude) { //even though lon+lat can be extracted from _lastLocationWrapper, it may be null etc.
    	if (getAnchorAlarmOn())
    		return;

    	setupProvider();
    	setAnchorAlarmOn(true);

    	updateNotificationIfLockedToSats();
		// Receives the listener stored via setAnchorWatcherListener, which may be null.
		_anchorWatcher = new AnchorWatcher(this, longitude, latitude);
		_anchorWatcher.setAnchorWatcherListener(_anchorWatcherListener);
    }
    
    public void stopAnchorAlarm() {
    	shutdownProvider(ANCHOR_ALARM_MODE);
    	setAnchorAlarmOn(false);
    	updateNotificationIfLockedToSats();
   		_anchorWatcher.deallocObject();
   		_anchorWatcher = null;
    }
    
    /**
     * No effect when no alarm is running.
     */
    public static void updateAnchorPosition(double longitude, double latitude) {
    	if (_anchorWatcher != null) {
    		_anchorWatcher.updateAnchorPosition(longitude, latitude);
    	}
    }
    
    /**
     * Forwards each fix's coordinates, longitude first, to the running watcher.
     */
    void handleLocationForAnchorAlarm(Location l) {
    	if (_anchorWatcher != null) {
    		double longi = l.getLongitude();
    		double lati = l.getLatitude();
    		_anchorWatcher.setLonLatForAnchorWatcher(longi, lati);
    	}
    }

    /**
     * Stored statically so a watcher created later picks it up; also applied at once to a running
     * watcher.
     */
    public static void setAnchorWatcherListener(AnchorWatcher.AnchorWatcherListener listener) {
    	_anchorWatcherListener = listener;
    	if (_anchorWatcher != null) {
    		_anchorWatcher.setAnchorWatcherListener(listener);
    	}
    }
    
    /**
     * Null when no alarm is running.
     */
    public static Pair getAnchorPosition() {
    	return _anchorWatcher != null ? _anchorWatcher.getAnchorPosition() : null;
    }

    // Constants    
    private static long THRESHOLD_FOLLOW_SUCCESS = 10*60*1000L; //10 min
    /**
     * 600000 ms (10 min) since start, while locked, before recording or follow counts as
     * successful.
     */
    private static long THRESHOLD_REC_SUCCESS = 10*60*1000L; //10 min    
    /**
     * 900000 ms between periodic saves, and also the delay before the first save.
     */
    private static int SAVE_INTERVAL = 15*60*1000; //every fifteen mins. 
    /**
     * GPS updates arrive at most every 1000 ms and only after the device moves 1 m.
     */
    private static long UPDATE_INTERVAL = 1000L;
    private static float MIN_DISTANCE_FOR_UPDATE = 1;
    
    /**
     * Used instead of the two defaults above when AppType.isPlaybook() is true.
     */
    private static long UPDATE_INTERVAL_PLAYBOOK;
    private static float MIN_DISTANCE_FOR_UPDATE_PLAYBOOK;
    
}
