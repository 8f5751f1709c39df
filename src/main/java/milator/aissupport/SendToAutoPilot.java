/*
 * Turns the boat's navigation state into NMEA autopilot sentences and sends them through the
 * shared NmeaConnectionManager. startAutoPilot registers this object as a delegate of the manager;
 * before that, or after stopAutoPilot, sendSentnce drops every sentence. sendAutoPilotInfo first
 * works out steering side, distance, bearings, talker id and one UTC timestamp into the reused
 * _cps object. It then builds each sentence type enabled in preferences through MapView's make
 * methods. Connection events from the manager go on to the optional SendToAutoPilotListener, while
 * incoming AIS and instrument data are ignored.
 */
package milator.aissupport;

import com.mapbox.mapboxsdk.maps.MapView;

import dk.dma.ais.message.AisMessage;

import net.sf.marineapi.nmea.sentence.Sentence;

import milator.storage.TrackStorePreferences;
import milator.util.BearingUtil;
import milator.util.DateTimeUtil;
import milator.util.Dbg;
import milator.util.MathUtil;
import milator.util.UnitUtil;

public class SendToAutoPilot implements NmeaConnectionManager.NmeaConnectionManagerDelegate 
{
	public static interface SendToAutoPilotListener
	{
		void connectionError(boolean isFatal, String message);
		void connectionSuccessful(boolean justNow);
	}
	
	private SendToAutoPilotListener _listener = null; 
	private NmeaConnectionManager _reader = null;
	private ComputedAutoPilotInfo _cps = null; // computed/dependent/expensive parameters 

	/**
	 * Values derived once per sendAutoPilotInfo call and shared by every sentence built in that
	 * call.
	 */
	private static class ComputedAutoPilotInfo
	{
		public double distToDestFromCurrNm;
		public double bearingFromCurrToDest; // V.IMP true 
		public double bearingFromOrigToDest; // V.IMP true

		// utc date and time from 'now', so that all sentences have the same time
		public int[] utcTime = new int[6];

		/**
		 * True when findPointInRelationToVector reports 1 for the current position against the
		 * source-to-destination line.
		 */
		public boolean steerLeft;
		
		public String talkerId;
	}

	/**
	 * State supplied by the caller: positions in degrees, speed in knots, heading in true degrees
	 * and cross-track error in nautical miles.
	 */
	public static class AutoPilotInfoStruct
	{
		public String sourceWptId;
		public String destWptId;
		
		public double crossTrackErrorNm;
		public double currLatitude;
		public double currLongitude;
		public double currSpeedKnots;
		public float currHeadingTrue;
		public double destLatitude;
		public double destLongitude;
		public double sourceLatitude;
		public double sourceLongitude;

		public boolean arrived;
	}

	public void setPilotListener(SendToAutoPilotListener sapl)
	{
		_listener = sapl;
	}
		
	/**
	 * Calling again while connected does nothing, so repeated sends reuse one registration; after
	 * stopAutoPilot it registers again.
	 */
	public void startAutoPilot()
	{
		if (_reader != null)
		{
			Dbg.println("mbgl:Already connected to Auto Pilot.");
			return;
		}
		
		_reader = NmeaConnectionManager.getInstance();
		_reader.addListener(this);
	}
	
	/**
	 * Exceptions from removing the listener are swallowed, so _reader is always cleared and a
	 * later start can register again.
	 */
	public void stopAutoPilot()
	{
		try 
		{
			if (_reader != null)
			{
				_reader.removeListener(this);
			}
		}
		catch (Exception ex)
		{			
		}
		_reader = null;
	}

	private void sendSentnce(String nmeaSentence)
	{
		// Reads _reader once, so the null check and the send use the same reference even if
		// stopAutoPilot clears the field in between.
		NmeaConnectionManager reader = _reader;
		if (reader != null)
		{
			reader.sendSentence(nmeaSentence);
		}
	}
	

	/**
	 * Delegate callbacks go to whichever listener is set at that moment and are dropped when none
	 * is set.
	 */
	public void connectionError(boolean isFatal, String message)
	{
		SendToAutoPilotListener listener = _listener;
		if (listener != null)
		{
			listener.connectionError(isFatal, message);
		}
	}

	public void connectionSuccessful(boolean justNow)
	{
		SendToAutoPilotListener listener = _listener;
		if (listener != null)
		{
			listener.connectionSuccessful(justNow);
		}
	}

