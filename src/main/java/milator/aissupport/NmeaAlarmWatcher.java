/*
 * Checks each incoming depth or wind reading against the stored min and max thresholds. On a
 * breach it plays a sound, speaks a message and posts a notification through the owning
 * NmeaInstrumentsService. handleNmeaAlarms is called with the bitmask of enabled alarms, the
 * message type and the parsed data. The checks run on the calling thread, while the alerts are
 * posted to a Handler on the main looper. The speech and sound helpers are created in the
 * constructor and released by deallocObject. isAlarmFired applies the same threshold tests to a
 * single value without raising anything.
 */
package milator.aissupport;

import android.os.Handler;
import android.os.Looper;

import milator.storage.TrackStorePreferences;
import milator.tracker.SoundManager;
import milator.tracker.TtsHelper;
import milator.util.DateTimeUtil;
import milator.util.MutableInteger;

class NmeaAlarmWatcher
{

	/**
	 * Created lazily on the first breach and bound to the main looper, so alarm output runs on the
	 * UI thread whichever thread delivers readings.
	 */
	private Handler _handler = null;
	private TtsHelper _tts = null;
	private SoundManager _soundManager = null;
	private NmeaInstrumentsService _nmeaService = null;
	
	NmeaAlarmWatcher(NmeaInstrumentsService nmeaService)
	{
		_nmeaService = nmeaService;
		setUpTts();
		setUpSoundManager();
	}
	
	void deallocObject()
	{
		shutDownTts();
		shutDownSoundManager();
	}
	
	/**
	 * Returns at once when no alarm is enabled or the message type is 0. The mask only gates
	 * entry; each individual check asks NmeaInstrumentsService instead.
	 */
	void handleNmeaAlarms(int nmeaAlarmTypesEnabled, MutableInteger messageType, RawInstrumentsData rawData)
	{
		int msgType = messageType.intValue();
		
		if (nmeaAlarmTypesEnabled == 0x0 || msgType == 0)
			return;
		
		// A reading that fails isValueValid raises no alarm.
		if (RawInstrumentsData.isDepthMessage(messageType))
		{
			double depthBelowWaterInM = rawData.waterDepth();
			if (RawInstrumentsData.isValueValid(depthBelowWaterInM))
			{
				TrackStorePreferences prefs = TrackStorePreferences.getInstance();
				
				if (NmeaInstrumentsService.isNmeaAlarmTypeEnabled(NmeaAlarmTypes.MinDepthNmeaAlarm))	/* Min Depth Alarm */
				{
					// The test is inclusive: with a min threshold of 3.0 m, a depth of exactly 3.0
					// raises the alarm.
					if (depthBelowWaterInM <= prefs.getThresholdForNmeaAlarm(NmeaAlarmTypes.MinDepthNmeaAlarm))
					{
						getHandler().post(
							new Runnable()
							{
								public void run()
								{
									PostAlarmRaise(NmeaAlarmTypes.MinDepthNmeaAlarm);
								}
							}
						);
						// After a min breach the max test is skipped, so one message raises at
						// most one alarm. Nothing here suppresses repeats, so each breaching
						// message posts another alarm.
						return;
					}
				}
				
				if (NmeaInstrumentsService.isNmeaAlarmTypeEnabled(NmeaAlarmTypes.MaxDepthNmeaAlarm))	/* Max Depth Alarm */
				{
					if (depthBelowWaterInM >= prefs.getThresholdForNmeaAlarm(NmeaAlarmTypes.MaxDepthNmeaAlarm))
					{
						getHandler().post(
							new Runnable()
							{
								public void run()
								{
									PostAlarmRaise(NmeaAlarmTypes.MaxDepthNmeaAlarm);
								}
							}
						);
					}
				}
			}
		}
		else if (RawInstrumentsData.isWindMessage(messageType))
		{
			double windSpeedInMps = rawData.windSpeed();
			if (RawInstrumentsData.isValueValid(windSpeedInMps))
			{
				TrackStorePreferences prefs = TrackStorePreferences.getInstance();
				
				if (NmeaInstrumentsService.isNmeaAlarmTypeEnabled(NmeaAlarmTypes.MinWindSpeedNmeaAlarm))	/* Min Wind Speed Alarm */
				{
					if (windSpeedInMps <= prefs.getThresholdForNmeaAlarm(NmeaAlarmTypes.MinWindSpeedNmeaAlarm))	/* Min Wind Speed Alarm */
					{
						getHandler().post(
							new Runnable()
							{
								public void run()
								{
									PostAlarmRaise(NmeaAlarmTypes.MinWindSpeedNmeaAlarm);
								}
							}
						);
						return;
					}
				}
				
				if (NmeaInstrumentsService.isNmeaAlarmTypeEnabled(NmeaAlarmTypes.MaxWindSpeedNmeaAlarm))	/* Max Wind Speed Alarm */
				{
					// Inclusive as well: with a max threshold of 20 and a reading of 20, the alarm
					// fires.
					if (windSpeedInMps >= prefs.getThresholdForNmeaAlarm(NmeaAlarmTypes.MaxWindSpeedNmeaAlarm))	/* Max Wind Speed Alarm */
					{
						getHandler().post(
							new Runnable()
							{
								public void run()
								{
									PostAlarmRaise(NmeaAlarmTypes.MaxWindSpeedNmeaAlarm);
								}
							}
						);
					}
				}
			}
		}
	}
	
