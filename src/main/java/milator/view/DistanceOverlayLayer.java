/*
 * Shows a text view with distance/bearing text while a mode is active. distBearingAction makes the
 * map center the bearing reference, registers this layer once, shows the view and requests a
 * redraw. While the mode is on, drawLayer asks a DistanceTool to draw and pushes its text to the
 * view only when it changes. clear, and endDistBearingAction through it, hides the view, drops the
 * reference and removes the layer.
 */
package milator.view;

import android.view.View;
import android.widget.TextView;

import milator.map.DistanceTool;
import milator.map.MapDrawContext;
import milator.mbglintf.MapViewLayout;

public class DistanceOverlayLayer implements OverlayLayer {

	private MapViewLayout _mlv;
	private DistanceTool _distanceTool;
	private boolean _distBearingMode;
	private TextView _distBearingView;
	private String _stringDrawn;
	
	public DistanceOverlayLayer(MapViewLayout parent) {
		_mlv = parent;
		_distBearingView = _mlv.getDistBearingView();
		MapDrawContext mc = _mlv._mapView.getMapDrawContext();
		_distanceTool = new DistanceTool(mc);
		_distBearingMode = false;
		_stringDrawn = "";
	}

	public void drawLayer(MapDrawContext mc) {
		if (_distBearingMode) {
			String curString = _distanceTool.draw(mc);
			// Comparing with the last text avoids calling setText on every frame when nothing
			// changed.
			if (!_stringDrawn.equals(curString)) {
				_distBearingView.setText(curString);
				_stringDrawn = curString;
			}
		}
	}
	
	/**
	 * Always returns false, so taps are never consumed by this layer.
	 */
	public boolean handleTap(MapDrawContext mc, int canvasx, int canvasy) {
		boolean retval = false;
		return retval;
	}
	
	public void clear() {
		_distBearingView.setVisibility(View.GONE);
		_distBearingMode = false;
		_stringDrawn = "";
		MapDrawContext mc = _mlv._mapView.getMapDrawContext();
		mc.setBearingReference( null);
		_mlv.removeOverlayLayer(this);
		_mlv.redrawLayer(this);
	}

	public void distBearingAction() {
		MapDrawContext mdc = _mlv._mapView.getMapDrawContext();
		mdc.setBearingReference(mdc.getMapCenter());
		// The guard keeps the layer from being registered twice when the action repeats.
		if (!_mlv.containsOverlayLayer(this)) {
			_mlv.addOverlayLayer(this);
		}
		_distBearingView.setVisibility(View.VISIBLE);
		_distBearingMode = true;
		_mlv.redrawLayer(this);
	}
	
	public void endDistBearingAction() {
		clear();
	}
}
