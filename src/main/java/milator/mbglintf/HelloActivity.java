/*
 * Hosts the map screen and routes the user's commands to the shared _trackNavigator. It builds a
 * custom action bar with record, auto-follow, route manager, distance/bearing and wind/wave
 * buttons, and adds every option menu item once. On each prepare pass it shows only the items that
 * fit the navigator's current view type. GPS and foreground features follow a fixed chain:
 * startOperAfterRequestingPerms, an optional notification-permission pass, the runtime permission
 * request, onRequestPermissionsResult, invokeOperAfterPermsReceived, and for record and
 * auto-follow a map-expiry check that ends in the action body. The pending operation and its
 * argument are kept in _origOper and _operArgs for the whole chain, and per-button press states
 * bridge one toggle to the next menu refresh.
 */
package milator.mbglintf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import milator.aissupport.NmeaInstrumentsService;
import milator.periodicnotifs.MyAlarmBroadCastReceiver;
import milator.pois.Poi;
import milator.pois.PoiDb;
import milator.storage.AppType;
import milator.storage.TrackStore;
import milator.storage.TrackStorePreferences;
import milator.tracker.TrackManager;
import milator.util.Dbg;
import milator.util.FileUtil;
import milator.util.IntVector;
import milator.util.Pair;
import milator.view.R;

public class HelloActivity extends TrackNavigatorActivity implements MapExpiredHelper.MapExpiredHelperListener {

    private final static boolean   FGSERV_REQ_PERMS = true;
    /**
     * Keys and values for the launching intent's extras. onCreate reads MODE and compares it with
     * IMPORTMANAGERMODE, TIDE_PREDS_FOR_STN_MODE and TRACKLISTMODE, and reads IMPORTFILEURL and
     * TIDE_STN_ID_KEY for the matching mode.
     */
    public final static String MAPKEY = "key";
    public final static String MAPMODE = "mm";
    public final static String TRACKLISTMODE = "tm";
    public final static String SELECTION_AREA_STATIC_LAYER = "sa";
    public final static String STATIONS_STATIC_LAYER = "st";
    public final static String STATIC_LAYERS_KEY = "sl";
    public final static String MODE = "mode";
    public final static String IMPORTMANAGERMODE = "im";
    public final static String IMPORTFILEURL = "if";    
    public final static String VIEWNAME = "name";
    public final static String LAYER_DELIMITER_STRING = ",";
    public final static String TIDE_PREDS_FOR_STN_MODE = "tide";    
    public final static String TIDE_STN_ID_KEY = "stationid";    

    /**
     * Periodic notification mode strings. PeriodicNotifModeStringToType maps them to 1 to 4 and
     * PeriodicNotifModeTypeToString maps them back, so these four values must stay distinct.
     */
    public final static String LITE_ABOUT_TO_EXPIRE_MODE = "lae";
    public final static String LITE_HAS_EXPIRED_MODE = "lhe";
    public final static String PREMIUM_HAS_EXPIRED_MODE = "phe";
    public final static String PREMIUM_ABOUT_TO_EXPIRE_MODE = "pae";    
    
    /**
     * Menu item IDs. They are matched in onOptionsItemSelected's switch and looked up with
     * menu.findItem, so they must differ from each other and from HOME_MENU_ID and SHARE_MENU_ID;
     * a repeated case label would not compile.
     */
    private static final int OPTIONS_ID = 11;
    private static final int EDIT_MAP_NAMES_ID = 12;
    private static final int EDIT_DAY_NAMES_ID = 13;    

    private static final int VIEW_WAYPOINTS_ID = 15;
    private static final int NEW_WAYPOINT_ID = 16;
    private static final int VIEW_POIS_ID = 18;
    private static final int SEARCH_POIS_ID = 19;    
    private static final int SHOW_CURRENT_STATS_ID = 20;
    private static final int SHOW_NEARBY_QUADS_ID = 21;    
    private static final int RENAME_ROUTES_ID = 23;

    private static final int SORT_ROUTES_ID = 32;
    private static final int SORT_WAY_POINTS_ID = 31;    
    private static final int REVERSE_SPECIFIC_TRACKS_ID = 30;    

    private static final int PURCHASE_CHARTS_ID = 34;        
    private static final int REGISTER_ID = 33;
    
    private static final int HELP_ABOUT_ID = 35;    

    private static final int EXPORT_TRACK_ID = 8;
    private static final int RE_EXPORT_TRACK_ID = 9;
    private static final int REANALYZE_ID = 3;
    private static final int DELETE_SPECIFIC_TRACKS_ID = 14; 
    private static final int DUPLICATE_TRACKS_ID = 52;

    private static final int ROUTE_ASSISTANCE_ID = 29;
    private static final int STOP_ROUTE_ASSIST_ID = 25;
    private static final int ANCHOR_ALARM_ID = 50;
    
    private static final int EDIT_ROUTE_ID = 27;
    private static final int FOLLOW_ROUTE_ID = 28;
    private static final int NEW_ROUTE_ID = 26;
    private static final int AUTO_ROUTE_ID = 54;

    private static final int DAILY_GRAPH_ID = 47;
    private static final int WEEKLY_GRAPH_ID = 48;
    private static final int MONTHLY_GRAPH_ID = 49;

    private static final int WIND_OVERLAY_ID = 53;
    
    private static final int AIS_ID = 46;
    private static final int FISHING_AI_ID = 55;
    private static final int ADD_STATION_TO_FAV_ID = 51;
    
    private static final int ADD_TRACKS_ID = 56;

    /**
     * Fixed titles for items that have no string resource. Each on/off pair, such as AIS_STR and
     * AIS_STOP_STR, is swapped by the matching prepare*ButtonState method on every map-view
     * prepare pass.
     */
    private static final String SHOW_NEARBY_QUADS_STR = "MAPLIST.TXT";

    private static final String AUTO_ROUTE_STR = "Auto Route";

    private static final String AIS_STR = "Start NMEA/AIS";
    private static final String AIS_STOP_STR = "Stop NMEA/AIS";

    private static final String MONTHLY_GRAPH_STR = "Monthly";    
    private static final String WEEKLY_GRAPH_STR = "Weekly";    
    private static final String DAILY_GRAPH_STR = "Daily";
    
    private static final String ENABLE_WIND_OVERLAY = "Wind Overlay";
    private static final String DISABLE_WIND_OVERLAY = "Disable Wind Overlay";
    
    private static final String SET_ANCHOR_ALARM = "Set Anchor Alarm";
    private static final String UNSET_ANCHOR_ALARM = "Clear Anchor Alarm";

    private static final String ENABLE_FISHING_AI = "Enable Fishing AI";
    private static final String DISABLE_FISHING_AI = "Disable Fishing AI";

    private static final String DUPLICATE_TRACKS_STR = "Duplicate";
    private static final String ADD_STATION_TO_FAV_STR = "Add to Favorites";

    private static final String ADD_TRACKS_MENU_STR = "AddTracks";
    
    /**
     * Means no button press is pending. The value is -1, which matches neither press constant (0
     * or 1), so the prepare*ButtonState methods then fall back to the TrackManager flags alone.
     */
    private static final int STATE_RESET_TO_UNKNOWN = -1;
    
    /**
     * Operation codes. They are also passed as permission request codes and come back as reqCode,
     * so they must stay non-negative and distinct from each other and from
     * REQUEST_NOTIF_PERMS_FOR_OTHER.
     */
    static final int ROUTE_ASSISTANCE_OPER = 3;
    static final int ASSIST_SPECIFIC_TRACK_ENTRY = 8;    
    static final int GPS_FOR_MY_LOCATION_REGULAR = 0;
    static final int GPS_FOR_AUTO_FOLLOW = 1;
    static final int GPS_FOR_RECORDING = 2;
    static final int CURRENT_LOATION_FOR_AUTOROUTE = 7;    
    static final int NMEA_AIS_ACTION = 9;    
    static final int WAYPOINT_FROM_GPS_OPER = 6;
    static final int GOTO_WAYPOINT_OPER = 4;     
    static final int ANCHOR_ALARM_OPER = 5;             

    static final int START_ROUTE_ASSISTANCE_PRESS = 0;
    static final int STOP_ROUTE_ASSISTANCE_PRESS = 1;
    
    /**
     * Request code for the notification-permission pass that runs before a foreground operation.
     * The real operation stays in _origOper while this pass runs.
     */
    static final int REQUEST_NOTIF_PERMS_FOR_OTHER = 10;

    private static final boolean LEGACY_ROUTE_ASSIST_MENU_ITEM = false;
    private static final boolean OLD_WIND_UI = false;
    private static final boolean SUPPORT_OLD_SEARCH = false;

