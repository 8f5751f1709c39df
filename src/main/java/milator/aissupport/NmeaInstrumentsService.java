/*
 * Runs as a bound, foreground Android service that receives NMEA sentences and AIS messages from
 * the shared NmeaConnectionManager and keeps them in static caches that outlive any one service
 * instance. startAis sets the on flag, shows a CONNECTING notification, acquires locks and
 * registers this object as the manager's delegate. After that, the callbacks handleNonAisMessage,
 * handleAisMessage, connectionError and connectionSuccessful update the caches and the
 * notification, and forward changes to the optional UI listener. readerIsAlive acts as a heartbeat
 * that replays state and ages out targets, and stopAis undoes every setup step.
 */
package milator.aissupport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import dk.dma.ais.message.AisMessage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import net.sf.marineapi.nmea.sentence.Sentence;

import milator.mbglintf.HelloActivity;
import milator.network.ServiceCommon;
import milator.storage.TrackStorePreferences;
import milator.util.Dbg;
import milator.util.MutableInteger;
import milator.util.NotificationUtil;
import milator.util.Pair;
import milator.view.R;

public class NmeaInstrumentsService extends ServiceCommon 

implements NmeaConnectionManager.NmeaConnectionManagerDelegate {

	/**
	 * One id serves the foreground notification, each status update and the final cancel, so every
	 * update replaces the same notification.
	 */
	private static final int MY_NOTIF_ID = 6;
	private static final boolean WPL_OVERLAY_SUPPORTED = false;
	private static boolean _serviceStarted=false;
	private static HashSet _wayPointMap=new HashSet();
	private static RawInstrumentsData _nonAisData = new RawInstrumentsData();
	/**
	 * Insertion-ordered maps let eviction take the first key. A put on an existing key keeps that
	 * key's original position, so the key evicted is the earliest first-seen MMSI, not the least
	 * recently updated one.
	 */
	private static LinkedHashMap<String,AisTargetStaticInfo> _aisTargetsStaticInfoMap = new LinkedHashMap<String,AisTargetStaticInfo>(); // the key is MMSI.
	private static int MAX_STATIC_INFO_TO_TRACK=1500;
	private static LinkedHashMap<String,AisTargetOverlay> _aisTargetsOnMap = new LinkedHashMap<String,AisTargetOverlay>(); // the key is MMSI.
	private static int _enabledNmeaAlarms=0;

	/**
	 * Hands back the service object itself, which only works for a same-process binding like the
	 * cast in NmeaController.
	 */
	public class LocalBinder extends Binder {
		public NmeaInstrumentsService getService() {
			return NmeaInstrumentsService.this;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}


	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	private String mChannelId = null;

	private void createNotifcationChannelifNecessary() {
		if (mChannelId == null) {
			mChannelId = NotificationUtil.createNotificationChannelNmea(this);
		}
	}

	/**
	 * Builds an ongoing notification whose tap opens HelloActivity with fixed extras. The channel
	 * is created once and its id is cached.
	 */
	Notification getNotification(String ticker, String contentTitle,
			String contentText) {
		createNotifcationChannelifNecessary();
		
		Intent it = new Intent(this,HelloActivity.class);
		it.putExtra("mode", "mm");
		it.putExtra("key","");
		it.putExtra("name","");
		PendingIntent pi = PendingIntent.getActivity(this, 0,
				it, NotificationUtil.addImmutabilityFlag(0));

		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, mChannelId);
		notifBuilder.setSmallIcon(R.drawable.berryski_icon_notif);
		notifBuilder.setTicker(ticker);
		notifBuilder.setContentTitle(contentTitle);
		notifBuilder.setContentText(contentText);
		notifBuilder.setContentIntent(pi);
		notifBuilder.setOngoing(true);		
		notifBuilder.setColor(-14715394);
		return notifBuilder.getNotification();

	}

	/**
	 * Requires actionsBeforeThreadStart to have run first, because mNM is only assigned there.
	 */
	void showNotification(String ticker, String contentTitle, String contentText) {
		
		Notification notif = getNotification(ticker, contentTitle, contentText);
		mNM.notify(MY_NOTIF_ID, notif);
		
	}
	
	public static boolean getServiceStarted(){
		return _serviceStarted;
	}

	public static void setServiceStarted(boolean value){
		_serviceStarted=value;
	}

	/**
	 * Only the UDP link type takes a Wi-Fi multicast lock, which lets the device receive multicast
	 * packets.
	 */
	private boolean needMulticastLock(){
		int  linkType=TrackStorePreferences.getInstance().getNmeaLinkType();
		return linkType==NmeaConnectionConsts.UDP;
	}

	private WifiManager.MulticastLock _multicastLock=null;
	private String NMEA_MCLOCK_TAG="nmea_mclock"; 

	private void acquireMulticastLock(){

		if(!needMulticastLock()){
			Dbg.println("NMEA:MulticastLock not needed.");
			return;
		}

		WifiManager wifi =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		_multicastLock=wifi.createMulticastLock(NMEA_MCLOCK_TAG);
		// Because the lock is not reference counted, the single release in releaseMulticastLock
		// frees it however often it was acquired.
		_multicastLock.setReferenceCounted(false);
		_multicastLock.acquire();
		Dbg.println("NMEA:MulticastLock acquired.");
	}

	private void releaseMulticastLock(){
		if(_multicastLock!=null){
			_multicastLock.release();
			_multicastLock=null;
		}

	}


	/**
	 * Undoes the setup in roughly reverse order: it resets state, detaches from the reader, clears
	 * the caches, drops the foreground notification and releases locks. stopSelf only requests a
	 * stop, so the rest of this method still runs.
	 */
	private void actionsOnThreadFinish(boolean stopServiceRequested){        
		_lockedToServer=false;
		_enabledNmeaAlarms=0;

		if (_alarmWatcher!=null) {
			_alarmWatcher.deallocObject();
			_alarmWatcher = null;
		}

		_connectingErrorCount=0;

		setServiceStarted(false);


		stopAisReader();

		if(stopServiceRequested)
			stopSelf();

		clearCachedMessages();

		stopForegroundCompat(MY_NOTIF_ID);
		mNM.cancel(MY_NOTIF_ID);
		releaseAllLocks();
		releaseMulticastLock();
	}

	private NotificationManager mNM;

	/**
	 * Must precede startAisConnection, because callbacks from the reader call showNotification,
	 * which needs mNM set here.
	 */
	private void actionsBeforeThreadStart(){

		mNM =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		prepareForeGroundCompat();
		startForegroundCompat(MY_NOTIF_ID, getNotification("NMEA Instruments", "CONNECTING", 
				"Connecting to NMEA Instruments..."));


		_lockedToServer=false;
		_connectingErrorCount=0;
		updateLockedToServerNotification();
		setServiceStarted(true);

		_nonAisData.reinit();

		acquireAllLocks();
		acquireMulticastLock();
	}


	public void startAis(){
		// The static on flag is what NmeaController.stopAis checks before binding just to stop.
		setNmeaInstrumentsOn(true);
		actionsBeforeThreadStart();
		startAisConnection();

	}

	public void stopAis(){
		setNmeaInstrumentsOn(false);
		actionsOnThreadFinish(true);
	}





	private static boolean _started=false;
	private static void setNmeaInstrumentsOn(boolean value){
		_started=value;
	}

	public static boolean getNmeaInstrumentsOn(){
		return _started;
	}

	private static NmeaInstrumentsUIListener _listener=null;
	private static boolean _issueUpdatedCallbackForAllTargets=false;
	/**
	 * Setting a non-null listener schedules a full replay of cached state on the next
	 * readerIsAlive call.
	 */
	static void setNmeaInstrumentsUIListener(NmeaInstrumentsUIListener listener){
		if(listener!=null)
			_issueUpdatedCallbackForAllTargets=true;
		_listener=listener;
	}

	/**
	 * Copies _listener to a local variable so that it stays the same object for the whole replay.
	 * Each target is reported with a staleness flag. For example, with a 10-minute threshold, a
	 * target last updated 12 minutes ago is sent with tooOldTarget true.
	 */
	private void issueUpdatedCallbackForAllTargetsIfNecesary(){
		if(!_issueUpdatedCallbackForAllTargets)
			return;
		_issueUpdatedCallbackForAllTargets=false;
		NmeaInstrumentsUIListener listener=_listener;
		if(listener!=null && _nonAisData!=null)
			listener.nonAisInstrumentsData(_nonAisData);

		if(_aisTargetsOnMap!=null && listener!=null){

			try{

				long tooOldThreshold=getTooOldTargetThresholdInMillis();

				Set keys=_aisTargetsOnMap.keySet();	
				for (Iterator i = keys.iterator(); i.hasNext();) {
					String mmsi = (String) i.next();
					AisTargetOverlay overlay=_aisTargetsOnMap.get(mmsi);
					long detectedAt=overlay.lastUpdateTime;
					boolean tooOldTarget=false;
					long delta=System.currentTimeMillis() - detectedAt;		
					if (delta >= tooOldThreshold) {		  
						tooOldTarget = true;
					}

					listener.targetAddedOrUpdated(mmsi,overlay.aisMessage, detectedAt,tooOldTarget);
				}

			}
			catch(Exception ex){
				Dbg.println("Exception during identificationloop."+ex.toString());
			}
		}

		if (_wayPointMap != null && listener != null) {
			Iterator itr=_wayPointMap.iterator();
			while (itr.hasNext()) {
				NmeaWayPoint wp=(NmeaWayPoint)itr.next();
				listener.wayPointLocation(wp);
			}
		}

	}


	/**
	 * A non-null _reader means this service is already registered, so a second start does not add
	 * a duplicate listener.
	 */
	private void startAisConnection(){

		if(_reader!=null){
			Dbg.println("Already connected to AIS Server.");

			return;
		}

		TrackStorePreferences prefs=	TrackStorePreferences.getInstance();

		prefs.getAisHostName();
		prefs.getAisPort();

		_reader=NmeaConnectionManager.getInstance();
		_reader.addListener(this);
		setEnableCallbacks(true);

	}
	private int _connectingErrorCount=0;

	/**
	 * The notification goes back to CONNECTING only after three consecutive errors, because
	 * success resets the count. When stopAis is true, the teardown first zeroes the count, so it
	 * ends at 1 after this call.
	 */
	public void connectionError(boolean stopAis,String message){
		if(stopAis)
			this.stopAis();
		if (_lockedToServer)
			_lockedToServer=false;
		_connectingErrorCount++;

		if (_connectingErrorCount >= 3) {    			
			updateLockedToServerNotification();
		}

		if(_listener!=null)
			_listener.connectionError(stopAis, message);
	}

	private boolean _lockedToServer=false;

	/**
	 * The notification is only rewritten on the change from unlocked to locked, not on every
	 * success.
	 */
	public void connectionSuccessful(boolean simulation){
		if(_listener!=null)
			_listener.connectionSuccessful(simulation);
		if (!_lockedToServer) {
			_lockedToServer=true;
			updateLockedToServerNotification();
		}
		_connectingErrorCount=0;
	}

	/**
	 * Called periodically by the reader, so pending replays and target aging happen even when no
	 * AIS messages arrive.
	 */
	public void readerIsAlive(){
		issueUpdatedCallbackForAllTargetsIfNecesary();
		identifyOldTargetsIfNecessary();

	}



	private void updateLockedToServerNotification(){
		if (!_lockedToServer) { 
			showNotification("CONNECTING TO NMEA Instruments", "CONNECTING", 
					"Connecting to NMEA Instruments...");
		}
		else {
			showNotification("CONNECTED TO NMEA Instruments", "CONNECTED", 
					"Connected to NMEA Instruments...");          	
		}
	}

	static void copyRawInstrumentsData(OnMapsScreenInstrumentsData data){
		if(_nonAisData==null)
			return;
		_nonAisData.copyData(data);
	}

	public void handleNonAisMessage(Sentence sentence){
		// The flag is zeroed first so that after the call it reflects only this sentence. It feeds
		// the alarm check, which runs only when the data actually changed.
		_messageTypeFlag.setValue(0);

		boolean updated=_nonAisData.handleNonAisMessage(sentence,_messageTypeFlag);

		if(updated){
			handleNmeaAlarms(_messageTypeFlag,_nonAisData);

		}

		if(updated && _listener!=null)
			_listener.nonAisInstrumentsData(_nonAisData);
	}

	public static double getWindDirection() {
		// Returns NaN unless the stored direction type is 0.
		if (_nonAisData._windDirectionType==0) 
			return _nonAisData._windDirection;	
		return Double.NaN;
	}

	/**
	 * Any exception while detaching is ignored, but _reader is always nulled so that a later
	 * startAisConnection can register again.
	 */
	private void stopAisReader(){
		try{
			setEnableCallbacks(false);
			_reader.removeListener(this);
		}
		catch(Exception ex){
		}
		_reader=null;
	}

	NmeaConnectionManager _reader=null;
	private MutableInteger _messageTypeFlag=new MutableInteger(0);
	private boolean _callbacksEnabled=false;
	private void setEnableCallbacks(boolean value){
		_callbacksEnabled=value;
	}

	public void handleAisMessage(AisMessage aisMessage){
		// Stops AIS processing once stopAisReader has disabled callbacks, even if the manager
		// still delivers messages.
		if(!_callbacksEnabled)
			return;

		addAisTargetToOverlay(aisMessage);
	}

	private int MAX_TARGETS_TO_TRACK = 750;
	private long _lastOldTargetIdentifyTime = 0;


	/**
	 * Static info is kept for every message, including ones without a position. At most one entry
	 * is evicted per call, so the map never grows past 1500.
	 */
	private void updateStaticInfo(AisMessage message) {
		String userId = "" + message.getUserId();
		if (_aisTargetsStaticInfoMap.containsKey(userId)) {
			AisTargetStaticInfo info = _aisTargetsStaticInfoMap.get(userId);
			info.updateFromAisMessage(message);
		} else {
			AisTargetStaticInfo info = AisTargetStaticInfo
					.AisTargetStaticInfoFromAisMessage(message);
			if (info != null) {
				_aisTargetsStaticInfoMap.put(userId, info);
			}

		}

		if (_aisTargetsStaticInfoMap.size() > MAX_STATIC_INFO_TO_TRACK) {
			try {
				Set keys = _aisTargetsStaticInfoMap.keySet();
				String mmsi = (String) keys.iterator().next();
				_aisTargetsStaticInfoMap.remove(mmsi);
			} 
			catch (Exception ex) {
				Dbg.println("AIS Static Info Illegal State:" + ex.toString());
			}
		}

	}

	/**
	 * Only messages with a valid position reach the map and the listener. After each insert, at
	 * most one target, the first-inserted one, is evicted once the count passes 750, and the
	 * listener is told.
	 */
	private void addAisTargetToOverlay(AisMessage message){

		updateStaticInfo(message);
		

		if (message.getValidPosition() == null) {
			return;
		}


		String mmsi = "" + message.getUserId();

		targetAddedOrUpdated(mmsi, message, System.currentTimeMillis(), false);

		identifyOldTargetsIfNecessary();
		
		if (_aisTargetsOnMap.size() > MAX_TARGETS_TO_TRACK) {
			try {
				Set keys = _aisTargetsOnMap.keySet();
				mmsi = (String) keys.iterator().next();
				if (mmsi != null) {
					targetRemovedDueToOverflow(mmsi);
				}
			} 
			catch (Exception ex) {
				Dbg.println("AIS Cache Illegal State:" + ex.toString());
			}
		}
		printTablesSize();

	}
		
		
	private void printTablesSize() {
		Dbg.println("AIS MAP SIZE ="+_aisTargetsOnMap.size()+", STATIC SIZE="+_aisTargetsStaticInfoMap.size());
	}

	/**
	 * Always stores a fresh overlay stamped with detectedAt, replacing any previous overlay for
	 * that MMSI.
	 */
	private void targetAddedOrUpdated(String mmsi,AisMessage message,long detectedAt,boolean tooOld){
		if(message.getValidPosition()==null)
			return;
		AisTargetOverlay overlay=new AisTargetOverlay(message,0,detectedAt);
		{	 int targets=_aisTargetsOnMap.size();
		}

		_aisTargetsOnMap.put(mmsi, overlay);	

		if(_listener!=null){
			_listener.targetAddedOrUpdated(mmsi,message, detectedAt,tooOld);
		}
	}

	private void targetRemovedDueToOverflow(String mmsi){
		_aisTargetsOnMap.remove(mmsi);
		if(_listener!=null){
			_listener.targetRemovedDueToOverflow(mmsi);
		}
	}

	/**
	 * Each clear sits in its own try block, so a failure on one cache does not skip the others.
	 */
	private void clearCachedMessages(){
		try{
			if(_aisTargetsOnMap!=null)
				_aisTargetsOnMap.clear();
		}
		catch(Exception ex){}
		try{
			if(_aisTargetsStaticInfoMap!=null)
				_aisTargetsStaticInfoMap.clear();

		}
		catch(Exception ex){}

		try{
			if(_wayPointMap!=null)
				_wayPointMap.clear();
		}
		catch(Exception ex){}
	}



	/**
	 * Converts the preference from minutes to milliseconds. For example, 5.0 minutes gives 5.0 ×
	 * 60 × 1000 = 300000 ms.
	 */
	private static long getTooOldTargetThresholdInMillis() {
		double thresholdInMinutes = TrackStorePreferences.getInstance()
				.getAisTargetLostThreshold();

		return (long) (thresholdInMinutes * 60.0 * 1000.0);

	}

	/**
	 * Stale entries are first collected and then re-reported, so the map is not written while its
	 * key set is being iterated. Stale targets are never removed here; they keep their old
	 * lastUpdateTime and are reported again with tooOld true on every scan.
	 */
	private void identifyTooOldTargets(){
		Vector tooOldTargets=new Vector();

		try{

			long tooOldThreshold=getTooOldTargetThresholdInMillis();

			Set keys=(Set)_aisTargetsOnMap.keySet();	
			for (Iterator i = keys.iterator(); i.hasNext();) {
				String mmsi = (String) i.next();
				AisTargetOverlay overlay=_aisTargetsOnMap.get(mmsi);
				long detectedAt=overlay.lastUpdateTime;
				boolean tooOldTarget=false;
				long delta=System.currentTimeMillis() - detectedAt;		
				if (delta >= tooOldThreshold) {		  
					tooOldTarget = true;
				}

				if(tooOldTarget){
					tooOldTargets.addElement(new Pair(mmsi,overlay));
				}
			}

		}
		catch(Exception ex){
			Dbg.println("Exception during identificationloop."+ex.toString());
		}
		try{
			int sz=tooOldTargets.size();
			for(int i=0;i<sz;i++){
				Pair pair=(Pair)tooOldTargets.elementAt(i);
				String mmsi=(String)pair.first;
				AisTargetOverlay overlay=(AisTargetOverlay)pair.second;
				targetAddedOrUpdated(mmsi,overlay.aisMessage,overlay.lastUpdateTime,true);
			}
		}
		catch(Exception ex){
			Dbg.println("Exception during markloop."+ex.toString());
		}
	}

	/**
	 * Scans at most once per half threshold, and the first call always scans because the last scan
	 * time starts at 0. For example, with a 10-minute threshold the scans are at least 5 minutes
	 * apart, so a target is flagged between 10 and 15 minutes after its last update.
	 */
	private void identifyOldTargetsIfNecessary() {
		long delta=System.currentTimeMillis()-_lastOldTargetIdentifyTime;

		if(delta>=(getTooOldTargetThresholdInMillis()/2)){
			identifyTooOldTargets();
			_lastOldTargetIdentifyTime=System.currentTimeMillis();
			
		}
	}

	/**
	 * Returns null for an MMSI that is not on the map. The static-info half of the pair may be
	 * null if no static info was recorded.
	 */
	static Pair getStaticDataAboutMmsi(String mmsi){
		try{		
			AisTargetOverlay overlay=_aisTargetsOnMap.get(mmsi);
			
			if(overlay!=null){
				AisTargetStaticInfo target=_aisTargetsStaticInfoMap.get(mmsi);
				
				return new Pair(overlay,target);
			}
			
		}
		catch(Exception ex){
			Dbg.println("Exception in getStaticDataAboutMmsi:"+ex.toString());
		}
		return null;
	}


	/**
	 * The enabled alarms form a bitmask: enabling ORs bits in and disabling clears them.
	 */
	static void enableNmeaAlarms(int alarms){
		_enabledNmeaAlarms=(_enabledNmeaAlarms | alarms); 
	}

	static void disableNmeaAlarms(int alarms){
		_enabledNmeaAlarms=(_enabledNmeaAlarms & ~alarms); 
	}

	/**
	 * Every bit of alarmType must be set. For example, with enabled bits 0101, querying 0100 is
	 * true but 0110 is false.
	 */
	static boolean isNmeaAlarmTypeEnabled(int alarmType) {
		return (_enabledNmeaAlarms & alarmType)==alarmType;
	}



	private NmeaAlarmWatcher _alarmWatcher=null;

	/**
	 * The watcher is created lazily on the first update with any alarm enabled, and it is freed in
	 * actionsOnThreadFinish.
	 */
	private void handleNmeaAlarms(MutableInteger messageType,RawInstrumentsData instrumentsData){
		if(_enabledNmeaAlarms==0)
			return;
		if(_alarmWatcher==null)
			_alarmWatcher=new NmeaAlarmWatcher(this);
		_alarmWatcher.handleNmeaAlarms(_enabledNmeaAlarms, messageType, instrumentsData);

	}

	public static boolean isAlarmFired(MutableInteger messageType, double threshold) {
		return NmeaAlarmWatcher.isAlarmFired(_enabledNmeaAlarms, messageType,threshold);
	}
}
