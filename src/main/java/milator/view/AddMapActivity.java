/*
 * Activity that offers three ways to get charts for one country and launches the matching screen.
 * onCreate reads and validates the country code from the starting intent, and closes the activity
 * with a toast if the code is unusable. setupView then builds a single ListView whose elements
 * carry a type constant. A click sends that type through selectAction to the catalog, search or
 * visual-selection screen, each given the stored country code.
 */
package milator.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import milator.mbglintf.HelloActivity;
import milator.storage.BaseMap;
import milator.storage.RestUrls;

public class AddMapActivity extends ActivityWithBuiltInDialogs {
    /**
     * Compile-time switch; when true, the visual selection entry is placed first in the menu.
     */
    private static final boolean  SUPPORT_VISUAL_DOWNLOAD = true;

    /**
     * Type tags stored in each list element and matched in selectAction. The order of the list is
     * set by setupView, not by these values.
     */
    private static final short FEATURED_MAPS = 0;
    private static final short SEARCH_MAPS = 1;
    private static final short VISUAL_SELECT = 2;

    private int            _countryCode;
    private VectorBasedListAdapter _listAdapter;

     // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean issueError = false;
        // Every failure here lands in the catch. Missing extras throw a NullPointerException when
        // dereferenced, a null or non-numeric string makes parseInt throw NumberFormatException,
        // and a code that RestUrls rejects is turned into an exception on purpose.
        try {
            Intent intentThatStartedThis = getIntent();
            Bundle bundle = intentThatStartedThis.getExtras();
            String  countryCode = bundle.getString("country");
            int iCountryCode = Integer.parseInt(countryCode);
            if (!RestUrls.isValidCountryCode(iCountryCode)) {
                throw new IllegalStateException("Invalid country code");
            }
            _countryCode = iCountryCode;
        }
        catch(Exception e) {
            issueError = true;
        }

        // Returning right after finish keeps setupView from building a menu around a country code
        // that was never set.
        if (issueError) {
            issueErrorAndFinish();
            return;
        }

        setupView(_countryCode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void issueErrorAndFinish()
    {
        String errorStr = "Illegal country code use for starting the activity : AddMapActivity.";
        Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();
        finish();
    }

    private void setScreenTitle()
    {
        String country = (_countryCode != -1)?
            RestUrls.getInstance().getCountryName(_countryCode) : "";
        String title = "Download Marine Charts for " + country + "!!";
        setTitle(title);
    }

    private void setupView(int countryCode)
    {
        setScreenTitle();

        _listAdapter = new VectorBasedListAdapter(this);
        VectorBasedListAdapter.TypeNameListElement e = null;
        if (SUPPORT_VISUAL_DOWNLOAD) {
            e = new VectorBasedListAdapter.TypeNameListElement(VISUAL_SELECT, "Visual Download/Select Area");
            _listAdapter.addElement(e);
        }
        e = new VectorBasedListAdapter.TypeNameListElement(FEATURED_MAPS, "Chart Catalog");
        _listAdapter.addElement(e);
        e = new VectorBasedListAdapter.TypeNameListElement(SEARCH_MAPS, "Search Charts");
        _listAdapter.addElement(e);

        ListView listView = new ListView(this);
        listView.setAdapter(_listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?>parent, View v, int position,
                                        long id)
                {
                    ListItemClickBody((ListView)parent, v, position, id);
                }
        });

        setContentView(listView);
    }

    private void ListItemClickBody(ListView parent, View v, int position, long id)
    {
        // Items are looked up by position through the view's own adapter. The cast relies on every
        // element being a TypeNameListElement, which is all setupView adds.
        ListAdapter la = parent.getAdapter();
        Object o = la.getItem(position);
        if (o != null) {
            VectorBasedListAdapter.TypeNameListElement tnle = (VectorBasedListAdapter.TypeNameListElement)o;
            int action = tnle.getType();
            selectAction(action);
        }
    }

    private void selectAction(int action)
    {
        // Types without a case fall through the switch and do nothing.
        switch(action) {
            case FEATURED_MAPS:
                featuredMapsAction();
                break;
            case SEARCH_MAPS:
                searchMapsAction();
                break;
            case VISUAL_SELECT:
                visualSelectAction();
        }
    }

    private void featuredMapsAction()
    {
        // The catalog opens at this fixed parent key, and RncScreenLoaderUtil chooses which
        // activity to start for it.
        final String parentKey =  "top.top";
        final int countryCode = _countryCode;

        RncScreenLoaderUtil.startCorrectActivity(this, countryCode, parentKey);
    }

    private void searchMapsAction()
    {
        Intent intent = new Intent(this, SearchMapActivity.class);
        // The code is passed as a string, the same form in which this activity reads its own
        // country extra.
        intent.putExtra("country", "" + _countryCode);
        startActivity(intent);
    }

    private void visualSelectAction()
    {
        Intent intent = new Intent(this, HelloActivity.class);
        String mode = "mm";
        intent.putExtra("mode", mode);
        // The key and the display name both come from BaseMap for the stored country, with 0 as
        // the second key argument. The mode and sl values are passed through unchanged.
        String mapkey = BaseMap.getMapKey(_countryCode, 0);
        String name = BaseMap.getViewName(_countryCode);
        intent.putExtra("key", mapkey);
        intent.putExtra("name", name);
        intent.putExtra("sl", "sa");
        startActivity(intent);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        addHomeButtonToMenu(menu);
        return true;
    }

    //needed for the GoToHome
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home menu item goes to the home screen, and the action bar's home button runs the
        // default back action. Any other item returns false, so it is left unhandled.
        switch(item.getItemId()) {
                case HOME_MENU_ID: return goToHomeScreen(this);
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
