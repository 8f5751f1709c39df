/*
 * Turns map keys into a confirmed download. The caller's list is trimmed and an ask dialog is
 * shown. On confirmation each key is paired with its local directory, the service is started and
 * bound, and once connected this object registers as the service's receiver. The service then
 * reports status, errors or completion through the MapDownloaderRunner callbacks; these move to
 * the UI thread, unbind, close the progress dialog and show the result. Pause unbinds and removes
 * the dialogs; resume reads the service's static job status to reattach or replay the result.
 */
package milator.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.MapDownloadService;
import milator.network.MapDownloaderRunner;
import milator.network.SearchResult;
import milator.storage.MapDb;
import milator.util.Cancellable;
import milator.util.JobStatus;
import milator.util.Pair;

/**
 * Downloads charts through MapDownloadService and drives the activity's managed dialogs: 0
 * progress, 1 result, 2 the question before a download. Service callbacks may arrive off the UI
 * thread.
 */
public class MapDownloadUtil implements MapDownloaderRunner {

    /**
     * Told once a download ends, with whether it succeeded.
     */
    public interface MapDownloadUtilListener {
        public void onDownloadFinish(boolean success);
    }

    /**
     * Values of _currentAction: DOWNLOAD_MAPS makes onServiceConnected start _mapsToDownload,
     * while REGISTER_CALLBACK_ONLY only reattaches to a job that is already running after resume.
     */
    private static final short DOWNLOAD_MAPS = 0;
    private static final short REGISTER_CALLBACK_ONLY = 1;
    private static final String DOWNLOAD_DONE = "Chart download finished.";

    private ActivityWithBuiltInDialogs _activity;
    private MapDownloadUtilListener _listener;
    private MapDownloadService _downloadService = null;
    /**
     * True from bindService until onServiceConnected, so disconnectFromService still unbinds a
     * connection that has not arrived yet.
     */
    private boolean _binding = false;
    private short _currentAction = DOWNLOAD_MAPS;
    /**
     * Filled by downloadMaps before binding and read in onServiceConnected; it holds (key,
     * directory) pairs, not (key, name).
     */
    private Vector _mapsToDownload = null;

    public MapDownloadUtil(ActivityWithBuiltInDialogs activity, MapDownloadUtilListener listener) {
        _activity = activity;
        _listener = listener;
    }

    /**
     * One (map key, view name) Pair per chart key of the results; with skipDuplicates a key
     * already listed is left out.
     */
    public static Vector SearchResultsVToKeyNamePairV(Vector searchResults, boolean skipDuplicates) {
        // A result's getMapKeys list, whose Pairs carry the key as first, takes precedence over
        // its single getMapKey, and every key of one result gets that result's view name. Example:
        // result A with keys k1 and k2, then result B with k1; skipDuplicates gives (k1,A),(k2,A),
        // and without it the output is (k1,A),(k2,A),(k1,B).
        Vector ret = new Vector();
        Vector keysSeen = new Vector();
        for (Enumeration e = searchResults.elements(); e.hasMoreElements();) {
            SearchResult sr = (SearchResult) e.nextElement();
            Vector keys = new Vector();
            if (sr.getMapKeys() != null) {
                for (Enumeration k = sr.getMapKeys().elements(); k.hasMoreElements();) {
                    keys.addElement(((Pair) k.nextElement()).first);
                }
            }
            else if (sr.getMapKey() != null) {
                keys.addElement(sr.getMapKey());
            }
            for (Enumeration k = keys.elements(); k.hasMoreElements();) {
                String key = (String) k.nextElement();
                // keysSeen is a Vector, so each check is a linear scan of the keys taken so far.
                if (skipDuplicates && keysSeen.contains(key))
                    continue;
                keysSeen.addElement(key);
                ret.addElement(new Pair(key, sr.getViewName()));
            }
        }
        return ret;
    }

