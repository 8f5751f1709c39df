/*
 * Loads a waypoint collection and hands it to a list view, to the map, or to NMEA sending.
 * viewWayPointAction stores the requested mode and reuses the draw info's current collection when
 * it still matches. Otherwise it starts a cancellable database load on a new thread, behind dialog
 * 0. The loader reports back through poiDbOperResult, which moves to the UI thread, closes the
 * dialog, and then stops, shows an error, or passes the collection on. validPoiCollectionAvailable
 * reads the stored mode when the result arrives, not when the load starts, and branches on it.
 */
package milator.mbglintf;

import android.app.Activity;

import milator.aissupport.SendWaypointViaNmeaUtil;
import milator.map.PoiDrawInfo;
import milator.pois.CancellablePoiDbOper;
import milator.pois.CancellablePoiDbOperListener;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.view.ActivityWithBuiltInDialogs;

class WayPointLoadHelper implements CancellablePoiDbOperListener {
	
	private PoiDrawInfo _poiDrawInfo = null;
	
	private SendWaypointViaNmeaUtil _sendNmeaUtil = null;

	public static final int WayPointViewModeNone = -1;
	public static final int ShowWaypointsAsList = 0;
	public static final int ShowWaypointsOnMap = 1;
	public static final int SendWayPointsUsingNmea = 2;

	
	private TrackListScreenNavigator _trackNavigator;
	private MapViewLayout _mlv;

	/**
	 * Selects how validPoiCollectionAvailable uses a loaded collection; it holds one of the
	 * constants above and defaults to list display.
	 */
	private int _waypointViewMode = ShowWaypointsAsList;

	/**
	 * Zoom level passed to the cancellable loader for the loaded points.
	 */
	private static final int ZOOM_LEVEL_FOR_VIEW_POIS = 20;
	
	WayPointLoadHelper(TrackListScreenNavigator trackNavigator, MapViewLayout mlv) {
		_trackNavigator = trackNavigator;
		_mlv = mlv;
	}

	
	public PoiDrawInfo getPoiDrawInfo() {
		if (_poiDrawInfo == null)  {
			_poiDrawInfo = new PoiDrawInfo();
		}
		return _poiDrawInfo;
	}
	
	/**
	 * Returns the cached collection only if its key matches the request and PoiDb still caches it.
	 * A null file name matches only a collection whose key is also null. A non-null name must
	 * equal the key exactly: "a.gpx" matches key "a.gpx" but not a null key. Any mismatch returns
	 * null, which forces a reload.
	 */
	private PoiCollection canReuseWayPointPois(String  fileName) {
		PoiCollection currentPois = getPoiDrawInfo().getPoiCollection();
		if (currentPois == null)
			return null;
		if (fileName == null) {
			String pcKey = currentPois.getKey();
			if (pcKey != null)
				return null;
		} else {
			String pcKey = currentPois.getKey();
			if (pcKey == null)
				return null;
			if (pcKey.equals(fileName) == false)
				return null;
		}
		PoiDb poidb = PoiDb.getInstance();
		if (poidb.isCachedPoiCollection(currentPois) == false)
			return null;
		return currentPois;
	}

	public void viewWayPointAction(final String  fileName, final int waypointViewMode) {
		_waypointViewMode = waypointViewMode;
		PoiCollection cachedPois = canReuseWayPointPois(fileName);
		
		if (cachedPois != null) {
			validPoiCollectionAvailable(cachedPois);
		} else {
			// This loader reports back to this helper, with operator 0 for a plain load.
			CancellablePoiDbOper cpdbop = new CancellablePoiDbOper(this, 0);
			cpdbop.setZoomForPoi(ZOOM_LEVEL_FOR_VIEW_POIS);
			cpdbop.setPoiFileUrl(fileName);
		
			// The map layout's context must be an ActivityWithBuiltInDialogs, or this cast throws.
			ActivityWithBuiltInDialogs activity =  (ActivityWithBuiltInDialogs)_mlv.getContext();		
			activity.prepareCancellableDialog("Loading WayPoints.", "Please wait while the WayPoints are loaded....", cpdbop);
			
			// The wait dialog is shown before the thread starts, so PostDbOper has a dialog 0 to
			// dismiss even when the load finishes quickly.
			activity.showDialog(0);
			Thread thread = new Thread(cpdbop);
			thread.start();

		}		
	}

