/*
 * Shows a control bar floating over the map for a lake temperature overlay, and adds the overlay
 * itself only after an asynchronous tileset fetch succeeds. The constructor inflates and attaches
 * the bar right away. execute starts the fetch, and lakeTempTileSetFetched either creates the
 * overlay or, on failure, asks the navigator to toggle lake temps off. The close button also goes
 * through that navigator toggle instead of removing the bar itself. The label checkbox and map
 * style resets reach the overlay only once it exists.
 */
package milator.grib_supp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import milator.mbglintf.MapViewLayout;
import milator.mbglintf.OverlayViewControllerDefaultImpl;
import milator.mbglintf.TrackListScreenNavigator;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

public class LakeTempsOverlayViewController 
    extends OverlayViewControllerDefaultImpl
    implements GetLakeTempJson.GetLakeTempJsonListener 
{
    private View _topView;
    private ImageButton _cancelWindOverlayButton;
    private TrackListScreenNavigator _trackNavigator;
    /**
     * Stays null until a fetch succeeds. Every use checks for null, so checkbox changes and style
     * callbacks that arrive before then have no effect.
     */
    private LakeTempsOverlay _gribMapOverlay;
    /**
     * Set only by removeFromMap and never cleared. It lets a fetch result that arrives after
     * removal be ignored.
     */
    private boolean _removed = false;
    
    public LakeTempsOverlayViewController(TrackListScreenNavigator trackNavigator)
    {
        _trackNavigator = trackNavigator;
        _gribMapOverlay = null;
        addTempControl();
    }

    private void addTempControl()
    {
        MapViewLayout containerMapView = _trackNavigator.getContainerMapView();

        Context ctx = containerMapView.getContext();
        LayoutInflater layoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _topView = layoutInflater.inflate(R.layout.lake_temps_control, null);

        // Add the layout as floating on top of the mapview
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerMapView.addViewOnTop(_topView, layoutParams);
        
        _cancelWindOverlayButton = (ImageButton)_topView.findViewById(R.id.close_screen);
        _cancelWindOverlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cancelWindOverlayClick();
            }
        });

        CheckBox tempTextEnableCheckbox = (CheckBox)_topView.findViewById(R.id.disable_temperature_labels);
        tempTextEnableCheckbox.setOnCheckedChangeListener(_tempTextEnableChangeListener);
    }
    
    private CompoundButton.OnCheckedChangeListener _tempTextEnableChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {
            handleTempTextEnableDisable(isChecked);
        }
    };
    
    private void handleTempTextEnableDisable(boolean isChecked)
    {
        // A checkbox change made while the overlay is still null has no effect on the overlay.
        if (_gribMapOverlay != null) {
            if (isChecked) {
                _gribMapOverlay.setSymbolLayerVisibility(true);
            }
            else {
                _gribMapOverlay.setSymbolLayerVisibility(false);
            }
        }
    }

    
    public void execute()
    {
        // Download the tileset JSON before adding the overlay
        ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_trackNavigator.getContext();
        // This controller is the listener, so the fetch result comes back through
        // lakeTempTileSetFetched.
        GetLakeTempJson getLakeTempJson = new GetLakeTempJson(activity, this);
        getLakeTempJson.fetch();
        
    }
    
    private void addLakeTempOverlay()
    {
        // The null check means repeated successful callbacks still create and add only one
        // overlay.
        if (_gribMapOverlay == null) {
            _gribMapOverlay = new LakeTempsOverlay(_trackNavigator);
            _gribMapOverlay.add();
        }
    }
    
    @Override
    public void lakeTempTileSetFetched(boolean success) 
    {
        // If the bar was removed while the fetch was running, nothing is added. This stops an
        // overlay from appearing with no control bar to close it.
        if (_removed) {
            return;
        }
        if (success) {
            addLakeTempOverlay();
        }
        else {
             // A failed fetch uses the same navigator toggle as the close button, so the overlay
             // is dismissed the usual way.
             _trackNavigator.toggleLakeTempsOverlay();
        }
    }

    private void cancelWindOverlayClick()
    {
        // Toggling will call this controller's removeFromMap
        _trackNavigator.toggleLakeTempsOverlay();
    }
    
    @Override
    public void mapViewStyleCallback(int when)
    {
        // 0: before the style reset, 1: after it
        if (when == 0) {
            // Only the values 0 and 1 are acted on; any other value of when is ignored.
            if (_gribMapOverlay != null)
                _gribMapOverlay.mapViewPausedForStyleReset();
        }
        else if (when == 1) {
            if (_gribMapOverlay != null)
                _gribMapOverlay.mapViewResumedAfterStyleReset();
        }
    }


    public void removeFromMap() 
    {
        MapViewLayout containerMapView = _trackNavigator.getContainerMapView();

        // Set before teardown so that a fetch callback arriving afterwards returns early instead
        // of adding the overlay.
        _removed = true;
        // Remove this from the floating view on top of mapview
        containerMapView.removeViewFromTop(_topView);
        
        // Remove the overlay
        if (_gribMapOverlay != null) {
            _gribMapOverlay.deallocObject();
        }

    }
}
