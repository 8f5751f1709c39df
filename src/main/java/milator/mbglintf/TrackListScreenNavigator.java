/*
 * Drives the app's main screen as a ViewAnimator that holds one child per screen and switches
 * among them with a stack of child indices. The screens are the day list, the track and route
 * list, the map, stats, settings, the waypoint lists, the tide graph, and the weather and search
 * screens. Each screen is built on first use by a get...View method, added once through addNewView
 * (which tags it with its child index), shown by pushCurrentView and left through popCurrentView.
 * Long jobs such as track loading, analysis, waypoint saves and bulk deletions run on worker
 * threads or helper tasks. They report back through the listener interfaces this class implements
 * and are moved onto the UI thread before any dialog or view is touched. Most features share the
 * one map screen: actions that need the Mapbox map wait for onMapReady through two flags, and
 * activity lifecycle calls are passed on to the map view, the overlays and the helpers that hold
 * running work.
 */
package milator.mbglintf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.app.ActionBar;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.FeaturesAtPoint;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.StationRow;
import com.mapbox.services.commons.geojson.Feature;

import java.io.IOException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import milator.aissupport.AisHelper;
import milator.aissupport.NmeaInstrumentsService;
import milator.aissupport.SendToAutoPilot;
import milator.analyzer.TrackAnalysisListener;
import milator.analyzersimple.CancellableTrackAnalysisBasic;
import milator.analyzersimple.TrackAnalysisBasicListener;
import milator.analyzersimple.TrackAnalysisEntry;
import milator.appirater.Appirater;
import milator.appirater.FeatureFlag;
import milator.autoroute.AutoRouteController;
import milator.autoroute.ChoosePointForRouting;
import milator.autosuggest.AutoSearchSuggestBuilder;
import milator.autosuggest.AutoSuggestOverlayController;
import milator.autosuggest.AutoSuggestSearchResultContainer;
import milator.globalarea.TileIntervals;
import milator.grib_supp.AvailablePredictionTimesBuilder;
import milator.grib_supp.GribOverlayViewController;
import milator.grib_supp.LakeTempsOverlayViewController;
import milator.grib_supp.MapLayerSettings;
import milator.grib_supp.WeatherActionMenuHelper;
import milator.grib_supp.WindLegendBuilder;
import milator.grib_supp.WindPredictionAtLocationBuilder;
import milator.legacysupport.CopyOldDataHelper;
import milator.map.CanvasPoint;
import milator.marineweather.StationEntry;
import milator.periodicnotifs.PeriodicNotifClickHandler;
import milator.pois.CancellablePoiDbOper;
import milator.pois.CancellablePoiDbOperListener;
import milator.pois.Poi;
import milator.pois.PoiCollection;
import milator.pois.PoiDb;
import milator.routeassist.AugmentedRouteLoadListener;
import milator.routeassist.RouteAssistForTrackEntry;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.routeimport.RouteDb;
import milator.routeimport.RouteDb.WayptCollectionEntry;
import milator.storage.CancellableTrackExporter;
import milator.storage.CancellableUniqueTrackLoader;
import milator.storage.EditableRouteSaverLoader;
import milator.storage.MapDb;
import milator.storage.StorageOpListener;
import milator.storage.StorageOpWorker;
import milator.storage.TestTrackGenerator;
import milator.storage.TrackStore;
import milator.storage.TrackStore.DayEntry;
import milator.storage.TrackStore.TrackEntry;
import milator.storage.TrackStore.TrackStoreEntry;
import milator.storage.TrackStorePreferences;
import milator.storage.UniqueTrackLoaderListener;
import milator.subscriptions.SubscrDb;
import milator.sync_supp.GetAllSyncableObjects;
import milator.tidegraph.DownloadTideDbUtil;
import milator.tidegraph.TideGraphBuilder;
import milator.tidegraph.TideStnClickController;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.EditableRoute;
import milator.tracker.GetCurrentLocation;
import milator.tracker.LocationWrapper;
import milator.tracker.RouteAssistanceService;
import milator.tracker.TrackManager;
import milator.util.DateTimeUtil;
import milator.util.Dbg;
import milator.util.Exportable;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.util.MGLMapHelper;
import milator.util.MapConsts;
import milator.util.MathUtil;
import milator.util.Pair;
import milator.util.ViewStack;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.CancellableTrackExporterUtil;
import milator.view.CategoryPoiListAdapter;
import milator.view.GotoWayPointHelper;
import milator.view.ImportFileUtil;
import milator.view.KeyVerificationUtil;
import milator.view.LaunchStationDataActivityUtil;
import milator.view.MapDownloadUtil;
import milator.view.MapViewParams;
import milator.view.MapnameListAdapter;
import milator.view.NearbyQuadsViewBuilder;
import milator.view.OptionsViewBuilder;
import milator.view.PoiAdapter;
import milator.view.PoiInfoEntryViewBuilder;
import milator.view.R;
import milator.view.RouteDbOperationUtil;
import milator.view.SearchQuadUtil;
import milator.view.StationEntryOverlayLayer;
import milator.view.StationsToShowOnMap;
import milator.view.StatsViewBuilder;
import milator.view.TestActivity;
import milator.view.TrackingController;
import milator.view.VectorBasedListAdapter;
import milator.view.WeatherCountryListActivity;

