/*
 * Builds the map screen: a RelativeLayout that holds the Mapbox MapView at full size, with
 * buttons, labels and panels layered on top, all wired to the host activity's location, route,
 * download and purchase features. The constructor creates its fixed children in a set order and
 * passes an integer id counter through the add helpers, so later views can be placed against the
 * ids of earlier ones. Overlay controllers registered in a shared Vector receive layout,
 * map-update, style, tap and long-touch callbacks, newest first. Map sources and style layers are
 * staged on the MapView from stored preferences and committed, and only then is the style URL
 * applied. Camera state is saved on pause and restored on resume, and the style is applied only on
 * the first restore.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.DoubleCoordAndInt;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapViewInteractingListener;
import com.mapbox.mapboxsdk.maps.MapViewLongTouchListener;
import com.mapbox.mapboxsdk.maps.MapViewRotatedListener;
import com.mapbox.mapboxsdk.maps.MapViewSingleTapListener;
import com.mapbox.mapboxsdk.maps.MapViewUpdatedListener;

import java.util.Vector;

import milator.appirater.FeatureFlag;
import milator.appirater.RatingParamsDb;
import milator.backgroundmaps.BaseMapSources;
import milator.grib_supp.ReliefShadingOverlayViewController;
import milator.grid.GridPosition;
import milator.grid.WGS84Position;
import milator.map.CanvasPoint;
import milator.pois.PoiCollection;
import milator.pois.PoiSearchListener;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.storage.AppType;
import milator.storage.PersistentMapState;
import milator.storage.RestUrls;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.subscriptions.SubscrDb;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.EditableRoute;
import milator.tracker.GetCurrentLocation;
import milator.tracker.LocationWrapper;
import milator.tracker.RouteAssistUIListener;
import milator.tracker.TrackManager;
import milator.util.BearingUtil;
import milator.util.MGLMapHelper;
import milator.util.NetworkUtil;
import milator.util.ProjectionUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.BidirIterController;
import milator.view.OverlayLayer;
import milator.view.R;
import milator.view.RouteCreationController;
import milator.view.RouteStatusBarBuilder;
import milator.view.StationsToShowOnMap;

/**
 * Acts as its own listener for the MapView's interaction, update, single-tap and long-touch
 * callbacks, for GetCurrentLocation results and for MapExpiredHelper results. Many methods cast
 * getContext() to HelloActivity, ActivityWithBuiltInDialogs or Activity, so the layout must be
 * created with a context that is all of these, or those calls throw ClassCastException.
 */
