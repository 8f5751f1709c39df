/*
 * Runs the long-press action menu for one waypoint in a POI collection. showActionsForPoi records
 * the waypoint index and collection and shows a list dialog; the chosen row is dispatched to a
 * handler that forwards to the navigator for rename, delete, share, goto, NMEA send, anchor alarm
 * or icon change. The stored index and collection are shared by the later callbacks, including the
 * rename dialog and the icon picker, so showActionsForPoi must run before any of them.
 */
package milator.mbglintf;

import android.view.View;
import android.widget.AdapterView;

import java.util.Vector;

import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.util.MGLMapHelper;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;

class SingleWayPointActions implements SelectIconListViewBuilder.IconSelectedFromListListener {
	
	private TrackListScreenNavigator _trackNavigator;
	/**
	 * Stays -1 until showActionsForPoi records a waypoint.
	 */
	private int _longClickedPoiIndex = -1; 
	private PoiCollection _poiCollection;


	SingleWayPointActions(TrackListScreenNavigator trackNavigator) {
		_trackNavigator = trackNavigator;
		_activity = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
		_longClickedPoiIndex = -1;
	}
	private ActivityWithBuiltInDialogs _activity;

	/**
	 * Row order fixes the action codes in PoiActionListResponse: position 0 is "Rename" and
	 * position 6 is "Set Icon", while "Cancel" at 7 falls to the default case and does nothing.
	 */
	private String [] _poiLongClickActions = {
				"Rename",
				"Delete",
				"Share",
				"Goto WayPoint",
				"Send via NMEA",
				"Set Anchor Alarm",
				"Set Icon",
				"Cancel" };


	void showActionsForPoi(int poiIndex, PoiCollection coll) {
		_longClickedPoiIndex = poiIndex;
		_poiCollection = coll;
		_activity.prepareActionsListDialog(_poiLongClickActions, "Select Action",  
			_poiActionListResponder);
		_activity.showDialog(7);
	}

	AdapterView.OnItemClickListener _poiActionListResponder =
		new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> list, View view, int position, long id) {
			try {
				// The dialog is removed before acting; any error from that removal is ignored so
				// the chosen action still runs.
				_activity.removeManagedDialog(7);
			} catch(Exception e) {  }
			if (position >= 0 && position < _poiLongClickActions.length) {
				PoiActionListResponse(_longClickedPoiIndex, position);
			}
		}
	};

	private void PoiActionListResponse(int poiIndex, int actionIndex) {
		switch (actionIndex) {
		case 0:
			editPoiAction(poiIndex);
			break;
		case 1:
			deletePoiAction(poiIndex);
			break;
		case 2:
			exportWayPointAction(poiIndex);
			break;
		case 3:
			gotoWayPointAction(poiIndex);
			break;
		case 4:
			sendViaNmeaAction(poiIndex);
			break;
		case 5:
			setAnchorAlarmAtWayPtAction(poiIndex);
			break;
		case 6:
			updateWayPointIcon(poiIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * Prefills the dialog with the waypoint's position and altitude; the name and description
	 * entered come back through _editSelectedPoi.
	 */
	private void editPoiAction(int poiIndex) {
		Poi poi = _poiCollection.elementAt(poiIndex);
		float lat = poi.getLatitude();
		float lon = poi.getLongitude();
		float alt = poi.getAltitude();
		_activity.preparePoiInfoDialog("Please edit WayPoint name and click Save.",  
				"", lat, lon, alt, "Save", "Cancel", _editSelectedPoi);
		_activity.showDialog(6);
	}
	
	ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _editSelectedPoi = 
		new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
		public void leftButtonClicked(float lat, float lon, float alt, 
																String userName, String description) {
			PoiCollection poiColl = _poiCollection;
			// Passes the edited values with operation code 4 and the stored index, so the update
			// goes to the waypoint that was long-pressed.
			_trackNavigator.performPoiDbOper(lat, lon, alt, userName, 
																		4, poiColl, _longClickedPoiIndex, description);
		}
	};
	
	private void deletePoiAction(int poiIndex) {
		_trackNavigator.deletePoiAction(poiIndex, _poiCollection);
	}
	
	/**
	 * The whole collection the waypoint belongs to is handed to the export.
	 */
	private void exportWayPointAction(int poiIndex) {
		_trackNavigator.exportPoiCollection(_poiCollection);
	}
	
	private void gotoWayPointAction(int poiIndex) {
		Poi poi = _poiCollection.elementAt(poiIndex);
		// A null waypoint is skipped for goto.
		if (poi != null) {		
			_trackNavigator.gotoWayPoint(poi);
		}
	}
	
	private void sendViaNmeaAction(int poiIndex) {
		Poi poi = _poiCollection.elementAt(poiIndex);
		_trackNavigator.sendViaNmeaAction(poi);
	}
	
	private void setAnchorAlarmAtWayPtAction(int poiIndex) {
		Poi poi = _poiCollection.elementAt(poiIndex);
		_trackNavigator.setAnchorAlarmAtWayPtAction(poi);
	}
	
	/**
	 * Builds the icon picker from the current icon list with this object as its listener; the
	 * waypoint changed is the one stored by showActionsForPoi.
	 */
	void updateWayPointIcon(int p) {
		Vector iconInfo = MGLMapHelper.getWayPointsIconNameArray(_activity);
		SelectIconListViewBuilder builder = new SelectIconListViewBuilder(_activity, 
																														iconInfo, this);
		View view = builder.getView();
		_activity.prepareDialogWithCustomView_2("Select WayPoint Icon", view);
		_activity.showDialog(12);
	}

	@Override
	public void setSelectedIconIndex(int iconIndex) {
		try {
			_activity.removeManagedDialog(12);
		} catch (Exception e) { }
				
		// The icon list is fetched again and indexed by the tapped row, so it must come back in
		// the same order as the list shown in updateWayPointIcon.
		Vector v = MGLMapHelper.getWayPointsIconNameArray(_activity);
		Pair selectedPair = (Pair) v.elementAt(iconIndex);
		String iconName = (String) selectedPair.first;
		
		Poi poi = _poiCollection.elementAt(_longClickedPoiIndex);
		String prevIconName = poi.getIconName();
				
		// The database is updated only when the icon actually changes; lat, lon and alt are passed
		// as NaN, and the new icon name goes in the last argument with operation code 7.
		if (!prevIconName.equals(iconName)) {
			PoiCollection poiColl = _poiCollection;
			float dummy = Float.NaN;
			_trackNavigator.performPoiDbOper(dummy, dummy, dummy, "", 
							7, poiColl, _longClickedPoiIndex, iconName);
		}

	}

}
