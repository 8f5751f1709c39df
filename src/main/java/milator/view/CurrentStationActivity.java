/*
 * Shows current predictions for _stationEntry in a table and loads daily data when it is created.
 * The menu switches to weekly or monthly data or adds the station to favorites. Each load cancels
 * the running GetCurrentStationDataUtil before creating a new one that fills the same table
 * builder. Pausing or saving instance state also cancels it. Period items appear only for stations
 * of type 1.
 */
package milator.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class CurrentStationActivity extends StationActivity
{
    private final static int    DAILY_ID = 0;
    private final static int    WEEKLY_ID = 1;
    private final static int    MONTHLY_ID = 2;
    private final static int    ADD_TO_FAVORITES_ID = 3;


    private final static String DAILY_STR = "Daily";
    private final static String WEEKLY_STR = "Weekly";
    private final static String MONTHLY_STR = "Monthly";
    private final static String ADD_TO_FAVORITES_STR = "Add To Favorites";
    private             GetCurrentStationDataUtil _gsdu = null;
    private             CurrentPredictionTableViewBuilder   _builder;

	public CurrentStationActivity()
	{
	}

    @Override
	public void onCreate( Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    // Without a station, no view is set and no data is loaded.
	    if(_stationEntry != null)
	    {
		    setupView();

		    // daily data
		    loadData(0);
	    }
	}

    @Override
     public void onConfigurationChanged(Configuration newConfig)
     {
         super.onConfigurationChanged(newConfig);
     }

    /**
     * Clears the field after pausing the loader, so calling this again does nothing.
     */
    private void cancelBackgroundThreads()
    {
        if(_gsdu != null)
        {
            _gsdu.OnActivityPause();
            _gsdu = null;
        }
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        // Background loading is stopped before the state is saved.
        cancelBackgroundThreads();

        super.onSaveInstanceState(outState);
    }

	protected void onPause()
	{
        cancelBackgroundThreads();
        super.onPause();
	}

    private void setupView()
	{
        // The builder has to exist before loadData, which hands it to each new loader.
        _builder = new CurrentPredictionTableViewBuilder(this, _stationEntry);

        setContentView(_builder.getView());
	}

    /**
     * Graph types follow the menu handler: 0 daily, 1 weekly, 2 monthly.
     */
    private void loadData(int graphType)
    {
        cancelBackgroundThreads();
        _gsdu = new GetCurrentStationDataUtil(this, _builder, _stationEntry);
        _gsdu.showData(graphType, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	addHomeButtonToMenu(menu);

        if(_stationEntry != null)
        {
            // Only type 1 stations get the daily, weekly and monthly choices; every station gets
            // Add To Favorites.
            if(_stationEntry.getType() == 1)
            {
                menu.add( Menu.NONE, DAILY_ID, Menu.NONE, DAILY_STR);

                menu.add( Menu.NONE, WEEKLY_ID, Menu.NONE, WEEKLY_STR);

                menu.add( Menu.NONE, MONTHLY_ID, Menu.NONE, MONTHLY_STR);
            }
            menu.add( Menu.NONE, ADD_TO_FAVORITES_ID, Menu.NONE, ADD_TO_FAVORITES_STR);
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = false;

        switch(item.getItemId())
        {
            case DAILY_ID:
                loadData(0);
                retVal = true;
                break;

            case WEEKLY_ID:
                loadData(1);
                retVal = true;
                break;

            case MONTHLY_ID:
                loadData(2);
                retVal = true;
                break;

            case ADD_TO_FAVORITES_ID:
				addFavorite();
				retVal = true;
                break;

            case android.R.id.home:
                retVal = actionBarButtonClick();
                break;

            // go to home screen menu item
            case 9999:
                // Item 9999 goes to the home screen, while android.R.id.home goes back.
                retVal = goToHomeScreen(this);
                break;
        }

        return retVal;
    }

    protected boolean actionBarButtonClick()
    {
        // default behavior is to go to previous activity ...
        return defaultBackButtonAction();
    }
}
