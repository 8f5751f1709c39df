/*
 * Loads one weather catalog file, chosen by country code, catalog type and key, and passes the
 * result to a WeatherCatalogLoaderUtilListner. execute first asks WeatherDb whether this is a root
 * catalog file whose key is absent; if so, it reports null with type -1 at once. Otherwise it
 * shows a non-cancellable progress dialog and runs a WeatherCatalogFileLoader, which has this
 * object as its listener, on a new thread. The parsed result is reposted to the UI thread, where
 * PostFileParsing closes the dialog and either shows an error or forwards the Vector and file
 * type. The static startCorrectActivity chooses which activity to open from the catalog file type.
 */
package milator.view;

import android.app.Activity;
import android.content.Intent;

import java.util.Vector;

import milator.marineweather.WeatherCatalogFileLoader;
import milator.marineweather.WeatherCatalogFileLoaderListener;
import milator.marineweather.WeatherDb;

class WeatherCatalogLoaderUtil implements
    WeatherCatalogFileLoaderListener {

    /**
     * Intent extra keys written by startCorrectActivity; the country code goes under the literal
     * "country" key instead.
     */
    public static final String CATALOG_FILE_KEY = "key";
    public static final String CATALOG_TYPE_KEY = "ctype";

    /**
     * Loader for the load in progress, kept so OnActivityPause can cancel it; null when no load
     * has started.
     */
    private WeatherCatalogFileLoader _rcfl = null;

    private int _countryCode;
    private int _catalogType;
    private String _key;
    private ActivityWithBuiltInDialogs _activity;
    private WeatherCatalogLoaderUtilListner _listener;

    public WeatherCatalogLoaderUtil
    (int countryCode, int catalogType, String key, ActivityWithBuiltInDialogs activity, WeatherCatalogLoaderUtilListner listener) {
        _countryCode = countryCode;
        _catalogType = catalogType;
        _key = key;
        _activity = activity;
        _listener = listener;
    }

    /**
     * Copies the arguments into final locals for the Runnable and posts the work to the UI thread,
     * because the follow-up touches dialogs and the listener.
     */
    public void weatherCatalogParsed(int countryCode, int catalogType, String key, int fileType, Vector vc, boolean err, String errmsg) {
        final WeatherCatalogLoaderUtil _this = this;
        final int countryCode_f = countryCode;
        final int catalogType_f = catalogType;
        final String key_f = key;
        final int fileType_f = fileType;
        final Vector vc_f = vc;
        final boolean err_f = err;
        final String errm_f = errmsg;
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                _this.PostFileParsing(countryCode_f, catalogType_f, key_f, fileType_f, vc_f, err_f, errm_f);                
            }
        });
    }

    interface WeatherCatalogLoaderUtilListner {
        public void fileLoaded(Vector resultObjs, int resultObjType);
    }

    public void PostFileParsing(int countryCode, int catalogType, String key, int fileType, Vector vc, boolean err, String errmsg) {
        try {
            // Dialog 3 is the progress dialog opened in loadFileAsynchronously; a failure to
            // dismiss it is ignored.
            _activity.dismissDialog(3);
        }
        catch (Exception e) {}
        // On error the listener is not called. The message is "Error:" followed by errmsg, so "bad
        // file" gives "Error:bad file".
        if (err == true) {
            String errorMesg = "Error:";
            if (errmsg != null) {
                errorMesg += errmsg;
            }
            _activity.prepareInfoDialog("Error", errorMesg, null);
            _activity.showDialog(1);
        }
        else {
            emitCallBack(vc, fileType);
        }
    }

    public void OnActivityPause() {
        if (_rcfl != null) {
            _rcfl.cancel();
            _rcfl = null;
        }
    }

    /**
     * The dialog is shown before the thread starts, so it is already up when the result arrives to
     * dismiss it.
     */
    private void loadFileAsynchronously() {
        _activity.prepareNonCancellableProgressDialog("Loading from disk.", "Please wait while we load the catalog file...");
        _activity.showDialog(3);
        _rcfl = new WeatherCatalogFileLoader(_countryCode, _catalogType, _key, this);
        (new Thread(_rcfl)).start();
    }

    private void emitCallBack(Vector objV, int resultObjectType) {
        if (_listener != null) {
            _listener.fileLoaded(objV, resultObjectType);
        }
    }

    /**
     * Returns true only when the key is a root catalog file and is not in the catalog. In that
     * case the listener gets (null, -1) and no dialog or thread is started.
     */
    private boolean pushWithoutLoad() {
    	WeatherDb wd = WeatherDb.getInstance();
    	if (wd.isRootCatalogFile(_countryCode, _catalogType, _key)) {
    		if (!wd.existsKeyInCatalog(_countryCode, _catalogType, _key)) {
        		emitCallBack(null, -1);
        		return true;
    		}
    	}
    	return false;
    }
    
    public void execute() {
    	if (pushWithoutLoad() == true) {
    		return;
    	}
        loadFileAsynchronously();
    }

    public static void startCorrectActivity(Activity activity, int countryCode, int catalogType, String key) {
        // Pick the activity that handles this catalog file type.
        Intent startListActivity = null;

        // File type 0 opens StationCatalogKeyValueActivity, 1 opens StationListActivity, and any
        // other value starts nothing.
        int type = WeatherDb.getInstance().getCatalogFileType(countryCode, catalogType, key);

        switch (type) {
        case 0:
            {
                    startListActivity = new Intent(activity, StationCatalogKeyValueActivity.class);
            }
            break;
        case 1:
            {
                    startListActivity = new Intent(activity, StationListActivity.class);
            }
            break;
        default:
            {
                // do nothing.
            }
        }

        if (startListActivity != null) {
            // Numeric extras are sent as strings, so country 5 becomes "5".
            startListActivity.putExtra("country", "" + countryCode);
            startListActivity.putExtra(CATALOG_FILE_KEY, key);
            startListActivity.putExtra(CATALOG_TYPE_KEY, "" + catalogType);
            activity.startActivity(startListActivity);
        }        
    }

}
