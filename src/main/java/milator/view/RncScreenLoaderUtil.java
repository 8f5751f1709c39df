package milator.view;

import android.app.Activity;
import android.content.Intent;

import java.util.Vector;

import milator.rnccatalog.RncCatalog;
import milator.rnccatalog.RncCatalogFileLoader;
import milator.rnccatalog.RncCatalogFileLoaderListener;

/**
 * Loads one catalog file on a background thread behind progress dialog 3. The parsed vector
 * reaches the listener on the UI thread. On error, dialog 1 is shown and the listener is not
 * called.
 */
class RncScreenLoaderUtil implements RncCatalogFileLoaderListener {

	private int _countryCode;
	private String _key;
	private ActivityWithBuiltInDialogs _activity;
	private RncScreenLoaderUtilListener _listener;

	private RncCatalogFileLoader _rcfl=null;
	
	/**
	 * Intent extra name read by both catalog activities for the catalog file key.
	 */
	public static final String CATALOG_FILE_KEY="key";

	public RncScreenLoaderUtil(int countryCode,
								String key, 
								ActivityWithBuiltInDialogs activity,
								RncScreenLoaderUtilListener l) {
		_countryCode = countryCode;
		_key = key;
		_activity=activity;
		_listener = l;
	}
	
	/* (non-Javadoc)
	 * @see milator.rnccatalog.RncCatalogFileLoaderListener#rncCatalogFileParsed(int, java.util.Vector, boolean, java.lang.String)
	 */
	public void rncCatalogFileParsed(final int catalogFileType,
			  						 final Vector parsedDataAsVector,
									 final boolean err,
									 final String errStr) {
		/* The loader calls back on its own thread. 
		 * We need to run this on the UI thread. 
		 */
		_activity.runOnUiThread(new Runnable() {
				public void run() {
					PostFileParsing(catalogFileType,parsedDataAsVector,err,errStr);
				}
		});
	}

  	public void PostFileParsing(int catalogFileType,
			  					Vector parsedDataAsVector,
			  					boolean err,
			  					String errStr) {/* We need to run this on the UI thread.*/
		try {
			// Dialog 3 may already be gone. The exception is ignored so the result is still
			// processed.
			_activity.dismissDialog(3);
		}
		catch(Exception e) {}
		if(err) {
			String msg = "Error:";
			if(errStr != null) {
				msg = msg + errStr;
			}
			_activity.prepareInfoDialog("Error",
							msg,
							null);
			_activity.showDialog(1);
		}
		else {
			emitCallBack(parsedDataAsVector,catalogFileType);
		}
	}

	
	public void OnActivityPause() {
		if(_rcfl!=null) {
			_rcfl.cancel();
			_rcfl=null;
		}
	}

	private void loadFileAsynchronously() {
		_activity.prepareNonCancellableProgressDialog("Loading from disk.",
				"Please wait while we load the catalog file...");
		// The dialog is shown before the thread starts, so the dismiss in PostFileParsing always
		// follows it.
		_activity.showDialog(3);
		_rcfl = new RncCatalogFileLoader(_countryCode,_key,this);
		Thread t = new Thread(_rcfl);
		t.start();
	}
	
	/**
	 * We push this into a subroutine because in some cases
	 * we will call this without parsing the catalog.
	 */
	private void emitCallBack(Vector parsedDataAsVector, int catalogFileType) {
		if(_listener != null) {
			_listener.fileLoaded(parsedDataAsVector,catalogFileType);
		}
	}

	interface RncScreenLoaderUtilListener {
		/**
		 * This is called on the UI thread.
		 */
		public void fileLoaded(Vector parsedDataAsVector, 
								int catalogFileType);
	}

	/**
	 * If the RncCatalog doesn't already have the key i.e. 
	 * the catalog file is not in the disk, and the
	 * file type is 2 (i.e. has a download option)
	 * we directly callback with a null vector, which will
	 * cause the UI to present the download option. 
	 */
	private boolean pushWithoutLoad() {
		RncCatalog rc = RncCatalog.getInstance();
		int catalogFileType=rc.getCatalogFileType(_key);
		if(catalogFileType==2) {
			// The callback here runs synchronously inside execute, with no dialog and no thread.
			if(!rc.keyExists(_countryCode,_key)) {
				emitCallBack(null,2);
				return(true);
			}
		}
		return(false);
	}

	public void execute() {
		if(!pushWithoutLoad()) {
			loadFileAsynchronously();
		}
	}
	
	public static void startCorrectActivity(Activity from,int countryCode, String key) {
		Intent intent=null;
		int catalogFileType = RncCatalog.getInstance().getCatalogFileType(key);
		// Only type 0 files open the scale list; every other type opens RncCatalogActivity.
		if(catalogFileType == 0) {
			intent = new Intent(from,RncCatalogWithScaleActivity.class);
		}
		else {
			intent = new Intent(from,RncCatalogActivity.class);
		}
		// The country code is sent as a string because both receivers read it with
		// Integer.parseInt.
		intent.putExtra("country",""+countryCode);
		intent.putExtra(RncScreenLoaderUtil.CATALOG_FILE_KEY,key);
		from.startActivity(intent);
	}
}
