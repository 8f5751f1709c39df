/*
 * Bound Android service that runs one track export at a time on a background thread and relays its
 * progress and final result to a listener a client registers. Clients bind through LocalBinder,
 * call exportTracks, and may register or replace the listener at any time. Each callback is first
 * saved in a static job status, so a listener registered after the export finished still gets the
 * final result. Finishing or cancelling cancels and clears the exporter, stops the service and
 * releases the locks taken at start.
 */
package milator.network;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Vector;

import milator.storage.CancellableTrackExporter;
import milator.storage.TrackExporterListener;
import milator.util.Cancellable;
import milator.util.JobStatus;
import milator.util.JobStatusWithResults;

public class TrackExportService extends ServiceCommon implements TrackExporterListener, Cancellable {
	private final IBinder mBinder = new LocalBinder();
	private CancellableTrackExporter _cte = null;
	private static boolean _serviceStarted = false;
	private TrackExporterListener _receiver = null;
	private Object _lock = new Object();
	private boolean _cancelled = false;
	private static JobStatusWithResults _jobStatus = new JobStatusWithResults();

	public void onCreate() {
		super.onCreate();
		setServiceStarted(true);
	}
	
	public void onDestroy() {
		actionsOnThreadFinish(false);
	}
	
	public class LocalBinder extends Binder {
		public TrackExportService getService() {
			return TrackExportService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	public static boolean getServiceStarted() {
		return _serviceStarted;
	}
	
	private static void setServiceStarted(boolean val) {
		_serviceStarted = val;
	}
	
	/**
	 * Returns at once while an exporter is running, so a second request is dropped, not queued.
	 * Without useGivenCte the passed exporter is ignored and a new export-all one is built.
	 */
	public void exportTracks(CancellableTrackExporter cte, boolean forReExport, boolean useGivenCte) {
		// single thread only
		if (_cte != null) {
			return;
		}
		actionsBeforeThreadStart();
		if (useGivenCte) {
			_cte = cte;
		} else {
			_cte = new CancellableTrackExporter(this, "", "", null);
			_cte.setExportAllResortMode(true);
		}
		if (_cte != null && forReExport) {
			_cte.setForReExport(true);
		}
		_cte.setListener(this);
		Thread thread = new Thread(_cte);
		thread.start();
	}
	
	public void progressMessage(String message) {
		issueCallback(message, false, false, null);
		
	}

	public void allTracksExported(boolean success, String error, Vector exportedTrackIds) {
		issueCallback(error, success, true, exportedTrackIds);
		actionsOnThreadFinish(true);
	}

	/**
	 * After cancel nothing is saved or delivered. The status is saved before the receiver check so
	 * it survives with no listener; listener exceptions are swallowed.
	 */
	private void issueCallback(String message, boolean success, boolean allExported, Vector exportedTracks) {
		if (_cancelled) {
			return;
		}
		saveCallback(message, success, allExported, exportedTracks);
		synchronized (_lock) {
			if (_receiver == null) {
				return;
			}
			try {
				if (allExported) {
					_receiver.allTracksExported(success, message, exportedTracks);
				} else {
					_receiver.progressMessage(message);
				}
			} catch (Exception e) {
			}
		}
		
	}
	
	public void registerReceiver(TrackExporterListener receiver) {
		synchronized (_lock) {
			_receiver = receiver;
		}
		if (receiver != null) {
			// Example: status 2 replays a failed result with success false, status 3 a successful
			// one; 0 and 1 replay nothing.
			short status = _jobStatus.getStatus();
			// 0 and 1 mean the export has not finished yet, 3 means it succeeded
			if (status != 0 && status != 1) {
				boolean success = true;
				if (status != 3) {
					success = false;
				}
				issueCallback(_jobStatus.getMessage(), success, true, (Vector)_jobStatus.getResults());
			}
		}
	}
	
	/**
	 * Status 1 is running, 2 failed with results kept, 3 succeeded with results set to null, so a
	 * late listener gets null track ids after success.
	 */
	private void saveCallback(String message, boolean success, boolean allDone, Vector results) {
		if (allDone) {
			if (!success) {
				_jobStatus.setStatus((short)2, message, -1, results);
			} else {
				_jobStatus.setStatus((short)3, message, 0, null);
			}
		} else {
			_jobStatus.setStatus((short)1, message, -1, null);
		}
	}
	
	public static void clearSavedCallbacks() {
		_jobStatus.reinit();
	}
	
	public void cancel() {
		try {
			_cancelled = true;
			clearSavedCallbacks();
			actionsOnThreadFinish(true);
		} catch (Exception e) {
		}
	}
	
	/**
	 * onDestroy passes false since the service is already being destroyed; completion and cancel
	 * pass true.
	 */
	private void actionsOnThreadFinish(boolean stopSelfRequired) {
		if (_cte != null) {
			_cte.cancel();
			_cte = null;
		}
		setServiceStarted(false);
		if (stopSelfRequired) {
			stopSelf();
		}
		releaseAllLocks();
	}
	
	private void actionsBeforeThreadStart() {
		_cancelled = false;
		boolean allDone = false;
		saveCallback ("Starting Track Export..", false, allDone, null);
		acquireAllLocks();
	}
	
	public static JobStatus getJobStatus() {
		return _jobStatus;
	}

}
