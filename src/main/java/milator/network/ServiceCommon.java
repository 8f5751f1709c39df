/*
 * Subclasses call acquireWakeLock or acquireAllLocks when work starts and the matching release
 * when it ends. Each lock is created on its first acquire and set back to null on release, so a
 * null field means the lock is not held. releaseAllLocks also releases the wake lock, so
 * acquireWakeLock can be paired with it as well.
 */
package milator.network;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Base of the app's long-running services: keeps the CPU (and, for the network services, the
 * Wi-Fi link) awake while a job runs, and puts the service in the foreground with its
 * notification. Acquiring or releasing twice is harmless.
 */
public abstract class ServiceCommon extends Service {
	/**
	 * The same tag is used for both locks.
	 */
	private static final String LOCK_TAG = "milator:service";
	private PowerManager.WakeLock _wakeLock = null;
	private WifiManager.WifiLock _wifiLock = null;

	protected void acquireWakeLock() {
		if (_wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen may turn off.
			_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
			// Not reference counted, so a single release frees the lock however often acquire ran.
			_wakeLock.setReferenceCounted(false);
			_wakeLock.acquire();
		}
	}

	protected void releaseWakeLock() {
		if (_wakeLock != null) {
			_wakeLock.release();
			_wakeLock = null;
		}
	}

	protected void acquireAllLocks() {
		acquireWakeLock();
		if (_wifiLock == null) {
			// Looked up through the application context, not the service itself.
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			_wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, LOCK_TAG);
			_wifiLock.setReferenceCounted(false);
			_wifiLock.acquire();
		}
	}

	protected void releaseAllLocks() {
		releaseWakeLock();
		if (_wifiLock != null) {
			_wifiLock.release();
			_wifiLock = null;
		}
	}

	/**
	 * Foreground services exist on every supported platform, so there is nothing to look up.
	 */
	protected void prepareForeGroundCompat() {
	}

	protected void startForegroundCompat(int id, Notification notification) {
		startForeground(id, notification);
	}

	protected void stopForegroundCompat(int id) {
		// Also removes the notification; the id argument is not used.
		stopForeground(true);
	}

	/**
	 * Called when a cancel has finished; services with nothing to do keep this.
	 */
	public void onCancelDone() {
	}
}
