/*
 * Builds the route assist bar once from its layout and keeps its two text lines and its prev/next
 * buttons, while the my-location, ETA and Exit buttons are handed in through setters and wired
 * here. A session is bracketed by addUIElementsToMap, which resets the bar and adds a route
 * overlay to the map layout, and removeUIElementsFromMap, which stops flashing, hides the bar and
 * frees the overlay. In between, route assistance callbacks post their updates onto the bar view's
 * queue, so text, ETA and overlay changes run on the UI thread. Next, previous and my-location
 * clicks go to the RouteStatusBarClickListener, ETA clicks toggle the time format locally, and
 * Exit goes straight to the activity's track navigator.
 */
package milator.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import milator.mbglintf.AddEditableRouteToMap;
import milator.mbglintf.MapViewLayout;
import milator.mbglintf.TrackNavigatorActivity;
import milator.routeassist.RouteAugmentedWithAssistance;
import milator.tracker.RouteAssistUIListener;
import milator.util.DateTimeUtil;

/**
 * Inflates the route assist bar. Owns the prev/next buttons and the two text lines, and wires the
 * my-location, ETA and Exit buttons, which are passed in from outside the bar. On the map it shows
 * the followed route and what route assistance reports.
 */
public class RouteStatusBarBuilder implements MyLocButtonHelper, RouteAssistUIListener {
    private View _containerView;
    private Animation _animation = null;
    private TextView _topLeftLineView, _bottomLeftLineView;
    private Button _prevButton, _nextButton, _etaButton, _exitButton;
    private MapViewLayout _mlv = null;
    /**
     * Overlay for the followed route, present only between addUIElementsToMap and
     * removeUIElementsFromMap.
     */
    private AddEditableRouteToMap _routeOverlay = null;
    private RouteStatusBarClickListener _listener;
    private Context mContext;
    private ImageButton      _mylocbuttonDuringRouting;    
    /**
     * Toggled by each ETA click and passed to DateTimeUtil as the display mode.
     */
    private boolean _ampmmode = false;
    /**
     * Last ETA value received; negative values mean there is no time to show, and -1 is the reset
     * value.
     */
    private long _etatime = -1;
    
    
    /**
     * Background colour used while the bar flashes; stopping the flash restores the gradient
     * drawable.
     */
    private final static int FLASH_COLOR = Color.RED;
    
    public interface RouteStatusBarClickListener {
        public void onNextButtonClicked();
        public void onPrevButtonClicked();
        public void onMylocationClicked(); 
    }
    
    /**
     * Inflates the views at once, so the getters and setters can be used right after construction;
     * this constructor leaves _mlv null.
     */
    public RouteStatusBarBuilder( Context context )  {
        mContext = context;
        setupView(mContext);
        _listener = null;
        _mylocbuttonDuringRouting = null;
    }

    /**
     * Delegates to the Context constructor and then keeps the map layout that addUIElementsToMap
     * draws the route on.
     */
    public RouteStatusBarBuilder( MapViewLayout mlv )  {
        this(mlv.getContext());
        _mlv = mlv;
    }
    
