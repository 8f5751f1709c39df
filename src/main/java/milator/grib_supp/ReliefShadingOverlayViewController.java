/*
 * Floats a control bar over the map while relief shading is shown. The bar has one checkbox that
 * hides or shows the contour and sounding layers whose ids MapViewLayout lists. Nothing is
 * downloaded or added to the map here; the controller only changes the visibility of style layers
 * already present, looked up by id. The bar is attached in the constructor and stays until
 * removeFromMap is called.
 */
package milator.grib_supp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;

import milator.mbglintf.MapViewLayout;
import milator.mbglintf.OverlayViewControllerDefaultImpl;
import milator.mbglintf.TrackListScreenNavigator;
import milator.view.R;

public class ReliefShadingOverlayViewController extends OverlayViewControllerDefaultImpl
{
    private View _topView;
    private ImageButton _cancelWindOverlayButton;
    private TrackListScreenNavigator _trackNavigator;
    
    public ReliefShadingOverlayViewController(TrackListScreenNavigator trackNavigator)
    {
        _trackNavigator = trackNavigator;
        addTempControl();
    }
    
    private void addTempControl()
    {
        MapViewLayout containerMapView = _trackNavigator.getContainerMapView();

        Context ctx = containerMapView.getContext();
        LayoutInflater layoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _topView = layoutInflater.inflate(R.layout.relief_control, null);

        // Add the layout as floating on top of the mapview
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerMapView.addViewOnTop(_topView, layoutParams);
        
        CheckBox tempTextEnableCheckbox = (CheckBox)_topView.findViewById(R.id.disable_depth);
        tempTextEnableCheckbox.setOnCheckedChangeListener(_tempTextEnableChangeListener);
    }
    
    private CompoundButton.OnCheckedChangeListener _tempTextEnableChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {
            handleTempTextEnableDisable(isChecked);
        }
    };
    
    /**
     * A null id, or an id with no layer in the current map style, is skipped without error. Other
     * layers get VISIBLE or NONE.
     */
    private void setLayerVisibility(boolean visible, String layerId)
    {
        if (layerId != null) {
            Layer layer = _trackNavigator.getMapboxMap().getLayer(layerId);
            if (layer != null) {
                layer.setProperties(PropertyFactory.visibility(visible == true ? Property.VISIBLE : Property.NONE));
            }
        }
    }
    
    /**
     * The checkbox means hide, so a ticked box gives visible false and sets every listed layer to
     * NONE, and unticking sets them back to VISIBLE.
     */
    private void handleTempTextEnableDisable(boolean hide)
    {
        boolean visible = !hide;
        // Every id in the returned array is processed, and an empty array changes nothing.
        String contourSoundingLayerIds[] = MapViewLayout.getContourSoundingLayers();
        for (int i = 0; i < contourSoundingLayerIds.length; i++) {
            setLayerVisibility(visible, contourSoundingLayerIds[i]);
        }
    }


    /**
     * Only the floating control bar is detached; no map layer is touched here.
     */
    public void removeFromMap() 
    {
        MapViewLayout containerMapView = _trackNavigator.getContainerMapView();

        // Remove this from the floating view on top of mapview
        containerMapView.removeViewFromTop(_topView);
    }
}
