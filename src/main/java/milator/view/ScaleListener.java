/*
 * Turns pinch gestures into single zoom steps on MyMapView.
 */
package milator.view;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private MyMapView _mapView;
    
    public ScaleListener( MyMapView mapView ) {
        _mapView = mapView;
    }
    
    @Override
    public boolean onScale( ScaleGestureDetector detector ) {
        boolean utilized = false;
        double s = detector.getScaleFactor();
        // Factors from 0.9 to 1.1 return false, so the detector keeps accumulating scale; a step
        // fires once the accumulated factor passes either bound, for example at 1.15.
        if ( s < 0.9 ) {
            _mapView.zoomOut();
            utilized = true;
        } else if ( s > 1.1 ) {
            _mapView.zoomIn();
            utilized = true;
        }
        return utilized;
    }

}