    /**
     * Prev and next receive their click handlers only here. The handlers read _listener at click
     * time, so a later null listener turns clicks into no-ops.
     */
    public void setRouteStatusBarClickListener( RouteStatusBarClickListener listener ) {
        _listener = listener;
        _nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if ( _listener != null ) _listener.onNextButtonClicked();
            }
        });
        _prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if ( _listener != null ) _listener.onPrevButtonClicked();  
            }
        });
    }
    
    public void setTextToShow( String topText, String bottomText ) {
        _topLeftLineView.setText(topText);
        _bottomLeftLineView.setText(bottomText);
    }
    
    /**
     * Inflated with no parent, so the caller must attach getView() itself; only the text lines and
     * prev/next buttons come from this layout.
     */
    private void setupView( Context context ) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
        _containerView = inflater.inflate(R.layout.route_assist_bar, null);
        _topLeftLineView = (TextView) _containerView.findViewById(R.id.topLeft);
        _bottomLeftLineView = (TextView) _containerView.findViewById(R.id.secondLine);
        _prevButton =  (Button) _containerView.findViewById(R.id.prev_button);
        _nextButton =  (Button) _containerView.findViewById(R.id.next_button);
    }
    
    public View getView() {
        return _containerView;
    }
    
    /**
     * The animation is built once and reused. It fades alpha from 1 to 0 over 500 ms and back
     * again, so one full blink takes 1000 ms and repeats until flash(false) clears it.
     */
    public void flash( boolean flashing ) {
        if ( _animation == null ) {
            _animation = new AlphaAnimation(1.0f, 0.0f);
            _animation.setDuration(500);
            _animation.setInterpolator(new LinearInterpolator());
            _animation.setRepeatCount(Animation.INFINITE);
            _animation.setRepeatMode(Animation.REVERSE);
        }
        if ( flashing ) {
            _containerView.setBackgroundColor(FLASH_COLOR);
            _containerView.startAnimation(_animation);

        } else {
            _containerView.setBackgroundResource(R.drawable.route_bar_gradient);
            _containerView.clearAnimation();
        }
    }
    
    /**
     * The ETA and Exit buttons sit outside the container, so they are shown and hidden along with
     * it whenever they have been set.
     */
    public void setVisibility( int visible ) {
        _containerView.setVisibility(visible);
        if ( _etaButton != null ) {
            _etaButton.setVisibility(visible);
        }
        if ( _exitButton != null ) {
            _exitButton.setVisibility(visible);
        }
    }
    
    /**
     * Disabling uses INVISIBLE rather than GONE, so the button keeps its space in the layout;
     * visibility is set only when it changes.
     */
    public void setNextButtonEnabled( boolean enabled ) {
        int v = _nextButton.getVisibility();
        if ( enabled ) {
            if ( v != View.VISIBLE ) {
                _nextButton.setVisibility( View.VISIBLE );
            }
        } else {
            if ( v != View.INVISIBLE ) {
                _nextButton.setVisibility( View.INVISIBLE );
            }
        }

    }
    
    public void setPrevButtonEnabled( boolean enabled ) {
        int v = _prevButton.getVisibility();
        if ( enabled ) {
            if ( v != View.VISIBLE ) {
                _prevButton.setVisibility( View.VISIBLE );
            }
        } else {
            if ( v != View.INVISIBLE ) {
                _prevButton.setVisibility( View.INVISIBLE );
            }
        }
    }
    
    public void setMyLocDuringRoutingButton(ImageButton mylocbutton ) {
        _mylocbuttonDuringRouting = mylocbutton;
        if ( _mylocbuttonDuringRouting != null ) {
            _mylocbuttonDuringRouting.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  if ( _listener != null ) _listener.onMylocationClicked();              
                }
            });
        }     
    }
    
    public void enableMyLocation() {
        if ( _mylocbuttonDuringRouting != null ) {
            _mylocbuttonDuringRouting.setVisibility(View.VISIBLE);
        }
    }

    public void disableMyLocation() {
        if ( _mylocbuttonDuringRouting != null ) {
            _mylocbuttonDuringRouting.setVisibility(View.GONE);
        }
    }
    
    /**
     * True while the my-location button is visible: enableMyLocation shows it, and
     * disableMyLocation hides it, as does the my-location action.
     */
    public boolean getInteractingWithMap() {
        if ( _mylocbuttonDuringRouting != null && _mylocbuttonDuringRouting.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }
    
    public void setEtaButton( Button etabutton ) {
        _etaButton = etabutton;
        if ( _etaButton != null ) {
            _etaButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    etaButtonClick();
                }
            });
        }     
    }
    
    /**
     * Re-renders the stored ETA in the other format without needing a new value from route
     * assistance.
     */
    private void etaButtonClick() {
        _ampmmode = !_ampmmode;
        showEtaText();
    }
    
    private void showEtaText() {
        String etaStr;
        // Negative values show no clock time: Integer.MIN_VALUE shows "Arrived!!", and every other
        // negative value, such as the reset value -1, shows "ETA: unknown".
        if ( _etatime < 0 ) {
            if ( _etatime == -1 || _etatime != Integer.MIN_VALUE) {
                etaStr = "ETA: unknown";
            } else {
                etaStr = "Arrived!!";
            }

            if ( _etaButton != null ) {
                _etaButton.setText( etaStr );
            }
        } else {
            // Zero and above are passed unchanged to DateTimeUtil.timeToETAString together with
            // the current format mode.
            etaStr = DateTimeUtil.timeToETAString( _etatime, _ampmmode );
            if ( _etaButton != null ) {
                _etaButton.setText( etaStr );
            }    
        }
    }
    
    public void setEta( long etaTime ) {
        _etatime = etaTime;
        showEtaText();
    }

    public Button getEtaButton() {
        return _etaButton;
    }

    /**
     * The Exit button stops route assistance.
     */
    public void setExitButton( Button exitbutton ) {
        _exitButton = exitbutton;
        // The click casts the bar's context to TrackNavigatorActivity, so the bar must have been
        // built from that activity for Exit to work.
        _exitButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TrackNavigatorActivity) mContext)._trackNavigator.stopRouteAssistanceAction();
            }
        });
    }

    /**
     * Shows the bar and the followed route, its target point marked.
     */
    public void addUIElementsToMap( RouteAugmentedWithAssistance route ) {
        // Removing first ensures only one route overlay exists. The bar then starts in a neutral
        // state: placeholder text, ETA reset to -1 and both step buttons hidden.
        removeUIElementsFromMap();
        setTextToShow("Please follow route...", "");
        setEta(-1);
        setNextButtonEnabled(false);
        setPrevButtonEnabled(false);
        setVisibility(View.VISIBLE);
        _routeOverlay = new AddEditableRouteToMap(_mlv, route, null, false, true, true);
        _routeOverlay.setUpMGLOverlays(AddEditableRouteToMap.ADD_PIN_FOR_ON_ROUTE_POIS);
    }

    public void removeUIElementsFromMap() {
        // Flashing is stopped before hiding, so the bar reappears later with its normal
        // background.
        flash(false);
        setVisibility(View.GONE);
        if ( _routeOverlay != null ) {
            _routeOverlay.deallocObject();
            _routeOverlay = null;
        }
    }

    /**
     * The my-location button was pressed: the map follows the location again.
     */
    public void mylocationActionInRouteAssistanceMode() {
        // Hiding the button also makes getInteractingWithMap return false.
        disableMyLocation();
    }

    /**
     * Called by route assistance, possibly off the UI thread.
     */
    public void currentAssistanceInfo( final int targetIdx, final String topLine, final String bottomLine, final long secsToEnd ) {
        // The values are captured as finals and applied later on the UI thread, in this order:
        // text first, then ETA, then the target icon if an overlay exists.
        _containerView.post(new Runnable() {
            public void run() {
                setTextToShow(topLine, bottomLine);
                setEta(secsToEnd);
                if ( _routeOverlay != null ) {
                    _routeOverlay.updateTargetPointIconIfNecessary();
                }
            }
        });
    }

    /**
     * The route line is drawn from the user's position.
     */
    public void currentUserLocation( float lon, float lat, float speed ) {
        // Only a redraw of the route line is posted, and only while an overlay exists.
        _containerView.post(new Runnable() {
            public void run() {
                if ( _routeOverlay != null ) {
                    _routeOverlay.redrawRouteline();
                }
            }
        });
    }
}