	public void poiDbOperResult(final int operator, final String poiFileName,
			final PoiCollection poiCollection, final boolean isError,
			final String message, int zoomForPoi) {
		Activity hostActivity = (Activity)_mlv.getContext();
		// The loader calls back from its worker thread, so dialogs and views are only touched
		// inside this UI-thread runnable. zoomForPoi is not passed on.
		hostActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PostDbOper(operator, poiFileName, poiCollection, isError, message);
				
			}});
	}
	
	private void PostDbOper(int operator, String poifile, PoiCollection poiCollection,
			 boolean isError, String message) {
		boolean canContinue = true;
		// Dismissal is wrapped because dialog 0 may no longer be showing, and any exception here
		// is ignored.
		try {
			ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
			activity.dismissDialog(0);
		} catch (Exception e) {}
		// operation 3 means the load was cancelled
		if (operator == 3) {
			canContinue = false;
		}
		if (canContinue == true) {
			// A failed load shows the loader's message in info dialog 1 and does not display
			// anything.
			if (isError == true) {
				String errMsg = "Error loading Waypoints: "+message;
				ActivityWithBuiltInDialogs activity =  (ActivityWithBuiltInDialogs)_mlv.getContext();
				activity.prepareInfoDialog("Waypoints load Error", errMsg, null);
				activity.showDialog(1);
				canContinue = false;
			}
		}
		if (canContinue == true) {
			validPoiCollectionAvailable(poiCollection);
		}
	}
	
	private void validPoiCollectionAvailable(PoiCollection poiCollection) {
		// Unlike the other callers, this needs the context to be a TrackNavigatorActivity.
		TrackNavigatorActivity hostActivity = (TrackNavigatorActivity)_mlv.getContext();
		boolean shouldContinue = true;
		final int size = poiCollection.getSize();
		// An empty collection only produces an info dialog; size 0 would otherwise make the map
		// branch select element -1.
		if (size == 0) {
			hostActivity.prepareInfoDialog("No Way Points.", "You have not created any Way Points.", null);

			hostActivity.showDialog(1);
			shouldContinue = false;
		}
		
		if (shouldContinue) {
			if (_waypointViewMode == SendWayPointsUsingNmea) {
				sendViaNmeaAction(poiCollection);
			} else {
				// Both list and map modes put the points on the map first; list mode then also
				// opens the flat list screen.
				_mlv.showFlatPOIsAction(poiCollection);
				if (_waypointViewMode == ShowWaypointsOnMap) {
					// Map mode selects the last point, so with 5 points index 4 becomes the
					// selected POI.
					Poi poi = poiCollection.elementAt(size - 1);
					_mlv.getFlatPoiListIterController().setSelectedPoi(poi, (size -1));
				} else {
					_trackNavigator.showFlatPoiListView(poiCollection);
				}
			}
		}		
	}
	
	
	private void sendViaNmeaAction(final PoiCollection poiCollection) {
		// The NMEA sender is created on first use and kept, so the collection and single-point
		// paths share one instance.
		if (_sendNmeaUtil == null) {
			ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
			_sendNmeaUtil = new SendWaypointViaNmeaUtil(activity);
		}
		_sendNmeaUtil.sendWayPointCollection(poiCollection);
	}
	
	void sendSingleWayPointUsingNmea(Poi poi) {
		if (_sendNmeaUtil == null) {
			ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
			_sendNmeaUtil = new SendWaypointViaNmeaUtil(activity);
		}
		_sendNmeaUtil.sendWayPoint(poi);
	}
}
