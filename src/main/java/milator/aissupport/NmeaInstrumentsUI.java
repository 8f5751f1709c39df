package milator.aissupport;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.maps.BLCMarker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MarkerTapListener;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.message.IVesselPositionMessage;
import dk.dma.enav.model.geometry.Position;

import java.util.HashMap;
import java.util.Vector;

import milator.mbglintf.GetIconPaths;
import milator.mbglintf.TrackListScreenNavigator;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.Dbg;
import milator.util.MutableInteger;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

/** UI of the NMEA instruments
 * 
 *  It gets some of its data from the NMEA, and displays the same on the UI
 *   
 * 
 */
class NmeaInstrumentsUI implements NmeaInstrumentsUIListener, 
		MarkerTapListener,
		milator.aissupport.NmeaAlarmViewBuilder.NmeaAlarmEnabledListener
{

	/**
	 * When true, the wind and depth cells also act as alarm buttons; the temperature cell never
	 * does.
	 */
	static private boolean SUPP_NMEA_ALARM= true;			
	/* map from marker id to MMSI */
	private HashMap<Long, String> _markerToMmsi;
	/* map from MMSI to marker id */
	private HashMap<String, Long> _mmsiToMarker;
	/* user can cancel connection */
	private Cancellable _cancelConnectingToAis = new Cancellable()
	{
		public void cancel()
		{
			// make the service stop trying to connect
			disconnectFromAisAndRemoveGLObjects(); 
		}
	};
	private MapView _mapView;
	private NmeaController _nmeaServiceController;

	/* marker group holding the AIS targets */
	private long _aisPois;
	/* marker group holding the way points */
	private long _wptMarkerGroup;
	private TrackListScreenNavigator _navigator;

	/* some data that is current.  We do not support animating these things
	 * once we do support animation, these will serve as base offsets.
	 */
	private OnMapsScreenInstrumentsData _nonAisData;
	/**
	 * Reused holder passed to isAlarmFired, so it is set to the message type just before each
	 * call.
	 */
	private MutableInteger _messageTypeFlag;

	/* a view that contains all our instruments data */
	private View _topInstrumentsView;
	
	/**
	 * Looks for the instrument cells; the non-clickable state leaves a cell's look unchanged.
	 */
	final private static int NmeaButtonStateNonClickable = 0;
    final private static int NmeaButtonAlarmNotYetSet = 1;
    final private static int NmeaButtonAlarmHasBeenSet = 2;
    final private static int NmeaButtonAlarmHasFired = 3;
    
  
	/* could not think of a better name than 
	 * "view"
	 * 
	 * For a better name, think of one such text caption 
	 * and a value belonging to an instruments
	 *  
	 */
	private TextView _windView;
	private TextView _depthView;
	private TextView _waterTempView;
	private TextView [] _availableTextViews;
			
	/* some other top level boolean flags to keep track of what values
	 * are currently available
	 */
	
	int _numTextViews = 4;
	/**
	 * Next free slot in _availableTextViews. Cells go out in the order values first become valid,
	 * so that order decides which cell shows wind, depth or temperature.
	 */
	int _nextIndex = 0;
	
	
	public NmeaInstrumentsUI(TrackListScreenNavigator navigator, NmeaController nmeaServiceController)
	{
		
		_wptMarkerGroup = _aisPois = 0;
		_markerToMmsi = new HashMap<Long, String>();
		_mmsiToMarker = new HashMap<String, Long>();
		_nonAisData = new OnMapsScreenInstrumentsData();
		
		_messageTypeFlag = new MutableInteger(0);
		
		_topInstrumentsView = null;	
		_windView = _depthView = _waterTempView = null;
		_availableTextViews = null;
		_nextIndex = 0;
		_navigator  = navigator;
		
	    /* set the underlying map view */
	    _mapView = _navigator.getContainerMapView().getMapView();
	    
		_nmeaServiceController = nmeaServiceController;
		
		// Registers at once, so service callbacks can arrive before startAis or resume runs.
		NmeaInstrumentsService.setNmeaInstrumentsUIListener(this);
		
	}

	private void removeServiceCallbacksAndUIElements()
	{
		// Unregister first so no new callbacks are queued. Runnables already posted are dropped by
		// getGLObjectsAlive once removeGLObjects has zeroed the groups.
		NmeaInstrumentsService.setNmeaInstrumentsUIListener(null);
		removeInstrumentsView();		
		removeGLObjects();
	}
	
	/** this is called when the activity fronting this class goes
	 *  to the pause state. AT this point, we would typically
	 *  disconnect from the service
	 */
	void OnAisActivityPause()
	{
		removeServiceCallbacksAndUIElements();
	}

	/** this is called when the activity fronting this class goes
	 *  to the resume state. At this point, we should re-establish
	 *  the link to the nmea service, we could not have been
	 *  using it while paused.  
	 */
	void OnAisActivityResume()
	{
		// Takes the service's latest values, since callbacks were not received while paused.
		NmeaInstrumentsService.copyRawInstrumentsData(_nonAisData);
		PostNonAisData();
		createAisPoisMarkerGroup();
		NmeaInstrumentsService.setNmeaInstrumentsUIListener(this);	
	}
	
	void startAis()
	{			
		// Clears values from any earlier session before the new connection reports.
		_nonAisData.reinit();
		/* add out selves as a listener */
		NmeaInstrumentsService.setNmeaInstrumentsUIListener(this);
		
		/* display a dialog to say that connection is in progress
		 * the instruments pane is not yet made visible.
		*/
		showConnectingToAisDialog();
		
		/* create objects on map to start showing nmea stuff */
		createAisPoisMarkerGroup();
	}
	
	void stopAis()
	{
		removeServiceCallbacksAndUIElements();
	}
	
		
	/** some error while trying to connect or post connection 
	 */
	
	public void connectionError(boolean b, final String message)
	{
		// A false flag means nothing is done.
		if (b)
		{
			getActivityWithBuiltInDialogs().runOnUiThread(new Runnable() 
			{
				public void run()
				{
					PostConnectionError(message);
				}
			});
		}
	}

	/** connection was successful 
	 */
	public void connectionSuccessful(boolean b)
	{
		if (b)
		{
			getActivityWithBuiltInDialogs().runOnUiThread(new Runnable() 
			{
				public void run()
				{
					PostConnectionSuccessful();
				}
			});
			
		}
	}

	
	private void createAisPoisMarkerGroup()
	{
		// A zero id means the group does not exist, so repeated start and resume calls create each
		// group only once.
		if (_aisPois == 0)
		{
			_aisPois = _mapView.makeAndAddMarkerGroup();
			/* tell the group where to send tap messages */
			_mapView.markerGroupSetTapCallback(_aisPois, this);
			/* rotate markers with map */
			_mapView.markerGroupSetRotateWithMap(_aisPois, true);
		}
		
		// create group for way point
		if (_wptMarkerGroup == 0)
		{
			_wptMarkerGroup = _mapView.makeAndAddMarkerGroup();
		
			// Waypoint taps go to a separate listener, because waypoint markers are not in the
			// MMSI tables.
			_mapView.markerGroupSetTapCallback(_wptMarkerGroup, _wplMarkerClicked);
			/* do not rotate markers with map */
			_mapView.markerGroupSetRotateWithMap(_wptMarkerGroup, false);
			
		}
	}
	
	/**
	 * Only the AIS group is checked. A non-zero id marks the span between start or resume and stop
	 * or pause, and UI work outside it is skipped.
	 */
	final private boolean getGLObjectsAlive()
	{
		return _aisPois != 0;
	}
	
	/** NMEA service callback on addition or update of a target
	 * 
	 * @param mmsi
	 * @param aisMessage
	 * @param currentRelativeTime
	 * @param isOld
	 */
	public void targetAddedOrUpdated(final String mmsi, 
			final AisMessage aisMessage, final long currentRelativeTime, 
			final boolean isOld)
	{
		getActivityWithBuiltInDialogs().runOnUiThread(new Runnable() 
		{
			public void run()
			{
				/* remove the guy and post it again
				 * 
				 * checks made in add or update whether 
				 * again positions are valid, and we are
				 * not messing up when we remove it. 
				 * Note the NO removal will happen unless
				 * we have a valid position for this guy.
				 *
				 * Also this is the place that synchronizes
				 * this with the life cycle. As a user
				 * CANNOT possibly press pause right 
				 * here (this happens in the main thread)
				 * so its safe   
				 */
				PostTargetAddedOrUpdated(mmsi, aisMessage, currentRelativeTime, isOld);
			}
		});
		
	}

	private void PostTargetAddedOrUpdated(String mmsi, AisMessage aisMessage, long currentRelativeTime, boolean isOld)
	{
		if (!getGLObjectsAlive())
		{
			return;
		}
		final String fmmsi = mmsi;
		final AisMessage faisMessage = aisMessage;
					
		// Checked before any removal, so a message without a position keeps the existing marker
		// and adds no table entries.
		if (faisMessage.getValidPosition() == null)
		{
			/* to prevent timing errors, we might try adding a message
			 * which has no valid positions, in this case we should not
			 * be creating space for it in the look up tables.
			 */
			return;
		}
			
		// Each update replaces the marker, which keeps exactly one marker per MMSI in both tables.
		Long oldMarkerObj = _mmsiToMarker.get(fmmsi);
		
		addAisMarkerToMap(fmmsi, faisMessage, currentRelativeTime, isOld);
		
		if (oldMarkerObj != null)
		{
			/* ok already posted this, get rid of the old marker
			 * now that the new one is posted
			 */
			_mapView.removeMarker(_aisPois, oldMarkerObj.longValue(), true);
			_markerToMmsi.remove(oldMarkerObj);
		}
		
		printTablesSize();
		
		return;
	}
	
	
	
	/** NMEA service callback saying we ran out of memory
	 */
	public void targetRemovedDueToOverflow(final String mmsi)
	{
		getActivityWithBuiltInDialogs().runOnUiThread(new Runnable() 
		{
			public void run()
			{
				PostTargetRemovedDueToOverflow(mmsi);	
			}
		});
	}
	
	private void PostTargetRemovedDueToOverflow(String mmsi)
	{
		if (!getGLObjectsAlive())
		{
			return;
		}
		
		removeAisMarkerFromMap(mmsi);
		printTablesSize();
	}
	
	
	private void removeAisMarkerFromMap(String mmsi)
	{
		// An unknown MMSI is a no-op.
		Long markerObj = _mmsiToMarker.get(mmsi);
		if (markerObj != null)
		{
			long markerId = markerObj.longValue();
			Dbg.println("AIS:removeMarker");
			_mapView.removeMarker(_aisPois, markerId, true);
			/* get rid of this from the tables too... */
			_markerToMmsi.remove(markerObj);
			_mmsiToMarker.remove(mmsi);				
		}
	}
	
	
	private void addAisMarkerToMap(String mmsi, AisMessage aisMessage, 
			long currentRelativeTime, boolean isOld)
	{
		Position validPosition = aisMessage.getValidPosition();
		if (validPosition == null)
		{
			return;
		}
		String destImagePath = AisUtils.get_ais_target_icon_path(aisMessage, isOld);
		int alignConstants = MapView.BOTTOM_CENTER;
		float density = AisUtils.get_ais_target_density(aisMessage, isOld);
		
		float posLon = (float) validPosition.getLongitude();
		float posLat = (float) validPosition.getLatitude();
		
		float rotateVal = 0;
		// Only position messages carry a heading; other messages, and invalid headings, draw with
		// rotation 0.
		if (aisMessage instanceof IVesselPositionMessage)
		{
			IVesselPositionMessage thisMessage = (IVesselPositionMessage)	aisMessage;
			if (thisMessage.isHeadingValid())
			{
				rotateVal = thisMessage.getTrueHeading();
			}
			else
			{
				rotateVal = 0;
			}
		}
		
		long markerId = _mapView.addMarkerAtLonLat(_aisPois, true, posLon, posLat, 
				destImagePath, true, alignConstants, density, 
				rotateVal, mmsi, null);
		Dbg.println("AIS:addMarkerAtLonLat");
		
		// Size before this add; the map recenters only when the tables were empty.
		int prevSize = _markerToMmsi.size();
			
		_markerToMmsi.put(new Long(markerId), mmsi);
		_mmsiToMarker.put(mmsi, new Long(markerId));
		
		/* first target shown, bring it into view */
		if (prevSize == 0)
		{
			recenterMap(posLon, posLat);
		}			
		
		
	}
	
	private void printTablesSize()
	{
		/* sanity check **/
		int mmsiMapSize = _mmsiToMarker.size();
		int markerMapSize = _markerToMmsi.size();
		
		if (mmsiMapSize != markerMapSize)
		{
			Dbg.println("AIS NmeaInstrumentsUI IllegalStateException:" 
					+ mmsiMapSize + " !=" + markerMapSize);
		}
		Dbg.println("AIS _mmsiToMarker=" + mmsiMapSize + ", _markerToMmsi=" + markerMapSize);
	}
	
	
	/* MarkerTapListener interface */
	/** User has clicked a marker, find the mmsi with it and show
	 * the message with the mmsi
	 */
	public void onMarkerClick(long parentGroupId, long markerId, int msgId)
	{
		// Taps on markers missing from the table are ignored, for example one removed between the
		// tap and this lookup.
		Long markerObj = new Long(markerId);
		String mmsi = _markerToMmsi.get(markerObj);
		if (mmsi != null)
		{
			handleMarkerClick(mmsi);
		}		
		return;
	}
		
	private void removeGLObjects()
	{
		if (_aisPois != 0)
		{
			Dbg.println("AIS:removeMarkerGroup" + _aisPois);
			_mapView.removeMarkerGroup(_aisPois);
			_aisPois = 0;			
		}
		
		// Marker ids belong to the group just removed, so both tables are emptied with it.
		try
		{
			_markerToMmsi.clear();			
		}
		catch (Exception e)
		{
		}
		
		try
		{
			_mmsiToMarker.clear();
		}
		catch (Exception e)
		{
		}
		
		// The waypoint group is torn down together with the AIS group.
		if (_wptMarkerGroup != 0)
		{
			Dbg.println("AIS:WPT:removeMarkerGroup" + _wptMarkerGroup);
			_mapView.removeMarkerGroup(_wptMarkerGroup);
			_wptMarkerGroup = 0;			
		}
		
	}
	

	private void recenterMap(final double posLon, final double posLat)
	{
		Activity currentActivity = (Activity) _navigator.getContext();
		currentActivity.runOnUiThread(new Runnable() 
		{
			public void run()
			{
				PostRecenterMap(posLon, posLat);
			}
		});
	}
	
	private void PostRecenterMap(double lon, double lat)
	{
		  _navigator.getContainerMapView().moveMapToLonLat(lon, lat);
	}
	

    private void handleMarkerClick(final String mmsi)
    {
    	// The pair holds the AisTargetOverlay first and the AisTargetStaticInfo second, as the
    	// casts below require.
    	Pair staticDataObject = NmeaInstrumentsService.getStaticDataAboutMmsi(mmsi);
    	if (staticDataObject == null)
    	{
   			Dbg.println("IllegalStateException: could not figure out static data bout mmsi" + mmsi);
    		/* ignore click for the time being */
    		return;
    	}
    	
    	AisTargetOverlay overlay = (AisTargetOverlay) staticDataObject.first;
    	Vector keyValueData = AisUtils.AisMessageToKeyValuePairs(overlay.aisMessage, (AisTargetStaticInfo) staticDataObject.second, 
    			overlay);
    	
    	// No dialog is shown when there are no key-value rows.
    	if (keyValueData.size() > 0)
    	{
    		ActivityWithBuiltInDialogs activityWithBuiltInDialogs = (ActivityWithBuiltInDialogs) _navigator.getContext();
    		LayoutInflater inflater = activityWithBuiltInDialogs.getLayoutInflater();
    		View layout = inflater.inflate(R.layout.ais_target_details, null);
    		ListView list = (ListView) layout.findViewById(R.id.list);
    		list.setAdapter(new KeyValueListAdapter(activityWithBuiltInDialogs, keyValueData));
    		
    		Button dismissButton = (Button) layout.findViewById(R.id.dismiss_button);
    		dismissButton.setOnClickListener(new View.OnClickListener()
    		{	 
    			/* dismiss us on tapping this button */
    			public void onClick(View v)
    			{
    				dismissAisTargetDetails();
    			}

    		});
    		
    		// Dialog id 11 is the target details. dismissAisTargetDetails removes the same id, so
    		// the two must match.
    		activityWithBuiltInDialogs.prepareDialogWithCustomView_1(
    				"AIS Target Details", layout);;
    				
    		activityWithBuiltInDialogs.showDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_1);
    	}
        return;
    }
    
    private void dismissAisTargetDetails()
    {
    	try
		{
			ActivityWithBuiltInDialogs activityWithBuiltInDialogs = (ActivityWithBuiltInDialogs) _navigator.getContext();
    		activityWithBuiltInDialogs.removeManagedDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_1);;
    		return;
    		
		}
    	catch (Exception e)
    	{
    		/* so what if this failed, the dialog may not yet have been
    		 * shown
    		 */
    		return;
    	}
    }
    
    private ActivityWithBuiltInDialogs getActivityWithBuiltInDialogs()
    {
    	return (ActivityWithBuiltInDialogs) _navigator.getContext();
    }
    
    private void giveErrorMessage(String message)
    {
		ActivityWithBuiltInDialogs activityWithBuiltInDialogs = getActivityWithBuiltInDialogs();
		activityWithBuiltInDialogs.prepareInfoDialog(
						   "Error", message,  null);
		// Id 1 is the shared info dialog, also used for waypoint details.
		activityWithBuiltInDialogs.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    }
    
    private void removeConnectingToAisDialog()
    {
    	/* get rid of the connection in progress dialog box */
    	try
    	{
			ActivityWithBuiltInDialogs activityWithBuiltInDialogs = getActivityWithBuiltInDialogs();
			// Id 0 is the connecting dialog opened by showConnectingToAisDialog.
			activityWithBuiltInDialogs.removeManagedDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
    	}
    	catch (Exception e)
    	{
    		/* the dialog may already be gone */
    	}
    	return;   	
    }
    
	private void showConnectingToAisDialog()
	{
		/* choose language based on the kind of nmea instruments from. */
		String message = "";
		String title = "";
		TrackStorePreferences preferences = TrackStorePreferences.getInstance();
		String hostName = preferences.getAisHostName();
		int portNo = preferences.getAisPort();
		
		ActivityWithBuiltInDialogs activityWithBuiltInDialogs = getActivityWithBuiltInDialogs();
		int linkType = preferences.getNmeaLinkType();
		
		/* 0: TCP/IP, 1: UDP */
		if (linkType == NmeaConnectionConsts.TCP)
		{
			message = "Please wait while we connect to " + 
							hostName + ":" + portNo;
			title = "Connecting";
		}
		else if (linkType == NmeaConnectionConsts.UDP)
		{
			message = "Please wait while we listen for messages on port :" + 
					portNo;
			title = "Listening over UDP";			
		}
		activityWithBuiltInDialogs.prepareCancellableDialog(
				title, 
				message, 
			 _cancelConnectingToAis);		
		activityWithBuiltInDialogs.showDialog(ActivityWithBuiltInDialogs.CANCEL_DIALOG);
	
	}
	
	
	/** called on post connection from the UI loop
	 * 
	 */
	private void PostConnectionSuccessful()
	{
		removeConnectingToAisDialog();
		return;
	}
	
	
	/* connection error given, remove all objects that 
	 * we use to keep track of the connection.
	 */
	private void PostConnectionError(String message)
	{
		// The progress dialog is removed before the error dialog appears, then the connection and
		// markers are torn down.
		removeConnectingToAisDialog();
		/* Display whatever message we got */
		giveErrorMessage(message);
		
		disconnectFromAisAndRemoveGLObjects();	
	}
	
	private void endAisConnection()
	{
		if (_nmeaServiceController != null)
		{
			_nmeaServiceController.stopAis();
		}
	}
	
	
	/** disconnect from all servers 
	 *  terminate connection objects
	 */
	private  void disconnectFromAisAndRemoveGLObjects()
	{
		endAisConnection();
		removeGLObjects();
	}
	
	/** Gets other info from the nmea server 
	 * basic location and heading is not given with this,
	 * things like wind speed, depth etc can be got
	 * through this
	 */ 
	public void nonAisInstrumentsData(RawInstrumentsData newDataReceived)
	{
		/*
		 * copy all the data we got, if some value we got is
		 * invalid, just take it any way. we may have to copy up
		 * at the last leg of the display
		 */
		newDataReceived.copyData(_nonAisData);
		getActivityWithBuiltInDialogs().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				PostNonAisData();
			}
		});
	}
	
	void PostNonAisData()
	{
		
		if (!getGLObjectsAlive())
		{
			return ;
		}
		
		double windSpeed = _nonAisData.windSpeed;
		boolean gotWindSpeedData = RawInstrumentsData.isValueValid(windSpeed);
		double windDirection = _nonAisData.windDirection;
		int windDirectionType = _nonAisData.windDirectionType;
		// A direction counts only when its type is known; -1 marks an unknown type.
		boolean gotWindDirectionData = RawInstrumentsData.isValueValid(windDirection) &&
			(windDirectionType != -1);
		
		double depth = _nonAisData.waterDepth;
		boolean gotDepthData = RawInstrumentsData.isValueValid(depth);
		
		double temperature = _nonAisData.waterTemperature;
		boolean gotTempData = RawInstrumentsData.isValueValid(temperature);
		
		/* if no values are valid, we hide the instruments and just return */
		boolean someValueValid = gotWindSpeedData||gotWindDirectionData||
			gotDepthData||gotTempData;
		// With nothing valid the panel is hidden but kept, so its cell assignment survives.
		if (!someValueValid)
		{
			/* hide the instruments view as no value is valid */
			if (_topInstrumentsView != null)
			{
				_topInstrumentsView.setVisibility(View.GONE);				
			}
			return;
		}
		
		// Created lazily on the first valid value. createInstrumentsView leaves it hidden, and the
		// next line shows it.
		if (_topInstrumentsView == null)
		{
			/* user wants to see something, give him that */
			createInstrumentsView();
		}
		

		_topInstrumentsView.setVisibility(View.VISIBLE);
		
		TrackStorePreferences trackstorePref = TrackStorePreferences.getInstance();
		
		// 1. Wind
		if (gotWindSpeedData || gotWindDirectionData)
		{
			String windText = "WIND:"
					+ trackstorePref.getWindText(windSpeed,
							windDirection, windDirectionType);			   
			TextView windValueTextView = getWindTextView();
			setUpTextField(windText, windValueTextView);
			// The type must be set before isAlarmFired so the wind threshold is checked.
			_messageTypeFlag.setValue(RawInstrumentsData.WindMessageType);
			boolean alarmTriggered = NmeaInstrumentsService.isAlarmFired(_messageTypeFlag, windSpeed);
			// Only the fired look is applied here. The other alarm looks come from getWindTextView
			// and nmeaAlarmEnabled.
			if (alarmTriggered)
			{
				setNmeaButtonState(windValueTextView, NmeaButtonAlarmHasFired, getActivityWithBuiltInDialogs());
			}
			
			// Only type 0 directions update the wind pointer on the map.
			if (gotWindDirectionData && windDirectionType == 0)
			{
				// update pointy wind on map screen too
				_navigator.getContainerMapView().updateWindDirection(windDirection);
			}
		}
		
		// 2. Depth
		if (gotDepthData)
		{
			String depthText = "DEP:"
					+ trackstorePref.getDepthWithUnit(depth);
			
	    	TextView depthValueTextView = getDepthTextView();
	    	setUpTextField(depthText, depthValueTextView);
	    	// Switches the shared flag to depth before its alarm check.
	    	_messageTypeFlag.setValue(RawInstrumentsData.DepthMessageType);
	    	boolean alarmTriggered = NmeaInstrumentsService.isAlarmFired(_messageTypeFlag, depth);
			if (alarmTriggered)
			{
				setNmeaButtonState(depthValueTextView,NmeaButtonAlarmHasFired, getActivityWithBuiltInDialogs());
			}

		}
		
		// 3. Water Temp
		if (gotTempData)
		{
			// Temperature has no alarm check.
			String waterTempText = "TEMP:" + trackstorePref.getTemperatureWithUnit(temperature);    	
			TextView waterTempValueTextView = getWaterTempView();
			setUpTextField(waterTempText, waterTempValueTextView);
		}
		return ;
	}
	
	/* fieldValuetextView: the TextView to update
	 */

	private void setUpTextField(String fieldText, TextView fieldValuetextView)
	{
		// A null view is skipped, which happens once all four cells are taken.
		if (null == fieldValuetextView)
	    	return;
	    
	    // A null text hides the cell instead of showing it empty.
	    if (null == fieldText)
	    {
	    	fieldValuetextView.setVisibility(View.GONE);
	    }
	    else
	    {
	    	fieldValuetextView.setVisibility(View.VISIBLE);
	    	fieldValuetextView.setText(fieldText);
	    }    	
	    return ;
	}
	

	/** creates the view that will eventually contain all the nmea
	 *  instruments data described in a tabular format 
	 *  
	 *  WARNING: if you change the index for the view created here
	 *  you must just update all the code here, so that it can pick
	 *  what you just defined and start displaying the same
	 * 
	 */
	void createInstrumentsView()
	{
		TextView nextTextView;
		LayoutInflater inflater = (LayoutInflater) getActivityWithBuiltInDialogs().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View instrumentsView = inflater.inflate(R.layout.nmea_instruments, null); 
									
		LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(
				   LinearLayout.LayoutParams.FILL_PARENT, 
				   LinearLayout.LayoutParams.WRAP_CONTENT);
		
		 _navigator.getContainerMapView().addViewOnTop(instrumentsView, layoutParams);
		 
		 _topInstrumentsView = instrumentsView;
		 
		 /* Now we start noting down the text views to the various
		  * view placeholders that we have here to update in time.
		  * 
		  * convoluted but I do not have better fish to fry right 
		  * now. 
		  */
		 _availableTextViews = new TextView [_numTextViews];
		 nextTextView = (TextView) instrumentsView.findViewById(R.id.row0col0);
		 _availableTextViews[0] = nextTextView;

		 nextTextView = (TextView) instrumentsView.findViewById(R.id.row0col1);
		 _availableTextViews[1] = nextTextView;					 		

		 nextTextView = (TextView) instrumentsView.findViewById(R.id.row1col0);
		 _availableTextViews[2] = nextTextView;

		 nextTextView = (TextView) instrumentsView.findViewById(R.id.row1col1);
		 _availableTextViews[3] = nextTextView;
		 
		 _nextIndex = 0;
		 
		 // Starts hidden with every cell hidden; PostNonAisData shows the panel and each cell as
		 // values arrive.
		 _topInstrumentsView.setVisibility(View.GONE);
		 
		 for(int ii = 0; ii < _availableTextViews.length; ii++)
		 {
			 /* initially make these all invisible */
			 _availableTextViews[ii].setVisibility(View.GONE);
		 }
	}
	
	/** removes the instruments view 
	 * 
	 */
	void removeInstrumentsView()
	{
		if (_topInstrumentsView != null)
		{
			 // Resets the cell cache and slot index, so a new panel hands out cells from the start
			 // again.
			 _navigator.getContainerMapView().removeViewFromTop(_topInstrumentsView);
			 _topInstrumentsView = null;
			 /* these also get shot now */
			 _nextIndex = 0;
			 _availableTextViews = null;
			 _windView = _depthView = _waterTempView = null;

		}
	}
	


	/**
	 * Returns null when no panel exists or all slots are taken.
	 */
	private TextView getNextTextView()
	{
		TextView nextTextView = null;
		if (_availableTextViews != null)
		{
			if (_nextIndex < _availableTextViews.length)
			{
				nextTextView = _availableTextViews[_nextIndex];
				_nextIndex = _nextIndex + 1;
			}
		}
		return nextTextView;
	}
	
    private static void setNmeaButtonState(TextView nmeaButton, int state, Context context){
    	if(state == NmeaButtonStateNonClickable)
    	{
    		//Do nothing
    	}
    	else if(state == NmeaButtonAlarmNotYetSet)
    	{
    		// Not-yet-set alarm: bordered transparent background with the colour 0xff007aff text.
    		nmeaButton.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.transparent_button_selector_border));
    		nmeaButton.setTextColor(0xff007aff);
    	}
    	else if(state == NmeaButtonAlarmHasBeenSet)
    	{
    		nmeaButton.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.button_is_on_selector_cyan_border));
    		nmeaButton.setTextColor(0xff000000);
    	}
    	else if(state == NmeaButtonAlarmHasFired)
    	{
    		nmeaButton.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.pro_button_selector));
    		nmeaButton.setTextColor(0xff000000);
    	}
    }

	/**
	 * The first call claims a cell and, with alarms on, makes it a tappable alarm button; later
	 * calls return the same cell.
	 */
	private TextView getWindTextView()
	{
		if (_windView == null)
		{
			_windView = getNextTextView();
			if(SUPP_NMEA_ALARM)
			{
				setNmeaButtonState(_windView, NmeaButtonAlarmNotYetSet, getActivityWithBuiltInDialogs());
				_windView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						windViewClick();
					}
				});
			}
		}
		return _windView;
	}
	
	private TextView getDepthTextView()
	{
		if (_depthView== null)
		{
			_depthView = getNextTextView();
			if(SUPP_NMEA_ALARM)
			{
				setNmeaButtonState(_depthView, NmeaButtonAlarmNotYetSet, getActivityWithBuiltInDialogs());
				_depthView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						depthViewClick();
					}
				});
			}
		}
		return _depthView;
	}

	/**
	 * Temperature cell gets no click handler.
	 */
	private TextView getWaterTempView()
	{
		if (_waterTempView == null)
		{
			_waterTempView = getNextTextView();
		}
		return _waterTempView;
	}
	
	
	private void depthViewClick()
	{
		// Type 0 is depth and type 1 is wind, the same mapping nmeaAlarmEnabled uses.
		NmeaAlarmViewBuilder nmeaAlarmViewBuilder = new NmeaAlarmViewBuilder(getActivityWithBuiltInDialogs(), 0, this);
		nmeaAlarmViewBuilder.toggleNmeaAlarm();
	}
	
	private void windViewClick()
	{
		NmeaAlarmViewBuilder nmeaAlarmViewBuilder = new NmeaAlarmViewBuilder(getActivityWithBuiltInDialogs(), 1, this);
		nmeaAlarmViewBuilder.toggleNmeaAlarm();
	}

	/**
	 * Other message types are ignored. Asking for the cell can claim one if that value has not
	 * been shown yet.
	 */
	public void nmeaAlarmEnabled(int messageType, boolean selected) 
	{
		TextView nmeaAlarmButton = null;
		if(messageType == 0)
		{
			nmeaAlarmButton = getDepthTextView();
		}
		else if(messageType == 1)
		{
			nmeaAlarmButton = getWindTextView();
		}
		if(nmeaAlarmButton != null)
		{
			setNmeaButtonState(nmeaAlarmButton,selected?NmeaButtonAlarmHasBeenSet:NmeaButtonAlarmNotYetSet, getActivityWithBuiltInDialogs());
		}
	}
	
	
	/** callback when a way point is located
	 * 
	 */
	public void wayPointLocation(final NmeaWayPoint newWayPoint)
	{
		getActivityWithBuiltInDialogs().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				PostWayPointLocation(newWayPoint);
			}
		});
		
	}
	
	/** draws a way point on map
	 * 
	 * @param newWayPoint
	 */
	
	private void PostWayPointLocation(NmeaWayPoint newWayPoint)
	{
		double latitude = newWayPoint.getLatitude();
		double longitude = newWayPoint.getLongitude();
		
		String wayPointName = newWayPoint.getName();
		String destImagePath = GetIconPaths.get_wpl_location_icon_path();
		int alignConstants = MapView.BOTTOM_CENTER;
		float density = GetIconPaths.get_wpl_location_icon_density();

		// Waypoint markers are not tracked. Each report adds a marker, and all stay until the
		// waypoint group is removed.
		_mapView.addMarkerAtLonLat(
						_wptMarkerGroup, 
						/* selectable */ true, 
						longitude, latitude, 
						destImagePath, 
						/* visible */ true, 
						alignConstants, 
						density, 
						/*rotateVal */ (float) 0, 
						/* display text */ wayPointName,
						/* key */ null);
		
		return;		
	}
	
	/** processes way point marker tap
	 * 
	 */
    private MarkerTapListener _wplMarkerClicked = new MarkerTapListener()
	{
		public void onMarkerClick(long parentGroupId,
			long markerId, int msgId)
		{
			handleWPLMarkerTap(parentGroupId, markerId);
			return;
		}
	};
	
    
    private void handleWPLMarkerTap(long parentGroupId, long markerId)
    {
    	// The marker may already be gone, in which case the tap is ignored.
    	BLCMarker marker = _mapView.getBlcMarker(parentGroupId, markerId);
    	if (marker != null)
    	{    		
    		double longitude = marker.getLongitude();
    		double latitude = marker.getLatitude();
    		String name = marker.getTextToShow();
    		
    		ActivityWithBuiltInDialogs activityWithBuiltInDialogs = getActivityWithBuiltInDialogs();
    		
    		TrackStorePreferences trackstorePref = TrackStorePreferences.getInstance();
    		// Coordinates are narrowed to float for the preference formatters.
    		String waypointDetails =
    			"Latitude: " + trackstorePref.getLatitude((float) latitude) + 
    			"\n" + "Longitude: " + 
    			trackstorePref.getLongitude((float) longitude) + 
    			"\n" + "Name: " + name;
    		
    		activityWithBuiltInDialogs.prepareInfoDialog("Way Point", 
    				waypointDetails, null);
    		
    		activityWithBuiltInDialogs.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);
    	}
    }
    
}
