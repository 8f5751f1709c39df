/*
 * Shows the waypoint collections imported into RouteDb, followed by a fixed default collection
 * entry, as a list. A tap views a collection. A long press or the row's info button opens action
 * dialog 7, whose choice is dispatched by position to view, rename, delete, share, re-share,
 * append or NMEA send. Those actions go either to the track navigator or to a lazily created
 * RouteDbOperationUtil, which calls postOperBuildView so the list is rebuilt afterwards. buildView
 * must run before getView returns a view and before any handler reads the adapter.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import milator.routeimport.RouteDb;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.RouteDbOperationUtil;
import milator.view.VectorBasedListAdapter;

public class WayptCollectionsViewBuilder implements RouteDbOperationUtil.RouteDbOperationUtilClient {

	private ActivityWithBuiltInDialogs _activity;
	private TrackListScreenNavigator _trackNavigator;
	private LayoutInflater _inflater;
	private FrameLayout _wayListContainerView;
	private ListView _wayListView;
	private VectorBasedListAdapter _wayListAdapter;
	

	public WayptCollectionsViewBuilder(ActivityWithBuiltInDialogs activity, TrackListScreenNavigator tlsn) {
		_activity = activity;
		_trackNavigator = tlsn;
	}
	
	/**
	 * The inflater is fetched from the activity on first use and then cached.
	 */
	LayoutInflater getInflater() {
		if (_inflater == null) {
			_inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return _inflater;
	}
	
	public void buildView() {
		if (_wayListAdapter == null) {
			_wayListAdapter = new WayptCollectionListAdapter(_activity, this);
		}
		// The adapter is reused across rebuilds, so it is emptied first; without this, each
		// rebuild after a rename or delete would duplicate the rows.
		_wayListAdapter.removeAllElements();
		 RouteDb routedb = RouteDb.getInstance();
		 Enumeration objs = routedb.importedWayPointCollectionKeys();
		 while (objs.hasMoreElements()) {
			 Pair p =(Pair)objs.nextElement();
			 WayptCollectionsListElement wclc = new WayptCollectionsListElement(p);
			 _wayListAdapter.addElement(wclc);
		 }
		 // The default collection is added after the imported ones, so it is always the last row,
		 // and it is present even when nothing has been imported.
		 final String defaultWpPairKey = "__default_waypt__";
		 final String defaultWpPairValue = "Default Way Points";
		 Pair defaultPair = new Pair(defaultWpPairKey, defaultWpPairValue);
		 WayptCollectionsListElement defaultCollectionElement =  new WayptCollectionsListElement(defaultPair);
		 
		 _wayListAdapter.addElement(defaultCollectionElement);
		 
		// The container and list view are inflated only once; later calls just rebind the adapter
		// and the listeners.
		if (_wayListContainerView == null) {
			_wayListContainerView =  (FrameLayout)getInflater().inflate(R.layout.list_view_empty_in_frame, null);
			_wayListView = (ListView)_wayListContainerView.findViewById(R.id.list);					
			View emptyView = _wayListContainerView.findViewById(R.id.empty);
			_wayListView.setEmptyView(emptyView);
		}
		_wayListView.setAdapter(_wayListAdapter);
		_wayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int index, long id) {
				ClickActionBody((ListView)parent, v, index, id);				
			}
		});
		_wayListView.setOnItemLongClickListener(_longClickListener);
	}	
	
	/**
	 * Rows that no longer resolve to a RouteDb entry are skipped silently.
	 */
	private void viewAction(int index) {
		RouteDb.WayptCollectionEntry collectionEntry = getWayptCollectionEntry(index);
		if (collectionEntry != null) {
			String url = collectionEntry.getURL();	
			_trackNavigator.viewWayPointsAction(url, WayPointLoadHelper.ShowWaypointsAsList);
		}		
	}
	private void ClickActionBody (ListView parent, View view, 
			int index, long id) {
		viewAction(index);
	}
	
	public View getView() {
		return _wayListContainerView;
	}
	
	/**
	 * Created during construction, so it exists before buildView attaches it.
	 */
	AdapterView.OnItemLongClickListener _longClickListener = 
		new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int index, long id) {
				return  LongClickBody(parent, view, index, id);		
			}
		
	};
	
	private boolean LongClickBody(AdapterView<?> parent, View view, int index, long id) {
		showSingleCollectionAvailableActions(index);
		// Returning true consumes the long press, so the normal click handler does not also run.
		return true;		
	}
	
	void showSingleCollectionAvailableActions(int index) {
		// The row is stored here because the dialog's responder receives only the chosen action's
		// position, not the row.
		_longClickedIndex = index;
		_activity.prepareActionsListDialog(_longClickActions, "Select Action" , 
				_longClickActionResponder);
		// Dialog 7 is shared by the per-row and share-all action lists; each responder dismisses
		// it before acting.
		_activity.showDialog(7);
	}
	
	void shareAction() {
		_activity.prepareActionsListDialog(_allShareActions, "Select Action" , 
				_shareActionResponder);
		_activity.showDialog(7);
		
	}
	
	/**
	 * Collects an entry for every row that resolves, including the default collection. If none
	 * resolve, the vector stays null and no export is started.
	 */
	private void shareAllAction(boolean reshare) {
		int size = _wayListAdapter.getCount();
		Vector v = null;
		for (int i= 0; i < size; i++) {
			RouteDb.WayptCollectionEntry wce = getWayptCollectionEntry(i);
			if (wce != null) {
				if (v == null) {
					v = new Vector();
				}
				v.addElement(wce);
			}
		}
		if (v != null) {
			_trackNavigator.exportAction(reshare, v,
				null, -1 /* no specific index for export */);
		}
	}

	/**
	 * Row last chosen for the actions dialog; it stays -1 until a long press or info tap sets it.
	 */
	private int _longClickedIndex = -1;
	
	/**
	 * Action numbers are positions in _longClickActions. Position 7, "Cancel", matches no case, so
	 * it only closes the dialog.
	 */
	private void LongClickActionListResponse(int index, int action) {
		switch (action) {
		case 0: 
			viewAction(index);
			break;
		case 1 :
			renameAction(index);
			break;
		case 2:
			deleteAction(index);
			break;
		case 3 :
			exportAction(index, false);
			break;
		case 4:
			exportAction(index, true);
			break;
		case 5:
			appendAction(index);
			break;
		case 6:
			sendViaNmeaAction(index);
			break;
		}
	}
	

	/**
	 * The order must stay in step with the switch in LongClickActionListResponse, because dispatch
	 * uses only the position.
	 */
	private String[] _longClickActions = { 
			"View",		// 0
			"Rename",	// 1
			"Delete",	// 2
			"Share",	// 3
			"Re-Share",	// 4
			"Append to Default Way Points",	// 5
			"Send via NMEA",					// 6
			"Cancel"	
			};
	
	AdapterView.OnItemClickListener  _longClickActionResponder =
		new AdapterView.OnItemClickListener() {
			
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int which, long id) {
			try {
				_activity.dismissDialog(7);
			} catch (Exception e) { }
			// Out-of-range positions are ignored after the dialog is closed.
			if (which < 0 || which >= _longClickActions.length) return;			
			LongClickActionListResponse(_longClickedIndex, which);
		}
	};
	
	/**
	 * Created lazily and discarded on pause, so the next operation after a pause builds a fresh
	 * one.
	 */
	RouteDbOperationUtil _routedboperutil = null;
	
	RouteDbOperationUtil getRouteDbOperationUtil() {
		if (_routedboperutil == null) {
			_routedboperutil = new RouteDbOperationUtil(_activity, this);			
		}
		return _routedboperutil;
	}
	
	public void OnActivityPause() {
		if (_routedboperutil != null) {
			_routedboperutil.OnActivityPause();
			_routedboperutil = null;
		}
	}
	
	/**
	 * Rows map back to RouteDb entries by the pair's first value (the path) and second value (the
	 * display name). An empty adapter slot yields null.
	 */
	RouteDb.WayptCollectionEntry  getWayptCollectionEntry(int index) {
		Object obj = _wayListAdapter.getItem(index);
		if (obj != null) {
			WayptCollectionsListElement trelem = (WayptCollectionsListElement)obj;				
			Pair p = trelem.getData();
			String path = (String)p.first;
			String displayName = (String)p.second;				
			return RouteDb.getInstance().getWayptCollectionEntry(path, displayName);
		}
		return null;
	}
	
	/**
	 * The default collection cannot be renamed, deleted or appended to itself; those three actions
	 * show info dialog 1 instead.
	 */
	private void renameAction(int index) {
		RouteDb.WayptCollectionEntry wce = getWayptCollectionEntry(index);
		if (wce != null) {
			if (wce.isDefaultCollectionEntry()) {
				_activity.prepareInfoDialog("Action not allowed", 
						"Only the imported waypoint files can be renamed.", null);
				_activity.showDialog(1);

			} else {
				RouteDbOperationUtil rdbo = getRouteDbOperationUtil();
				rdbo.rename(wce);
			}
		}
	
	}
	
	private void deleteAction(int index) {
		RouteDb.WayptCollectionEntry wce = getWayptCollectionEntry(index);
		if (wce != null) {
			if (wce.isDefaultCollectionEntry()) {
				_activity.prepareInfoDialog("Action not allowed", 
						"Only the imported waypoint files can be deleted.", null);
				_activity.showDialog(1);

			} else {
				// The operation utility takes a vector, so a single entry is wrapped in one.
				Vector v = new Vector();
				v.addElement(wce);
				RouteDbOperationUtil rdbo = getRouteDbOperationUtil();
				rdbo.deleteImportedWayptCollections(v);
			}
		}
		
	}
	
	private void appendAction(int index) {
		RouteDb.WayptCollectionEntry wce = getWayptCollectionEntry(index);
		if (wce != null) {
			if (wce.isDefaultCollectionEntry()) {
				_activity.prepareInfoDialog("Action not allowed", 
						"Only the imported waypoint files can be added to Default Way Points.", null);
				_activity.showDialog(1);
			} else {
				Vector v = new Vector();
				v.addElement(wce);
				getRouteDbOperationUtil().appendToDefaultWayPoints(v);
			}
		}
	}
	
	/**
	 * Unlike rename and delete, sharing is allowed for the default collection too; -1 means no
	 * specific index.
	 */
	private void exportAction(int index, boolean reshare) {
		RouteDb.WayptCollectionEntry wce = getWayptCollectionEntry(index);
		if (wce != null) {
			Vector v = new Vector();
			v.addElement(wce);
			_trackNavigator.exportAction(reshare, v, null, -1);
		}		
	}
	
	/**
	 * Sending uses the same view path as viewing, but passes the NMEA mode so the loaded
	 * collection is sent instead of displayed.
	 */
	private void sendViaNmeaAction(int index) {
		RouteDb.WayptCollectionEntry wce = getWayptCollectionEntry(index);
		if (wce != null) {
			String url = wce.getURL();	
			_trackNavigator.viewWayPointsAction(url, WayPointLoadHelper.SendWayPointsUsingNmea);
		}
	}
	
	private void deleteSelected() {
	}

	/**
	 * Called back after a route database operation, so renames, deletes and appends show up in the
	 * list.
	 */
	@Override
	public void postOperBuildView(int operType) {
		buildView();
	}		

	/**
	 * Positions 0 and 1 start a share or re-share of all rows; "Cancel" at 2 only closes the
	 * dialog.
	 */
	private String[] _allShareActions = { 
		"Share",	// 0
		"Re-Share",	// 1
		"Cancel"	// 2
		};
	
	AdapterView.OnItemClickListener _shareActionResponder =
		new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int which,
				long id) {
			try {
				_activity.dismissDialog(7);
			} catch (Exception e) { }
			switch (which) {
			case 0:
				shareAllAction(false);
				break;
			case 1:
				shareAllAction(true);
				break;
			}	
			
		}
	};


	static class WayptCollectionListAdapter extends
			VectorBasedListAdapter {

		WayptCollectionListAdapter(Context context, WayptCollectionsViewBuilder viewBuilder) {
			super(context);
			_builder = viewBuilder;
		}
		
		private WayptCollectionsViewBuilder _builder;
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows are reused; only new rows are inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.wptcoll_list_entry,
						parent, false);				
			}

			final TextView textView = (TextView) convertView.findViewById(R.id.firstLine);			
			Object obj = this.getItem(position);			
			final String name = (obj != null) ? ((ListElement)obj).getName() : "";				
			textView.setText(name);
			View infoitem = convertView.findViewById(R.id.infobutton);
			// The row position is stored as a tag and rewritten on every bind, so a recycled
			// view's info button always opens actions for its current row.
			infoitem.setTag(new Integer(position));
			infoitem.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Object tag = v.getTag();
					if (tag != null) {
						if (tag instanceof Integer) {
							int index = (Integer)tag;
							_builder.showSingleCollectionAvailableActions(index);
							
						}
					}
				}			
			});

			return convertView;
		}
	}

	/**
	 * The name shown in the list is the pair's second value, and the whole pair is kept for the
	 * RouteDb lookup.
	 */
	private class WayptCollectionsListElement  implements VectorBasedListAdapter.ListElement {
		public WayptCollectionsListElement(Pair p) {
			_pair = p;
		}
		
		Pair _pair;
		
		@Override
		public String getName() {
			return (String)_pair.second;
		}			
		
		public Pair getData() {
			return _pair;
		}
	}
}