    private static final String ENABLE_TIDE_CURRENTS = "Enable Tide Currents";
    private static final String DISABLE_TIDE_CURRENTS = "Disable Tide Currents";
    
    static final int ROUTE_ASSISTANCE_BUTTON = 2;
    
    /**
     * Button indices for setButtonState and getButtonState; ROUTE_ASSISTANCE_BUTTON is 2.
     */
    private static final int REC_BUTTON = 0;
    private static final int AUTO_FOLLOW_BUTTON = 1;

    /**
     * Tags wrapped in an Integer and given to MapExpiredHelper. mapExpiryCheckResults receives the
     * tag back and picks the matching action body.
     */
    private static final int REC_OPER_ID=0;
    private static final int AUTOFOLLOW_OPER_ID=1;
    
    /**
     * Press states stored per button. START (0) makes the button show its stop look right away,
     * even before the TrackManager flag changes, and STOP (1) forces the start look even while the
     * flag is still on.
     */
    private static final int START_REC_PRESS = 0;
    private static final int STOP_REC_PRESS = 1;
    
    private static final int START_AUTO_FOLLOW_PRESS = 0;
    private static final int STOP_AUTO_FOLLOW_PRESS = 1;

    /**
     * Views from the custom action bar. They stay null until prepareCustomActionViewForMapBar
     * runs, and the two LinearLayout fields act as the "bar exists" guard in the button-state
     * methods.
     */
    private LinearLayout _recordButton = null;
    private ImageView    _recordButtonImageView = null;    
    private TextView     _recordButtonTextView = null;
    
    private LinearLayout _autoFollowButton = null;
    private ImageView    _autoFollowButtonImageView = null;    
    private TextView _autoFollowButtonTextView = null;

    private boolean _startRecCalled = false;

    // 9999 is the home (show map) menu item, 10000 the share menu item.
    private int[] getAllMenuItems() {
        // Built on the first call and then reused for this instance. The list holds every ID that
        // any prepare method may show, because setAllMenuItemsVisibility hides only these IDs. Its
        // conditional entries use the same flags as onCreateOptionsMenu.
        if(s_allMenuItems == null) {
            IntVector vec = new IntVector();
            vec.addElement(REANALYZE_ID);
            vec.addElement(EXPORT_TRACK_ID);
            vec.addElement(RE_EXPORT_TRACK_ID);
            vec.addElement(OPTIONS_ID);
            vec.addElement(EDIT_MAP_NAMES_ID);
            vec.addElement(EDIT_DAY_NAMES_ID);            
            vec.addElement(DELETE_SPECIFIC_TRACKS_ID);
            vec.addElement(NEW_WAYPOINT_ID);
            vec.addElement(VIEW_WAYPOINTS_ID);
            vec.addElement(VIEW_POIS_ID);
            vec.addElement(SHOW_CURRENT_STATS_ID);
            vec.addElement(RENAME_ROUTES_ID);
            if(FileUtil.ENABLE_AUTO_ROUTE)
                vec.addElement(AUTO_ROUTE_ID);
            vec.addElement(NEW_ROUTE_ID);                        
            vec.addElement(EDIT_ROUTE_ID);
            vec.addElement(FOLLOW_ROUTE_ID);            
            vec.addElement(REVERSE_SPECIFIC_TRACKS_ID);            
            vec.addElement(DUPLICATE_TRACKS_ID);                        
            vec.addElement(SORT_WAY_POINTS_ID);            
            vec.addElement(SORT_ROUTES_ID);
            vec.addElement(REGISTER_ID);
            if(AppType.getShowPurchaseCharts())
                vec.addElement(PURCHASE_CHARTS_ID);
            vec.addElement(ANCHOR_ALARM_ID);
            vec.addElement(AIS_ID);
            vec.addElement(FISHING_AI_ID);
            vec.addElement(HELP_ABOUT_ID);
            vec.addElement(HOME_MENU_ID);
            vec.addElement(SHARE_MENU_ID);
            vec.addElement(DAILY_GRAPH_ID);            
            vec.addElement(WEEKLY_GRAPH_ID);
            vec.addElement(MONTHLY_GRAPH_ID);            
            vec.addElement(ADD_STATION_TO_FAV_ID);            
            if(FileUtil.ALLOW_DEBUG_OPTIONS) {
                vec.addElement(SHOW_NEARBY_QUADS_ID);
                vec.addElement(ADD_TRACKS_ID);
            }

            // Copies the IntVector into a plain int array so later passes can loop over it
            // directly.
            int sz = vec.getSize();
            s_allMenuItems = new int[sz];
            for(int i=0; i<sz; i++) {
                int id = vec.elementAt(i);
                s_allMenuItems[i] = id;
            }
        }
        return s_allMenuItems;
    }
    private int getNumMenuItems() { 
        return getAllMenuItems().length;  
    }

