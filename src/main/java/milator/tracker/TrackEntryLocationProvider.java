/*
 * Replays a stored track entry as simulated location fixes. run walks each segment in order, loads
 * its track and passes every point to the listener as a Location, pausing 500 ms between points.
 * cancel sets a flag that is checked before each segment load and each point.
 */
package milator.tracker;

import android.location.Location;

import java.util.Enumeration;
import java.util.Vector;

import milator.storage.TrackStore;
import milator.util.Cancellable;
import milator.util.CollectionUtil;
import milator.util.Dbg;

class TrackEntryLocationProvider implements Cancellable, Runnable
{
	public TrackEntryLocationProvider(
			TrackStore.TrackEntry trackEntry,
			TrackEntryLocationProviderListener listener)
	{
		_trackEntry = trackEntry;
		_listener = listener;
		_cancelled = false;
		_err = false;
		_errStr = "";	
	}

	private boolean getCancelled() {
		return _cancelled;
	}

	public void cancel() {
		_cancelled = true;
	}

	/**
	 * With reverse, both segment order and each loaded track's point order are inverted, so the
	 * whole entry plays end to start.
	 */
	private void execute(boolean reverse)
	{
		try {
			Dbg.println((( reverse == true) ? " REVERSE " : " REGULAR ")+"START:"+System.currentTimeMillis());
			Vector trackSegs = _trackEntry.getTrackSegmentEntries();
			if (reverse)
				CollectionUtil.reverse(trackSegs);
			for(Enumeration segIter = trackSegs.elements() ; segIter.hasMoreElements(); ) {
				TrackStore.TrackStoreEntry trkSeg  = (TrackStore.TrackStoreEntry)segIter.nextElement();
				if (getCancelled())
					return;
				Track track = trkSeg.loadTrack();
				if (reverse)
					track.reverse();

				Enumeration iter = track.getTrackPointsEnumeration();
				for(;iter.hasMoreElements();) {
					GpsPosition pos = (GpsPosition)iter.nextElement();
					float lat = (float)pos.latitude;
					float lon = (float)pos.longitude;
					// After cancel, the rest of the current segment sends nothing but still sleeps
					// per point, and the next segment check then returns.
					if (!getCancelled()) {
						if (_listener != null) {
							Location location = new Location("track_entry_location_provider");
							location.setLatitude(lat);
							location.setLongitude(lon);
							// Each fix is stamped with the current time, a fixed 30 m accuracy,
							// zero altitude and no bearing; the listener's reverse argument is
							// always false.
							location.setTime(System.currentTimeMillis());
							location.setSpeed(pos._speed); 
							location.setAltitude(0);
							location.setAccuracy(30);
							location.setBearing(Float.NaN);
							_listener.simulatedLocationUpdate(location, false);
						}
					}
					// An interrupt here throws and ends the whole replay, which is only logged.
					Thread.sleep(TIME_BETWEEN_LOCATION_UPDATES);
				}
			}
			Dbg.println("END:"+System.currentTimeMillis());
		}
	 	catch(Exception e) {
			Dbg.println("ERROR in TrackEntryLocationProvider:"+e.toString());
		}
	}

	public void run() {
		execute(false);
	}
		
	public interface TrackEntryLocationProviderListener
	{
		void simulatedLocationUpdate(Location location, boolean reverse);
	}	

	TrackStore.TrackEntry _trackEntry;
	private boolean _cancelled;
	private boolean _err;
	private String _errStr;

	private TrackEntryLocationProviderListener _listener;

	private static long TIME_BETWEEN_LOCATION_UPDATES = 500;
	private static final String TRACK_ENTRY_LOCATION_PROVIDER = "track_entry_location_provider"; 

}
