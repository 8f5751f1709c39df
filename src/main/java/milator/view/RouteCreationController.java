/*
 * Runs the on-map route editor: it inflates a toolbar and a four-arrow move pad, wires their
 * buttons, and turns each tap into an edit on the one EditableRoute held in _editableRoute,
 * redrawing the map overlay after every change. A tap on a drawn point shows a bubble there, and a
 * tap on that bubble opens an action list whose choice is handled by position. _bubbleTapMode and
 * the stored point indexes carry what was tapped from the first tap through to the chosen action.
 * Saving runs EditableRouteSaverLoader on a new thread, and its result is posted back to the UI
 * thread before any dialog is touched. startRouteEditing must run before any handler that reads
 * _editableRoute, and cancelling sets it back to null.
 */
package milator.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Vector;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.appirater.FeatureFlag;
import milator.grid.WGS84Position;
import milator.mbglintf.AddEditableRouteToMap;
import milator.mbglintf.BubbleViewController;
import milator.mbglintf.MapViewLayout;
import milator.mbglintf.TrackNavigatorActivity;
import milator.pois.Poi;
import milator.storage.EditableRouteSaverLoader;
import milator.storage.TrackStore;
import milator.storage.TrackStore.TrackEntry;
import milator.storage.TrackStorePreferences;
import milator.tracker.EditableRoute;
import milator.tracker.EditableRouteImpl;
import milator.util.FileUtil;
import milator.util.FloatVector;
import milator.view.ActivityWithBuiltInDialogs.TextInputListener;

/**
 * Acts as the listener for three things: bubble taps, save results from EditableRouteSaverLoader,
 * and taps on the overlay's points. Each of those callbacks therefore lands on this one object and
 * reads the same index and mode fields.
 */
