/*
 * Runs a queue of map downloads inside an Android service, one MapDownloader thread at a time,
 * after an optional market licensing check. downloadMap stores the pairs of map key and local path
 * and acquires locks. It then either starts at once or waits for licenseCheckResult, and each
 * allFilesDownloaded callback starts the next pair until the queue is empty. issueCallback records
 * progress, errors and completion in a static JobStatus and forwards them under a lock to the
 * registered receiver. Errors, completion and cancel end in actionsOnThreadFinish, which drops the
 * downloader, releases locks and stops the service.
 */
package milator.network;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.android.vending.licensing.LicensingHelper;
import com.android.vending.licensing.LicensingHelperListener;

import java.util.Enumeration;
import java.util.Vector;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.util.Cancellable;
import milator.util.JobStatus;
import milator.util.Pair;

public class MapDownloadService extends ServiceCommon 
implements MapDownloaderRunner, Cancellable, 
LicensingHelperListener {
	/**
	 * Static and shared by all instances; it is set in onCreate and cleared when a run ends.
	 */
	private static boolean _serviceStarted;
	/**
	 * Static, so the last status outlives a service instance. saveCallback writes 1 for progress,
	 * 2 for finished and 3 for error.
	 */
	private static JobStatus _jobStatus = new JobStatus();
	private      Vector _mapsToDownloadV;
	private      Enumeration _downloadIter;
	private       MapDownloader _mdr;
	private       LicensingHelper _licensingHelper;
	private       MapDownloaderRunner _receiver;
	private       Object _lock;
	private       boolean _cancelled;

	public MapDownloadService() {
		_mdr             = null;
		_licensingHelper = null;
		_receiver        = null;
		_lock            = new Object();
		_cancelled       = false;
	}

	public class LocalBinder extends Binder {
        public MapDownloadService getService() {
            return MapDownloadService.this;
        }
    }

	@Override
    public void onCreate() {
		super.onCreate();
		setServiceStarted(true);
	}
	
	/**
	 * Passes false, so stopSelf is not called during destruction; the downloader is still dropped
	 * and the locks released.
	 */
	@Override
	public void onDestroy() {
        actionsOnThreadFinish(false);
	}

	@Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();
	
	@Override
    public void onCancelDone() {
	}

	public static boolean getServiceStarted() {
		return _serviceStarted;
	}
	
	private static void setServiceStarted(boolean started) {
		_serviceStarted = started;
	}

	/**
	 * A non-null _mdr means a download is already running, so a second call is ignored. Each
	 * element must be a Pair of two Strings, map key then local path, or the casts in
	 * downloadNextMap fail.
	 */
	public void downloadMap(
			Vector downloadCandidates) {
	    if (null != _mdr) {
	        return;
	    }
		actionsBeforeThreadStart();
		_mapsToDownloadV = downloadCandidates;

		// Verify that the application was purchased from market
		if (!AppType.getNeedsMarketCheck()) {
			downloadMapBody();
		}
		else {
			_licensingHelper = new LicensingHelper(
					this,
					AppType.getPackageNameForLicensing(),
					this);
			_licensingHelper.startCheck();
			// Continues via licenseCheckResult()
		}
	}

	/**
	 * The helper is released first on every path. When handled is true, the helper's own message
	 * is reported as an error. Otherwise allowed decides between starting the downloads and
	 * reporting the purchase error.
	 */
	public void licenseCheckResult(boolean allowed, boolean handled, String message) {
		cleanupLicensingHelper();

		if (!handled) {
			if (allowed) {
				downloadMapBody();
			} else {
				errorUpdate("Please ensure that you have network connectivity and the app is indeed purchased from market. Google's servers indicate that app is not purchased from market. If this is not correct, please contact us at "
						+ RestUrls.getInstance().getSupportEmail() + ".", 0);
			}
		}
		else
			errorUpdate(message, 0);
	}

	private void cleanupLicensingHelper() {
		if (_licensingHelper!=null) {
			_licensingHelper.cleanup();
			_licensingHelper = null;
		}
	}


	// Setup a MapDownloader to fetch the given localPathName from the network
	private void downloadOneMap(String mapKey, String localPathName) {
		// Each map gets its own downloader and thread. _mdr records the active one so that
		// downloadMap and actionsOnThreadFinish can see a download is running.
		_mdr = new MapDownloader(this, mapKey, localPathName, this);
		Thread t = new Thread(_mdr);
		t.start();
	}

	private boolean hasMoreMapsLeft() {
		return (null != _downloadIter) 
			&& _downloadIter.hasMoreElements();
	}

	/**
	 * A null queue ends the run at once and stops the service.
	 */
	public void startDownloads() {
	    if (null != _mapsToDownloadV) {
	        _downloadIter = _mapsToDownloadV.elements();
	        downloadNextMap();
	    } else {
	        actionsOnThreadFinish(true);
	    }
	}

	private void downloadNextMap() {
	    if ((null != _downloadIter)
	            && _downloadIter.hasMoreElements()) {
	        Pair p = (Pair) _downloadIter.nextElement();
	        String mapSurveyKey = (String) p.first;
	        String localPathName = (String) p.second;
	        // If cancel came after the next pair was taken, that pair is skipped and no thread
	        // starts; cancel has already finished the service.
	        if (getCancelled()) {
	            return;
	        }
	        downloadOneMap(mapSurveyKey, localPathName);
	    }
	}

	private void downloadMapBody() {
		startDownloads();
	}

	// MapDownloaderRunner methods
	public void statusUpdate(String status) {
		issueCallback(status, false, false, -1);
	}
	// MapDownloaderRunner methods
	public void errorUpdate(String status, int error) {
		issueCallback(status, true, false, error);
		actionsOnThreadFinish(true);
	}
	// MapDownloaderRunner methods
	public void allFilesDownloaded(String filename) {
		// While pairs remain, the receiver gets an interim status and the next map starts. After
		// the last map, the filename is reported as finished and the service stops.
		if (hasMoreMapsLeft()) {
			issueCallback("Download finished for current map.", false, false, -1);
			
			downloadNextMap();
		} else {
			issueCallback(filename, false, true, -1);
			actionsOnThreadFinish(true);
		}
	}

	private void issueCallback(
			String status, boolean errorCondition, boolean finshedOk, int error) {
		// After cancel nothing is recorded or forwarded, so the job status cleared by cancel is
		// not overwritten.
		if (_cancelled) {
			return;
		}
		saveCallback(status, errorCondition, finshedOk, error);
		// The lock pairs with registerReceiver so the receiver cannot be swapped during a
		// callback. With no receiver the status is only recorded, and exceptions thrown by the
		// receiver are ignored.
		synchronized (_lock) {
			try {
				if (null == _receiver) {
					return;
				}
				if (finshedOk) {
					_receiver.allFilesDownloaded(status);
				} else if (errorCondition) {
					_receiver.errorUpdate(status, error);
				} else {
					_receiver.statusUpdate(status);
				}
			} catch (Exception e) {
			}
		}
	}

	public void registerReceiver(MapDownloaderRunner receiver) {
		synchronized (_lock) {
			_receiver = receiver;
		}
	}

	private void saveCallback(String message, 
			boolean errorCondition, boolean finished, int error) {
		if (finished) {
			_jobStatus.setStatus((short) 2, message, error);
		} else if (errorCondition) {
			_jobStatus.setStatus((short) 3, message, error);
		} else {
			_jobStatus.setStatus((short) 1, message, error);
		}
	}

	public static void clearSavedCallbacks() {
		_jobStatus.reinit();
	}

	/**
	 * The flag is set first so issueCallback stops forwarding. The stored status is cleared, and
	 * then the active downloader and the service are stopped.
	 */
	public void cancel() {
		try {
            _cancelled = true;
            clearSavedCallbacks();
            actionsOnThreadFinish(true);
		} catch (Exception e) {
		}
	}

	private boolean getCancelled() {
		return _cancelled;
	}

	/**
	 * The downloader is told to cancel only when the run was cancelled; after a normal finish or
	 * an error it is just dropped. releaseAllLocks pairs with acquireAllLocks in
	 * actionsBeforeThreadStart.
	 */
	public void actionsOnThreadFinish(boolean stopService) {
		if (null != _mdr) {
			if (_cancelled) {
				_mdr.cancel();
			}
			_mdr = null;
		}
		cleanupLicensingHelper();
		setServiceStarted(false);
		if (stopService) {
		    stopSelf();
		}
		releaseAllLocks();
	}

	/**
	 * Resets the cancel flag so a service cancelled earlier can run again, and records a starting
	 * status before the locks are taken.
	 */
	private void actionsBeforeThreadStart() {
		_cancelled = false;
		saveCallback("Starting Download",false,false,-1);
		acquireAllLocks();
	}

	public static JobStatus getJobStatus() {
		return _jobStatus;
	}
}
