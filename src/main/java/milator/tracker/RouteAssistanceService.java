/*
 * Connects route assistance to the tracking service. Fixes are forwarded to a RouteAssist started
 * on its own thread, and its callbacks (forward progress, going backwards, off route, signal lost)
 * are turned into UI lines, notification text and voice prompts. Route, target index, displayed
 * lines and time to end are kept in static fields so the UI can read the latest state through the
 * static getters. startRouteAssistance must run before fixes are handled, and stopRouteAssistance
 * clears that state and releases speech and sound.
 */
package milator.tracker;

import android.location.Location;
import android.os.Build;

import milator.pois.Poi;
import milator.routeassist.RouteAssist;
import milator.routeassist.RouteAssistListener;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;

/*
 * TrackManager contains instance of this class. 
 * This class does route assist which involves handling the gps updates. 
 *
 */
public class RouteAssistanceService implements RouteAssistListener, TrackEntryLocationProvider.TrackEntryLocationProviderListener {

	/**
	 * voicePromptWarning compares a reason with _lastPromptGiven, so a warning is spoken only when
	 * it differs from the previous prompt. PROMPT_NONE as the start value lets the first prompt
	 * always through.
	 */
	private static final int PROMPT_SIGNAL_LOST = 0;
	private static final int PROMPT_OFF_ROUTE = 1;
	private static final int PROMPT_BACKWARDS = 2;
	private static final int PROMPT_APPROACHING = 3;
	private static final int PROMPT_CONTINUE = 4;
	private static final int PROMPT_DESTINATION_ARRIVED = 5;
	
	private static final int PROMPT_NONE = -1;
	
	private TrackManager 	_trackServiceContext;
	
	private RouteAssist 			_routeAssist = null;
	private RouteAssistUIListener 	_routeAssistUI = null;
	
	// Debug
	private TrackEntryLocationProvider _debugLocationProvider = null;
	
	// Route assist
	private static RouteAugmentedWithAssistance _augmentedRoute = null;
	// Currently assisted to poi index (needed by UI to display method)
	private static int _targetPoiIndex = -1;
	// The lines last passed to the UI
	private static String _savedTopLine = "", _savedBottomLine = "";
	
	/**
	 * -1 means no estimate is available, and handleEnd sets Integer.MIN_VALUE once the destination
	 * is reached.
	 */
	private static long _savedTimeToEnd = -1;
	
	private int _lastPromptGiven = PROMPT_NONE;
	private int _lastPoiIndexPrompt = -1;
	
	/**
	 * This one threshold decides both when the approaching prompt is given and when the final
	 * point counts as reached.
	 */
	private float DISTANCE_THRES_FOR_ARRIVED = 60; // meters
	/**
	 * Filled in lazily by getEndPoiIndex from the route size and kept from then on.
	 */
	private int _endPoiIndex = -1;
	
	private TtsHelper _tts = null;
	private SoundManager _soundManager = null;
	
	RouteAssistanceService(TrackManager ctx) {
		_trackServiceContext = ctx;
	}
	void startRouteAssistance(RouteAugmentedWithAssistance augmentedRoute, TrackStore.TrackEntry currentTrack) throws TrackManagerException {

		// Stored before the assist thread starts, because every callback reads the route's points
		// through this field.
		_augmentedRoute = augmentedRoute;
		
		_routeAssist = new RouteAssist(augmentedRoute, this);
		new Thread(_routeAssist).start();

		_trackServiceContext.updateNotificationIfLockedToSats();
		setUpTts();
		setUpSoundManager();
		// Gives the UI and the saved lines a starting message before any progress callback
		// arrives.
		startingAssistanceUpdate();
	}
	void stopRouteAssistance() {
		// The UI listener is dropped first so that clearing the lines and index below is not
		// pushed to it.
		_routeAssistUI = null;
		_trackServiceContext.updateNotificationIfLockedToSats();
		saveLastTopBottomLines("", "");
		setTargetAssistIndex(-1);
		setLastTimeToEnd(-1);
		
		if(_routeAssist != null) {
			_routeAssist.cancel();
			_routeAssist = null;
		}
		shutDownTts();
		shutDownSoundManager();
	}
	void setRouteAssistUIListener(RouteAssistUIListener routeAssistUIListener) 
	{
		_routeAssistUI = routeAssistUIListener;
	}
	
