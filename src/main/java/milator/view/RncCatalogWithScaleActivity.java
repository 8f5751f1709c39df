/*
 * Lists the charts of one catalog file with their scales and lets the user download a single
 * chart, download all of them, or reorder the list. onCreate checks the country code and key
 * extras, builds the list, and starts an RncScreenLoaderUtil load. Its fileLoaded callback fills
 * the adapter with a wrapper around each RncMapEntry. Tapping a row passes its map key and view
 * name to the inherited downloadMap. The options menu sorts the adapter in place or hands its
 * key/name pairs to downloadChartsInBulk.
 */
package milator.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Vector;

import milator.rnccatalog.RncMapEntry;
import milator.storage.RestUrls;
import milator.util.UnitUtil;

public class RncCatalogWithScaleActivity extends MapdownloadActivityBase
								implements RncScreenLoaderUtil.RncScreenLoaderUtilListener {

	private int _countryCode;
	private String _key;
	
	private RncCatalogWithScaleAdapter _listAdapter;
	private ListView _listView = null;

	/**
	 * Menu item ids that onOptionsItemSelected switches on, alongside HOME_MENU_ID and
	 * android.R.id.home.
	 */
	private static final int ORDER_BY_NAME_ID = 1 ;
	private static final String ORDER_BY_NAME="Order By Name";
	private static final int ORDER_BY_SCALE_ID = 2 ;
	private static final String ORDER_BY_SCALE="Order By Scale";
	private static final int BULK_DOWNLOAD_ID = 3 ;
	private static final String BULK_DOWNLOAD="Bulk Download";
	private static final int REGISTER_ID = 0 ;
	private static final String REGISTER_STR="Register";

	private RncScreenLoaderUtil _rslutil=null;

	  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = null;
		try {
			Intent intent = getIntent();
			extras = intent.getExtras();
			// A missing extras bundle, a non-numeric or invalid country, or an empty key all fall
			// through to issueErrorAndFinish, and onCreate returns before setupView.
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

	private void setScreenTitle() {
		setTitle("Select chart to download.");
	}

  	private void setupView() {
		LayoutInflater inflater = 
			(LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// Uses the same layout as RncCatalogActivity, but only its list is wired up here; the
		// refresh button keeps whatever state the layout gives it.
		View vOuter = inflater.inflate(R.layout.catalog_screen_view,null);
		_listView = (ListView) vOuter.findViewById(R.id.list);
		_listAdapter = 
			new RncCatalogWithScaleAdapter(this);
		_listView.setAdapter(_listAdapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v,
				int position, long id){

				RncCatalogWithScaleActivity.this.ListItemClickBody((ListView)parent,v,position,id);
			}
		});
		setContentView(vOuter);
	}

	private void loadCatalogFile(int countryCode, String key) {
		// execute either calls fileLoaded at once with null, for a type-2 file missing on disk, or
		// reads the file on a background thread behind progress dialog 3.
		_rslutil = new RncScreenLoaderUtil(countryCode,key,this,this);
		_rslutil.execute();
	}

	/* (non-Javadoc)
	 * @see milator.view.RncScreenLoaderUtil.RncScreenLoaderUtilListener#fileLoaded(java.util.Vector, int)
	 */
	public void fileLoaded(Vector parsedDataAsVector, int catalogFileType) {
		// A null vector leaves the list unchanged, because this screen has no catalog-download
		// fallback.
		if(parsedDataAsVector == null) {
			return;
		}
		else {
			_listView.setVisibility(View.VISIBLE);
			populateListView(parsedDataAsVector);
		}
	}
    
    /**
     * Adapts an RncMapEntry to the row fields the abstract adapter draws: the view name at top
     * left, the formatted scale below it, and empty cells on the right. getName and getViewName
     * return the same value, and so do getKey and getMapKey.
     */
    private class RncListFieldWithScaleObject extends AbstractRncListWithScaleAdapter.AbstractRncListFieldWithScaleObject {
    	RncMapEntry _sr;
    	
    	public RncListFieldWithScaleObject(RncMapEntry r) {
    		_sr = r;
    	}
    	
		public String getName() {
			return(_sr.getViewName());
		}

		public String getKey() {
			return(_sr.getMapKey());
		}
		
		public String getTopLeft() {
			return(_sr.getViewName());
		}
		
		public String getBottomLeft() {
			// UnitUtil turns the float scale into the label shown under the name.
			return(UnitUtil.ScaleAsString(_sr.getScale()));
		}
		
  		public String getTopRight() {
			return("");
		}
  		
		public String getBottomRight() {
			return("");
		}

		public float getScale() {
			return(_sr.getScale());
		}

		public String getMapKey() {
			return(_sr.getMapKey());
		}

		public String getViewName() {
			return(_sr.getViewName());
		}
	}

  	private class RncCatalogWithScaleAdapter extends AbstractRncListWithScaleAdapter {
  	  
		RncCatalogWithScaleAdapter(Context context) {
  	  		super(context);
  	  	}
  	  	
  	  	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
  	  		// Every row is drawn by the base adapter's name-and-scale layout.
  	  		return(getViewWithNameAndScale(position,convertView,parent));
  	  	}
    }
    
    private void ListItemClickBody(ListView l, 
    								View v, 
									int position, 
									long id) {
		Object o = l.getAdapter().getItem(position);
		if(o!=null) {
			// populateListView adds only RncListFieldWithScaleObject instances, so this cast
			// holds.
			RncListFieldWithScaleObject sder = (RncListFieldWithScaleObject) o;
			selectAction(sder.getKey(),
						 sder.getName());
		}
    }
    
    private void selectAction(String key,
    							String name) {
    	downloadMap(key,name);
    }
    
    private void populateListView(Vector dataV) {
		if(dataV!=null) {
			_listAdapter.removeAllElements();
			for(Enumeration e = dataV.elements();e.hasMoreElements();) {
				RncMapEntry rme =(RncMapEntry)e.nextElement();
				// Each wrapper keeps a reference to its entry, so a row reads the RncMapEntry's
				// values when it is asked for them.
				RncListFieldWithScaleObject o =new RncListFieldWithScaleObject(rme);
				_listAdapter.addElement(o);
			}
			// The adapter is cleared before it is refilled, so a reload replaces the rows instead
			// of appending to them.
			_listAdapter.notifyDataSetChanged();
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		addHomeButtonToMenu(menu);
    	menu.add(0, REGISTER_ID, 0, REGISTER_STR);
    	menu.add(0, ORDER_BY_NAME_ID, 0, ORDER_BY_NAME);
    	menu.add(0, ORDER_BY_SCALE_ID, 0, ORDER_BY_SCALE);
    	menu.add(0, BULK_DOWNLOAD_ID, 0, BULK_DOWNLOAD);
        return(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch(itemId) {
			case android.R.id.home:
				return actionBarButtonClick();
        	case ORDER_BY_NAME_ID:
    			// Sorting reorders the adapter's rows in place; the catalog is not loaded again.
    			this._listAdapter.orderByName();
    			return(true);
        	case ORDER_BY_SCALE_ID:
        		this._listAdapter.orderByScale();
    			return(true);	
        	case BULK_DOWNLOAD_ID:
        		downloadInBulkAction();
    			return(true);	
        	case REGISTER_ID:
    			registerNewKey();
    			return(true);	
            case HOME_MENU_ID:
            	return goToHomeScreen(this);
    	}
        return(false);
    }

	@Override
	protected boolean actionBarButtonClick() {
		return(defaultBackButtonAction());
	}

    private void downloadInBulkAction() {
    	// If the adapter returns null, the bulk download is skipped.
    	Vector dataV=this._listAdapter.getAsKeyNamePairV();
    	if(dataV!=null) {
    		downloadChartsInBulk(dataV,
    								true,
    								15);
    	}
    }
}
