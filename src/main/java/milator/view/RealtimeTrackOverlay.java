/*
 * Draws the live track held by TrackManager on the map and asks the map view to redraw when the
 * tracker reports movement. It registers itself as TrackManager's renderer on activity resume and
 * clears that registration on pause, so it gets movement callbacks between those two calls.
 */
package milator.view;

import milator.map.MapDrawContext;
import milator.tracker.EdgeUniqueTrack;
import milator.tracker.RealtimeTrackRenderer;
import milator.tracker.TrackManager;

//This is the overlay that involves rendering realtime track on the map.
public class RealtimeTrackOverlay implements OverlayLayer, RealtimeTrackRenderer {
	private MyMapView _mapView;
	private static int OVERLAY_TRAIL_COLOR = 0xFF330000;
	
	RealtimeTrackOverlay(MyMapView mapView){
		_mapView = mapView;
	}
	
	public  void clear(){
		
	}
	
	public void drawLayer(MapDrawContext context) {
		
		EdgeUniqueTrack realtimeTrack = TrackManager.getRealtimeEdgeUniqueTrack();
		// Nothing is drawn while no realtime track exists.
		if (realtimeTrack == null) return;
		_mapView.getMapProvider().drawTrail(context,_mapView.getMapViewParams(),realtimeTrack,OVERLAY_TRAIL_COLOR , true);
	}

	public boolean handleTap(MapDrawContext context, int xTapPos, int yTapPos){
		// Taps always pass through this layer.
		return false;
	}
	
	public void movementOcurred(){
		// postInvalidate queues the redraw on the UI thread, so this can be called from another
		// thread.
		_mapView.postInvalidate();
	}
	
	public void OnActivityPause(){
		 TrackManager.setRealtimeTrackRenderer(null);
		 
	}
	
	public void OnActivityResume(){
		TrackManager.setRealtimeTrackRenderer(this);
	}
}
