/*
 * Feeds location fixes into a realtime edge track and tells the registered renderer each time the
 * track accepts a point.
 */
package milator.tracker;

import android.location.Location;

public class RealtimeOverlayProvider 
{
	RealtimeEdgeUniqueTrack _reut;
	RealtimeTrackRenderer	_receiver;
	
	
	public RealtimeOverlayProvider() {
		_reut = new RealtimeEdgeUniqueTrack();
		_receiver = null;
	}
	
	public void setRealtimeTrackRenderer(RealtimeTrackRenderer receiver) {
		_receiver = receiver;
	}
	
	public void addPoint(Location location)
	{
		if(_reut != null)
		{
			float lat = (float)location.getLatitude();
			float lon = (float)location.getLongitude();
			// addPoint returns false for jitter rejections, so the renderer is notified only about
			// accepted fixes.
			if(_reut.addPoint(lat, lon)) {
				if(_receiver != null)
					_receiver.movementOcurred();
			}  
		}
	}
	public EdgeUniqueTrack getRealtimeEdgeUniqueTrack() {
		return _reut;
	}

}