	void fireLocationEvents(LocationWrapper locationWrapper, boolean pointDiscarded) {
		
		// While a debug location provider is set, real fixes are not passed to route assistance.
		if(_debugLocationProvider != null) 
			return;
		
		// pass this to route assist for this to do its magic
		handleLocationForRouteAssist(locationWrapper, pointDiscarded);
	}
	
	private void handleLocationForRouteAssist(LocationWrapper locationWrapper, boolean pointDiscarded) {
		if(_routeAssist != null) {
			if(pointDiscarded) {
				// A discarded fix is still reported, with every value NaN and the flag set to
				// true.
				_routeAssist.setLonLatToAssist(Float.NaN, Float.NaN, Float.NaN, true, Float.NaN);
			} else {
				Location location = locationWrapper.location;
				float lon = (float) location.getLongitude();
				float lat = (float) location.getLatitude();
				float speed = location.getSpeed();
				float heading = locationWrapper.heading;
				_routeAssist.setLonLatToAssist(lon, lat, speed, false, heading);
				if(_routeAssistUI != null) {
					_routeAssistUI.currentUserLocation(lon, lat, speed);
				}
			}
		}
	}

	public static RouteAugmentedWithAssistance getAugmentedRoute() {
		return _augmentedRoute;
	}
	public static int getLastKnownTargetAssistIndex() {
		return _targetPoiIndex;
	}
	/**
	 * Also copied into the route's user data, so the index can be read back from the route object.
	 */
	private void setTargetAssistIndex(int tpi) {
		_targetPoiIndex = tpi;
		// Keep a copy for looking up later
		if(_augmentedRoute != null)
			_augmentedRoute.setUserIntData(_targetPoiIndex);
	}
	public static String getLastTopLine() {
		return _savedTopLine;
	}
	public static String getLastBottomLine() {
		return _savedBottomLine;
	}
	private static void saveLastTopBottomLines(String tl, String bl) {
		_savedTopLine = tl;
		_savedBottomLine = bl;
	}
	private void setLastTimeToEnd(long tm) {
		_savedTimeToEnd = tm;
	}
	public static long getLastTimeToEnd() {
		return _savedTimeToEnd;
	}
	