    public void downloadMapWithAsking(String mapKey, String name) {
        // One-element list, so a single chart goes through the same downloadMaps path as a list.
        final Vector v = new Vector();
        v.addElement(new Pair(mapKey, name));
        _activity.prepareAskDialog("Download Chart", "Download " + name + "?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismissAsk();
                downloadMaps(v);
            }
        }, null);
        _activity.showDialog(2);
    }

    /**
     * Asks, then downloads the (map key, name) Pairs, at most maxCharts of them.
     */
    public void downloadMapList(Vector keyNamePairs, boolean goBack, int maxCharts) {
        // A null or empty list shows info dialog 1 instead of asking.
        if (keyNamePairs == null || keyNamePairs.size() == 0) {
            _activity.prepareInfoDialog("Download Charts", "There are no charts to download.", null);
            _activity.showDialog(1);
            return;
        }
        final Vector v = new Vector();
        // Keeps the first maxCharts pairs in order. Example: 12 pairs with maxCharts 10 copy
        // elements 0 to 9, and the message below then offers the first 10 of 12.
        for (int i = 0; i < keyNamePairs.size() && i < maxCharts; i++) {
            v.addElement(keyNamePairs.elementAt(i));
        }
        String message = "Download " + v.size() + " chart(s)?";
        // The longer message is chosen only when the limit actually cut the list.
        if (v.size() < keyNamePairs.size())
            message = "At most " + maxCharts + " charts are downloaded at a time. Download the first " + v.size()
                      + " of " + keyNamePairs.size() + " charts?";
        _activity.prepareAskDialog("Download Charts", message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismissAsk();
                downloadMaps(v);
            }
        }, null);
        _activity.showDialog(2);
    }

    public void registerNewKey() {
        new KeyVerificationUtil(_activity, null).registerNewKey();
    }

    /**
     * Any exception from dismissing dialog 2 is ignored, so calling this when the dialog is not
     * shown has no effect.
     */
    private void dismissAsk() {
        try {
            _activity.dismissDialog(2);
        }
        catch (Exception e) {}
    }

    /**
     * The service gets (map key, local directory) Pairs.
     */
    private void downloadMaps(Vector keyNamePairs) {
        // Chart names are dropped here; the service gets each key with the directory from
        // getMapDirUrl(key, null, false).
        MapDb mapDb = MapDb.getInstance();
        _mapsToDownload = new Vector();
        for (Enumeration e = keyNamePairs.elements(); e.hasMoreElements();) {
            String key = (String) ((Pair) e.nextElement()).first;
            _mapsToDownload.addElement(new Pair(key, mapDb.getMapDirUrl(key, null, false)));
        }
        // Started before binding, so the download goes on after the activity unbinds.
        _activity.startService(new Intent(_activity, MapDownloadService.class));
        // The bind leads to onServiceConnected, which starts the download because the action is
        // DOWNLOAD_MAPS.
        connectToService(DOWNLOAD_MAPS);
    }

    private ServiceConnection _connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // _binding is cleared first. Progress is then shown from the service's job status, and
            // this object is registered for callbacks before any download starts. With
            // REGISTER_CALLBACK_ONLY the running job is left alone and only its updates now arrive
            // here.
            _binding = false;
            _downloadService = ((MapDownloadService.LocalBinder) service).getService();
            showProgress();
            _downloadService.registerReceiver(MapDownloadUtil.this);
            if (_currentAction == DOWNLOAD_MAPS)
                _downloadService.downloadMap(_mapsToDownload);
        }

        // Only forgets the service reference; no dialog is changed.
        public void onServiceDisconnected(ComponentName className) {
            _downloadService = null;
        }
    };

    private void connectToService(short action) {
        // Records what onServiceConnected must do and marks a bind as pending, so a pause before
        // the connection still unbinds.
        _currentAction = action;
        _binding = true;
        _activity.bindService(new Intent(_activity, MapDownloadService.class), _connection, Context.BIND_AUTO_CREATE);
    }

    private void disconnectFromService() {
        // Unbinds only when bound or binding, so a second call from pause, cancel or downloadDone
        // does nothing.
        if (_downloadService != null || _binding) {
            // The receiver is cleared before unbinding.
            if (_downloadService != null)
                _downloadService.registerReceiver(null);
            _activity.unbindService(_connection);
            _downloadService = null;
            _binding = false;
        }
    }

    private Cancellable _cancelDownload = new Cancellable() {
        // Cancels the job if connected, unbinds, then stops the service. The service was started
        // with startService, so unbinding alone would not stop it.
        public void cancel() {
            if (_downloadService != null)
                _downloadService.cancel();
            disconnectFromService();
            _activity.stopService(new Intent(_activity, MapDownloadService.class));
        }
    };

    private void showProgress() {
        try {
            // The first progress text is the service's current job message, so a reattach after
            // resume shows where the job stands. Failures while showing the dialog are ignored.
            _activity.prepareCancellableDialog("Chart Download", MapDownloadService.getJobStatus().getMessage(), _cancelDownload);
            _activity.showDialog(0);
        }
        catch (Exception e) {}
    }

    public void statusUpdate(final String status) {
        // Service callbacks may come from another thread, so the progress text is set on the UI
        // thread.
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                _activity.getCancellableProgressDialog().setMessage(status);
            }
        });
    }

    public void errorUpdate(final String message, int error) {
        // Only the message is passed on; it becomes the text of the error result.
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                downloadDone(false, message);
            }
        });
    }

    public void allFilesDownloaded(String filename) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                downloadDone(true, DOWNLOAD_DONE);
            }
        });
    }

    private void downloadDone(boolean success, String message) {
        // Unbinds first, then closes progress dialog 0, ignoring a failure if it is not showing,
        // and then shows the result.
        disconnectFromService();
        try {
            _activity.dismissDialog(0);
        }
        catch (Exception e) {}
        showResult(success, message);
    }

    private void showResult(boolean success, String message) {
        // Also reached from OnActivityResume with no binding. The listener is told even when
        // showing dialog 1 fails.
        MapDownloadService.clearSavedCallbacks();
        try {
            _activity.prepareInfoDialog(success ? "Download Done" : "Download Error", message, null);
            _activity.showDialog(1);
        }
        catch (Exception e) {}
        if (_listener != null)
            _listener.onDownloadFinish(success);
    }

    /**
     * Stops the service calling into a paused activity and drops the dialogs.
     */
    public void OnActivityPause() {
        disconnectFromService();
        // Dialog ids 0, 1 and 2 are each removed, and failures are ignored; OnActivityResume
        // rebuilds whatever the job status calls for.
        for (int id = 0; id <= 2; id++) {
            try {
                _activity.removeManagedDialog(id);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Replays the service's job: in progress reattaches, finished shows the result. False when no
     * job was started.
     */
    public boolean OnActivityResume() {
        // The job status comes from a static call on the service, so it can be read before any
        // binding.
        JobStatus jobStatus = MapDownloadService.getJobStatus();
        switch (jobStatus.getStatus()) {
            case JobStatus.JOB_IN_PROGRESS:
                // Binds with REGISTER_CALLBACK_ONLY, so the running download is rejoined rather
                // than started again.
                connectToService(REGISTER_CALLBACK_ONLY);
                return true;
            case JobStatus.JOB_FINISHED_WITH_SUCCESS:
                showResult(true, DOWNLOAD_DONE);
                return true;
            case JobStatus.JOB_FINISHED_WITH_ERROR:
                showResult(false, jobStatus.getMessage());
                return true;
            default:
                return false;
        }
    }
}
