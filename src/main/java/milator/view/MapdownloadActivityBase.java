package milator.view;

import android.os.Bundle;

import java.util.Vector;

/**
 * An abstract class that holds handlers for downloading maps
 */
	public abstract class MapdownloadActivityBase extends ActivityWithBuiltInDialogs {
    MapDownloadUtil _mapdutil = null;

		@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }

	protected void downloadMap(String mapKey, String countryKey) {
		// Each action replaces any earlier util with a fresh one.
		_mapdutil = new MapDownloadUtil(this, /* handler =*/ null);
		_mapdutil.downloadMapWithAsking(mapKey, countryKey);
    }

	protected void registerNewKey() {
		_mapdutil = new MapDownloadUtil(this, /* handler =*/ null);
		_mapdutil.registerNewKey();
    }

	protected void downloadChartsInBulk(Vector downloadList, boolean offerUnzipping, int offerToUnzip) {
    	
        _mapdutil = new MapDownloadUtil(this, /* handler =*/ null);
        _mapdutil.downloadMapList(downloadList, offerUnzipping, offerToUnzip);
    }

	/* Android Activity Life cycle handlers
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	 protected void	onSaveInstanceState(Bundle outState) {
		 OnActivityPause(); 
		 super.onSaveInstanceState(outState);
	 }

	/**
	 * Setting _mapdutil to null makes repeated calls harmless. Both onSaveInstanceState and
	 * onPause can call this, and only the first call pauses the util.
	 */
	private void OnActivityPause() {
		if (_mapdutil != null) {
			_mapdutil.OnActivityPause();
			_mapdutil = null;
		}
	}


	 @Override
	 protected void	onPause() {
		 OnActivityPause();
		 super.onPause();
	 }

	 private void OnActivityResume() {
		 _mapdutil = new MapDownloadUtil(this, /* handler =*/ null);
		 // A fresh util is created on every resume and kept only if it reports something to
		 // restore.
		 if(!_mapdutil.OnActivityResume()) {
			 // Activity Resume handler may not really know of dialog life time
			 // So it needs a return value to mark needed dialogs
			 _mapdutil = null;
		 }
	 }
	
	 @Override
	 protected void	onResume() {
		 OnActivityResume();
		 super.onResume();
	 }

}
