/*
 * Shows the map centre's latitude and longitude in a text view owned by MapViewLayout, using the
 * coordinate formats from TrackStorePreferences. As a registered overlay controller it receives
 * mapViewUpdated, which reformats the centre and writes the text only when the text has changed.
 * showLatLonLayer adds or removes this controller from the layout and shows or hides the text view
 * to match.
 */
package milator.mbglintf;

import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import milator.storage.TrackStorePreferences;

public class LatLonLayer extends OverlayViewControllerDefaultImpl {
    
    public LatLonLayer(MapViewLayout mlv)
    {
        super();
        _mlv = mlv;
        _latLonTextView = _mlv.getLatLonView();
        // The formatted text always contains a comma, so it never equals "" and the first update
        // always writes it.
        _stringDrawn = "";
    }
    
    private void updateLatLonText()
    {
        LatLng centerPtLatLong = _mlv._mapView.getCenterCoordinate();
        // The coordinates are narrowed to float before they are formatted.
        float toplon = (float)centerPtLatLong.getLongitude();
        float toplat = (float)centerPtLatLong.getLatitude(); 
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        String toString = prefs.getLatitude(toplat) + "," + prefs.getLongitude(toplon); 
        // Map updates can be frequent, so setText is skipped when the text would not change.
        if (!_stringDrawn.equals(toString))
        {
            _latLonTextView.setText(toString);
            _stringDrawn = toString;
        }
    }
    
    @Override
    public void reposition_children(boolean changed, int left, int top,
            int right, int bottom) {
    }
    
    @Override 
    public void mapViewUpdated()
    {
        updateLatLonText();
    }
    
    public void showLatLonLayer(MapViewLayout mlv, boolean show)
    {
        // Checking membership first means repeated show or hide calls never register this
        // controller twice and never remove it when it is absent.
        boolean alreadyOn = mlv.containsOverlayViewController(this);
        
        if (show)
        {
            if (!alreadyOn)
            {
                mlv.addOverlayViewController(this, null);
            }
            _latLonTextView.setVisibility(View.VISIBLE);
            // The text is refreshed at once, so it is correct before the next map update arrives.
            updateLatLonText();
        }
        else
        {
            if (alreadyOn)
            {
                mlv.removeOverlayViewController(this);
            }
            _latLonTextView.setVisibility(View.GONE);
        }
    }
    
    private MapViewLayout _mlv;
    private TextView _latLonTextView;
    private String _stringDrawn;
}
