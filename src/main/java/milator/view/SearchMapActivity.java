/*
 * Lets the user search marine charts for one country by text and an optional state, lists the
 * matches, and downloads a chart when its row is tapped. onCreate checks the country passed by the
 * launching intent and builds the view. The search button runs handleSearch, which starts a
 * CancellableSearcher on a new thread behind a cancellable progress dialog with id 0. The searcher
 * reports back through searchFinished, which moves to the UI thread and either shows info dialog 1
 * or refills the list adapter. Pausing or saving state cancels a running search, and the options
 * menu reorders the list by name or scale.
 */
package milator.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.CancellableSearcher;
import milator.network.SearchQueryListener;
import milator.network.SearchResult;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.UnitUtil;

public class SearchMapActivity extends MapdownloadActivityBase implements SearchQueryListener 
{
    private Spinner _stateNameField;
    private EditText _inputTextBox;
    private LayoutInflater _inflater;
    /**
     * Set from the launching intent, then used for the title, the state spinner and every search
     * request.
     */
    private int _countryCode;    
    
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check for valid call
        try {
            // Any failure here lands in the catch: no extras (a null Bundle), a missing or
            // non-numeric "country" string, or a code RestUrls rejects. The catch shows a toast
            // and finishes without building the view.
            Bundle b = getIntent().getExtras();
            String countryStr = b.getString("country");
            int c = Integer.parseInt(countryStr);
            _countryCode = c;
            if (!RestUrls.isValidCountryCode(c)) {
                throw new IllegalStateException("Invalid country code");
            }
        } catch (Exception ex) {
            // issue a warning and finish the activity.
            issueErrorAndFinish();
            return;            
        }
        // The inflater is used only by setupView, so it is fetched only after the country code has
        // passed the check.
        _inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        setupView(_countryCode);
    }

    /**
     * Only forwards to the base class; the view is not rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }
        
    private void issueErrorAndFinish() {
        Toast.makeText(this, "Illegal country code use for starting the activity.", Toast.LENGTH_LONG).show();
        this.finish();
    }

    /**
     * Cancels the running search, if any, and drops the reference so the next search gets a fresh
     * CancellableSearcher. With no search running it does nothing.
     */
    private void cancelBackgroundThreads()
    {
        if (_searcher != null) {
            _searcher.cancel();
            _searcher = null;
        }        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The search is cancelled here as well as in onPause.
        cancelBackgroundThreads();
        super.onSaveInstanceState(outState);
    }

    protected void onPause() {
        cancelBackgroundThreads();
        super.onPause();
    }
   
    protected void onResume() {
       super.onResume();
    }
   
    private void setScreenTitle()
    {
        // Uses an empty name when the code is -1.
        String countryName = _countryCode!=-1?RestUrls.getInstance().getCountryName(_countryCode):"";
        setTitle("Search Marine Charts for " + countryName + ".");        
    }
  
    private void setupView(int countryCode)
    {  
        setScreenTitle();
       
        // Inflated without a parent; the whole tree becomes the content view at the end of this
        // method.
        View view = _inflater.inflate(R.layout.search_maps_view, null);
        
        _inputTextBox = (EditText) view.findViewById(R.id.searchstring);
        
        _stateNameField = (Spinner) view.findViewById(R.id.state);
        // handleSearch fetches this list again and indexes it by spinner position, so both calls
        // must return the states in the same order.
        String[] statesList = RestUrls.getInstance().getStates(countryCode);
        ArrayAdapter<String> statesAdapter = new ArrayAdapter<String>(this, 
                                                                      android.R.layout.simple_spinner_item, 
                                                                      statesList);
        statesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _stateNameField.setAdapter(statesAdapter);
         
        Button searchMapButton = (Button) view.findViewById(R.id.search);
        searchMapButton.setOnClickListener(_searchButtonClickListener);
        
        ListView lv1 = (ListView) view.findViewById(R.id.list);
        // The ListView shows the 'empty' view while the adapter has no rows, for example before
        // the first search.
        lv1.setEmptyView(view.findViewById(R.id.empty));
        _listAdapter = new SearchResultsListAdapter(this);
        lv1.setAdapter(_listAdapter);
        // Row taps go to ListItemClickBody, which downloads the tapped chart.
        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                 public void onItemClick(AdapterView parent, View v, int index, long id) {
                     SearchMapActivity.this.ListItemClickBody((ListView)parent, v, index, id);
                 }
             });        
        setContentView(view);
    }
   
    /**
     * Shared click handler for the search button.
     */
    private View.OnClickListener _searchButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            handleSearch();
        }
    };
   
    private void hideVirtualKeyBoard()
    {
        // Errors from the input service or a missing window token are ignored, because hiding the
        // keyboard only affects display.
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_inputTextBox.getWindowToken(), 0);      
        }catch(Exception ex)
        {
            // just in case -
        }
    }
    
    private void handleSearch() {
        String inputString = _inputTextBox.getText().toString();
        boolean missingInput = false;
        // Whitespace-only text counts as missing; for example "   " trims to "".
        if (inputString == null || (inputString.trim()).equals("")) {
            missingInput = true;
        }
        if (missingInput) {
            // issue alert dialog and return
            prepareInfoDialog("Invalid search text", "Please enter a valid map or feature name to search.", null);
            showDialog(1);
            return;
        }
        
        // is it a state name?        
        int iSel = _stateNameField.getSelectedItemPosition();
        // Only positions 1 through length-1 yield a state name. Position 0, or -1 when nothing is
        // selected, leaves stateName empty, so the search is not limited to a state.
        String[] statesList = RestUrls.getInstance().getStates(_countryCode);
        String stateName = "";
        if (iSel > 0 && iSel < statesList.length) {
            stateName = statesList[iSel];
        }
        // The trimmed text goes both to the searcher and into the progress message.
        inputString = inputString.trim();
        hideVirtualKeyBoard();
        // The activity is its own listener. The searcher is kept in _searcher so that the progress
        // dialog, onPause and onSaveInstanceState can cancel it.
        _searcher = new CancellableSearcher(this, inputString, stateName, _countryCode, this);
        prepareCancellableDialog("Searching", "Searching " + inputString + ".....", _searcher);
        showDialog(0);
        // The query runs on a plain background thread, and its outcome returns through
        // searchFinished.
        Thread t = new Thread(_searcher);
        t.start();
    }

    public void searchFinished(final boolean err, 
                               final String errMsg, final Vector searchResultsV) {
        // Called on the search thread, so the dialog and list work is posted to the UI thread.
        runOnUiThread(new Runnable() {
                public void run() {
                    PostSearch(err, errMsg, searchResultsV);
                }
            });
    }
    
    public void PostSearch(boolean err, String errMsg, Vector searchResults)
    {
        try {
            // dismissDialog throws if dialog 0 was never shown, so that error is ignored.
            dismissDialog(0);
        } catch (Exception e) {} // just in case its not valid
        if (err) {
            prepareInfoDialog("Search error", "Search error: " + errMsg, null);
            showDialog(1);
        } else if (searchResults != null) {
            buildSearchResultsView(searchResults);
        }
    }

    private void buildSearchResultsView(Vector searchResults)
    {
        // remove existing elements.
        _listAdapter.removeAllElements();
        // Each SearchResult is wrapped so the adapter can read its name, key, scale and display
        // lines.
        Enumeration e = searchResults.elements();
        while(e.hasMoreElements()) {            
            SearchResult sr = (SearchResult)e.nextElement();
            SearchResultsListFieldObject srfo = new SearchResultsListFieldObject(sr);
            _listAdapter.addElement(srfo);
        }
        _listAdapter.notifyDataSetChanged();
        // The caller's Vector is emptied after copying, but the wrappers still reference the same
        // SearchResult objects.
        searchResults.removeAllElements();
    }
    
    private SearchResultsListAdapter _listAdapter;
   
    /**
     * Each row shows three text fields taken from a SearchResultsListFieldObject. The orderByName
     * and orderByScale calls from the menu are inherited from the base adapter.
     */
    public static class SearchResultsListAdapter extends AbstractRncListWithScaleAdapter {
        public SearchResultsListAdapter(Context context) {
            super(context);
        }            
        public View getView(int position, View convertView, ViewGroup parent) 
        {    
            Object obj = getItem(position);
            String tl,tr,bl;
            tl = tr = bl = "";
            // A null item yields a row with three empty strings.
            if (obj != null) {
                SearchResultsListFieldObject rlfo = (SearchResultsListFieldObject)obj;
                tl = rlfo.getTopLeft();
                tr = rlfo.getTopRight();
                bl = rlfo.getBottomLeft();
            }        
    
            // The row view is whatever the base helper returns for the recycled view and the three
            // strings.
            convertView = getViewWithBothLinesFilled(convertView,parent,tl,tr,bl);                    
            return convertView;
        }        
    }   
    
    /**
     * Wraps one SearchResult for the list. getName, getViewName and getTopLeft all give the view
     * name, and getTopRight gives the state.
     */
    public static class SearchResultsListFieldObject extends AbstractRncListWithScaleAdapter.AbstractRncListFieldWithScaleObject {
        SearchResult _sr;
        public SearchResultsListFieldObject(SearchResult sr) {
            _sr = sr;
        }
        public String getName() {
            return _sr.getViewName();
        }
        public String getViewName() {
            return _sr.getViewName();
        }
        /**
         * The key passed to downloadMap is the first key of the result.
         */
        public String getKey() {
            return getMapKey();
        }
        /**
         * Returns null when the result has no key Vector. An empty Vector makes elementAt(0) throw
         * ArrayIndexOutOfBoundsException.
         */
        public String getMapKey() {
            // A search result holds its charts as (key, dsn) Pairs; the first one is downloaded.
            return (_sr.getMapKeys() == null) ? null : (String) ((milator.util.Pair) _sr.getMapKeys().elementAt(0)).first;
        }
        public float getScale()
        {
            return _sr.getScale();
        }
        public String getTopLeft()
        {
            return _sr.getViewName();
        }
        public String getTopRight()
        {
            return _sr.getState();
        }
        public String getBottomLeft()
        {
            // Builds "<scale>[, <distance><units>] <feature1>, <feature2>". The distance part
            // appears only when it is not NaN and is converted to the user's unit preference from
            // TrackStorePreferences.
            Enumeration e = _sr.getFeatureList();
            StringBuffer sb = new StringBuffer();
            sb.append(UnitUtil.ScaleAsString(_sr.getScale()));
            float distanceInMeters = _sr.getDistance();
            if (!Float.isNaN(distanceInMeters)) {
                TrackStorePreferences tsPrefs = TrackStorePreferences.getInstance();
                String convertedDistanceStr = tsPrefs.getDistance(distanceInMeters) + tsPrefs.getDistanceUnits();
                sb.append(", ");
                sb.append(convertedDistanceStr); 
            }
            sb.append(" ");
            // first really means "something already printed", so a comma goes before every feature
            // except the first.
            boolean first = false;
            int nistToPrint = 2;
            int nPrinted = 0;
            // Stops after two features; for example features A, B, C give "A, B". With no features
            // the text ends in a trailing space.
            while(e.hasMoreElements()) {
                if (first) {
                    sb.append(", ");
                }
                if (!first) {
                    first = true;
                }
                sb.append((String)e.nextElement());
                nPrinted++;
                if (nPrinted>=nistToPrint) {
                    break;
                }
            }
            return sb.toString();
        }
        /**
         * The bottom-right field is always empty for search results.
         */
        public String getBottomRight()
        {
            return "";
        }
    }
   
    private void ListItemClickBody(ListView parent, View v, int index, long id)
    {
        // item clicked - and it is non-null?
        Object item = parent.getAdapter().getItem(index);
        // The item is read from the ListView's own adapter. Its key can be null when the result
        // had no keys, and downloadMap receives it as is.
        if (item != null) {
            SearchResultsListFieldObject srObj = (SearchResultsListFieldObject) item;
            String mapKey = srObj.getKey();
            String name = srObj.getName();
            downloadMap(mapKey, name);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class adds the home entry, and the two ordering items use ids 0 and 1.
        addHomeButtonToMenu(menu);
        menu.add(0, ORDER_BY_NAME_ID, 0, ORDER_BY_NAME);
        menu.add(0, ORDER_BY_SCALE_ID, 0, ORDER_BY_SCALE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case HOME_MENU_ID: 
            return goToHomeScreen(this);

        case ORDER_BY_NAME_ID:
            // The adapter does the sorting.
            _listAdapter.orderByName();
            return true;
        case ORDER_BY_SCALE_ID:
            _listAdapter.orderByScale();
            return true;
            
        // The action-bar home arrow uses the default Back behaviour.
        case android.R.id.home:
            return actionBarButtonClick();
        }
        // Unhandled items return false so other handlers may process them.
        return false;
    }
    
    protected boolean actionBarButtonClick() {
        return defaultBackButtonAction();
    }
    
    private static final int ORDER_BY_NAME_ID = 0;
    private static final String ORDER_BY_NAME = "Order By Name";
    private static final int ORDER_BY_SCALE_ID = 1;
    private static final String ORDER_BY_SCALE = "Order By Scale";

    /**
     * Set by handleSearch and cleared only by cancelBackgroundThreads; it is not cleared when a
     * search finishes on its own.
     */
    private CancellableSearcher _searcher = null;
}
