/*
 * Handles long touches on the map for object queries. A long touch, unless disabled in
 * preferences, stores the screen point, places or moves a single marker there, and opens an action
 * sheet. Choosing "Object Query" runs findNearbyFeatures on a background thread and posts the
 * result to the UI thread for the navigator. Any choice dismisses the dialog and hides the marker.
 * The marker group is created on the first long touch and then only moved, shown and hidden.
 */
package milator.mbglintf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.mapbox.mapboxsdk.maps.DoubleCoordAndInt;
import com.mapbox.mapboxsdk.maps.FeaturesAtPoint;
import com.mapbox.mapboxsdk.maps.MapView;

import milator.appirater.FeatureFlag;
import milator.storage.TrackStorePreferences;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * Object Query Feature
 * Long Touch brings up a marker (pin) that can be used to search objects nearby the chart area selected.
 * 
 * This class also controls the appearance of an "active" marker
 * It handles long touch actions taken by the user by
 * putting up a actionSheet to confirm object query action
 *
 */
class ObjectsNearbyController extends OverlayViewControllerDefaultImpl {
    public ObjectsNearbyController(MapViewLayout mlv) {
        _mlv = mlv;
        _mapView = mlv._mapView;
        // Zero means no marker group or marker exists yet.
        _markerGroup = 0;
        _marker = 0;
        _xclick = _yclick = -1;      
    } 
    private void deallocObject() {
        removeExistingMarkerGroup();
    }
    private MapViewLayout _mlv;
    private MapView _mapView; // from _mlv 
    
    private long _markerGroup = 0;
    private long _marker = 0;
    
    /**
     * Last long-touch point, read later by the background query; -1 until a long touch occurs.
     */
    private float _xclick = -1.f, _yclick = -1.f;
    
    private void removeExistingMarkerGroup() {
        if (_markerGroup != 0) {
            _mapView.removeMarkerGroup(_markerGroup);
            _markerGroup = 0;
        }
    }
    
    void addOrMoveMarkerToPoint(float x, float y) {        
        // The z value of the conversion is passed as the marker scale.
        DoubleCoordAndInt screenPoint = _mapView.screenToMercator(x, y);
        double x_mer =  screenPoint.x;
        double y_mer =   screenPoint.y;
        int scale =  screenPoint.z;        
        // The first call creates the group and marker; later calls only move the marker, so one
        // pin exists at a time.
        if (_markerGroup == 0)
        {
            _markerGroup = _mapView.makeAndAddMarkerGroup(); 
            float density = milator.mbglintf.GetIconPaths.get_longtouch_for_object_query_density();
            String markerIconPath =  milator.mbglintf.GetIconPaths.get_longtouch_for_object_query_icon_path();
            boolean decorated= true;
            _marker = _mapView.addMarker(_markerGroup, decorated, x_mer, y_mer, scale, markerIconPath, true , MapView.BOTTOM_CENTER, density);   
        }
        else
            _mapView.moveMarker(_markerGroup, _marker, x_mer, y_mer, scale, true);            
        
        // Unhide the marker
        _mapView.setMarkerGroupVisibility(_markerGroup, true);
    }
    
    private void runObjectQueryBody() { 
        boolean showWeatherStations = TrackStorePreferences.getInstance().getTideCurrentsEnabled();
        // Runs on the worker thread started by runObjectQuery, using the point saved by
        // handleLongTouch.
        final FeaturesAtPoint fap = _mapView.findNearbyFeatures(_xclick, _yclick, showWeatherStations);
        Activity activity = (Activity) _mlv.getContext();
        // The navigator's nearbyFeaturesAction is reached only from the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                PostRunObjectQuery(fap);
            }
        });

    }
    private void PostRunObjectQuery(FeaturesAtPoint fap)
    {
        TrackNavigatorActivity trackActivity = (TrackNavigatorActivity)(_mlv.getContext());
        trackActivity._trackNavigator.nearbyFeaturesAction(fap);
    }
    private void runObjectQuery() {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
        // Records use of the object query feature before the search starts.
        activity.significantEventForRating(FeatureFlag.OBJECT_QUERY_USED, false);
        Runnable runnable = new Runnable() {
            public void run() {
                runObjectQueryBody();
            }
        };        
        new Thread(runnable).start();
    }
    
    @Override
    public boolean handleLongTouch(float x, float y) 
    {
        // Returning false leaves the long touch unhandled when object query is disabled.
        if (TrackStorePreferences.getInstance().getDisableObjectQuery())
        {
            return false;
        }
        else
        {
            _xclick = x;
            _yclick = y;
            addOrMoveMarkerToPoint(x, y);
            showObjectsNearbyActionSheet();
            return true;
        }
    }
    
    private void showObjectsNearbyActionSheet()
    {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) _mlv.getContext();       
        String[] items = {"Object Query", "Cancel"};
        String alertDialogTitle = "Object Query";
        activity.prepareActionsListDialog(items, alertDialogTitle, _actionsListResponder);
        
        // Dialog id 7 must match the id dismissed in ListItemClickBody.
        activity.showDialog(7);
    }
    
    AdapterView.OnItemClickListener _actionsListResponder = new AdapterView.OnItemClickListener() { 
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListItemClickBody(position);
        }
    };
    
    private void ListItemClickBody(int position)
    {
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_mlv.getContext();
        // Exceptions from dismissing are ignored, for example when the dialog is not showing.
        try {
        activity.dismissDialog(7);
        } catch (Exception e) {}
        // Any choice other than index 0 only closes the dialog and hides the marker.
        ActionClickResponse(position);
        
        // Hide the marker
        if (_markerGroup != 0) {
             _mapView.setMarkerGroupVisibility(_markerGroup, false);
        }
    }
    
    private void ActionClickResponse(int position)
    {
        // Index 0 is for "Objects Query"
        if (position == 0)
           runObjectQuery(); 
    }

    void OnActivityPause() {
        // Treated like choosing "Cancel" so the dialog is closed and the marker hidden on pause.
        ListItemClickBody(1); // Cancelled
    }
}