	/*
	 * Route Assist 
	 */
	private void startingAssistanceUpdate() {
		// For now leave the bottom line empty
		if(_routeAssistUI != null) {
			_routeAssistUI.currentAssistanceInfo(-1, "Please follow route...", "", -1);
		}
		saveLastTopBottomLines("Please follow route...", "");
	}
	@Override
	public void goingForwardUpdate(int routeSegmentIndex, int nearestIndex, int targetPoiIndex, float distanceLeft, long secsLeft, float interpolatedBearing) {
		
		// Save this 
		setTargetAssistIndex(targetPoiIndex);
		// Saved so that the off-route and signal-lost updates can go on showing the last known
		// time to end.
		setLastTimeToEnd(secsLeft);
		
		// Put the poi name in top, and distanceLeft in bottom 
		Poi p = _augmentedRoute.getRouteAssistPoints().elementAt(_targetPoiIndex);
		String pname = (p != null)?p.getName():"";
		
		// UI update
		// Use the interpolated bearing
		String distText = TrackStorePreferences.getInstance().getDistanceWithUnitsForNav(distanceLeft);
		// The bottom line is the distance, then ", bearing" only when the bearing is not NaN, then
		// the bearing-type suffix and " to " with the POI name.
		String bottomText = distText + (Float.isNaN(interpolatedBearing) ? "" : (", " + TrackStorePreferences.getInstance().getBearing(interpolatedBearing))) +  TrackStorePreferences.getInstance().getBearingTypeSuffix() + " to " + pname;
		if(_routeAssistUI != null) {
			_routeAssistUI.currentAssistanceInfo(_targetPoiIndex, pname, bottomText, secsLeft);
		}
		saveLastTopBottomLines(pname, bottomText);
		_trackServiceContext.showNotification("", pname, bottomText);
		
		// Voice prompts
		voicePromptForward(targetPoiIndex, distanceLeft, distText, pname);
		
		// Handle END
		if(handleEnd(targetPoiIndex, distanceLeft, secsLeft, distText, pname)) {
			// After arrival, assistance is paused so no further progress updates follow.
			_routeAssist.pauseAssistance(true);
		}
	}
	@Override
	public void goingBackwardUpdate(int index0, int index1, int targetPoiIndex, float distanceLeft, long secsLeft, float interpolatedBearing) {
		// Save this 
		setTargetAssistIndex(targetPoiIndex);
		setLastTimeToEnd(secsLeft);
		
		// Put the poi name in top, and distanceLeft in bottom 
		Poi p = _augmentedRoute.getRouteAssistPoints().elementAt(_targetPoiIndex);
		String pname = (p != null)?p.getName():"";
		
		// UI update
		// Use the interpolated bearing
		String bottomText = TrackStorePreferences.getInstance().getDistanceWithUnitsForNav(distanceLeft) + (Float.isNaN(interpolatedBearing) ? "" : (", " + TrackStorePreferences.getInstance().getBearing(interpolatedBearing)) ) + " to " + pname;
		if(_routeAssistUI != null) {
			_routeAssistUI.currentAssistanceInfo(_targetPoiIndex, "GOING BACKWARDS", bottomText, secsLeft);
		}
		saveLastTopBottomLines("GOING BACKWARDS", bottomText);
		_trackServiceContext.showNotification("", "GOING BACKWARDS", bottomText);
		
		// Repeated backward updates speak only once, because voicePromptWarning drops a reason
		// that matches the last prompt.
		voicePromptWarning(PROMPT_BACKWARDS, pname);
	}
	@Override
	public void offRouteUpdate(float distanceLeft, float bearingDiff) {
		// The index is cleared before the UI call, so the UI receives -1 as the target.
		setTargetAssistIndex(-1);
		if(_routeAssistUI != null) {
			_routeAssistUI.currentAssistanceInfo(_targetPoiIndex, "OFF ROUTE", "" /*clear line 2 in UI*/, getLastTimeToEnd());
		}
		saveLastTopBottomLines("OFF ROUTE", "");
		_trackServiceContext.showNotification("", "OFF ROUTE", "");
		voicePromptWarning(PROMPT_OFF_ROUTE, "");
	}
	@Override
	public void gpsSignalLost() {
		setTargetAssistIndex(-1);
		if(_routeAssistUI != null) {
			_routeAssistUI.currentAssistanceInfo(_targetPoiIndex, "GPS SIGNAL LOST", "" /*clear line 2 in UI*/, getLastTimeToEnd());
		}
		saveLastTopBottomLines("GPS SIGNAL LOST", "");
		_trackServiceContext.showNotification("", "GPS SIGNAL LOST", "");
		voicePromptWarning(PROMPT_SIGNAL_LOST, "");
	}
	
	private void setupDebugLocationProvider(TrackStore.TrackEntry currentTrack) {
		_debugLocationProvider = new TrackEntryLocationProvider(currentTrack, this);
		new Thread(_debugLocationProvider).start();
	}
	private void shutdownDebugLocationProvider() {
		if(_debugLocationProvider != null) {
			_debugLocationProvider.cancel();
			_debugLocationProvider = null;
		}
	}
	@Override
	public void simulatedLocationUpdate(Location location, boolean moved) {
		// Currently ignore updates
	}
	
	/**
	 * Repeats are checked only against the previous prompt, so alternating warnings such as off
	 * route then signal lost are each spoken. The switch has no case for the approaching and
	 * continue codes.
	 */
	private void voicePromptWarning(int promptReason, String targetPoiTitle ) {

		if(promptReason == _lastPromptGiven) 
			return;
		_lastPromptGiven = promptReason;
		switch(promptReason) {
		case PROMPT_SIGNAL_LOST:
			sayText("Gps Signal Lost.");
			break;
		case PROMPT_OFF_ROUTE:
			sayText("You are off route. Please get back on route.");
			break;
		case PROMPT_BACKWARDS:
			sayText("You are moving away from " + targetPoiTitle + " . Check if you are going in opposite direction.");
			break;
		case PROMPT_DESTINATION_ARRIVED:
			sayText("Your destination is " + targetPoiTitle + " ahead.");
			break;
		}
	}
	/**
	 * Worked case for one POI: at 80 m the continue prompt is spoken, at 55 m the approaching
	 * prompt, and a later update at 50 m stays silent. A prompt is skipped only when both its type
	 * and its POI index match the last one given.
	 */
	private void voicePromptForward(int targetPoiIndex, float distanceLeft, String distText, String targetPoiTitle ) {
		if(okayToGiveApproachingPrompt(distanceLeft, Float.NaN)) {
			// Do not repeat message
			if(_lastPromptGiven == PROMPT_APPROACHING && _lastPoiIndexPrompt == targetPoiIndex ) 
				return;
			_lastPromptGiven = PROMPT_APPROACHING;
			_lastPoiIndexPrompt = targetPoiIndex;
			sayText("Approaching " + targetPoiTitle + " in " + distText + ".");
		} else {
			// Do not repeat message
			if(_lastPromptGiven == PROMPT_CONTINUE && _lastPoiIndexPrompt == targetPoiIndex ) 
				return;
			_lastPromptGiven = PROMPT_CONTINUE;
			_lastPoiIndexPrompt = targetPoiIndex;
			sayText("Continue to " + targetPoiTitle + " in " + distText + ".");
		}
	}
	