public class RouteCreationController 
    implements BubbleViewController.BubbleViewTappedListener,
    EditableRouteSaverLoader.EditableRouteSaverLoaderListener,
    AddEditableRouteToMap.TapOnRoutePointListener{

    private MapViewLayout _mapView;
    /**
     * Overlay that draws the current route. setUpRouteEditing replaces it on every call, and it is
     * null while editing is off. redrawRoute dereferences it, so redrawRoute may only run after
     * setUpRouteEditing(true, ...).
     */
    private AddEditableRouteToMap _routeOverlay = null;
    private ActivityWithBuiltInDialogs _activity;        
    private LinearLayout _topView;
    private ImageButton _panModeButton;
    /**
     * One toast shared by every long-press hint. getHelpToast creates it on first use and
     * afterwards only changes its text.
     */
    private Toast _helpToast;
    private ImageButton _alongRouteWayPointButton;
    private ImageButton _routeModeButton;
    private Button _deleteLastPointButton;
    private ImageButton _saveRouteButton;
    private ImageButton _cancelCreationButton;
        
    /**
     * These values are used in two ways. As the editor mode, they decide which buttons show.
     * Stored in _bubbleTapMode, they decide what a bubble tap does. The two fields are separate
     * and can hold different values.
     */
    private static final int ROUTE_POINT_TAPPED_MODE = 0;
    private static final int WAY_POINT_TAPPED_MODE = 1;
    private static final int UNKNOWN_POINT_TAPPED_MODE = -1;
    private static final int NEW_ALONG_ROUTE_WAY_POINT_MODE = 2;

    /**
     * Arrow pad that is shown only while a point is being moved. Every setEditorMode call hides it
     * again.
     */
    private LinearLayout _movePointView;

    public static final String UP_ARROW_SIGN = "\u2191";
    public static final String LEFT_ARROW_SIGN = "\u2190";
    public static final String DOWN_ARROW_SIGN = "\u2193";
    public static final String RIGHT_ARROW_SIGN = "\u2192";

    /**
     * Route being edited. Null means editing is off, which is what isRouteEditingOn reports and
     * what bubbleViewTapped checks before acting.
     */
    private EditableRoute _editableRoute;
    
   

    private int _currEditorMode;

    /**
     * Creates the toast once, with empty text and pinned top-right, and then only replaces its
     * text on each call. Every hint therefore goes through the same Toast object.
     */
    private Toast getHelpToast(String helpMsg) {
        if(_helpToast == null) {
            _helpToast = Toast.makeText(_activity, "", Toast.LENGTH_SHORT);
            _helpToast.setGravity(Gravity.TOP|Gravity.RIGHT, 0, 0); 
        } 
        _helpToast.setText(helpMsg);
        return _helpToast;
    }
    
    /**
     * In ROUTE_POINT_TAPPED_MODE and NEW_ALONG_ROUTE_WAY_POINT_MODE, the add-point and
     * delete-last-point buttons are hidden. Any other mode shows them; from the shown handlers
     * that is WAY_POINT_TAPPED_MODE, set by the route mode button. The method dereferences both
     * button fields and the move pad, so the constructor calls it only after all three are
     * assigned.
     */
    private void setEditorMode(int mode) {
        _currEditorMode = mode;

        if(_currEditorMode == ROUTE_POINT_TAPPED_MODE ||
           _currEditorMode == NEW_ALONG_ROUTE_WAY_POINT_MODE) {
            _deleteLastPointButton.setVisibility(View.GONE);
            _newRtPtButton.setVisibility(View.GONE);
        } else {
            _deleteLastPointButton.setVisibility(View.VISIBLE);
            _newRtPtButton.setVisibility(View.VISIBLE);
        }

        // Every mode change also closes the move pad, so a move begun from an action list ends as
        // soon as another tool is picked.
        enableMoveControl(false);
    }

    public int getEditorMode() {
        return _currEditorMode;
    }
    
    /**
     * Long-press handler that shows its fixed hint text in the shared toast. Returning true marks
     * the long press as consumed, so Android does not also deliver a click when the finger lifts.
     */
    class HelpLongClickListener implements OnLongClickListener {
        HelpLongClickListener(String messageOnLongClick) {
            _messageOnLongClick = messageOnLongClick;
        }
        private String _messageOnLongClick;
        
        @Override
        public boolean onLongClick(View v) {
            getHelpToast(_messageOnLongClick).show();
            return true;
        }
        
    };

    

    /**
     * Setup runs in a fixed order: create and register the bubble controller, store the two
     * buttons passed in, inflate the toolbar and move pad and set their listeners, and only then
     * apply the first mode. No route exists yet; startRouteEditing supplies one.
     */
    public RouteCreationController(ActivityWithBuiltInDialogs activity,
                                   MapViewLayout mapView,
                                   Button newRoutePointButton,
                                   Button deleteRoutePointButton) {
        
        _activity = activity;
        _mapView = mapView;        
        _helpToast = null;
        // Registers the bubble controller as a map overlay. showBubbleFor later points its tap
        // listener back at this object.
        _bubbleViewController = new BubbleViewController(activity, mapView);
        mapView.addOverlayViewController(_bubbleViewController, null);

        setNewRoutePointButton(newRoutePointButton);

        LayoutInflater inflater = (LayoutInflater)_activity.getSystemService(Context.
                                                                             LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so nothing attaches it here; the caller is expected to place
        // getTopView() in its own layout. The move pad is handled the same way.
        _topView = (LinearLayout)inflater.inflate(R.layout.route_creation_bar, null);

        _panModeButton = (ImageButton)_topView.findViewById(R.id.pan);
        _panModeButton.setOnClickListener (
            new OnClickListener() {
                public void onClick(View v) {
                    panModeButtonClicked();
                }
            }
        );        
        
        _panModeButton.setOnLongClickListener(new HelpLongClickListener ("Pan Mode"));        
        

        _alongRouteWayPointButton = (ImageButton)_topView.findViewById(R.id.alongroutewaypoint);
        _alongRouteWayPointButton.setOnClickListener (
            new OnClickListener() {
                public void onClick(View v) {
                    alongRouteWayPointButtonClicked();
                }
            }
        );
        _alongRouteWayPointButton.setOnLongClickListener(new HelpLongClickListener ("Drop Marker"));

        _routeModeButton = (ImageButton)_topView.findViewById(R.id.newroutepoint);
        _routeModeButton.setOnClickListener (
            new OnClickListener() {
                public void onClick(View v) {
                    routeModeButtonClick();
                }
            }
        );

        _routeModeButton.setOnLongClickListener(new HelpLongClickListener ("Route Mode"));

        
        _deleteLastPointButton = deleteRoutePointButton;
        
        deleteRoutePointButton.setOnClickListener (
            new OnClickListener() {
                public void onClick(View v) {
                    deleteRoutePointButtonClick();
                }
            }
        );

        _saveRouteButton =  (ImageButton)_topView.findViewById(R.id.saveroute);
        _saveRouteButton.setOnClickListener (
            new OnClickListener() {
                public void onClick(View v) {
                    saveRouteButtonClick();
                }
            }
        );
        _saveRouteButton.setOnLongClickListener(new HelpLongClickListener ("Save"));

        _cancelCreationButton =  (ImageButton)_topView.findViewById(R.id.cancelcreation);
        _cancelCreationButton.setOnClickListener (
            new OnClickListener() {
                public void onClick(View v) {
                    cancelRouteCreationClick();
                }
            }
        );
        _cancelCreationButton.setOnLongClickListener(new HelpLongClickListener ("Cancel"));
            

        ///////////////////////////////////////////

        _movePointView = (LinearLayout)inflater.inflate(R.layout.move_point_control, null);
        _movePointView.setVisibility(View.GONE);
        
        // Direction codes: 1 up, 8 left, 4 right, 2 down
        Button tmpButton = (Button) _movePointView.findViewById(R.id.row0col1);
        tmpButton.setText(UP_ARROW_SIGN);
        // Each arrow calls movePoint with its direction code. These handlers are set as touch
        // listeners wrapped in RepeatListener, not as plain click listeners.
        tmpButton.setOnTouchListener
        (new RepeatListener(new OnClickListener() {
                public void onClick(View v) {
                    movePoint(1);
                }
            }));



        tmpButton = (Button) _movePointView.findViewById(R.id.row1col0);
        tmpButton.setText(LEFT_ARROW_SIGN);
        tmpButton.setOnTouchListener
        ( new RepeatListener(new OnClickListener() {
                public void onClick(View v) {
                    movePoint(8);
                }
            })
        );

        tmpButton = (Button) _movePointView.findViewById(R.id.row1col2);
        tmpButton.setText(RIGHT_ARROW_SIGN);
        tmpButton.setOnTouchListener(
            new RepeatListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        movePoint(4);
                    }
                }
            )
        );

        tmpButton = (Button) _movePointView.findViewById(R.id.row2col1);
        tmpButton.setText(DOWN_ARROW_SIGN);
        tmpButton.setOnTouchListener (
            new RepeatListener( 
                new OnClickListener () {
                    public void onClick(View v) {
                        movePoint(2);
                    }
                }
            )
        );

        

        enableMoveControl(false);

        // The editor starts in ROUTE_POINT_TAPPED_MODE, so the add and delete-last buttons stay
        // hidden until route mode is chosen.
        setEditorMode(ROUTE_POINT_TAPPED_MODE);

        // isRouteEditingOn stays false until startRouteEditing assigns a route.
        _editableRoute = null;
    }

    /**
     * Changes only the toolbar; the move pad and the two passed-in buttons keep their own
     * visibility.
     */
    public void setVisibility(int visibility) {
       _topView.setVisibility(visibility);
    }

    public View getTopView() {
        return _topView;
    }

    public View getMovePointView() {
        return _movePointView;
    }


    /**
     * Stored entry the route was loaded from or last saved to. Null means the route has never been
     * saved. In that case saving asks for a name, and the success message treats the route as new.
     */
    private TrackStore.TrackEntry _currTrackEntry = null;
    

    /**
     * If either argument is non-null, both are stored exactly as given. Only when both are null
     * does it start an empty EditableRouteImpl with no stored entry; its first added point will be
     * named Start. The edge-label preference is read here for the new route and read again in
     * setUpRouteEditing for the overlay.
     */
    public void startRouteEditing(TrackStore.TrackEntry trackEntry,
                                  EditableRoute editableRoute) {
        setVisibility(View.VISIBLE);

        setEditorMode(ROUTE_POINT_TAPPED_MODE);

        if(trackEntry != null || editableRoute != null) {
            _currTrackEntry = trackEntry;
            
            _editableRoute = editableRoute;
        } else {
            _currTrackEntry = null;
            //Start off with an empty edit route, with no waypoints.
            boolean drawEdgeDistAndDirection = TrackStorePreferences.getInstance().
                getDrawEdgeDistAndDirection();
            _editableRoute = new EditableRouteImpl(drawEdgeDistAndDirection);
        }

        setUpRouteEditing(true, _editableRoute);
    }
    

    
    /**
     * Switches to WAY_POINT_TAPPED_MODE, which shows the add-point and delete-last buttons. The
     * map is invalidated only when the mode actually changed, whereas the pan button invalidates
     * every time.
     */
    private void routeModeButtonClick() {
        int oldMode = getEditorMode();
        setEditorMode(WAY_POINT_TAPPED_MODE);
        if(oldMode != WAY_POINT_TAPPED_MODE) {
            _mapView.invalidate();
        }
    }


    //For editing routes
    private Button _newRtPtButton = null;

    private void setNewRoutePointButton(Button b) {
        _newRtPtButton = b;
        _newRtPtButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    newRtPtButtonClicked();
                }
            });
    }
    
    /**
     * Places the button just right of the centre of the given box. Its left edge sits 40 pixels
     * past the centre, it is centred vertically, and its measured size is kept. For example, with
     * l=0, r=1000, t=0, b=600 and a 100 by 50 button, the centre is (500, 300), so the button is
     * laid out at 540, 275, 640, 325.
     */
    public void onLayoutNewRouteButton(boolean changed,
                               int l,
                               int t,
                               int r,
                               int b) {
        if(_newRtPtButton != null) {
            int width1 = _newRtPtButton.getMeasuredWidth();
            int height1 = _newRtPtButton.getMeasuredHeight();
                
            int centerx = (r + l) / 2;
            int centery = (b + t) / 2;
            int nl = centerx + 40;
            int nt = centery - height1 / 2;
            
            _newRtPtButton.layout(nl, 
                                nt, 
                                nl + width1,    
                                nt + height1);  
        }        
    }

    
    /**
     * Appends the map's centre coordinate as the new last route point, narrowing it from double to
     * float. If the route already has points and TrackAnalyzerBasic judges the centre too close to
     * the last one, nothing is added and nothing is marked edited. Repeated taps without panning
     * therefore add only one point.
     */
    private void newRtPtButtonClicked() {
        WGS84Position newPosn = getMapCenter();
        float lng = (float)newPosn.longitude;
        float lat = (float)newPosn.latitude;

        FloatVector lons = _editableRoute.getLongitudeArray();
        int size1 = lons.getSize();
        
        String name;
        
        int index = -1;
        if(size1 > 0) {
            index = size1 - 1;
            float lastLng = lons.elementAt(index);
            float lastLat = _editableRoute.getLatitudeArray().elementAt(index);
            
            if(TrackAnalyzerBasic.getTooCloseToLastPoint(lastLat,
                                                         lastLng,
                                                         lat,
                                                         lng
                                                         )) {
                //If we are too close to last point, don't do anything
                return;
            }
        }
            
        // Names follow the point's position in the route. The first point is Start. With three
        // points already present, the last is at index 2, so the new point is named Marker 3.
        if(index == -1) {
            name = "Start"; 
        } else {
            name = "Marker " + (index + 1);
        }

        // Marks the session as edited. That flag later decides whether export is offered after a
        // save.
        _editableRoute.addLonLat(lng, lat, name);
        setSomethingEdited();
        
        redrawRoute();
    }

    /**
     * Marks the session edited as soon as deleteLastRoutePoint returns, without checking whether a
     * point was actually removed.
     */
    private void deleteRoutePointButtonClick() {        
        _editableRoute.deleteLastRoutePoint();
        setSomethingEdited();
        redrawRoute();
    }
   

    private void saveRouteButtonClick() {
        saveRouteButtonClickBody();
    }

    private void cancelRouteCreationClick() {
        cancelRouteCreationWithAsking();
    }


    public boolean isRouteEditingOn() {
        return (_editableRoute != null);
    }

    /**
     * Puts the route's line and markers on the map (taps on them come back here), or takes them
     * off.
     */
    private void setUpRouteEditing(boolean on, EditableRoute route) {
        // Any earlier overlay is freed first, so turning editing on twice leaves only one overlay.
        // Turning editing off ends with _routeOverlay set to null.
        _mapView.setUpRouteEditing(on);
        if (_routeOverlay != null) {
            _routeOverlay.deallocObject();
            _routeOverlay = null;
        }
        if (on) {
            boolean showLegLabels = TrackStorePreferences.getInstance().getDrawEdgeDistAndDirection();
            // Passes this object as the overlay's tap listener, so taps on the drawn points come
            // back here.
            _routeOverlay = new AddEditableRouteToMap(_mapView, route, this, showLegLabels, true, true);
            redrawRoute();
        }
    }

    /**
     * Rebuilds the overlay's map layers from the route's current points, with a pin for every
     * coordinate, and then invalidates the map. Every edit path calls this after changing
     * _editableRoute.
     */
    private void redrawRoute() {
        _routeOverlay.setUpMGLOverlays(AddEditableRouteToMap.ADD_PIN_FOR_ALL_LON_LATS);
        _mapView.invalidate();
    }

    /**
     * Reads the MapView's centre as doubles; callers narrow the values to float before storing
     * them in the route.
     */
    private WGS84Position getMapCenter() {
        LatLng center = _mapView.getMapView().getCenterCoordinate();
        return new WGS84Position(center.getLatitude(), center.getLongitude());
    }

    private BubbleViewController _bubbleViewController = null;

    public void setBubbleViewController(BubbleViewController bvc) {
        _bubbleViewController = bvc;
    }

    /**
     * Records what the visible bubble refers to, as set by showBubbleFor. bubbleViewTapped
     * dispatches on it, and movePoint uses it to choose between a route point and a way point. It
     * therefore has to still hold the tapped kind when a Move action runs.
     */
    int _bubbleTapMode = UNKNOWN_POINT_TAPPED_MODE;
    
    /**
     * Records the bubble's kind, points the bubble's tap listener at this object, and shows a
     * fresh bubble. Callers set the bubble text before calling.
     */
    private void showBubbleFor(float lng, float lat, int type) {
        _bubbleTapMode = type;
        _bubbleViewController.setTapListener(this);
        _bubbleViewController.showNewBubbleAt(lng, lat);
    }

    /**
     * Index of the last tapped way point. The rename, delete and move actions read it when they
     * run, not when the tap happens.
     */
    private int _alongRouteWayPointIndex = -1;

    /**
     * The index is stored even when no way point is found. In that case no bubble is shown and
     * _bubbleTapMode keeps its previous value.
     */
    public void tappedOnAlongRouteWayPoint(int index) {

        _alongRouteWayPointIndex = index;

        Poi tappedWayPoint = _editableRoute.getAlongRouteWayPoint(index);
        if(tappedWayPoint != null) {
            String pointName = tappedWayPoint.getName();
            _bubbleViewController.setText(pointName);
            float lng = tappedWayPoint.getLongitude();
            float lat = tappedWayPoint.getLatitude();

            showBubbleFor(lng, lat, WAY_POINT_TAPPED_MODE);
        }
    }

    /**
     * The order of this array must match the action constants 0, 1 and 2 (Rename, Delete, Move).
     * Cancel, at position 3, matches no case, so choosing it only closes the list.
     */
    private void showAlongRouteWayPointActions() {
        String actions[] = {"Rename",
                            "Delete",
                            "Move",
                            "Cancel"};
        
            
        _activity.prepareActionsListDialog(actions,
                                           "Select Action",
                                           _alongRouteActionClickResponder);
        _activity.showDialog(7);     


    }

    
    /**
     * Closes dialog 7 before acting and ignores any exception the dismissal throws.
     */
    AdapterView.OnItemClickListener _alongRouteActionClickResponder
        = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView arg0, View arg1,
                                        int whichAction, long arg3) {
                    try {
                        _activity.dismissDialog(7);
                    } catch(Exception e) {
                    }
                    AlongRouteActionClickResponse(whichAction);
                }
            };
    

    private final static int RENAME_INDEX_ROUTE_POINT_ACTION = 0;
    private final static int DELETE_INDEX_ROUTE_POINT_ACTION = 1;
    private final static int MOVE_INDEX_ROUTE_POINT_ACTION = 2;

    /**
     * Way point actions are matched against fixed constants, unlike route point actions, because
     * this list never changes.
     */
    private void AlongRouteActionClickResponse(int whichAction) {
        
        switch(whichAction) {
        case RENAME_INDEX_ROUTE_POINT_ACTION:
            renameAlongRouteWayPoint();
            break;
        case DELETE_INDEX_ROUTE_POINT_ACTION:
            deleteAlongRouteWayPoint();
            break;
        case MOVE_INDEX_ROUTE_POINT_ACTION:
            moveAlongRouteWayPoint();
            break;
        }
            
    }

    /**
     * Pre-fills the way point's current name. When the entered text comes back through
     * _alongRouteWayPointNameEditedListener, the stored index is read again at that moment.
     */
    private void renameAlongRouteWayPoint() {
        Poi wpt = _editableRoute.getAlongRouteWayPoint(_alongRouteWayPointIndex);
        if(wpt != null) {
            String name = wpt.getName();
            
            _activity.prepareCustomTextInputDialog(2,
                                                   "Ok",
                                                   "Cancel",
                                                   "",
                                                   "Way Point name/desc",
                                                   "Please enter Way Point name/description.",
                                                   name,
                                                   _alongRouteWayPointNameEditedListener,
                                                   null,
                                                   null);
            
            _activity.showDialog(4);
        }
    }


  
    
    TextInputListener _alongRouteWayPointNameEditedListener = new TextInputListener() {
            public void onTextEntered(String newText) {
                editAlongRouteWayPointName(newText);
            }
        };


    /**
     * Null or empty text shows info dialog 1 and does not dismiss dialog 4. Otherwise dialog 4 is
     * closed before the rename. If dismissing or renaming throws, the edit flag and the redraw are
     * both skipped.
     */
    private void editAlongRouteWayPointName(String newText) {
        if(newText == null || newText.equals("")) {
            _activity.prepareInfoDialog("Empty name.",
                                        "Please enter a valid point name/description.",
                                        null);
            _activity.showDialog(1);
        } else {
            try {
                _activity.dismissDialog(4);
                _editableRoute.setAlongRouteWayPointName(_alongRouteWayPointIndex, newText);
                setSomethingEdited();
                redrawRoute();
            } catch(Exception e) {
            }
            
        }
    }

    /**
     * If the delete throws, the route is neither marked edited nor redrawn.
     */
    private void deleteAlongRouteWayPoint() {
        try {
            _editableRoute.deleteAlongRouteWayPoint(_alongRouteWayPointIndex);
            setSomethingEdited();
            redrawRoute();
        } catch(Exception e) {}        
    }

    /**
     * Only shows the arrow pad. movePoint then sees _bubbleTapMode as WAY_POINT_TAPPED_MODE, left
     * from the way point tap, and moves _alongRouteWayPointIndex.
     */
    private void moveAlongRouteWayPoint() {
        enableMoveControl(true);
    }

    int _routePointIndex = -1;
    
    /**
     * A route point need not carry a Poi. When getRoutePoint returns null, the bubble shows a
     * generic prompt instead of a name. The coordinates always come from the parallel longitude
     * and latitude arrays at the same index.
     */
    public void tappedOnRoutePoint(int i) {
        _routePointIndex = i;

        Poi rtPt = _editableRoute.getRoutePoint(i);
        if(rtPt != null) {
            String pointName = rtPt.getName();
            _bubbleViewController.setText(pointName);
        } else {
            _bubbleViewController.setText("Tap to edit >");
        }
        
        float lng = _editableRoute.getLongitudeArray().elementAt(i);
        float lat = _editableRoute.getLatitudeArray().elementAt(i);

        showBubbleFor(lng, lat, ROUTE_POINT_TAPPED_MODE);
    }

    /**
     * Hides the bubble first, then returns if editing has ended, because every action reads
     * _editableRoute. UNKNOWN_POINT_TAPPED_MODE, the starting value before any bubble is shown,
     * also does nothing.
     */
    @Override
    public void bubbleViewTapped() {
        _bubbleViewController.setVisibility(View.GONE);
        
        if(_editableRoute == null) {
            return;
        }

        switch(_bubbleTapMode) {
        case UNKNOWN_POINT_TAPPED_MODE:
            break;

        case ROUTE_POINT_TAPPED_MODE:
            showRoutePointActions();            
            break;

        case WAY_POINT_TAPPED_MODE:
            showAlongRouteWayPointActions();
            break;

        case NEW_ALONG_ROUTE_WAY_POINT_MODE:
            newAlongRouteWayPoint();
            break;
            
        }
        
        

    }

    /**
     * Position of each action in the list last built by showRoutePointActions. -1 marks an action
     * that was not offered; it never equals a list position, so RouteActionClickResponse ignores
     * it.
     */
    int _renameIndexRoutePointAction = -1;
    int _deleteIndexRoutePointAction = -1;
    int _moveIndexRoutePointAction = -1;
    int _addPriorIndexRoutePointAction = -1;
    int _addAfterIndexRoutePointAction = -1;
    int _cancelIndexRoutePointAction = -1;

    /**
     * The list is built at run time because the two midway entries appear only when the route
     * allows them at _routePointIndex, which shifts every later position. For example, if only
     * adding after is allowed, the list is Rename, Delete, Move, Add Point Midway After, Cancel.
     * Add-after is then at 3, cancel at 4, and add-prior stays -1.
     */
    private void showRoutePointActions() {
        // Every position is reset first, so an action missing from this list cannot match a
        // position left over from an earlier list.
        _renameIndexRoutePointAction = -1;
        _deleteIndexRoutePointAction = -1;
        _moveIndexRoutePointAction = -1;
        _addPriorIndexRoutePointAction = -1;
        _addAfterIndexRoutePointAction = -1;
        _cancelIndexRoutePointAction = -1;

        Vector<String> vActions = new Vector<String>(); 
                
        _renameIndexRoutePointAction = vActions.size();
        vActions.addElement("Rename");
        
        _deleteIndexRoutePointAction = vActions.size();
        vActions.addElement("Delete");

        _moveIndexRoutePointAction = vActions.size();
        vActions.addElement("Move");

        if(_editableRoute.canAddPointMidwayPrior(_routePointIndex)) {
            _addPriorIndexRoutePointAction = vActions.size();
            vActions.addElement("Add Point Midway Prior");
        }
        
        if(_editableRoute.canAddPointMidwayAfter(_routePointIndex)) {
            _addAfterIndexRoutePointAction = vActions.size();
            vActions.addElement("Add Point Midway After");
        }

        _cancelIndexRoutePointAction = vActions.size();
        vActions.addElement("Cancel");

        // Copies the Vector into the String array that prepareActionsListDialog takes.
        String actions[] = new String[vActions.size()];
        for(int i = 0 ; i < actions.length ; ++i) {
            actions[i] = vActions.elementAt(i);
        }
            
        _activity.prepareActionsListDialog(actions,
                                           "Select Action",
                                           _routeActionClickResponder);
        _activity.showDialog(7);        
    }

    AdapterView.OnItemClickListener _routeActionClickResponder = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView arg0, View arg1,
                                    int whichAction, long arg3) {
                try {
                    _activity.dismissDialog(7);
                } catch(Exception e) {
                }
                RouteActionClickResponse(whichAction);
            }
        };

    /**
     * Compares the chosen position against the positions recorded at build time. The cancel
     * position has no branch, so Cancel only closes the list.
     */
    private void RouteActionClickResponse(int whichAction) {
        if(whichAction == _renameIndexRoutePointAction) {
            renameRoutePoint();
        } else if(whichAction == _deleteIndexRoutePointAction) {
            deleteRoutePoint();
        } else if(whichAction == _moveIndexRoutePointAction) {
            moveRoutePoint();
        } else if(whichAction == _addPriorIndexRoutePointAction) {
            addPriorRoutePoint();
        } else if(whichAction == _addAfterIndexRoutePointAction) {
            addAfterRoutePoint();
        }
    }

    
    /**
     * Pre-fills an empty name when the route point has no Poi. The reply goes to
     * editRoutePointName through _routePointNameEditedListener.
     */
    private void renameRoutePoint() {
       Poi rtPt = _editableRoute.getRoutePoint(_routePointIndex);
       String name = "";
       if(rtPt != null) {
           name = rtPt.getName();
       }
            
       _activity.prepareCustomTextInputDialog(2,
                                               "Ok",
                                               "Cancel",
                                               "",
                                               "Route point name/desc",
                                               "Please enter route point name/description.",
                                               name,
                                               _routePointNameEditedListener,
                                               null,
                                               null);
        
       _activity.showDialog(4);
    }

    TextInputListener _routePointNameEditedListener = new TextInputListener() {
            public void onTextEntered(String newText) {
                editRoutePointName(newText);
            }
        };


    /**
     * Uses the same pattern as the way point rename. Empty input keeps dialog 4 undismissed and
     * shows dialog 1, and any exception skips both the edit flag and the redraw.
     */
    private void editRoutePointName(String newText) {
        if(newText == null || newText.equals("")) {
            _activity.prepareInfoDialog("Empty name.",
                                        "Please enter a valid point name/description.",
                                        null);
            _activity.showDialog(1);
        } else {
            try {
                _activity.dismissDialog(4);
                _editableRoute.setRoutePointName(_routePointIndex, newText);
                setSomethingEdited();
                redrawRoute();
            } catch(Exception e) {
            }
            
        }
    }
    private void deleteRoutePoint() {
        try {
            _editableRoute.deleteRoutePoint(_routePointIndex);
            setSomethingEdited();
            redrawRoute();
        } catch(Exception e) {}
    }
    
    /**
     * Only shows the arrow pad. movePoint moves _routePointIndex because the route point tap left
     * _bubbleTapMode at ROUTE_POINT_TAPPED_MODE.
     */
    private void moveRoutePoint() {
        enableMoveControl(true);
    }
    /**
     * This is reached only when canAddPointMidwayPrior allowed it for this index at the time the
     * list was built.
     */
    private void addPriorRoutePoint() {
        try {
            _editableRoute.addPointMidwayPrior(_routePointIndex);
            setSomethingEdited();
            redrawRoute();
        } catch(Exception e) {}
    }
    
    /**
     * This is reached only when canAddPointMidwayAfter allowed it for this index at the time the
     * list was built.
     */
    private void addAfterRoutePoint() {
        try {
            _editableRoute.addPointMidwayAfter(_routePointIndex);
            setSomethingEdited();
            redrawRoute();
        } catch(Exception e) {}
    } 

   

    /**
     * Returns to ROUTE_POINT_TAPPED_MODE, which hides the add and delete-last buttons and the move
     * pad, and invalidates the map every time.
     */
    private void panModeButtonClicked() {
        setEditorMode(ROUTE_POINT_TAPPED_MODE);
        _mapView.invalidate();
    }

    /**
     * Scratch array that the bubble controller fills with longitude then latitude. It is reused
     * across calls.
     */
    private float[] _tmp2floats = new float[2];
    /**
     * NaN until a drop bubble is tapped. The position is held here between that tap and the moment
     * the name is entered.
     */
    private float _longitudeForAlongRouteWayPoint = Float.NaN;
    private float _latitudeForAlongRouteWayPoint = Float.NaN;
    

    /**
     * Does not add anything yet. It shows a confirmation bubble at the map centre, and the way
     * point is created only when that bubble is tapped and a name is entered. The editor mode is
     * set to ROUTE_POINT_TAPPED_MODE, while the bubble kind stays NEW_ALONG_ROUTE_WAY_POINT_MODE.
     */
    private void alongRouteWayPointButtonClicked() {
        WGS84Position newPosn = getMapCenter();
        float lng = (float)newPosn.longitude;
        float lat = (float)newPosn.latitude;
        _bubbleViewController.setText("Drop way point?");
        showBubbleFor(lng, lat, NEW_ALONG_ROUTE_WAY_POINT_MODE);
        setEditorMode(ROUTE_POINT_TAPPED_MODE);
    }

    /**
     * Reads the bubble's own position rather than the map centre. It keeps that position in two
     * fields because the name arrives later, through the dialog listener.
     */
    private void newAlongRouteWayPoint() {
        _bubbleViewController.getCurrentPositionAsLonLat(_tmp2floats);
        _longitudeForAlongRouteWayPoint = _tmp2floats[0];
        _latitudeForAlongRouteWayPoint = _tmp2floats[1];

        _activity.prepareTextInputDialog("Way point name/desc",
                                         "Please enter way point name/description.",
                                         "",
                                         _newWayPointNameEnteredListener,
                                         null);
        _activity.showDialog(4);        
    }

    ActivityWithBuiltInDialogs.TextInputListener
        _newWayPointNameEnteredListener = new TextInputListener() {
                public void onTextEntered(String newText) {
                    newAlongRouteWayPointName(newText);
                }
            };

    /**
     * An empty or null name shows dialog 1 and leaves dialog 4 undismissed. Otherwise the way
     * point is added at the stored bubble position. Any exception skips the edit flag and the
     * redraw.
     */
    private void newAlongRouteWayPointName(String name) {

        if(name == null || name.equals("")) {
            _activity.prepareInfoDialog("Empty name.",
                                        "Please enter a valid point name/description.",
                                        null);
            _activity.showDialog(1);

        } else {
            try {
                _activity.dismissDialog(4);

                _editableRoute.addAlongRouteWayPoint(_longitudeForAlongRouteWayPoint,
                                                     _latitudeForAlongRouteWayPoint,
                                                     name);
                setSomethingEdited();
                redrawRoute();
            } catch(Exception e) {
            }
        }
    }

    /**
     * Saver for the most recent save. A new one is created for each save and run on its own
     * thread.
     */
    private EditableRouteSaverLoader _ersu = null;

    /**
     * A route with no stored entry asks for a name first. A route with an entry is saved again
     * under that entry's name without asking.
     */
    private void saveRouteButtonClickBody() {
        if(_currTrackEntry == null) {
            _activity.prepareTextInputDialog("Enter name",
                                             "Please enter route name.",
                                             "",
                                             _routeNameEnteredListener,
                                             null);

            _activity.showDialog(4);
        } else {
           saveRouteWithName(_currTrackEntry.getName());
        }
    }

    ActivityWithBuiltInDialogs.TextInputListener _routeNameEnteredListener
        = new TextInputListener() {
                public void onTextEntered(String newText) {
                    saveRouteWithName(newText);
                }
            };
    

    /**
     * An empty or null name shows dialog 1 and starts nothing. On the resave path no name dialog
     * was shown, and any exception from dismissing dialog 4 is ignored. Progress dialog 3 is shown
     * before the thread starts, and PostEditableRouteOperResult dismisses it when the result
     * arrives.
     */
    private void saveRouteWithName(String newName) {
        if(newName == null || newName.equals("")) {
            _activity.prepareInfoDialog("Empty name.",
                                        "Please enter a valid route name.",
                                        null);
            _activity.showDialog(1);

        } else {
            try {
                _activity.dismissDialog(4);   
            } catch(Exception e) {
            }
            _ersu = new EditableRouteSaverLoader(0, this);

            _ersu.setSaveArgs(_editableRoute, _currTrackEntry, newName);

            _activity.prepareNonCancellableProgressDialog("Saving.", 
                                                          "Please wait while we save edited route ...");
            _activity.showDialog(3);
            new Thread(_ersu).start();
        }
        
    }

    

    /**
     * Called from the saver's thread. The arguments are final so the Runnable can capture them.
     * The work is posted to the UI thread because it closes and opens dialogs.
     */
    @Override
    public void editableRouteOperResult(final int operationType,
                                        final boolean hasErrors, 
                                        final String errorMsg,
                                        final TrackEntry trackEntry,
                                        final EditableRoute loadedRoute
                                        ){
        
        
        _activity.runOnUiThread(new Runnable() {
                public void run() {
                    PostEditableRouteOperResult(operationType,
                                                hasErrors,
                                                errorMsg,
                                                trackEntry,
                                                loadedRoute
                                                );
                }
            });
    }

    /**
     * Closes the progress dialog, ignoring any exception the dismissal throws, and then reports
     * the outcome. On error, a null message is shown as empty text and the stored entry is left
     * unchanged.
     */
    private void PostEditableRouteOperResult(int operationType,
                                             boolean hasErrors, 
                                             String errorMsg,
                                             TrackEntry trackEntry,
                                             EditableRoute loadedRoute
                                             ) {
        try {
            _activity.dismissDialog(3);
        } catch(Exception e) {
            
        }
        

        if(hasErrors) {
            String errMsg = "";
            if(errorMsg != null) {
                errMsg += errorMsg;
            }

            _activity.prepareInfoDialog("Error",
                                        errMsg,
                                        null);
            _activity.showDialog(1);
        } else {
            String msgBody;
            // newTrack is computed before _currTrackEntry is updated. The first save of a new
            // route therefore gets the Route Manager hint, while later saves, which now have an
            // entry, get the plain success text.
            boolean newTrack = (_currTrackEntry == null);
            if(trackEntry != null) {
                _currTrackEntry = trackEntry;
            }

            if(newTrack) {
                msgBody = "You can access the saved route any time from \"Route Manager\" -> \"Routes\"";
            } else {
                msgBody = "Edited track was saved successfully.";
            }

            // Acknowledging the success dialog runs _askForRating, which decides whether to offer
            // export.
            _activity.prepareInfoDialog("Save successful.",
                                        msgBody,
                                        _askForRating);
            _activity.showDialog(1);
        }
    }

   
    /**
     * Ending the session needs confirmation. Only the Yes handler is supplied, and the other
     * listener argument is null.
     */
    public void cancelRouteCreationWithAsking() {
        _activity.prepareAskDialog("Exit Route Editing?",
                                   "This will finish your route editing session. Please make sure that you've saved route before selecting 'Yes'. Continue?",
                                   _cancelRouteCreationClicked,
                                   null);

        _activity.showDialog(2);
    }

    /**
     * Closes ask dialog 2, ignoring any exception the dismissal throws, and then tears the editor
     * down.
     */
    private DialogInterface.OnClickListener _cancelRouteCreationClicked 
        = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    _activity.dismissDialog(2);
                } catch(Exception e) {
                }
                cancelRouteCreationBody();
            }
        };

    /**
     * Hides every editor control and drops the route, so isRouteEditingOn turns false and later
     * bubble taps are ignored. It then removes the overlay. _currTrackEntry is left as it is;
     * startRouteEditing overwrites it in both of its branches.
     */
    private void cancelRouteCreationBody() {
        setVisibility(View.GONE);
        //we also need to make sure that the route creation is removed.
        _bubbleViewController.setVisibility(View.GONE);
        _newRtPtButton.setVisibility(View.GONE);
        _deleteLastPointButton.setVisibility(View.GONE);
        enableMoveControl(false);
      
        _editableRoute = null;
        setUpRouteEditing(false, null);
        _mapView.invalidate();
    }

    /**
     * Only toggles the pad's visibility. Which point moves is decided in movePoint from
     * _bubbleTapMode.
     */
    private void enableMoveControl(boolean enable) {
        if(!enable) {
            _movePointView.setVisibility(View.GONE);
        } else {
            _movePointView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the point named by the last bubble by a step of 2 pixels in the given direction, at
     * the map's zoom truncated to an integer (for example, 14.7 becomes 14). With the bubble in
     * NEW_ALONG_ROUTE_WAY_POINT_MODE or UNKNOWN_POINT_TAPPED_MODE, neither branch runs and nothing
     * moves.
     */
    private void movePoint(int whichDir) {
        int zoomLevel = (int) _mapView.getMapView().getZoomLevel();

        int pixelDist = 2;

        if(_bubbleTapMode == ROUTE_POINT_TAPPED_MODE) {
            _editableRoute.moveLonLat(_routePointIndex,
                                      whichDir,
                                      pixelDist,
                                      zoomLevel);
            
            setSomethingEdited();
            redrawRoute();
        } else if(_bubbleTapMode == WAY_POINT_TAPPED_MODE) {
            _editableRoute.moveAlongRouteWayPoint(_alongRouteWayPointIndex,
                                                  whichDir,
                                                  pixelDist,
                                                  zoomLevel);
            setSomethingEdited();
            redrawRoute();
        }
    }


    /**
     * Set by every edit. It is read and cleared only when the save-success dialog is acknowledged,
     * and cancelling the session does not reset it.
     */
    private boolean _somethingEdited = false;
    private void setSomethingEdited() {
        _somethingEdited = true;
    }
    private void clearSomethingEdited() {
        _somethingEdited = false;        
    }
    private boolean isSomethingEdited() {
        return _somethingEdited;
    }

    /**
     * Runs when the save-success dialog is acknowledged. It reads the edited flag and clears it
     * first, so a later save with no edits in between does not offer export again.
     * significantEventForRating is called on every acknowledgement.
     */
    DialogInterface.OnClickListener _askForRating 
                = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            boolean whetherUserEditedTrack = isSomethingEdited();
                            
                            clearSomethingEdited();

                            try {
                                _activity.dismissDialog(1);
                            } catch(Exception e) {}

                            boolean significantEvent = _activity.significantEventForRating(FeatureFlag.SAVE_MANUAL_ROUTE);

                            //Offer export only if something was edited and no rating prompt was shown.
                            if(whetherUserEditedTrack && !significantEvent &&
                               _currTrackEntry != null &&
                               FileUtil.ALLOW_PROMPT_EXPORT) {
                                // Wraps the single saved entry in a Vector because exportAction
                                // takes a list of entries. The cast requires the activity to be a
                                // TrackNavigatorActivity; otherwise it throws ClassCastException.
                                Vector<TrackEntry> entries = new Vector<TrackEntry>();
                                entries.addElement(_currTrackEntry);
                                ((TrackNavigatorActivity)_activity)._trackNavigator.exportAction(true,
                                                                                                 entries,
                                                                                                 null,
                                                                                                 0);
                            }

                        }
                };

}
