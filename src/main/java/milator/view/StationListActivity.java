/*
 * Hosts the station list. onCreate reads the launch extras to choose favorites or catalog mode and
 * checks the catalog country, key and type. It then builds a StationEntryListViewBuilder, shows
 * its view and starts loading. Pausing and state saving stop the builder's background helpers, and
 * resuming lets it start again a catalog load that was cut off. The options menu adds a home item
 * and a Register item that is passed on to the builder.
 */
package milator.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import milator.storage.RestUrls;

public class StationListActivity extends ActivityWithBuiltInDialogs
{
	public static final String MODE_KEY = "mode";
	public static final String FAVORITES_MODE_VALUE = "favorites";
	
	private StationEntryListViewBuilder _viewBuilder;
	private String _key;
	private int _countryCode;
	private int _catalogType;
	private int _mode;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Catalog mode is the default; only a "favorites" mode extra switches it.
        _mode = StationEntryListViewBuilder.STATION_LIST_FROM_CATALOG;
        
        // Any failure in this block ends the activity before a view is set: missing extras, a
        // non-numeric country or type, or a failed check.
        try {
	        // Get information about the input.
	        Intent startIntent = getIntent();
	        Bundle bundle = startIntent.getExtras();
	        String cc;
	        String ct;
	        cc = bundle.getString(MODE_KEY);
	        if(cc != null && (!cc.equals(""))) {
	        	if(cc.equals(FAVORITES_MODE_VALUE)) {
	        		_mode = StationEntryListViewBuilder.STATION_LIST_FAVORITES;
	        	}
	        }
	        if(_mode == StationEntryListViewBuilder.STATION_LIST_FROM_CATALOG) {
	        	cc = bundle.getString("country");
		        _countryCode = Integer.parseInt(cc);
		        if(RestUrls.isValidCountryCode(_countryCode) == false)
		        	throw new IllegalStateException("Invalid country code");
		        String key = bundle.getString("key");
		        if(key == null || key.equals(""))
		        	throw new IllegalStateException("Invalid catalog key");
		        _key = key;
		        ct = bundle.getString("ctype");
		        if(ct == null || ct.equals(""))
		        	throw new IllegalStateException("Invalid catalog type");
		        _catalogType = Integer.parseInt(ct);
	        }
	        else {
	        	// Placeholders only; the builder keeps no catalog values in favorites mode.
	        	_countryCode = -1;
	        	_catalogType = -1;
	        	_key = "";
	        }
        }
        catch(Exception e) {
        	issueErrorAndFinish();
        	return;
        }
        _viewBuilder = new StationEntryListViewBuilder(this, _mode, _countryCode, _catalogType, _key);
        setContentView(_viewBuilder.getView());
        _viewBuilder.loadFile();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	private void issueErrorAndFinish() {
		Toast.makeText(this, "Illegal country code or key or catalogtype use for starting the activity : StationCatalogKeyValueActivity.", Toast.LENGTH_LONG).show();
		finish();
	}

	private void cancelBackgroundThreads() {
		if(_viewBuilder != null) {
			_viewBuilder.OnActivityPause();
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Helpers are stopped when state is saved as well as in onPause.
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
        // _viewBuilder stays null when onCreate gave up on bad extras.
        if(_viewBuilder != null) {
            _viewBuilder.OnActivityResume();
        }
    }

   private static final int REGISTER_ID = 0;
   private static final String REGISTER_STR = "Register";

   @Override
  	public boolean onCreateOptionsMenu(Menu menu) {
		  addHomeButtonToMenu(menu);
		  menu.add(0, REGISTER_ID, 0, REGISTER_STR);
		  return true;
  	}

  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	      case android.R.id.home:
	          return actionBarButtonClick();
	      case HOME_MENU_ID:
	    	  return goToHomeScreen(this);
	      case REGISTER_ID:
	    	  // With no builder, this case falls through and false is returned.
	    	  if (_viewBuilder != null) {
	    		  _viewBuilder.registerAction();
	    		  return true;
	    	  }
	      }
	
		  return false;
	  }
  	
  	@Override
  	protected boolean actionBarButtonClick() {
  		return defaultBackButtonAction();
  	}
}
