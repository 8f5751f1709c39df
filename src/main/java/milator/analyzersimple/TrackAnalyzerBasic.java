/*
 * Walks a track's GPS points in order and accumulates distance, time, speed and altitude into a
 * TrackAnalysisEntry. A point is skipped when it is 10 degrees or more away from the previous
 * reference point, or within 0.00001 degrees of it. A single lazily created instance is shared
 * through getInstance.
 */
package milator.analyzersimple;

import java.io.IOException;
import java.util.Enumeration;

import milator.tracker.GpsPosition;
import milator.tracker.Track;
import milator.util.MathUtil;

public class TrackAnalyzerBasic {
    
	private static TrackAnalyzerBasic _singleton = null;	

	public static TrackAnalyzerBasic getInstance() {
	        if (_singleton == null)
	            _singleton = new TrackAnalyzerBasic();
	        return _singleton;
	}
	    

	/**
	 * Returns true when the latitude or the longitude moved by at least 10 degrees. With no
	 * previous point it returns false.
	 */
	private boolean getTooFarFromLastPoint(GpsPosition gpsPos , GpsPosition lastPos) {
		if (lastPos == null)
			return false;
		
		else {
			double latDelta = MathUtil.abs(lastPos.latitude - gpsPos.latitude);
			double longDelta = MathUtil.abs(lastPos.longitude - gpsPos.longitude);
			
			double threshold = 10.0;//degrees
			
			if ( (latDelta >= threshold) || (longDelta >= threshold)) {
				return true;
			}
			
			return false;
			
		}
	}
		    
	/**
	 * Both deltas must be within the threshold. A move of 0.000005 in latitude and 0.00002 in
	 * longitude is therefore not too close.
	 */
	public static boolean getTooCloseToLastPoint(double lastPosLatitude, double lastPosLongitude,   double gpsPosLatitude,  double gpsPosLongitude) {
		
		double latDelta = MathUtil.abs(lastPosLatitude - gpsPosLatitude);
		double longDelta = MathUtil.abs(lastPosLongitude - gpsPosLongitude);
		
		double threshold = 0.00001; //approx 1 meter.
		
			
		if ( (latDelta <= threshold) && (longDelta <= threshold)) {
			return true;
		}
			
		return false;
	}
	
	private boolean getTooCloseToLastPoint(GpsPosition gpsPos , GpsPosition lastPos) {
		if (lastPos == null)
			return false;
		
		else {
			return getTooCloseToLastPoint(lastPos.latitude, lastPos.longitude, gpsPos.latitude, gpsPos.longitude);
		}
	}
    
	/**
	 * The first point adds zero distance and zero time, but its speed and altitude still count.
	 * Results accumulate into tae, so a caller can keep adding tracks to one entry.
	 */
	public void analyzeTrack(Track t, TrackAnalysisEntry tae) throws IOException  { 
		Enumeration teEnum = t.getTrackPointsEnumeration();
		GpsPosition lastPos = null;
		
	    while (teEnum.hasMoreElements()) {
	        GpsPosition gpsPos = (GpsPosition) teEnum.nextElement();
	        // Points skipped as too far still become lastPos (below), so the next point is measured
	        // from the skipped one.
	        if ((lastPos == null) || (getTooFarFromLastPoint(gpsPos, lastPos) == false)) {            
	        	boolean tooClose = false;
	        	if (lastPos != null) {
	        		tooClose = this.getTooCloseToLastPoint(gpsPos, lastPos);
	        	}
	        	if (tooClose == false) {
	        		double distSinceLastPos = 0.0;
	        		long timeSinceLapStart = 0;
	        		if (lastPos != null) {
	        			distSinceLastPos = gpsPos.getDistanceFromPosition(lastPos);
	        			// The absolute difference keeps time positive even when offsets go
	        			// backwards.
	        			timeSinceLapStart = Math.abs(gpsPos._timeOffset - lastPos._timeOffset);			        			
	        		}
	        		updateCurrentAnalysis(tae, gpsPos, distSinceLastPos, timeSinceLapStart);	        			
	        	}
	        }
	        // The reference point does not move past near-duplicates. Slow drift below the
	        // threshold is measured from the last reference point and is counted in one step once
	        // it exceeds the threshold.
	        if (this.getTooCloseToLastPoint(gpsPos, lastPos) == false)
	        	lastPos = gpsPos;
	    }
    
	}

	/**
	 * A NaN speed is overwritten with 0 on the point itself and left out of the average and the
	 * count. It still reaches the maximum-speed check, and distance, time and altitude are updated
	 * as usual. Running average example: avg 5 over 2 samples plus a new 8 gives (10+8)/3 = 6.
	 */
	private void updateCurrentAnalysis(TrackAnalysisEntry tae, GpsPosition gpsPos, double distSinceLastPos, long timeSinceLapStart) {
		
		boolean speedundefined = false;
		if (Float.isNaN(gpsPos._speed) == true) {
			speedundefined = true;
			gpsPos._speed = 0;
		}
		
		tae.distance += distSinceLastPos;
		if (speedundefined == false) {
			tae.avg_speed = ((tae.avg_speed * tae.num) + gpsPos._speed) / (tae.num + 1);
			tae.num++;
		}
        if (tae.max_speed < gpsPos._speed)
        	tae.max_speed = gpsPos._speed;
        		       
        tae.totaltime += timeSinceLapStart;
        if (tae.max_altitude < gpsPos._altitude)
        	tae.max_altitude = gpsPos._altitude;
        
        if (tae.min_altitude > gpsPos._altitude)
        	tae.min_altitude = gpsPos._altitude;
	}
}
