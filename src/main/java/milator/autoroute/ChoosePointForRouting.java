/*
 * Builds a screen for picking a routing target in one of three ways: a point still to be chosen on
 * the map, the current GPS location, or a waypoint picked from an expandable list of waypoint
 * collections. Each choice goes to ChoosePointForRoutingListener.pointChoseForRouting as a
 * result-type constant plus longitude and latitude, then the activity goes back to the previous
 * view. List groups come from buildView, one per collection. A collection's waypoints load lazily,
 * the first time the adapter asks for that group, and stay cached in the group entry.
 */
package milator.autoroute;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.mbglintf.TrackNavigatorActivity;
import milator.pois.CancellablePoiDbOper;
import milator.pois.CancellablePoiDbOperListener;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.routeimport.RouteDb;
import milator.storage.TrackStorePreferences;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.GetCurrentLocation;
import milator.tracker.LocationWrapper;
import milator.util.MGLMapHelper;
import milator.util.Pair;
import milator.util.Quartet;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

public class ChoosePointForRouting implements CancellablePoiDbOperListener,
    CurrentLocationReceiver {
    private ActivityWithBuiltInDialogs _activity;
    private TrackListScreenNavigator _trackNavigator;
    private View _topView;
    
    private ChoosePointForRoutingListener _listener;
    
    /**
     * Result types passed to the listener; POINT_ON_MAP_TO_BE_CHOSEN always comes with NaN
     * coordinates.
     */
    public static final int POINT_ON_MAP_TO_BE_CHOSEN = 0;
    public static final int CURRENT_LOCATION_CHOSEN = 1;
    public static final int SOME_WAY_POINT_CHOSEN = 2;
    
    public interface ChoosePointForRoutingListener {
        void pointChoseForRouting(int resultType, double longitude, double latitude);
    }
    /**
     * Zoom level handed to every waypoint load operation started by loadPoisInUiThread.
     */
    private static final int ZOOM_LEVEL_FOR_VIEW_POIS = 20;
    /**
     * Hand-off slot: poiDbOperResult writes the loaded collection here, and getPoiCollection reads
     * it right after run() returns, then clears it.
     */
    private PoiCollection _currCollectionLoaded = null;
    
    private ExpandableWayPointsListAdapter _listAdapter;

    /**
     * One Quartet per list group, at the index of its group position: first is the collection
     * property name, second the display name, third a Boolean loaded flag, fourth the cached
     * PoiCollection or null.
     */
    private Vector _allrootsV;
    
    public ChoosePointForRouting(TrackListScreenNavigator naviTemp,
        ChoosePointForRoutingListener listener) {
        _trackNavigator = naviTemp;
        // The navigator's context must be an ActivityWithBuiltInDialogs, and issueCallback also
        // casts it to TrackNavigatorActivity; any other context fails with ClassCastException.
        _activity = (ActivityWithBuiltInDialogs)(_trackNavigator.getContext());
        _listener = listener;
        _topView = 
            _activity.getLayoutInflater().inflate(R.layout.auto_route_choose_point, null);
            
        TextView tv_mappointer = (TextView)_topView.findViewById(R.id.choose_on_map);
        TextView tv_mycurrlocation = (TextView)_topView.findViewById(R.id.current_location);
        ExpandableListView elv = (ExpandableListView)_topView.findViewById(R.id.wptcolllist);
         
        tv_mappointer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // NaN coordinates are passed because the point is not known yet and is picked
                // later on the map.
                issueCallback(POINT_ON_MAP_TO_BE_CHOSEN, Double.NaN, Double.NaN);
            }
        });
        tv_mycurrlocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Location is not looked up here; the navigator is asked, and the lookup itself
                // happens in getCurrentLocationAfterProperPerms.
                handleLocate();
            }
        });
        // Stays empty until buildView runs, so the list shows zero groups before that.
        _allrootsV = new Vector();
        _listAdapter = new ExpandableWayPointsListAdapter(_activity);
        elv.setAdapter(_listAdapter);
        elv.setOnChildClickListener(_wayPointClickedListener);
    }
    
    /**
     * Replaces the listener and rebuilds every group with loaded set to false, so collections
     * reload on next access. The fixed default group is always position 0. For example, two
     * imported collection keys give groups 0, 1 and 2.
     */
    public void buildView(ChoosePointForRoutingListener listener) {
        _listener = listener;
        _allrootsV.removeAllElements();
        _allrootsV.addElement(
            new Quartet("__default_waypt__", "Default Way Points", new Boolean(false), null));
        Enumeration e = RouteDb.getInstance().importedWayPointCollectionKeys();
        while(e.hasMoreElements()) {
            Pair p = (Pair)e.nextElement();
            String collPropName = (String)(p.first);
            String collPropVal = (String)(p.second);
            _allrootsV.addElement(new Quartet(collPropName, collPropVal, new Boolean(false), null));
        }
        _listAdapter.notifyDataSetChanged();
    }

    public View getView() { return _topView; }

    private void handleLocate() {
        _trackNavigator.currentLocationForAutoRouting();
    }

    /**
     * Dialog id 0 is the cancellable progress dialog, with the obtainer as its cancel target;
     * PostGpsQueryResult removes id 0 when the result arrives.
     */
    public void getCurrentLocationAfterProperPerms(){
        GetCurrentLocation obtainer = new GetCurrentLocation(this, _activity);
        _activity.prepareCancellableDialog("Locating yourself.", "Please wait while your location is determined", obtainer);
        _activity.showDialog(0);
        obtainer.execute();
    }
    /**
     * Forwards the result through runOnUiThread so dialog and callback work happens on the UI
     * thread. A null location means failure and carries errorMsg; success passes an empty error
     * string.
     */
    public void updateLocation(final Location loc, final String errorMsg) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                if(loc!=null)
                    PostGpsQueryResult(loc, "");
                else
                    PostGpsQueryResult(null, errorMsg);
            }
        });
    }

    /**
     * Progress updates are ignored; only the single result through updateLocation is used.
     */
    public void locationUpdated(LocationWrapper locWrap, boolean lastUpdate) {
    }

    public void PostGpsQueryResult(Location loc, String errorString) {
        // A failure to remove the progress dialog is ignored so the result is still delivered.
        try { _activity.removeDialog(0); } catch (Exception ex) {}
        if (loc != null) {
            issueCallback(CURRENT_LOCATION_CHOSEN, loc.getLongitude(), loc.getLatitude());
        } else {
            String info = "Error detecting your current location. " + errorString;
            _activity.prepareInfoDialog("Error detecting current location.", info, null);
            // Dialog id 1 is the info dialog used for errors, here and in poiDbOperResult.
            _activity.showDialog(1);
        }
    }
    
    private void issueCallback(int resultType, double lon, double lat) {
        // Without a listener nothing happens, including no navigation back.
        if (_listener != null) {
            _listener.pointChoseForRouting(resultType, lon, lat);
            ((TrackNavigatorActivity)_activity).gotoPreviousView();
        }
    }
    
    // Loads a waypoint collection on first access and caches it in its group entry
    private PoiCollection getPoiCollection(int wayptCollNum) {
        // An out-of-range group index yields null, which the adapters treat as zero children.
        if (wayptCollNum < _allrootsV.size()) {
            Quartet q = (Quartet)_allrootsV.elementAt(wayptCollNum);
            boolean alreadyLoaded = ((Boolean)q.third).booleanValue();
            if (alreadyLoaded) {
                return (PoiCollection)q.fourth;
            } else {
                String collPropName = (String)q.first;
                String collPropVal = (String)q.second;
                String url = RouteDb.getInstance().getWayptCollectionEntry(collPropName, collPropVal).getURL();
                loadPoisInUiThread(url);
                // The group is marked loaded even if the load left the slot null, so that group
                // shows no children until buildView rebuilds the list.
                q.fourth = _currCollectionLoaded;
                q.third = new Boolean(true);
                // Cleared so the next group's load cannot pick up this collection.
                _currCollectionLoaded = null;
                return (PoiCollection)q.fourth;
            }
        } else {
            return null;
        }
    }

    private void loadPoisInUiThread(String url) {
        // Operation id 0 is fixed; poiDbOperResult does not look at opId.
        CancellablePoiDbOper op = new CancellablePoiDbOper(this, 0);
        op.setZoomForPoi(ZOOM_LEVEL_FOR_VIEW_POIS);
        op.setPoiFileUrl(url);
        // run() is called directly rather than on a thread, so the load happens within the adapter
        // call that asked for the group's children.
        op.run();
    }
    public void poiDbOperResult(int opId, String name, 
            PoiCollection resultPoiColl, boolean error, String errorMsg,
            int numValidPois) {
        // On error the slot is cleared, so getPoiCollection caches null for that group.
        if(error) {
            String info = "Error loading Waypoints: " + errorMsg;
            _activity.prepareInfoDialog("Waypoints load Error", info, null);
            _activity.showDialog(1);
            _currCollectionLoaded  = null;
        } else{
            _currCollectionLoaded = resultPoiColl;
        }
    }
    
    private ExpandableListView.OnChildClickListener _wayPointClickedListener = new ExpandableListView.OnChildClickListener() {
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int wayptNum, long id) { 
            ExpandableListAdapter ela = parent.getExpandableListAdapter();
            // getChild returns the Poi at that position, or null when the group or index is out of
            // range.
            Object obj = ela.getChild(groupPosition, wayptNum);
            if (obj != null) {
                Poi poi = (Poi)obj;
                if (poi != null) {
                    double lat = poi.getLatitude();
                    double longi = poi.getLongitude();
                    // Longitude is passed before latitude, matching the listener's parameter
                    // order.
                    issueCallback(
                        SOME_WAY_POINT_CHOSEN,
                        longi, 
                        lat);
                    // Returning true tells the list view the click was handled.
                    return true; // all right
                }
            }
            return false; // no can do.
        }
    };

    /**
     * Adapter over the outer class's group Vector: each group is a waypoint collection and each
     * child one Poi. Asking for a group's child count or children triggers that group's lazy load.
     */
    class ExpandableWayPointsListAdapter extends BaseExpandableListAdapter {
        private TrackStorePreferences _prefs;

        ExpandableWayPointsListAdapter(Context context) {
            _context = context;
            _inflater = (LayoutInflater)_context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            _prefs = TrackStorePreferences.getInstance();
        }
        private Context _context;

        private LayoutInflater _inflater;
        
        public Object getChild(int groupPosition,
            int childPosition) {
            return getPoiAt(groupPosition, childPosition);
        } 
        public int getChildrenCount(int groupPosition) {
            PoiCollection poiColl = getPoiCollection(groupPosition);
            int ret = 0;
            if (poiColl != null) ret = poiColl.getSize();
            return ret;
        } 
        private Poi getPoiAt(int groupPosition, int childPosition) {
            if (_allrootsV != null && _allrootsV.size() > groupPosition) {
                PoiCollection poiCollection = getPoiCollection(groupPosition);
                if (poiCollection != null && childPosition < poiCollection.getSize() ) {
                    return poiCollection.elementAt(childPosition);
                }
            }
            return null;
        }
        public View getChildView(int groupPosition,
            int childPosition, 
            boolean isLastChild, 
            View convertView,
            ViewGroup parent) {
            // A recycled row is reused; every field is reset below so no stale data stays.
            if (convertView == null) {
                convertView = 
                    _inflater.inflate(
                        R.layout.poi_entry,
                        parent, 
                        false);
            }
            TextView fl = (TextView)convertView.findViewById(R.id.firstLine);
            TextView sl = (TextView)convertView.findViewById(R.id.secondLine);
            Bitmap finalmap = null;
            Poi poi = getPoiAt(groupPosition, childPosition);
            String title = "";
            String info = "";
            if (poi != null) {
                title = poi.getName();
                float lat = poi.getLatitude();
                float lon = poi.getLongitude();
                float alt = poi.getAltitude();
                // The location text is formatted according to the stored track preferences.
                info = _prefs.getLocationString(lat, lon, alt);
                final String iconName = poi.getIconName();
                // An icon is looked up only for a non-empty name; otherwise the bitmap stays null.
                if (iconName != null && !iconName.equals("")) {
                    finalmap = MGLMapHelper.getImageForWayPointIcon(_context, iconName); 
                }
            }
            fl.setText(title);
            sl.setText(info);
            ImageView iv = (ImageView)convertView.findViewById(R.id.icon);
            // A null bitmap clears any icon left from a recycled row.
            iv.setImageBitmap(finalmap);
            View bib = convertView.findViewById(R.id.infobutton);
            // The info button of the shared poi_entry layout is hidden on this screen.
            bib.setVisibility(View.GONE);
            return convertView;
        }
        /**
         * Ids are plain positions within the group, matching getGroupId.
         */
        public long getChildId(int groupPosition, int childPosition) {
           return childPosition;
        } 
        public Object getGroup(int groupPosition) {
            if (_allrootsV !=  null && groupPosition < _allrootsV.size()) {
                return _allrootsV.elementAt(groupPosition);
            }
            return null;
        } 
        public int getGroupCount() {
            if (_allrootsV != null) {
                return _allrootsV.size();
            }
            return 0;
        } 
        public long getGroupId(int groupPosition) {
            return groupPosition;
        } 
        public View getGroupView(int groupPosition, boolean isExpanded, 
            View convertView, ViewGroup parent) {
            LinearLayout ll = null;
            if (convertView == null) {
                ll = (LinearLayout)_inflater.inflate(R.layout.expandable_header_row, 
                parent, false);
            } else {
                ll = (LinearLayout)convertView;
            }
            ImageView iv = (ImageView)ll.findViewById(R.id.iv_arrow);
            TextView tv = (TextView)ll.findViewById(R.id.tv_name);
            // Header text is the group's display name, or empty if the position is out of range.
            Quartet q = (Quartet)getGroup(groupPosition);
            String grpName = "";
            if (q != null) {
                String colName = (String)q.second;
                grpName = colName;
            } 
            // Arrow image reflects whether the group is expanded.
            int drawable = isExpanded?R.drawable.maximized:R.drawable.minimized;
            tv.setText(grpName);
            iv.setImageResource(drawable);
            return ll;
        } 
        public boolean hasStableIds() { return true; } 
        public boolean isChildSelectable(int groupPosition,
            int childPosition) { return true; } 

       public long getItemId(int position) {
           return position;
       } 
    }
    
    /**
     * Flat adapter showing only the first group, index 0, with the same row layout as the
     * expandable adapter's children.
     */
    class WayPointsListAdapter extends BaseAdapter {
        private Context _context;
        private LayoutInflater _inflater;
        private TrackStorePreferences _prefs;
        WayPointsListAdapter(Context context) {
           _context = context;
           _inflater = (LayoutInflater)_context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
           _prefs = TrackStorePreferences.getInstance();
        }
        public int getCount() {
            if (_allrootsV != null && _allrootsV.size() > 0) {
                // Counting items loads group 0 on first call, the same way the expandable adapter
                // does.
                PoiCollection poiColl = getPoiCollection(0);
                if (poiColl != null)
                    return poiColl.getSize();
                else
                    return 0;
            } else {
                return 0;
            }
        }
        private Poi getPoiAt(int i, int j) {
            if (_allrootsV != null && _allrootsV.size() > i) {
                PoiCollection poiCollection = getPoiCollection(i);
                if (poiCollection != null && j < poiCollection.getSize() ) {
                    return poiCollection.elementAt(j);
                }
            }
            return null;
        }
        public Object getItem(int i) {
            return getPoiAt(0, i);
        }
        public long getItemId(int i) {
            return i;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(
                    R.layout.poi_entry,
                    parent, false);
            }
    
            TextView fl = (TextView)convertView.findViewById(R.id.firstLine);
            TextView sl = (TextView)convertView.findViewById(R.id.secondLine);
            Bitmap finalmap = null;
            // Positions always index into group 0.
            Poi poi = getPoiAt(0, position);
            String title = "";
            String info = "";
            if (poi != null) {
                title = poi.getName();
                float lat = poi.getLatitude();
                float lon = poi.getLongitude();
                float alt = poi.getAltitude();
                info = _prefs.getLocationString(lat, lon, alt);
                final String iconName = poi.getIconName();
                if (iconName != null && !iconName.equals("")) {
                    finalmap = MGLMapHelper.getImageForWayPointIcon(_context, iconName); 
                }
            }
            fl.setText(title);
            sl.setText(info);
            ImageView iv = (ImageView)convertView.findViewById(R.id.icon);
            iv.setImageBitmap(finalmap);
            View bib = convertView.findViewById(R.id.infobutton);
            bib.setVisibility(View.GONE);
            return convertView;
        }
    }   

}
