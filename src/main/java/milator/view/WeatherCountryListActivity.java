/*
 * Shows a fixed list of regions, named through RestUrls, plus a favorites entry, and opens the
 * matching tide/current screen when one is tapped. Each row is a TypeNameListElement whose type is
 * a numeric code. The click handler reads that code back and selectAction routes it: -1 to
 * favorite stations, 0 and 1 to TidesAndCurrentsActivity with a "country" extra, the other listed
 * codes to TidesAndCurrentsActivity.tidePredictionAction, and any unlisted code to AddMapActivity.
 * The options menu adds a home button, and the action-bar home item uses the default back
 * behaviour.
 */
package milator.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import milator.storage.RestUrls;

public class WeatherCountryListActivity extends ActivityWithBuiltInDialogs {

	/**
	 * Compile-time switches; both are true, so every branch they guard is taken.
	 */
	private final static boolean SUPPORT_USA = true;
	private final static boolean SUPPORT_DEU = true;
	private VectorBasedListAdapter _listAdapter;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setupView();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){        
        super.onConfigurationChanged(newConfig);
    }

    private void setScreenTitle() {
       setTitle("Select Region!!");
    }

    /**
     * Rows appear in this order: codes 0, 1, 3, 7, 4, 2, 26, 23, then -1 for favorites. The screen
     * order is not numeric, so a row's position does not equal its code.
     */
    private void setupView() {
        setScreenTitle();        
        
        _listAdapter = new VectorBasedListAdapter(this);
        
        RestUrls ru = RestUrls.getInstance();

        // Only code 0 depends on SUPPORT_USA here; the codes added after it are added
        // unconditionally.
        if (SUPPORT_USA) {
            VectorBasedListAdapter.TypeNameListElement v1 = new VectorBasedListAdapter.TypeNameListElement((short) 0, ru.getCountryName(0));
	        _listAdapter.addElement(v1);
        }
        
        {
            VectorBasedListAdapter.TypeNameListElement v1 = new VectorBasedListAdapter.TypeNameListElement((short) 1, ru.getCountryName(1));
	    _listAdapter.addElement(v1);
        }

        {
            VectorBasedListAdapter.TypeNameListElement v1 = new VectorBasedListAdapter.TypeNameListElement((short) 3, ru.getCountryName(3));
	    _listAdapter.addElement(v1);
        }

        {
            VectorBasedListAdapter.TypeNameListElement v1 = new VectorBasedListAdapter.TypeNameListElement((short) 7, ru.getCountryName(7));
	    _listAdapter.addElement(v1);
        }

        {
            VectorBasedListAdapter.TypeNameListElement v1 = new VectorBasedListAdapter.TypeNameListElement((short) 4, ru.getCountryName(4));
	    _listAdapter.addElement(v1);
        }

        {
            VectorBasedListAdapter.TypeNameListElement v1 = new VectorBasedListAdapter.TypeNameListElement((short) 2, ru.getCountryName(2));
	    _listAdapter.addElement(v1);
        }

        {
            VectorBasedListAdapter.TypeNameListElement v1 = new VectorBasedListAdapter.TypeNameListElement((short) 26, ru.getCountryName(26));
	    _listAdapter.addElement(v1);
        }

        {
            VectorBasedListAdapter.TypeNameListElement v1 = new VectorBasedListAdapter.TypeNameListElement((short) 23, ru.getCountryName(23));
	    _listAdapter.addElement(v1);
        }
        
        {
            // -1 lies outside the region codes and is routed to the favorites screen; its label is
            // fixed rather than looked up.
            VectorBasedListAdapter.TypeNameListElement v1 = new VectorBasedListAdapter.TypeNameListElement((short) -1, "Favorite Stations");
            _listAdapter.addElement(v1);
        }



        // The list is built in code and becomes the whole screen content; no layout file is
        // inflated.
        ListView wayListView = new ListView(this);
        wayListView.setAdapter(_listAdapter);
        
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ListItemClickBody((ListView)parent, view, position, id);
            }
        };

        wayListView.setOnItemClickListener(clickListener);
      

        setContentView(wayListView);     
    }

    /**
     * Reads the tapped row's code back from the adapter. The cast holds because setupView only
     * adds TypeNameListElement rows.
     */
    private void ListItemClickBody(ListView parent, View view, int position, long id) {
        Object obj = parent.getAdapter().getItem(position);
        if (obj != null) {            
        	VectorBasedListAdapter.ListElement el = (VectorBasedListAdapter.ListElement)obj;
            int type = ((VectorBasedListAdapter.TypeNameListElement)el).getType();
            selectAction(type);          
       }
    }    
   
    private void selectAction(int type) {
    
    	// Every code added in setupView has its own case, so default is reached only for codes not
    	// in the list. Such a code would open AddMapActivity with the code as a string, for
    	// example "5".
    	switch (type) {
    		case -1:
    		{
    			selectFAV();
    		}
    		break;
    		
    		case 0:
    		{
    			selectUSA();
    		}
    		break;
    		
    		case 2:
    		{
    			selectCountry(2);
    		}
    		break;
        case 7:
            {
                     selectCountry(7);
            }
            break;

        case 26:
            {
                     selectCountry(26);
            }
            break;
        
        case 4:
            {
                     selectCountry(4);
            }
            break;
        
        case 3:
            {
                     selectCountry(3);
            }
            break;
        
        case 23:
            {
            	
            	// With SUPPORT_DEU false, tapping code 23 would do nothing.
            	if (SUPPORT_DEU) 
            		selectCountry(23);
                     
            }
            break;
        
        case 1:
            {
            	// Code 1 is guarded by SUPPORT_USA, and selectCanada checks the same flag again.
            	if (SUPPORT_USA)
            		selectCanada();
            }
            break;
    		
    		default:
            {
                    Intent startAddMapActivity = new Intent(this, AddMapActivity.class);
                    startAddMapActivity.putExtra("country", type + "");
                    startActivity(startAddMapActivity);             
            }
            break;
    	
    	}
    	
    }


    /**
     * Opens TidesAndCurrentsActivity with country "1", or returns without doing anything when
     * SUPPORT_USA is false.
     */
    private void selectCanada() {
    	if (!SUPPORT_USA)
    		return;
    	
        Intent tidesandcurrentsactivity = new Intent(this, TidesAndCurrentsActivity.class);
        tidesandcurrentsactivity.putExtra("country", "1");
        startActivity(tidesandcurrentsactivity);
    }
  
   
    /**
     * Same screen as selectCanada, with country "0".
     */
    private void selectUSA() {
        Intent tidesandcurrentsactivity = new Intent(this, TidesAndCurrentsActivity.class);
        tidesandcurrentsactivity.putExtra("country", "0");
        startActivity(tidesandcurrentsactivity);
    }
    
    /**
     * Hands the region code to TidesAndCurrentsActivity's static helper, with this activity as the
     * context.
     */
    private void selectCountry(int type) {
    	TidesAndCurrentsActivity.tidePredictionAction(this, type);
    }
    
    private void selectFAV() {
    	TidesAndCurrentsActivity.favoriteStationsAction(this);
    }
    

    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// add home button
		addHomeButtonToMenu(menu);
		// Returning true lets the menu be shown.
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Item id 9999 goes to the home screen through goToHomeScreen.
		case 9999:
			return goToHomeScreen(this);
		case android.R.id.home:
			return actionBarButtonClick();
		}
		// Other items are not handled here.
		return false;
	}

	protected boolean actionBarButtonClick()
	{
		return defaultBackButtonAction();
	}

}