public class MapViewLayout extends RelativeLayout implements CurrentLocationReceiver, 
    PoiSearchListener, SeekBar.OnSeekBarChangeListener, MapViewInteractingListener,
    MapViewUpdatedListener, MapViewSingleTapListener, MapViewLongTouchListener,
    MapExpiredHelper.MapExpiredHelperListener {
    /**
     * Assigned once in the constructor and never replaced afterwards. It is package-visible, so
     * classes in this package can use it directly as well as through getMapView.
     */
    MapView _mapView = null;
    private ImageButton _downloadIconButton;
    private TextView _latLonLayerView;
    private ImageButton _mapLayersButton;
    private TextView _mylocLabel;
    private ImageButton _mylocButton;
    private ImageButton _rateMeButton;
    private Button _exitAlarmButton;
    private Button _proButton;
    private Button _clearButton;
    private TextView _locFeedbackView;
    private ImageView _compassView;
    private CrossHairView _centerCrossHairs;

    String _mapKey = null;
    private LinearLayout _dgcTopView;
    private TextView _dgcInfoLabel;
    private Button _dgcDownloadButton;
    /**
     * Also held in the overlay list. It is kept in its own field only so that OnActivityPause can
     * pass the pause on to it.
     */
    private ObjectsNearbyController _onc = null;
    /**
     * Tag given to MapExpiredHelper and checked again in mapExpiryCheckResults. Only an expiry
     * check started for My Location goes on to start locating.
     */
    private static final int MY_LOCATION_OPER_ID = 2;
    private static int AskDialogModeNone = -1;
    private static int AskDialogForcedOfflineMode;
    private int _dialogMode = AskDialogModeNone;
    private boolean _isForcedOfflineModeOn = false;
    /**
     * Sizes are in points and are turned into pixels with MGLMapHelper.PointsToPixels when each
     * view is built: 40 for the square icon buttons, 5 for margins, and 50 for the My Location and
     * rate-me buttons.
     */
    private static final float ICON_DIMS_IN_PTS = 40;
    private static final float MARGIN_IN_PTS = 5;
    private static final int MY_LOC_DIM_IN_PTS = 50;
    /**
     * Created on the first setCurrentLocation and reused for every later fix.
     * clearMyLocationAction asks it to clear the marker but keeps the instance.
     */
    private MyLocationOverlayManager _mylocManager = null;
    private RouteCreationController _routeEditingController;
    private View _routeEditingBar;
    /**
     * Non-null only while a one-shot location request is running. It is the in-progress guard
     * checked before a new request starts, and it is reset to null when the result arrives or
     * clearMyLocationAction cancels the request.
     */
    GetCurrentLocation _locationGetter = null;
    private BidirIterController _poiIterController;
    private LinearLayout _poiIterView;
    private Button _newRtPtButton;
    /**
     * Text shown in _locFeedbackView while a one-shot request runs.
     */
    private static String LOCATING_STRING = "LOCATING...";
    private static String FAILED_TO_LOCATE_STRING = "NO SIGNAL...";
    private static String SUCC_IN_LOCATE_STRING = "FOUND YOU!!";

    private BidirIterController.OnClickListener _nextPoiButtonClicked = new BidirIterController.OnClickListener() {
            @Override
                public void OnClick(View b) {
            }
        };

    private BidirIterController.OnClickListener _prevPoiButtonClicked = new BidirIterController.OnClickListener() {
            @Override
                public void OnClick(View b) {
            }
        };

    ActivityWithBuiltInDialogs.TextInputListener _searchQueryEnteredCallback = new ActivityWithBuiltInDialogs.TextInputListener() {
            public void onTextEntered(String searchQuery) {
                searchPoi(searchQuery);
            }
        };

    private LinearLayout _dynamicViewHolder;
    private SeekBar _opacityControl = null;
    /**
     * Created by the first addOverlayViewController. Every dispatch loop treats null as an empty
     * list. The loops run from the last index to the first, so the controller added most recently
     * hears about each event first.
     */
    private Vector _overlayViewControllers = null;
    /**
     * These references are null while their feature is off. Their null state is the on/off flag
     * that the lazy creators and the clear helpers test.
     */
    private EdgeUniqueTrackOverlayManager _eutoverlayManager = null;
    private DownloadGridController _dgc = null;
    /**
     * Once addMarineListTxtArgs has run, holds exactly three strings in fixed slots: tile type,
     * source key, TileJSON URL. While it is null, style setup uses the built-in marine source.
     */
    private Vector _argsFromMapList = null;
    private ReliefShadingOverlayViewController _reliefOverlayControl = null;

    /**
       add new overlay controllers, such as the one for drawing the 'viewTrack' on the line.
    */
    public void addOverlayViewController(OverlayViewController ovc,
                                         RelativeLayout.LayoutParams rlp) {
        // The controller is registered for callbacks even when it is not attached as a child view.
        // Duplicates are not checked, so a controller added twice receives every callback twice.
        if (_overlayViewControllers == null)
            _overlayViewControllers = new Vector();
        _overlayViewControllers.addElement(ovc);

        /**
           if layout params are given and the controller is a view, add it to the layout
        */
        if (rlp != null && ovc instanceof View)
            addView((View) ovc, rlp);
    }
    public boolean removeOverlayViewController(OverlayViewController ovc) {
        if (_overlayViewControllers == null) return false;
        // Vector.removeElement drops only the first equal entry and returns false when there is
        // none. The child view is detached only when an entry was actually removed.
        boolean removed = _overlayViewControllers.removeElement(ovc);
        if (removed && (ovc instanceof View))
            removeView((View) ovc);
        return removed;
    }
    public boolean containsOverlayViewController(OverlayViewController ovc) {
       if (_overlayViewControllers == null) return false;
       return _overlayViewControllers.contains(ovc);
    }

    private Vector getOverlayViewControllers() {
        return _overlayViewControllers;
    }

    /**
     * Set by restorePersistentMapState after the first setStyleRegular, so later resumes restore
     * only the camera and do not rebuild sources.
     */
    private boolean _styleSet = false;
    private PoiIteratorOverlayViewController _flatPoiListIterController = null;

    private RouteStatusBarBuilder _rsbarController;

    private TextView _speedBearingFeedbackView;
    private StationEntryOverlayManager _stationOverlay = null;

    /**
     * The MapView reports its bearing here. rotateImageView turns the compass by the same angle
     * and hides it when the angle is close to zero.
     */
    private MapViewRotatedListener _mapViewRotatedListener = new MapViewRotatedListener() {
            public void handleMapViewRotation(double bearing) {
                rotateImageView(_compassView, (float) bearing);
            }
    };

    /**
     * Resets the map to north, then calls rotateImageView with 0, which hides the compass because
     * 0 is inside its 0.01 threshold. Setting the interacting flag afterwards makes
     * getInteractingWithMap true, so later auto-follow updates move the marker without rotating or
     * animating the map until My Location clears the flag.
     */
    private OnClickListener _compassClickListener = new OnClickListener() {
            public void onClick(View src) {
                _mapView.resetNorth();
                rotateImageView(_compassView, 0);
                _mapView.setInteractingWithMap(true, true);
            }
        };

    private PlayAnimationOverlayViewController _playTrackController = null;
    private ZoomControls _zoomControls;
    private TextView _dummyDistView;

    /**
     * Creates the vertical holder used by addViewOnTop and removeViewFromTop, placed under the
     * zero-size top anchor. It starts GONE. _dummyDistView must already exist, because its id is
     * read for the BELOW rule.
     */
    private int addViewToHoldDynamicallyAddedViews(RelativeLayout rl, Context context,
                                                   int newId) {
        _dynamicViewHolder = new LinearLayout(context);
        _dynamicViewHolder.setId(newId++);
        _dynamicViewHolder.setOrientation(LinearLayout.VERTICAL);
        _dynamicViewHolder.setVisibility(View.GONE);

        RelativeLayout.LayoutParams dgViewParams =
            new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                            LayoutParams.WRAP_CONTENT);
        dgViewParams.addRule(RelativeLayout.BELOW, _dummyDistView.getId());
        rl.addView(_dynamicViewHolder, dgViewParams);
        return newId;
    }

    /**
     * Inflates the download grid panel and caches its label and button, which are handed to
     * DownloadGridController when the grid is turned on. It is placed below the ETA button, so
     * addRouteAssistanceBar must run first or getEtaButton has nothing to align to.
     */
    private int addDownloadGridControllerGridControls(LayoutInflater li, RelativeLayout rl, int newId) {
        LinearLayout topView = (LinearLayout) li.inflate(R.layout.download_controller, null);
        topView.setId(newId ++);
        _dgcTopView = topView;
        /**
           by default this view is gone.  it becomes visible
           when download grid is enabled.
        */
        _dgcTopView.setVisibility(View.GONE);
        _dgcInfoLabel = (TextView) topView.findViewById(R.id.infoLabel);
        _dgcDownloadButton = (Button) topView.findViewById(R.id.downloadButton);
        RelativeLayout.LayoutParams dgViewParams =
            new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                            LayoutParams.WRAP_CONTENT);
        dgViewParams.addRule(RelativeLayout.BELOW, _rsbarController.getEtaButton().getId());
        rl.addView(_dgcTopView, dgViewParams);
        return newId;
    }

    /**
     * Icon button that turns the download grid on and off through downloadGridAction. It sits on
     * the left under the grid panel, and that toggle swaps its image between the download arrow
     * and the cancel image.
     */
    private int addDownloadIconButton(RelativeLayout rl, Context context, int newId) {
        ImageButton button = new ImageButton(context);
        button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadGridAction();
                }
            });

        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setImageResource(R.drawable.download_arrow);
        button.setBackgroundResource(R.drawable.transparent_button_selector_border);
        button.setId(newId ++);
        // Kept so that downloadGridAction can swap its image and so that the search icon and the
        // lat/lon label can be placed relative to its id.
        _downloadIconButton = button;
        int widthInPixels = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        int heightInPixels = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        RelativeLayout.LayoutParams l =
            new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
        int marginInPixels = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        l.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
        l.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        l.addRule(RelativeLayout.BELOW, _dgcTopView.getId());
        rl.addView(button, l);
        return newId;
    }

    /**
     * Search is handled by the activity's track navigator, and this layout only forwards the click
     * to it.
     */
    private void autoSuggestSearchAction() {
        HelloActivity h = (HelloActivity) getContext();
        h._trackNavigator.autoSuggestSearchAction();
    }

    /**
     * Search icon placed directly under the download icon on the left, so the download icon must
     * be added first.
     */
    private int addSearchIconButton(RelativeLayout rl, Context context, int newId) {
        ImageButton button = new ImageButton(context);

        button.setOnClickListener(new OnClickListener() {
                @Override
                    public void onClick(View v) {
                    autoSuggestSearchAction(); 
                }
            });

        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setImageResource(R.drawable.mag_glass_in_circle);
        button.setBackgroundResource(R.drawable.transparent_button_selector);
        button.setPadding(0, 0, 0, 0);
        button.setId(newId ++);
        int widthInPixels = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        int heightInPixels = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        RelativeLayout.LayoutParams l =
            new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
        int marginInPixels = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        l.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
        l.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        l.addRule(RelativeLayout.BELOW, _downloadIconButton.getId());
        rl.addView(button, l);
        return newId;
    }

    /**
     * The crosshair view fills the whole layout and is centred, so its lines cross at the map
     * centre. setUpRouteEditing later switches between short and long lines.
     */
    private int addCrossHairView(RelativeLayout rl, Context context, int newId) {
        _centerCrossHairs = new CrossHairView(context);
        _centerCrossHairs.setId(newId ++);
        RelativeLayout.LayoutParams cosp =
            new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                            LayoutParams.FILL_PARENT);
        cosp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.addView(_centerCrossHairs, cosp);
        return newId;
    }

    /**
     * Needs _mapView and _locFeedbackView to exist already. The rotation listener is registered on
     * the map here, and the compass is placed on the right, under the locating label.
     */
    private int addCompassView(RelativeLayout rl, Context context, int newId) {
        _compassView = new ImageView(context);
        _compassView.setOnClickListener(_compassClickListener);
        _mapView.setMapViewRotatedListener(_mapViewRotatedListener);
        _compassView.setId(newId++);
        _compassView.setImageResource(R.drawable.compass_icon);
        int widthInPixels = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        int heightInPixels = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        RelativeLayout.LayoutParams l =
            new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
        int marginInPixels = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        l.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
        l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        l.addRule(RelativeLayout.BELOW, _locFeedbackView.getId());
        rl.addView(_compassView, l);
        return newId;
    }

    /**
     * Placed above the speed/bearing label on the left and hidden at once. Any feature that draws
     * on the map calls enableClearControl(true), and clearAction hides the button again when it
     * removes everything.
     */
    private int addClearButton(RelativeLayout rl, Context context, int newId) {
        _clearButton = new Button(context);
        _clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearAction();
                }
            });
        _clearButton.setText(ViewUtil.getString(context, R.string.clear));
        _clearButton.setId(newId++);
        RelativeLayout.LayoutParams clp =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        clp.addRule(RelativeLayout.ABOVE, _speedBearingFeedbackView.getId());
        clp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addView(_clearButton, clp);
        enableClearControl(false);
        return newId;
    }

    /**
     * Placed above the clear button on the left and created hidden. showProButtonIfNecesary
     * decides its visibility from the subscription state.
     */
    private int addProButton(RelativeLayout rl, int newId, LayoutInflater li) {
        _proButton = (Button) li.inflate(R.layout.pro_button, null);
        _proButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    proButtonAction();
                }
            });
        _proButton.setId(newId++);
        RelativeLayout.LayoutParams clp =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        int marginInPixels = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        clp.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
        clp.addRule(RelativeLayout.ABOVE, _clearButton.getId());
        clp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addView(_proButton, clp);
        /**
           we'll show the PRO button depending on if the user has been activated or not
        */
        _proButton.setVisibility(View.GONE);
        return newId;
    }

    private void mapLayersButtonAction() {
        HelloActivity h = (HelloActivity) getContext();
        h._trackNavigator.mapLayerSettingsAction();
    }

    /**
     * Map layers icon on the left, above the PRO button, which must therefore already exist. A
     * click opens the layer settings through the activity's track navigator.
     */
    private int addMapLayersButton(RelativeLayout rl, Context context, int newId, 
                                   LayoutInflater li) {
        ImageButton button = new ImageButton(context);
        button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapLayersButtonAction();
                }
            });
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setImageResource(R.drawable.map_layers);
        button.setBackgroundResource(R.drawable.transparent_button_selector_border);
        _mapLayersButton = button;
        button.setId(newId++);
        int widthInPixels = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        int heightInPixels = MGLMapHelper.PointsToPixels(ICON_DIMS_IN_PTS);
        RelativeLayout.LayoutParams l =
            new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
        int marginInPixels = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        l.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
        l.addRule(RelativeLayout.ABOVE, _proButton.getId());
        l.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rl.addView(button, l);
        return newId;
    }

    /**
     * Reads the purchase flag from SubscrDb on every call, so the button follows the current
     * subscription state. postSuccessfulDownload calls this after each download.
     */
    void showProButtonIfNecesary() {
        boolean showProButton = SubscrDb.getInstance().showPurchaseButton();
        if (showProButton)
            _proButton.setVisibility(View.VISIBLE);
        else
            _proButton.setVisibility(View.GONE);
    }

    /**
     * Inflated from the exit_anchor layout, placed above the PRO button on the left, and created
     * hidden. No click listener is attached in this class; the button is exposed through
     * getExitAlarmButton.
     */
    private int addExitAlarmButton(RelativeLayout rl, int newId, LayoutInflater li) {
        _exitAlarmButton = (Button) li.inflate(R.layout.exit_anchor, null);
        _exitAlarmButton.setId(newId++);
        RelativeLayout.LayoutParams clp =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        int marginInPixels = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        clp.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
        clp.addRule(RelativeLayout.ABOVE, _proButton.getId());
        clp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addView(_exitAlarmButton, clp);
        /**
           we'll show the Exit button depending on if the user has anchor alarm running
        */
        _exitAlarmButton.setVisibility(View.GONE);
        return newId;
    }

    Button getExitAlarmButton() {
        return _exitAlarmButton;
    }

    /**
     * The permanent rate-me button passes its click to the activity, which owns the rating flow.
     */
    private void rateMeButtonClick() {
        ActivityWithBuiltInDialogs ad = (ActivityWithBuiltInDialogs) getContext();
        ad.userClickedOnPermanentRatemeButton();
    }
    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and applies it to the
     * rate-me button unchanged.
     */
    void setRateMeButtonVisibility(int visibility /* View.GONE, .. */) {
        _rateMeButton.setVisibility(visibility);
    }
    /**
     * Same 50-point size as My Location, placed directly above it on the right.
     * addMyLocationButton must run first.
     */
    private int addRateMeButton(RelativeLayout rl, Context context, int newId) {
        ImageButton button = new ImageButton(context);
        _rateMeButton = button;
        button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateMeButtonClick();
                }
            });
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setImageResource(R.drawable.rate_me_button);
        button.setBackgroundResource(R.drawable.borderless_button_selector);
        button.setId(newId++);
        button.setPadding(0, 0, 0, 0);
        int widthInPixels = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
        int heightInPixels = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
        RelativeLayout.LayoutParams l =
            new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
        int marginInPixels = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        l.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
        l.addRule(RelativeLayout.ABOVE, _mylocButton.getId());
        l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rl.addView(button, l);
        return newId;
    }
    /**
     * Builds the route status bar under the route editing bar, then ETA and Exit buttons under its
     * left and right edges. All three start GONE and are passed to RouteStatusBarBuilder with
     * setEtaButton and setExitButton. The download grid panel is later aligned under the ETA
     * button.
     */
    private int addRouteAssistanceBar(RelativeLayout rl, Context context, int newId) {
        _rsbarController = new RouteStatusBarBuilder(this);
        View rsbarView = _rsbarController.getView();
        rsbarView.setId(newId ++);
        _rsbarController.setVisibility(View.GONE);
        RelativeLayout.LayoutParams plp =
            new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                            LayoutParams.WRAP_CONTENT);
        plp.addRule(RelativeLayout.BELOW, _routeEditingBar.getId());
        rl.addView(rsbarView, plp);

        /**
           display ETA button below rsbar on the left side
        */
        Button bETA = new Button(context);
        bETA.setId(newId++);
        bETA.setTypeface(Typeface.DEFAULT_BOLD);
        bETA.setVisibility(View.GONE);
        RelativeLayout.LayoutParams b_etap = 
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        b_etap.addRule(RelativeLayout.BELOW, rsbarView.getId());
        b_etap.addRule(RelativeLayout.ALIGN_LEFT, rsbarView.getId());
        rl.addView(bETA, b_etap);
        _rsbarController.setEtaButton(bETA);
        
        /**
           display 'Exit' button below rsbar on the right side
        */
        Button bEXIT = new Button(context);
        bEXIT.setText("Exit");
        bEXIT.setId(newId++);
        bEXIT.setTypeface(Typeface.DEFAULT_BOLD);
        bEXIT.setVisibility(View.GONE);
        bEXIT.setBackgroundColor(0xffd11a2a);
        bEXIT.setTextColor(0xffffffff);
        
        RelativeLayout.LayoutParams b_exitp = 
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        b_exitp.addRule(RelativeLayout.BELOW, rsbarView.getId());
        b_exitp.addRule(RelativeLayout.ALIGN_RIGHT, rsbarView.getId());
        rl.addView(bEXIT, b_exitp);
        _rsbarController.setExitButton(bEXIT);
        
        return newId;
    }

    /**
     * Positive-button handler of the forced offline dialog. It first removes managed dialog 2,
     * swallowing any exception from that call, and then opens the purchase activity or browser.
     */
    static class LaunchBrowserOrInApp  implements DialogInterface.OnClickListener {
        ActivityWithBuiltInDialogs _activity;
        LaunchBrowserOrInApp(ActivityWithBuiltInDialogs activity)
        {
            _activity = activity;
        }
        public void onClick(DialogInterface dialog, int which) {
            try {
                _activity.removeManagedDialog(2);
            } catch (Exception e) {
            }
            MapExpiredHelper.launchActivityOrBrowserForPurchase(_activity);
        }
    }

    /**
     * Recomputes _isForcedOfflineModeOn on every call: the flag is cleared first, so a
     * subscription that now allows network maps turns the mode off again. When network maps are
     * not allowed, it shows dialog 2 with text chosen by disableReason (0 selects the lite-version
     * wording) and returns true. setUpParsedSourceUpdateRegular passes that result on as the flag
     * that forces FILE_ONLY tile fetching.
     */
    boolean giveForcedOfflineModeMessage()
    {
        _isForcedOfflineModeOn = false;
        SubscrDb.AllowNetworkMapResult result = SubscrDb.getInstance().getAllowNetworkMap(null);
        if (result.allowed)
            return false;

        _isForcedOfflineModeOn = true;
        String msg;
        if (result.disableReason == 0)
            msg = "You are using lite version of the app. The app will only use data previously downloaded or cached. To enable network access or new downloads, please upgrade.";
        else
            msg = "The app will only use data previously downloaded or cached. To enable network access or new downloads, please upgrade.";

        ActivityWithBuiltInDialogs activity =
            (ActivityWithBuiltInDialogs) getContext();
        activity.prepareCustomAskDialog("Strict Offline Mode", msg, "Update", "Cancel", new LaunchBrowserOrInApp(activity), null);
        activity.showDialog(2);
        return true;
    }
    boolean getIsForcedOfflineModeOn()
    {
        return _isForcedOfflineModeOn;
    }

    /**
     * My Location button on the right, above the Resume label. A click goes through
     * mylocationButtonClick, which picks the route-assist, auto-follow or one-shot path.
     */
    private int addMyLocationButton(RelativeLayout rl, Context context, int newId) {
        _mylocButton = new ImageButton(context);
        _mylocButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mylocationButtonClick();
                }
            });
        _mylocButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _mylocButton.setImageResource(R.drawable.mylocation);
        _mylocButton.setBackgroundResource(R.drawable.borderless_button_selector);
        _mylocButton.setId(newId++);
        _mylocButton.setPadding(0, 0, 0, 0);
        int widthInPixels = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
        int heightInPixels = MGLMapHelper.PointsToPixels(MY_LOC_DIM_IN_PTS);
        RelativeLayout.LayoutParams l =
            new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
        int marginInPixels = MGLMapHelper.PointsToPixels(MARGIN_IN_PTS);
        l.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
        l.addRule(RelativeLayout.ABOVE, _mylocLabel.getId());
        l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rl.addView(_mylocButton, l);
        return newId;
    }
    /**
       The Resume label is only shown while route assistance, follow location,
       track recording or the anchor alarm is on.
    */
    private void setMyLocLabelVisibility(boolean viaCompass) {
        boolean followLocOn = TrackManager.getFollowLocationOn();
        boolean recordingOn = TrackManager.getRecordingOn();
        boolean routeAssistanceOn = TrackManager.getRouteAssistanceOn();
        boolean anchorAlarmOn = TrackManager.getAnchorAlarmOn();
        if (routeAssistanceOn || followLocOn || recordingOn || anchorAlarmOn) {
            // When triggered from the compass, the label can only be turned on, and only while
            // course-up is enabled; it is never hidden on this path. Otherwise the label follows
            // the map's interacting flag.
            if (viaCompass) {
                boolean courseUpDisabled = TrackStorePreferences.getInstance().getCourseUpDisabled();
                if (!courseUpDisabled)
                    _mylocLabel.setVisibility(View.VISIBLE);
            } else {
                if (_mapView.getInteractingWithMap())
                    _mylocLabel.setVisibility(View.VISIBLE);
                else
                    _mylocLabel.setVisibility(View.GONE);
            }
        } else {
            _mylocLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void interactingWithMap(boolean interacting, boolean fromCompass) {
        // Ending an interaction always hides Resume. Starting one defers to
        // setMyLocLabelVisibility, which also requires one of the tracking modes to be on.
        if (!interacting) {
            _mylocLabel.setVisibility(View.GONE);
        } else {
            setMyLocLabelVisibility(fromCompass);
        }
    }
    
    void setCurrentLocation(GridPosition pos, boolean animate, boolean followLocationTemporarily,
                            float gpsBearing) {
        // The manager is created on the first fix. followLocationTemporarily is false for one-shot
        // My Location and true for auto-follow updates.
        if (_mylocManager == null) 
            _mylocManager = new MyLocationOverlayManager(this);
        _mylocManager.setCurrentLocation(pos, animate, followLocationTemporarily, gpsBearing);
    }
    void clearMyLocationAction() {
        // Cancels any request still running, hides the locating label and releases the in-progress
        // guard. It then removes the location marker if a manager was ever created.
        if (_locationGetter != null) {
            _locationGetter.cancel();
            _locFeedbackView.setVisibility(View.GONE);
            _locationGetter = null;
        }
        if (_mylocManager != null)
            _mylocManager.clearMyLocation();
    }

    public void updateWindDirection(double windDirection) {
        if (_mylocManager != null)
            _mylocManager.updateWindDirection(windDirection);
    }

    /**
       call back from GetCurrentLocation
    */
    public void updateLocation(final Location loc, final String errMsg) {
        // The result may arrive off the UI thread, so all view work is posted with runOnUiThread.
        // A fix is shown with animation and a bearing of 0, and counts as a MY_LOCATION rating
        // event. A null location shows info dialog 1 with errMsg appended. Both outcomes hide the
        // locating label and reset _locationGetter, so the next press can start a new request.
        final Context c = getContext();
        final ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) c;
        activity.runOnUiThread(new Runnable() { public void run() {
            if (loc != null) {
                WGS84Position pos = new WGS84Position(loc.getLatitude(), loc.getLongitude());
                setCurrentLocation(pos, true, false, 0f);
                activity.significantEventForRating(FeatureFlag.MY_LOCATION, false);
            } else {
                String fullErrMsg = "MyLocation Failed: " +errMsg;
                ActivityWithBuiltInDialogs an = (ActivityWithBuiltInDialogs) getContext();
                an.prepareInfoDialog("GPS Error.", fullErrMsg, null);
                an.showDialog(1);
            }
            _locFeedbackView.setVisibility(View.GONE);
            _locationGetter = null;
        }});
    }

    /**
     * Continuous tracker updates. isLatest is not read here; every update is posted to the UI
     * thread and applied through updateLocationForAutoFollow.
     */
    public void locationUpdated(final LocationWrapper lw, boolean isLatest) {
        Context c = getContext();
        final Activity activity = (Activity) c;
        activity.runOnUiThread(new Runnable() { public void run() {
                updateLocationForAutoFollow(lw); 
            }});
    }

    void setCurrentLocationWithAutoRotation(double latitude,
                                            double longitude,
                                            double speed,
                                            boolean tilt,
                                            boolean animated,
                                            float  gpsBearing) {
        // A NaN heading becomes 0 so that the speed label and the marker always get a number. With
        // 0, the rotation branch below is skipped.
        if (Float.isNaN(gpsBearing))
            gpsBearing = 0f;
        setSpeedFeedbackView(speed, gpsBearing, true, latitude, longitude);
        // The map turns course-up only when the heading is positive, tilt is requested and
        // course-up is not disabled in preferences. Example: a heading of 90 sets the map
        // direction to -90 so the course points up, while a heading of 0 leaves the current
        // direction unchanged.
        if (gpsBearing > 0 && tilt && 
            !TrackStorePreferences.getInstance().getCourseUpDisabled()) {
            /**
               rotate in the direction opposite to gpsBearing
            */
            _mapView.setDirection(-gpsBearing, false /*no animation */);
        }
        GridPosition pos = new WGS84Position(latitude, longitude);
        setCurrentLocation(pos, animated, true /* followlocation */, gpsBearing);
    }
    /**
     * The interacting flag controls both rotation and animation: while the user is moving the map,
     * fixes move the marker but do not turn or animate the map. A null wrapper is ignored. Speed
     * is passed in the unit Location.getSpeed returns, metres per second, and setSpeedFeedbackView
     * converts it through preferences.
     */
    public void updateLocationForAutoFollow(LocationWrapper lw) {
        if (lw != null) {
            Location loc = lw.location;
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            double speed = loc.getSpeed();
            boolean notInteracting = !_mapView.getInteractingWithMap();
            setCurrentLocationWithAutoRotation(latitude, longitude, speed,
                                               notInteracting /* tilt */,
                                               notInteracting, // animated,
                                               lw.heading);
        }
    }
    /**
     * Last step of the one-shot My Location path. It shows LOCATING..., starts GetCurrentLocation
     * with this layout as the receiver, and shows the clear button so clearAction can cancel the
     * request.
     */
    private void mylocationActionRegularBody() {
        if (_locationGetter != null)   // ignore if in the middle of something
            return;
        _locFeedbackView.setVisibility(View.VISIBLE);
        _locFeedbackView.setText(LOCATING_STRING);
        _locationGetter = new GetCurrentLocation(this, getContext());
        _locationGetter.execute();
        enableClearControl(true);
    }
    private void mylocationActionRegular() {
        // Only the permission request starts here. Locating itself begins later in
        // mylocationActionRegularBody, which is reached through
        // mylocationActionRegularWithMapExpiryCheck and then mapExpiryCheckResults.
        final HelloActivity getC = (HelloActivity) getContext();
        /**
           Location permissions are requested first; the activity
           continues the operation afterwards.
        */
        getC.startOperAfterRequestingPerms(HelloActivity.GPS_FOR_MY_LOCATION_REGULAR, null);
    }
    /**
      Runs MyLocation after checking that the map has not expired.
    */
    public void mylocationActionRegularWithMapExpiryCheck() {
        // Uses the same in-progress guard as the body, so a second press during a running request
        // does not start another expiry check.
        if (_locationGetter != null)   // ignore if in the middle of something
            return;
        
        // The tag comes back unchanged in mapExpiryCheckResults and identifies this operation
        // there.
        Integer tag = new Integer(MY_LOCATION_OPER_ID);
        MapExpiredHelper meh = new MapExpiredHelper((ActivityWithBuiltInDialogs)getContext(),
                                                    tag, this);
        meh.execute();
    }
    private void mylocationActionInRouteAssistanceMode() {
        
        // Clears interaction, lets the route status bar react, and then recentres as in
        // auto-follow mode, which clears the flag again and applies the last fix.
        _mapView.setInteractingWithMap(false);

        _rsbarController.mylocationActionInRouteAssistanceMode();
        
        mylocationActionInAutoFollowMode();
    }

    private void mylocationActionInAutoFollowMode() {
        // Clearing the interacting flag turns animation and course-up rotation back on for the
        // following updates. The last known fix is applied at once, so the map jumps back without
        // waiting. With no known fix, nothing moves until the next update arrives.
        _mapView.setInteractingWithMap(false);
        LocationWrapper lw = TrackManager.getLastKnownLocationWrapper();
        if (lw != null) {
            updateLocationForAutoFollow(lw);
        }
    }

    /**
 
       1. Recording a track
       2. Follow my location
       3. Route assistance
       4. Anchor alarm.

       If none of these are on, simple MyLocation.  Otherwise, it is
       an auto follow loop with optional actions for each iteration.
    */
    private void mylocationButtonClick() {
        // Route assistance is checked first, so it wins when several modes are on at once. Follow,
        // recording and anchor alarm all share the auto-follow path.
        if (TrackManager.getRouteAssistanceOn()) {
            mylocationActionInRouteAssistanceMode();
        } else if (TrackManager.getFollowLocationOn() ||
                   TrackManager.getRecordingOn() ||
                   TrackManager.getAnchorAlarmOn()) {
            mylocationActionInAutoFollowMode();
        } else {
            // regular operation
            mylocationActionRegular();
        }
    }
    public void mylocationAction() {
        mylocationButtonClick();
    }
    public void mapExpiryCheckResults(boolean bExpired, boolean callSucceeded, Object tag) {
        // Continues only when the check call succeeded and the tag is MY_LOCATION_OPER_ID.
        // bExpired is not read here, and any other tag value is ignored.
        if (callSucceeded && tag != null
            && (((Integer) tag).intValue() == MY_LOCATION_OPER_ID)) {
            mylocationActionRegularBody();
        }
    }
    private int addMyLocationLabel(LayoutInflater li, RelativeLayout rl, int newId) {
        // Inflated with the speed/bearing layout and given the text Resume. It sits on the right
        // above the zoom controls and stays hidden until setMyLocLabelVisibility shows it.
        _mylocLabel = (TextView) li.inflate(R.layout.speed_bearing_feedback, null);
        _mylocLabel.setId(newId++);
        _mylocLabel.setVisibility(View.GONE);
        _mylocLabel.setText("Resume");
        RelativeLayout.LayoutParams clp =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        clp.addRule(RelativeLayout.ABOVE, _zoomControls.getId());
        clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(_mylocLabel, clp);
        return newId;
    }

    private int addCordinatesLabel(LayoutInflater li, RelativeLayout rl, int newId) {
        // Locating label on the right, below the grid panel. It shows LOCATING... during a
        // one-shot request and is hidden again when that request finishes or is cleared.
        _locFeedbackView = (TextView) li.inflate(R.layout.map_locating, null);
        _locFeedbackView.setId(newId++);
        _locFeedbackView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams clp =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clp.addRule(RelativeLayout.BELOW, _dgcTopView.getId());
        rl.addView(_locFeedbackView, clp);
        return newId;
    }

    private int addDistBearingTextView(LayoutInflater li, RelativeLayout rl, int newId) {
        /* This is a dummy view just for position, occupying size 0.
           Views at the top of the map are aligned below it.
        */
        RelativeLayout.LayoutParams dbtvp =
            new RelativeLayout.LayoutParams(0,
                                            0);
        dbtvp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        dbtvp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        _dummyDistView = (TextView) li.inflate(R.layout.dist_bearing, null);
        _dummyDistView.setId(newId++);
        rl.addView(_dummyDistView, dbtvp);
        return newId;
    }

    private int addSpeedBearingFeedbackView(LayoutInflater li, RelativeLayout rl, int newId) {
        // Speed and bearing label on the left, above the zoom controls. It is hidden until
        // setSpeedFeedbackView is called with show true.
        TextView tv = (TextView) li.inflate(R.layout.speed_bearing_feedback, null);
        _speedBearingFeedbackView = tv;
        tv.setId(newId++);
        tv.setVisibility(View.GONE);
        RelativeLayout.LayoutParams sbfp =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        sbfp.addRule(RelativeLayout.ABOVE, _zoomControls.getId());
        sbfp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addView(_speedBearingFeedbackView, sbfp);
        return newId;
    }

    MapViewLayout(Context context, String mapKey) 
    {
        super(context);

        // The Mapbox library singleton is initialised before any MapView is constructed, as the
        // SDK requires.
        Mapbox.getInstance(context, "YOUR_MAPBOX_ACCESS_TOKEN");
        
        _mapKey = mapKey;
        MGLMapHelper.disableTidesIfDbMissing();
        AppType.doBlcSqliteFlowAnalysis();
        _mapView = new MapView(context);
        // The new MapView is handed to MGLMapHelper before any source or style setup, since later
        // helper calls such as syncHDLUnits are given this same view.
        MGLMapHelper.setCurrentMapView(_mapView);

        _mapView.setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN");
        // Fonts, the file directory and the tide database URL are set before the listeners and
        // before any style. The style itself is applied later, on the first OnActivityResume.
        setUpMbglCoreForNauticalStyle(_mapView);

        _mapView.setMapViewInteractingListener(this);
        _mapView.setMapViewUpdatedListener(this);
        _mapView.setMapViewSingleTapListener(this);
        _mapView.setMapViewLongTouchListener(this);
        
        // Ids start at 1 and are passed through every add helper, each returning the next free
        // value. RelativeLayout rules point at these ids, so every view must be added after the
        // views it is placed against. Reordering the calls below ends in a NullPointerException
        // when a helper reads a sibling that does not exist yet.
        int newId = 1;
        _mapView.setId(newId++);
        RelativeLayout.LayoutParams mapParams =
            new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                            LayoutParams.FILL_PARENT);
        addView(_mapView, mapParams);

        /**
           add things on top.
        */
        LayoutInflater li =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        /**
           dummyV is so we can align views relative to this one.
        */
        View dummyV = new View(context);
        // Zero-size anchor at the bottom centre. The zoom controls sit above it, and the bottom
        // stacks hang off the zoom controls.
        RelativeLayout.LayoutParams dummyP =
            new RelativeLayout.LayoutParams(0, 0);
        dummyP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dummyP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        dummyV.setId(newId++);
        addView(dummyV, dummyP);
        
        RelativeLayout.LayoutParams zcParams =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        zcParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        zcParams.addRule(RelativeLayout.ABOVE, dummyV.getId());
        _zoomControls = new ZoomControls(context);
        _zoomControls.setId(newId++);
        // The initial visibility of the zoom controls comes from preferences.
        // setZoomControlsVisibility can change it later.
        boolean showZoomControls = TrackStorePreferences.getInstance().getZoomControls();
        setZoomControlsVisibility(showZoomControls);
        _zoomControls.setOnZoomInClickListener(new ZoomControlListener(true, this));
        _zoomControls.setOnZoomOutClickListener(new ZoomControlListener(false, this));
        addView(_zoomControls, zcParams);
        
        // The left stack is built upward: speed label, clear, PRO, then map layers and exit alarm,
        // each aligned above a view added before it.
        newId = addSpeedBearingFeedbackView(li, this, newId);
        newId = addClearButton(this, context, newId);

        /**
           add PRO button above clear
        */
        newId  = addProButton(this, newId, li);

        /***
            add map layers button above PRO button
            _mapLayersButton is initialized.
        */
        newId = addMapLayersButton(this, context, newId, li);

        /**
           add exit alarm button above PRO
        */
        newId = addExitAlarmButton(this, newId, li);
        // The right stack is built upward: Resume above the zoom controls, My Location above
        // Resume, rate-me above My Location.
        newId = addMyLocationLabel(li, this, newId);
        newId = addMyLocationButton(this, context, newId);
        newId = addRateMeButton(this, context, newId);

        newId  = addDistBearingTextView(li, this, newId);

        newId = addViewToHoldDynamicallyAddedViews(this, context, newId);

        // POI iterator controls, centred below the dynamic holder and hidden until
        // showPoiIterControls. The same controller is later shared with each
        // PoiIteratorOverlayViewController.
        _poiIterController = new BidirIterController(context);
        _poiIterView = _poiIterController.getBidirControls();
        RelativeLayout.LayoutParams plp =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        plp.addRule(RelativeLayout.BELOW, _dynamicViewHolder.getId());
        plp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        _poiIterController.setVisibility(View.GONE);
        addView(_poiIterView, plp);

        // Added without placement rules. Its position comes from the route editing controller,
        // which onLayout calls on every layout pass.
        _newRtPtButton = new Button(context);
        _newRtPtButton.setText("<== New point");
        _newRtPtButton.setTypeface(Typeface.DEFAULT_BOLD);
        _newRtPtButton.setId(newId ++);
        _newRtPtButton.setBackgroundResource(R.drawable.route_newpt_delpt_selector);
        RelativeLayout.LayoutParams b_np_lp =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
        addView(_newRtPtButton, b_np_lp);
        _newRtPtButton.setVisibility(View.GONE);

        // The visibility of the delete button is not set here. It is handed to
        // RouteCreationController together with the new-point button.
        final Button b_deletePt = new Button(context);
        b_deletePt.setText("Delete Last");
        b_deletePt.setTypeface(Typeface.DEFAULT_BOLD);
        b_deletePt.setId(newId++);

        _routeEditingController = new RouteCreationController((ActivityWithBuiltInDialogs)context,
                                                              this, _newRtPtButton, b_deletePt);
        _routeEditingBar = _routeEditingController.getTopView();
        /**
           Set visibility from the beginning.
        */
        _routeEditingBar.setVisibility(View.GONE);
        _routeEditingBar.setId(newId++);
        RelativeLayout.LayoutParams plp2 =
            new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                            LayoutParams.WRAP_CONTENT);
        plp2.addRule(RelativeLayout.BELOW, _poiIterView.getId());
        plp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(_routeEditingBar, plp2);

        // Point-moving controls, centred under the route editing bar and hidden until the editing
        // controller uses them.
        View moveRouteButtonsView = _routeEditingController.getMovePointView();
        moveRouteButtonsView.setVisibility(View.GONE);
        moveRouteButtonsView.setId(newId++);
        RelativeLayout.LayoutParams b_lp =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        b_lp.addRule(RelativeLayout.BELOW, _routeEditingBar.getId());
        b_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(moveRouteButtonsView, b_lp);

        RelativeLayout.LayoutParams b2_lp =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        b2_lp.addRule(RelativeLayout.BELOW, _routeEditingBar.getId());
        b2_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(b_deletePt, b2_lp);

        // The route assistance bar is placed under the route editing bar, and the grid panel under
        // its ETA button, so these three calls must stay in this order.
        newId  = addRouteAssistanceBar(this, context, newId);

        newId  = addDownloadGridControllerGridControls(li, this, newId);

        newId  = addDownloadIconButton(this, context, newId);
        newId  = addSearchIconButton(this, context, newId);

        // Lat/lon label next to the download icon, under the grid panel. It is hidden here and
        // exposed through getLatLonView.
        _latLonLayerView = (TextView) li.inflate(R.layout.lat_lon_layer, null);
        _latLonLayerView.setId(newId++);
        _latLonLayerView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams ltlnp =
            new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT);
        ltlnp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ltlnp.addRule(RelativeLayout.RIGHT_OF, _downloadIconButton.getId());
        ltlnp.addRule(RelativeLayout.BELOW, _dgcTopView.getId());
        addView(_latLonLayerView, ltlnp);
        
        newId  = addCordinatesLabel(li, this, newId);

        newId  = addCompassView(this, context, newId);
        
        newId  = addCrossHairView(this, context, newId);
        
        // Registered for overlay callbacks with null layout params, so it is not attached as a
        // child view.
        ObjectsNearbyController onc = new ObjectsNearbyController(this);
        addOverlayViewController(onc, null /* do not addview */);
        _onc = onc;
    }

    /**
       onPause needs to be called back from the activity method.
    */
    void OnActivityPause() {
        // The MapView is paused before its camera is read and saved, and the nearby-objects
        // controller is told last.
        _mapView.onPause();
        savePersistentMapState();
        if (_onc != null)
            _onc.OnActivityPause();
    }
    void OnActivityResume() {
        // Restores the camera on every resume. The style is applied only on the first resume.
        restorePersistentMapState();
    }
    public boolean handleEscape()
    {
        /* Nothing to do at this level. */
        return false;
    }

    /**
     * Static listener that holds the layout it controls. Each zoom button gets its own instance
     * bound to a direction, and each click moves exactly one level without animation.
     */
    private static class ZoomControlListener implements View.OnClickListener
    {
        boolean _zoomin;
        MapViewLayout _mlv;
        public ZoomControlListener(boolean zoomin, MapViewLayout mlv)
        {
            _zoomin = zoomin;
            _mlv = mlv;
        }
        public void onClick(View v)
        {
            if (_zoomin)
                _mlv.zoomIn(false /* animate */);
            else
                _mlv.zoomOut(false /* animate */);
        }
    }
    public void setZoomControlsVisibility(boolean visible)
    {
        if (visible) {
            _zoomControls.setVisibility(View.VISIBLE);
        } else {
            _zoomControls.setVisibility(View.GONE);
        }
    }

    /**
       Rotate the compass view; hide it when the map points north.
    */
    private void rotateImageView(ImageView v, float angle) {
        // INVISIBLE, not GONE, so the compass keeps its place in the layout. Example: a bearing of
        // 0.005 hides it, while -12.5 shows it rotated by -12.5 degrees.
        if (Math.abs(angle) <= .01) {
            v.setVisibility(View.INVISIBLE);
            return;
        }
        v.setVisibility(View.VISIBLE);
        v.setRotation(angle);
    }

    public void addTrackStoreEntryToAnimate(TrackStore.TrackStoreEntry entry)
    {
        // The controller is created on the first entry, and entries build up in it until
        // startAnimation.
        if (_playTrackController == null)
            _playTrackController = new PlayAnimationOverlayViewController(this);
        _playTrackController.addTrackStoreEntryToAnimate(entry);
    }
    public void startAnimation()
    {
        // Does nothing unless entries were added first. Starting also shows the clear button,
        // whose clearAction stops playback through clearPlayTracks.
        if (_playTrackController != null) {
            _playTrackController.startAnimation();
            enableClearControl(true);
        }
    }
    void clearPlayTracks()
    {
        // The controller is dropped after it clears, so the next addTrackStoreEntryToAnimate
        // starts a fresh one.
        if (_playTrackController != null) {
            _playTrackController.clearAction();
            _playTrackController = null;
        }
    }

    public void addOverlayLayer(OverlayLayer ol) {}
    public boolean containsOverlayLayer(OverlayLayer ol) {
        return false;
    }
    public void removeOverlayLayer(OverlayLayer ol) {}

    public void redrawLayer(OverlayLayer ol) {}

    boolean shouldShowOpacityControl(String tileType)
    {
        return false;
    }
    private SeekBar getOpacityControl(Context c, String tileType) {
        return _opacityControl;
    }

    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(SeekBar s) {}
    public void onStopTrackingTouch(SeekBar s) {}
    void setStationList(Vector stations)
    {
        // Only the first list takes effect: while an overlay exists, later calls are ignored,
        // including their stations argument. clearStationOverlay must run before another list can
        // be shown.
        if (_stationOverlay == null) {
            HelloActivity h = (HelloActivity) getContext();
            _stationOverlay = new StationEntryOverlayManager(h._trackNavigator,
                                                             stations);
            _stationOverlay.addUIElementsToMap();
            enableClearControl(true);
        }
    }
    private void clearStationOverlay()
    {
        // Besides removing the markers, this empties the shared StationsToShowOnMap list so the
        // stations are not shown again from it.
        if (_stationOverlay != null) {
            _stationOverlay.removeUIElementsFromMap();
            _stationOverlay = null;
            StationsToShowOnMap.getInstance().setStationV(null);
        }
    }

    /**
     * Packs one search outcome into a Runnable that can be posted to run later. When run, it
     * forwards the outcome to PostSearchResultOperator on this layout.
     */
    private class PostSearchResult implements Runnable {
        private boolean _err;
        private String _errMsg;
        private PoiCollection _results;
        public PostSearchResult(boolean err, String errMsg, PoiCollection results) {
            _err = err;
            _errMsg = errMsg;
            _results = results;
        }
        public void run()
        {
            MapViewLayout.this.PostSearchResultOperator(_err, _errMsg, _results);
        }
    }

     public void searchResults(boolean error, String errMsg,
                              PoiCollection results) {
    }
    private void PostSearchResultOperator(boolean error, String errMsg,
                                          PoiCollection results) {
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The route editing controller is told first so it can place the new-point button, which
        // has no layout rules. The overlay controllers are then notified from newest to oldest.
        super.onLayout(changed, l, t, r, b);
        _routeEditingController.onLayoutNewRouteButton(changed, l, t, r, b);

        /* Notify any other children that onLayout has been called, and give them a chance to readjust */
        Vector ovcs = getOverlayViewControllers();
        int nOverlays = (ovcs != null) ? ovcs.size() : 0;
        boolean hasOverlays = nOverlays > 0;
        if (hasOverlays) {
            for (int i = nOverlays - 1; i >= 0; i --) {
                OverlayViewController ovc = (OverlayViewController) ovcs.elementAt(i);
                ovc.reposition_children(changed, l, t, r, b);
            }
        }
    }

    public void mapViewUpdated()
    {
        /* Notify the overlay controllers that the map view was updated */
        Vector ovcs = getOverlayViewControllers();
        int nOverlays = (ovcs != null) ? ovcs.size() : 0;
        boolean hasOverlays = nOverlays > 0;
        if (hasOverlays) {
            for (int i = nOverlays - 1; i >= 0; i --) {
                OverlayViewController ovc = (OverlayViewController) ovcs.elementAt(i);
                ovc.mapViewUpdated();
            }
        }
    }
    /**
       Notification callback for MapViewStyleUpdate changes.
    */
    public void mapViewStyleCallback(int changeType)
    {
        // changeType is passed on unchanged to each registered controller, newest first.
        Vector ovcs = getOverlayViewControllers();
        int nOverlays = (ovcs != null) ? ovcs.size() : 0;
        boolean hasOverlays = nOverlays > 0;
        if (hasOverlays) {
            for (int i = nOverlays - 1; i >= 0; i --) {
                OverlayViewController ovc = (OverlayViewController) ovcs.elementAt(i);
                ovc.mapViewStyleCallback(changeType);
            }
        }
    }

    /*
      Notification of single tap event over the map.
    */
    public boolean handleSingleTap(float x, float y)  {
        // The newest controller gets the tap first, and the first one that returns true ends the
        // loop, so older controllers never see a consumed tap. The method returns false when no
        // controller consumed it, including when none are registered.
        Vector ovcs = getOverlayViewControllers();
        int nOverlays = (ovcs != null) ? ovcs.size() : 0;
        boolean hasOverlays = nOverlays > 0;
        if (hasOverlays) {
            for (int i = nOverlays - 1; i >= 0; i --) {
            OverlayViewController ovc = (OverlayViewController) ovcs.elementAt(i);
            if (ovc.handleSingleTap(x, y))
                return true;
            }
        }
        return false;
    }

    /*
      Notification of long touch event over the map.
    */
    public boolean handleLongTouch(float x, float y)  {
        // Same first-consumer-wins order as single taps, applied to long touches.
        Vector ovcs = getOverlayViewControllers();
        int nOverlays = (ovcs != null) ? ovcs.size() : 0;
        boolean hasOverlays = nOverlays > 0;
        if (hasOverlays) {
            for (int i = nOverlays - 1; i >= 0; i --) {
            OverlayViewController ovc = (OverlayViewController) ovcs.elementAt(i);
            if (ovc.handleLongTouch(x, y))
                return true;
            }
        }
        return false;
    }

    void addEdgeUniqueTrackArray(Vector evts)
    {
        // The manager is created on the first array, and later arrays are added to the same
        // manager until clearViewTracks releases it.
        if (_eutoverlayManager == null)
            _eutoverlayManager = new EdgeUniqueTrackOverlayManager(this);
        enableClearControl(true);
        _eutoverlayManager.addEdgeUniqueTrackArray(evts);
    }
    
    private void clearViewTracks() {
        // deallocObject runs before the reference is dropped, so the next addEdgeUniqueTrackArray
        // builds a new manager.
        if (_eutoverlayManager != null) {
            _eutoverlayManager.deallocObject();
            _eutoverlayManager = null;
        }
    }

    public void moveMapToLonLat(double lon, double lat) {
            // The parameters are longitude first, while LatLng takes latitude first, so the two
            // are swapped here.
            LatLng latLng = new LatLng(lat, lon);
            _mapView.setCenterCoordinate(latLng);
    }
     void moveMapTo(CanvasPoint centerPoint, int zoom) {
        // The canvas point is read at the given zoom to get a position. Only the centre moves; the
        // map's zoom level is not changed to that zoom.
        WGS84Position pos = ProjectionUtil.toGridPosition(centerPoint, zoom);
        LatLng latLng = new LatLng(pos.latitude, pos.longitude);
        _mapView.setCenterCoordinate(latLng);
    }
    
    void zoomIn(boolean animated) {
        // Any running camera transition is cancelled before the current level is read. The level
        // then moves by exactly one and keeps its fraction, so 12.4 becomes 13.4.
        _mapView.cancelTransitions();
        double zoom = _mapView.getZoomLevel();
        zoom ++;
        _mapView.setZoomLevel(zoom, animated);
    }
    void zoomOut(boolean animated) {
        _mapView.cancelTransitions();
        double zoom = _mapView.getZoomLevel();
        zoom --;
        _mapView.setZoomLevel(zoom, animated);
    }

    /* Safe to call from any thread; off the UI thread the change is posted to it. */
    void enableClearControl(boolean enabled) {
        enableClearControlInternal(enabled); 
    }
    
    private void enableClearControlInternal(boolean enabled) {
        // Off the main thread, the request is posted with runOnUiThread and this method runs again
        // there, this time reaching the visibility branch. This needs the context to be an
        // Activity.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            postEnableClearControl(enabled);
            return;
        }
        if (enabled) 
            _clearButton.setVisibility(View.VISIBLE); 
        else 
            _clearButton.setVisibility(View.GONE); 
    }
    /**
     * Carries the requested state across the thread hop so the UI-thread run applies the same
     * value.
     */
    private class EnableClearRunnable implements Runnable {
        public EnableClearRunnable(boolean enabled) {
            _enabled = enabled;
        }
        public void run() {
            enableClearControlInternal(_enabled);
        }
        private boolean _enabled;
    }
    private void postEnableClearControl(boolean enabled) {
        Activity currAct = (Activity) getContext();
        EnableClearRunnable ecr = new EnableClearRunnable(enabled);
        currAct.runOnUiThread(ecr);
    }
    
    private void proButtonAction() {
        // Opens the same purchase activity or browser flow as the forced offline dialog's Update
        // button.
        MapExpiredHelper.launchActivityOrBrowserForPurchase((Activity) getContext());
    }

    private void clearAutoSuggestSearchResults(){
        HelloActivity h = (HelloActivity) getContext();
        h._trackNavigator.removeAutoSuggestResultsFromMap();
    }
    void clearFlatPOIsAction() {
        // Removes the POI markers and drops the controller, so showFlatPOIsAction always starts
        // from an empty state.
        if (_flatPoiListIterController != null) {
            _flatPoiListIterController.removeUIElementsFromMap();
            _flatPoiListIterController = null;
        }
    }
     public void clearAction() {
        /* remove everything shown on top of the map */
        clearMyLocationAction();
        clearViewTracks();
        clearFlatPOIsAction();
        clearStationOverlay();
        clearPlayTracks();
        clearAutoSuggestSearchResults();
        
        enableClearControl(false);
    }

    void prepareForMap(String keyStr) {
    }
    void postSuccessfulDownload() {
        // When the grid is on, downloadGridAction toggles it off and removes the grid overlay. The
        // PRO button and the regular style are then refreshed, and the style refresh resyncs the
        // downloaded DSNs.
        if (isDownloadGridEnabled())
            downloadGridAction();
        showProButtonIfNecesary();
        setStyleRegular();
    }

    boolean giveMessageIfNotConnectedToNetwork() {
        ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs) getContext();
        // Returns true after showing info dialog 1 when there is no network connection. Callers
        // then stop, as downloadGridAction does.
        if (!NetworkUtil.connectedToNetwork(context)) {
            context.prepareInfoDialog("Network Connectivity Issue", "It looks like device is not connected to a Wifi / Data network. Please make sure that the device has internet connectivity and retry.", null);
            context.showDialog(1);
            return true;
        }
        return false;
    }

    void downloadGridAction()
    {
        // _dgc is the on/off state of the grid. Turning it on checks connectivity first and
        // returns unchanged when offline; turning it off always goes ahead. Turning it on also
        // refreshes the rating parameters.
        if (_dgc == null) {
            if (giveMessageIfNotConnectedToNetwork())
                return;
            _dgc = new DownloadGridController(this, _dgcTopView, _dgcDownloadButton, _dgcInfoLabel);
            _dgc.addToMap();
            _downloadIconButton.setImageResource(R.drawable.cancelmode);

            {
                Activity current = (Activity) getContext();
                RatingParamsDb.getInstance(current).refreshParams(current);
            }

        } else {
            _dgc.removeFromMap();
            _dgc = null;
            _downloadIconButton.setImageResource(R.drawable.download_arrow);
        }
    }

    boolean isDownloadGridEnabled()
    {
        return (_dgc != null);
    }
    void downloadUsingGrid()
    {
        downloadGridAction();
    }

    public void searchPoisAction() {
    }

    private void endDistBearingAction() {
    }

    private void searchPoi(String query) {
    }

    public GridPosition getLatLonFromPixel(int x, int y) {
        // The MapView's mercator coordinates are rounded to whole canvas pixels at the reported
        // zoom before projecting back. For example, x = 1023.6 becomes 1024, so results snap to
        // the pixel grid at that zoom.
        DoubleCoordAndInt mercatorValue = _mapView.pixelToMercator(x, y);
        int ix = (int) Math.round(mercatorValue.x);
        int iy = (int) Math.round(mercatorValue.y);
        int zoom = mercatorValue.z;
        
        CanvasPoint cp = new CanvasPoint(ix, iy);
        return ProjectionUtil.toGridPosition(cp, zoom);
    }
    private void showRelevantIterControls() {
    }

    public TextView getLatLonView() {
        return _latLonLayerView;
    }

    private static void setUpMbglCoreForNauticalStyle(MapView mapView) {
        // Static setup applied once in the constructor: nautical fonts, the directory for MGL map
        // files, and the tide database file URL from preferences.
        mapView.setUpNauticalFonts();
        TrackStorePreferences tsp = TrackStorePreferences.getInstance();
        String topDirForMGLFiles = tsp.getTopDirForMGLMapFiles();
        mapView.setTopDirForFiles(topDirForMGLFiles);

        String blcWeatherFile = tsp.getBlcWeatherSqliteDbFileUrl();
        mapView.setTideDbFileUrl(blcWeatherFile);
        RestUrls.getInstance().getGridTileJsonUrl();
    }
    public static String[] getContourSoundingLayers() {
        // Returns the same static array that setUpParsedSourceUpdateBaseMap uses to remove depth
        // layers, so both always name the same layers.
        return s_contourSoundingLayers;
    }

    // layers removed from the style when depths are not shown.
    static final private String[] s_contourSoundingLayers = {
        "contour_style",
        "contour_label_deep",
        "contour_label_shallow",
        "sounding_label_deep",
        "sounding_label_shallow"
    };

    private static final boolean SEARCH_ICON_SUPPORTED = true;
    private static final boolean MAP_LAYERS_SUPPORTED = true;
    private static boolean isOfflineBaseMapSourcekey(String baseMapSourceKey) {
        // Both null and the literal key basemap mean the built-in vector base map. Any other key
        // names a foreign base map.
        if (baseMapSourceKey == null)
            return true;
        if (baseMapSourceKey.equals("basemap")) {
            return true;
        } else
            return false;
    }
    private void setUpMarineSource(String id, String localKey,
                                   boolean disable,
                                   String remoteUrl, String fileUrl,
                                   boolean giveForcedOfflineModeMessage,
                                   String rangeToExclude,
                                   String rangeToExcludePrefix) {
		
        // The preference maps 0 to HYBRID, 1 to FILE_ONLY and 2 to NETWORK_ONLY. Any other value
        // keeps the HYBRID default.
        int tileMode = MapView.TILE_FETCH_MODE_HYBRID;
        int mapNetworkMode = TrackStorePreferences.getInstance().getMapNetworkMode();
        switch (mapNetworkMode) {
        case 0:
            tileMode = MapView.TILE_FETCH_MODE_HYBRID;
            break;
        case 1:
            tileMode = MapView.TILE_FETCH_MODE_FILE_ONLY;
            break;
        case 2:
            tileMode = MapView.TILE_FETCH_MODE_NETWORK_ONLY;
            break;
        default:
            /*
              Default is HYBRID.
             */
        }

        /* when forcibly offline mode is on, we don't care to honor user's
           mode and FILE_ONLY is appropriate.
        */
        if (giveForcedOfflineModeMessage) {
            tileMode = MapView.TILE_FETCH_MODE_FILE_ONLY;
        }
        // The source is only staged in the MapView's temporary update. Nothing takes effect until
        // commitTmpParsedSourceUpdate.
        _mapView.addToTmpParsedSourceUpdate(id, localKey,
                                            remoteUrl, disable, tileMode, fileUrl,
                                            rangeToExclude, null /* filenameRoot */,
                                            rangeToExcludePrefix);

    }

    void addMarineListTxtArgs(String tileType, String keyStr,
                              String regularTileJsonUrl) {
        // Any previous triple is replaced, not added to, so the Vector always holds three strings
        // in fixed slots: 0 tile type, 1 key, 2 TileJSON URL. The new values take effect only at
        // the next style setup.
        if (_argsFromMapList == null) {
            _argsFromMapList = new Vector();
        }
        _argsFromMapList.removeAllElements();
        _argsFromMapList.addElement(tileType);
        _argsFromMapList.addElement(keyStr);
        _argsFromMapList.addElement(regularTileJsonUrl);
        /**
           Regular tile mapping. Fly back to the center coordinate
           when you get the TileJson.
        */
        _mapView.setCenterAfterSourceIsLoaded(true);
    }
    private void setUpTideCurrentsSource() {

        // Tide and current data always come from the bundled asset in FILE_ONLY mode. The
        // preference only enables or disables the source.
        boolean disable = !TrackStorePreferences.getInstance().getTideCurrentsEnabled();
        _mapView.addToTmpParsedSourceUpdate("blcweather",
                                            "blcweather",
                                            "asset://styles/blcweather.json", disable,
                                            MapView.TILE_FETCH_MODE_FILE_ONLY, "",
                                            "", null /* filenameRoot */,
                                            "");
    }

    private void setUpParsedSourceUpdateBaseMap(boolean enableForeignBaseMap,
                                                String foreignBaseMapSourceKey,
                                                String foreignBaseMapJsonUrl,
                                                boolean givePerpetualOfflineModeMessage) {
        // Both branches stage the vector basemap, enabled or disabled, and clear the list of style
        // layers to remove before adding to it. The removal list is therefore rebuilt on every
        // setup, and every later addition in this method depends on that reset coming first.
        String nonRasterBaseMapUrl = "asset://styles/basemap/basemap.json";
        if (!enableForeignBaseMap) {
            // do the non-raster base mapbox source thing.
            _mapView.addToTmpParsedSourceUpdate("basemap", "basemap",
                                                nonRasterBaseMapUrl,
                                                false /*disable */,
                                                MapView.TILE_FETCH_MODE_NETWORK_ONLY,
                                                "", "", null /* filenameRoot */,
                                                "");
            _mapView.setEnableForeignBaseMap(false);
            _mapView.clearStyleLayerIDsToRemove();
            _mapView.addStyleLayerIDToRemove("background_loading");
        } else {
            // For a foreign base map the vector basemap stays staged but disabled, and a raster
            // source under the foreign key is added in HYBRID mode. Without a network connection,
            // its TileJSON URL is replaced by the local file URL.
            _mapView.addToTmpParsedSourceUpdate("basemap", "basemap",
                                                nonRasterBaseMapUrl,
                                                true /*disable */,
                                                MapView.TILE_FETCH_MODE_NETWORK_ONLY,
                                                "", "", null /* filenameRoot */,
                                                "");
            String fileUrl = BaseMapSources.getInstance().getMbglFileUrlForBasemapSource(foreignBaseMapSourceKey);
            String remoteJsonUrl = foreignBaseMapJsonUrl;
            boolean onNetwork = NetworkUtil.connectedToNetwork((ActivityWithBuiltInDialogs) getContext());
            if (!onNetwork) {
                remoteJsonUrl = fileUrl;
            }
            _mapView.addToTmpParsedSourceUpdate("basemap_raster", foreignBaseMapSourceKey,
                                                remoteJsonUrl,
                                                false /*disable */, MapView.TILE_FETCH_MODE_HYBRID,
                                                fileUrl, "", null /* filenameRoot */,
                                                "");
            
            _mapView.setEnableForeignBaseMap(true);
            /**
               remove background layers for foreign basemap
            */
            _mapView.clearStyleLayerIDsToRemove();
            _mapView.addStyleLayerIDToRemove("background");
            _mapView.addStyleLayerIDToRemove("road_service_casing");
            _mapView.addStyleLayerIDToRemove("road_street_casing");
            _mapView.addStyleLayerIDToRemove("road_main_casing");
            _mapView.addStyleLayerIDToRemove("road_motorway_casing");
            _mapView.addStyleLayerIDToRemove("road_major_rail");
            _mapView.addStyleLayerIDToRemove("road_service");
            _mapView.addStyleLayerIDToRemove("road_street");
            _mapView.addStyleLayerIDToRemove("road_main");
            _mapView.addStyleLayerIDToRemove("road_motorway");
            _mapView.addStyleLayerIDToRemove("road_major_rail_hatching");
            _mapView.addStyleLayerIDToRemove("road_label");
            _mapView.addStyleLayerIDToRemove("country_label_1");
            _mapView.addStyleLayerIDToRemove("country_label_2");
            _mapView.addStyleLayerIDToRemove("place_label_city_lg");
            _mapView.addStyleLayerIDToRemove("place_label_city_sm");
            _mapView.addStyleLayerIDToRemove("place_label_town");
            _mapView.addStyleLayerIDToRemove("place_label_village");
            _mapView.addStyleLayerIDToRemove("poi_label_1");
            _mapView.addStyleLayerIDToRemove("road_path");
        }
        TrackStorePreferences tsp = TrackStorePreferences.getInstance();
        if (tsp.getDisableLightArcs()) 
            _mapView.addStyleLayerIDToRemove("__carc__enc_imak_style");
        if (tsp.getDisableFishingAI()) {
            _mapView.addStyleLayerIDToRemove("fishing_break_line");
            _mapView.addStyleLayerIDToRemove("fishing_break_point");
        }

        // The built-in marine source is used when no list arguments were stored or when the stored
        // key is blcvector. Example: stored arguments of type t, key other and URL u take the else
        // branch and use u for both the remote and the file URL.
        boolean setupProprietaryMarine = (_argsFromMapList == null || ((String) _argsFromMapList.elementAt(1)).equals("blcvector"));

        if (setupProprietaryMarine)
            setUpMarineSource("mapbox", "blcvector", false,
                          "asset://styles/blcvector.json",  
                          "asset://styles/blcvector.json",
                          givePerpetualOfflineModeMessage,
                          "0xF2,0x69,0x2C,0x94,0xEF,0x25,0x99,0xEF",
                          ""); // prefix none
        else {
            // Clearing the flag here also applies to the raster and relief sources set up below,
            // so with a non-built-in marine source none of them is forced to FILE_ONLY.
            givePerpetualOfflineModeMessage = false;
            setUpMarineSource((String) _argsFromMapList.elementAt(0),
                          (String) _argsFromMapList.elementAt(1),
                          false /* disable */,
                          (String) _argsFromMapList.elementAt(2),  
                          (String) _argsFromMapList.elementAt(2),  
                          false /* dont give any offline mode message */,
                          "", ""); // no prefix
        }

        {
            // The raster source is always staged, but it is disabled when the preference says so,
            // and it is forced offline under the same rule as the marine source.
            setUpMarineSource("blcraster", "blcraster",
                              tsp.getDisabledRasterSources(),
                              "asset://styles/blcraster.json",  
                              "asset://styles/blcraster.json",  
                              givePerpetualOfflineModeMessage,
                              "", ""); // no prefix

        }
        
        setUpTideCurrentsSource();
        
        boolean reliefShadingEnabled = tsp.getReliefShadingEnabled();
        boolean disableReliefShading = !reliefShadingEnabled;
        // The relief source takes its remote TileJSON from RestUrls and its file URL from
        // preferences. Right after it, the relief control overlay is added or removed to match the
        // enabled preference.
        setUpMarineSource("blcrelief", "blcrelief", disableReliefShading,
                          RestUrls.getInstance().getReliefShadingTilesetJsonUrl(),
                          tsp.getMbglFileUrlReliefShadingTilesetJson(),

                          givePerpetualOfflineModeMessage,
                          "",
                          "0x54,0x68,0x69,0x73,0x20,0x69,0x73,0x20");
        
        showOrHideReliefControl(reliefShadingEnabled);

        boolean showDepths = tsp.getShowDepths();
        // Hiding depths removes each layer named in s_contourSoundingLayers and calls
        // setAllDeparesSameColor(true). Showing them sets that flag back to false.
        if (!showDepths) {
            for (int i = 0; i < s_contourSoundingLayers.length; i ++)
                _mapView.addStyleLayerIDToRemove(s_contourSoundingLayers[i]);
            _mapView.setAllDeparesSameColor(true);
        } else 
            _mapView.setAllDeparesSameColor(false);
        /**
           Highlight
        */
        boolean highlightDepthRange = tsp.getHighlightDepthRangeEnabled();
        // The range and its limits are passed on every setup. When highlighting is off, the three
        // highlighted layers are also removed from the style.
        _mapView.setHighlightDepthRange(highlightDepthRange,
                                        tsp.getHighlightDepthRangeMinimum(),
                                        tsp.getHighlightDepthRangeMaximum());
        if (!highlightDepthRange) {
            _mapView.addStyleLayerIDToRemove("contour_style_highlighted");
            _mapView.addStyleLayerIDToRemove("contour_label_highlighted");
            _mapView.addStyleLayerIDToRemove("sounding_label_highlighted");
        }
    }

    private void showOrHideReliefControl(boolean wantShown) {
        // Showing twice keeps the single controller, and hiding when none exists does nothing. On
        // removal, the controller is taken off the map before it is unregistered from overlay
        // callbacks.
        if (wantShown) {
            if (_reliefOverlayControl == null) {
                HelloActivity h = (HelloActivity) getContext();
                ReliefShadingOverlayViewController ovc =
                    new ReliefShadingOverlayViewController(h._trackNavigator);
                addOverlayViewController(ovc, null);
                _reliefOverlayControl = ovc;
            }
        } else {
            if (_reliefOverlayControl != null) {
                _reliefOverlayControl.removeFromMap();
                removeOverlayViewController(_reliefOverlayControl);
                _reliefOverlayControl = null;
            }
        }
    }
    

    /*
      set this up from persistent preferences.
     */ 
    private void setUpParsedSourceUpdateBaseMapSaved(boolean offlineModeForcedOn) {
        // A foreign base map is used only when the stored key is not the built-in one and
        // BaseMapSources returns a non-empty JSON URL for it. A key with a null or empty URL falls
        // back to the built-in vector base map, just as basemap does.
        String foreignBaseMapSourceKey = TrackStorePreferences.getInstance().getBaseMapSourceKey();
        boolean enableForeignBaseMap;
        String foreignBaseMapJsonUrl;
        if (isOfflineBaseMapSourcekey(foreignBaseMapSourceKey)) {
            enableForeignBaseMap = false;
            foreignBaseMapJsonUrl = "";
        } else {
            foreignBaseMapJsonUrl = BaseMapSources.getInstance().getBaseMapJsonUrl(foreignBaseMapSourceKey);
            if (foreignBaseMapJsonUrl == null || foreignBaseMapJsonUrl.equals(""))
                enableForeignBaseMap = false;
            else
                enableForeignBaseMap = true;
        }
        if (!enableForeignBaseMap) 
            setUpParsedSourceUpdateBaseMap(false, /* enableForeignBaseMap */
                                           "", "",
                                           offlineModeForcedOn);
        else 
            setUpParsedSourceUpdateBaseMap(true, /* enableForeignBaseMap */
                                           foreignBaseMapSourceKey,
                                           foreignBaseMapJsonUrl,
                                           offlineModeForcedOn);
        
        
    }
    /*
      Base map, marine interior etc.
    */
    private void setUpParsedSourceUpdateSaved(boolean offlineModeForcedOn) {
        setUpParsedSourceUpdateBaseMapSaved(offlineModeForcedOn);
    }
    
    /*
      regular maps use this.
    */
    private void setUpParsedSourceUpdateRegular() {
        // The offline check runs on every regular setup and may show its dialog each time.
        boolean offlineModeForcedOn = giveForcedOfflineModeMessage();
        setUpParsedSourceUpdateSaved(offlineModeForcedOn);
    }
    
    private void setUpParsedSourceUpdateDownloadGrid() {
        // Stages the regular sources first and then adds the download grid source, which is
        // fetched from the network only.
        setUpParsedSourceUpdateRegular();
        String tilejson = RestUrls.getInstance().getGridTileJsonUrl();
        _mapView.addToTmpParsedSourceUpdate(MapView.DOWNLOADGRID_SOURCENAME,
                                            MapView.DOWNLOADGRID_SOURCEKEY,
                                            tilejson, false /*disable */,
                                            MapView.TILE_FETCH_MODE_NETWORK_ONLY,
                                            "", "", null /* filenameRoot */,
                                            "");
    }

    private void setMapViewStyleUrl(String styleUrl) {
        // PersistentMapState decides whether the stored style URL is encrypted, and the MapView is
        // told which form it receives.
        boolean urlEncypted = PersistentMapState.isStyleUrlEncrypted(styleUrl);
        _mapView.setStyleUrl(styleUrl, urlEncypted);
    }

    private void setSavedStyleUrl() {
        TrackStorePreferences tsp = TrackStorePreferences.getInstance();
        String styleUrl = tsp.getStyleUrl();
        setMapViewStyleUrl(styleUrl);
    }
    void setStyleRegular() {
        {
            // Subscriptions, downloaded DSNs and HDL units are synced into the MapView before the
            // sources are staged. The sources are committed before the style URL is applied, so
            // the style loads against the new sources.
            String dlcodesString = SubscrDb.getInstance().getValidSubsStringToSyncToCore();
            _mapView.setEncodedStringOfValidSubs(dlcodesString);
	    MGLMapHelper.syncDownloadedDsnsForTileLookup(_mapView);
            MGLMapHelper.syncHDLUnits(_mapView);
        }
        setUpParsedSourceUpdateRegular();
        _mapView.commitTmpParsedSourceUpdate();
        setSavedStyleUrl();
    }

    void setStyleForGridDownload() {
        // Same commit-before-style order as setStyleRegular, without resyncing subscriptions or
        // downloads. postSuccessfulDownload returns to setStyleRegular afterwards.
        setUpParsedSourceUpdateDownloadGrid();
        _mapView.commitTmpParsedSourceUpdate();
        TrackStorePreferences tsp = TrackStorePreferences.getInstance();
        String styleUrl = tsp.getStyleUrl();
        setMapViewStyleUrl(styleUrl);
    }

    private void restorePersistentMapState() {
        TrackStorePreferences tsp = TrackStorePreferences.getInstance();
        PersistentMapState pms = tsp.getPersistentMapState();
        // The camera is restored as zoom, then centre, then direction, all from the single
        // PersistentMapState in preferences.
        double zoom = pms.getZoom();
        _mapView.setZoomLevel(zoom);
        double lon = pms.getLongitude();
        double lat = pms.getLatitude();
        _mapView.setCenterCoordinate(new LatLng(lat, lon));
        double direction = pms.getDirection();
        _mapView.setDirection(direction);

        /*
          The style is set up only once.
        */
        if (!_styleSet) {
            setStyleRegular();
            _styleSet = true;
        }
    }
    private void savePersistentMapState()
    {
        // Reads centre, zoom and direction from the live MapView into the shared state object and
        // then persists it. OnActivityPause calls this after pausing the map.
        TrackStorePreferences tsp = TrackStorePreferences.getInstance();
        PersistentMapState pms = tsp.getPersistentMapState();
        LatLng latLng = _mapView.getCenterCoordinate();
        pms.setLongitude(latLng.getLongitude());
        pms.setLatitude(latLng.getLatitude());
        pms.setZoom(_mapView.getZoomLevel());
        pms.setDirection(_mapView.getDirection());
        tsp.savePersistentMapState();
    }
    public void setUpRouteEditing(boolean withLongerCrossHairs) {
        // The flag chooses the length of the crosshair lines, and invalidate makes the view redraw
        // with the new length.
        if (withLongerCrossHairs)
            _centerCrossHairs.setLongerCrossHairs(true);
        else
            _centerCrossHairs.setLongerCrossHairs(false);
        _centerCrossHairs.invalidate();
    }
    public void startRouteEditing(TrackStore.TrackEntry te, EditableRoute er) {
        _routeEditingController.startRouteEditing(te, er);
    }
    public boolean isRouteEditingOn() {
        return _routeEditingController.isRouteEditingOn();
    }
    public void addViewOnTop(View v, LinearLayout.LayoutParams  llp) {
        // The holder is shown whenever a view is added. removeViewFromTop hides it again when its
        // last child is removed.
        _dynamicViewHolder.addView(v, llp);
        _dynamicViewHolder.setVisibility(View.VISIBLE);
    }
    public void removeViewFromTop(View v) {
        _dynamicViewHolder.removeView(v);
        if (_dynamicViewHolder.getChildCount() == 0) {
            _dynamicViewHolder.setVisibility(View.GONE);
        }
    }
    PoiIteratorOverlayViewController getFlatPoiListIterController() {
        return _flatPoiListIterController;
    }
    void showFlatPOIsAction(PoiCollection pc) {
        // Any previous list is cleared first so that only one POI iterator controller exists. It
        // shares the _poiIterController controls created in the constructor.
        clearFlatPOIsAction();
        _flatPoiListIterController = new PoiIteratorOverlayViewController(this, pc,
                                                                          _poiIterController);
        _flatPoiListIterController.addUIElementsToMap();
        enableClearControl(true);
    }

    public void showPoiIterControls() {
        _poiIterController.setVisibility(View.VISIBLE);
        // Shows the shared iterator controls and then lets showRelevantIterControls adjust them.
        showRelevantIterControls();
    }

    public void hidePoiIterControls() {
        _poiIterController.setVisibility(View.GONE);
    }

    public MapView getMapView() {
        return _mapView;
    }

    void setUpAugmentedRoute(RouteAugmentedWithAssistance augmentedRoute, boolean animate) {
        _rsbarController.addUIElementsToMap(augmentedRoute);
    }    

    RouteAssistUIListener getRouteAssistUIListener() {
        return _rsbarController;
    }
    
    void doneWithAutoAssistMode() {
        // When show is false the NaN arguments are never read; the call only hides the speed
        // label. The interacting flag is then cleared and the route status bar elements are
        // removed.
        setSpeedFeedbackView(Double.NaN, Double.NaN, false, Double.NaN, Double.NaN);
        _mapView.setInteractingWithMap(false);
        _rsbarController.removeUIElementsFromMap();
    }

    public void setSpeedFeedbackView(double speed, double bearing, boolean show, double latitude, double longitude) {
        if (show == false) {
            _speedBearingFeedbackView.setVisibility(View.GONE);
        } else {
            _speedBearingFeedbackView.setVisibility(View.VISIBLE);
            TrackStorePreferences tsp = TrackStorePreferences.getInstance();
            // In magnetic mode, the true bearing is converted using the declination at the given
            // position and the current time, which is why latitude and longitude are passed in.
            if (tsp.getMagneticBearingEnabled())  {
                double angularDecl = _mapView.declinationForCoordinateAtCurrTime(latitude, longitude, 0.0 /* altitude */, 0L /* time-default curr time */);
                bearing = BearingUtil.magneticHeadingFromTrueHeading(bearing, angularDecl);
            }
            /* Display format: Xdegrees T, 12 KTS */
            StringBuffer buf = new StringBuffer();
            // The bearing is truncated to two decimals, not rounded: 123.4567 gives 12345
            // hundredths and is shown as 123.45. Negative values truncate toward zero.
            long longVal = (long) (bearing * 100);
            float displayBearing = (float) (longVal / 100.0);
            buf.append(displayBearing + "°" + tsp.getBearingTypeSuffix() + ", ");
            // Speed conversion and the unit label both come from preferences, so the value passed
            // in stays in its original unit until here.
            buf.append(tsp.getSpeed(speed) + " " + tsp.getSpeedUnits());
            _speedBearingFeedbackView.setText(buf.toString());
        }
    }

}
