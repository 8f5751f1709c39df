/*
 * Shows one level of a country's chart catalog as a list and lets the user open entries or
 * download the catalog from the network. onCreate reads the country code and catalog key from the
 * intent, builds the view, and then hands loading to RncScreenLoaderUtil. Its fileLoaded callback
 * runs on the UI thread and either fills the list or, given a null vector, swaps the list for a
 * refresh button. A refresh runs RncCatalogDownloader on its own thread behind dialog 0 and, on
 * success, loads the catalog again. Pausing cancels both background jobs, and the pending-load
 * flag lets onResume restart a load that was cut short.
 */
package milator.view;

import android.content.Intent;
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

import milator.rnccatalog.RncCatalog;
import milator.rnccatalog.RncCatalogDownloader;
import milator.rnccatalog.RncCatalogDownloaderListener;
import milator.storage.RestUrls;
import milator.util.Pair;

public class RncCatalogActivity extends ActivityWithBuiltInDialogs
								implements RncScreenLoaderUtil.RncScreenLoaderUtilListener, RncCatalogDownloaderListener {
	
	/**
	 * Item id of the refresh menu entry; onCreateOptionsMenu adds that entry only when the current
	 * key's catalog file type is 2.
	 */
	private static final int REFRESH_ID = 0;
	private static final String REFRESH_STR = "Refresh";

	private int _countryCode;
	private String _key;
	
	private VectorBasedListAdapter _listAdapter;
	private Button _refreshButton = null;
	private ListView _listView = null;
	private View.OnClickListener _refreshButtonClickListener = 
		new View.OnClickListener() {
		
		public void onClick(View v) {
			handleRefresh();
		}
	};
	
	private RncScreenLoaderUtil _rslutil=null;
	private RncCatalogDownloader _rcd=null;
	/**
	 * Set when a load starts and cleared only in fileLoaded; with _pendingLoadKey it lets onResume
	 * restart a load that cancelBackgroundThreads interrupted.
	 */
	private boolean _catalogLoadPending=false;
	private String _pendingLoadKey=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = null;
		try {
			Intent intent = getIntent();
			extras = intent.getExtras();
			// Missing extras, a non-numeric country string, an invalid code or an empty key all
			// land in the catch, which shows a toast and finishes before any view is built.
			_countryCode = Integer.parseInt(extras.getString("country"));
			if(!RestUrls.isValidCountryCode(_countryCode))
				throw new IllegalStateException("Invalid country code");
			String key = extras.getString(RncScreenLoaderUtil.CATALOG_FILE_KEY);
			if((key==null) || key.equals(""))
				throw new IllegalStateException("Invalid catalog key");
			_key = key;
		}
		catch(Exception e) {
			issueErrorAndFinish();
			return;
		}
		setupView();
		loadCatalogFile(_countryCode,_key);        
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	private void issueErrorAndFinish() {
		Toast.makeText(this, 
				"Illegal country code or key use for starting the activity : RncCatalogActivity."	
				, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Called from onPause and onSaveInstanceState. Nulling _rslutil is what tells onResume that an
	 * unfinished load must be started again.
	 */
	private void cancelBackgroundThreads() {
		if(_rslutil!=null) {
			_rslutil.OnActivityPause();
			_rslutil=null;
		}
		if(_rcd!=null) {
			_rcd.cancel();
			_rcd=null;
		}
	}

	@Override 
	protected void onSaveInstanceState(Bundle outState) {
		/*
		 * We could save the state of the UI, but since it doesn't 
		 * take too long to load, it should be OK, if we don't.
		 */
		cancelBackgroundThreads();
		super.onSaveInstanceState(outState);
	}

	@Override 
	protected void onPause() {
		cancelBackgroundThreads();
		super.onPause();
	}

	@Override 
	protected void onResume() {
		super.onResume();
		// Example: a pause during the disk load leaves _catalogLoadPending true and _rslutil null,
		// so the same key is loaded again here.
		if(_catalogLoadPending && _rslutil==null) {
			loadCatalogFile(_countryCode,_pendingLoadKey);
		}
	}

	private void setupView() {
		LayoutInflater inflater = 
			(LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View vOuter = inflater.inflate(R.layout.catalog_screen_view,null);
		_refreshButton = (Button) vOuter.findViewById(R.id.refresh);
		_refreshButton.setOnClickListener(_refreshButtonClickListener);
		_listView = (ListView) vOuter.findViewById(R.id.list);
		_listAdapter = 
			new VectorBasedListAdapter(this);
		_listView.setAdapter(_listAdapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v,
				int position, long id){

				RncCatalogActivity.this.ListItemClickBody((ListView)parent,v,position,id);
			}
		});
		setContentView(vOuter);
	}

	private void handleRefresh() {
		refreshRncCatalog();
	}

	private void loadCatalogFile(int countryCode, String key) {
		// The flag and key are recorded before execute, because execute may call fileLoaded at
		// once for a type-2 file missing on disk, and fileLoaded must then be able to clear the
		// flag.
		_catalogLoadPending=true;
		_pendingLoadKey=key;
		_rslutil = new RncScreenLoaderUtil(countryCode,key,this,this);
		_rslutil.execute();
	}

	/* (non-Javadoc)
	 * @see milator.view.RncScreenLoaderUtil.RncScreenLoaderUtilListener#fileLoaded(java.util.Vector, int)
	 */
	public void fileLoaded(Vector parsedDataAsVector, int catalogFileType) {
		_catalogLoadPending=false;
		// RncScreenLoaderUtil passes null when a type-2 catalog file is not on disk, so the user
		// gets the refresh button instead of an empty list.
		if(parsedDataAsVector == null) {
			_refreshButton.setVisibility(View.VISIBLE);
			_listView.setVisibility(View.GONE);
			return;
		}
		else {
			_refreshButton.setVisibility(View.GONE);
			_listView.setVisibility(View.VISIBLE);
			populateListView(parsedDataAsVector);
		}
	}
    
    private void ListItemClickBody(ListView l, 
    								View v, 
									int position, 
									long id) {
		Object o = l.getAdapter().getItem(position);
		if(o!=null) {
			// populateListView adds only KeyValueListElement objects, so this cast holds; the key
			// names the next catalog file to open.
			VectorBasedListAdapter.KeyValueListElement sder = (VectorBasedListAdapter.KeyValueListElement) o;
			selectAction(sder.getKey());
		}
    }
    
    private void selectAction(String key) {
		// Opens RncCatalogWithScaleActivity for type-0 files and another RncCatalogActivity
		// otherwise, passing the country as a string and the key as extras.
		RncScreenLoaderUtil.startCorrectActivity(this,_countryCode,key);
    }
    
    private void populateListView(Vector dataV) {
		if(dataV!=null) {
			_listAdapter.removeAllElements();
			for(Enumeration e = dataV.elements();
					e.hasMoreElements();) {
				// Each element must be a Pair of two Strings; they are passed to
				// KeyValueListElement in pair order.
				Pair p=(Pair)e.nextElement();
				String cs = (String)p.first;
				String cc = (String)p.second;
				VectorBasedListAdapter.KeyValueListElement o =new VectorBasedListAdapter.KeyValueListElement(cs,cc);
				_listAdapter.addElement(o);
			}
			// The adapter is cleared before it is refilled, so a reload replaces the rows instead
			// of appending to them.
			_listAdapter.notifyDataSetChanged();
		}
    }
    
	private void refreshRncCatalog() {
		// The downloader is kept in _rcd so cancelBackgroundThreads can cancel it; dialog 0 is the
		// one PostRncCatalogDownload later dismisses.
		prepareCancellableDialog("Loading",
				"Loading from network.....",
				_rcd = new RncCatalogDownloader(_countryCode,this));
		showDialog(0);
		Thread t = new Thread(_rcd);
		t.start();
	}
	
	public void rncCatalogDownloaded(final boolean err,
									 final String errStr) {
		// The result is posted to the UI thread because PostRncCatalogDownload works on dialogs
		// and views.
		this.runOnUiThread(new Runnable() {
			public void run() {
				PostRncCatalogDownload(err,errStr);
			}
		});
	}
  
	private void PostRncCatalogDownload(boolean err, String errStr) {/* We need to run this on the UI thread.*/
		try {
			// Errors from the dismissal are ignored, so the result is still handled when dialog 0
			// is not showing.
			dismissDialog(0);
		}
		catch(Exception e) {}
		// On success the catalog is loaded from disk under the key "top.top", through the same
		// loader and fileLoaded path that onCreate uses.
		if(err) {
			String msg = "Error:";
			if(errStr != null) {
				// Example: errStr "timeout" gives "Error:timeout", while a null errStr leaves just
				// "Error:".
				msg = msg + errStr;
			}
			prepareInfoDialog("Error",
					msg,
					null);
			showDialog(1);
		}
		else {
			/*
			 * Download is over. Let's load the file asynch
			 * and update the UI. 
			 */
			loadCatalogFile(_countryCode,"top.top");
		}
	}
  
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		addHomeButtonToMenu(menu);
		/* Only catalog files of type 2 have a download option. */
		if(RncCatalog.getInstance().getCatalogFileType(_key) == 2) {
			menu.add(0, REFRESH_ID, 0, REFRESH_STR);
		}
        return(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
        switch(itemId) {
            // The action-bar home arrow acts as back, whereas HOME_MENU_ID jumps to the home
            // screen.
            case android.R.id.home:
                return actionBarButtonClick();
        	case REFRESH_ID :
				refreshRncCatalog();
				return true;
            case HOME_MENU_ID:
            	return goToHomeScreen(this);
        }
        return(false);
    }

	@Override
	protected boolean actionBarButtonClick() {
		return(defaultBackButtonAction());
	}
}