	private boolean okayToGiveApproachingPrompt(float distanceLeft, float bearingDiff) {
		return distanceLeft <= DISTANCE_THRES_FOR_ARRIVED;
	}
	
	private int getEndPoiIndex() {
		if(_endPoiIndex == -1) {
			// The end POI is the last element of the route's assist points, so a route with 5
			// points gives index 4.
			_endPoiIndex = _augmentedRoute.getRouteAssistPoints().getSize()-1;
		}
		return _endPoiIndex;
	}
	
	private boolean handleEnd(int targetPoiIndex, float distanceLeft, long secsLeft, String distText, String targetPoiTitle) {
		// Arrival needs both: the current target must be the final POI, and it must be within the
		// approaching distance.
		if( (targetPoiIndex ==  getEndPoiIndex()) && okayToGiveApproachingPrompt(distanceLeft, Float.NaN)) {
			// Integer.MIN_VALUE tells UI readers of getLastTimeToEnd that the route is finished,
			// unlike -1 for no estimate.
			setLastTimeToEnd(Integer.MIN_VALUE);
			String tbl = "Arrived at : " + DateTimeUtil.currentTimeInAmPm();
			saveLastTopBottomLines("Destination Arrived!!", tbl);
			_trackServiceContext.showNotification("", "Destination Arrived!!", tbl);
			if(_routeAssistUI != null ) {
				// TODO: Clear bottom row too
				_routeAssistUI.currentAssistanceInfo(targetPoiIndex, "Destination Arrived!!", tbl, Integer.MIN_VALUE);
			}

			voicePromptWarning(PROMPT_DESTINATION_ARRIVED, distText);
			return true;
		}
		return false;
	}
	
	private void setUpTts() {
		// Speech stays off below SDK level 4, and sayText then plays only the sound.
		if(!isTextToSpeechClassAvailable()) {
			return;
		}
		if(_tts == null) {
			_tts = TtsHelper.newInstance(_trackServiceContext);
		}
	}
	private void shutDownTts() {
		if(_tts != null) {
			_tts.shutdown();
			_tts = null;
		}
		
	}
	private void sayText(String text) {
		// The preference is checked on every call, so turning prompts off takes effect at once.
		// The ting plays before speech, and each part is skipped if its helper is null.
		if(! TrackStorePreferences.getInstance().getVoicePromptsEnabled()) 
			return;
		if(_soundManager != null) {
			_soundManager.playTingSound();
		}
		
		if(_tts != null) {
			_tts.sayText(text);
		}
	}
	
	private static boolean isTextToSpeechClassAvailable() {
		boolean available = false;
		try {
			// Build.VERSION.SDK is a string, so it is parsed, and any parsing failure leaves the
			// class reported as unavailable.
			int sdkInt = Integer.parseInt(Build.VERSION.SDK);
			available = sdkInt >= 4;
		} catch(Exception e){
			// not available
		}
		return available;
	}
	
	private void setUpSoundManager() {
		// newInstance can return null, which is why sayText checks _soundManager before use.
		if(_soundManager == null) {
			_soundManager = SoundManager.newInstance(_trackServiceContext);
		}
	}
	private void shutDownSoundManager() {
		if(_soundManager != null) {
			_soundManager.shutdown();
			_soundManager = null;
		}
	}
}
