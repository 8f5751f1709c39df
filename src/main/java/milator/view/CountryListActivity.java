/*
 * Lists the regions that AppType reports as supported, each labelled with its name from RestUrls.
 * When one is tapped, the activity starts AddMapActivity with the region id. The list is built in
 * code as a bare ListView with no layout file. The options menu handles the action-bar home button
 * and the item with id 9999, which goes to the home screen.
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

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.util.IntVector;

public class CountryListActivity extends ActivityWithBuiltInDialogs
{
    private static final boolean    SUPPORT_GERMANY = true;
    private static final boolean    SUPPORT_CANADA = true;
    private static final boolean    SUPPORT_CARIBBEAN = true;
    private static final boolean    SUPPORT_SOUTHAFRICA = true;
	private             VectorBasedListAdapter _listAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    setupView();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

	private void setScreenTitle()
	{
        setTitle("Select Region!!");
	}
	private void setupView()
	{
		this.setScreenTitle();

        _listAdapter = new VectorBasedListAdapter(this);

        RestUrls restUrls = RestUrls.getInstance();

        IntVector countryVector = AppType.getSupportedCountries();

        int numCountries = countryVector.size();

        for(int i=0; i<numCountries; i++)
        {
            // The list element takes a short type, so each id is narrowed here and read back as an
            // int when it is clicked.
            short countryType = (short)(int)countryVector.elementAt(i);

            VectorBasedListAdapter.TypeNameListElement entry = new VectorBasedListAdapter.TypeNameListElement( countryType,
                    restUrls.getCountryName(countryType));
            // Rows keep the order that getSupportedCountries returns.
            _listAdapter.addElement(entry);
        }

        ListView lv = new ListView( this);

        lv.setAdapter( _listAdapter);

        lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick( AdapterView parent, View v, int position, long id)
            {
                ListItemClickBody( (ListView)parent, v, position, id);
            }
        });
		setContentView( lv);
	}

    private void ListItemClickBody( ListView parent,
			View v, int position, long id) 
	{
		// The row's TypeNameListElement is read back from the adapter so that its region type can
		// be recovered.
		Object selectedObject = parent.getAdapter().getItem(position);
		
		if(selectedObject != null)
		{
            int region = ((VectorBasedListAdapter.TypeNameListElement)selectedObject).getType();
            selectAction(region);
		}
    }

    private void selectAction(int regionId)
	{
        Intent actIntent = new Intent(this, AddMapActivity.class);
        // The id travels as a decimal string under "country", so region 5 is sent as "5".
        actIntent.putExtra("country", ""+regionId);

        startActivity(actIntent);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	addHomeButtonToMenu(menu);

        return true;
    }

    /**
     * Ids not matched below return false.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = false;

        switch(item.getItemId())
        {
            case android.R.id.home:
                // The action-bar home button goes back rather than to the home screen.
                retVal = actionBarButtonClick();
                break;

            // go to home screen menu item
            case 9999:
                retVal = goToHomeScreen(this);
                break;
        }

        return retVal;
    }

    /**
     * Falls back to the inherited back action.
     */
    protected boolean actionBarButtonClick()
    {
        // default behavior is to go to previous activity ...
        return defaultBackButtonAction();
    }


}