	/**
	 * Incoming AIS and instrument sentences are not used here; this delegate only sends.
	 */
	public void handleAisMessage(AisMessage arg0)
	{
	}

	public void handleNonAisMessage(Sentence arg0)
	{
	}

	public void readerIsAlive()
	{
	}

	/**
	 * Fills ret in place from apis, and also reads the talker id from preferences and the current
	 * UTC time, so two calls with the same apis can give different results.
	 */
	private static void computeAutoPilotInfo(AutoPilotInfoStruct apis, ComputedAutoPilotInfo ret)
	{
		ret.talkerId = TrackStorePreferences.getInstance().getTalkerId();

		  // did we steer left on to this new course or right at the moment?
		int steerLeftQuery = 
			MathUtil.findPointInRelationToVector(apis.sourceLongitude, apis.sourceLatitude,
													   apis.destLongitude, apis.destLatitude,
													   apis.currLongitude, apis.currLatitude);

		// Any result other than 1 counts as steering right.
		if (steerLeftQuery == 1)
		{
			ret.steerLeft = true;
		}				
		else 
		{
			ret.steerLeft = false;
		}				

		double distFromCurrToDestMetres = MathUtil.distanceLatLongAccurate(apis.currLatitude, apis.currLongitude, apis.destLatitude, apis.destLongitude);
		ret.distToDestFromCurrNm = UnitUtil.metresToNauticalMilesForPrecision(distFromCurrToDestMetres, 3);

		// The bearing to the destination from here and the bearing along the planned leg from the
		// source are both kept; APB uses both.
		ret.bearingFromCurrToDest = BearingUtil.getCourseFromPosition(apis.currLatitude, apis.currLongitude, apis.destLatitude, apis.destLongitude);
		ret.bearingFromOrigToDest = BearingUtil.getCourseFromPosition(apis.sourceLatitude, apis.sourceLongitude, apis.destLatitude, apis.destLongitude);

		//time constants
		DateTimeUtil.getCurrentTimeUtc(ret.utcTime, true);
	}
		
	private void sendRmcSentence(AutoPilotInfoStruct aps, ComputedAutoPilotInfo cps, MapView mapView)
	{
		// utcTime layout as used here: [3] hour, [4] minute, [5] second, [2] day, [1] month, [0]
		// year.
		String sentence = 
			   mapView.makeRmcSentence(cps.talkerId, 
						         cps.utcTime[3], cps.utcTime[4], cps.utcTime[5], // time-hour, minute, second
						         aps.currLatitude, aps.currLongitude, // lat, lng
						         aps.currSpeedKnots,// speed
						         aps.currHeadingTrue, // true heading
						         cps.utcTime[2], cps.utcTime[1], cps.utcTime[0]  // date - day, month, year
						         );
		sendSentnce(sentence);
	}
	
	private void sendRmbSentence(AutoPilotInfoStruct aps, ComputedAutoPilotInfo cps, MapView mapView)
	{
		double myHeadingRad = (Math.PI * aps.currHeadingTrue)/180;
		double bwrRad = (Math.PI * cps.bearingFromCurrToDest)/180;
		// Speed made good toward the destination: speed times the cosine of the angle between
		// heading and bearing. With 3.5 kn, heading 315 and bearing 315 give 3.5 × cos 0 = 3.5;
		// bearing 45 gives cos 270° = 0; heading directly away gives a negative value.
		double destCloseVelocityNmPerHour = aps.currSpeedKnots * Math.cos(myHeadingRad - bwrRad);

		String sentence = 
			   mapView.makeRmbSentence(cps.talkerId, aps.crossTrackErrorNm, cps.steerLeft, aps.sourceWptId, aps.destWptId, 
						         aps.destLatitude, aps.destLongitude, cps.distToDestFromCurrNm, 
						         cps.bearingFromCurrToDest, destCloseVelocityNmPerHour, aps.arrived);
		sendSentnce(sentence);
	}
	
	private void sendApbSentence(AutoPilotInfoStruct aps, ComputedAutoPilotInfo cps, MapView mapView)
	{
		String sentence = 
			   mapView.makeApbSentence(cps.talkerId, aps.crossTrackErrorNm, cps.steerLeft,
						         aps.arrived, cps.bearingFromOrigToDest, aps.destWptId, 
						         cps.bearingFromCurrToDest);
		sendSentnce(sentence);
	}
	
