/*
 * Shows one level of a marine weather catalog as a key/value list. onCreate validates the country,
 * key and ctype extras, builds the view and starts a WeatherCatalogLoaderUtil. Its fileLoaded
 * callback either fills the list or, when no entries come back, shows a Refresh button in its
 * place. Refresh, from that button or the menu, runs MarineWeatherCatalogDownloader on its own
 * thread behind a cancellable dialog; on success the root catalog key is loaded. Pause and state
 * saving cancel background work, and onResume restarts a load that was interrupted. Tapping a row
 * passes its key to WeatherCatalogLoaderUtil.startCorrectActivity.
 */
package milator.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Vector;

import milator.marineweather.MarineWeatherCatalogDownloader;
import milator.marineweather.WeatherDb;
import milator.network.DownloadAndUnzipListener;
import milator.storage.RestUrls;
import milator.util.Pair;

public class StationCatalogKeyValueActivity extends ActivityWithBuiltInDialogs 
											implements WeatherCatalogLoaderUtil.WeatherCatalogLoaderUtilListner, DownloadAndUnzipListener {

	private ListView _listView;
	private Button _refreshButton;
	private VectorBasedListAdapter _listAdapter;
	
	private WeatherCatalogLoaderUtil _rslutil;
	private MarineWeatherCatalogDownloader _rcd;
	   
	private int _countryCode;
	private String _key;
	private int _catalogType;
	
	/**
	 * True from loadCatalogFile until fileLoaded. Together with _pendingLoadKey, it records which
	 * key to reload if a pause cancels the loader first.
	 */
	private boolean _catalogLoadPending = false;
	private String _pendingLoadKey = null;
	
	private static final String REFRESH_STR = "Refresh";
	private static final int REFRESH_ID = 0;
    
	
		
    private View.OnClickListener _refreshButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	handleRefresh();
        }
    };

    public StationCatalogKeyValueActivity() {
    	_refreshButton = null;
    	_listView = null;
    	_rslutil = null;
    	_rcd = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			
			Bundle extras = getIntent().getExtras();
			// A missing or non-numeric country extra throws here, and the catch finishes the
			// activity.
			int countryCode = Integer.parseInt(extras.getString("country"));
			_countryCode = countryCode;
			if (! RestUrls.isValidCountryCode(countryCode)) {
				throw new IllegalStateException("Invalid country code");
			}
			
			String key = extras.getString("key");
			if (key == null || key.equals("")) {
				throw new IllegalStateException("Invalid catalog key");
			}
			_key = key;
			
			String ctypeStr = extras.getString("ctype");
			if (ctypeStr == null || ctypeStr.equals("")) {
				throw new IllegalStateException("Invalid catalog type");
			}
			int ctype = Integer.parseInt(ctypeStr);
			_catalogType = ctype;
		}
		catch (Exception e) {
			issueErrorAndFinish();
			return;
		}
		
		// Reached only when all three extras are valid.
		setupView();

		loadCatalogFile(_countryCode, _catalogType, _key);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}	
	
	
	
	private void issueErrorAndFinish() {
		Toast.makeText(this, "Illegal country code or key or catalogtype use for starting the activity : StationCatalogKeyValueActivity.", Toast.LENGTH_LONG).show();
		this.finish();
	}
	
	
	private void cancelBackgroundThreads() {
		if (_rslutil != null) {
			_rslutil.OnActivityPause();
			_rslutil = null;
		}
		if (_rcd != null) {
			_rcd.cancel();
			_rcd = null;
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle toSave) {
		// Background work is cancelled before state is saved, as it is in onPause.
		cancelBackgroundThreads();
		super.onSaveInstanceState(toSave);
	}	
	
	@Override
    protected void onPause() {
		cancelBackgroundThreads();
		super.onPause(); 
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// The load was interrupted when the pending flag is still set and cancelBackgroundThreads
		// has cleared the loader. The reload uses the last requested key, which after a refresh is
		// the root key, not _key.
		if (_catalogLoadPending && _rslutil == null) {
			loadCatalogFile(_countryCode, _catalogType, _pendingLoadKey);
		}
	}
		
    private void setupView() {
    	LayoutInflater inflater = (LayoutInflater)getSystemService
	         (Context.LAYOUT_INFLATER_SERVICE);

    	// The layout holds both the Refresh button and the list; fileLoaded decides which of the
    	// two is visible.
    	View topView = inflater.inflate(R.layout.button_and_listview, null);
    	
		_refreshButton = (Button)topView.findViewById(R.id.refresh);
        _refreshButton.setOnClickListener(_refreshButtonClickListener);
		
        _listView = (ListView)topView.findViewById(R.id.list);
        _listAdapter = new VectorBasedListAdapter(this);
		_listView.setAdapter(_listAdapter);	
   
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				StationCatalogKeyValueActivity.this.ListItemClickBody((ListView)parent, view, position, id);
			}        	
        });
    	
    	setContentView(topView);
    }

        
    private void handleRefresh() {
     	 refreshCatalog();
    }


	private void loadCatalogFile(int countryCode, int catalogType, String key) {
		// Set before the loader starts, so a pause anywhere before fileLoaded leaves it set for
		// onResume.
		_catalogLoadPending = true;
		_pendingLoadKey = key;
		_rslutil = new WeatherCatalogLoaderUtil(countryCode, catalogType, key, this, this);
		_rslutil.execute();
	}

	@Override
	public void fileLoaded(Vector entries, int error) {
		_catalogLoadPending = false;
		// Null entries mean the catalog file was missing or unreadable; the error code is not
		// inspected.
		if (entries == null) {
			// The file not found or not read correctly, show refresh
			_refreshButton.setVisibility(View.VISIBLE);
			_listView.setVisibility(View.GONE);
		}
		else {
			_refreshButton.setVisibility(View.GONE);
			_listView.setVisibility(View.VISIBLE);
			populateListView(entries);
		}
	}
    
    
	private void ListItemClickBody(ListView listView, final View view, int position, long id) {
		// The row objects are the KeyValueListElement items added in populateListView.
		Object listObj = listView.getAdapter().getItem(position); // By using an adapter, we are less coupled
                                                                  // than holding on to the backing vector.
		if (listObj != null) {
			VectorBasedListAdapter.KeyValueListElement kve = (VectorBasedListAdapter.KeyValueListElement)listObj;
			String key = kve.getKey();
			selectAction(key);
		}
	}
    
    

    private void selectAction(String selectedKey) {
    	WeatherCatalogLoaderUtil.startCorrectActivity(this, _countryCode, _catalogType, selectedKey);
    }
    
    
    private void populateListView(Vector entries) {
    	if (entries != null) {
    		// Replaces all previous rows. Each entry must be a Pair of two Strings: a key and a
    		// displayed value.
    		_listAdapter.removeAllElements();
	
    		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
    			Pair pair = (Pair)e.nextElement();
    			String key = (String)pair.first;
    			String value = (String)pair.second;
    			VectorBasedListAdapter.KeyValueListElement kve = new VectorBasedListAdapter.KeyValueListElement(key, value);
    			_listAdapter.addElement(kve);    				
    		}
    	}
    }

    private void refreshCatalog() {
    	// The downloader reports to this activity as its DownloadAndUnzipListener and is given to
    	// dialog 0 as its cancel target. It then runs on a new thread.
    	_rcd = new MarineWeatherCatalogDownloader(_countryCode, this, _catalogType);
    	this.prepareCancellableDialog("Loading",	"Loading from network.....",
                _rcd);
    	this.showDialog
    	 (0);
    	new Thread(_rcd).start();
    }
    
	@Override
	public void downloadAndUnzipFinished(String localFileName, final boolean err, final String errStr) {
		// The callback can arrive on the download thread, so the dialog and view changes are
		// posted to the UI thread.
		runOnUiThread(new Runnable() {
		     public void run() {
		    	 PostCatalogDownload(err, errStr);
		     }
		});
	}

	private void PostCatalogDownload(boolean err, String errStr) {
		try {
		    // dismissDialog throws if no dialog with id 0 is showing, for example after a cancel,
		    // so the exception is ignored.
		    dismissDialog(0);
		} catch(Exception e) {}
		if (err) {
			String errStrComplete = "Error:";
			if (errStr != null) {
				errStrComplete += errStr;
			}

			this.prepareInfoDialog("Error",
					errStrComplete, null);
			this.showDialog
			 (1);	
		}
		else {
			// the root catalog file download was successful
			String rootCatalogKey = WeatherDb.getInstance().getRootCatalogKey(_countryCode, _catalogType);
			loadCatalogFile(_countryCode, _catalogType, rootCatalogKey);
		}
		
		return;
	}	

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		this.addHomeButtonToMenu(menu);
		
    	// The Refresh menu item is offered only when this screen shows the root catalog file.
    	boolean associatedWithRootCatalogFile 
    	          = WeatherDb.getInstance().isRootCatalogFile(_countryCode, _catalogType, _key);
    	
		if (associatedWithRootCatalogFile) {
				menu.add(0, REFRESH_ID, 0, REFRESH_STR);
		}
    	
        return true;
    }
	
    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case REFRESH_ID:
        	refreshCatalog();
        	return true;
            
        case HOME_MENU_ID:
            return goToHomeScreen(this);                              
            
        // The action bar's home button goes back rather than to the home screen.
        case android.R.id.home:
        	return actionBarButtonClick();
        }

        return false;
    }
    
    @Override
    protected boolean actionBarButtonClick() {
    	return defaultBackButtonAction();
    }
}