	private Handler getHandler()
	{
		if (_handler == null)
			_handler = new Handler(Looper.getMainLooper());

		return _handler;
	}
	
	private void PostAlarmRaise(int nmeaAlarmType)
	{
		raiseAlarm(nmeaAlarmType);
	}
	
	/**
	 * Voice first, then the notification; both use the same text from textForAlarmType.
	 */
	private void raiseAlarm(int nmeaAlarmType)
	{
		raiseVoiceAlarm(nmeaAlarmType);
	
		raiseNotificationAlarm(nmeaAlarmType);
	}

	private void raiseVoiceAlarm(int nmeaAlarmType)
	{
		String text = textForAlarmType(nmeaAlarmType);
		sayText(text);
	}
	
	private void raiseNotificationAlarm(int nmeaAlarmType)
	{
		String alarmText = textForAlarmType(nmeaAlarmType);
		String tickerText = alarmText;
		// The notification's status line carries the time the breach was handled.
		String statusText = "Breach at " + DateTimeUtil.currentTimeInAmPm();
		_nmeaService.showNotification(alarmText, tickerText, statusText);
	}
	
	private void setUpTts()
	{
		if (_tts == null)
			_tts = TtsHelper.newInstance(_nmeaService);
	}

	private void shutDownTts()
	{
		if (_tts != null)
		{
			_tts.shutdown();
			_tts = null;
		}
	} 
	
	/**
	 * Plays the ting before queuing the speech. Each helper is copied to a local and skipped when
	 * null, so calls after deallocObject do nothing.
	 */
	private void sayText(String text)
	{
		SoundManager sMgr = _soundManager;
		if (sMgr != null)
			sMgr.playTingSound();
		
		TtsHelper tts = _tts;
		if (tts != null)
			tts.sayText(text);	    	
	}
	
	private void setUpSoundManager()
	{
		if (_soundManager == null)
			_soundManager = SoundManager.newInstance(_nmeaService);
	}

	private void shutDownSoundManager()
	{
		if (_soundManager != null)
		{
			_soundManager.shutdown();
			_soundManager = null;
		}
	}
	
	/**
	 * An unknown type gives an empty string, which is then spoken and shown as is.
	 */
	private String textForAlarmType(int nmeaAlarmType)
	{
		String alarmText = "";
		switch (nmeaAlarmType)
		{
			case NmeaAlarmTypes.MinDepthNmeaAlarm:
				alarmText = "Minimum Depth Breached";
				break; 
				
			case NmeaAlarmTypes.MaxDepthNmeaAlarm:
				alarmText = "Maximum Depth Breached";
				break;
			
			case NmeaAlarmTypes.MinWindSpeedNmeaAlarm:
				alarmText = "Minimum Wind Speed Breached";					
				break;
				
			case NmeaAlarmTypes.MaxWindSpeedNmeaAlarm:
				alarmText = "Maximum Wind Speed Breached";					
				break;
		}
		
		return alarmText;
	}
	
	/**
	 * Runs the same tests as handleNmeaAlarms but on the passed value rather than on
	 * RawInstrumentsData. It returns true as soon as an enabled min test (value <= threshold) or
	 * max test (value >= threshold) is met. It returns false for invalid values and for messages
	 * that are neither depth nor wind.
	 */
	static boolean isAlarmFired(int nmeaAlarmTypesEnabled, MutableInteger messageType, double value)
	{
		int msgType = messageType.intValue();
		
		if (nmeaAlarmTypesEnabled == 0x0 || msgType == 0)
			return false;
		
		boolean isFired = false;
		
		if (RawInstrumentsData.isDepthMessage(messageType))
		{
			if (RawInstrumentsData.isValueValid(value))
			{
				TrackStorePreferences prefs = TrackStorePreferences.getInstance();
				
				if (NmeaInstrumentsService.isNmeaAlarmTypeEnabled(NmeaAlarmTypes.MinDepthNmeaAlarm))	/* Min Depth Alarm */
				{
					if (value <= prefs.getThresholdForNmeaAlarm(NmeaAlarmTypes.MinDepthNmeaAlarm))
						return true;
				}
				
				if (NmeaInstrumentsService.isNmeaAlarmTypeEnabled(NmeaAlarmTypes.MaxDepthNmeaAlarm))	/* Max Depth Alarm */
				{
					if (value >= prefs.getThresholdForNmeaAlarm(NmeaAlarmTypes.MaxDepthNmeaAlarm))
						return true;
				}
			}
		}
		else if (RawInstrumentsData.isWindMessage(messageType))
		{
			if (RawInstrumentsData.isValueValid(value))
			{
				TrackStorePreferences prefs = TrackStorePreferences.getInstance();
				
				if (NmeaInstrumentsService.isNmeaAlarmTypeEnabled(NmeaAlarmTypes.MinWindSpeedNmeaAlarm))	/* Min Wind Speed Alarm */
				{
					if (value <= prefs.getThresholdForNmeaAlarm(NmeaAlarmTypes.MinWindSpeedNmeaAlarm))
						return true;
				}
				
				if (NmeaInstrumentsService.isNmeaAlarmTypeEnabled(NmeaAlarmTypes.MaxWindSpeedNmeaAlarm))	/* Max Wind Speed Alarm */
				{
					if (value >= prefs.getThresholdForNmeaAlarm(NmeaAlarmTypes.MaxWindSpeedNmeaAlarm))
						return true;
				}
			}
		}
		
		return isFired;
	}
}