	private void sendXteSentence(AutoPilotInfoStruct aps, ComputedAutoPilotInfo cps, MapView mapView)
	{
		String sentence = 
			   mapView.makeXteSentence(cps.talkerId, aps.crossTrackErrorNm, cps.steerLeft);

		sendSentnce(sentence);	
	}

	private void sendBwcSentence(AutoPilotInfoStruct aps, ComputedAutoPilotInfo cps, MapView mapView)
	{
		String sentence = 
			   mapView.makeBwcSentence(cps.talkerId, cps.utcTime[3], cps.utcTime[4], cps.utcTime[5], // time-hour, minute, second
					aps.destLatitude, aps.destLongitude,
				    cps.bearingFromCurrToDest, cps.distToDestFromCurrNm, aps.destWptId);

		sendSentnce(sentence);	
	}

	public void sendAutoPilotInfo(AutoPilotInfoStruct aps, Object mapViewObj)
	{
		// mapViewObj must be a MapView; any other type throws ClassCastException here, before
		// anything is sent.
		MapView mapView = (MapView)mapViewObj;
		
		// _cps is created once and overwritten on every call, so this method is not meant to run
		// on two threads at once.
		if (_cps == null) _cps = new ComputedAutoPilotInfo();
		computeAutoPilotInfo(aps, _cps);
		// Each sentence type is checked against its own preference flag and sent in the order RMB,
		// RMC, APB, XTE, BWC; disabled types are skipped.
		TrackStorePreferences tsp = TrackStorePreferences.getInstance();

		// sentence types: 0-RMB, 1-RMC, 2-APB, 3-XTE, 4-BWC
		if (tsp.getEnabledFlagForOutputNmea(TrackStorePreferences.RMB_NMEA_SENTENCE))
		{
			sendRmbSentence(aps, _cps, mapView);
		}
		
		if (tsp.getEnabledFlagForOutputNmea(TrackStorePreferences.RMC_NMEA_SENTENCE))
		{
			sendRmcSentence(aps, _cps, mapView);
		}
		
		if (tsp.getEnabledFlagForOutputNmea(TrackStorePreferences.APB_NMEA_SENTENCE))
		{
			sendApbSentence(aps, _cps, mapView);
		}
		
		if (tsp.getEnabledFlagForOutputNmea(TrackStorePreferences.XTE_NMEA_SENTENCE))
		{
			sendXteSentence(aps, _cps, mapView);
		}

		if (tsp.getEnabledFlagForOutputNmea(TrackStorePreferences.BWC_NMEA_SENTENCE))
		{
			sendBwcSentence(aps, _cps, mapView);
		}
	}

	/**
	 * Instance used only by sendTestSentencesToAutoPilot; it is static so repeated test runs reuse
	 * one registration.
	 */
	static SendToAutoPilot s_sapobj;

	/**
	 * Note the argument order: longitude comes first here, but latitude goes first in
	 * makeWplSentence.
	 */
	public void sendWplSentence(double longDegs, double latDegs, String waypoint_id, Object mapViewObj)
	{
		MapView mapView = (MapView)mapViewObj;
		String sentence = 
			   mapView.makeWplSentence(TrackStorePreferences.getInstance().getTalkerId(), latDegs, longDegs, waypoint_id);

		sendSentnce(sentence);
	}

	/**
	 * Sends one batch of sentences built from fixed sample positions, using whichever output types
	 * are enabled in preferences.
	 */
	public static void sendTestSentencesToAutoPilot(MapView mapView)
	{
		if (s_sapobj == null)
		{
			s_sapobj = new SendToAutoPilot();
		}
		
		// After the first test run this call does nothing, so the delegate is registered once.
		s_sapobj.startAutoPilot();
		
		AutoPilotInfoStruct apis = new AutoPilotInfoStruct();
		
		apis.sourceWptId = "0";

		apis.destWptId = "1";
		apis.destLongitude = -122.3110791;
		apis.destLatitude = 37.69096;

		apis.currLongitude = -122.1434114;
		apis.currLatitude = 37.515747;
		apis.currSpeedKnots = 3.5;
		apis.currHeadingTrue = 315;
		
		
		apis.sourceLongitude = -122.1460618;
		apis.sourceLatitude = 37.5063084;
		apis.crossTrackErrorNm = 1.23;
		apis.arrived = false;
		
		s_sapobj.sendAutoPilotInfo(apis, mapView);
	}
}