public class TrackListScreenNavigator    extends ViewAnimator 

        implements UniqueTrackLoaderListener, TrackAnalysisListener, TestTrackGenerator.TestTrackGeneratorListener, StorageOpListener, CurrentLocationReceiver,
        TrackAnalysisBasicListener, CancellablePoiDbOperListener , NearbyQuadsViewBuilder.NearbyQuadClickListener, RouteDbOperationUtil.RouteDbOperationUtilClient,
        AugmentedRouteLoadListener, EditableRouteSaverLoader.EditableRouteSaverLoaderListener, MapExpiredHelper.MapExpiredHelperListener,
        GotoWayPointHelper.GotoWayPointHelperListener, MapDownloadUtil.MapDownloadUtilListener, OnMapReadyCallback, DownloadTideDbUtil.DownloadTideDbUtilListener,       SelectIconListViewBuilder.IconSelectedFromListListener  {
    /**
     * Name shown in the error text of showAnalysis and exportAction when no map key is available
     * for stats, summary or export.
     */
    public  static final  String ANY_QUAD_VIEW_NAME = "Any Quad";
    private static final boolean ONLY_LAYOUT_VISIBLE_CHILD = true;
    private static final boolean ENABLE_GB_TIDE_SUBSCR_CHECK = true;
    /**
     * Modes of the shared track/route list. TRACK_MODE lists one day's recorded tracks, ROUTE_MODE
     * lists imported routes, and UNKNOWN_MODE means the list has not been filled yet.
     * getCurrentViewType and the delete, reverse and duplicate actions branch on the mode.
     */
    private static final int UNKNOWN_MODE = -1;
    private static final int TRACK_MODE = 0;
    private static final int ROUTE_MODE = 1;
    public static final int MAX_CHARTS_TO_DOWNLOAD_IN_BULK = 6;
    /**
     * Screen ids that getCurrentViewType returns by matching the displayed child against the
     * cached screen views. Callers use them to decide which actions apply; for example,
     * editMapNamesAction runs only on MAP_NAMES_VIEW_TYPE and getCurrentViewTitle picks a title
     * per id.
     */
    public static final short DAY_NAMES_VIEW_TYPE = 0;
    public static final short TRACK_NAMES_VIEW_TYPE = 2;
    public static final short ROUTE_NAMES_VIEW_TYPE = 8;
    public static final short MAP_NAMES_VIEW_TYPE = 1;
    public static final short MAP_VIEW_TYPE = 3;
    public static final short STATS_VIEW_TYPE = 4;
    public static final short OPTIONS_VIEW_TYPE = 10;
    public static final short POI_LIST_VIEW_TYPE = 5;
    public static final short NEARBY_QUADS_VIEW_TYPE = 6;
    public static final short CATEGORY_POI_VIEW_TYPE = 7;
    public static final short IMPORT_MANAGER_VIEW_TYPE = 9;
    public static final short TIDEGRAPH_VIEW_TYPE = 11;
    public static final short WAYPTCOLLECTIONS_VIEW_TYPE = 12;
    public static final short WIND_SPEED_LEGEND_VIEW_TYPE = 13;
    public static final short WIND_PREDS_AT_LOCATION_VIEW_TYPE = 14;
    public static final short WIND_PREDS_AVAIL_TIMES_VIEW_TYPE = 15;
    /**
     * Operation ids stored as the first element of the Pair handed to MapExpiredHelper.
     * mapExpiryCheckResults reads the id back to choose which action body to run, passing the
     * Pair's second element as that action's argument.
     */
    private static final int ROUTE_ASSISTANCE_OPER_ID = 0;
    private static final int GOTO_WAYPOINT_OPER_ID  = 1;
    private static final int ANCHOR_ALARM_ACTION_OPER_ID  = 2;
    private static final int ASSIST_SPECIFIC_TRACK_ENTRY_OPER_ID  = 3;

    /**
     * Inflater fetched in the constructor and used for the edit footers; getInflater keeps a
     * second, lazily fetched inflater for the other layouts.
     */
    private LayoutInflater mInflater;
    /**
     * Host activity. The constructor casts the context to ActivityWithBuiltInDialogs, so this view
     * can only be created inside such an activity, and every dialog goes through it.
     */
    private ActivityWithBuiltInDialogs _activity = null;
    private FrameLayout _resortNameViewContainer = null;
    private ListView _resortNameView = null;
    private MapnameListAdapter _resortNameAdapter = null;
    private View _footerMapNameEdit = null;
    /**
     * Worker for the bulk track deletions. It is set when a deletion starts and cleared when its
     * result is handled, so the Post...Body handlers can ignore a result that has no recorded
     * worker.
     */
    private StorageOpWorker _storageWorker = null;
    /**
     * Pair built by setRegionName from its two arguments in order. startGpsTracking,
     * startAutoFollow and startRouteAssistance pass its first element as the map key and its
     * second as the map name; showMapView sets both elements to the same key.
     */
    Pair _currMap = null;
    private FrameLayout _dayNameContainerView         = null;
    private ListView _dayNameView                 = null;
    private VectorBasedListAdapter _dayNameAdapter = null;
    private View _footerDayNameEdit = null;
    private ListView _trackNameView                 = null;
    private VectorBasedListAdapter _trackNameAdapter = null;
    /**
     * Day whose tracks the shared list last showed in TRACK_MODE; postOperBuildView uses it to
     * rebuild that list after an operation on recorded tracks.
     */
    private TrackStore.DayEntry  _currDayEntry = null;
    private int _trackNameViewMode = UNKNOWN_MODE;
    /**
     * Track loader for viewAction. It is non-null only while a load runs, so
     * cancelBackgroundThreads can cancel it, and allUniqueTracksLoadedIntoArray clears it when the
     * load reports.
     */
    CancellableUniqueTrackLoader _cut = null;
    private RouteDbOperationUtil _rdboutil = null;
    /**
     * Scratch vector that ViewStack.pushNewView fills with the indices of views dropped from the
     * stack; pushCurrentView then sets those children to GONE.
     */
    private Vector _viewsPopped = new Vector();
    private LayoutInflater _inflater = null;
    private View           _trackHeaderView = null;
    private CheckBox        _selectAll       = null;
    private View            _trackFooterView   = null;
    private MapViewLayout   _containerMapView  = null;
    /**
     * Child index of the map screen. It stays negative until getContainerMapView first adds the
     * map, and pushCurrentView checks for a non-negative value before treating a push as a push of
     * the map.
     */
    private int             _containerMapIndex = -5;
    private TrackingController _controller = null;
    /**
     * Set by showAnalysis from its createSummary argument and reset to false in allTracksAnalyzed
     * once the result has arrived.
     */
    private boolean           _createSummaryMode = false;
    /**
     * Running analysis job; cleared when analysis reports back or when cancelBackgroundThreads
     * cancels it.
     */
    CancellableTrackAnalysisBasic _cta  = null;
    StatsViewBuilder _statsViewBuilder = null;
    View              _statsView        = null;
    CancellableTrackExporterUtil _cteutil = null;
    /**
     * Arguments of the last exportAction call, kept as [Boolean prompt, Vector waypoints, Poi
     * single waypoint, Integer method] only when the exporter util says they should be saved.
     * retryExportActionIfNecessary uses them to repeat the same export after settings are saved.
     */
    private Vector _savedExportActionArgs = null;
    /**
     * Listener handed to every CancellableTrackExporterUtil; it opens the settings screen from the
     * exporter's dialog and passes export completion on.
     */
    CallBackToPushOptionsView _pushOptionsView = new CallBackToPushOptionsView();
    OptionsViewBuilder _optBuilder    = null;
    View              _optionsView      = null;
    /**
     * Save handler for the settings screen. On success it goes back one screen and repeats any
     * export that was waiting on settings. On error it shows the message in the info dialog (id 1)
     * and stays on settings so the user can correct it.
     */
    OptionsViewBuilder.OptionsClickListener _continueAfterOptionsSave =
            new OptionsViewBuilder.OptionsClickListener() {

        public void onClick(View v, boolean err, String errStr) {
            if (!err) {
                ((TrackNavigatorActivity)getContext()).gotoPreviousView();
                retryExportActionIfNecessary();
            }
            else{
                TrackNavigatorActivity a =
                        (TrackNavigatorActivity)getContext();
                a.prepareInfoDialog("Settings Error", errStr, null);
                a.showDialog(1);
            }
        }
    };
    /**
     * Cancel handler for the settings screen; it leaves without retrying a saved export, so the
     * saved arguments stay until the next export call replaces them.
     */
    OptionsViewBuilder.OptionsClickListener _continueAfterOptionsCancel =
            new OptionsViewBuilder.OptionsClickListener() {

                @Override
                public void onClick(View v, boolean err , String errStr) {
                    ((TrackNavigatorActivity)getContext()).gotoPreviousView();
                }
            };
    private TrackStore.TrackEntry _debugTrackEntry = null;
    private float rotateTestAngle = 0.0f;
    /**
     * Route-assist loader job. It is set while it runs so cancelBackgroundThreads can cancel it,
     * and cleared when augmentedRouteLoaded reports.
     */
    private RouteAssistForTrackEntry       _raft                  = null;
    /**
     * Map readiness flags. _mapIsReady becomes true in onMapReady. _waitingToResume and
     * _waitingForPushMapActions record work asked for before that point, and onMapReady runs each
     * pending item once and clears its flag.
     */
    private boolean                _mapIsReady       =false;
    private boolean                _waitingToResume   = false;
    private boolean                        _waitingForPushMapActions               = false;
    private MapboxMap              _mapboxMap        = null;
    private FrameLayout _poiContainerView = null;
    private ListView    _poiListView      = null;
    private PoiAdapter  _poiAdapter       = null;
    /**
     * Long-press on a waypoint row opens the action list for that row and consumes the event.
     */
    AdapterView.OnItemLongClickListener _poiLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
            return PoiLongClick(parent, v, pos, id);
        }
    };
    /**
     * Labels of the waypoint action list. Each index matches a case in PoiActionListResponse; the
     * last entry, index 8, has no case, so choosing it only closes the dialog.
     */
    private String[] _poiLongClickActions =
            {   "View",
                    "Edit",
                    "Delete",
                    "Share",
                    "Goto WayPoint",
                    "Send via NMEA",
                    "Set Anchor Alarm",
                    "Set Icon",
                    "Cancel"

            };
    /**
     * Row index that the action list, the edit dialog and the icon picker work on; it is -1 until
     * a row is long-pressed and is overwritten by each long-press.
     */
    private int _longClickedPoiIndex = -1;
    /**
     * Handles a pick in the waypoint action list. It closes dialog 7 first, then runs the action
     * only for an index inside the labels array, so a stray position cannot reach the switch.
     */
    AdapterView.OnItemClickListener _poiActionListResponder = new AdapterView.OnItemClickListener() {

        @SuppressWarnings("unchecked")
        public void onItemClick(AdapterView parent, View v, int pos, long id) {
            // Dismissing a dialog that is not showing throws, and the exception is ignored so the
            // chosen action still runs.
            try{
                _activity.dismissDialog(7);
            } catch(Exception e){}
            if(pos >= 0 && pos < _poiLongClickActions.length){
                PoiActionListResponse(_longClickedPoiIndex, pos);
            }
        }
    };
    /**
     * Save handler of the edit dialog. It sends a rename (oper 4) for _longClickedPoiIndex in the
     * collection the adapter currently shows; it does nothing when no waypoint list has been
     * built.
     */
    ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _editSelectedPoi =
            new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
                public void leftButtonClicked(float lat, float lon, float alt, String name, String extra) {
                    if (_poiAdapter != null) {
                        PoiCollection pc = _poiAdapter.getPoiCollection();
                        performPoiDbOper(lat, lon, alt, name, 4, pc,
                                _longClickedPoiIndex, extra);
                    }
                }
            };
    private WayPointLoadHelper _wplh = null;
    /**
     * Passes the chosen way-point creation method to CreateWayPoint.
     */
    ActivityWithBuiltInDialogs.ChoiceSelectedListener _choiceSelectedListener = new ActivityWithBuiltInDialogs.ChoiceSelectedListener() {

        public void onSelected(int index) {
            CreateWayPoint(index);
        }

    };
    /**
     * Save handler for typed coordinates; it adds a new waypoint (oper 2) with no collection and
     * index -1.
     */
    ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _finishedEnteringLatLong =
            new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
                public void leftButtonClicked(float lat, float lon, float alt, String name, String extra) {
                    performPoiDbOper(lat, lon, alt, name, 2, null,
                            -1, extra);
                }
            };
    private DialogInterface.OnClickListener _createWayPointAtMapCenterClick =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    createWayPointAtMapCenter();
                }
            };
    /**
     * Save handler shared by the map-center dialog and the GPS-fix dialog; both add a new waypoint
     * (oper 2).
     */
    ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _saveOnPoiSelectedFromMap =
            new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
                public void leftButtonClicked(float lat, float lon, float alt, String name, String extra) {
                    performPoiDbOper(lat, lon, alt, name, 2, null, -1, extra);
                }
            };
    /**
     * Waypoint database job. performPoiDbOper replaces it on each call, poiDbOperResult clears it,
     * and cancelBackgroundThreads cancels it.
     */
    private CancellablePoiDbOper _oper                      = null;
    /**
     * The Locate button in the GPS waypoint dialog starts another location lookup rather than
     * saving.
     */
    ActivityWithBuiltInDialogs.PoiInfoDialogOkListener _locateListener =
            new ActivityWithBuiltInDialogs.PoiInfoDialogOkListener() {
                public void leftButtonClicked(float lat, float lon, float alt, String name, String extra) {
                    wayPointFromGpsAfterProperPermsBody();
                }
            };
    /**
     * Location lookup in progress; cleared in PostGpsQueryResult or cancelled on activity pause.
     */
    private GetCurrentLocation _locationGetter = null;
    private ExpandableListView _categoryPoiView         = null;
    private CategoryPoiListAdapter _categoryPoiAdapter  = null;
    private StationEntryOverlayLayer _seol = null;
    NearbyQuadsViewBuilder _nqvb           = null;
    View _nqv                   = null;
    private SearchResultsOverlayManager _searchResultsOverlay = null;
    private SearchQuadUtil _snqu                              = null;
    MapDownloadUtil _mapdutil                              = null;
    private WayptCollectionsViewBuilder _wpcBuilder = null;
    private View           _wayptCollView             = null;
    private View           _importManagerView        = null;
    ImportFileUtil                   _ifu                       = null;
    private EditableRouteSaverLoader      _ersu                      = null;
    private LatLonLayer   _latLonLayer  = null;
    private RealtimeTrackOverlay _rtto = null;
    /**
     * Yes in the rating debug dialog: closes dialog 2 and clears the rating event store.
     */
    DialogInterface.OnClickListener _resetRatingsDbClicked = new DialogInterface.OnClickListener() {
        @Override

        public void onClick(DialogInterface dialog, int which) {
            try{
                _activity.dismissDialog(2);
            } catch(Exception e){};
            milator.appirater.Appirater.clearRatingsDatabase(getContext());
        }
    };
    /**
     * No in the rating debug dialog: closes dialog 2 and shows the rating stats text in the info
     * dialog.
     */
    DialogInterface.OnClickListener _showRatingsDbClicked = new DialogInterface.OnClickListener() {
        @Override

        public void onClick(DialogInterface dialog, int which) {
            try{
                _activity.dismissDialog(2);
            } catch(Exception e){};
            String statsDb = milator.appirater.Appirater.getUpdateEventUrl(_activity);
            _activity.prepareInfoDialog("Rating stats ", statsDb, null);
            _activity.showDialog(1);
        }
    };
    /**
     * Orders list rows by track name, ignoring case. A row without a track entry sorts before one
     * with an entry, and two rows without entries compare equal. Example: "bay" against "Alpha"
     * gives a positive result, so "Alpha" comes first.
     */
    private Comparator _trackEntryHolderComparator = new Comparator(){
        public int compare(Object o1, Object o2) {
            TrackEntryHolder teh1 = (TrackEntryHolder)o1;
            TrackEntryHolder teh2 = (TrackEntryHolder)o2;
            TrackEntry te1 = teh1.getTrackEntry();
            TrackEntry te2 = teh2.getTrackEntry();
            if( te1 != null && te2 != null){
                return te1.getName().compareToIgnoreCase(te2.getName());
            }
            if( te1 == null  && te2 != null){

                return -1;
            }
            if( te1 != null  && te2 == null){

                return 1;
            }

            return 0;
        }
    };
    private DistanceBearingView _measureTool = null;
    private NearbyFeaturesViewBuilder _nfvb  = null;
    private View                      _nfv   = null;
    private SearchChartsViewBuilder  _scvb   = null;
    private View                     _scv    = null;
    private StationEntryOverlayManager _stationOverlay = null;
    private MapTestScreenViewBuilder   _mtsvb          = null;
    private View                        _mapListView    = null;
    private PromptToDownloadMaps      _downloadMapPropter = null;
    private AisHelper _aisHelper = null;
    private int       _notifType= 0;
    private TideGraphBuilder _tgb = null;
    private View                _tideGraphContainerView           = null;
    /**
     * Country code of the station that last needed a tide purchase; the purchase button reads it.
     */
    private String _countryCodeForTidePurchase = "";
    /**
     * Purchase button handler: removes dialog 2 and opens the tide purchase flow for
     * _countryCodeForTidePurchase.
     */
    private DialogInterface.OnClickListener _purcheTidalProductClicked =
            new DialogInterface.OnClickListener() {
                @Override

                public void onClick(DialogInterface dialog, int which) {
                    try{
                        _activity.removeManagedDialog(2);
                    } catch(Exception e){}
                    MapExpiredHelper.launchActivityOrBrowserForPurchaseForTides(_activity, _countryCodeForTidePurchase);
                }
            };
    private TideStnClickController _tideclickhandler = null;
    private AnchorAlarmOverlay _anchorAlarmOverlay = null;
    /**
     * Pending new anchor position, stored as Pair(Double lon, Double lat) by
     * updateAnchorPositionAfterAsking until the user confirms the reset.
     */
    private Pair               _resetAnchorToPosition  = null;
    DialogInterface.OnClickListener _resetAnchorPositionClicked = new DialogInterface.OnClickListener() {
        @Override

        public void onClick(DialogInterface dialog, int which) {
            try{
                _activity.dismissDialog(2);
            } catch(Exception e){};
            // first holds the longitude and second the latitude, so the local named lat carries
            // the longitude and is passed as updateAnchorPosition's lon parameter; the two swapped
            // names cancel out.
            Pair latLon = _resetAnchorToPosition;

            double lat = ((Double)latLon.first).doubleValue();
            double lon = ((Double)latLon.second).doubleValue();
            updateAnchorPosition(lat, lon);
        }
    };
    private GribOverlayViewController _gribOverlay = null;
    private LakeTempsOverlayViewController _lakeTempsOverlay = null;
    private WindPredictionAtLocationBuilder _wpatlocBuilder = null;
    private View                               _windPredsAtLocationView = null;
    private AvailablePredictionTimesBuilder _availPredTimesBuilder = null;
    private View                               _availPredTimesView = null;
    private WindLegendBuilder _windLegendBuilder = null;
    private View                               _windLegendView                 = null;
    private AutoRouteController               _autoRouteOverlay = null;
    private ChoosePointForRouting   _crp = null;
    private View                    _crpView = null;
    /**
     * Restarts the map only when the saved layer settings say a restart is needed; other saves
     * leave the map as it is.
     */
    private MapLayerSettings.MapLayerSettingsListener _mlsListener = new MapLayerSettings.MapLayerSettingsListener() {
        @Override
        public void mapLayerSettingsSaved(boolean needsRestart) {
            if(needsRestart == true){
                restartMap();
            }
        }
    };
    private AutoSearchSuggestBuilder _assb = null;
    private View                               _asscv                 = null;
    private AutoSuggestOverlayController _autoSuggestOverlay = null;

    /**
     * Stack of displayed child indices. Its top is the screen on display, and popCurrentView goes
     * back by popping it.
     */
    private ViewStack _lastViewIndexV = new ViewStack();

    public TrackListScreenNavigator(Context context) {
        super(context);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _activity = (ActivityWithBuiltInDialogs)context;
        // Children that are GONE are not measured, and pushCurrentView and popCurrentView set
        // screens they leave to GONE, so layout work is limited to the screen on display.
        setMeasureAllChildren(false);
    }
    /**
     * Builds the map-name list on first use and switches it between browse and edit mode. Each
     * call rebuilds the adapter, so calling it is also how the list is refreshed. Browse mode
     * (type 0) has no footer and opens the day list on tap. Edit mode (type 2) allows multiple
     * checks and shows the Delete/Cancel footer.
     */
    View getMapnameListView(boolean editMode){
        if(_resortNameAdapter == null){
            Context context = getContext();
            _resortNameAdapter = new MapnameListAdapter(context, MapnameListAdapter.TRACKVIEW_MODE);
        }
        if(_resortNameViewContainer == null){
            LayoutInflater inflater = getInflater();
            _resortNameViewContainer = (FrameLayout)inflater.inflate(R.layout.list_view_empty_in_frame, null);
            _resortNameView =
                    (ListView)_resortNameViewContainer.findViewById(R.id.list);
            View emptyView = _resortNameViewContainer.findViewById(R.id.empty);

            _resortNameView.setEmptyView(emptyView);
            // The container's tag becomes its child index, which callers read and push.
            addNewView(_resortNameViewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if(editMode == false){

            _resortNameAdapter.setType(0);
            _resortNameAdapter.buildAdapter();
            _resortNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            View footer = getMapnameListViewEditFooter();
            // Removing the footer undoes an earlier edit mode. The adapter is set after the footer
            // change so the list wraps it with the current footer set.
            _resortNameView.removeFooterView(footer);
            _resortNameView.setAdapter(_resortNameAdapter);
            _resortNameView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView parent, View v, int pos, long id) {
                    MapnameClickBody((ListView)parent, v, pos, id);
                }
            });
        }
        else{

            _resortNameAdapter.setType(2);
            _resortNameAdapter.buildAdapter();
            _resortNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            View footer = getMapnameListViewEditFooter();
            _resortNameView.addFooterView(footer);

            _resortNameView.setAdapter(_resortNameAdapter);
            // In edit mode a tap only toggles the row's check.
            _resortNameView.setOnItemClickListener( null);
        }

        return _resortNameViewContainer;
    }
    public void MapnameClickBody(ListView lv, View v, int pos, long id){

        Pair p = (Pair) lv.getAdapter().getItem(pos);
        if (p != null) {
            String key = (String) p.first;

            String name = (String) p.second;
            // A tap on any map row rebuilds the day list in browse mode and pushes it.
            Integer vi = (Integer)getDaynameView(false).getTag();
            if(vi != null){
                pushCurrentView(vi.intValue());
            }
        }

    }
    /**
     * Delete/Cancel footer for the map list. It is built once and reused, so addFooterView and
     * removeFooterView always see the same view object.
     */
    View getMapnameListViewEditFooter(){
        if(_footerMapNameEdit == null){
            LayoutInflater inflater = mInflater;
            _footerMapNameEdit =
                    inflater.inflate(R.layout.two_horizontal_buttons, null);
            Button leftButton =
                    (Button)_footerMapNameEdit.findViewById(R.id.leftButton);
            leftButton.setText("Delete");
            leftButton.setOnClickListener( new View.OnClickListener(){
                public void onClick(View v) {
                    deleteSelectedMapTracks();
                }
            });
            Button rightButton =
                    (Button)_footerMapNameEdit.findViewById(R.id.rightButton);
            rightButton.setText("Cancel");
            rightButton.setOnClickListener( new View.OnClickListener(){
                public void onClick(View v) {
                    cancelEditMapTracksMode();
                }
            });
        }
        return _footerMapNameEdit;
    }
    /**
     * Collects the keys of the checked map rows. With none checked it shows a prompt. Otherwise it
     * shows non-cancellable progress dialog 3 and starts a StorageOpWorker with op 1 on a new
     * thread; the result comes back through operationDone.
     */
    private void  deleteSelectedMapTracks(){
        _storageWorker = null;
        ListAdapter la = _resortNameAdapter;
        ListView lv = _resortNameView;

        int count = la.getCount();
        Vector names = new Vector();
        for(int i = 0; i < count; i++){

            if(lv.isItemChecked(i) == true){
                Pair p = (Pair)la.getItem(i);
                String key = (String) p.first;

                names.addElement(key);
            }
        }
        if(names.size() == 0){
            _activity.prepareInfoDialog("Select maps", "Please select maps whose tracks you want to delete.", null);
            _activity.showDialog(1);
        }
        else{
            _activity.prepareNonCancellableProgressDialog(
                    "Deleting tracks for selected maps.",
                    "Please wait while we delete all tracks for  the selected maps...");
            _activity.showDialog(3);
            _storageWorker = new StorageOpWorker(this,
                    1);
            _storageWorker.setDeleteAllTracksForMapsArgs(names);
            new Thread(_storageWorker).start();
        }
    }
    /**
     * Runs on the UI thread. It closes progress dialog 3, shows the outcome (the worker's error
     * text on failure) and leaves edit mode.
     */
    private void PostDeleteAllTracksForMapsBody(int op, boolean status, String errdetail){
        // No recorded worker means the result was not expected. Each delete clears _storageWorker
        // before it starts and this method clears it after handling, so a result is handled once.
        if(_storageWorker == null){

            return;
        }
        _storageWorker = null;
        String title ;
        String mesg;
        try{
            _activity.dismissDialog(3);
        } catch(Exception e){}
        if(status == true){

            title = "Deletion successful";
            mesg = "Tracks for selected maps deleted successfully." ;
        }
        else{
            title = "Deletion failed" ;
            mesg = errdetail;
        }
        _activity.prepareInfoDialog(title, mesg, null);
        _activity.showDialog(1);
        // Toggling from edit mode returns the map list to browse mode with a rebuilt adapter.
        this.cancelEditMapTracksMode();
    }
    /**
     * editMapNamesAction toggles, so this call leaves edit mode when edit mode is on.
     */
    private void cancelEditMapTracksMode(){
        editMapNamesAction();
    }
    /**
     * Edit mode is any choice mode other than NONE; the answer is false before the list exists.
     */
    public boolean isEditMapNamesMode(){
        ListView lv = _resortNameView;
        if(lv != null){

            int choiceMode = lv.getChoiceMode();
            return choiceMode  == ListView.CHOICE_MODE_NONE ? false : true ;
        }
        return false;
    }
    /**
     * Toggles the map list between browse and edit mode; it does nothing unless the map list is
     * the screen on display.
     */
    public void editMapNamesAction(){
        if(getCurrentViewType() != TrackListScreenNavigator.MAP_NAMES_VIEW_TYPE){

            return;  //only allowed in map names view.
        }
        if(isEditMapNamesMode() == true){

            getMapnameListView(false);
        }
        else{

            getMapnameListView(true);
        }
    }
    /**
     * Stores Pair(mapName, mapKey) in argument order.
     */
    public void setRegionName(String mapName, String mapKey){
        _currMap = new Pair(mapName, mapKey);
    }
    /**
     * Rebuilds the day list from TrackStore on every call, then sets browse or edit mode the same
     * way as getMapnameListView. A read error shows a toast and keeps whatever rows were added
     * before it.
     */
    View getDaynameView(boolean editMode){

        Context context = getContext();
        if(_dayNameAdapter == null){
            _dayNameAdapter = new VectorBasedListAdapter(context);
        }
        _dayNameAdapter.removeAllElements();
        TrackStore ts = TrackStore.getInstance();
        try{
            Vector  props = ts.getDayEntries("");
            for(Enumeration e = props.elements() ; e.hasMoreElements() ;) {
                DayEntry de = (DayEntry)e.nextElement();
                DaynameListElement dle = new  DaynameListElement(de);
                _dayNameAdapter.addElement(dle);
            }

        }
        catch(Exception ex){

            Toast.makeText(context, "Error getting tracks:"+ex.toString(),
                    Toast.LENGTH_LONG).show();
        }
        if(_dayNameContainerView == null){
            LayoutInflater inflater = getInflater();
            _dayNameContainerView = (FrameLayout)inflater.inflate(R.layout.list_view_empty_in_frame, null);
            _dayNameView = (ListView)_dayNameContainerView.findViewById(R.id.list);
            View emptyView = _dayNameContainerView.findViewById(R.id.empty);

            _dayNameView.setEmptyView(emptyView);
            addNewView(_dayNameContainerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if(editMode == false){

            _dayNameAdapter.setType(0);
            _dayNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            View footer = getDaynameListViewEditFooter();
            _dayNameView.removeFooterView(footer);

            _dayNameView.setAdapter(_dayNameAdapter);

            _dayNameView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView parent, View v, int pos, long id) {
                    DaynameClickBody((ListView)parent, v, pos, id);
                }
            });
        }
        else{

            _dayNameAdapter.setType(2);

            _dayNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            View footer = getDaynameListViewEditFooter();
            _dayNameView.addFooterView(footer);

            _dayNameView.setAdapter(_dayNameAdapter);
            _dayNameView.setOnItemClickListener( null);
        }

        return _dayNameContainerView;
    }

    /**
     * Delete/Cancel footer for the day list, built once and reused for the same reason as the
     * map-list footer.
     */
    View getDaynameListViewEditFooter(){
        if(_footerDayNameEdit == null){
            LayoutInflater inflater = mInflater;
            _footerDayNameEdit =
                    inflater.inflate(R.layout.two_horizontal_buttons, null);
            Button leftButton =
                    (Button)_footerDayNameEdit.findViewById(R.id.leftButton);
            leftButton.setText("Delete");
            leftButton.setOnClickListener( new View.OnClickListener(){
                public void onClick(View v) {
                    deleteSelectedDayNames();
                }
            });
            Button rightButton =
                    (Button)_footerDayNameEdit.findViewById(R.id.rightButton);
            rightButton.setText("Cancel");
            rightButton.setOnClickListener( new View.OnClickListener(){
                public void onClick(View v) {
                    cancelEditDayNamesMode();
                }
            });
        }
        return _footerDayNameEdit;
    }
    /**
     * Same flow as deleteSelectedMapTracks, collecting the checked day entries and starting the
     * worker with op 2.
     */
    private void  deleteSelectedDayNames(){
        _storageWorker = null;
        ListAdapter la = _dayNameAdapter;
        ListView lv = _dayNameView;

        int count = la.getCount();
        Vector dayEntries = new Vector();
        for(int i = 0; i < count; i++){

            if(lv.isItemChecked(i) == true){
                DaynameListElement dele = (DaynameListElement)la.getItem(i);
                DayEntry ds = dele.getDayEntry();
                dayEntries.addElement(ds);
            }
        }
        if(dayEntries.size() == 0){
            _activity.prepareInfoDialog("Select days", "Please select days whose tracks you want to delete.", null);
            _activity.showDialog(1);
        }
        else{
            _activity.prepareNonCancellableProgressDialog(
                    "Deleting tracks for selected days.",
                    "Please wait while we delete all tracks for  the selected days...");
            _activity.showDialog(3);
            _storageWorker = new StorageOpWorker(this,
                    2);
            _storageWorker.setDeleteAllTracksForDaysArgs(dayEntries);
            new Thread(_storageWorker).start();
        }
    }
    /**
     * Same handling as PostDeleteAllTracksForMapsBody, applied to day deletions; it returns the
     * day list to browse mode.
     */
    private void PostDeleteAllTracksForDaysBody(int op, boolean status, String errdetail){
        if(_storageWorker == null){

            return;
        }
        _storageWorker = null;
        String title ;
        String mesg;
        try{
            _activity.dismissDialog(3);
        } catch(Exception e){}
        if(status == true){

            title = "Deletion successful";
            mesg = "Tracks for selected days deleted successfully." ;
        }
        else{
            title = "Deletion failed" ;
            mesg = errdetail;
        }
        _activity.prepareInfoDialog(title, mesg, null);
        _activity.showDialog(1);
        this.cancelEditDayNamesMode();
    }
    private void cancelEditDayNamesMode(){
        editDayNamesAction();
    }
    /**
     * Toggles the day list between browse and edit mode; it does nothing unless the day list is on
     * display.
     */
    public void editDayNamesAction(){
        if(getCurrentViewType() != TrackListScreenNavigator.DAY_NAMES_VIEW_TYPE){

            return;  //only allowed in day names view.
        }
        if(isEditDayNamesMode() == true){

            getDaynameView(false);
        }
        else{

            getDaynameView(true);
        }
    }
    public boolean isEditDayNamesMode(){
        ListView lv = _dayNameView;
        if(lv != null){

            int choiceMode = lv.getChoiceMode();
            return choiceMode  == ListView.CHOICE_MODE_NONE ? false : true ;
        }
        return false;
    }
    /**
     * A tap on a day fills the shared list with that day's tracks in TRACK_MODE and pushes it.
     */
    public void DaynameClickBody(ListView lv, View v, int pos, long id){

        ListAdapter adp = lv.getAdapter();
        Object o = adp.getItem(pos);
        if (o != null) {
            DaynameListElement dle = (DaynameListElement)o;
            DayEntry ds = dle.getDayEntry();
            ListView tracknames =
                    getTracknameListView(TrackListScreenNavigator.TRACK_MODE, ds);
            Integer vi = (Integer)tracknames.getTag();
            if(vi != null){
                pushCurrentView(vi.intValue());
            }
        }
    }

    /**
     * Fills the shared adapter with the day's track entries. The adapter is cleared first, so a
     * null day or a read error leaves an empty list and shows a toast.
     */
    void readTrackListTrackMode(DayEntry ds){
        Context context = getContext();
        VectorBasedListAdapter adapter = _trackNameAdapter;
        adapter.removeAllElements();

        TrackStore ts = TrackStore.getInstance();
        try{
            if(ds == null){

                // A null day is turned into an exception so it reaches the same toast as a read
                // failure.
                throw new IOException("DayEntry should be set before reading track list.");
            }
            else{
                Vector  props = ds.getTrackEntries();
                for(Enumeration e = props.elements() ; e.hasMoreElements() ;) {
                    TrackStore.TrackEntry  te = (TrackStore.TrackEntry ) e.nextElement();
                    TracknameListElement tle = new TracknameListElement(te);
                    adapter.addElement(tle);
                }
            }

        }
        catch(Exception ex){

            Toast.makeText(context, "Error opening store: "+ex.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Fills the shared adapter with imported routes. Each key/name pair becomes a row that looks
     * up its TrackEntry only when asked; a read error shows a toast.
     */
    void readTrackListRouteMode(){
        Context context = getContext();
        VectorBasedListAdapter adapter = _trackNameAdapter;
        adapter.removeAllElements();

        try{
            RouteDb rtdb = RouteDb.getInstance();
            Enumeration e = rtdb.importedTrackKeys();
            while(e.hasMoreElements()){
                Pair p = (Pair)e.nextElement();
                String mapkey = (String) p.first;
                String mapname = (String) p.second;
                ImportedTracknameListElement tle = new ImportedTracknameListElement(mapkey, mapname);
                adapter.addElement(tle);

            }

        }
        catch(Exception ex){

            Toast.makeText(context, "Error opening store: "+ex.toString(),
                    Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Returns the single ListView used for both recorded tracks and imported routes. It refills
     * the adapter for the mode and, in TRACK_MODE, for the given day. The first call builds the
     * view with its header (select-all and play, view and stats buttons) and its footer, then adds
     * it as a child; later calls only reset the adapter and the footer's visibility.
     */
    ListView getTracknameListView(int mode, DayEntry ds){

        boolean rteMode = (mode == TrackListScreenNavigator.ROUTE_MODE);

        _trackNameViewMode = mode;
        _currDayEntry = ds;
        Context context = getContext();
        if(_trackNameAdapter == null){
            _trackNameAdapter = new VectorBasedListAdapter(context);
            // Type 2 rows are checkable; the list stays in multiple-choice mode in both modes.
            _trackNameAdapter.setType(2);
        }
        if(mode == TrackListScreenNavigator.TRACK_MODE){

            readTrackListTrackMode(ds);
        }
        else         if(mode == TrackListScreenNavigator.ROUTE_MODE){

            readTrackListRouteMode();
        }
        if(_trackNameView != null){

            _trackNameView.setAdapter(_trackNameAdapter);
            View footerView = getTrackViewFooter(_trackNameView);
            if(rteMode == true){
                //the footer buttons are only shown for routes.
                footerView.setVisibility(View.VISIBLE);

            }
            else{
                // INVISIBLE keeps the footer's space while hiding its follow button for recorded
                // tracks.
                footerView.setVisibility(View.INVISIBLE);

            }
            return _trackNameView;
        }
        _trackNameView = new ListView(context);
        _trackNameView.setItemsCanFocus(false);
        _trackNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        View head = getTrackViewHeader(_trackNameView);
        // The select-all checkbox copies its state to all rows through selectAllAction.
        _selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectAllAction();
            }
        });
        // The header shifts every row's list position by one. The actions correct for this with
        // getHeaderViewsCount when they read checked positions.
        _trackNameView.addHeaderView(head);


        View footer = getTrackViewFooter(_trackNameView);
        if(rteMode == true){
            footer.setVisibility(View.VISIBLE);//the first button follows a route, visible only for routes.

        }
        else{
            footer.setVisibility(View.INVISIBLE);

        }
        _trackNameView.addFooterView(footer);

        Button pb = (Button)head.findViewById(R.id.playButton);
        Button vb = (Button)head.findViewById(R.id.viewButton);
        Button sb = (Button)head.findViewById(R.id.statsButton);

        pb.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                playAction();
            }
        });
        vb.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                viewAction();
            }
        });

        sb.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                statsAction();
            }
        });

        if(footer != null){

            Button fb = (Button)footer.findViewById(R.id.firstButton);

            fb.setOnClickListener( new View.OnClickListener(){
                public void onClick(View v) {
                    followRouteAction();
                }
            });
        }
        // Added as a child once; its tag is its index.
        addNewView(_trackNameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _trackNameView.setAdapter(_trackNameAdapter);
        return _trackNameView;

    }
    private boolean mapExists(String mapKey){
        MapDb mapDb = MapDb.getInstance();
        return mapDb.mapExists(mapKey);
    }
    /**
     * Returns (key, name) of the first map that MapDb enumerates, or null when no map is stored.
     */
    public Pair getAnyMapPairToShow(){

        MapDb mapDb = MapDb.getInstance();
        Enumeration e = mapDb.keys();
        if(e.hasMoreElements() == true){
            String mapKey = (String)e.nextElement();
            Pair    mapProps = mapDb.getMapProperties(mapKey);
            String   mapName = (String) mapProps.second;
            return new Pair(mapKey, mapName);
        }
        else{
            return null;
        }

    }
    /**
     * Queues every checked track into one CancellableUniqueTrackLoader and runs it on a new thread
     * behind cancellable dialog 0; the result comes back through allUniqueTracksLoadedIntoArray.
     * With nothing checked no loader is made, and the user is asked to select tracks.
     */
    public void viewAction(){

        _cut = null;
        Context context = getContext();
        String mapKey = getCurrMapKey();
        VectorBasedListAdapter tadapter = _trackNameAdapter;
        int count = tadapter.getCount();

        // List positions include the header rows. With one header, adapter item 0 sits at list
        // position 1, so isItemChecked is asked about i plus the offset.
        int hcOffset = _trackNameView.getHeaderViewsCount();

        for(int i = 0; i < count; i++){

            if(_trackNameView.isItemChecked(i+hcOffset) == true){
                Object o = tadapter.getItem(i);
                if(o != null){
                    TrackEntryHolder teh = (TrackEntryHolder)o;
                    TrackEntry te = teh.getTrackEntry();

                    if( _cut == null){

                        // Creates the map screen before the load so PostUniqueTrackLoad has a map
                        // to draw into.
                        getContainerMapView(mapKey);	//create one.

                        _cut = new CancellableUniqueTrackLoader( null, this, mapKey,
                                true, true);

                    }
                    _cut.addTrackEntry(te);
                }
            }
        }
        if(_cut != null){
            TrackNavigatorActivity activity = (TrackNavigatorActivity)context;
            activity.prepareCancellableDialog("Loading Tracks", "Loading selected tracks.....", _cut);
            activity.showDialog(0);


            Thread thread = new Thread(_cut);
            thread.start();

        }
        else{

            TrackNavigatorActivity context1 =
                    (TrackNavigatorActivity)getContext();
            context1.prepareInfoDialog("Select Tracks", "Please select tracks to view.", null);
            context1.showDialog(1);
        }
    }
    /**
     * Closes loading dialog 0. On success it pushes the map screen; on error it shows the message.
     */
    private void popAllScreensAfterTrackLoad(boolean iserr, String errstr){
        TrackNavigatorActivity context = (TrackNavigatorActivity)getContext();
        try{
            context.dismissDialog(0);
        } catch(Exception e){}
        if(iserr == false){
            MapViewLayout mv = getContainerMapView(getCurrMapKey());


            Integer vi = (Integer)mv.getTag();
            if(vi != null){
                pushCurrentView(vi.intValue());
            }
        }
        else{

            context.prepareInfoDialog("Error", errstr, null);
            context.showDialog(1);
        }
    }
    public void allUniqueTracksLoaded(EdgeUniqueTrack all_uniq, boolean iserr, String errstr){

    }
    /**
     * Called by the loader on its worker thread. It clears _cut and moves the drawing onto the UI
     * thread, since views may only be changed there.
     */
    public void allUniqueTracksLoadedIntoArray(Vector all_uniqs, boolean iserr, String errstr){

        final Vector arrayOfLonLatEuts = all_uniqs;
        final boolean err = iserr;
        final String errStr = errstr;
        final Activity activity = (Activity)getContext();
        _cut = null;	//loading done, drop the loader.
        activity.runOnUiThread( new Runnable(){
            public void run() {
                PostUniqueTrackLoad(arrayOfLonLatEuts, err, errStr);
            }
        });
    }
    /**
     * Centers the map on the first track's start node at that track's zoom, adds all tracks to the
     * map, then shows the map screen. An empty result still reaches the map screen, with nothing
     * drawn.
     */
    public void PostUniqueTrackLoad(Vector arrayOfLonLatEuts, boolean iserr, String errstr){

        String mapkey_info = getCurrMapKey();

        //this is called in UI thread.
        if(iserr == false && arrayOfLonLatEuts != null){
            MapViewLayout mv = getContainerMapView(mapkey_info);
            // now pass all unique track to be shown.

            if(arrayOfLonLatEuts.size() > 0){

                EdgeUniqueTrack euf = (EdgeUniqueTrack)arrayOfLonLatEuts.elementAt(0);
                CanvasPoint startNode = euf.getStartNode();
                int zoom = euf.getZoom();
                if(startNode != null){
                    mv.moveMapTo(startNode, zoom);
                }

            }
            mv.addEdgeUniqueTrackArray(arrayOfLonLatEuts);
        }
        popAllScreensAfterTrackLoad(iserr, errstr);


    }
    /**
     * Queues every segment of each checked track for animation on the map and starts it. errCode
     * becomes 1 once any segment is queued, and only then is the map pushed. A track whose
     * segments cannot be read shows an error, but the other tracks still play.
     */
    public void playAction(){
        TrackEntry te = null;
        MapViewLayout mv = getContainerMapView();
        VectorBasedListAdapter tadapter = _trackNameAdapter;
        int count = tadapter.getCount();

        int hcOffset = _trackNameView.getHeaderViewsCount();
        int errCode = 0;
        for(int i = 0; i < count; i++){

            if(_trackNameView.isItemChecked(i+hcOffset) == true){
                Object o = tadapter.getItem(i);
                if(o != null){
                    TrackEntryHolder teh = (TrackEntryHolder)o;
                    te = teh.getTrackEntry();
                    try{
                        Vector tstoreEntries =  te.getTrackSegmentEntries();
                        for(Enumeration ee = tstoreEntries.elements() ; ee.hasMoreElements() ;) {
                            TrackStoreEntry tse  = (TrackStoreEntry) ee.nextElement();
                            mv.addTrackStoreEntryToAnimate(tse);
                            errCode = 1;
                        }
                    }
                    catch(Exception e){
                        String errMesg = "Error getting segments for track "+te.getName();
                        TrackNavigatorActivity context =
                                (TrackNavigatorActivity)getContext();
                        context.prepareInfoDialog("Error", errMesg, null);
                        context.showDialog(1);
                    }
                }
            }
        }
        if(errCode == 1){
            mv.startAnimation();
            Integer vi = (Integer)mv.getTag();
            if(vi != null){
                pushCurrentView(vi.intValue());
            }
        }
        else{
            TrackNavigatorActivity context = (TrackNavigatorActivity)getContext();
            context.prepareInfoDialog("Select Tracks", "Please select tracks to play.", null);
            context.showDialog(1);
        }
    }
    /**
     * Hands the checked rows to RouteDbOperationUtil as recorded tracks or imported routes,
     * according to the list mode; completion comes back through postOperBuildView.
     */
    public void deleteSpecificTracksAction(){
        _rdboutil = null;
        VectorBasedListAdapter tadapter = _trackNameAdapter;
        int count = tadapter.getCount();
        int hcOffset = _trackNameView.getHeaderViewsCount();

        Vector specificTracks = new Vector();
        for(int i = 0; i < count; i++){

            if(_trackNameView.isItemChecked(i+hcOffset) == true){
                Object o = tadapter.getItem(i);
                if(o != null){
                    TrackEntryHolder teh = (TrackEntryHolder)o;
                    TrackEntry te = teh.getTrackEntry();
                    specificTracks.addElement(te);
                }
            }
        }
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();

        _rdboutil = new RouteDbOperationUtil(activity, this);
        if(_trackNameViewMode == TrackListScreenNavigator.TRACK_MODE)            {
            _rdboutil.deleteMyTracks(specificTracks);
        }
        else if(_trackNameViewMode == TrackListScreenNavigator.ROUTE_MODE){
            _rdboutil.deleteImportedRoutes(specificTracks);
        }
    }
    /**
     * Renaming needs exactly one row: a second checked row stops the scan and shows a prompt.
     */
    public void renameSpecificRoutesAction(){
        _rdboutil = null;

        VectorBasedListAdapter tadapter = _trackNameAdapter;
        int count = tadapter.getCount();
        int hcOffset = _trackNameView.getHeaderViewsCount();

        Vector selectedRoutes = new Vector();
        boolean tooManySelected = false;
        TrackEntry te = null;
        for(int i = 0; i < count; i++){

            if(_trackNameView.isItemChecked(i+hcOffset) == true){
                Object o = tadapter.getItem(i);
                if(o != null){
                    TrackEntryHolder teh = (TrackEntryHolder)o;
                    // te is already set, so this is the second checked row.
                    if(te != null){
                        tooManySelected = true;
                        break;
                    }
                    te = teh.getTrackEntry();
                }
            }
        }
        if(tooManySelected == true){
            _activity.prepareInfoDialog("Multiple items selected", "Please select specific item to rename.", null);
            _activity.showDialog(1);
        }
        else{
            _rdboutil = new RouteDbOperationUtil(_activity, this);
            _rdboutil.rename(te);
        }
    }
    /**
     * Same selection as deleteSpecificTracksAction, handing the rows over for reversing.
     */
    public void reverseSpecificTracksAction(){
        _rdboutil = null;

        VectorBasedListAdapter tadapter = _trackNameAdapter;
        int count = tadapter.getCount();
        int hcOffset = _trackNameView.getHeaderViewsCount();

        Vector specificTracks = new Vector();
        for(int i = 0; i < count; i++){

            if(_trackNameView.isItemChecked(i+hcOffset) == true){
                Object o = tadapter.getItem(i);
                if(o != null){
                    TrackEntryHolder teh = (TrackEntryHolder)o;
                    TrackEntry te = teh.getTrackEntry();
                    specificTracks.addElement(te);
                }
            }
        }
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();

        _rdboutil = new RouteDbOperationUtil(activity, this);
        if(_trackNameViewMode == TrackListScreenNavigator.TRACK_MODE)            {
            _rdboutil.reverseMyTracks(specificTracks);
        }
        else if(_trackNameViewMode == TrackListScreenNavigator.ROUTE_MODE){
            _rdboutil.reverseImportedRoutes(specificTracks);
        }
    }
    /**
     * Same selection as deleteSpecificTracksAction, handing the rows over for duplicating.
     */
    public void duplicateSpecificTracksAction(){
        _rdboutil = null;

        VectorBasedListAdapter tadapter = _trackNameAdapter;
        int count = tadapter.getCount();
        int hcOffset = _trackNameView.getHeaderViewsCount();

        Vector specificTracks = new Vector();
        for(int i = 0; i < count; i++){

            if(_trackNameView.isItemChecked(i+hcOffset) == true){
                Object o = tadapter.getItem(i);
                if(o != null){
                    TrackEntryHolder teh = (TrackEntryHolder)o;
                    TrackEntry te = teh.getTrackEntry();
                    specificTracks.addElement(te);
                }
            }
        }
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();

        _rdboutil = new RouteDbOperationUtil(activity, this);
        if(_trackNameViewMode == TrackListScreenNavigator.TRACK_MODE)            {
            _rdboutil.duplicateMyTracks(specificTracks);
        }
        else if(_trackNameViewMode == TrackListScreenNavigator.ROUTE_MODE){
            _rdboutil.duplicateImportedRoutes(specificTracks);
        }
    }
    /**
     * Rebuilds the shared list after a RouteDbOperationUtil operation. oper 0 refreshes the
     * current day's tracks when a day is known; opers 1, 3, 6 and 11 refresh the route list; any
     * other oper changes nothing.
     */
    public void postOperBuildView(int oper){
        _rdboutil = null;

        if(oper == 0){

            //refresh main list view
            if(_currDayEntry != null){
                ListView tracknames =
                        getTracknameListView(TrackListScreenNavigator.TRACK_MODE,_currDayEntry);
            }
        }
        else if(oper == 1 ||
                oper == 3 ||
                oper == 6 ||
                oper == 11){
            ListView tracknames =
                    getTracknameListView(TrackListScreenNavigator.ROUTE_MODE, null);

        }


    }
    /**
     * Analyzes the checked tracks, reusing stored results when a track's analysis is already
     * complete.
     */
    public void statsAction(){
        showAnalysis(false /* regularAnalyze() */, false /*do not forceReanalyze */,
                false /*currentOnly*/);


    }
    /**
     * Analyzes the checked tracks with analysis forced to start from scratch.
     */
    public void reanalyzeAction(){
        showAnalysis(false /* regularAnalyze() */,true /*force-reanalyze */,
                false /*currentOnly*/);


    }
    /**
     * Analyzes the checked tracks with createSummary set.
     */
    public void summaryAction()
    {
        showAnalysis(true /* summaryanalyze() */, false /*do not forceReanalyze */,
                false /*currentOnly*/);
    }

    public void TracknameClickBody(ListView lv, View v, int pos, long id){

        ListAdapter adp = lv.getAdapter();
        Object o = adp.getItem(pos);
        if (o != null) {
            TrackEntryHolder teh = (TrackEntryHolder)o;
            TrackEntry te = teh.getTrackEntry();
        }

    }
    /**
     * Appends a screen and tags it with its child index, which is the child count before the add.
     * Example: with three children, the new view becomes index 3. No method here removes children,
     * so the tags stay valid.
     */
    private void addNewView(View newView, ViewGroup.LayoutParams params){

        int childCount = getChildCount();
        addView(newView, params);
        newView.setTag(new Integer(childCount)); //this is the index.
    }
    /**
     * Pops the top index and shows the one below it, hiding the view being left. It returns that
     * index, or -1 when the stack was empty or held one entry; in the one-entry case the entry is
     * still popped but nothing is shown. Example: stack [0, 3] becomes [0] and child 0 is shown.
     */
    public int popCurrentView() {

        if(_lastViewIndexV.empty() == false){

            _lastViewIndexV.pop();
            if(_lastViewIndexV.empty() == true ){

                return -1;
            }
            View cview = getCurrentView();
            if(cview != null){

                cview.setVisibility(View.GONE);
            }
            int newIndex = ((Integer)_lastViewIndexV.peek()).intValue();

            if(newIndex != -1){
                setDisplayedChild(newIndex);
                _activity.supportInvalidateOptionsMenu()		;
            }

            return newIndex;
        }
        else{
            return -1;
        }
    }
    /**
     * The keep-screen-on flag is set only when the backlight preference allows it; clearing the
     * flag always runs.
     */
    void keepScreenOn(boolean keep){
        if(keep == true){
            if (!TrackStorePreferences.getInstance().getBackLitOnAllowed())
                return;
            Window window = _activity.getWindow();
            if(window != null){
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        else{
            //remove it.
            Window window = _activity.getWindow();
            if(window != null){
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        }

    }
    /**
     * Every screen change also updates the action bar's up button.
     */
    @Override
    public void setDisplayedChild(int whichChild) {
        super.setDisplayedChild(whichChild);
        showBackButtonIfNecessary(whichChild);
    }
    /**
     * Child 0, the first screen added, has no up arrow; every other screen shows one.
     */
    private void      showBackButtonIfNecessary(int currentViewIndex){
        ActionBar actionBar = ((ActivityWithBuiltInDialogs)getContext()).getSupportActionBar();

        if(currentViewIndex == 0){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);

        } else {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }
    /**
     * Sets each listed child to GONE; indices with no child are skipped.
     */
    private void markPoppedViewsAsGone(Vector v){

        for(Enumeration e = v.elements() ; e.hasMoreElements() ;) {
            Integer index = (Integer)e.nextElement();
            View currview = getChildAt(index.intValue());

            if(currview != null){
                currview.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Records the new index on the stack, hides the views the stack dropped and shows the new
     * screen. Pushing the map before the map is ready requests it and sets
     * _waitingForPushMapActions, so onMapReady runs the map actions later; otherwise they run
     * right away. The options menu is rebuilt to match the new screen.
     */
    public void pushCurrentView(int newViewIndex) {

        int currentViewIndex = getDisplayedChild();
        int previousMapIndex = _containerMapIndex;
        _lastViewIndexV.pushNewView(newViewIndex, _viewsPopped);
        markPoppedViewsAsGone(_viewsPopped);
        setDisplayedChild(newViewIndex);
        if(_containerMapIndex >= 0 && newViewIndex == _containerMapIndex){
            if(_mapIsReady == false) {
                _waitingForPushMapActions = true;
                getContainerMapView(getCurrMapKey())._mapView.getMapAsync(this);
            }
            else{
                pushMapActionsThatNeedMapReady();
            }

        }
        _activity.supportInvalidateOptionsMenu();

        Dbg.println("mbgl:Number of view on stack."+_lastViewIndexV.size());
    }
     /**
      * Restarts the auto-follow and route-assist display when TrackManager reports them on, sets
      * up the realtime overlay and updates the pro and rate buttons. It needs a ready map and an
      * existing map screen.
      */
     private void pushMapActionsThatNeedMapReady(){
        boolean doingAutoFollow = TrackManager.getFollowLocationOn();
        if(doingAutoFollow == true){
            startAutoFollow(true);
        }
        boolean doingAutoRouting = TrackManager.getRouteAssistanceOn();
        if(doingAutoRouting == true){
            startRouteAssistance(RouteAssistanceService.getAugmentedRoute(), null, true);

        }
        setupRealtimeTrackOverlayIfNecessary();

         _containerMapView.showProButtonIfNecesary();
         showRateMeButtonIfNecessary();
     }
    private void showRateMeButtonIfNecessary(){
        if(_activity.makePermanentRatingButtonVisible() == true){
            _containerMapView.setRateMeButtonVisibility(View.VISIBLE);
      }
      else{
            _containerMapView.setRateMeButtonVisibility(View.GONE);

      }
    }

    /**
     * Matches the displayed child against the cached screens. Screens not listed here, such as
     * search, nearby features, auto-suggest and the routing point screen, and the shared list
     * before a mode is set, give -1.
     */
    public int  getCurrentViewType(){
        View cview = getCurrentView();
        if(cview != null){
            if(_dayNameContainerView == cview){
                return DAY_NAMES_VIEW_TYPE;
            }
            else if(_resortNameViewContainer == cview){
                return MAP_NAMES_VIEW_TYPE;
            }
            else if(_trackNameView == cview){
                if(_trackNameViewMode == TRACK_MODE){
                    return TRACK_NAMES_VIEW_TYPE;
                }
                if(_trackNameViewMode == ROUTE_MODE){
                    return ROUTE_NAMES_VIEW_TYPE;
                }
            }
            else if(_containerMapView == cview){
                return MAP_VIEW_TYPE;
            }
            else if(_statsView == cview){
                return STATS_VIEW_TYPE;
            }
            else if(_nqv == cview){
                return NEARBY_QUADS_VIEW_TYPE;
            }
            else if(_poiContainerView == cview){
                return POI_LIST_VIEW_TYPE;
            }
            else if(_categoryPoiView == cview){
                return CATEGORY_POI_VIEW_TYPE;
            }
            else if(_importManagerView == cview){
                return IMPORT_MANAGER_VIEW_TYPE;
            }
            else if(_optionsView == cview){
                return OPTIONS_VIEW_TYPE;
            }
            else if(_tideGraphContainerView == cview) {
                return TIDEGRAPH_VIEW_TYPE;
            }
            else if(_wayptCollView == cview){
                return WAYPTCOLLECTIONS_VIEW_TYPE;
            }
            else if(_windLegendView == cview){
                return WIND_SPEED_LEGEND_VIEW_TYPE;
            }
            else if(_windPredsAtLocationView == cview){
                return WIND_PREDS_AT_LOCATION_VIEW_TYPE;
            }
            else if(_availPredTimesView == cview){
                return WIND_PREDS_AVAIL_TIMES_VIEW_TYPE;
            }
        }
        return -1;

    }
    /**
     * Title for the action bar. The tide title comes from the graph builder, and the forecast
     * titles use the active overlay's type; screens without a title give an empty string.
     */
    public String getCurrentViewTitle(){
        int type = getCurrentViewType();
        if(type == TIDEGRAPH_VIEW_TYPE ){
            return _tgb.getStationName();
        }
        else if(type == IMPORT_MANAGER_VIEW_TYPE ){
            return "Route Manager";
        }
        else if(type == OPTIONS_VIEW_TYPE ){
            return "Settings";
        }
        else if(type == TRACK_NAMES_VIEW_TYPE){
            return "Tracks";
        }
        else if(type == ROUTE_NAMES_VIEW_TYPE ){
            return "Routes";
        }
        else if(type == DAY_NAMES_VIEW_TYPE   ){
            return "Track Days";
        }
        else if(type == WIND_SPEED_LEGEND_VIEW_TYPE){
            return "Wind Speed Legend";
        }
        else if(type == WIND_PREDS_AT_LOCATION_VIEW_TYPE){
            return getForeCastTypeAsString() + " Predictions";
        }
        else if(type == WIND_PREDS_AVAIL_TIMES_VIEW_TYPE){
            return getForeCastTypeAsString() + " Prediction Times";
        }
        else{
            return "";
        }

    }
    private LayoutInflater getInflater(){

        if(_inflater == null){
            Context context = getContext();
            _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return _inflater;
    }
    /**
     * Inflated against the list with attachToRoot false, so it gets list layout params without
     * being attached; _selectAll is taken from it once.
     */
    View getTrackViewHeader(ViewGroup parent){

        if(_trackHeaderView == null){

            LayoutInflater inflater = getInflater();
            _trackHeaderView =
                    inflater.inflate(R.layout.track_header, parent, false);
            _selectAll = (CheckBox)_trackHeaderView.findViewById(R.id.selectAll);
        }
        return _trackHeaderView;
    }
    View getTrackViewFooter(ViewGroup parent) {

        if (_trackFooterView == null) {
            LayoutInflater inflater = getInflater();
            _trackFooterView =
                    inflater.inflate(R.layout.track_footer, parent, false);

        }

        return _trackFooterView;
    }
    /**
     * Creates the map screen once with the given key and returns that same screen on every later
     * call, whatever key is passed. On creation it refreshes subscriptions, records the map's
     * child index, and adds the tide-station tap handler when tides are enabled.
     */
    MapViewLayout getContainerMapView(String mapKey){
        if(_containerMapView != null){
            return _containerMapView;
        }
        Context context = getContext();
        _containerMapView = new MapViewLayout(context, mapKey);
        SubscrDb.refreshAvailableSubsIfMissing(context);
        addNewView(_containerMapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _containerMapIndex = ((Integer)_containerMapView.getTag()).intValue();
        if(FileUtil.AWS_FARM_TEST == true)
            _containerMapView._mapView.toggleDebug();
        if(TrackStorePreferences.getInstance().getTideCurrentsEnabled())
            addTideStnClickHandler();
        return _containerMapView;
    }
    public MapViewLayout getContainerMapView(){
        return getContainerMapView(getCurrMapKey());
    }
    public void clearAction(){
        if(_containerMapView != null){
            _containerMapView.clearAction();
        }
    }
    private TrackingController getTrackingController()
    {
        if(_controller == null){

            _controller = new TrackingController(getContext());
        }
        return _controller;
    }
    /**
     * Refuses with a dialog when GPS is off; otherwise starts recording for _currMap and shows the
     * realtime overlay.
     */
    public  void startGpsTracking(){
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        boolean gpsEnabled = GetCurrentLocation.isGpsEnabled(activity);
        if(gpsEnabled == false){

            String errMesg = "GPS is disabled. Please enable GPS for tracking.";
            activity.prepareInfoDialog("GPS Disabled" , errMesg, null);
            activity.showDialog(1);
            return;
        }
        getTrackingController().startTracking((String)_currMap.first, (String)_currMap.second);
        setupRealtimeTrackOverlay();

    }
    /**
     * Reads the recording result and the in-progress track before stopping, then stops the overlay
     * unless other location features still need it. It offers an export of the recorded track only
     * when recording worked, the rating check returned false, a track was in progress and export
     * prompting is allowed.
     */
    public  void stopGpsTracking(){
        boolean trackRecordingWorked = TrackManager.getRecordingSuccessful();
        TrackEntry riprogTe = TrackManager.getTrackEntryInProgress();
        getTrackingController().stopTracking();
        stopRealtimeTrackOverlayIfNecessary(0);

        if(trackRecordingWorked == true && _activity.significantEventForRating(FeatureFlag.RECORD) == false){
            if(riprogTe != null && FileUtil.ALLOW_PROMPT_EXPORT){
                //that is recorded
                Vector selectedTracks = new Vector();
                selectedTracks.addElement(riprogTe);
                exportAction(true, selectedTracks, null, 1);
            }
        }

    }
    /**
     * mode tells TrackManager which feature is stopping. Callers pass 0 for recording, 1 for
     * auto-follow, 2 for route assistance and 3 for the anchor alarm; the overlay is kept when
     * TrackManager says shutting down is not allowed.
     */
    void stopRealtimeTrackOverlayIfNecessary(int mode){
        if(_rtto != null){
            //check if we can stop it.
            if(TrackManager.okayToShutDown(mode) == true){

                pauseOrStopRealtimeTrackOverlay();
            }
        }

    }
    /**
     * Refuses when GPS is off. With useLocationForCenterOnly, the map first moves to the last
     * known location, if one exists, and then auto-follow and the realtime overlay start for
     * _currMap.
     */
    public  void startAutoFollow(boolean useLocationForCenterOnly){

        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        boolean gpsEnabled = GetCurrentLocation.isGpsEnabled(activity);
        if(gpsEnabled == false){

            String errMesg = "GPS is disabled. Please enable GPS for AutoFollow.";
            activity.prepareInfoDialog("GPS Disabled" , errMesg, null);
            activity.showDialog(1);
            return;
        }
        TrackingController tc = getTrackingController();

        String mapkey = (String)_currMap.first;
        String mapname = (String)_currMap.second;

        MapViewLayout mv = getContainerMapView(mapkey);
        if(useLocationForCenterOnly == true){
            //take current location for center.

            LocationWrapper lw = TrackManager.getLastKnownLocationWrapper();
            if(lw != null){

                mv.updateLocationForAutoFollow(lw);
            }
        }
        MapView mapview = mv._mapView;
        tc.startAutoFollow(mapkey, mapname);
        setupRealtimeTrackOverlay();

    }
    /**
     * Reads the success flag before stopping, so the rating event is recorded only for an
     * auto-follow session that worked.
     */
    public  void stopAutoFollow(){
        boolean autoFollowWorked = TrackManager.getAutoFollowSuccessful();
        getTrackingController().stopAutoFollow();
        stopRealtimeTrackOverlayIfNecessary(1);
        if(autoFollowWorked == true)
            ((ActivityWithBuiltInDialogs)getContext()).significantEventForRating(FeatureFlag.AUTO_FOLLOW);
    }
    /**
     * Called when analysis ends. It merges all entries into the first one, which becomes the
     * summary, then shows the result on the UI thread. Example: three pairs give the first entry
     * merged with the second and third; on error or an empty vector the summary stays null.
     */
    public void allTracksAnalyzed(Vector mapkeyEntryPairs,
                                       boolean iserr, String errstr) {
        TrackAnalysisEntry summary = null;
        if(iserr == false ){
            for(Enumeration ee = mapkeyEntryPairs.elements() ; ee.hasMoreElements() ;) {

                Pair p  = (Pair) ee.nextElement();
                TrackAnalysisEntry  tae = (TrackAnalysisEntry ) (p.second);
                if( summary == null){
                    summary = tae;	//reuse first entry as the summary.
                }
                else{
                    summary.merge(tae);
                }
            }
        }
        if(mapkeyEntryPairs != null){
            // The summary is the first entry object itself, so emptying the vector does not affect
            // it.
            mapkeyEntryPairs.removeAllElements();	//get rid of this.
        }
        _cta = null;
        PostAnalysisProcessor r =
                new PostAnalysisProcessor(summary, iserr, errstr);
        _createSummaryMode = false; //make it false again.
        Activity context = (Activity)getContext();
        context.runOnUiThread (r);
    }
    /**
     * Builds one analysis job for the in-progress track or for the checked rows and runs it.
     * needsReAnalysis is set when a selected track's analysis is incomplete, which lengthens the
     * progress message. Without a map key it shows an error and stops.
     */
    public void  showAnalysis(boolean createSummary /* if summary else stats*/, boolean forceReanalyze,
                               boolean isCurrentTrack){

        _cta = null;
        TrackEntry te = null;

        Context context = getContext();
        String mapKey = getCurrMapKey();
        boolean needsReAnalysis = false;
        TrackNavigatorActivity activity;
        if(mapKey == null){

            String errMesg = "Stats/Summary disabled - please download map of: "+ANY_QUAD_VIEW_NAME;
            activity = (TrackNavigatorActivity)context;


            activity.prepareInfoDialog("Map not found", errMesg, null);
            activity.showDialog(1);
            return;
        }
        _createSummaryMode = createSummary;
        if(isCurrentTrack == true){
            te = TrackManager.getTrackEntryInProgress();
            if(te != null){
                if(TrackManager.getLockedToSats() == false){

                    Toast.makeText(getContext(),
                            "App not locked to satellites. Stats may be missing/incomplete.",
                            Toast.LENGTH_LONG).show();
                }

                // Incomplete analysis on the live track makes the progress message warn that it
                // may take time.
                needsReAnalysis = te.isRunAnalysisComplete() == false;
                if(_cta == null){

                    _cta = new CancellableTrackAnalysisBasic(this,
                            mapKey);
                }
                _cta.addTrackEntry(te);
            }
        }
        else{
            boolean errCode = false;

            VectorBasedListAdapter tadapter = _trackNameAdapter;
            int count = tadapter.getCount();

            int hcOffset = _trackNameView.getHeaderViewsCount();
            for(int i = 0; i < count; i++){

                if(_trackNameView.isItemChecked(i+hcOffset) == true){
                    Object o = tadapter.getItem(i);
                    if(o != null){
                        TrackEntryHolder teh = (TrackEntryHolder)o;
                        te = teh.getTrackEntry();
                        // Only the first incomplete track sets the flag; later tracks are still
                        // added to the job.
                        if(errCode == false && te.isRunAnalysisComplete() == false){

                            needsReAnalysis = true;
                            errCode = true;	//no error but we want analysis screen.
                        }
                        if(_cta == null){

                            _cta = new CancellableTrackAnalysisBasic(this,
                                    mapKey);
                        }
                        _cta.addTrackEntry(te);
                    }
                }
            }
        }
        runAndShowTrackAnalysis(_cta, needsReAnalysis, forceReanalyze);
    }
    /**
     * A null job means nothing was selected, and the user is asked to select tracks. Otherwise a
     * forced job is told to start from scratch and runs on a new thread behind cancellable dialog
     * 0; allTracksAnalyzed receives the result.
     */
    private void runAndShowTrackAnalysis(CancellableTrackAnalysisBasic cta,
                                          boolean needsReAnalysis, boolean forceReanalyze){
        if(cta!= null){


            String progressMesg = "Analyzing selected tracks.....";
            if(needsReAnalysis == true || forceReanalyze == true){

                if(forceReanalyze == true){

                    cta.setForceAnalysisFromScratch(true);
                }
                progressMesg += "May take a few minutes to analyze";
            }

            TrackNavigatorActivity context = (TrackNavigatorActivity)getContext();
            context.prepareCancellableDialog("Track Analysis", progressMesg, cta);
            context.showDialog(0);

            Thread t = new Thread(cta);
            t.start();
        }
        else{
            TrackNavigatorActivity context = (TrackNavigatorActivity)getContext();
            context.prepareInfoDialog("Select Tracks", "Please select track for analysis.", null);
            context.showDialog(1);
        }

    }
    /**
     * Runs stats for a single entry, outside the list selection, with an empty map key.
     */
    public void showStatsForTrackEntry(TrackEntry te, boolean forceAnalysisFromScratch){
        CancellableTrackAnalysisBasic cta = new CancellableTrackAnalysisBasic(this, "");
        cta.addTrackEntry(te);
        runAndShowTrackAnalysis(cta,  false , forceAnalysisFromScratch);
    }
    /**
     * Builds the stats screen once and refills it with each new summary.
     */
    View getStatsView(TrackAnalysisEntry statsSummary){
        if(_statsViewBuilder == null){

            Context context = getContext();
            _statsViewBuilder = new StatsViewBuilder(context);
            _statsView        = _statsViewBuilder.getView();
            addNewView(_statsView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        _statsViewBuilder.setStatsSummary(statsSummary);
        _statsViewBuilder.buildView();
        return _statsViewBuilder.getView();
    }
    /**
     * Copies the select-all state to every row, shifted past the header rows.
     */
    public void selectAllAction(){
        boolean ischked = _selectAll.isChecked();
        Context context = getContext();

        VectorBasedListAdapter tadapter = _trackNameAdapter;
        int count = tadapter.getCount();

        int hcOffset = _trackNameView.getHeaderViewsCount();
        for(int i = 0; i < count; i++){
            _trackNameView.setItemChecked(i+hcOffset, ischked);
        }

    }
    /**
     * Builds one exporter from a single waypoint, from a vector of Exportables, or, when both are
     * null, from the checked list rows. It then hands the exporter to CancellableTrackExporterUtil
     * with the method code. When the util asks for it, the arguments are saved so the same export
     * can run again after settings are saved. With nothing to export the exporter stays null and
     * is still passed on.
     */
    public void exportAction(boolean prompt_for_options, Vector waypoints, Poi singleWaypoint, int method){

        _savedExportActionArgs = null;
        String mapKey = getCurrMapKey();

        if(mapKey == null){

            String errMesg = "You do not have the map for: "+ANY_QUAD_VIEW_NAME+". Please download the map for "+ANY_QUAD_VIEW_NAME+" to export your tracks.";
            TrackNavigatorActivity activity = (TrackNavigatorActivity)getContext();

            activity.prepareInfoDialog("Map not found", errMesg, null);
            activity.showDialog(1);
            return;
        }

        CancellableTrackExporter cte = null;

        TrackNavigatorActivity a =
                (TrackNavigatorActivity)getContext();
        _cteutil = new CancellableTrackExporterUtil(a, _pushOptionsView);
        Context context = getContext();


        if(singleWaypoint != null){

            cte = new CancellableTrackExporter( null, "", "", context);
            cte.addWayPoint(singleWaypoint);
        }
        else if(waypoints != null){


            for(Enumeration e = waypoints.elements() ; e.hasMoreElements() ;) {

                Exportable te = (Exportable)e.nextElement();

                if(cte == null){

                    cte = new CancellableTrackExporter( null, "", "", context);
                }
                cte.addTrackEntry(te);

            }
        }
        else{


            VectorBasedListAdapter tadapter = _trackNameAdapter;
            int count = tadapter.getCount();
            ListView lv = _trackNameView;
            int hcOffset = lv.getHeaderViewsCount();
            for(int i = 0; i < count; i++){

                if(lv.isItemChecked(i+hcOffset) == true){
                    Object o = tadapter.getItem(i);
                    if(o != null){
                        TrackEntryHolder teh = (TrackEntryHolder)o;
                        TrackEntry te = teh.getTrackEntry();

                        if(cte == null){

                            cte = new CancellableTrackExporter( null, "", "", context);
                        }
                        cte.addTrackEntry(te);

                    }
                }
            }
        }
        if(_cteutil.shouldSaveExportActionArgs(cte) == true){
            //save export action args.
            _savedExportActionArgs = new Vector();
            _savedExportActionArgs.addElement(new Boolean(prompt_for_options));
            _savedExportActionArgs.addElement(waypoints);
            _savedExportActionArgs.addElement(singleWaypoint);
            _savedExportActionArgs.addElement(new Integer(method));
        }
        else{
            _savedExportActionArgs = null;
        }
        _cteutil.exportSelectedTracksAction(cte, prompt_for_options, method);


    }
    /**
     * Repeats the saved export with the same four arguments; nothing happens when none were saved.
     */
    private void   retryExportActionIfNecessary(){
        if(_savedExportActionArgs != null){
            exportAction(((Boolean)_savedExportActionArgs.elementAt(0)).booleanValue(),
                    (Vector)_savedExportActionArgs.elementAt(1),
                    (Poi)_savedExportActionArgs.elementAt(2),
                    ((Integer)_savedExportActionArgs.elementAt(3)).intValue()
            );
        }
    }
    /**
     * Operation 2 finishes by showing the map and the default waypoint collection with command 1.
     * Every completion clears the saved export arguments, so a finished export is not retried.
     */
    private void handleExportOperationDone(int operation){

        if(operation == 2){
            showMapView();
            String wayptKey = PoiDb.getInstance().getDefaultPoiFileUrl();
            viewWayPointsAction(wayptKey,1);

        }
        _savedExportActionArgs = null;
    }
    /**
     * Builds the settings screen once with its save and cancel handlers, and rebuilds its contents
     * on each call so they show the current preferences.
     */
    View getOptionsView(){
        if(_optBuilder == null){

            Context context = getContext();
            _optBuilder = new OptionsViewBuilder(context);
            _optBuilder.setSaveClickListener(_continueAfterOptionsSave );
            _optBuilder.setCancelClickListener(_continueAfterOptionsCancel );
            _optionsView    = _optBuilder.getView();
            addNewView(_optionsView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        _optBuilder.buildView();
        return _optionsView;

    }
    /**
     * Switches the track list between multi-select and no selection; it works only on the tracks
     * screen.
     */
    private void testToggleMode(){
        if(getCurrentViewType() == TRACK_NAMES_VIEW_TYPE){
            if(_trackNameView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)	{
                _trackNameView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
            else{
                _trackNameView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            }
        }

    }
    public void	 optionsAction(){

        View cview = getOptionsView();

        Integer vi = (Integer)cview.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }

    }
    public void	 replayAction(){
        View daynames =
                getDaynameView(false);
        Integer vi = (Integer)daynames.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }
    }
    /**
     * On the map screen it toggles map debug; elsewhere it opens the test activity. A distance
     * self-test runs in both cases.
     */
    public void	 addTracksAction(){

        if(getCurrentViewType() == MAP_VIEW_TYPE){
            toggleDebugAction();
        }
        else{

            showTestActivityAction();
        }
        MathUtil.testDistanceLatLon();


    }


    public void	 followRouteAction(){

        startRouteAssistAction(false);
    }
    public void	 stopRouteAssistanceAction(){

        stopRouteAssistance();
    }
    /**
     * Route assistance can only start when none is running; otherwise a dialog explains why and
     * false is returned.
     */
    public boolean canDoRouteAssistance(){
        if(TrackManager.getRouteAssistanceOn() == true){

            ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
            activity.prepareInfoDialog("Already on.", "Route assistance is already running. Please switch route assistance off and retry.", null);
            activity.showDialog(1);
            return false;
        }
        return true;
    }
    /**
     * Hands the route-assist request to HelloActivity's permission flow with operation
     * ROUTE_ASSISTANCE_OPER and the debug flag as its argument.
     */
    private void	 startRouteAssistAction(final boolean keepTrackForDebug){
        HelloActivity a = (HelloActivity)getContext();
        a.startOperAfterRequestingPerms(HelloActivity.ROUTE_ASSISTANCE_OPER, new Boolean(keepTrackForDebug));
    }
    /**
     * Runs after permissions. It checks that assistance is not running, clears the debug entry and
     * makes sure the map screen exists. It then starts a map-expiry check whose result arrives in
     * mapExpiryCheckResults carrying Pair(ROUTE_ASSISTANCE_OPER_ID, debug flag).
     */
    void startRouteAssistActionWithMapExpiryCheck(final boolean keepTrackForDebug){

        if (!canDoRouteAssistance()) {
            return;
        }

        String mapKey = getCurrMapKey();
        _debugTrackEntry = null; //reset from top, each routeassitance screen is new start.



        MapViewLayout mv = getContainerMapView(mapKey);


        Integer oper = new Integer(0);

        Boolean keepTrackForDebugName = new Boolean(keepTrackForDebug);
        Pair argToPass = new Pair(oper, keepTrackForDebugName);

        MapViewParams mapViewParams = getMapViewParams();

        MapExpiredHelper mapExpiredHelper = new MapExpiredHelper(_activity, argToPass, this);
        mapExpiredHelper.execute();
    }
    /**
     * Starts assistance for exactly one checked row. Two or more checked rows show a prompt, and
     * none does nothing. With the debug flag set, the chosen entry is kept for
     * startRouteAssistance.
     */
    private void	 startRouteAssistActionBody(boolean keepTrackForDebug){



        VectorBasedListAdapter tadapter = _trackNameAdapter;
        int count = tadapter.getCount();

        int hcOffset = _trackNameView.getHeaderViewsCount();
        TrackEntry te = null;
        boolean tooManySelected = false;
        for(int i = 0; i < count; i++){

            if(_trackNameView.isItemChecked(i+hcOffset) == true){
                Object o = tadapter.getItem(i);
                if(o != null){
                    TrackEntryHolder teh = (TrackEntryHolder)o;
                    if(te != null){
                        tooManySelected = true;
                        break;
                    }
                    te = teh.getTrackEntry();
                }
            }
        }
        if(tooManySelected == true){
            _activity.prepareInfoDialog("Multiple items selected", "Please select specific route for assisted follow.", null);
            _activity.showDialog(1);
        }
        else if(te != null){
            if(keepTrackForDebug == true){
                _debugTrackEntry = te;
            }
            startRouteAssistActionBodyForTrackEntry(te);
        }
    }
    /**
     * Rejects the track that is being recorded. Otherwise it loads the assisted route on a new
     * thread behind cancellable dialog 0, reporting to augmentedRouteLoaded.
     */
    private void startRouteAssistActionBodyForTrackEntry(TrackEntry te){
        if(te.isTrackEntryInProgress() == true){

            ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();

            activity.prepareInfoDialog("In Progress Track Selected",
                    "You've selected a track that is currently being recorded. You cannot follow this track.",
                    null);
            activity.showDialog(1);
            return;
        }
        Context context = getContext();

        _raft = new RouteAssistForTrackEntry(te, this);
        TrackNavigatorActivity a = (TrackNavigatorActivity)context;
        a.prepareCancellableDialog("Loading", "Preparing for assisted follow .....", _raft);
        a.showDialog(0);
        Thread threadToLoad = new Thread(_raft);
        threadToLoad.start();

    }
    /**
     * Checks map expiry with Pair(ASSIST_SPECIFIC_TRACK_ENTRY_OPER_ID, te); mapExpiryCheckResults
     * then starts assistance for that entry.
     */
    void routeAssistTrackEntryWithExpiryCheck(TrackEntry te){

        Integer oper = new Integer(ASSIST_SPECIFIC_TRACK_ENTRY_OPER_ID);

        Pair argToPass = new Pair(oper, te);
        MapExpiredHelper mapExpiredHelper = new MapExpiredHelper(_activity, argToPass, this);
        mapExpiredHelper.execute();
    }
    public void getAllPermsAndRouteAssistTrackEntry(TrackEntry te){
        HelloActivity a = (HelloActivity)getContext();
        a.startOperAfterRequestingPerms(HelloActivity.ASSIST_SPECIFIC_TRACK_ENTRY, te);
    }
    /**
     * Result of a MapExpiredHelper check. Without a valid expiry or without arguments nothing
     * runs. Otherwise the Pair's first element picks the action, and its second is that action's
     * argument: a Boolean debug flag, a Poi, a Pair of coordinates or a TrackEntry.
     */
    public void mapExpiryCheckResults(boolean callerCheck, boolean hasValidExpiry, Object argsIn) {
        if(hasValidExpiry == false || argsIn == null){
            return; //do not do anything, you should ask the user once and not take any action.
        }

        Pair  argToRecover = (Pair) argsIn;

        int oper = ((Integer)argToRecover.first).intValue();
        if(oper == ROUTE_ASSISTANCE_OPER_ID){
            startRouteAssistActionBody(((Boolean)argToRecover.second).booleanValue());
        }
        else  if(oper == GOTO_WAYPOINT_OPER_ID){
            gotoWayPointBody(((Poi)argToRecover.second));
        }
        else  if(oper == ANCHOR_ALARM_ACTION_OPER_ID){
            anchorAlarmActionBody((Pair)argToRecover.second);
        }
        else  if(oper == ASSIST_SPECIFIC_TRACK_ENTRY_OPER_ID){
            startRouteAssistActionBodyForTrackEntry((TrackEntry)argToRecover.second);
        }

    }
    /**
     * Called from the loader thread. It clears _raft and moves the result to the UI thread.
     */
    public void  augmentedRouteLoaded(final boolean iserr, final String errstr, final RouteAugmentedWithAssistance augmentedRoute){
        _raft = null;
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();

        activity.runOnUiThread (new Runnable(){
            public void run() {
                PostAugmentedRoutLoad(iserr, errstr, augmentedRoute);
            }
        });
    }
    /**
     * Closes dialog 0. On success it centers the map on the route's start, pushes the map and
     * starts assistance with the debug entry; an error shows the message. The debug entry is
     * cleared afterwards in every case.
     */
    private void PostAugmentedRoutLoad(boolean iserr, String errstr, RouteAugmentedWithAssistance augmentedRoute){
        TrackNavigatorActivity context = (TrackNavigatorActivity)getContext();
        try{
            context.dismissDialog(0);
        } catch(Exception e){}
        if(iserr == false){


            MapViewLayout mv = getContainerMapView((String)_currMap.first);


            CanvasPoint startNode = augmentedRoute.getStartNode();
            int suggestedZoom =     augmentedRoute.getZoom();
            if(startNode != null){
                mv.moveMapTo(startNode, suggestedZoom);
            }

            Integer vi = (Integer)mv.getTag();
            if(vi != null){
                pushCurrentView(vi.intValue());
                startRouteAssistance(augmentedRoute, _debugTrackEntry, false );
            }
        }
        else{
            context.prepareInfoDialog("Error", errstr, null);
            context.showDialog(1);
        }
        _debugTrackEntry = null;
    }
    /**
     * Called on activity pause. It pauses the map screen, cancels each running job and clears its
     * field, pauses the helpers that hold work, stops the realtime overlay and clears
     * keep-screen-on. The toast names the last cancelled job in the order checked: with both a
     * track load and an analysis running, it says Track analysis.
     */
    public void	 cancelBackgroundThreads(){
        if(_containerMapView != null){
            _containerMapView.OnActivityPause();
        }
        TrackNavigatorActivity context = (TrackNavigatorActivity)getContext();
        boolean anythingDone = false;
        String anyName = "";
        if(_cut != null){
            anyName = " Track view ";
            _cut.cancel();
            _cut = null;
            anythingDone = true;
        }
        if(_cta != null){
            anyName = " Track analysis ";
            _cta.cancel();
            _cta = null;
            anythingDone = true;
        }
        if(_oper != null){
            anyName = " WayPoint Save/Edit ";
            _oper.cancel();
            _oper = null;
            anythingDone = true;
        }
        if(_locationGetter != null){
            anyName = " WayPoint Creation ";
            _locationGetter.cancel();
            _locationGetter = null;
            anythingDone = true;
        }
        if(_cteutil != null){

            _cteutil.OnActivityPause();
            _cteutil = null;
        }
        if(_controller != null){

            _controller.OnActivityPause();
            _controller = null;
        }
        // Route assistance keeps running, but its map UI is removed here.
        if(TrackManager.getRouteAssistanceOn() == true){
            removeUIElementsForAisstance();
        }
        if(_snqu != null){
            _snqu.OnActivityPause();
            _snqu = null;
        }
        if(_mapdutil != null){
            _mapdutil.OnActivityPause();
            _mapdutil = null;
        }
        if(_rdboutil != null){
            _rdboutil.OnActivityPause();

            _rdboutil = null;
        }
        if(_ifu != null){
            _ifu.OnActivityPause();

            _ifu = null;
        }
        if(_raft != null){
            _raft.cancel();
            _raft = null;
        }
        if(_ersu != null){
            _ersu.cancel();
            _ersu = null;
        }
        pauseOrStopRealtimeTrackOverlay();
        try{

        context.dismissDialog(0);
        } catch(Exception e){}
        boolean ais = NmeaInstrumentsService.getNmeaInstrumentsOn();
        if(ais == true) {
            AisHelper aisHelper = getAisHelper();
            aisHelper.OnActivityPause();
        }
        if(anythingDone == true){

            Toast.makeText(context, anyName+ "cancelled due to activity pause by system.", Toast.LENGTH_LONG).show();
        }
        keepScreenOn(false);
    }
    public MapboxMap getMapboxMap(){
        return  _mapboxMap;
    }

    /**
     * Records the map, then runs any deferred work: a pending resume first, then pending map
     * actions from a push. Each flag is cleared before its work runs, so each request runs once.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        _mapIsReady = true;
        _mapboxMap = mapboxMap;
        if(_waitingToResume) {
            //invoked resume here.
            _waitingToResume = false;
            OnActivityResumePostMapReady();
            Log.i("mbgl", "Activity Resumed after onMapReady");
        }
        if(_waitingForPushMapActions) {
            _waitingForPushMapActions = false;
            Log.i("mbgl", "Calling pushMapActionsThatNeedMapReady");
            pushMapActionsThatNeedMapReady();
        }

    }

    /**
     * Resumes the map view. If the map is not ready, it asks for the map and lets onMapReady
     * finish the resume; otherwise it finishes the resume now. getContainerMapView creates the map
     * screen if it does not exist yet.
     */
    public void OnActivityResume(){

        MapViewLayout mv = getContainerMapView(getCurrMapKey());
        if(mv != null)
            mv._mapView.onResume();
        if(_mapIsReady == false) {
            _waitingToResume = true;
            mv._mapView.getMapAsync(this);
            Log.i("mbgl", "Wait for map to be ready.");
        }
        else{
            OnActivityResumePostMapReady();
            Log.i("mbgl", "Map is already ready.");
        }

    }
    /**
     * Finishes resuming once the map is ready. In order, it handles periodic notifications, the
     * rating prompt and AIS, and recreates the export and download helpers, keeping each only if
     * it reports pending work. It then restarts follow and route assistance, the station layer,
     * the lat/lon grid, and the realtime and station overlays. Last, it shows a download prompt
     * when none of the earlier steps showed anything.
     */
    void OnActivityResumePostMapReady(){
        MapViewLayout mv = getContainerMapView(getCurrMapKey());
        if(mv != null)
            mv.OnActivityResume();
        boolean mapIsDownloading = mv.getIsForcedOfflineModeOn();
        boolean doneWithPeriodic = OnActivityResumeHandlePeriodicNotifs();
        TrackNavigatorActivity context =
                (TrackNavigatorActivity)getContext();
        Appirater appirater = context.getAppirater();
        boolean noAction = false;
        // The rating prompt is skipped when a periodic notification was handled; its return value
        // later suppresses the download prompt.
        if(appirater != null && doneWithPeriodic == false){
            noAction = appirater.appEnteredForeground(true);
        }
        boolean aisEnabled =   NmeaInstrumentsService.getNmeaInstrumentsOn();
        if(aisEnabled == true) {
            AisHelper aisHelper = getAisHelper();
            aisHelper.OnActivityResume();
        }
        _cteutil = new CancellableTrackExporterUtil(context,
                _pushOptionsView);

        // A util that has nothing to resume is dropped, so cancelBackgroundThreads only pauses
        // live ones.
        if(_cteutil.OnActivityResume() == false){
            _cteutil = null;
        }

        _mapdutil = new MapDownloadUtil(context, this);
        if(_mapdutil.OnActivityResume() == false){
            _mapdutil = null;
        }


        boolean useLocationForCenterOnly = true;
        boolean doingAutoFollow = false;
        boolean doingAutoRouting = false;
        if(_currMap != null){
            //if map not yet initialized, do not call this (routeassit or auto follow),
            //as it will start some threads that track stuff, never shutdown.
            if(TrackManager.getFollowLocationOn() == true){
                doingAutoFollow = true;
                startAutoFollow(useLocationForCenterOnly);
            }
            if(TrackManager.getRouteAssistanceOn() == true){
                doingAutoRouting = true;
                startRouteAssistance(RouteAssistanceService.getAugmentedRoute(), null, true);

            }
        }
        if(_currMap != null){
            if(_seol != null){
                setupStationLayer((String)_currMap.first,true);
            }
        }
        showLatLonLayerIfNecessary();
        if(doingAutoFollow == true  || doingAutoRouting == true) {
            //if doing either, then screen should come on and stay on.
            keepScreenOn(true);
        }
        setupRealtimeTrackOverlayIfNecessary();

        // setup station overlay here.
        setupStationOverlay();
        boolean attemptLegacyDataCopyOnce = CopyOldDataHelper.attemptLegacyDataCopyOnce(context);
        // The download prompt runs only when this resume had no rating action, no legacy data
        // copy, no periodic notification and no forced offline download.
        if(noAction == false && attemptLegacyDataCopyOnce == false && doneWithPeriodic == false && mapIsDownloading == false){

            promptToDownloadIfNecessary();
        }
    }
    /**
     * Passes onStop to the map view when the map screen exists.
     */
    public void OnActivityStop()
    {
        MapViewLayout mv = _containerMapView;
        if(mv != null){

            MapView mapView = mv._mapView;
            if(mapView != null){
                mapView.onStop();
            }
        }

    }
    /**
     * Clears the global current map view before destroying the map.
     */
    public void OnActivityDestroy()
    {
        if(_containerMapView != null){
            MGLMapHelper.setCurrentMapView(null);
            MapView mapView = _containerMapView._mapView;
            if(mapView != null){
                mapView.onDestroy();
            }
        }

    }
    /**
     * Passes onCreate to an existing map view and reads any periodic notification mode from the
     * saved state.
     */
    public void OnActivityCreate(Bundle savedInsatnceState)
    {
        MapViewLayout mv = _containerMapView;
        if(mv != null){

            MapView mapView = mv._mapView;
            if(mapView != null){
                mapView.onCreate(null);
            }
        }
        OnActivityCreateHandlePeriodicNotifs(savedInsatnceState);

    }

    /**
     * Turns on the lat/lon layer when the preference or the test flag asks for it; it never turns
     * the layer off.
     */
    private void showLatLonLayerIfNecessary(){
        boolean showLatLongAlways = false;
        if(TrackStorePreferences.getInstance().getShowLatLon() == true || FileUtil.AWS_FARM_TEST == true)
        {

            showLatLongAlways = true;
        }
        if(showLatLongAlways == true)
        {

            enableLatLonLayer(showLatLongAlways);
        }
    }
    /**
     * Called by StorageOpWorker; results of op 1 and op 2 go to their handlers on the UI thread,
     * and other ops are ignored.
     */
    public void operationDone(final int opType, final boolean succ, final String mesg){
        _activity.runOnUiThread( new Runnable(){
            public void run() {
                if(opType == 1){
                    PostDeleteAllTracksForMapsBody(opType, succ, mesg);
                }
                else if(opType == 2){
                    PostDeleteAllTracksForDaysBody(opType, succ, mesg);
                }
            }
        });
    }
    /**
     * Builds the waypoint list once and refills its adapter with pc on each call. Long-press
     * actions are attached only when contextMenuOnItems is true.
     */
    public View getPoiListView(PoiCollection pc, boolean contextMenuOnItems){
        Context context = getContext();
        if(_poiAdapter == null){
            _poiAdapter = new PoiAdapter(context, this);
        }
        _poiAdapter.init(pc);
        if(_poiContainerView == null){
            LayoutInflater inflater = getInflater();
            _poiContainerView = (FrameLayout)inflater.inflate(R.layout.list_view_empty_in_frame, null);
            _poiListView = (ListView)_poiContainerView.findViewById(R.id.list);
            TextView emptyView = (TextView)_poiContainerView.findViewById(R.id.empty);
            emptyView.setText("**Empty**");
            _poiListView.setEmptyView(emptyView);
            _poiListView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView parent, View v, int pos, long id) {
                    PoiClicked( (ListView)parent, v, pos, id);
                }
            });
            addNewView(_poiContainerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        }
        if(contextMenuOnItems == true){

            _poiListView.setOnItemLongClickListener(_poiLongClickListener);
        }
        else{

            _poiListView.setOnItemLongClickListener(null);
        }
        _poiListView.setAdapter(_poiAdapter);

        return _poiContainerView;
    }
    private boolean PoiLongClick(AdapterView parent, View v, int pos, long id) {
        int itemIndex = pos;
        showSinglePoiAvailableActions(itemIndex);
        return true;

    }
    /**
     * Remembers the row and shows the action list dialog (id 7).
     */
    public void	 showSinglePoiAvailableActions(int itemIndex){
        _longClickedPoiIndex = itemIndex;
        _activity.prepareActionsListDialog(_poiLongClickActions, "Select Action", _poiActionListResponder);
        _activity.showDialog(7);



    }
    /**
     * Index order follows _poiLongClickActions; index 8 (Cancel) matches no case.
     */
    private void PoiActionListResponse(int longClickedIndex, int actionIndex){

        switch(actionIndex){
            case 0:
                viewPoiActionFlatList(longClickedIndex);
                break;
            case 1:
                editPoiAction(longClickedIndex);
                break;
            case 2:
                deletePoiAction(longClickedIndex);
                break;
            case 3:
                exportWayPointAction(longClickedIndex);
                break;
            case 4:
                gotoWayPointAction(longClickedIndex);
                break;
            case 5:
                sendViaNmeaAction(longClickedIndex);
                break;
            case 6:
                setAnchorAlarmAtWayPtAction(longClickedIndex);
                break;
            case 7:
                updateWayPointIcon(longClickedIndex);
                break;
        }




    }
    private void sendViaNmeaAction(int poiIndex){
        if(_poiAdapter != null){

            Poi poi = (Poi)_poiAdapter.getItem(poiIndex);
            sendViaNmeaAction(poi);
        }

    }
    /**
     * Ignores null; otherwise sends one waypoint over NMEA through the shared WayPointLoadHelper.
     */
    void sendViaNmeaAction(Poi waypt){
        if(waypt == null){

            return;
        }

        WayPointLoadHelper wplh = getWayPointLoadHelper();

        wplh.sendSingleWayPointUsingNmea(waypt);
    }

    private void gotoWayPointAction(int poiIndex){
        if(_poiAdapter != null){

            Poi poi = (Poi)_poiAdapter.getItem(poiIndex);
            if(poi != null){
                gotoWayPoint(poi);
            }
        }

    }
    /**
     * Exports the whole collection the list shows, not just the long-pressed row.
     */
    private void exportWayPointAction(int poiIndex){
        if( _poiAdapter != null){


            PoiCollection pc = _poiAdapter.getPoiCollection();
            exportPoiCollection(pc);
        }
    }
    /**
     * Turns the collection's file key into its waypoint-collection key and name, then exports that
     * collection entry with prompting and method -1.
     */
    void exportPoiCollection(PoiCollection pc){
        if(pc != null){

            String wayptKey = RouteDb.getWayPointsKeyFromFileUrl(pc.getKey());
            RouteDb rdb = RouteDb.getInstance();
            String mapname = rdb.getWayptCollectionNameFromKey(wayptKey);

            WayptCollectionEntry wce = rdb.getWayptCollectionEntry(wayptKey, mapname);

            Vector selectedWayPoints = new Vector();
            selectedWayPoints.add(wce);
            exportAction(true, selectedWayPoints, null, -1);
        }
    }

    private void deletePoiAction(int poiIndex){
        if( _poiAdapter != null){


            PoiCollection pc = _poiAdapter.getPoiCollection();
            deletePoiAction(poiIndex, pc);
        }

    }
    /**
     * Removes the waypoint from the map overlay first, if the overlay exists. It then starts a
     * delete (oper 5) with NaN coordinates, using the waypoint's name in the progress title.
     */
    void deletePoiAction(int poiIndex, PoiCollection pc){
        MapViewLayout mv = getContainerMapView(this.getCurrMapKey());

        PoiIteratorOverlayViewController piov = mv.getFlatPoiListIterController();
        if(piov != null){
            piov.removePoiFromMap(poiIndex);
        }
        performPoiDbOper(Float.NaN, Float.NaN, Float.NaN, pc.elementAt(poiIndex).getName(),
                5, pc, poiIndex, "");

    }
    /**
     * Selects the waypoint in the map's flat list controller and shows the map.
     */
    private void viewPoiAction(Poi poi, int poiIndex){
        MapViewLayout mv = getContainerMapView(this.getCurrMapKey());

        PoiIteratorOverlayViewController piov = mv.getFlatPoiListIterController();
        piov.setSelectedPoi(poi, poiIndex);
        showMapView();

    }
    private void viewPoiActionFlatList(int poiIndex){
        if( _poiAdapter != null){


            Poi poi = (Poi)_poiAdapter.getItem(poiIndex);
            viewPoiAction(poi, poiIndex);
        }

    }
    /**
     * Opens the edit dialog (id 6) with the waypoint's coordinates; Save goes to _editSelectedPoi.
     */
    public void	 editPoiAction(int poiIndex){
        if( _poiAdapter != null){
            Poi poi = (Poi)_poiAdapter.getItem(poiIndex);
            float lat = poi.getLatitude();
            float lon = poi.getLongitude();
            float alt = poi.getAltitude();
            _activity.preparePoiInfoDialog("Please edit WayPoint name and click Save.", ""
                    , lat, lon, alt, "Save", "Cancel", _editSelectedPoi);

            _activity.showDialog(6);
        }
    }
    /**
     * Shows the icon picker in dialog 12; the pick arrives in setSelectedIconIndex.
     */
    void	 updateWayPointIcon(int poiIndex){

        //open select view here.
        Vector iconDisplayAndFileNames = MGLMapHelper.getWayPointsIconNameArray(_activity);
        SelectIconListViewBuilder builder  = new SelectIconListViewBuilder(_activity,  iconDisplayAndFileNames, this);
        View v = builder.getView();


        _activity.prepareDialogWithCustomView_2("Select WayPoint Icon", v);

        _activity.showDialog(12);

    }


    /**
     * Closes the picker. When the chosen icon file differs from the waypoint's current icon, it
     * starts an icon update (oper 7) with the file name and an empty name.
     */
    @Override
    public void setSelectedIconIndex(int index) {

        try {
            TrackListScreenNavigator.this._activity.removeManagedDialog(12);
        } catch (Exception e) {
        }
        if (_poiAdapter != null) {

            Vector iconFileNameV = MGLMapHelper.getWayPointsIconNameArray(_activity);
            Pair iconFileNameEntry = (Pair) iconFileNameV.elementAt(index);
            String iconFileName = (String) iconFileNameEntry.first;

            Poi poi = (Poi) _poiAdapter.getItem(_longClickedPoiIndex);
            boolean needsUpdate = true;
            if (poi.getIconName().equals(iconFileName)) {
                needsUpdate = false;
            }
            if (needsUpdate == true) {
                PoiCollection pc = _poiAdapter.getPoiCollection();

                performPoiDbOper(Float.NaN, Float.NaN, Float.NaN, "",
                        7, pc, _longClickedPoiIndex, iconFileName);

            }

        }
    }

    private void setAnchorAlarmAtWayPtAction(int poiIndex){
        if( _poiAdapter != null){
            Poi poi = (Poi)_poiAdapter.getItem(poiIndex);
            setAnchorAlarmAtWayPtAction(poi);
        }

    }
    /**
     * When an anchor alarm is already on, it asks before moving the alarm; otherwise it starts an
     * alarm at the waypoint through the permission flow.
     */
    void setAnchorAlarmAtWayPtAction(Poi poi){
        if( poi != null){

            double lon = poi.getLongitude();
            double lat = poi.getLatitude();
            if(TrackManager.getAnchorAlarmOn() == true){

                updateAnchorPositionAfterAsking(lon, lat);
            }
            else            {
                anchorAlarmAction(lon, lat);
            }

        }

    }
    public void PoiClicked( ListView l, View v, int position, long id){
        viewPoiActionFlatList(position);

    }
    /**
     * Created once and bound to the map screen.
     */
    private WayPointLoadHelper getWayPointLoadHelper(){
        if(_wplh == null){
            MapViewLayout mapView = getContainerMapView(getCurrMapKey());
            _wplh = new WayPointLoadHelper(this, mapView);
        }
        return _wplh;
    }
    public void viewWayPointsAction(String wayPointsListing, int command) {
        WayPointLoadHelper wplh = getWayPointLoadHelper();
        wplh.viewWayPointAction(wayPointsListing, command);


    }
    void showFlatPoiListView( PoiCollection pc){

        View cview = getPoiListView(pc, true);
        Integer vi = (Integer)cview.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }



    }

    public void searchPoisAction(){
        searchChartsAction();
    }
    /**
     * Returns true when the map screen consumed the back press.
     */
    public boolean	 handleEscapeInMapView(){
        if(getCurrentViewType() == MAP_VIEW_TYPE){

            if(_containerMapView.handleEscape() == true){
                return true;
            }
        }
        return false;

    }
    public void	 createWayPointAction(){
        ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs)getContext();
        context.prepareChoicesDialog( ActivityWithBuiltInDialogs.WAY_POINT_CHOICES,
                "Select how you want to create Way Point",
                _choiceSelectedListener, null, 0);
        context.showDialog(5);

    }
    /**
     * Choice 0 uses GPS, 1 the map center and 2 typed coordinates; the choices dialog is closed
     * first.
     */
    private void CreateWayPoint(int resp){
        ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs)getContext();
        try{
            context.dismissDialog(5);
        } catch(Exception e){};
        if(resp == 0){
            wayPointFromGps();
        }
        else if(resp == 1){
            wayPointFromMap();
        }
        else if(resp == 2){
            wayPointFromManuallyEnteredLatLongs();
        }
    }
    private void wayPointFromManuallyEnteredLatLongs(){

        _activity.preparePoiInfoDialog(PoiInfoEntryViewBuilder.getDefaultManualHelpMessage(), ""
                , "", "", "", "Save", "Cancel", _finishedEnteringLatLong, false);
        _activity.showDialog(6);

    }
    private void wayPointFromMap(){
        createWayPointAtMapCenter();
    }
    /**
     * Reads the map center and opens the waypoint dialog with a default name of Cursor- plus the
     * current time, and no altitude.
     */
    private void createWayPointAtMapCenter(){
        ActivityWithBuiltInDialogs context = (ActivityWithBuiltInDialogs)getContext();
        try{
            context.removeManagedDialog(2);
        } catch(Exception e){};
        LatLng cc = getContainerMapView(this.getCurrMapKey())._mapView.getCenterCoordinate();
        float lon = (float) cc.getLongitude();
        float lat = (float) cc.getLatitude();
        context.preparePoiInfoDialog("Please enter way point name and click"+"on Save.",""+
                "Cursor-"+DateTimeUtil.getCurrentDateTimeForWpt(), lat, lon, Float.NaN, "Save", "Cancel", _saveOnPoiSelectedFromMap);
        context.showDialog(6);
    }
    /**
     * Starts a waypoint database job on a new thread behind cancellable dialog 0. oper 2 adds, 4
     * renames, 5 deletes and 7 changes the icon; the result comes back through poiDbOperResult.
     */
    void performPoiDbOper(float lat, float lon, float alt, String name,
                          int oper , PoiCollection pc, int poiIndex, String iconNameOrExtra){
        int newLineChar = -1;
        //do not allow new line in names.
        if(name != null){

            // Names keep only the text before the first newline: a name typed as Dock, a line
            // break, then North is saved as Dock.
            newLineChar = name.indexOf('\n');
            if(newLineChar != -1){
                name = name.substring(0, newLineChar);
            }

        }
        if(name == null || name.equals("") == true){
            //an empty name is only allowed when updating the icon.
            if(oper != 7) {
                _activity.prepareInfoDialog("Invalid POI Name", "Please enter a valid name.", null);
                _activity.showDialog(1);
                return;
            }
        }
        String mesg ;

        String mapkey;
        String dialogTitle;
        if ( oper == 4){

            _oper = new CancellablePoiDbOper(this, oper);

             mapkey = pc.getKey();
            _oper.setPoiFileUrl(mapkey);
            _oper.setPoiCollection(pc);
            _oper.setPoiEditInfo(poiIndex, name);
            dialogTitle = "Saving Waypoint";
            mesg = "Please wait while waypoint is saved";
        }
        else if ( oper == 7) {

            _oper = new CancellablePoiDbOper(this, oper);

            mapkey = pc.getKey();
            _oper.setPoiFileUrl(mapkey);
            _oper.setPoiCollection(pc);
            _oper.setPoiUpdateIcon(poiIndex, iconNameOrExtra);
            dialogTitle = "Saving Waypoint";
            mesg = "Please wait while waypoint is saved";
        }
        else if ( oper == 5){
            dialogTitle = "Deleting "+name+" ...";
            _oper = new CancellablePoiDbOper(this, oper);

            mapkey = pc.getKey();
            _oper.setPoiFileUrl(mapkey);
            _oper.setPoiCollection(pc);
            _oper.setPoiEditInfo(poiIndex, "");
            mesg = "Please wait while the way point is deleted.";
        }
        else {
            if ( oper == 2){
                _oper = new CancellablePoiDbOper(this, oper);

                _oper.setPoiToAdd(lat, lon, alt, 0, name, iconNameOrExtra);
            }
            dialogTitle = "Saving Waypoint";
            mesg = "Please wait while waypoint is saved";
        }

        TrackNavigatorActivity context =
                (TrackNavigatorActivity)getContext();
        context.prepareCancellableDialog(dialogTitle, mesg, _oper);
        context.showDialog(0);
        Thread threadToProcess = new Thread(_oper );
        threadToProcess.start();


    }

    /**
     * Called from the job thread. It clears _oper and moves the result to the UI thread.
     */
    public void poiDbOperResult(
            final int operator, final String poiFileName, final PoiCollection pc, final boolean err, final String mesg, final int poiIndex){
        _oper = null;
        Activity activity = _activity;

        activity.runOnUiThread (new Runnable(){
            public void run() {
                PostDbOper(operator, poiFileName, pc, err, mesg, poiIndex);
            }
        });
    }
    private void updateUiElementsOnWayPtUpdate(){
        //update any poiadapter that is shown.
        if(_poiAdapter != null){
            _poiAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Closes the progress dialog and reports the result. On success it closes the edit dialog (id
     * 6), refreshes the list, and updates the map text or icon for renames and icon changes. An
     * add skips the info dialog and goes straight to the export prompt. Other successes show the
     * info dialog, whose OK does nothing more because addSuccessful is false.
     */
    private void PostDbOper(
            int operator, String poiFileName, final PoiCollection pc, boolean err, String mesg, int poiIndex){
        boolean addSuccessful = false;
        String title;
        String newMessage;
        try{
            _activity.dismissDialog(0);
        }
        catch(Exception e){
        }
        if(err == false){
            if(operator != 5){
                if ( operator == 2){
                    addSuccessful = true;
                }
                title = "Waypoint saved successfully.";
                newMessage = "The waypoint has been saved successfully.";
            }
            else{
                title = "Waypoint deleted.";
                newMessage = "The waypoint has been deleted successfully.";
            }
        }
        else
        {
            if(operator != 5){
                title = "Error saving Waypoint";
                newMessage = "Error saving Waypoint: "+mesg;
            }
            else{
                title = "Error deleting Waypoint";
                newMessage = "Error deleting Waypoint: "+mesg;
            }

        }
        if(err == false){
            try{
                TrackListScreenNavigator.this._activity.dismissDialog(6);
            }
            catch(Exception e){
            }
            if(operator != 2){

                InfoDialogFromPostDbOper  idmo = new InfoDialogFromPostDbOper(addSuccessful);
                _activity.prepareInfoDialog(title, newMessage, idmo);
                _activity.showDialog(1);
            }
            else{
                InfoDialogFromPostDbOperBody(true);
            }
            updateUiElementsOnWayPtUpdate();
            if ( (operator == 4 || operator == 7) &&
                    _poiAdapter != null){
                MapViewLayout mv = getContainerMapView(this.getCurrMapKey());

                PoiIteratorOverlayViewController piov = mv.getFlatPoiListIterController();
                if(piov != null){
                    if ( operator == 4) {
                        piov.changePoiTextOnMap(poiIndex);
                    }
                    else if ( operator == 7) {
                        piov.changePoiIconOnMap(poiIndex);
                    }
                }


            }

        }
        else{
            _activity.prepareInfoDialog(title, newMessage, null);
            _activity.showDialog(1);
        }
    }
    /**
     * OK handler of the info dialog; it carries whether an add succeeded.
     */
    private class InfoDialogFromPostDbOper implements  DialogInterface.OnClickListener{
        private boolean _wayPointAddedSucc;

        public InfoDialogFromPostDbOper(boolean wayPointAddedSucc){
            _wayPointAddedSucc = wayPointAddedSucc;
        }
        public void onClick(DialogInterface dialog, int id) {
            try{
                _activity.dismissDialog(1);
            } catch(Exception e)
            {}
            InfoDialogFromPostDbOperBody(_wayPointAddedSucc);
        }
    }
    /**
     * After an added waypoint it records the rating event; when that returns false, it offers to
     * export the default waypoint collection with method 2.
     */
    private void InfoDialogFromPostDbOperBody(boolean wayPointAddedSucc){
        if(wayPointAddedSucc == true){
            //only export when added.
            boolean rAlert = _activity.significantEventForRating(FeatureFlag.ADD_NEW_WAYPOINT);
            if(rAlert == false){

                RouteDb rtdb = RouteDb.getInstance();

                WayptCollectionEntry wce = rtdb.getWayptCollectionEntry("__default_waypt__", "Default Way Points");
                Vector exportedWayPoints = new Vector();
                exportedWayPoints.addElement(wce);
                exportAction(true, exportedWayPoints, null, 2);
            }
            else{
                Dbg.println("Skipped export prompt because of ralert.");
            }
        }

    }

    /**
     * Hands waypoint-from-GPS to the permission flow.
     */
    private void wayPointFromGps(){

        HelloActivity a = (HelloActivity)getContext();
        a.startOperAfterRequestingPerms(HelloActivity.WAYPOINT_FROM_GPS_OPER, null);
    }
    /**
     * Shows the GPS waypoint dialog (id 6) and starts a location lookup right away; the Locate
     * button starts another lookup.
     */
    void wayPointFromGpsAfterProperPerms(){
        _activity.preparePoiInfoDialog("Please click Locate.", ""
                , "Auto", "Auto", "Auto", "Locate", "Cancel", _locateListener, true);
        _activity.showDialog(6);

        wayPointFromGpsAfterProperPermsBody();

    }
    /**
     * Runs a GetCurrentLocation task behind cancellable dialog 0; the fix arrives in
     * updateLocation.
     */
    private void wayPointFromGpsAfterProperPermsBody(){
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();

        _locationGetter = new GetCurrentLocation(this, getContext());
        activity.prepareCancellableDialog("Locating yourself.", "Please wait while your location is determined",
                _locationGetter);

        activity.showDialog(0);

        _locationGetter.execute();
    }

    /**
     * Called by the location task. It moves the result to the UI thread, passing the error only
     * when no location came back.
     */
    public void updateLocation(final Location location, final String err) {


        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();

        activity.runOnUiThread(new Runnable(){
            public void run() {
                if(location != null){
                    PostGpsQueryResult(location, "");
                }
                else{
                    PostGpsQueryResult(null, err);
                }
            }
        });


    }
    /**
     * Closes the wait dialog. A fix fills the waypoint dialog with its coordinates, its altitude
     * and a Gps- default name; a failure shows the error.
     */
    public void PostGpsQueryResult(Location loc,  String errMesg){
        _locationGetter = null;
        try{
            _activity.dismissDialog(0);
        }
        catch(Exception ex){
        }
        if(loc != null){
            float lon = (float) loc.getLongitude();
            float lat = (float) loc.getLatitude();
            float altm = (float) loc.getAltitude();
            String defaultName = "Gps-"+DateTimeUtil.getCurrentDateTimeForWpt();
            _activity.preparePoiInfoDialog("Please enter WayPoint name and click Save.", defaultName,
                    lat, lon, altm, "Save", "Cancel", _saveOnPoiSelectedFromMap);
        }
        else
        {
            String msg = "Error detecting your current location. "
                    + errMesg;
            _activity.prepareInfoDialog("Error detecting current location.",
                    msg, null);
            _activity.showDialog(1);
        }

    }
    public void	 distBearingAction(View sender){
        measureDistBearingTool(sender);
    }

    /**
     * Regroups pc in the category adapter and builds the expandable list once; setting the adapter
     * again makes the list redraw.
     */
    public ExpandableListView getCategoryPoiView( PoiCollection pc){

        Context context = getContext();
        if(_categoryPoiAdapter == null){
            _categoryPoiAdapter = new CategoryPoiListAdapter(context);
        }
        _categoryPoiAdapter.buildView(pc);


        if(_categoryPoiView == null){
            _categoryPoiView = new ExpandableListView(context);
            addNewView(_categoryPoiView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            _categoryPoiView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    return PoiClickInCategoryView( parent, v, groupPosition, childPosition, id);
                }
            });

        }

        _categoryPoiView.setAdapter(_categoryPoiAdapter); //to make it refresh.

        return _categoryPoiView;

    }
    private boolean PoiClickInCategoryView(ExpandableListView parent, View v,
                                           int gpos, int cpos, long id){
        return false;
    }
    public void  showCurrentStatsAction(){
        showAnalysis(false /* regularAnalyze */, false /*do not forceReanalyze */, true /*currentOnly*/);
    }
    /**
     * Builds the nearby-charts screen once and refills it with the given entries.
     */
    View getNearbyQuadsView(Vector mapEntriesIn){
        if(_nqvb == null){

            Context context = getContext();
            _nqvb = new NearbyQuadsViewBuilder(context, this);
            _nqv        = _nqvb.getView();
            addNewView(_nqv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        _nqvb.buildView(mapEntriesIn);
        return _nqvb.getView();
    }
    public void showNearbyQuadsAction(){
    }
    public void showSearchResultsAsList(Vector selectedCharts){
        View cview  = getNearbyQuadsView(selectedCharts);

        Integer vi = (Integer)cview.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }
    }
    /**
     * Replaces any earlier search-result overlay with one for these charts, then shows the map.
     */
    void addChartSearchResultsToMap(Vector selectedCharts){
        removeChartSearchResultsFromMap();
        _searchResultsOverlay = new SearchResultsOverlayManager(this);
        _searchResultsOverlay.addUIElementsToMap(selectedCharts);
        showMapView();
    }
    void removeChartSearchResultsFromMap(){
        if(_searchResultsOverlay != null){
            _searchResultsOverlay.removeUIElementsFromMap();
            _searchResultsOverlay = null;
        }
    }

    /**
     * Both download buttons download the given charts with goBack set and source code 6.
     */
    @Override
    public void downloadSelectedChartsClicked(Vector selectedCharts) {
        downloadAllCharts(selectedCharts, true, 6);
    }

    /**
     * Keeps the download util so it can be paused; the user is asked before the download starts.
     */
    public void downloadChart(String mapkey, String mapName){
        TrackNavigatorActivity a =
                (TrackNavigatorActivity)getContext();
        _mapdutil = new MapDownloadUtil(a, this);
        _mapdutil.downloadMapWithAsking(mapkey, mapName);

    }
    @Override
    public void downloadAllChartsClicked(Vector charts) {
        downloadAllCharts(charts, true, 6);
    }
    public void downloadAllCharts(Vector selectedCharts, boolean goBack, int downloadedFrom){
        TrackNavigatorActivity a =
                (TrackNavigatorActivity)getContext();
        _mapdutil = new MapDownloadUtil(a, this);
        _mapdutil.downloadMapList(selectedCharts, goBack, downloadedFrom);
    }

    @Override
    public void viewResultsOnMap(Vector selectedCharts) {
        TrackNavigatorActivity context =
                (TrackNavigatorActivity)getContext();

        context.gotoPreviousView();
    }
    public void showRoutesAction(){
        ListView vroutes = getTracknameListView(ROUTE_MODE, null);
        Integer vi = (Integer)vroutes.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }
    }
    /**
     * Opens the route list only when at least one imported route exists; a read error counts as
     * none.
     */
    public void routeAssistanceAction(){
        boolean haveRoutes = false;
        try{
            RouteDb rtdb = RouteDb.getInstance();
            Enumeration e = rtdb.importedTrackKeys();
            haveRoutes = e.hasMoreElements();
        } catch(Exception e){};

        if(haveRoutes == false){

            String mesg = "You have not created or imported any routes.";
            _activity.prepareCustomInfoDialog("No Available Routes.", mesg, (DialogInterface.OnClickListener) null, "Ok");
            _activity.showDialog(1);
            return;
        }
        showRoutesAction();
    }
    /**
     * Builds the waypoint-collection screen once and rebuilds its contents on every call.
     */
    private View getWayptCollectionsView(boolean fetchDataFromStoreOnly){
        if(_wpcBuilder == null){

            _wpcBuilder = new WayptCollectionsViewBuilder(_activity, this);
            _wpcBuilder.buildView();
            _wayptCollView = _wpcBuilder.getView();
            addNewView(_wayptCollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else{
            _wpcBuilder.buildView();
        }
        return _wayptCollView;
    }
    public void showWayptCollectionsAction(){
        View cview  = getWayptCollectionsView(false /*fetchFromStoreeOnly */);
        Integer vi = (Integer)cview.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }
    }
    /**
     * Shows the map screen and sets _currMap to the fixed key for both the map key and the name.
     */
    public void showMapView(){
        MapViewLayout mapView = getContainerMapView(getCurrMapKey());
        this.setRegionName(this.getCurrMapKey(), this.getCurrMapKey());
        Integer vi = (Integer)mapView.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }
    }
    /**
     * Built once; later calls return the same view.
     */
    private View	 getImportManagerView(){
        if(_importManagerView == null){
            ImportManagerViewBuilder imvb = new ImportManagerViewBuilder(this);
            _importManagerView = imvb.getView();
            addNewView(_importManagerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return _importManagerView;
    }
    public void importManagerAction(){
        Integer vi = (Integer)getImportManagerView().getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }
    }
    /**
     * One import util serves GPX/KML picks, file URLs and URIs; cancelBackgroundThreads pauses and
     * drops it.
     */
    public void importGpxKmlAction(){
        if(_ifu == null){

            _ifu = new ImportFileUtil(_activity);
        }
        _ifu.importGpxKml();
    }
    public void importFileUrl(String fileUrl){
        if(_ifu == null){

            _ifu = new ImportFileUtil(_activity);
        }
        _ifu.importFile(fileUrl);
    }
    /**
     * Refuses when GPS is off. Otherwise it loads the route into the map, shows the realtime
     * overlay and sets the route-assist button to state 0. It then starts the controller with the
     * map's route-assist listener.
     */
    public void	startRouteAssistance(RouteAugmentedWithAssistance augmentedRoute,TrackStore.TrackEntry keepTrackForDebug
            , boolean firstTimePoll){
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        boolean gpsEnabled = GetCurrentLocation.isGpsEnabled(activity);
        if(gpsEnabled == false){

            String errMesg = "GPS is disabled. Please enable GPS for Route Assistance.";
            activity.prepareInfoDialog("GPS Disabled" , errMesg, null);
            activity.showDialog(1);
            return;
        }
        TrackingController tc = getTrackingController();

        String mapkey = (String)_currMap.first;
        String mapname = (String)_currMap.second;

        MapViewLayout mv = getContainerMapView(mapkey);

        mv.setUpAugmentedRoute(augmentedRoute, firstTimePoll);
        setupRealtimeTrackOverlay();
        ((HelloActivity)activity).setButtonState(HelloActivity.ROUTE_ASSISTANCE_BUTTON, 0);
        _activity.supportInvalidateOptionsMenu();
        tc.startRouteAssistance(mapkey, mapname, mv.getRouteAssistUIListener(),
                augmentedRoute, keepTrackForDebug);

    }
    private void removeUIElementsForAisstance(){

        MapViewLayout mv = getContainerMapView(getCurrMapKey());
        mv.doneWithAutoAssistMode();
    }
    /**
     * Stops the controller, stops the overlay if no other location feature needs it, removes the
     * map UI, and sets the button back to state 1.
     */
    private void stopRouteAssistance(){
        getTrackingController().stopRouteAssistance();
        stopRealtimeTrackOverlayIfNecessary(2);
        removeUIElementsForAisstance();
        ((HelloActivity)_activity).setButtonState(HelloActivity.ROUTE_ASSISTANCE_BUTTON, 1);
        _activity.supportInvalidateOptionsMenu();
    }
    /**
     * Starts a new route on the map unless one is already being edited, switching to the map
     * screen first if needed.
     */
    public void	newRoutesAction(){

        Context context = getContext();
        MapViewLayout mapView = getContainerMapView(getCurrMapKey());
        boolean needRtWpEdit = true;
        if(mapView.isRouteEditingOn() == true){
            needRtWpEdit = false;
            TrackNavigatorActivity a =
                    (TrackNavigatorActivity)context;
            a.prepareInfoDialog("Route editing is on.", "A route is currently being edited/created.", null);
            a.showDialog(1);
        }
        if(needRtWpEdit == true){
            if(getCurrentViewType() != MAP_VIEW_TYPE){
                Integer vi = (Integer)mapView.getTag();
                if(vi != null){
                    pushCurrentView(vi.intValue());
                }
            }
            mapView.startRouteEditing(null, null);
        }

    }
    /**
     * Loads exactly one checked route for editing on a new thread behind progress dialog 3; the
     * result comes back through editableRouteOperResult.
     */
    public void	editRoutesAction(){
        Context context = getContext();
        MapViewLayout mapView = getContainerMapView(getCurrMapKey());
        boolean editAlreadyOn = mapView.isRouteEditingOn();
        if(editAlreadyOn == true){
            TrackNavigatorActivity a =
                    (TrackNavigatorActivity)context;
            a.prepareInfoDialog("Route editing is on.", "A route is currently being edited/created.", null);
            a.showDialog(1);
            return;
        }

        VectorBasedListAdapter tadapter = _trackNameAdapter;
        int count = tadapter.getCount();

        int hcOffset = _trackNameView.getHeaderViewsCount();
        TrackEntry te = null;
        boolean tooManySelected = false;
        for(int i = 0; i < count; i++){

            if(_trackNameView.isItemChecked(i+hcOffset) == true){
                Object o = tadapter.getItem(i);
                if(o != null){
                    TrackEntryHolder teh = (TrackEntryHolder)o;
                    if(te != null){
                        tooManySelected = true;
                        break;
                    }
                    te = teh.getTrackEntry();
                }
            }
        }
        if(tooManySelected == true){
            _activity.prepareInfoDialog("Multiple items selected", "Please select specific route for editing.", null);
            _activity.showDialog(1);
        }
        else if(te != null){
            _ersu = new EditableRouteSaverLoader(
                    1,this);
            _ersu.setLoadArgs(te);
            _activity.prepareNonCancellableProgressDialog(
                    "Loading.",
                    "Please wait while we load for editing...");
            _activity.showDialog(3);
            Thread trdtoUse = new Thread(_ersu);
            trdtoUse.start();

        }
    }
    /**
     * Called from the loader thread. It clears _ersu and moves the result to the UI thread.
     */
    public void	editableRouteOperResult(final int operType, final boolean err,
                                             final String errMesg, final TrackEntry trackEntry,
                                             final EditableRoute eru){
        _ersu = null;
        Activity context = _activity;
        context.runOnUiThread (new Runnable(){
            public void run() {
                PostEditableRouteOperResult(operType, err,  errMesg, trackEntry, eru);
            }
        });

    }
    /**
     * On success it starts editing, moves the map to the route's last point and pushes the map.
     * Example: with four points, the map moves to index 3. An error shows its message; a success
     * without a route or an entry does nothing.
     */
    private void	PostEditableRouteOperResult(int operType, boolean err,
                                                 String errMesg, TrackEntry trackEntry,
                                                 EditableRoute eru){

        try{
            _activity.dismissDialog(3);
        } catch(Exception e){}

        if(err == false && eru != null  && trackEntry != null){

            //now start editing this route.

            MapViewLayout mv = getContainerMapView((String)_currMap.first);



            mv.startRouteEditing(trackEntry, eru);
            Integer vi = (Integer)mv.getTag();

            FloatVector lons = eru.getLongitudeArray();
            FloatVector lats = eru.getLatitudeArray();
            if(lons.getSize() > 0){

                int last = lons.getSize()-1;

                float lastlon = lons.elementAt(last);
                float lastlat = lats.elementAt(last);
                mv.moveMapToLonLat(lastlon, lastlat);
            }
            if(vi != null){
                pushCurrentView(vi.intValue());
            }
        }
        else if(err == true){
            String errmsg = "";
            if(errMesg != null){

                errmsg+=errMesg;
            }
            _activity.prepareInfoDialog("Error", errmsg, null);
            _activity.showDialog(1);
        }
    }
    /**
     * Creates the lat/lon layer once, then shows or hides it.
     */
    public void enableLatLonLayer(boolean enable) {
        MapViewLayout mapView = getContainerMapView();
        if(_latLonLayer == null) {
            _latLonLayer = new LatLonLayer(mapView);
        }
        _latLonLayer.showLatLonLayer(mapView, enable);
    }
    /**
     * Sets up the realtime overlay only when overlay support is on and recording, auto-follow,
     * route assistance or the anchor alarm is active.
     */
    private void setupRealtimeTrackOverlayIfNecessary(){
        if(TrackManager.REALTIME_OVERLAY_SUPPORTED == false){
            return;
        }
        boolean doingAutoFollow = TrackManager.getFollowLocationOn();
        boolean isRecording = TrackManager.getRecordingOn();
        boolean doingAutoRouting = TrackManager.getRouteAssistanceOn();
        boolean anchorAlarmOn = TrackManager.getAnchorAlarmOn();
        if( doingAutoFollow == false && isRecording == false &&
                doingAutoRouting == false && anchorAlarmOn == false) {
            return;
            //realTime track not required.
        }
        setupRealtimeTrackOverlay();
    }
    /**
     * Does nothing while an overlay exists. Otherwise it makes the map screen the location
     * follower, moves it to the last known location and starts the overlay. It also keeps the
     * screen on and shows the anchor overlay and exit button when an anchor alarm is active.
     */
    private void setupRealtimeTrackOverlay(){
        if(_rtto == null){

            MapViewLayout  mv = getContainerMapView(getCurrMapKey());
            TrackManager.setCurrentLocationFollower(mv);
            LocationWrapper lw = TrackManager.getLastKnownLocationWrapper();
            if(lw != null){
                mv.updateLocationForAutoFollow(lw);
            }
            _rtto = new RealtimeTrackOverlay(mv );
            _rtto.OnActivityResume();
            this.keepScreenOn(true);
            MapView mapView = mv._mapView;
            mapView.setInteractingWithMap(false);
            this.setUpAnchorAlarmOverlayIfNecessary();
            Button exitAlarmButton = _containerMapView.getExitAlarmButton();
            if(_anchorAlarmOverlay != null){
                _anchorAlarmOverlay.setupOverlay(true);
                this.setUpExitAnchorButton(true);
            }
            else{
                this.setUpExitAnchorButton(false);
            }

        }
    }
    /**
     * Undoes setupRealtimeTrackOverlay. It detaches the follower, stops and frees the overlay,
     * clears keep-screen-on, resets the speed and location display, and hides the anchor overlay.
     */
    private void pauseOrStopRealtimeTrackOverlay(){
        if(TrackManager.REALTIME_OVERLAY_SUPPORTED == false){
            return;
        }
        if(_rtto != null){
            TrackManager.setCurrentLocationFollower(null);
            _rtto.OnActivityPause();
            _rtto.deallocObject();
            _rtto = null;
            this.keepScreenOn(false);
            MapViewLayout  mv = getContainerMapView(getCurrMapKey());
            mv.setSpeedFeedbackView(Double.NaN, Double.NaN, false, Double.NaN, Double.NaN);
            mv.clearMyLocationAction();
            MapView mapView = mv._mapView;
            mapView.setInteractingWithMap(false);
            if(_anchorAlarmOverlay != null){
                _anchorAlarmOverlay.setupOverlay(false);
            }
        }
    }


    /**
     * Asks whether to reset or show the rating stats in dialog 2.
     */
    private void  debugRatingStats(){
            _activity.prepareAskDialog("Reset or Show Stats", "Yes to Reset. No to View Stats",
                _resetRatingsDbClicked,
                _showRatingsDbClicked);
        _activity.showDialog(2);
    }
    void sortWayPointsAction(){
        if(_poiAdapter != null){

            _poiAdapter.sort();
            _poiAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Sorting applies only to the route list.
     */
    void sortRoutesAction(){
        if(_trackNameViewMode == ROUTE_MODE){
            if(_trackNameAdapter != null){
                _trackNameAdapter.sort(_trackEntryHolderComparator);
                _trackNameAdapter.notifyDataSetChanged();
            }

        }

    }
    /**
     * Helper callback; a null entry is skipped.
     */
    @Override
    public void routeToWayPoint(TrackEntry te) {
        if(te != null){
            startRouteAssistActionBodyForTrackEntry(te);
        }

    }
    /**
     * Runs a GotoWayPointHelper for the waypoint; it reports back through this class's helper
     * listener.
     */
    private void gotoWayPointBody(Poi poi ){
        GotoWayPointHelper wph;
        TrackNavigatorActivity context =
                (TrackNavigatorActivity)getContext();
        wph = new GotoWayPointHelper(context, poi, this);
        wph.execute();
    }
    /**
     * Hands the waypoint to the permission flow.
     */
    void gotoWayPoint(Poi poi){
        HelloActivity a = (HelloActivity)getContext();
        a.startOperAfterRequestingPerms(HelloActivity.GOTO_WAYPOINT_OPER, poi);
    }
    /**
     * Runs after permissions. It refuses when route assistance is running, then checks map expiry
     * with Pair(GOTO_WAYPOINT_OPER_ID, poi).
     */
    void gotoWayPointWithMapExpiryCheck(Poi poi){

        if(canDoRouteAssistance() == false){
            return;
        }
        Integer oper = new Integer(GOTO_WAYPOINT_OPER_ID);
        Pair argToPass = new Pair(oper, poi);
        MapExpiredHelper    mapExpiredHelper = new MapExpiredHelper(_activity, argToPass, this);
        mapExpiredHelper.execute();
    }
    /**
     * Toggles the measuring tool on the map; the sender button shows an on background while the
     * tool is present.
     */
    void measureDistBearingTool(View sender){

        MapViewLayout mapView = getContainerMapView(getCurrMapKey());


        if(_measureTool == null){

            Context context = getContext();
            _measureTool = new DistanceBearingView(context, mapView);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mapView.addOverlayViewController(_measureTool, lp);
            sender.setBackgroundResource(R.drawable.button_is_on_selector);

        }
        else{

            mapView.removeOverlayViewController(_measureTool);
            _measureTool = null;
            sender.setBackgroundResource(R.drawable.borderless_button_selector);
        }

    }
    /**
     * Removes the measuring tool if it exists, without touching any button.
     */
    void endDistBearingAction(){

        if(_measureTool != null){

            MapViewLayout mapView = getContainerMapView(getCurrMapKey());
            mapView.removeOverlayViewController(_measureTool);
            _measureTool = null;
        }

    }
    /**
     * After a successful download it shows the map screen if needed and lets the map react; a
     * failure changes nothing here.
     */
    public void onDownloadFinish(final boolean success)
    {
        if (success) {
            MapViewLayout mv = getContainerMapView(getCurrMapKey());
            if (getCurrentViewType() != MAP_VIEW_TYPE) {
                Integer vi = (Integer)mv.getTag();
                if (vi != null) {
                    pushCurrentView(vi.intValue());
                }
            }
            mv.postSuccessfulDownload();
        }
    }

    /**
     * Built once; each call rebuilds its rows from the features at the tapped point.
     */
    private View getNearbyFeaturesView(FeaturesAtPoint featuresAtPoint){
        if(_nfvb == null){

            MapViewLayout mapView = getContainerMapView(getCurrMapKey());

            _nfvb = new NearbyFeaturesViewBuilder(this);
            _nfv  = _nfvb.getView();
            addNewView(_nfv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        _nfvb.buildView(featuresAtPoint);
        return _nfv;
    }
    void nearbyFeaturesAction(FeaturesAtPoint featuresAtPoint){

        View cview = getNearbyFeaturesView(featuresAtPoint);

        Integer vi = (Integer)cview.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }

    }
    View getSearchChartsView(){
        if(_scvb == null){
            _scvb = new SearchChartsViewBuilder(this);
            _scv = _scvb.getView();
            addNewView(_scv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return _scv;
    }
    public void searchChartsAction(){
        View cview = getSearchChartsView();

        Integer vi = (Integer)cview.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }

    }
    void tidesAndCurrentsActionLegacy() {
        Context context = getContext();

        Intent tideViewIntent = new Intent(context,
                WeatherCountryListActivity.class);
        context.startActivity(tideViewIntent);
    }
    /**
     * Hands the saved stations to the map only when there are any.
     */
    private void setupStationOverlay(){
        StationsToShowOnMap stom = StationsToShowOnMap.getInstance();
        Vector stationV = stom.getStationV();
        if(stationV != null && stationV.size() > 0){
            MapViewLayout mapView = getContainerMapView();
            mapView.setStationList(stationV);
        }

    }
    void mapListAction(){
        if(_mtsvb == null){
            _mtsvb = new MapTestScreenViewBuilder(this);
        }
        _mtsvb.fetchListAndBuildView();
    }
    /**
     * The first view passed is added as a child; the tag of the view passed is what gets pushed.
     */
    void showMapListView(View mapListView){
        if(_mapListView == null){
            _mapListView = mapListView;
            addNewView(mapListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Integer vi = (Integer)mapListView.getTag();
        if(vi!= null){
            pushCurrentView(vi.intValue());
        }
    }
    /**
     * Passes the source settings to the map, reloads the style and shows the map.
     */
    void showSpecificMapSource(String sourceType, String defaultStyleUrl, String tileServerForStyleUrl){
        MapViewLayout mapView = getContainerMapView();
        mapView.addMarineListTxtArgs(sourceType, defaultStyleUrl, tileServerForStyleUrl);
        restartMap();
        showMapView();

    }
    void showTestActivityAction(){
        Context context = getContext();

        Intent testIntent = new Intent(context,
                TestActivity.class);
        context.startActivity(testIntent);
    }
    /**
     * Toggles map debug and shows the center and zoom in the info dialog.
     */
    void toggleDebugAction(){
        MapViewLayout mapView = getContainerMapView();
        MapView mapboxmapView = mapView._mapView;
        mapboxmapView.toggleDebug();
        com.mapbox.mapboxsdk.geometry.LatLng cord = mapboxmapView.getCenterCoordinate();
        String info = "lon="+cord.getLongitude();
        info += "lat="+cord.getLatitude();
        info+="zoom="+mapboxmapView.getZoomLevel();
        _activity.prepareInfoDialog("Map State", info, null);
        _activity.showDialog(1);
    }
    void registerAction(){
        ActivityWithBuiltInDialogs context
                = (ActivityWithBuiltInDialogs)getContext();


         KeyVerificationUtil kvu = new KeyVerificationUtil(context, null);
        kvu.execute();

    }
    /**
     * Runs the download prompter at most once per navigator: once created it is kept. It is
     * skipped when the download grid is already on or when the prompter says not to run. Returns
     * the prompter's result.
     */
    private boolean promptToDownloadIfNecessary(){
        if(_downloadMapPropter != null){
            return false;
        }
        MapViewLayout mapView = getContainerMapView();
        if(mapView.isDownloadGridEnabled() == true){
            //already on.
            return false;
        }
        boolean shouldRunDownloadPrompter = PromptToDownloadMaps.shouldRunDownloadPrompter();
        if(shouldRunDownloadPrompter == false){
            return false;
        }
        _downloadMapPropter = new PromptToDownloadMaps(mapView);
        return  _downloadMapPropter.execute();
    }
    private AisHelper getAisHelper(){
        if(_aisHelper == null){
            _aisHelper = new AisHelper(this);
        }
        return _aisHelper;
    }
    void toggleAis(){
        AisHelper aisHelper = getAisHelper();
        aisHelper.toggleAis();
        _activity.supportInvalidateOptionsMenu();

    }
    boolean isAisOn(){
        return NmeaInstrumentsService.getNmeaInstrumentsOn();
    }
    /**
     * Reads the periodic notification mode from the saved state and replaces it with the type
     * SubscrDb currently requires when the two differ.
     */
    private void OnActivityCreateHandlePeriodicNotifs(Bundle savedInsatance){
        _notifType  = 0;

        if(savedInsatance != null) {
            String action = savedInsatance.getString("mode");
            if(action != null){
                _notifType = HelloActivity.PeriodicNotifModeStringToType(action);
                if(_notifType != 0){
                    //now check if still that applies.
                    Vector productV = new Vector();
                    Vector countriesV = new Vector();
                    int notifTypeRequired = SubscrDb.getInstance().notificationTypeRequired(productV, countriesV);

                    if(notifTypeRequired != _notifType){
                        Dbg.println("mbgl:Change from:"+_notifType+"to:"+notifTypeRequired);
                        _notifType  = notifTypeRequired;

                    }
                }
            }

        }
    }
    /**
     * Handles a pending notification once, since the type is cleared before the handler runs.
     * Returns true when one was handled.
     */
    private boolean OnActivityResumeHandlePeriodicNotifs(){
        if(_notifType != 0) {
            PeriodicNotifClickHandler pnch = new PeriodicNotifClickHandler(_activity, _notifType);
            _notifType = 0;
            pnch.execute();
            return true;
        }
        return false;
    }
    /**
     * Built once; the tide graph screen's index is kept for getCurrentViewType.
     */
    private View getTideGraphView(){
        if(_tgb == null){
            _tgb = new TideGraphBuilder(this);
            View tgv = _tgb.getView();
            addNewView(tgv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            _tideGraphContainerView = tgv;
        }
        return _tgb.getView();
    }
    /**
     * Needs the map screen to exist. It shows predictions for the station with argument 3 and
     * pushes the graph.
     */
    private void showTideGraphsForStation(String stationId){

        View cview = getTideGraphView();
        MapView mv = _containerMapView._mapView;
        _tgb.showPredsForStation(stationId, mv, 3);
        Integer vi = (Integer)cview.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }

    }
    /**
     * Seven country codes get tides without a subscription check. Example: US returns false and GB
     * returns true.
     */
    private static boolean needSubscrCheckForTidesForThisCountry(String countryCode) {
        String freeTidesCountries[] = {"AU", "CA", "DE", "NL", "NO", "NZ", "US"};
        for (int i = 0; i < freeTidesCountries.length; i++) {
            if (countryCode.equals(freeTidesCountries[i]))
                return false;

        }
        return true;

    }
    /**
     * Display names for four codes; any other code is returned unchanged.
     */
    static String getCountryNameFromTideCountryCode(String countryCode) {
        if (countryCode.equals("GB"))
            return "UK";
        if (countryCode.equals("CB"))
            return "Caribbean";
        if (countryCode.equals("SA"))
            return "Persian/Arabian Gulf & Red Sea";
        if (countryCode.equals("ID"))
            return "Malaysia";

        return countryCode;
    }
    /**
     * Looks up the station row in the map, and an error row shows its message. Countries outside
     * the free list need a valid tide subscription; otherwise a purchase dialog opens and nothing
     * else happens. Network stations launch the station activity with a type of 0 (tide), 1
     * (current) or 2 (active current); other stations show the local tide graph.
     */
    public void displayTideForStation(String stnId){
        MapView mv = this._containerMapView._mapView;

        StationRow row = mv.getStationRow(stnId);

        if(row.getErr() == true){

            String errorText = row.getErrorString();
            _activity.prepareInfoDialog("Error", errorText, null);
            _activity.showDialog(1);
        }
        else{

            String countryCode = row.getCountryCode();
            if (needSubscrCheckForTidesForThisCountry(countryCode)) {
                if (!SubscrDb.getInstance().hasValidTideSubscriptionForCountry(countryCode)) {
                    _countryCodeForTidePurchase = countryCode;
                    String localCountryName = getCountryNameFromTideCountryCode(countryCode);
                    String title = localCountryName + " Tides Purchase Needed";
                    String errorText = "Forecasts for this station require purchase for " + localCountryName + " Tides.";
                    _activity.prepareCustomAskDialog(title, errorText, "Purchase", "Purchase Later",
                            _purcheTidalProductClicked, null);
                    _activity.showDialog(2);
                    return;
                }
            }

            if(row.isNetworkStation() == true){


                // Stays 0 when none of the network checks match.
                int cantLaunchType = 0;
                if(row.isNetworkTideStation() == true){
                    cantLaunchType = 0;

                }
                else if(row.isNetworkCurrentStation() == true){

                    cantLaunchType = 1;
                }
                else if(row.isNetworkActiveCurrentStation() == true){

                    cantLaunchType = 2;
                }

                StationEntry se = StationEntry.makeStationEntry(row.getStationId(),
                        row.getStationName(), (float)row.getLongitude(), (float)row.getLatitude(), cantLaunchType);

                LaunchStationDataActivityUtil lsdu = new LaunchStationDataActivityUtil(this._activity, se);
                lsdu.execute();

            }
            else{

                this.showTideGraphsForStation(stnId);

            }


        }
    }
    /**
     * Added once; the map screen must exist.
     */
    private void addTideStnClickHandler(){
        if(_tideclickhandler == null){
            _tideclickhandler = new TideStnClickController(this);
            _containerMapView.addOverlayViewController(_tideclickhandler, null);
        }

    }
    private void removeTideStnClickHandler(){
        if(_tideclickhandler != null){
            _containerMapView.removeOverlayViewController(_tideclickhandler);
            _tideclickhandler = null;
        }

    }
    void tidesAndCurrentsAction() {
        toggleTideCurrents();
    }
    /**
     * Turning tides off is immediate. Turning them on first refreshes the tide database, and
     * tideDbRefreshed enables them only on success.
     */
    void toggleTideCurrents(){

        if(TrackStorePreferences.getInstance().getTideCurrentsEnabled()){
            this.enableOrDisableTideCurrents(false);
        }
        else{
            DownloadTideDbUtil dtdu = new DownloadTideDbUtil(_activity, this);
            dtdu.refreshBlcWeatherDb(false);
        }
    }
    public void tideDbRefreshed(boolean success, boolean newChartAvailable)    {
        if(success){
            this.enableOrDisableTideCurrents(true);
        }
    }
    /**
     * Matches the tide tap handler to the preference, then reloads the map style.
     */
    public void restartMap(){


        if(TrackStorePreferences.getInstance().getTideCurrentsEnabled()){
            this.addTideStnClickHandler();
        }else{
            this.removeTideStnClickHandler();
        }

        _containerMapView.setStyleRegular()  ;

    }
    void enableOrDisableTideCurrents(boolean enable){

        TrackStorePreferences tsp =
                TrackStorePreferences.getInstance();
        tsp.setTideCurrentsEnabled(enable);
        tsp.savePreferences();
        restartMap();
    }
    void dailyGraphAction(){
        if(_tgb != null){
            _tgb.dailyTideGraph();
        }

    }
    void weeklyGraphAction(){
        if(_tgb != null){
            _tgb.weeklyTideGraph();
        }

    }
    void monthlyGraphAction(){
        if(_tgb != null){
            _tgb.monthlyTideGraph();
        }

    }
    void addStationToFavAction(){
        if(_tgb != null){
            _tgb.addFavorite();

        }

    }
    /**
     * True when no tide graph exists yet.
     */
    boolean canShowMonthlyTideGraph() {
        if(_tgb != null){
            return _tgb.canShowMonthlyTideGraph();
        }
        return true;
    }
    private void testSendSentence(){


        FileUtil.testSanitizeWptName();
        MathUtil.testFindPointInRelationToVector();
        MapViewLayout  mv = getContainerMapView(getCurrMapKey());
        MapView mapView = mv._mapView;

        SendToAutoPilot.sendTestSentencesToAutoPilot(mapView);
    }
    /**
     * Created once for the map screen.
     */
    private AnchorAlarmOverlay createOrGetAnchorAlarmOverlay(){
        if(_anchorAlarmOverlay == null){
            MapViewLayout  mv = getContainerMapView(getCurrMapKey());
            _anchorAlarmOverlay = new AnchorAlarmOverlay(mv);
        }
        return _anchorAlarmOverlay;
    }
    /**
     * Creates the anchor overlay only when the alarm is on and no overlay exists.
     */
    private void setUpAnchorAlarmOverlayIfNecessary(){
        boolean anchorAlarmOn = TrackManager.getAnchorAlarmOn();
        if(_anchorAlarmOverlay == null && anchorAlarmOn == true){
            MapViewLayout  mv = getContainerMapView(getCurrMapKey());
            _anchorAlarmOverlay = new AnchorAlarmOverlay(mv);
        }
    }
    /**
     * Refuses when GPS is off. Otherwise it starts the alarm, the realtime overlay and a fresh
     * anchor overlay, freeing any earlier overlay, including one the realtime setup just created,
     * and shows the exit button.
     */
    private void startAnchorAlarm(double lon, double lat){
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)getContext();
        boolean gpsEnabled = GetCurrentLocation.isGpsEnabled(activity);
        if(gpsEnabled == false){

            String errMesg = "GPS is disabled. Please enable GPS for Anchor Alarm.";
            activity.prepareInfoDialog("GPS Disabled" , errMesg, null);
            activity.showDialog(1);
            return;
        }
        getTrackingController().startAnchorAlarm(lon, lat);
        this.setupRealtimeTrackOverlay();
        //present a persistent icon here.
        MapViewLayout  mv = getContainerMapView(getCurrMapKey());
        if(_anchorAlarmOverlay != null){
            _anchorAlarmOverlay.deallocObject();
        }
        _anchorAlarmOverlay = new AnchorAlarmOverlay(mv);
        this.setUpExitAnchorButton(true);
    }
    /**
     * The button's listener is set again each time the button is shown.
     */
    private void setUpExitAnchorButton(boolean enable){
        Button exitAlarmButton = this.getContainerMapView().getExitAlarmButton();
        if(enable){

            exitAlarmButton.setVisibility(View.VISIBLE);
            exitAlarmButton.setOnClickListener( new View.OnClickListener(){
                public void onClick(View v) {
                    stopAnchorAlarm();
                }
            });
        }
        else{
            exitAlarmButton.setVisibility(View.GONE);
        }

    }
    /**
     * Stops the alarm and, if nothing else needs it, the overlay; it frees the anchor overlay and
     * hides the exit button.
     */
    private void stopAnchorAlarm(){
        getTrackingController().stopAnchorAlarm();
        stopRealtimeTrackOverlayIfNecessary(3);
        if(_anchorAlarmOverlay != null){
            _anchorAlarmOverlay.deallocObject();
            _anchorAlarmOverlay = null;
        }
        this.setUpExitAnchorButton(false);
    }
    /**
     * Toggles the alarm: when off it starts at the given Pair(lon, lat), and when on it stops.
     * When the map is not on display, it shows the map, clearing flat waypoints if an alarm was
     * started at a valid position.
     */
    private void anchorAlarmActionBody(Pair latLon){

        boolean errFlag = _activity.significantEventForRating(FeatureFlag.ANCHOR_ALARM_USED, false /*user will see dialog */);
        boolean centerOnMap = false;
        if(TrackManager.getAnchorAlarmOn() == false){
            double lon = ((Double )latLon.first).doubleValue();
            double lat = ((Double )latLon.second).doubleValue();
            this.startAnchorAlarm(lon, lat);
            _activity.supportInvalidateOptionsMenu()		;
            if(Double.isNaN(lon) == false && Double.isNaN(lat) == false){
                centerOnMap  = true;
            }
        }
        else{
            this.stopAnchorAlarm();
            _activity.supportInvalidateOptionsMenu()		;
        }

        if(getCurrentViewType() != TrackListScreenNavigator.MAP_VIEW_TYPE){
            showMapView();
            if(centerOnMap){

                MapViewLayout mapView = getContainerMapView(getCurrMapKey());
                mapView.clearFlatPOIsAction();
            }


        }
    }
    /**
     * Checks map expiry with Pair(ANCHOR_ALARM_ACTION_OPER_ID, coordinates); anchorAlarmActionBody
     * runs on a valid result.
     */
    void anchorAlarmActionWithMapExpiryCheck(Pair latLon){

        Integer oper = new Integer(ANCHOR_ALARM_ACTION_OPER_ID);

        Pair argToPass = new Pair(oper, latLon);
        MapExpiredHelper mapExpiredHelper = new MapExpiredHelper(_activity, argToPass, this);
        mapExpiredHelper.execute();

    }
    /**
     * Passes Pair(lon, lat) to the permission flow; the expiry check and anchorAlarmActionBody
     * follow.
     */
    void anchorAlarmAction(final double lon, final double lat){
        HelloActivity activity = (HelloActivity)getContext();
        activity.startOperAfterRequestingPerms(HelloActivity.ANCHOR_ALARM_OPER, new Pair(new Double(lon), new Double(lat)));
    }
    /**
     * Stores the position and asks the user; Yes runs _resetAnchorPositionClicked.
     */
    void updateAnchorPositionAfterAsking(final double lon, final double lat){
        _resetAnchorToPosition =  new Pair(new Double(lon), new Double(lat));
        _activity.prepareAskDialog("Reset Anchor Alarm?", "Anchor alarm already set. This will reset anchor alarm to new position. Continue?",
                _resetAnchorPositionClicked, null);
        _activity.showDialog(2);
    }
    /**
     * NaN coordinates change nothing. Otherwise it moves the alarm and the overlay and shows the
     * map.
     */
    private void updateAnchorPosition(double lon, double lat){
            if(Double.isNaN(lon) == true || Double.isNaN(lat) == true){
                return;
            }
            TrackManager.updateAnchorPosition(lon, lat);
            AnchorAlarmOverlay aao = _anchorAlarmOverlay;
            if(aao !=null){
                aao.updateAnchorPosition(lon, lat);
            }
            if(getCurrentViewType() != TrackListScreenNavigator.MAP_VIEW_TYPE){
                showMapView();
                if(Double.isNaN(lon) == false && Double.isNaN(lat) == false){

                    MapViewLayout mapView = getContainerMapView(getCurrMapKey());
                    mapView.clearFlatPOIsAction();
                }
            }


    }
    /**
     * Shares the listed collection from the waypoint list, or delegates to the builder on the
     * collections screen; other screens do nothing.
     */
    void shareAction(){
        int vtype = getCurrentViewType();
        if(vtype == POI_LIST_VIEW_TYPE){

            PoiCollection pc = _poiAdapter.getPoiCollection();
            String wayptKey = RouteDb.getWayPointsKeyFromFileUrl(pc.getKey());
            RouteDb rdb = RouteDb.getInstance();
            String mapname = rdb.getWayptCollectionNameFromKey(wayptKey);

            WayptCollectionEntry wce = rdb.getWayptCollectionEntry(wayptKey, mapname);

            Vector selectedWayPoints = new Vector();
            selectedWayPoints.add(wce);
            exportAction(true, selectedWayPoints, null, -1);
        }
        else if (vtype == WAYPTCOLLECTIONS_VIEW_TYPE) {
            _wpcBuilder.shareAction();
        }
    }
    String getForeCastTypeAsString(){
        if(_gribOverlay != null){
            return MapConsts.WeatherForecastConsts.getForecastTypeToName(_gribOverlay.getForeCastType());
        }
        return "";
    }
    /**
     * Adds and runs a forecast overlay and raises the minimum zoom to 5 while it is on; removing
     * it sets the minimum zoom back to 0.
     */
    private void startGribOverlay(int forecastType){
        MapViewLayout  mv = getContainerMapView(getCurrMapKey());
        MapView mapView = mv._mapView;
        GribOverlayViewController gov = new GribOverlayViewController(this, forecastType);
        mv.addOverlayViewController(gov, null);
        gov.execute();
        _gribOverlay = gov;
        mapView.setMinZoom( 5.0);
    }
    private void removeCurrentGribOverlay(){
        MapViewLayout  mv = getContainerMapView(getCurrMapKey());
        MapView mapView = mv._mapView;
        _gribOverlay.removeFromMap();
        mv.removeOverlayViewController(_gribOverlay);
        _gribOverlay = null;
        mapView.setMinZoom( 0.0);
    }
    /**
     * An existing overlay is removed whatever its type; a new one starts only when none was on.
     */
    public void togglePrediction(int forecastType){
        if(_gribOverlay == null){

            startGribOverlay(forecastType);
        }
        else{

            removeCurrentGribOverlay();
        }
    }
    private void toggleWindPrediction(){
        togglePrediction(1);
    }
    public void windPredictionAction(){
        this.toggleWindPrediction();
    }
    public boolean isForecastOverlayOn(int forecastType){
        if(_gribOverlay != null){

            return _gribOverlay.getForeCastType() == forecastType    ? true : false;
        }
        return false;
    }
    public boolean isAnyForecastOverlayOn(){
        return _gribOverlay != null || _lakeTempsOverlay != null;
    }

    public void toggleLakeTempsOverlay(){
        MapViewLayout  mv = getContainerMapView(getCurrMapKey());
        if(_lakeTempsOverlay == null){
            LakeTempsOverlayViewController ltov = new LakeTempsOverlayViewController(this);
            mv.addOverlayViewController(ltov, null);
            ltov.execute();
            _lakeTempsOverlay = ltov;
        }
        else{
            _lakeTempsOverlay.removeFromMap();
            mv.removeOverlayViewController(_lakeTempsOverlay);
            _lakeTempsOverlay = null;
        }
    }
    public boolean isLakeTempOverlayOn(){
        return _lakeTempsOverlay != null;
    }
    boolean isWindPredictionEnabled(){
        return isForecastOverlayOn(0);
    }

    /**
     * The same type turns the overlay off, and a different type replaces it. Example: with type 1
     * on, asking for type 2 removes 1 and starts 2.
     */
    public void stopAndStartOrTogglePrediction(int forecastType){
        if(_gribOverlay == null){

            startGribOverlay(forecastType);
        }
        else{
            int oldForecastType = _gribOverlay.getForeCastType();

            removeCurrentGribOverlay();
            if(oldForecastType != forecastType){
                startGribOverlay(forecastType);
            }
        }
    }
    /**
     * Built once; each call refills it for the tapped feature and overlay index.
     */
    private View getWindPredictionAtLocationView(Feature cachedFeature, Vector featureInfoV, int overlayIndex){
        if(_wpatlocBuilder == null){

            _wpatlocBuilder = new WindPredictionAtLocationBuilder(this);
            _windPredsAtLocationView = _wpatlocBuilder.getView();

            addNewView(_windPredsAtLocationView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        _wpatlocBuilder.buildView(cachedFeature, featureInfoV, overlayIndex);
        return _windPredsAtLocationView;
    }
    public void showWindPredsAtLocation(Feature cachedFeature, Vector featureInfoV, int overlayIndex){
        View cview = getWindPredictionAtLocationView(cachedFeature, featureInfoV, overlayIndex);
        Integer vi = (Integer)cview.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }
    }
    /**
     * Built once; each call refills it with the forecast times and marks the selected one.
     */
    private View getAvailablePredictionTimesView(Vector forecastTimes, int selectedTimeEntryIndex){
        if(_availPredTimesBuilder == null){

            _availPredTimesBuilder = new AvailablePredictionTimesBuilder(this);
            _availPredTimesView = _availPredTimesBuilder.getView();

            addNewView(_availPredTimesView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        _availPredTimesBuilder.buildView(forecastTimes, selectedTimeEntryIndex);
        return _availPredTimesView;
    }
    public void showAvailWindPredictionTimes(Vector forecastTimes, int selectedTimeEntryIndex){
        View cview = getAvailablePredictionTimesView(forecastTimes, selectedTimeEntryIndex);
        Integer vi = (Integer)cview.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }
    }
    /**
     * Returns to the previous screen and shows the chosen time; nothing happens without an
     * overlay.
     */
    public void    showWindPredictionsAtIndex(int foreCastTimeIndex){
        if(_gribOverlay != null){

            TrackNavigatorActivity context
                    = (TrackNavigatorActivity)getContext();
            context.gotoPreviousView();
            _gribOverlay.showWindPredictionsAtIndex(foreCastTimeIndex);
        }
    }
    /**
     * Built once and rebuilt on each call.
     */
    private View getWindLegendView(){
        if(_windLegendBuilder == null){

            _windLegendBuilder = new WindLegendBuilder(getContext());
            _windLegendView = _windLegendBuilder.getView();

            addNewView(_windLegendView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        _windLegendBuilder.buildView();
        return _windLegendView;
    }
    public void showWindLegend(){

        View cview = getWindLegendView();
        Integer vi = (Integer)cview.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }
    }

    void weatherAction(){
        WeatherActionMenuHelper wamh =
                new WeatherActionMenuHelper(this);
        wamh.show();
    }
    void importGpxKmlFromUri(Uri arg){
        if(_ifu == null){

            _ifu = new ImportFileUtil(_activity);
        }
        _ifu.importGpxKmlFromUri(arg);
    }
    /**
     * Toggles the auto-route controller on the map.
     */
    private void toggleAutoRouting(){
        MapViewLayout  mv = getContainerMapView(getCurrMapKey());
        MapView mapView = mv._mapView;
        if(_autoRouteOverlay == null){
            AutoRouteController arc = new AutoRouteController(this);
            mv.addOverlayViewController(arc, null);
            _autoRouteOverlay = arc;
        }
        else{
            _autoRouteOverlay.removeFromMap();

            mv.removeOverlayViewController(_autoRouteOverlay);
            _autoRouteOverlay = null;
        }
    }
    public void autoRoutingAction(){
        toggleAutoRouting();
    }
    boolean isAutoRoutingEnabled(){
        return (_autoRouteOverlay != null);

    }
    /**
     * Built once; buildView binds the listener again each time.
     */
    private View getChoosePointForRoutingView(ChoosePointForRouting.ChoosePointForRoutingListener listener){

        if(_crp == null){

            _crp = new ChoosePointForRouting(this, listener);
            _crpView = _crp.getView();
            addNewView(_crpView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        _crp.buildView(listener);
        return _crpView;
    }
    public void choosePointForRoutingAction(ChoosePointForRouting.ChoosePointForRoutingListener listener ){
        View cview = getChoosePointForRoutingView(listener);
        Integer vi = (Integer)cview.getTag();
        if(vi != null){
            pushCurrentView(vi.intValue());
        }

    }
    public void currentLocationForAutoRouting(){

        HelloActivity a = (HelloActivity)getContext();
        a.startOperAfterRequestingPerms(HelloActivity.CURRENT_LOATION_FOR_AUTOROUTE, null);
    }
    /**
     * Continues only when the routing point screen exists.
     */
    public void currentLocationForAutoRoutingAfterProperPerms(){
        if(_crp != null){

            _crp.getCurrentLocationAfterProperPerms();
        }
    }
    private void testSyncFromServer(){
        new GetAllSyncableObjects(_activity, false).fetch();
    }
    /**
     * Collects every waypoint collection, the default collection, each imported route and each
     * recorded track, then exports them all with method -1. Read errors show a toast, and the
     * export runs with whatever was collected.
     */
    private void syncAllUserDataToWebsite(boolean optionsEdit){
        //collect waypoint collections, routes and recorded tracks and export them.
        Vector selectedWaypointsOrTracks = new Vector();
        RouteDb rdb = RouteDb.getInstance();
        for(Enumeration e = rdb.importedWayPointCollectionKeys() ; e.hasMoreElements() ;) {

            Pair mapkeyname = (Pair)e.nextElement();
            String mapkey      = (String)mapkeyname.first;
            String mapname  = (String)mapkeyname.second;
            selectedWaypointsOrTracks.addElement(rdb.getWayptCollectionEntry(mapkey, mapname));
        }
        WayptCollectionEntry defaultWayptCollectionEntry = rdb.getWayptCollectionEntry("__default_waypt__", "Default Way Points");

        selectedWaypointsOrTracks.addElement(defaultWayptCollectionEntry);
        try{

            for(Enumeration keyenum = rdb.importedTrackKeys();  keyenum.hasMoreElements() ; ) {
                Pair keyname = (Pair)keyenum.nextElement();
                String mapkey      = (String)keyname.first;
                String name  = (String)keyname.second;
                selectedWaypointsOrTracks.addElement(rdb.getTrackEntry(mapkey, name));
            }
        }
        catch(Exception e)
        {
            String errMesg = "Error opening route store: "+e.toString();
            Toast.makeText(_activity, errMesg, Toast.LENGTH_LONG).show();
        }
        TrackStore ts = TrackStore.getInstance();
        try{
            Vector  props = ts.getDayEntries("");
            for(Enumeration e = props.elements() ; e.hasMoreElements() ;) {
                DayEntry de = (DayEntry)e.nextElement();

                Vector trackEntries  = de.getTrackEntries();
                for(Enumeration ee = trackEntries.elements() ; ee.hasMoreElements() ;) {

                    TrackStore.TrackEntry  te  = (TrackStore.TrackEntry ) ee.nextElement();
                    selectedWaypointsOrTracks.addElement(te);
                }
            }
        }
        catch(Exception ex){
            String errMesg = "Error getting recorded tracks:"+ex.toString();
            Toast.makeText(_activity, errMesg, Toast.LENGTH_LONG).show();

        }
        int exportKind = -1;
        exportAction(optionsEdit, selectedWaypointsOrTracks, null, exportKind);
    }
    /**
     * Flips the fishing preference, saves it and restarts the map.
     */
    void fishingAIAction(){
        TrackStorePreferences tsp =
                TrackStorePreferences.getInstance();
        boolean fishingAI = tsp.getDisableFishingAI();
        tsp.setDisableFishingAI(!fishingAI);
        tsp.savePreferences();
        restartMap();
    }
    void mapLayerSettingsAction(){
        new MapLayerSettings(_activity, _mlsListener).execute();
    }
    void testAutoSearch(){
        autoSuggestSearchAction()  ;
    }
    View getAutoSuggestSearchChartsView(){
        if(_assb == null){
            _assb = new AutoSearchSuggestBuilder(this);
            _asscv = _assb.getView();
            addNewView(_asscv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return _asscv;
    }
    /**
     * Resets the search screen before showing it.
     */
    public void autoSuggestSearchAction(){
        View cview = getAutoSuggestSearchChartsView();

        Integer vi = (Integer)cview.getTag();
        if(vi != null){
            int vindex = vi.intValue();
            _assb.initForNewResults();
            pushCurrentView(vindex);
        }

    }
    /**
     * Replaces earlier results, shows the map and enables the clear control.
     */
    public void addAutoSuggestResultsToMap(AutoSuggestSearchResultContainer results){
        removeAutoSuggestResultsFromMap();
        _autoSuggestOverlay = new AutoSuggestOverlayController(this);
        _autoSuggestOverlay.addUIElementsToMap(results);
        showMapView();
        getContainerMapView(getCurrMapKey()).enableClearControl(true);
    }
    public void removeAutoSuggestResultsFromMap(){
        if(_autoSuggestOverlay != null){
            _autoSuggestOverlay.removeUIElementsFromMap();
            _autoSuggestOverlay = null;
        }
    }
    /**
     * Returns the same fixed key on every call; getContainerMapView() and the other lookups that
     * call this receive it.
     */
    private String getCurrMapKey(){
        return "dummy_map_key";
    }
    private void wayPointFromGpsBody(){
    }
    @Override
    public void allTestTracksGenerated(boolean iserr, String errstr){
    }
    public void debugRotation(){
    }
    public boolean displayMapExpiredIfNecessary(){
        return false;
    }
    MapViewParams getMapViewParams(){
        return null;
    }
    void loadTileIntervalsIfNecessary(){
    }
    @Override
    public void locationUpdated(LocationWrapper lw, boolean firstFix){
    }
    public void setTileIntervals(TileIntervals tileIntervals){
    }
    public void setupSelectionLayerForBaseMap(String mapKey){
    }
    public void setupStationLayer(String mapKey, boolean show){
    }
    /**
     * Runnable form of popAllScreensAfterTrackLoad, for posting to the UI thread.
     */
    private class ScreenPopper  implements Runnable{

        boolean _err;
        String          _errStr;

        ScreenPopper(boolean iserr, String errstr){
            _err = iserr;
            _errStr = errstr;
        }
        public void run() {
            popAllScreensAfterTrackLoad(_err, _errStr);
        }
    };
    /**
     * Runs on the UI thread after analysis. It closes dialog 0, then pushes the stats screen for a
     * non-null summary or shows the error.
     */
    private class PostAnalysisProcessor  implements Runnable{
        TrackAnalysisEntry _summary;
        boolean         _errFlag;
        String _errStr;
        PostAnalysisProcessor( TrackAnalysisEntry summary,
                               boolean iserr, String errstr)
        {
            _summary = summary;
            _errFlag = iserr;
            _errStr = errstr;
        }
        public void run() {
            TrackNavigatorActivity context =
                    (TrackNavigatorActivity)getContext();
            try{
                context.dismissDialog(0);
            } catch(Exception e){}
            if(_errFlag == false 	){
                View v = null;
                if(_summary != null ){
                    v = getStatsView(_summary);	// do summary
                }
                if(v != null){
                    Integer vi = (Integer)v.getTag();
                    if(vi != null){
                        int vindex = vi.intValue();
                        pushCurrentView(vindex);
                    }
                }

            }
            else{
                context.prepareInfoDialog("Error", _errStr, null);
                context.showDialog(1);
            }
        }
    }
    /**
     * Exporter util listener. Its dialog click closes dialog 1 and opens settings; completion goes
     * to handleExportOperationDone.
     */
    class CallBackToPushOptionsView
            implements CancellableTrackExporterUtil.CancellableTrackExporterUtilListener {
        public void onClick(DialogInterface dialog, int which) {
            TrackNavigatorActivity context =
                    (TrackNavigatorActivity)getContext();
            try{
                context.dismissDialog(1);
            } catch(Exception e){};
            optionsAction();
        }
        public void exportOperationDone(int operation){
            handleExportOperationDone(operation);
        }
    };
    /**
     * List row for one day, showing the day's name.
     */
    private class DaynameListElement  implements VectorBasedListAdapter.ListElement{
        TrackStore.DayEntry _dayEntry;
        DaynameListElement(TrackStore.DayEntry dayEntry){
            _dayEntry = dayEntry;
        }
        public String getName() {
            return _dayEntry.getName();
        }
        private TrackStore.DayEntry getDayEntry(){
            return _dayEntry;
        }
    }
    /**
     * List row for a recorded track; it holds the entry.
     */
    class TracknameListElement implements VectorBasedListAdapter.ListElement , TrackEntryHolder{

        private TrackEntry _entry;
        TracknameListElement(TrackEntry entry){
            _entry = entry;
        }
        public String getName() {
            return _entry.getName();
        }

        public TrackEntry getTrackEntry(){
            return _entry;
        }
    }
    /**
     * Common access to a row's TrackEntry, so the list actions can treat recorded-track rows and
     * route rows alike.
     */
    interface TrackEntryHolder{

        public TrackEntry getTrackEntry();
    }
    /**
     * List row for an imported route; getTrackEntry looks the entry up in RouteDb on each call.
     */
    class ImportedTracknameListElement implements VectorBasedListAdapter.ListElement , TrackEntryHolder{

        String _key;
        String _name;
        public ImportedTracknameListElement(String key, String name){
            _key = key;
            _name = name;
        }
        public String getName() {
            return _name;
        }

        public TrackEntry getTrackEntry(){
            RouteDb rtdb = RouteDb.getInstance();
            return rtdb.getTrackEntry(_key, _name);
        }
    }

}
