/*
 * Sets up a straight-line route from the device's current position to a chosen Poi in
 * dialog-driven steps. execute shows a help dialog (id 1) whose button, handled by onClick, starts
 * GetCurrentLocation behind a cancellable progress dialog (id 0). The location callback then runs
 * CreateTrackEntryToWayPoint on a new thread behind the same progress dialog id. Its callback
 * hands the new track entry to GotoWayPointHelperListener. Both callbacks are posted to the UI
 * thread before they touch dialogs, and cancel stops the location request and any route build.
 */
package milator.view;

import android.content.DialogInterface;
import android.location.Location;

import milator.pois.Poi;
import milator.routeassist.CreateTrackEntryToWayPoint;
import milator.storage.TrackStore;
import milator.tracker.CurrentLocationReceiver;
import milator.tracker.GetCurrentLocation;
import milator.tracker.LocationWrapper;
import milator.util.Cancellable;

public class GotoWayPointHelper implements CreateTrackEntryToWayPoint.CreateTrackEntryToWayPointListener, 
                                                 CurrentLocationReceiver, Cancellable, DialogInterface.OnClickListener {
	
	public interface GotoWayPointHelperListener {
		void routeToWayPoint(TrackStore.TrackEntry trackEntry);
	}
	
	GetCurrentLocation _locationGetter = null;
	
	private Poi _endPoi;
	
	private ActivityWithBuiltInDialogs _activity;
	private CreateTrackEntryToWayPoint _cte = null;
	private GotoWayPointHelperListener _listener;
	
	public GotoWayPointHelper(ActivityWithBuiltInDialogs activity,
			                          Poi endPoi,
			                          GotoWayPointHelperListener listener) {
		_activity = activity;
		_endPoi = endPoi;
		_listener = listener;
	}
	
	public void execute() {
		startWithHelpMessage();
	}
	
	private void startWithHelpMessage() {
		String msg = "This creates a straight route to the waypoint and "+
				"turns on route assistance for this **straight line* route. "+
				"If you wish to follow a different route, please plot it and use " +
				"route assistance on it.";
		_activity.prepareCustomInfoDialog("Goto WayPoint", msg, this, "Ok");
		_activity.showDialog(1);		
	}
	
	/**
	 * Only the help dialog uses this as its listener; the error dialogs pass null, so closing them
	 * doesn't start the location fetch again.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// dismiss the help dialog, start getting current location.
		try {
			_activity.dismissDialog(1);
		}
		catch(Exception ex) {			
		}
		startGpsForCurrentLocation();
	}
	
	private void startGpsForCurrentLocation() {
		// The helper itself is the cancel target, so cancelling this dialog stops the location
		// request and any route build.
		_activity.prepareCancellableDialog("Setting up Goto WayPoint", 
                "Waiting for current location.....", this);
		_activity.showDialog(0);
		
		_locationGetter = new GetCurrentLocation(this, _activity);
		_locationGetter.execute();
	}
	
	private void cancelGetLocation() {
		if(_locationGetter != null) {
			_locationGetter.cancel();
			_locationGetter = null;
		}
	}
	
	/**
	 * Each step has its own try, so an exception while stopping the location request still lets
	 * the route build be cancelled.
	 */
	@Override
	public void cancel() {
		try {
			cancelGetLocation();			
		} catch (Exception ex) {
		}
		
		try {
			cancelCreateTrackEntry();
		} catch (Exception ex) {
		}
	}

	/**
	 * Dismisses the progress dialog, then either shows the error text after a fixed prefix or
	 * passes a non-null entry to the listener; a null entry without an error does nothing.
	 */
	public void PostTrackEntryToWayPointCreated(boolean err, String errStr, TrackStore.TrackEntry trackEntry) {
		try {
			_activity.dismissDialog(0);
		}
		catch(Exception ex) {
		}
		
		if(err) {
			String err2 = "An error occurred creating route to way point. "+errStr;
			_activity.prepareInfoDialog("Error", err2, null);
			_activity.showDialog(1);
		}
		else if(trackEntry != null) {
			if(_listener != null) {
				_listener.routeToWayPoint(trackEntry);
			}
		}
	}

	@Override
	public void trackEntryToWayPointCreated(boolean err, String errStr,
			final TrackStore.TrackEntry trackEntry) {		
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostTrackEntryToWayPointCreated(err, errStr, trackEntry);
			}
		});
	}
	
	private void cancelCreateTrackEntry() {
		if(_cte != null) {
			_cte.cancel();
		}
	}

	public void PostUpdateLocation(Location loc, String errMesg) {
		try {
			_activity.dismissDialog(0);
		}
		catch(Exception ex) {				
		}	

		// A null location means the fetch failed, and errMesg gives the reason.
		if(loc == null) {
			// handle error.
			String error = "MyLocation Failed: "+errMesg;
			_activity.prepareInfoDialog("GPS Error.", error, null);
			_activity.showDialog(1);
		}
		else {
			// Dialog 0 was just dismissed and is shown again with the route message for the second
			// step.
			_activity.prepareCancellableDialog("Setting up Goto WayPoint", 
					"Preparing Route To Way Point.....", this);
			_activity.showDialog(0);

			// Narrowed to float for CreateTrackEntryToWayPoint, which keeps about seven
			// significant digits.
			float startLat = (float)loc.getLatitude();
			float startLon = (float)loc.getLongitude();
			_cte = new CreateTrackEntryToWayPoint(startLat,
					startLon, _endPoi, this);
			Thread thread = new Thread(_cte);
			thread.start();
		}
	}

	@Override
	public void updateLocation(final Location loc, final String errMesg) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				PostUpdateLocation(loc, errMesg);
			}
		});
	}

	/**
	 * Left empty because only the one-shot updateLocation result is used.
	 */
	@Override
	public void locationUpdated(LocationWrapper location, boolean error) {
		// we dont use the continuous update updates.
		
	}	
}
