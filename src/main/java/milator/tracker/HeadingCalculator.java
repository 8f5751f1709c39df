/*
 * Derives a direction of travel from successive latitude/longitude fixes instead of taking it from
 * the device. Each fix is projected to Mercator pixel coordinates at zoom 18, and the course is
 * taken from the last accepted fix to the new one. The first fix only sets the anchor and yields
 * NaN. Fixes too close to the anchor leave it unchanged and return the previous heading.
 */
package milator.tracker;

import android.location.Location;

import milator.analyzersimple.TrackAnalyzerBasic;
import milator.util.BearingUtil;
import milator.util.MathUtil;
import milator.util.ProjectionUtil;

public class HeadingCalculator {
	private static final float MIN_DISTANCE_TO_MOVE_FOR_HEADING_RECOMPUTE = 10;  
	private static final int ZOOM_FOR_PROJECTION = 18;
	
	/**
	 * Reused output buffer for the projection, holding x at index 0 and y at index 1.
	 */
	private int _tmpints[] = new int[2];
	private boolean	_lastLocSet;
	private float _lastLat, _lastLon, _currHeading;
	private int _lastX, _lastY;
	
	public void reset() {
		_lastLocSet = false;
		_lastLat = 0; _lastLon = 0; _currHeading = Float.NaN;
		_tmpints[0] = -1; _tmpints[1] = -1;
		_lastX = -1; _lastY = -1;
	}
	/**
	 * The anchor moves only when a fix is accepted, so a run of small steps builds up until the
	 * total displacement passes the threshold, and the heading is then measured over that longer
	 * distance.
	 */
	private boolean ignoreThisLocation(float lat, float lng) {
		if(TrackAnalyzerBasic.getTooCloseToLastPoint(_lastLat, _lastLon, lat, lng))
			return true;
		
		if(MathUtil.distanceLatLong(_lastLat, _lastLon, lat, lng) <
				MIN_DISTANCE_TO_MOVE_FOR_HEADING_RECOMPUTE)
			return true;
		
		return false;
	}
	private void setLastLocation(float lat, float lon, int y, int x) {
		_lastLat = lat; _lastLon = lon; 
		_lastY = y; _lastX = x;
		_lastLocSet = true;
	}
	public float getHeading(Location location) {
		float lat = (float)location.getLatitude(); float lon = (float)location.getLongitude();
		return getHeading(lat, lon);
	}
	public float getHeading(float lat, float lon) {
		
		// With no anchor there is nothing to measure a course against, so the fix becomes the
		// anchor.
		if(!_lastLocSet) {
			ProjectionUtil.toMercXYCoords(lat, lon, ZOOM_FOR_PROJECTION, _tmpints);
			setLastLocation(lat, lon, _tmpints[1], _tmpints[0]);
			_currHeading = Float.NaN;
			return _currHeading;
		}
		if(ignoreThisLocation(lat, lon)) {
			return _currHeading;
		}

		ProjectionUtil.toMercXYCoords(lat, lon, ZOOM_FOR_PROJECTION, _tmpints);
		int x = _tmpints[0], y = _tmpints[1]; 

		// Mercator Y grows southwards, so it is negated before computing the course
		_currHeading =  (float)BearingUtil.getCourseFromPosition(-_lastY, _lastX, -y, x);
		
		setLastLocation(lat, lon, y, x);
		return _currHeading;
	}

}
