package milator.tracker;

import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;
import milator.util.Dbg;
import milator.util.MathUtil;
import milator.util.Pair;

/**
 * Handles the monitoring of anchor breaches.
 */
public class AnchorWatcher {
    private TrackManager _trackServiceContext;
    private boolean _anchorSet;
    private double  _anchorLongitude;
    private double  _anchorLatitude;
    private boolean _anchorBreach;
    private AnchorWatcherListener _listener;
    private TtsHelper _tts = null;
    private SoundManager _soundManager = null;
    
	/**
	 * Releases the text-to-speech and sound resources.
	 */
    void deallocObject() {
    	shutDownTts();
    	shutDownSoundManager();
    }
        
	/**
	 * NaN in either coordinate leaves the anchor unset, so the first fix given to
	 * setLonLatForAnchorWatcher becomes the anchor.
	 */
	AnchorWatcher(TrackManager trackServiceContext, double anchorLongitude, 
			double anchorLatitude) {
		_trackServiceContext = trackServiceContext;
		_anchorSet = false;
		_anchorLongitude = java.lang.Double.NaN;
		_anchorLatitude = java.lang.Double.NaN;
		_anchorBreach = false;
		_listener = null;
		if (!java.lang.Double.isNaN(anchorLongitude) && !java.lang.Double.isNaN(anchorLatitude)) {
			setAnchorPosition(anchorLongitude, anchorLatitude);
		}
		setUpTts();
		setUpSoundManager();
	}

    public interface AnchorWatcherListener {
    	/**
    	 * Informs the listener that the anchor position has been determined.
    	 */
    	void anchorPositionDetermined(double anchorLongitude, double anchorLatitude);
    }
    
    
    private void issueAnchorDeterminedCallback() {
    	if ((_anchorSet) && (_listener != null)) {
    		_listener.anchorPositionDetermined(_anchorLongitude, _anchorLatitude);
    	}
    }
    
    
	/**
	 * Sanity check that the anchor position has not been set earlier
	 * @param longitude
	 * @param latitude
	 */
	private void setAnchorPosition(double longitude, double latitude) {
		// A repeat call is only logged, and the new position still replaces the old one.
		if (_anchorSet) {
			// Should not be be setting anchor position if already set
			Dbg.println("mbgl:setAnchorPosition should not be called if already set.");
		}
		_anchorSet = true;
		_anchorLongitude = longitude;
		_anchorLatitude = latitude;
		
		// Notify anyone who might be interested
		issueAnchorDeterminedCallback();
		
		// Set the anchor flags to false
		setAnchorBreach(false);
	}
	
	/**
	 * Replaces the current anchor with a new position.
	 */
    void updateAnchorPosition(double newAnchorLongitude, double newAnchorLatitude) {
        /*
         * Always delete any old anchor. Call the setAnchorPosition to initialize
         * and notify the listener
         */
        _anchorSet = false;
        // Clearing _anchorSet first avoids the "already set" log and re-notifies the listener.
        setAnchorPosition(newAnchorLongitude, newAnchorLatitude);
    }
    
	private void setAnchorBreach(boolean breach) {
		if (breach) {
			_anchorBreach = true;
		} else {
			// The notification is refreshed only on a change from breach to clear, not on every
			// fix inside the radius.
			if (_anchorBreach) {
				/**
				 * Clear anchor breach was detected earlier,
				 * Update the notification to remove the anchor breach message
				 */
				_trackServiceContext.updateNotificationIfLockedToSats();
			}
			_anchorBreach = false;
		}
	}
	
	void setLonLatForAnchorWatcher(double newLongitude, double newLatitude) {
		/**
		 * 	If an anchor position was already set, we check to see if an anchor breach
		 *  has occurred. Otherwise the new position becomes the anchor.
		 */
		if (!_anchorSet) {
			this.setAnchorPosition(newLongitude, newLatitude);
			return;
		}
		double distanceFromAnchor = MathUtil.distanceLatLongAccurate(
				 newLatitude, newLongitude, _anchorLatitude, _anchorLongitude); 
		double anchorRadiusDouble = TrackStorePreferences.getInstance().getAnchorAlarmRadius();
		// A fix exactly on the radius counts as a breach. The alarm repeats on every fix while
		// outside, not just the first. The radius must use the same units as
		// distanceLatLongAccurate.
		if (distanceFromAnchor >= anchorRadiusDouble) {
			setAnchorBreach(true);
			raiseAlarm();
		} else {
			setAnchorBreach(false);
		}
	}

	void raiseAlarm() {
		Dbg.println("mbgl:Anchor radius breached");

        // Raise a voice alarm & notification.
        raiseVoiceAlarm();
        raiseNotificationAlarm();					
	}
	
	Pair getAnchorPosition() {
		if (_anchorSet) {
			// Longitude comes first in the pair, and null means no anchor yet.
			return new Pair(new Double(_anchorLongitude), new Double(_anchorLatitude));
		} else {
			return null;
		}
	}
	
	/**
	 * A listener set after the anchor is fixed gets the position at once.
	 */
	void setAnchorWatcherListener(AnchorWatcherListener listener) {
		_listener = listener;
		/**
		 * Notify listener of anchor location if it has been set already.
		 */
		issueAnchorDeterminedCallback();
	}


    void raiseVoiceAlarm() {
        sayText("Anchor Breach Alarm");
    }
    
    void raiseNotificationAlarm() {
        String body = "Anchor breach at " + DateTimeUtil.currentTimeInAmPm();
        String contentTitle = "Anchor Breach Alarm!";
        String statusMessage = "";
        _trackServiceContext.showNotification(statusMessage, contentTitle, body);
    }
    
    private void setUpTts() {
    	if (_tts == null) {
    		_tts = TtsHelper.newInstance(_trackServiceContext);
    	}
    }
    
    private void shutDownTts() {
    	if (_tts != null) {
    		_tts.shutdown();
    		_tts = null;
    	}
    }
    
	private void sayText(String textToSay) {
		// The ting plays before the speech, and either is skipped once it has been shut down.
		if (_soundManager != null) {
			_soundManager.playTingSound();
		}
		if (_tts != null) {
    		_tts.sayText(textToSay);			
		}
		 
	}
	
	/**
	 * Set up the sound manager object
	 */
	private void setUpSoundManager() {
		if (_soundManager == null) {
			_soundManager = SoundManager.newInstance(_trackServiceContext);
		}
	}

	private void shutDownSoundManager() {
		if (_soundManager != null) {
			_soundManager.shutdown();
			_soundManager = null;
		}
	}
}
