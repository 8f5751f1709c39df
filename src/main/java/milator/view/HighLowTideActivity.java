/*
 * Shows high and low tide predictions for the station that StationActivity provides in
 * _stationEntry. onCreate builds the table and loads daily data. The options menu reloads with
 * mode 0, 1 or 2, adds the station to favorites, or goes home. loadData cancels the previous
 * GetTidalStationDataUtil before creating a new one, and pausing or saving state cancels it too,
 * so a fetch stops when the activity leaves the screen.
 */
package milator.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import milator.marineweather.WeatherDb;

public class HighLowTideActivity extends StationActivity
{
	private HighLowTideTableViewBuilder _builder;
	private GetTidalStationDataUtil _gsdu = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without a station entry the screen stays blank; loadData checks the same condition.
		if(_stationEntry != null) {
			setupView();
			loadData(0);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		return;
	}
	
	private void cancelBackgroundThreads()
	{
        if(_gsdu != null) {           
            _gsdu.OnActivityPause();
            _gsdu = null;
        }	
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// we dont want are any threads around any more
		cancelBackgroundThreads();
		super.onSaveInstanceState(outState);
	}
	
    protected void onPause() {
    	// we dont want are any threads around any more
    	cancelBackgroundThreads();
        super.onPause(); 
    }
	
	private void setupView()
	{
		_builder = new HighLowTideTableViewBuilder(this);
		setContentView(_builder.getView());
	}
	
	private void loadData(int modeVal) {
		if(_stationEntry == null) {
			return;
		}
		// Stops any fetch in progress before starting another, so only the newest request keeps
		// running.
		cancelBackgroundThreads();
		_gsdu = new GetTidalStationDataUtil(this, _builder, _stationEntry);
	
		_gsdu.showTidalData(modeVal, false);
	}
	
	/**
	 * Item ids run from 0 to 3 in order; HOME_MENU_ID from the base class shares the same switch
	 * and needs a different value.
	 */
	private static final int DAILY_ID = 0;
    private static final String DAILY_STR = "Daily";
    
    private static final int WEEKLY_ID = DAILY_ID+1;
    private static final String WEEKLY_STR = "Weekly";
    
    private static final int MONTHLY_ID = WEEKLY_ID+1;
    private static final String MONTHLY_STR = "Monthly";    
    
    private static final int ADD_TO_FAVORITES_ID = MONTHLY_ID+1;
    private static final String ADD_TO_FAVORITES_STR = "Add To Favorites";    
       
    public boolean onCreateOptionsMenu(Menu menu) {
    	addHomeButtonToMenu(menu);
	    menu.add(Menu.NONE, DAILY_ID, Menu.NONE, DAILY_STR);
	    menu.add(Menu.NONE, WEEKLY_ID, Menu.NONE, WEEKLY_STR);
	    // Monthly is offered by default when there is no station entry; otherwise it is offered
	    // only if the weather database allows it for this station id and type.
	    boolean canShowMonthly = true;
	    if(_stationEntry != null) {
		    String stationId = _stationEntry.getStationId();
		    int stationType = _stationEntry.getType();
		    WeatherDb db = WeatherDb.getInstance();
		    canShowMonthly = db.getCanShowMonthlyPredictions(stationId, stationType);
	    }
	    if(canShowMonthly) {
	    	menu.add(Menu.NONE, MONTHLY_ID, Menu.NONE, MONTHLY_STR);	    	
	    }    	    
	    menu.add(Menu.NONE, ADD_TO_FAVORITES_ID, Menu.NONE, ADD_TO_FAVORITES_STR);	    
		return true;
	}
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
        // Menu ids map to load modes: Daily gives 0, Weekly 1 and Monthly 2.
        case DAILY_ID :
    		loadData(0);
    		return true;
    	case WEEKLY_ID:
    		loadData(1);
    		return true;
    	case MONTHLY_ID:
    		loadData(2);    		
    		return true;
    	case ADD_TO_FAVORITES_ID :
    		addFavorite();
    		return true;
    	// home button added by addHomeButtonToMenu
    	case HOME_MENU_ID :
    		return goToHomeScreen(this);
        // The action bar's home icon triggers the default back action through
        // actionBarButtonClick.
        case android.R.id.home :
            return actionBarButtonClick();
    	}
    	return false;
    }
    
    @Override
    protected boolean actionBarButtonClick() {
        return defaultBackButtonAction();
    }
}
