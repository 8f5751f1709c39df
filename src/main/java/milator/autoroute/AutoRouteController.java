/*
 * Runs the on-map route planner: the user picks points from the map centre or from a point
 * chooser, and each new point after the first starts a network request for the route from the
 * previous point. Each returned section is stored as coordinates plus per-segment drval1 values,
 * and is drawn as segment lines that one of two layers colours by comparing drval1 with the boat
 * draft. The points, the sections and the drval1 lists are shared state that every edit must keep
 * in step. _gettingRouteMode records whether the request in flight is for one section or for all
 * of them, and the route callbacks depend on it. Saving flattens the sections into an
 * EditableRoute, writes it on a background thread, and handles the result back on the UI thread,
 * where it may follow the route or show fuel and time stats.
 */
package milator.autoroute;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.appirater.FeatureFlag;
import milator.mbglintf.MapViewLayout;
import milator.mbglintf.OverlayViewControllerDefaultImpl;
import milator.mbglintf.TrackListScreenNavigator;
import milator.storage.EditableRouteSaverLoader;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.EditableRoute;
import milator.tracker.EditableRouteImpl;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

public class AutoRouteController extends OverlayViewControllerDefaultImpl 
implements GetRouteOverNetwork.GetRouteOverNetworkListener, MinDepthSettings.MinDepthSettingsListener,
    EditableRouteSaverLoader.EditableRouteSaverLoaderListener,
    ChoosePointForRouting.ChoosePointForRoutingListener{
  /**
   * Stored in _gettingRouteMode just before each fetch, so that foundRouteBetweenPoints,
   * errorFindingRoute and actionCanceledByUser know whether one section or the whole route is
   * coming back.
   */
  private static final int ROUTE_BETWEEN_LAST_TWO_PTS = 0;
  private static final int ROUTE_FOR_ALL_SECTIONS = 1;
  
  /**
   * Set in _actionAfterSave by saveActionBody and read only after the background save reports
   * back, in PostEditableTrackOperResult.
   */
  private final static int DO_NOTHING_AFTER_SAVE = 0;
  private final static int FOLLOW_ROUTE_AFTER_SAVE = 1;
  private final static int SHOW_STATS_AFTER_SAVE = 2;
  
  /**
   * Labels for the actions dialog; a tapped position is matched against the constants below, so
   * the order here must match them. Slot 1 is rewritten by moreButtonPress on every open, and
   * position 3 matches no constant, so choosing it only closes the dialog.
   */
  private static String[] MORE_BUTTON_ACTIONS = {"Follow Route", "Set Start", "Fuel & Time", "Cancel"};
  private static final int FOLLOW_CURRENT_ROUTE = 0;
  private static final int ADD_NEXT_STOP = 1;
  private static final int FUEL_AND_TIME = 2;
  
  /**
   * Removes managed dialog 7, the one moreButtonPress shows, before acting on the choice; any
   * exception from the cast or the removal is swallowed so the chosen action still runs.
   */
  AdapterView.OnItemClickListener _actionsSelectedListener = 
      new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView parent, View v, int position, long id) {
	      try {
	        ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
	        a.removeManagedDialog(7);
	      } catch (Exception e) {
	      }
	      MoreButtonActionClickResponse(position);
	    }
	  };

  /**
   * Created on demand by updateCircleLayer and set back to null by removeExistingCircles, so null
   * means the point markers are not on the map.
   */
  private GeoJsonSource _circlePointSource = null;
  private CircleLayer _circlePointLayer = null;
  private String CIRCLE_LAYER_ID = "blc_auto_circle_layer";
  private String CIRCLE_SOURCE_ID = "blc_auto_circle_source";
  /**
   * Non-null exactly while the source and both line layers are on the map; removeExistingLines
   * uses it as that flag.
   */
  private GeoJsonSource _lineSource = null;
  private static final String LINE_SOURCE_ID = "blc_auto_line_source";
  private static final String SAFE_LINE_LAYER_ID = "safe_line_layer";
  private static final String CAUTION_LINE_LAYER_ID = "caution_line_layer";
  
  /**
   * Stays null until the first successful save; after that, saves reuse its name without asking
   * and overwrite this entry.
   */
  private TrackStore.TrackEntry _currTrackEntry = null;
  
  ActivityWithBuiltInDialogs.TextInputListener _routeNameEnteredListener = 
      new ActivityWithBuiltInDialogs.TextInputListener() {
    public void onTextEntered(String text) {
      saveRouteWithName(text);
    }
  };
  
  /**
   * Each element is a Pair of Double longitude (first) and Double latitude (second), in the order
   * the user picked them.
   */
  private Vector/*<Pair<Double,Double>*/ _pointsSelected = 
    new Vector/*<Pair<Double,Double>*/();
  
  private int _pointBeingSelected = _pointsSelected.size();
  
  /**
   * Section i holds the route from point i to point i+1 as lon/lat Pairs. Element i of
   * _drval1PerSection holds one value per segment of that section. Both vectors are always added
   * to, removed from and cleared together, because updateLineLayer reads them with the same index.
   */
  private Vector/*<Vector<Pair<Double,Double>>*/ _routePerSection =
    new Vector/*<Vector<Pair<Double,Double>>*/();
  
  private Vector/*<Vector<Double>*/ _drval1PerSection = new Vector/*<Vector<Double>*/();
  
  /**
   * Section slot that the pending single-section fetch will fill when foundRouteBetweenPoints
   * runs.
   */
  int _indexOfRouteSection = 0;
  
  int _actionAfterSave = DO_NOTHING_AFTER_SAVE;
  
  int _gettingRouteMode = ROUTE_BETWEEN_LAST_TWO_PTS;
  
  /**
   * Draft that the current line-layer filters were built with; updateLineLayer rebuilds the layers
   * when the preference no longer matches it.
   */
  private double _prevMinDepthUsed = TrackStorePreferences.getInstance().getBoatDraft();
  
  /**
   * Rows of the point list: one per selected point, plus placeholder rows while fewer than two
   * points exist.
   */
  class PointsSelectedAdapter extends BaseAdapter {
    private Context _context;
    private LayoutInflater _inflater;

    PointsSelectedAdapter(Context context) {
      _context = context;
      _inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Never fewer than two rows, so "Set Start" and "Set End" placeholders show before any point
     * exists. With two or more points every row is a point, so no row sits at index size.
     */
    public int getCount() {
      int size = _pointsSelected.size();
      if (size < 2) {
        size = 2;
      }
      return size;
    }

    /**
     * Point rows show latitude before longitude, formatted by the preferences, even though the
     * Pair stores longitude first. Example: with one point, row 0 shows its coordinates and row 1
     * shows "Set End".
     */
    private String getTextAt(int position) {
      String text;
      if (position < _pointsSelected.size()) {
        Pair e = (Pair) _pointsSelected.elementAt(position);
        double longitude = ((Double)(e.first)).doubleValue();
        double latitude = ((Double)(e.second)).doubleValue();
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String longitudeString = prefs.getLongitude((float) longitude);
        String latitudeString = prefs.getLatitude((float) latitude);
        text = latitudeString + ',' + longitudeString;
      } else {
        if (position == 0) {
          text = "Set Start";
        } else if (position == 1) {
          text = "Set End";
        } else {
          text = "Add Stop";
        }
      }
      return text;
    }
    
    public Object getItem(int position) {
      return getTextAt(position);
    }

    public long getItemId(int position) {
      return position;
    }

    /**
     * The row layout's root must be a TextView, since both new and recycled views are cast
     * directly.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      String text = getTextAt(position);
      TextView textView;
      if (convertView == null) {
        convertView = _inflater.inflate(R.layout.auto_route_line_row, parent,
            false);
        textView = (TextView) convertView;
      } else {
        textView = (TextView) convertView;
      }
      // Highlights the row just after the last point, the next one to be set: row 0 with no
      // points, row 1 with one.
      if (position ==  _pointsSelected.size()) {
        textView.setTextColor(0xFF007AFF);
      } else {
        textView.setTextColor(0xFF000000);
      }
      textView.setText(text);
      return textView;
    }
  }
  
  private ListView _listView;

  private PointsSelectedAdapter _listAdapter;

  private TrackListScreenNavigator _trackNavigator;

  private View _topView;

  private Button _newRtPtButton;
  private Button _deleteLastPointButton;
  private Button _saveButton;
  
  /**
   * Builds the panel from its layout and puts it on top of the map container, adds the floating
   * point button, and switches the container into route editing; removeFromMap undoes each of
   * these.
   */
  public AutoRouteController(TrackListScreenNavigator navigator) {
    _trackNavigator = navigator;
    MapViewLayout container = _trackNavigator.getContainerMapView();
    Context mapContext = container.getContext();
    LayoutInflater inflater = (LayoutInflater) mapContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.auto_route_controller, null);
    _listView = (ListView) (v.findViewById(R.id.ptlist));
    _listAdapter = new PointsSelectedAdapter(mapContext);
   _listView.setAdapter(_listAdapter);
   _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
     public void onItemClick(AdapterView<?> parent, View v,  int position, long id) {
       RoutePointClickBody((ListView) parent, v, position, id);
     }
    });
    
    Button mindepth = (Button) v.findViewById(R.id.mindepth);
    _saveButton = (Button) v.findViewById(R.id.save);
    // Save and delete-last stay hidden until there is a route or a point; updateLineUI and
    // updatePointUI toggle them later.
    _saveButton.setVisibility(View.GONE);
    Button cancel = (Button) v.findViewById(R.id.cancel);
    Button moreButton = (Button) v.findViewById(R.id.more);
    _deleteLastPointButton = (Button) v.findViewById(R.id.dellast);
    _deleteLastPointButton.setVisibility(View.GONE);
    
    mindepth.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        minDepthActionPress();
      }
    });
    
    _saveButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        saveActionPress();
      }
    });
    
    cancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cancelActionPress();
      }
    });
    
    moreButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        moreButtonPress();
      }
    });
    
    _deleteLastPointButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        deleteLastRoutePointButtonClick();
      }
    });
    _topView = v;
    LinearLayout.LayoutParams lParams = 
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    container.addViewOnTop(_topView, lParams);
    
    // The button gets no position here; onLayoutNewRouteButton places it on every layout pass.
    _newRtPtButton = new Button(mapContext);
    setTextNewPtButton();
    _newRtPtButton.setTypeface(Typeface.DEFAULT_BOLD);
    _newRtPtButton.setBackgroundResource(R.drawable.route_newpt_delpt_selector);
    RelativeLayout.LayoutParams lp = 
      new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    container.addView(_newRtPtButton, lp);
    _newRtPtButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        newRtPtButtonClicked();
      }
    });
    
    container.setUpRouteEditing(true);
  }
  
  /**
   * Also clears the point and line layers, so no route drawing is left on the map after the
   * planner closes.
   */
  public void removeFromMap() {
    MapViewLayout container = _trackNavigator.getContainerMapView();
    container.removeViewFromTop(_topView);
    container.removeView(_newRtPtButton);
    container.setUpRouteEditing(false);
    removeExistingCircles();
    removeExistingLines();
  }
  
  /**
   * Only the highlighted placeholder row opens the point chooser; taps on point rows do nothing.
   */
  public void RoutePointClickBody(ListView parent, View v,  int position, long id) {
    if (position == _pointsSelected.size()) {
      _trackNavigator.choosePointForRoutingAction(this);
    }
  }

  private void minDepthActionPress() {
    ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
    MinDepthSettings mds = new MinDepthSettings(a, this);
    mds.execute();
  }
  
  /**
   * After new settings are accepted, every selected point is sent in one request in
   * ROUTE_FOR_ALL_SECTIONS mode, so the reply replaces all sections with routes computed for the
   * new draft.
   */
  public void minDepthSettingsSaved(boolean valid) {
    if (valid) {
      TrackStorePreferences p = TrackStorePreferences.getInstance();
      double minDepth = p.getBoatDraft();
      boolean disableAutoRoute = p.getDisableRecTrcAutoRoute();
      double depthOffset = p.getDepthOffset();
      _gettingRouteMode = ROUTE_FOR_ALL_SECTIONS;
      ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
      GetRouteOverNetwork gr = new GetRouteOverNetwork(a, this, _pointsSelected, minDepth, 
          disableAutoRoute, depthOffset);
      gr.fetch();
    }
  }
  
  private void saveActionPress() {
    saveActionBody(DO_NOTHING_AFTER_SAVE);
  }
  
  private void cancelActionPress() {
    _trackNavigator.autoRoutingAction();
  }

  /**
   * Same wording as the floating button, but with "Add Next Stop" once a start and an end exist.
   */
  private String getAddStopItemText() {
    int nPts = _pointsSelected.size();
    String addStopText;
    if (nPts == 0) {
      addStopText = "Set Start";
    } else if (nPts == 1){
      addStopText = "Set End";
    } else {
      addStopText = "Add Next Stop";
    }
    return addStopText;
  }
  
  private void moreButtonPress() {
    // Writes into the shared static label array before each show, so the middle action always
    // matches the current point count.
    MORE_BUTTON_ACTIONS[1] = getAddStopItemText();
    ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
    a.prepareActionsListDialog(MORE_BUTTON_ACTIONS, "Select Action", 
        _actionsSelectedListener);
    a.showDialog(7);
  }
  
  private void MoreButtonActionClickResponse(int which) {
    if (which == FOLLOW_CURRENT_ROUTE) {
      saveActionBody(FOLLOW_ROUTE_AFTER_SAVE);
    } else if (which == ADD_NEXT_STOP) {
      addStopItemPress();
    } else if (which == FUEL_AND_TIME) {
      saveActionBody(SHOW_STATS_AFTER_SAVE);
    }
  }
  
  /**
   * Adds the map centre as the next point. The tap is ignored when getTooCloseToLastPoint says the
   * centre is too near the previous point.
   */
  private void newRtPtButtonClicked() {
    MapViewLayout container = _trackNavigator.getContainerMapView();
    LatLng midPoint = container.getMapView().getCenterCoordinate();
    double longitude = midPoint.getLongitude();
    double latitude = midPoint.getLatitude();
    if (_pointsSelected.size() > 0) {
      Pair lastPt = (Pair) _pointsSelected.lastElement();
      double lastLong = (Double) lastPt.first;
      double lastLat = (Double) lastPt.second;
      boolean tooCloseToLastPt = 
        TrackAnalyzerBasic.getTooCloseToLastPoint(lastLat, lastLong, latitude, longitude);
      if (tooCloseToLastPt) {
        return;
      }
    }
    appendPointForRouting(longitude, latitude);
  }
  
  private void deleteLastRoutePointButtonClick() {
    deleteLastPoint();
  }
  
  private void updateLineUI() {
    if (!_routePerSection.isEmpty()) {
      _saveButton.setVisibility(View.VISIBLE);
    } else {
      _saveButton.setVisibility(View.GONE);
    }
    updateLineLayer();
    MapViewLayout container = _trackNavigator.getContainerMapView();
    container.requestLayout();
  }
  
  private void updateAllUI() {
    updatePointUI();
    updateLineUI();
  }
  
  // Number of routePoints or lines has changed, MUST UPDATE ALL RELEVANT UI ELEMENTS
  private void deleteLastPoint() {
    // Drops the last point and the last section separately, so counts stay paired. Example: 3
    // points and 2 sections become 2 points and 1 section; a lone point with no sections just
    // goes.
    boolean deletedAtLeastOne = false;
    if (!_pointsSelected.isEmpty()) {
      int indexOfLastPoint = _pointsSelected.size()-1;
      _pointsSelected.removeElementAt(indexOfLastPoint);
      deletedAtLeastOne = true;
    }
    if (!_routePerSection.isEmpty()) {
      // When points are deleted, basic logic is that if any points remain
      // the route between any subsequent pair of points is retained.
      // Just the last section, i.e. between the second last, and last point
      // is removed along with the last point.
      int indexOfLastRouteSection = _routePerSection.size()-1;
      _routePerSection.removeElementAt(indexOfLastRouteSection);
      _drval1PerSection.removeElementAt(indexOfLastRouteSection);
      deletedAtLeastOne = true;
    }
    if (deletedAtLeastOne) {
      updateAllUI();
    }
  }
  
  /**
   * Appends the point and redraws the markers. For a second or later point it starts the fetch for
   * the new section; if that fetch fails or is cancelled, removeLastPointOnly takes this point
   * back out.
   */
  private void appendPointForRouting(double longitude, double latitude) {
    Pair coordPoint = new Pair(new Double(longitude),
        new Double(latitude));
    _pointsSelected.add(coordPoint);
    _pointBeingSelected = _pointsSelected.size();
    
    updatePointUI();
    
    if (_pointsSelected.size() > 1) {
      findRouteBetweenLastTwoPoints();
    }
  }
  
  /**
   * Used to undo a point whose section fetch did not succeed; the sections are not touched because
   * none was added for that point.
   */
  private void removeLastPointOnly() {
    if (!_pointsSelected.isEmpty()) {
      int indexOfLastPoint = _pointsSelected.size()-1;
      _pointsSelected.removeElementAt(indexOfLastPoint);
      _pointBeingSelected = _pointsSelected.size();
      updatePointUI();
    }
  }
  
  // Called normally after a new point is added successfully, or after the only point existing
  // is removed successfully.
  private void updatePointUI() {
    // Called after any change to the points; it refreshes the delete button, the floating button
    // text, the markers and the list together.
    if (_pointsSelected.isEmpty()) {
      _deleteLastPointButton.setVisibility(View.GONE);
    } else {
      _deleteLastPointButton.setVisibility(View.VISIBLE);
    }
    setTextNewPtButton();
    updateCircleLayer();
    _listAdapter.notifyDataSetChanged();
  }
  
  private void setTextNewPtButton() {
    int nPts = _pointsSelected.size();
    String newPtButtonText;
    if (nPts >= 2) {
      newPtButtonText = "Next Pt";
    } else if (nPts == 1) {
      newPtButtonText = "Set Dest";
    } else {
      newPtButtonText = "Set Start";
    }
    _newRtPtButton.setText(newPtButtonText);
  }
  
  /**
   * Rebuilds the whole feature collection from all points on each call. The first call with points
   * creates the source and the layer, later calls only swap the GeoJSON, and with no points both
   * are removed so the next call creates them again.
   */
  private void updateCircleLayer() {
    List<Feature> features = new ArrayList<Feature>();
    int nPts = _pointsSelected.size();
    for (int ptIndx = 0; ptIndx < nPts; ptIndx++) {
      Pair coordPoint = (Pair) _pointsSelected.elementAt(ptIndx);
      double latitude = ((Double)(coordPoint.second)).doubleValue();
      double longitide = ((Double)(coordPoint.first)).doubleValue();
      features.add(Feature.fromGeometry(
        Point.fromCoordinates(Position.fromCoordinates(longitide, latitude))));
    }
    if (!features.isEmpty()) {
      FeatureCollection fc = FeatureCollection.fromFeatures(features);
      MapboxMap mapboxMap = _trackNavigator.getMapboxMap();
      if (_circlePointSource == null) {
        GeoJsonSource source = new GeoJsonSource(CIRCLE_SOURCE_ID, fc);
        mapboxMap.addSource(source);
        _circlePointSource = source;
        CircleLayer cl = new CircleLayer(CIRCLE_LAYER_ID, CIRCLE_SOURCE_ID);
        cl.setProperties(
            PropertyFactory.circleRadius(Float.valueOf(7.0f)),
            PropertyFactory.circleStrokeWidth(Float.valueOf(3.0f)),
            PropertyFactory.circleColor(Color.argb(255, 128,5, 23))
        );
        mapboxMap.addLayer(cl);
        _circlePointLayer = cl;
      } else {
        _circlePointSource.setGeoJson(fc);
      }
    } else {
      removeExistingCircles();
    }
  }

  private void removeExistingCircles() {
    MapboxMap mapboxMap = _trackNavigator.getMapboxMap();
    // Removal is skipped for objects that were never added, so calling this twice or before any
    // marker exists makes no map calls.
    if (_circlePointLayer != null) {
      mapboxMap.removeLayer(CIRCLE_LAYER_ID);
    }
    _circlePointLayer = null;
    if( _circlePointSource != null) {
      mapboxMap.removeSource(CIRCLE_SOURCE_ID);
    }
    _circlePointSource = null;
  }

  private void updateLineLayer() {
    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    double minDepth = prefs.getBoatDraft();
    // The layer filters hold the draft they were built with, so a changed draft drops the lines
    // here and they are rebuilt below with the new value.
    if (minDepth != _prevMinDepthUsed) {
      _prevMinDepthUsed = minDepth;
      removeExistingLines();
    }
    List<Feature> lineFeatures = new ArrayList<Feature>();
    if (!_routePerSection.isEmpty()) {
      int nSectionsFilled = _routePerSection.size();
      for (int sectIndx = 0; sectIndx < nSectionsFilled; sectIndx++) {
        Vector routeForSection = (Vector) _routePerSection.elementAt(sectIndx);
        Vector drvalsForSection = (Vector) _drval1PerSection.elementAt(sectIndx);
        int nPtsInSection = routeForSection.size();
        // A section with k coordinates gives k-1 two-point line features, and segment j takes
        // drval1 value j. Example: A,B,C with drval1 [4.0, 1.5] gives features A-B (4.0) and B-C
        // (1.5).
        for (int ptIndx = 1; ptIndx < nPtsInSection; ptIndx++) {
          double drval1 = ((Double)(drvalsForSection.elementAt(ptIndx-1))).doubleValue();
          Pair startPt = (Pair) routeForSection.elementAt(ptIndx-1);
          Pair endPt = (Pair) routeForSection.elementAt(ptIndx);
          double startPtLong = ((Double)(startPt.first)).doubleValue();
          double startPtLat = ((Double)(startPt.second)).doubleValue();
          double endPtLong = ((Double)(endPt.first)).doubleValue();
          double endPtLat = ((Double)(endPt.second)).doubleValue();
          List<Position> linePosList = new ArrayList<Position>();
          linePosList.add(Position.fromCoordinates(startPtLong, startPtLat));
          linePosList.add(Position.fromCoordinates(endPtLong, endPtLat));
          Feature f = Feature.fromGeometry(LineString.fromCoordinates(linePosList));
          f.addNumberProperty("drval1", new Float(drval1));
          lineFeatures.add(f);
        }
      }
    }
    if (!lineFeatures.isEmpty()) { // has at least one line feature
      FeatureCollection fc = FeatureCollection.fromFeatures(lineFeatures);
      MapboxMap mapboxMap = _trackNavigator.getMapboxMap();
      if (_lineSource == null) {
        GeoJsonSource source = new GeoJsonSource(LINE_SOURCE_ID, fc);
        mapboxMap.addSource(source);
        _lineSource = source;
        LineLayer l = new LineLayer(SAFE_LINE_LAYER_ID, LINE_SOURCE_ID);
        l.setProperties(
            PropertyFactory.lineWidth(new Float(5.0)),
            PropertyFactory.lineJoin("round"),
              PropertyFactory.lineColor(prefs.isDarkSchemeOn()?0xFFDAA520:0xFF1A012C)
          );
        // The two filters split features by drval1 against the draft: at least the draft goes to
        // this layer, below it to the red layer. With draft 2.0, A-B above draws here and B-C
        // draws red.
        l.setFilter(Filter.gte("drval1", minDepth));
        mapboxMap.addLayer(l);
        LineLayer ll = new LineLayer(CAUTION_LINE_LAYER_ID, LINE_SOURCE_ID);
        ll.setProperties(
            PropertyFactory.lineWidth(new Float(5.0)),
            PropertyFactory.lineJoin("round"),
            PropertyFactory.lineColor(0xFFFF0000));
        ll.setFilter(Filter.lt("drval1", minDepth));
        mapboxMap.addLayer(ll);
      } else {
        // The layers keep the filters they were built with; only the data changes here.
        _lineSource.setGeoJson(fc);
      }
    } else {
      removeExistingLines();
    }
  }
  
  private void removeExistingLines() {
    MapboxMap mapboxMap = _trackNavigator.getMapboxMap();
    if( _lineSource != null) {
      // Both layers read LINE_SOURCE_ID, so they are removed before the source.
      mapboxMap.removeLayer(SAFE_LINE_LAYER_ID);
      mapboxMap.removeLayer(CAUTION_LINE_LAYER_ID);
      mapboxMap.removeSource(LINE_SOURCE_ID);
      _lineSource = null;
    }
  }
  
  /**
   * Requests only the newest leg. Example: when a third point makes nPts 3, the request is from
   * point 1 to point 2 and the result fills section 1.
   */
  private void findRouteBetweenLastTwoPoints() {
    int nPts = _pointsSelected.size();
    if (!(nPts >= 2)) return;
    Pair startPt = (Pair) _pointsSelected.elementAt(nPts-2);
    Pair endPt = (Pair) _pointsSelected.elementAt(nPts-1);
    Vector routePtPair = new Vector();
    routePtPair.add(startPt);
    routePtPair.add(endPt);
    
    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
    double minDepth = prefs.getBoatDraft();
    boolean disableAutoRouting = prefs.getDisableRecTrcAutoRoute();
    double depthOffset = prefs.getDepthOffset();
    _indexOfRouteSection = nPts-2;
    _gettingRouteMode = ROUTE_BETWEEN_LAST_TWO_PTS;
    
    ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
    GetRouteOverNetwork gr = new GetRouteOverNetwork(a, this, routePtPair, minDepth, 
        disableAutoRouting, depthOffset);
    gr.fetch();
  }

  /**
   * coordList is flat [lon0, lat0, lon1, lat1, ...] and must have an even length; it is paired
   * into lon/lat Pairs. Both targets are cleared first, so filling an existing section replaces
   * it.
   */
  private static void
  populateCoordArray(Vector/*<Double>*/ coordList, Vector/*<Double>*/ drval1Vect, 
      Vector/*<Pair<Double,Double>*/ coordArray, Vector/*<Double>*/ drvArray) {
    coordArray.clear();
    int nCoord = coordList.size();
    for (int i = 0; i < nCoord; i+=2) {
      Double lngD = (Double)(coordList.elementAt(i));
      Double latD = (Double)(coordList.elementAt(i+1));
      Pair pt = new Pair(lngD,latD);
      coordArray.add(pt);
    }
    drvArray.clear();
    int nDrv = drval1Vect.size();
    for (int i = 0; i < nDrv; i++) {
      drvArray.add((Double)(drval1Vect.elementAt(i)));
    }
  }
  
  /**
   * Each element of points is a Pair of a flat coordinate Vector and a drval1 Vector, one per
   * section; single-section mode reads only element 0.
   */
  public void foundRouteBetweenPoints(Vector points) {
    if (_gettingRouteMode == ROUTE_BETWEEN_LAST_TWO_PTS) {
      Pair routeAndDrvalsPair = (Pair) points.elementAt(0);
      Vector routePt1DArray = (Vector) routeAndDrvalsPair.first;
      Vector drvals1DArray = (Vector) routeAndDrvalsPair.second;
      
      int nSectionsFilled = _routePerSection.size();
      // The slot is appended when the pending index equals the section count; otherwise the
      // existing slot is overwritten in place. Example: with 2 sections and a third point added,
      // index 2 equals 2, so a new slot is added.
      if (nSectionsFilled == _indexOfRouteSection) {
        // fill in a blank section, to sustain the invariant that the number of sections
        // filled is either the same or one more than that expected on the way to
        // filling up _pointsSelected.
        Vector/*<Pair<Double,Double>*/ pairArray = new Vector/*<Pair<Double,Double>*/();
        _routePerSection.add(pairArray);
        Vector/*<Double>*/ drvDoubleArray = new Vector/*<Double>*/();
        _drval1PerSection.add(drvDoubleArray);
      }
      
      Vector/*<Pair<Double,Double>*/ orderedRoutePairSection = 
        (Vector/*<Pair<Double,Double>*/) _routePerSection.elementAt(_indexOfRouteSection); 
      
      Vector/*<Double>*/ orderedDRVALSection = 
        (Vector/*<Double>*/) _drval1PerSection.elementAt(_indexOfRouteSection);
      
      populateCoordArray(routePt1DArray, drvals1DArray, orderedRoutePairSection, 
          orderedDRVALSection);
    } else if (_gettingRouteMode == ROUTE_FOR_ALL_SECTIONS) {
      // All-sections mode rebuilds both vectors from scratch, one section for each returned pair,
      // in the reply's order.
      _routePerSection.clear();
      _drval1PerSection.clear();
      int nRoutesFound = points.size();
      for (int i = 0; i < nRoutesFound; i++) {
        Pair routeAndDrvalsPair = (Pair) points.elementAt(i);
        Vector routePt1DArray = (Vector) routeAndDrvalsPair.first;
        Vector drvals1DArray = (Vector) routeAndDrvalsPair.second;
        
        Vector/*<Pair<Double,Double>*/ pairArray = new Vector/*<Pair<Double,Double>*/();
        _routePerSection.add(pairArray);
        Vector/*<Double>*/ drvDoubleArray = new Vector/*<Double>*/();
        _drval1PerSection.add(drvDoubleArray);
        
        populateCoordArray(routePt1DArray, drvals1DArray, 
            (Vector/*<Pair<Double,Double>*/) _routePerSection.elementAt(i), 
            (Vector/*<Double>*/) _drval1PerSection.elementAt(i));
      }
    }
    
    ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
    // Records auto routing use for the rating prompt, then redraws the lines and the save button.
    a.significantEventForRating(FeatureFlag.AUTO_ROUTING_USED, false);
    updateLineUI();
  }
  
  public void errorFindingRoute() {
    // Only a single-leg request takes back its point; a failed all-sections request leaves the
    // points and the earlier sections as they were.
    if (_gettingRouteMode == ROUTE_BETWEEN_LAST_TWO_PTS) {
      removeLastPointOnly();
    }
  }
  
  public void actionCanceledByUser() {
    if (_gettingRouteMode == ROUTE_BETWEEN_LAST_TWO_PTS) {
      removeLastPointOnly();
    }
  }

  /**
   * Puts the button's left edge 40 px right of the container centre and centres it vertically.
   * Example: a 0..1080 by 0..1920 container and a 200x100 button give left 580, top 910, right
   * 780, bottom 1010.
   */
  void onLayoutNewRouteButton(boolean changed, int left, int top, int right, int bottom) {
    if (_newRtPtButton != null) {
      int newRtPtButtonWidth = _newRtPtButton.getMeasuredWidth();
      int newRtPtButtonHeight = _newRtPtButton.getMeasuredHeight();
      int centreHorzOffset = 40;
      int containerCentreHorz = (left+right)/2;
      int containerCentreVert = (top+bottom)/2;
      
      int newRtPtButtonL = containerCentreHorz + centreHorzOffset;
      int newRtPtButtonT = containerCentreVert + 0 - newRtPtButtonHeight/2;
      _newRtPtButton.layout(newRtPtButtonL, newRtPtButtonT, 
          newRtPtButtonL + newRtPtButtonWidth, newRtPtButtonT + newRtPtButtonHeight);
    }
  }
  
  @Override
  public void reposition_children(boolean changed, int l, int t, int r, int b) {
    onLayoutNewRouteButton(changed, l, t, r, b);
  }
  
  private void mapViewPausedForStyleReset() {
    // Clearing the fields here lets updateCircleLayer and updateLineLayer add new sources and
    // layers after the style comes back.
    removeExistingCircles();
    removeExistingLines();
  }
  
  private void mapViewResumedAfterStyleReset() {
    updateCircleLayer();
    updateLineLayer();
  }
  
  // 0: paused for style reset, 1: resumed after style reset
  public void mapViewStyleCallback(int pauseOrResume) {
    // Any value other than 0 or 1 is ignored.
    if (pauseOrResume == 0) {
      mapViewPausedForStyleReset();
    } else if (pauseOrResume == 1) {
      mapViewResumedAfterStyleReset();
    }
  }
  
  /**
   * Flattens the sections into one point list, leaving out the last coordinate of every section
   * but the final one, since the next section carries on from that point. Example: sections
   * [A,B,C] and [C,D] give A,B,C,D named "Marker 0" to "Marker 3". Returns null when there are no
   * sections.
   */
  EditableRoute toEditableRoute() {
    EditableRoute eroute = null;
    if (!_routePerSection.isEmpty()) {
      eroute = new EditableRouteImpl(false);
      int nSectionsFilled = _routePerSection.size();
      int nPts = 0;
      for (int sectIndx = 0; sectIndx < nSectionsFilled; sectIndx++) {
        boolean last = (sectIndx == nSectionsFilled-1);
        Vector routeForSection = (Vector) _routePerSection.elementAt(sectIndx);
        int nPtsExpectedInSection;
        if (last) {
          nPtsExpectedInSection = routeForSection.size();
        } else {
          nPtsExpectedInSection = routeForSection.size()-1;
        }
        for (int ptIndx = 0; ptIndx < nPtsExpectedInSection; ptIndx++) {
          Pair startPt = (Pair) routeForSection.elementAt(ptIndx);
          double startPtLong = ((Double)(startPt.first)).doubleValue();
          double startPtLat = ((Double)(startPt.second)).doubleValue();
          eroute.addLonLat((float)startPtLong, (float)startPtLat, "Marker " + String.valueOf(nPts));
          nPts++;
        }
      }
    }
    return eroute;
  }
  
  private void saveActionBody(int actionAfterSave) {
    // The follow-up action is stored before any dialog shows, because the save may finish only
    // after the name dialog and the background thread.
    _actionAfterSave = actionAfterSave;
    boolean routeCreated = !_routePerSection.isEmpty();
    ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
    if (!routeCreated) {
      a.prepareInfoDialog("Route not yet created", "No route has been created as yet." , null);
      a.showDialog(1);
    } else {
      // An unsaved route asks for a name through dialog 4, whose listener calls saveRouteWithName;
      // a saved one is saved again under its stored name.
      if (_currTrackEntry == null) {
        a.prepareTextInputDialog("Enter name", "Please enter route name.", "", 
            _routeNameEnteredListener, null);
        a.showDialog(4);
      } else {
        String trackName = _currTrackEntry.getName();
        saveRouteWithName(trackName);
      }
    }
  }
  
  private void saveRouteWithName(String trackName) {
    ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
    // A null or empty name shows an info dialog and starts no save; dialog 4 is not dismissed in
    // that case.
    boolean validName = !((trackName == null) || trackName.equals(""));
    
    if (!validName) {
      a.prepareInfoDialog("Empty name.", "Please enter a valid route name." , null);
      a.showDialog(1);
    } else {
      try {
        // Dialog 4 is not showing when an already saved route is saved again, so the exception
        // from dismissing it is ignored.
        a.dismissDialog(4);
      } catch (Exception e) {
      }
      EditableRouteSaverLoader editableRouteSaverLoader = 
        new EditableRouteSaverLoader(0, this);
      // The EditableRoute is built now on the UI thread, before the saver thread starts, so edits
      // after this point do not reach this save.
      editableRouteSaverLoader.setSaveArgs(toEditableRoute(), _currTrackEntry, trackName);
      a.prepareNonCancellableProgressDialog("Saving.", "Please wait while we save edited route ...");
      a.showDialog(3);
      // The saver reports through editableRouteOperResult on this worker thread, not on the UI
      // thread.
      Thread t = new Thread(editableRouteSaverLoader);
      t.start();
    }
  }
  
  public void editableRouteOperResult(int operation, boolean error, String message, TrackStore.TrackEntry loadedTrackEntry,
      EditableRoute newEditableRoute) {
    ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
    final int oper = operation;
    final boolean err = error;
    final String errMsg = message;
    final TrackStore.TrackEntry trackEntry = loadedTrackEntry;
    final EditableRoute editableRoute = newEditableRoute;
    // Values are copied into finals for the Runnable, and the handling runs on the UI thread
    // because it touches dialogs and the map.
    a.runOnUiThread(new Runnable() {
      public void run() {
        PostEditableTrackOperResult(oper, err, errMsg, trackEntry, editableRoute);
      }
    });
  }
  
  private void PostEditableTrackOperResult(int operation, boolean error, String message, TrackStore.TrackEntry loadedTrackEntry,
      EditableRoute newEditableRoute) {
    ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs) _trackNavigator.getContext();
    try {
      a.dismissDialog(3);
    } catch (Exception e) {
    }
    // Read before _currTrackEntry may be replaced below, so the message can tell a first save from
    // a re-save.
    boolean org_null = _currTrackEntry == null;
    if (error) {
      a.prepareInfoDialog("Error", message!=null?(""+message):"" , null);
      a.showDialog(1);
    } else {
      // A null entry leaves the stored one unchanged.
      if (loadedTrackEntry != null) {
        _currTrackEntry = loadedTrackEntry;
      }
      boolean doStatsForCurrentRoute = (_actionAfterSave == SHOW_STATS_AFTER_SAVE);
      boolean followCurrRoute = (_actionAfterSave == FOLLOW_ROUTE_AFTER_SAVE);
      if (followCurrRoute) {
        followCurrentRoute();
      } else if (doStatsForCurrentRoute) {
        showStatsForCurrentRoute();
      } else {
        String infoMessage;
        if (org_null) {
          infoMessage = "You can access the saved route any time from \"Route Manager\" -> \"Routes\"";
        } else {
          infoMessage = "Edited track was saved successfully.";
        }
        a.prepareInfoDialog("Save successful.", infoMessage, null);
        a.showDialog(1);
      }
    }
  }
  
  private void followCurrentRoute() {
    // Starts route assistance on the saved entry and then closes the planner the same way the
    // Cancel button does.
    if (_currTrackEntry != null) {
      _trackNavigator.getAllPermsAndRouteAssistTrackEntry(_currTrackEntry);
      cancelActionPress();
    }
  }
  
  private void showStatsForCurrentRoute() {
    // Shows nothing, and gives no message, when route assistance is not available.
    if (!_trackNavigator.canDoRouteAssistance()) {
      return;
    }
    if (_currTrackEntry != null) {
      _trackNavigator.showStatsForTrackEntry(_currTrackEntry, false);
    }
  }
  
  private void addStopItemPress() {
    _trackNavigator.choosePointForRoutingAction(this);
  }

  /**
   * A nonzero action moves the map to the chosen spot and appends it as the next point, which
   * starts a leg fetch when it is not the first point. This path has no too-close check. Action 0
   * adds nothing.
   */
  public void pointChoseForRouting(int action, double longitude, double latitude) {
    if (action != 0) {
      MapViewLayout container = _trackNavigator.getContainerMapView();
      container.moveMapToLonLat(longitude, latitude);
      appendPointForRouting(longitude, latitude);
    }
  }
}