    /**
     * Per-instance caches of the full ID list and the map-view ID list. Both are filled lazily and
     * never cleared.
     */
    private int[] s_allMenuItems = null;
    private int[] s_mapMenuItems = null;
    @Override    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // Map mode is set up first and always runs, even when the intent has no extras; b is then
        // null and is passed on as is.
        OnCreateMapMode(b);
        // The MODE extra picks at most one extra setup step. For example, MODE "tide" with a
        // stationid opens that station's tide predictions on top of the map view. A missing or
        // unknown mode leaves only the map.
        if(b != null) {
            String mode = b.getString(MODE);
            if((mode != null) && mode.equals(IMPORTMANAGERMODE))
                OnCreateRouteMode(b);
            else if((mode != null) && mode.equals(TIDE_PREDS_FOR_STN_MODE))
                OnCreateTidePredsForStnMode(b);
            else if((mode != null) && mode.equals(TRACKLISTMODE))
                OnCreateTrackMode();
        }
    }

    private void issueErrorAndFinish() {
        // Shows a long toast and then closes the activity.
        Toast toast = Toast.makeText(HelloActivity.this, "Map name not specified for starting the activity.", Toast.LENGTH_LONG);
        toast.show();
        finish();        
    }

    private void startPeriodicNotifService() {
    	// Sets the periodic notification alarm again on every creation of this activity.
    	MyAlarmBroadCastReceiver.resetAlarmToNextTime(HelloActivity.this);
    }    

    private void OnCreateMapMode(Bundle b) {
    	// The map view is shown before the navigator's own create handling runs and before the
    	// alarm is scheduled.
    	_trackNavigator.showMapView();
        _trackNavigator.OnActivityCreate(b);
       startPeriodicNotifService();
    }

    public void OnCreateTrackMode() {
        // Starts the navigator's replay view for the track list mode.
        _trackNavigator.replayAction();
    }

    public void OnCreateRouteMode(Bundle b) {
    	_trackNavigator.importManagerAction();
        String importFileUrl = b.getString(IMPORTFILEURL);
        // A null or empty file URL skips the import, leaving only the import manager view open.
        if ((importFileUrl != null) && (!importFileUrl.equals("")))
            _trackNavigator.importFileUrl(importFileUrl);        
    }
    
    public void OnCreateTidePredsForStnMode(Bundle b) {
        String stationId = b.getString(TIDE_STN_ID_KEY);
        // A null or empty station id leaves the map view as shown by OnCreateMapMode.
        if ((stationId != null) && (!stationId.equals("")))
            _trackNavigator.displayTideForStation(stationId);        
    }    

    @Override
    protected void customizeActionBar() {
        // Hides the plain title and installs the custom map bar. The fishing look also gets a
        // solid background color.
        ActionBar actionBar = getSupportActionBar();        
        actionBar.setDisplayShowTitleEnabled(false);
        prepareCustomActionViewForMapBar();    
        if(AppType.getFishingAppWithNewLookFeel()) {
            // A fixed ARGB color for the action bar background.
            ColorDrawable colorDrawable = new ColorDrawable(0xFFFFE4C4);
            actionBar.setBackgroundDrawable(colorDrawable);
        }
    }

    private void showMessageInToast(String text) {
        // A null text shows no toast.
        if(text != null) {
            Toast toast = Toast.makeText(HelloActivity.this, text, Toast.LENGTH_SHORT);
            toast.show();
        }        
    }

    private void prepareCustomActionViewForMapBar() {
        //hires
        View customMapBar = getLayoutInflater().inflate(R.layout.action_view_map_bar_hires, null);

        // Wrap-content size and left gravity keep the custom bar at its natural size at the start
        // of the action bar.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT;

        ActionBar actionBar = getSupportActionBar();                
        // Custom display must be on for setCustomView to be shown. enableCustomViewInActionBar
        // later switches it per view type.
        actionBar.setDisplayShowCustomEnabled(true);        
        actionBar.setCustomView(customMapBar, lp);

        // These lookups assume the inflated layout contains every referenced ID; a missing one
        // would make the chained findViewById calls throw.
        LinearLayout autoFollowButton = (LinearLayout) customMapBar.findViewById(R.id.autoFollowButton);
        _autoFollowButtonImageView = (ImageView)autoFollowButton.findViewById(R.id.autoFollowImage);        
        _autoFollowButtonTextView = (TextView)autoFollowButton.findViewById(R.id.autoFollowText);        
        
        LinearLayout recordButton = (LinearLayout) customMapBar.findViewById(R.id.recordButton);
        _recordButtonImageView = (ImageView) recordButton.findViewById(R.id.recordButtonImage);
        _recordButtonTextView = (TextView) recordButton.findViewById(R.id.recordButtonText);

        LinearLayout routeManagerButton = (LinearLayout) customMapBar.findViewById(R.id.routeManagerButton);
        ImageView routeManagerImageView = (ImageView) routeManagerButton.findViewById(R.id.routeManagerButtonImage);        

        // Playbook builds use a separate route manager icon, and the same choice is made for the
        // record and auto-follow icons.
        routeManagerImageView.setImageResource(AppType.isPlaybook() ? R.drawable.bb_route_manager : R.drawable.route_manager);        

        // A tap goes through autoFollowAction, so the permission chain runs before any GPS use.
        autoFollowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                autoFollowAction();
            }
        });
        // A long press shows the button's current label, "start" or "stop", as a toast instead of
        // acting.
        autoFollowButton.setOnLongClickListener(new View.OnLongClickListener() {            
            public boolean onLongClick(View unused) {                
                // _autoFollowButton is set only at the end of this method. Until then, the guard
                // blocks reading the label.
                if(_autoFollowButton != null) {
                    String text = _autoFollowButtonTextView.getText().toString();
                    showMessageInToast(text);                    
                }
                return true;
            }
        }
        );

        // A tap goes through recordAction and the same permission chain as auto-follow.
        recordButton.setOnClickListener
        (new View.OnClickListener() {
            public void onClick(View v) {
                recordAction();
            }
        }
        );
        recordButton.setOnLongClickListener
        (new View.OnLongClickListener() {            
            public boolean onLongClick(View unused) {                
                if(_recordButtonTextView != null) {
                    String text = _recordButtonTextView.getText().toString();
                    showMessageInToast(text);
                }
                return true;
            }
        }
        );

        // Opens the import/route manager directly, with no permission step.
        routeManagerButton.setOnClickListener
        (new View.OnClickListener() {
            public void onClick(View v) {                                    
                _trackNavigator.importManagerAction();
            }
        }
        );        
        routeManagerButton.setOnLongClickListener
        (new View.OnLongClickListener() {            
            public boolean onLongClick(View unused) {                
                showMessageInToast("Route Manager");
                return true;
            }
        }
        );        

        // The clicked view is passed on, so the navigator can use it as the anchor for the
        // distance/bearing tool.
        LinearLayout distBearingToolButton = (LinearLayout) customMapBar.findViewById(R.id.distToolButton);
        distBearingToolButton.setOnClickListener
            (new View.OnClickListener() {
                    public void onClick(View v) {
                        _trackNavigator.distBearingAction(v);
                    }
                }
                );        
        distBearingToolButton.setOnLongClickListener
            (new View.OnLongClickListener() {            
                    public boolean onLongClick(View unused) {                
                        showMessageInToast("Distance/Bearing");
                        return true;
                    }
                }
                );
        
        // Starts the navigator's weather action; a long press shows "Wind/Wave".
        LinearLayout weatherOverlayButton = (LinearLayout) customMapBar.findViewById(R.id.weatherButton);
        weatherOverlayButton.setOnClickListener
            (new View.OnClickListener() {
                    public void onClick(View v) {
                        _trackNavigator.weatherAction();
                    }
                }
                );        
        weatherOverlayButton.setOnLongClickListener
            (new View.OnLongClickListener() {            
                    public boolean onLongClick(View unused) {                
                        showMessageInToast("Wind/Wave");
                        return true;
                    }
                }
                );
        
        // Playbook builds switch all three button labels to white text.
        if(AppType.isPlaybook()) {
            _autoFollowButtonTextView.setTextColor(Color.WHITE);
            _recordButtonTextView.setTextColor(Color.WHITE);
            TextView routeManagerTextView = (TextView)routeManagerButton.findViewById(R.id.routeManagerButtonText);
            routeManagerTextView.setTextColor(Color.WHITE);
        }        
        
        // save a reference to the buttons.
        _recordButton = recordButton;
        // Stored last, once every child view lookup has succeeded; the prepare*ButtonState methods
        // skip their work while these are still null.
        _autoFollowButton = autoFollowButton;                        
    }    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only hands off to the superclass; the views are not rebuilt here.
        super.onConfigurationChanged(newConfig);
    }    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds every item exactly once, with visibility left for onPrepareOptionsMenu to set per
        // view. Conditional items depend on the same flags as getAllMenuItems, so the two lists
        // match.
        menu.add(0, SHOW_CURRENT_STATS_ID, 0, ViewUtil.getString(this, R.string.current_stats));        
        if(FileUtil.ENABLE_AUTO_ROUTE)
            menu.add(0, AUTO_ROUTE_ID, 0, AUTO_ROUTE_STR);
        menu.add(0, NEW_ROUTE_ID, 0, ViewUtil.getString(this, R.string.new_route));
        menu.add(0, OPTIONS_ID, 0, ViewUtil.getString(this, R.string.settings));
        menu.add(0, NEW_WAYPOINT_ID, 0, ViewUtil.getString(this, R.string.new_waypoint));
        menu.add(0, VIEW_WAYPOINTS_ID, 0, ViewUtil.getString(this, R.string.view_waypoints));                
        menu.add(0, VIEW_POIS_ID, 0, ViewUtil.getString(this, R.string.tide_currents));
        String searchOnlineString = ViewUtil.getString(this, R.string.search_charts);
        menu.add(0, EXPORT_TRACK_ID, 0, ViewUtil.getString(this, R.string.share));
        menu.add(0, DELETE_SPECIFIC_TRACKS_ID, 0, ViewUtil.getString(this, R.string.delete));
        menu.add(0, REVERSE_SPECIFIC_TRACKS_ID, 0, ViewUtil.getString(this, R.string.reverse));        
        menu.add(0, REANALYZE_ID, 0, ViewUtil.getString(this, R.string.re_analyze));
        menu.add(0, RE_EXPORT_TRACK_ID, 0, ViewUtil.getString(this, R.string.re_share));        
        menu.add(0, EDIT_MAP_NAMES_ID, 0, ViewUtil.getString(this, R.string.edit));
        menu.add(0, EDIT_DAY_NAMES_ID, 0, ViewUtil.getString(this, R.string.edit));
        menu.add(0, RENAME_ROUTES_ID, 0, ViewUtil.getString(this, R.string.rename));
        menu.add(0, EDIT_ROUTE_ID, 0, ViewUtil.getString(this, R.string.edit_route));
        menu.add(0, FOLLOW_ROUTE_ID, 0, ViewUtil.getString(this, R.string.follow_route));        
        menu.add(0, SORT_WAY_POINTS_ID, 0, ViewUtil.getString(this, R.string.sort));        
        menu.add(0, SORT_ROUTES_ID, 0, ViewUtil.getString(this, R.string.sort));                
        menu.add(0, REGISTER_ID, 0, ViewUtil.getString(this, R.string.register));
        if(AppType.getShowPurchaseCharts())
            menu.add(0, PURCHASE_CHARTS_ID, 0, ViewUtil.getString(this, R.string.purchase_charts));
        
        // These titles are only starting values. The map-view prepare pass sets the live titles
        // for anchor alarm, AIS, fishing AI and tide currents.
        menu.add(0, ANCHOR_ALARM_ID, 0, SET_ANCHOR_ALARM);
        menu.add(0, AIS_ID, 0, AIS_STR);
        // Starts with the "disable" title; prepareFishingAIButtonState corrects it from the stored
        // preference.
        menu.add(0, FISHING_AI_ID, 0, DISABLE_FISHING_AI);
        menu.add(0, DAILY_GRAPH_ID, 0, DAILY_GRAPH_STR);
        menu.add(0, WEEKLY_GRAPH_ID, 0, WEEKLY_GRAPH_STR);
        menu.add(0, MONTHLY_GRAPH_ID, 0, MONTHLY_GRAPH_STR);
        menu.add(0, ADD_STATION_TO_FAV_ID, 0, ADD_STATION_TO_FAV_STR);        
        menu.add(0, DUPLICATE_TRACKS_ID, 0, DUPLICATE_TRACKS_STR);        
        // Adds the share and home items through the inherited helpers; their IDs are also in
        // getAllMenuItems.
        addShareButtonToMenu(menu);
        addHomeButtonToMenu(menu);
        // Debug-only items; the same flag controls their entries in both ID lists.
        if(FileUtil.ALLOW_DEBUG_OPTIONS) {
            menu.add(0, SHOW_NEARBY_QUADS_ID, 0, SHOW_NEARBY_QUADS_STR);
            menu.add(0, ADD_TRACKS_ID, 0, ADD_TRACKS_MENU_STR);
        }        
        menu.add(0, HELP_ABOUT_ID, 0, ViewUtil.getString(this, R.string.help_about_us));        
        // Returning true makes the menu displayable.
        return true;
    }
    
    private void setAllMenuItemsVisibility(Menu menu, boolean visible) {
        // Hides or shows every known ID. A view's prepare method calls this first with false, and
        // then shows its own subset.
        int[] allMenuItems = getAllMenuItems();
        for(int id : allMenuItems) {
            MenuItem mi = menu.findItem(id);
            // An ID from the list can be absent from the menu when its condition was off while the
            // menu was built; findItem then gives null and the ID is skipped.
            if(mi != null)
                mi.setVisible(visible);
        }        
    }

    private void setMenuItemsVisibility(Menu menu, int[] items, boolean visible) {
        // Changes visibility only for the given IDs and skips any that the menu lacks.
        for(int id : items) {
            MenuItem mi = menu.findItem(id);
            if(mi != null)
                mi.setVisible(visible);
        }        
    }
    
    private void prepareTrackListViewMenu(Menu menu) {
        // The track list shows per-track actions plus home; debug builds also show AddTracks.
        setAllMenuItemsVisibility(menu, false);
        if(FileUtil.ALLOW_DEBUG_OPTIONS) {
            setMenuItemsVisibility(menu, new int[] {EXPORT_TRACK_ID, DELETE_SPECIFIC_TRACKS_ID, REVERSE_SPECIFIC_TRACKS_ID, REANALYZE_ID, RE_EXPORT_TRACK_ID, EDIT_ROUTE_ID, FOLLOW_ROUTE_ID, DUPLICATE_TRACKS_ID, HOME_MENU_ID, ADD_TRACKS_ID}, true);
        } else {
            setMenuItemsVisibility(menu, new int[] {EXPORT_TRACK_ID, DELETE_SPECIFIC_TRACKS_ID, REVERSE_SPECIFIC_TRACKS_ID, REANALYZE_ID, RE_EXPORT_TRACK_ID, EDIT_ROUTE_ID, FOLLOW_ROUTE_ID, DUPLICATE_TRACKS_ID, HOME_MENU_ID}, true);
        }
    }

    private void prepareRouteListViewMenu(Menu menu) {
        prepareTrackListViewMenu(menu);
        // Route lists reuse the track list items and add rename and sort for routes.
        setMenuItemsVisibility(menu, new int[] {RENAME_ROUTES_ID, SORT_ROUTES_ID}, true);                   
    }
    
    private void preparePoiFlatListViewMenu(Menu menu) {
        setAllMenuItemsVisibility(menu, false);
        // The flat POI list shows only share, home and waypoint sort.
        setMenuItemsVisibility(menu, new int[] {SHARE_MENU_ID, HOME_MENU_ID, SORT_WAY_POINTS_ID}, true);                       
    }
    
    private void prepareWayptCollectionsViewMenu(Menu menu) {
        setAllMenuItemsVisibility(menu, false);
        // Waypoint collections show only share and home.
        setMenuItemsVisibility(menu, new int[] {SHARE_MENU_ID, HOME_MENU_ID}, true);                               
    }    

    private void prepareOptionsViewMenu(Menu menu) {
        setAllMenuItemsVisibility(menu, false);
        // The settings view shows home and register.
        setMenuItemsVisibility(menu, new int[] {HOME_MENU_ID, REGISTER_ID}, true);                               
    }
    
    private void prepareTideGraphViewMenu(Menu menu) {
        setAllMenuItemsVisibility(menu, false);
        // The monthly graph item is shown only when the navigator reports that a monthly graph is
        // possible; daily, weekly and add-to-favorites are always shown here.
        if (_trackNavigator.canShowMonthlyTideGraph())
            setMenuItemsVisibility(menu, new int[] {HOME_MENU_ID, DAILY_GRAPH_ID, WEEKLY_GRAPH_ID, MONTHLY_GRAPH_ID, ADD_STATION_TO_FAV_ID}, true);
        else
            setMenuItemsVisibility(menu, new int[] {HOME_MENU_ID, DAILY_GRAPH_ID, WEEKLY_GRAPH_ID, ADD_STATION_TO_FAV_ID}, true);                               
    }    
    
    private void makeAppHomeButtonVisibile(Menu menu) {
        // Shows only home and leaves every other item's visibility as it was.
        setMenuItemsVisibility(menu, new int[] {HOME_MENU_ID}, true);
    }
    
    private boolean needCurrentStats() {
        // Reports whether recording is on, taken straight from TrackManager.
        return TrackManager.getRecordingOn();
    }
    
    private void prepareTideCurrentsButtonState(Menu menu) {      
        // The title describes the toggle's next action, so an enabled tide-currents preference
        // shows the "Disable" title.
        MenuItem item = menu.findItem(VIEW_POIS_ID);
        if(item != null) {
            boolean enabled = TrackStorePreferences.getInstance().getTideCurrentsEnabled();
            if(enabled) 
                item.setTitle(DISABLE_TIDE_CURRENTS);
            else 
                item.setTitle(ENABLE_TIDE_CURRENTS);
        }
    }   

    private void prepareWindOverlayButtonState(Menu menu) {      
    }

    private void prepareAISButtonState(Menu menu) {      
        // The AIS title follows the navigator's live AIS state, not a stored preference.
        MenuItem item = menu.findItem(AIS_ID);
        if(item != null) {
            boolean enabled = _trackNavigator.isAisOn();
            if(enabled) 
                item.setTitle(AIS_STOP_STR);
            else 
                item.setTitle(AIS_STR);
        }
    }    

    private void prepareFishingAIButtonState(Menu menu) {      
        MenuItem item = menu.findItem(FISHING_AI_ID);
        if(item != null) {
            // The preference holds "disabled", so it is inverted: false shows "Disable Fishing
            // AI".
            boolean disabled = TrackStorePreferences.getInstance().getDisableFishingAI();
            if(!disabled) 
                item.setTitle(DISABLE_FISHING_AI);
            else 
                item.setTitle(ENABLE_FISHING_AI);
        }
    }    

    private void prepareAnchorAlarmButtonState(Menu menu) {      
        MenuItem item = menu.findItem(ANCHOR_ALARM_ID);
        if(item != null) {
            // The anchor alarm title reads TrackManager's alarm flag.
            boolean enabled = TrackManager.getAnchorAlarmOn();
            if(enabled) 
                item.setTitle(UNSET_ANCHOR_ALARM);
            else 
                item.setTitle(SET_ANCHOR_ALARM);
        }
    }    

    private void prepareRecordButtonState(Menu menu) {      
        // Does nothing until the custom bar has been built.
        if(_recordButton != null) {
            boolean isRecording = TrackManager.getRecordingOn();            
            int state = getButtonState(REC_BUTTON);
            // Shows the stop look when recording is on or a start press is pending, unless a stop
            // press is pending. Example: state 1 with recording still on gives "record"; state 0
            // with recording off gives "stop"; state -1 follows the recording flag.
            if((isRecording || (state == START_REC_PRESS)) && (state != STOP_REC_PRESS))  {
                String stopString = ViewUtil.getString(this, R.string.stop_record);
                _recordButtonTextView.setText(stopString);
                _recordButtonImageView.setImageResource(AppType.isPlaybook() ? R.drawable.bb_stoprec : R.drawable.stoprec);

                // Current stats is not in the map-view list, so it becomes visible only here,
                // while the button shows the stop look.
                MenuItem currentStatsItem = menu.findItem(SHOW_CURRENT_STATS_ID);
                if(currentStatsItem != null) 
                    currentStatsItem.setVisible(true);

            } else {
                String recordString = ViewUtil.getString(this, R.string.record);
                _recordButtonTextView.setText(recordString);
                _recordButtonImageView.setImageResource(AppType.isPlaybook() ? R.drawable.bb_startrec : R.drawable.startrec);                
            }
        }
    }

    private void prepareAutoFollowButtonState(Menu menu) {
        // Same rule as the record button, applied to the follow-location flag and the auto-follow
        // press states.
        if(_autoFollowButton != null) {
            boolean isAutoFollowOn = TrackManager.getFollowLocationOn();
            int state = getButtonState(AUTO_FOLLOW_BUTTON);
            // Example: state -1 with follow on shows "stop auto follow"; state 1 shows "auto
            // follow" even if the flag has not yet turned off.
            if((isAutoFollowOn || (state == START_AUTO_FOLLOW_PRESS)) && (state != STOP_AUTO_FOLLOW_PRESS)) {
                String stopString = ViewUtil.getString(this, R.string.stop_auto_follow);
                _autoFollowButtonTextView.setText(stopString);
                _autoFollowButtonImageView.setImageResource(AppType.isPlaybook() ? R.drawable.bb_stopauto : R.drawable.stopauto);
            } else {
                String autoFollowString = ViewUtil.getString(this, R.string.auto_follow);
                _autoFollowButtonTextView.setText(autoFollowString);
                _autoFollowButtonImageView.setImageResource(AppType.isPlaybook() ? R.drawable.bb_startauto : R.drawable.startauto);
            }
        }
    }
    
    private void prepareMapViewMenu(Menu menu) {
        // The map view is the only view that turns the custom bar back on; every other view type
        // turns it off.
        enableCustomViewInActionBar(true);
        setAllMenuItemsVisibility(menu, false);
        
        // The map-view ID list is built once, using the same conditions as getAllMenuItems.
        if(s_mapMenuItems == null) {
            IntVector vec = new IntVector();
            vec.addElement(VIEW_POIS_ID);
            vec.addElement(NEW_WAYPOINT_ID);
            vec.addElement(VIEW_WAYPOINTS_ID);
            if(FileUtil.ENABLE_AUTO_ROUTE)
                vec.addElement(AUTO_ROUTE_ID);
            vec.addElement(NEW_ROUTE_ID);            
            vec.addElement(OPTIONS_ID);
            if(AppType.getShowPurchaseCharts())
                vec.addElement(PURCHASE_CHARTS_ID);
            vec.addElement(ANCHOR_ALARM_ID);
            vec.addElement(AIS_ID);
            if(FileUtil.ALLOW_DEBUG_OPTIONS) {
                vec.addElement(ADD_TRACKS_ID);
                vec.addElement(SHOW_NEARBY_QUADS_ID);
            }
            vec.addElement(FISHING_AI_ID);
            vec.addElement(HELP_ABOUT_ID);            
            
            int sz = vec.getSize();
            s_mapMenuItems = new int[sz];
            for(int i=0; i<sz; i++) {
                int id = vec.elementAt(i);
                s_mapMenuItems[i] = id;
            }            
        }
        // Shows the cached subset. The calls that follow then set each toggle's title and the bar
        // buttons' look.
        setMenuItemsVisibility(menu, s_mapMenuItems, true);
        prepareAISButtonState(menu);
        prepareFishingAIButtonState(menu);        
        // The record and auto-follow states must be read before resetAllButtonStates runs;
        // otherwise a pending press would be lost and the button would show the old TrackManager
        // state.
        prepareRecordButtonState(menu);        
        prepareAutoFollowButtonState(menu);
        prepareTideCurrentsButtonState(menu);
        prepareAnchorAlarmButtonState(menu);        
        // Clears pending presses, so a press affects exactly one refresh after it happens.
        resetAllButtonStates();
    }

    private void prepareMapNamesMenu(Menu menu) {
        setAllMenuItemsVisibility(menu, false);
        setMenuItemsVisibility(menu, new int[] {EDIT_MAP_NAMES_ID, HOME_MENU_ID}, true);
                
        // The edit item's title acts as a toggle: "cancel edit" while the navigator is in map-name
        // edit mode, "edit" otherwise.
        MenuItem item = menu.findItem(EDIT_MAP_NAMES_ID);
        if(item != null) {
            boolean inEditMode = _trackNavigator.isEditMapNamesMode(); 
            if(inEditMode) 
                item.setTitle(ViewUtil.getString(this, R.string.cancel_edit));
            else 
                item.setTitle(ViewUtil.getString(this, R.string.edit));
        }        
    }

    private void prepareDayNamesMenu(Menu menu) {
        setAllMenuItemsVisibility(menu, false);
        setMenuItemsVisibility(menu, new int[] {EDIT_DAY_NAMES_ID, HOME_MENU_ID}, true);
        
        // Same toggle title for the day-names edit mode.
        MenuItem item = menu.findItem(EDIT_DAY_NAMES_ID);
        if(item != null) {
            boolean inEditMode = _trackNavigator.isEditDayNamesMode(); 
            if(inEditMode) 
                item.setTitle(ViewUtil.getString(this, R.string.cancel_edit));
            else 
                item.setTitle(ViewUtil.getString(this, R.string.edit));
        }        
    }    
    
    private void enableCustomViewInActionBar(boolean enable, String titleIfNoCustom) {
        // Turning the custom view off also sets the plain title, when one is given.
        ActionBar actionBar = getSupportActionBar();
        
        actionBar.setDisplayShowCustomEnabled(enable);      
        if(enable) {
            actionBar.setDisplayShowTitleEnabled(false);
        }  else {
            // titleIfNoCustom must not be null when enable is false. An empty string hides the
            // title instead of showing a blank one.
            if(!titleIfNoCustom.equals("")) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(titleIfNoCustom);
            } else {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }        
    }        
    
    private void enableCustomViewInActionBar(boolean enable) {
         // The one-argument form passes an empty title, so turning the bar off leaves no title at
         // all.
         enableCustomViewInActionBar(enable, "");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each view type gets its own item set. Type 3 calls prepareMapViewMenu, which keeps the
        // custom bar; every other handled type turns the bar off, and some show the navigator's
        // view title.
        int currentViewType = _trackNavigator.getCurrentViewType();
        if(currentViewType == 1) {
            prepareMapNamesMenu(menu);
            enableCustomViewInActionBar(false);
            return true;
        } else if(currentViewType == 0) {
        	prepareDayNamesMenu(menu);
            enableCustomViewInActionBar(false);
            return true;
        } else if(currentViewType == 5) {
            preparePoiFlatListViewMenu(menu);
            enableCustomViewInActionBar(false);
            return true;
        } else if(currentViewType == 12) {
            prepareWayptCollectionsViewMenu(menu);
            enableCustomViewInActionBar(false);
            return true;            
        } else if((currentViewType == 4) || (currentViewType == 6)) {
            setAllMenuItemsVisibility(menu, false);
            makeAppHomeButtonVisibile(menu);
            enableCustomViewInActionBar(false);
            return true;            
        } else if(currentViewType == 2) {
            prepareTrackListViewMenu(menu);
            enableCustomViewInActionBar(false, _trackNavigator.getCurrentViewTitle());            
            return true;
        } else if(currentViewType == 8) {
            prepareRouteListViewMenu(menu);
            enableCustomViewInActionBar(false, _trackNavigator.getCurrentViewTitle());
            return true;
        } else if(currentViewType == 10) {
        	prepareOptionsViewMenu(menu);
            enableCustomViewInActionBar(false, _trackNavigator.getCurrentViewTitle());
            return true;
        } else if(currentViewType == 3) {
        	// The only branch that does not call enableCustomViewInActionBar(false);
        	// prepareMapViewMenu turns the bar on itself.
        	prepareMapViewMenu(menu);        	
            return true;
        } else if(currentViewType == 11) {
            prepareTideGraphViewMenu(menu);
            enableCustomViewInActionBar(false, _trackNavigator.getCurrentViewTitle());
            return true;
        }        
        // Any type not handled above gets home only, plus the navigator's view title.
        setAllMenuItemsVisibility(menu, false);
        makeAppHomeButtonVisibile(menu); 
        enableCustomViewInActionBar(false, _trackNavigator.getCurrentViewTitle());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled ID triggers one navigator or activity action and returns true; an unknown
        // ID returns false so other handlers can process it.
        int itemID = item.getItemId();
        switch(itemID) {
            case SHOW_NEARBY_QUADS_ID : {
                _trackNavigator.mapListAction();
                return true;                
            }
            case SHOW_CURRENT_STATS_ID : {                
            	_trackNavigator.showCurrentStatsAction();
                return true;
            }
            case VIEW_POIS_ID : {                
                _trackNavigator.tidesAndCurrentsAction();
                return true;
            }            
            case SEARCH_POIS_ID : {
                _trackNavigator.searchPoisAction();
                return true;
            }
            case EDIT_MAP_NAMES_ID : {
            	_trackNavigator.editMapNamesAction();
                return true;
            }
            case EDIT_DAY_NAMES_ID : {
              	_trackNavigator.editDayNamesAction();
                return true;
            }            
            case DELETE_SPECIFIC_TRACKS_ID : {
            	_trackNavigator.deleteSpecificTracksAction();
                return true;
            }   
            case DUPLICATE_TRACKS_ID : {
            	_trackNavigator.duplicateSpecificTracksAction();
                return true;
            }             
            case OPTIONS_ID : {
            	_trackNavigator.optionsAction();
                return true;
            }            
            // The action bar's up/home affordance goes to the inherited actionBarButtonClick,
            // while HOME_MENU_ID always returns to the map view.
            case android.R.id.home : {
                return actionBarButtonClick();
            }
            case HOME_MENU_ID : {
                _trackNavigator.showMapView();
                return true;
            }
            case REVERSE_SPECIFIC_TRACKS_ID : {
                _trackNavigator.reverseSpecificTracksAction();
                return true;
            }            
            case ROUTE_ASSISTANCE_ID : {
                _trackNavigator.routeAssistanceAction();
                return true;
            }
            case RENAME_ROUTES_ID : {
                _trackNavigator.renameSpecificRoutesAction();
                return true;
            }            
            case REANALYZE_ID : {
                // Re-analysis shows the stats without the map.
                statsAction(false, true);
                return true;
            }             
            case SORT_WAY_POINTS_ID : {
                _trackNavigator.sortWayPointsAction();
                return true;
            }
            case SORT_ROUTES_ID : {
                _trackNavigator.sortRoutesAction();
                return true;
            }            
            case REGISTER_ID : {
                _trackNavigator.registerAction();
                return true;
            }
            case HELP_ABOUT_ID : {
                AboutScreenHelper aboutMe = new AboutScreenHelper(this);
            	aboutMe.aboutAction();                
                return true;
            }            
            case STOP_ROUTE_ASSIST_ID : {
                _trackNavigator.stopRouteAssistanceAction();
                return true;
            }            
            case NEW_ROUTE_ID : {
                _trackNavigator.newRoutesAction();
                return true;
            }            
            case EDIT_ROUTE_ID : {
                _trackNavigator.editRoutesAction();
                return true;
            }
            case FOLLOW_ROUTE_ID : {
                _trackNavigator.followRouteAction();
                return true;
            }                        
            case PURCHASE_CHARTS_ID : {
                // Opens the purchase flow through MapExpiredHelper's static launcher.
                MapExpiredHelper.launchActivityOrBrowserForPurchase(this);
                return true;
            }
            case ANCHOR_ALARM_ID : {
                // NaN latitude and longitude are passed as the coordinates when the alarm is
                // started from the menu.
                _trackNavigator.anchorAlarmAction(Double.NaN, Double.NaN);
                return true;
            }            
            case DAILY_GRAPH_ID : {
                _trackNavigator.dailyGraphAction();
                return true;
            }            
            case WEEKLY_GRAPH_ID : {
                _trackNavigator.weeklyGraphAction();
                return true;
            }
            case MONTHLY_GRAPH_ID : {
                _trackNavigator.monthlyGraphAction();
                return true;
            }
            case WIND_OVERLAY_ID : {
                _trackNavigator.windPredictionAction();
                return true;
            }
            case AUTO_ROUTE_ID : {
                _trackNavigator.autoRoutingAction();
                return true;
            }
            case AIS_ID : {
                // AIS toggling goes through the permission chain, because NMEA_AIS_ACTION counts
                // as a foreground operation there.
                startOperAfterRequestingPerms(NMEA_AIS_ACTION, null);
                return true;
            }
            case FISHING_AI_ID : {
                _trackNavigator.fishingAIAction();
                return true;
            }
            case ADD_STATION_TO_FAV_ID : {
                _trackNavigator.addStationToFavAction();
                return true;
            }            
            case EXPORT_TRACK_ID : {
                // Share and re-share call the same export; only the summary flag differs, false
                // here and true for re-share.
                boolean exportSummary = false;
                _trackNavigator.exportAction(exportSummary, null, null, -1);
                return true;
            }
            case RE_EXPORT_TRACK_ID : {
                boolean exportSummary = true;                                                
                _trackNavigator.exportAction(exportSummary, null, null, -1);
                return true;                
            }            
            case NEW_WAYPOINT_ID : {
                _trackNavigator.createWayPointAction();
                return true;
            }
            case SHARE_MENU_ID : {
                _trackNavigator.shareAction();
                return true;
            }
            case VIEW_WAYPOINTS_ID : {
                // Opens the default POI file at index 0.
                String url = PoiDb.getInstance().getDefaultPoiFileUrl();
                _trackNavigator.viewWayPointsAction(url, 0);
                return true;
            }
            case ADD_TRACKS_ID : {
                _trackNavigator.addTracksAction(); 
                return true;
            }
        }
        // Unhandled IDs fall through to false.
        return false;
    }  
    
    /**
     * Pending press states, one per button. Each starts unknown and is cleared at the end of every
     * map-view prepare pass.
     */
    private int _recButtonState = STATE_RESET_TO_UNKNOWN;
    private int _autoFollowButtonState = STATE_RESET_TO_UNKNOWN;
    private int _routeAssistanceButtonState = STATE_RESET_TO_UNKNOWN;

    /**
     * An unknown button index is ignored.
     */
    public void setButtonState(int button, int state) {
        switch(button) {
            case REC_BUTTON : _recButtonState = state;
                              break;
            case AUTO_FOLLOW_BUTTON : _autoFollowButtonState = state;
                                      break;
            case ROUTE_ASSISTANCE_BUTTON : _routeAssistanceButtonState = state;
                                           break;
        }
    }  

    private int getButtonState(int button) {
        // An unknown button index returns -1, which equals STATE_RESET_TO_UNKNOWN.
        int returnVal = -1;
        switch(button) {
            case REC_BUTTON : returnVal = _recButtonState;
                              break;
            case AUTO_FOLLOW_BUTTON : returnVal = _autoFollowButtonState;
                                      break;
            case ROUTE_ASSISTANCE_BUTTON : returnVal = _routeAssistanceButtonState;
                                           break;
        }
        return returnVal;
    }
    
    private void resetAllButtonStates() {
        // Resets all three states in one chained assignment.
        _recButtonState = _autoFollowButtonState = _routeAssistanceButtonState = STATE_RESET_TO_UNKNOWN;
    }
    
    private void recordActionBody() {
        // Toggles recording from the current TrackManager flag. It records which press was made,
        // so the next refresh shows the new look right away.
        boolean isRecording = TrackManager.getRecordingOn();        
        if( !isRecording ) {
            _trackNavigator.startGpsTracking();
            setButtonState(REC_BUTTON, START_REC_PRESS);
            // Invalidating the menu causes onPrepareOptionsMenu to run again, which redraws the
            // record button from the pending press state.
            supportInvalidateOptionsMenu();
        } else {
            _trackNavigator.stopGpsTracking();
            setButtonState(REC_BUTTON, STOP_REC_PRESS);
            supportInvalidateOptionsMenu();
        }        
    }
    
    private void recordActionWithMapExpiryCheck() {
        // The Integer tag is passed through MapExpiredHelper, with this activity as the listener,
        // so mapExpiryCheckResults knows to run recordActionBody.
        Integer a = new Integer(REC_OPER_ID);
        (new MapExpiredHelper(this, a, this)).execute();        
    }

    private void autoFollowActionBody() {    
        // Toggles auto-follow from the follow-location flag and records the matching press state
        // for the next refresh.
        boolean isRecording = TrackManager.getFollowLocationOn();
        if(!isRecording) {
            // Starts auto-follow with false as its only argument.
            _trackNavigator.startAutoFollow(false);
            setButtonState(AUTO_FOLLOW_BUTTON, START_AUTO_FOLLOW_PRESS);
            supportInvalidateOptionsMenu();            
        } else {
            _trackNavigator.stopAutoFollow();
            setButtonState(AUTO_FOLLOW_BUTTON, STOP_AUTO_FOLLOW_PRESS);
            supportInvalidateOptionsMenu();
        }
    }    
    
    private void autoFollowActionWithMapExpiryCheck() {
        // The same expiry-check path as recording, using the auto-follow tag.
        Integer a = new Integer(AUTOFOLLOW_OPER_ID);
        (new MapExpiredHelper(this, a, this)).execute();        
    }
    
    private void clearAction() {
        _trackNavigator.clearAction();
    }
    
    private void statsAction(boolean showMap, boolean showStats) {
        // Passes both flags through, with false as the third argument.
        _trackNavigator.showAnalysis(showMap, showStats, false);
    }    

    @Override
    public void mapExpiryCheckResults(boolean mapExpired, boolean mapFound, Object obj) {
        // Nothing happens when no map was found or the tag is missing. Otherwise the Integer tag
        // chooses the record or auto-follow body, and any other tag does nothing.
        if ((!mapFound) || (obj == null))
            return;
        Integer a = (Integer)obj;
        int operId = a.intValue();
        switch(operId) {
            case REC_OPER_ID : recordActionBody();
                               break;
            case AUTOFOLLOW_OPER_ID: autoFollowActionBody();
                                     break;
        }        
    }

    // Returns 1: lite about to expire, 2: lite has expired, 3: premium about to expire,
    // 4: premium has expired, 0 for anything else.
    public static int PeriodicNotifModeStringToType(String str) {
       	// A null or unrecognized string gives 0. Example: "pae" gives 3, and
       	// PeriodicNotifModeTypeToString(3) gives "pae" back.
       	int notifModeType = 0;
       	if (str != null) {
    		if (str.equals(LITE_ABOUT_TO_EXPIRE_MODE))
    			notifModeType = 1;
    		else if (str.equals(LITE_HAS_EXPIRED_MODE))
    			notifModeType = 2;
    		else if (str.equals(PREMIUM_ABOUT_TO_EXPIRE_MODE))
    			notifModeType = 3;
       		else if (str.equals(PREMIUM_HAS_EXPIRED_MODE))
    			notifModeType = 4;    			
       	}
    	return notifModeType;

    }
    
    private static boolean supportsNotifPerms() {
        // The notification permission is requested only on API level 33 (TIRAMISU) and above,
        // where POST_NOTIFICATIONS is a runtime permission.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);   
    }    
    
    /**
     * The operation and argument that the whole permission chain works on. -9999 matches no case
     * in invokeOperAfterPermsReceived, so that start value runs nothing.
     */
    private int _origOper = -9999;
    private Object _operArgs = null;
    
    private boolean shouldRequestNotifPerms(int oper) {
        // Asks for notifications only when the feature is being switched on. Example: with
        // recording already on, GPS_FOR_RECORDING returns false, so stopping a recording never
        // prompts for notifications.
        boolean requestNotif = false;
        if (oper == GPS_FOR_AUTO_FOLLOW) {
        	boolean isGpsByAutoFollowOn = TrackManager.getFollowLocationOn();        	
        	if (!isGpsByAutoFollowOn)
        		requestNotif = true;
        } else if (oper == GPS_FOR_RECORDING) {
            boolean isGpsByRecordingOn = TrackManager.getRecordingOn();
            if(!isGpsByRecordingOn) 
                requestNotif = true; 
        } else if ((oper == ROUTE_ASSISTANCE_OPER) || 
                   (oper == GOTO_WAYPOINT_OPER) || (oper == ASSIST_SPECIFIC_TRACK_ENTRY)) {
            boolean isRouteAssistanceOn = TrackManager.getRouteAssistanceOn();
            if(!isRouteAssistanceOn) 
                requestNotif = true;          
        } else if(oper == ANCHOR_ALARM_OPER) {
            boolean isAnchorAlarmOn = TrackManager.getAnchorAlarmOn();
            if(!isAnchorAlarmOn) 
                requestNotif = true;                      
        } else if(oper == NMEA_AIS_ACTION) {
            boolean isGpsInstrumentsOn = NmeaInstrumentsService.getNmeaInstrumentsOn();
            if(!isGpsInstrumentsOn) 
                requestNotif = true;                                 
        }
        return requestNotif;
    }
    
    public void startOperAfterRequestingPerms(int oper, Object args) {
        // Stored before any request, because the permission callback and the notification pass
        // read these fields rather than their own arguments.
        _origOper = oper;
        _operArgs = args;
        // Example: on API 33, pressing record while not recording gives true, so the notification
        // pass (code 10) runs first. On older APIs, or for my-location, the operation's own
        // permissions are checked directly.
        boolean shouldRequestNotif = supportsNotifPerms() && getOperRequireForegroundService(oper) && shouldRequestNotifPerms(oper);
        int actualOper = shouldRequestNotif ? REQUEST_NOTIF_PERMS_FOR_OTHER : oper;                                              
        startOperAfterRequestingPermsBody(actualOper, args);
    }
    
    private void startOperAfterRequestingPermsBody(int oper, Object args) {
        // Builds the list of permissions that this operation code needs; one call can combine
        // location and WAKE_LOCK.
        List<String> permsToRequest = new ArrayList<String>();
        
        // These nine codes need fine location; NMEA_AIS_ACTION and the notification pass do not.
        if ((oper == GPS_FOR_MY_LOCATION_REGULAR) || (oper == GPS_FOR_AUTO_FOLLOW) || (oper == GPS_FOR_RECORDING) ||
            (oper == ROUTE_ASSISTANCE_OPER) || (oper == GOTO_WAYPOINT_OPER) || (oper == WAYPOINT_FROM_GPS_OPER) || 
            (oper == ASSIST_SPECIFIC_TRACK_ENTRY) || (oper == CURRENT_LOATION_FOR_AUTOROUTE) || 
            (oper == ANCHOR_ALARM_OPER)){
            permsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        
        // Foreground operations also list WAKE_LOCK.
        if (getOperRequireForegroundService(oper)) {
            permsToRequest.add(Manifest.permission.WAKE_LOCK);
        }

        // The notification pass needs only POST_NOTIFICATIONS, because its code (10) is neither a
        // location nor a foreground operation.
        if(oper == REQUEST_NOTIF_PERMS_FOR_OTHER) {
            permsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        
        int numPerms = permsToRequest.size();

        // Only permissions not yet granted go into the system request. If every one is already
        // granted, no callback happens: the operation runs at once, or after the notification
        // pass the original operation goes on to its own permissions.
        if (numPerms > 0) {
            List<String> finalPermsToRequest = new ArrayList<String>();
            for(int j=0; j <numPerms; j++) {
                String permToCheck = permsToRequest.get(j);
                // Asks the platform for the current grant state of each permission, one at a time.
                boolean isRequested = (ContextCompat.checkSelfPermission(this, permToCheck) == PackageManager.PERMISSION_GRANTED);
                if(!isRequested) {
                    finalPermsToRequest.add(permToCheck);
                } 
            }
            
            // The operation code becomes the request code, so onRequestPermissionsResult can tell
            // which operation the answer belongs to. When everything is already granted, the
            // notification pass goes straight on to the original operation's own permission check.
            if(finalPermsToRequest.size() > 0)
                ActivityCompat.requestPermissions(this,  finalPermsToRequest.toArray(new String[finalPermsToRequest.size()]), oper);
            else if(oper == REQUEST_NOTIF_PERMS_FOR_OTHER)
                startOperAfterRequestingPermsBody(_origOper, _operArgs);
            else
                invokeOperAfterPermsReceived(oper, args);
        } else {     
            // no permissions to request
            invokeOperAfterPermsReceived(oper, args);        	
        }        
    }    
    
    private static String requestedFeatureToName(int oper) {
        // Used in user messages. Codes not listed, such as WAYPOINT_FROM_GPS_OPER or
        // NMEA_AIS_ACTION, get the generic "This Feature".
        String returnValue = "This Feature"; 
        switch(oper) {
            case GPS_FOR_MY_LOCATION_REGULAR : returnValue = "My Location";
                                            break;
            case GPS_FOR_AUTO_FOLLOW : returnValue = "Auto Follow / Moving map with real time track overlay";
                                       break;
            case GPS_FOR_RECORDING : returnValue = "Track Recording";
                                     break;
            case ROUTE_ASSISTANCE_OPER : returnValue = "Route Assistance";
                                         break;
            case ASSIST_SPECIFIC_TRACK_ENTRY : returnValue = "Route Assistance";
                                               break;
            case GOTO_WAYPOINT_OPER : returnValue = "Goto WayPoint";
                                      break;
            case ANCHOR_ALARM_OPER : returnValue = "Anchor Alarm";
                                     break;                                     
        }
        return returnValue;
    }
    
    private void invokeOperAfterPermsReceived(int oper, Object args) {
        // The notification pass code is replaced by the stored original operation, so the action
        // that runs is always the one the user asked for.
        if(oper == REQUEST_NOTIF_PERMS_FOR_OTHER)
            oper = _origOper;
        
        // Operation payloads come from _operArgs. Each case runs only when the payload has its
        // expected type; any other type or null does nothing.
        switch(oper) {
            case GPS_FOR_RECORDING : recordActionWithMapExpiryCheck();
                                     break;             
            // My-location takes the container map view for an empty name and runs its own
            // expiry-checked action.
            case GPS_FOR_MY_LOCATION_REGULAR : _trackNavigator.getContainerMapView("").mylocationActionRegularWithMapExpiryCheck();
                                               break;
            case GPS_FOR_AUTO_FOLLOW : autoFollowActionWithMapExpiryCheck();
                                       break;
            case ROUTE_ASSISTANCE_OPER : {
                // A Boolean argument sets auto mode for route assistance; anything else leaves it
                // false.
                boolean auto = false;
                if (_operArgs != null) {
                    if (_operArgs instanceof Boolean) {
                        Boolean autoObj = (Boolean) _operArgs;
                        auto = autoObj.booleanValue();
                    }
                }
                _trackNavigator.startRouteAssistActionWithMapExpiryCheck(auto);
                break;
            }
            case CURRENT_LOATION_FOR_AUTOROUTE : _trackNavigator.currentLocationForAutoRoutingAfterProperPerms();
                                                 break;
            case WAYPOINT_FROM_GPS_OPER : _trackNavigator.wayPointFromGpsAfterProperPerms();
                                          break;
            case GOTO_WAYPOINT_OPER : {
                // Goto waypoint needs a Poi argument.
                if (_operArgs != null) {
                    if (_operArgs instanceof Poi) {
                        Poi poi = (Poi)_operArgs;
                        _trackNavigator.gotoWayPointWithMapExpiryCheck(poi);
                    }
                }
                break;
            }
            case ASSIST_SPECIFIC_TRACK_ENTRY : {
                if (_operArgs != null) {
                    // Assisting one track needs a TrackStore.TrackEntry argument.
                    if (_operArgs instanceof TrackStore.TrackEntry) {
                        TrackStore.TrackEntry e = (TrackStore.TrackEntry)_operArgs;
                        _trackNavigator.routeAssistTrackEntryWithExpiryCheck(e);
                    }
                }
                break;
            }
            case ANCHOR_ALARM_OPER : {
                if (_operArgs != null) {
                    // The anchor alarm needs a Pair holding the current latitude and longitude.
                    if (_operArgs instanceof Pair) {
                        Pair currentLatLon = (Pair)_operArgs;
                        _trackNavigator.anchorAlarmActionWithMapExpiryCheck(currentLatLon);
                    }
                }
                break;
            }
            case NMEA_AIS_ACTION : {
                // AIS has no payload; it only toggles the navigator's AIS state.
                _trackNavigator.toggleAis();                
                break;
            }
        }
    }

    private static boolean isPermissionGranted(String permsRequested[], int grantResults[], String permToSearch) {
        // Walks the parallel permission and result arrays and uses the first entry that matches
        // permToSearch. A missing permission, or empty arrays, gives false. permsRequested must be
        // at least as long as grantResults.
        boolean isPermissionGranted = false;
        int len = grantResults.length;
        for (int i=0; i<len; i++) {
            int result = grantResults[i];
            String perm = permsRequested[i];            
            if(perm.equals(permToSearch)) {
                isPermissionGranted = (result == PackageManager.PERMISSION_GRANTED);
                if (isPermissionGranted)
                    Dbg.println("mbgl:USER_GRANTED:" + perm);
                else
                    Dbg.println("mbgl:USER_DENIED:" + perm);
                break;
            }
        }        
        return isPermissionGranted;
    }    
    
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permsRequested, int[] permAuthResult) {
        // Only location-based codes decide their outcome here, and for them only the fine location
        // result counts; a WAKE_LOCK result in the same reply is not checked.
        boolean requiresACCESS_FINE_LOCATION = false; // some requests care only about ACCESS_FINE_LOCATION 
        switch(reqCode) {
            case GPS_FOR_MY_LOCATION_REGULAR : // fall through
            case GPS_FOR_AUTO_FOLLOW: // fall through
            case GPS_FOR_RECORDING: // fall through
            case ROUTE_ASSISTANCE_OPER: // fall through
            case GOTO_WAYPOINT_OPER: // fall through
            case WAYPOINT_FROM_GPS_OPER: // fall through
            case ASSIST_SPECIFIC_TRACK_ENTRY: // fall through
            case CURRENT_LOATION_FOR_AUTOROUTE: // fall through
            case ANCHOR_ALARM_OPER:
                requiresACCESS_FINE_LOCATION = true;
        }

        if (requiresACCESS_FINE_LOCATION) {
            // Granted location continues straight to the operation, with the argument stored when
            // the chain began.
            boolean accessGranted = isPermissionGranted(permsRequested, permAuthResult, Manifest.permission.ACCESS_FINE_LOCATION);
            if (accessGranted)
                invokeOperAfterPermsReceived(reqCode, _operArgs);
            else {
                // A denied location permission stops the operation and shows an info dialog that
                // names the feature, for example "Track Recording requires location / GPS
                // permissions...".
                prepareInfoDialog("Location Access is needed", requestedFeatureToName(reqCode) + 
                                  " requires location / GPS permissions. Please retry and tap on Allow when prompted to do so.", null);
                showDialog(INFO_DIALOG);    
            }
        } else if(reqCode == REQUEST_NOTIF_PERMS_FOR_OTHER) {
            // A denied notification permission does not block the feature; the user only sees a
            // toast warning that it may stop working in the background.
            if(supportsNotifPerms()) {
                boolean notifGranted = isPermissionGranted(permsRequested, permAuthResult, Manifest.permission.POST_NOTIFICATIONS);
                if (!notifGranted) {
                    showMessageInToast("Notification not granted. " + requestedFeatureToName(_origOper) + " may not work when you switch apps.");
                }
            }
            // After the notification pass, the chain continues with the original operation's own
            // permissions, whatever the user answered.
            startOperAfterRequestingPermsBody(_origOper, _operArgs);
        } else {
            // Any other request code is only logged.
            Dbg.println("mbgl:onRequestPermissionsResult for unknown oper" + reqCode);
        }
    }
        
    private void autoFollowAction() {
        // Enters the permission chain as GPS_FOR_AUTO_FOLLOW with no argument.
        startOperAfterRequestingPerms(GPS_FOR_AUTO_FOLLOW, null);        
    }
    
    private void recordAction() {
        // Enters the permission chain as GPS_FOR_RECORDING with no argument.
        startOperAfterRequestingPerms(GPS_FOR_RECORDING, null);                
    }
    
    private final static int PICKFILE_REQUEST_CODE = 0;
    public void importGpxKmlFileAction() {
        String helpText = "Pick GPX/gpxgz/KML file"; 
        // Opens the system content picker for openable files of any MIME type, so the GPX, gpxgz
        // or KML type is not checked here. The result comes back to onActivityResult under
        // PICKFILE_REQUEST_CODE.
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        target.addCategory(Intent.CATEGORY_OPENABLE);
        target.setType("*/*");
        Intent intent = Intent.createChooser(target, helpText);
        startActivityForResult(intent, PICKFILE_REQUEST_CODE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from this request code is imported; a cancelled pick does
        // nothing.
        if (requestCode == PICKFILE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The picked content URI is handed to the navigator, which reads and imports the
                // file.
                Uri uri = data.getData();
                _trackNavigator.importGpxKmlFromUri(uri);
            }
        }
    }
    
    public static String PeriodicNotifModeTypeToString(int notifType) {
    	// The inverse of PeriodicNotifModeStringToType; any value outside 1 to 4 returns an empty
    	// string.
    	String str = "";
        switch(notifType) {
            case 1 : str = LITE_ABOUT_TO_EXPIRE_MODE;
            		 break;                   
            case 2 : str = LITE_HAS_EXPIRED_MODE;
            		 break;
            case 3 : str = PREMIUM_ABOUT_TO_EXPIRE_MODE;
                     break;
            case 4 : str = PREMIUM_HAS_EXPIRED_MODE;
            		 break;
        }
		return str;
    }    

    private static boolean getOperRequireForegroundService(int oper) {
        // Seven operations count as foreground work: auto-follow, recording, route assistance,
        // goto waypoint, assisting one track, anchor alarm and NMEA/AIS. These trigger the
        // notification pass and the WAKE_LOCK entry.
        return ((oper == GPS_FOR_AUTO_FOLLOW) || (oper == GPS_FOR_RECORDING) || (oper == ROUTE_ASSISTANCE_OPER) || 
                (oper == GOTO_WAYPOINT_OPER) || (oper == ASSIST_SPECIFIC_TRACK_ENTRY) || 
                (oper == ANCHOR_ALARM_OPER) || (oper == NMEA_AIS_ACTION));
    }
}
