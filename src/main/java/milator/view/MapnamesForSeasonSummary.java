/*
 * Lists maps and, when one is tapped, runs a resort summary analysis for it and shows the result.
 * A ViewAnimator holds the list as child 0 and, once created, a summary view built by
 * TrackSummaryViewBuilder. addNewView tags each child with its index so the result handler can
 * switch to it by tag, and Back returns to child 0. The analysis runs on its own thread behind a
 * cancellable progress dialog, and its callback is posted to the UI thread. _rsa holds the running
 * analyzer, so pausing cancels it and tells the user with a toast.
 */
package milator.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import milator.analyzer.ResortSummaryAnalysis;
import milator.analyzer.ResortSummaryAnalyzer;
import milator.analyzer.ResortSummaryListener;
import milator.storage.MapDb;
import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;
import milator.util.Pair;

/**
 * 
 * Quite similar to MapnameScreen except that delete/edit
 * operations are not allowed. Also, instead of opening the map,
 * a click shows the resort summary.
 *
 */
public class MapnamesForSeasonSummary extends ActivityWithBuiltInDialogs implements ResortSummaryListener, AdapterView.OnItemClickListener {
    /**
     * The adapter is in season-summary mode and is built once with type 0; this screen has no edit
     * mode.
     */
    MapnameListAdapter _mnla;
    private ViewAnimator _viewContainer;
    private LayoutInflater _inflater = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle("Select resort to view Season's Summary");

        // The container's children are switched by index; the list is always index 0 because it is
        // added first.
        _viewContainer = new ViewAnimator(this);
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _viewContainer.setLayoutParams(lp);
        
        setContentView(_viewContainer);
        
        buildTopLevelView();
    }
    
    /**
     * Fetches the inflater on first use and caches it.
     */
    private LayoutInflater getInflater() {
        if (_inflater == null) {
            _inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return _inflater;
    }
    
    private void buildTopLevelView() {
                   
        // The layout holds the list and a label that the list shows in place of rows when the
        // adapter is empty.
        FrameLayout fl = (FrameLayout)getInflater().inflate(R.layout.list_view_empty_in_frame, null);
        ListView lv = (ListView) fl.findViewById(R.id.list);
        
        View emptyLabel = fl.findViewById(R.id.empty);
        
        _mnla = new MapnameListAdapter(this, MapnameListAdapter.SEASONSUMMARY_MODE);
        _mnla.setType(0);
        _mnla.buildAdapter();
        lv.setAdapter(_mnla);
        lv.setOnItemClickListener(this);
    
        //Adds empty view
        lv.setEmptyView(emptyLabel);
        
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        addNewView(fl, layoutParams);
        // Shows the list, which addNewView tagged as 0.
        _viewContainer.setDisplayedChild(0);
        
        setTitle("Select resort to view Season's Summary");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    public void onItemClick(AdapterView parsadapter, final View v, int position, long i) 
    {
        // The Pair's first is the map key and its second the name; every tap passes false for
        // force-from-scratch.
        Object theObj = ((ListAdapter)parsadapter.getAdapter()).getItem(position);
        if (theObj != null) 
        {
            Pair mapDesc = (Pair)theObj;
            String mapKey = (String)mapDesc.first;
            String mapName = (String)mapDesc.second;
            resortSummaryActionBody(mapKey, mapName, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Back from the summary view returns to the resort list
        if (keyCode == KeyEvent.KEYCODE_BACK && _viewContainer.getDisplayedChild() != 0) {
            // Returning true consumes the key and keeps the activity open; on the list itself,
            // Back falls through to the normal handling.
            _viewContainer.setDisplayedChild(0);
            setTitle("Select resort to view Season's Summary");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private ResortSummaryAnalyzer _rsa = null;
    private String _titleForResortSummary = "";

    /**
     * Checks that the map is in storage, builds the analyzer for its key, and picks lifelong or
     * current-season mode from the preference. It then shows progress dialog 0 and starts the
     * analyzer thread. Any exception during setup is shown in an info dialog instead.
     * forceAnalysisCleanup is passed straight to setForceAnalysisFromScratch.
     */
    private void resortSummaryActionBody(String mapKey, String mapName, boolean forceAnalysisCleanup) {
        MapDb mapDb = MapDb.getInstance();
        if(mapDb.mapExists(mapKey) == false) {
            prepareInfoDialog("Error - Missing map", "You must have the map for " + mapName + " to view resort summary.", null);
            showDialog(1);
            return;
        }
        try {
	        String currentSeason = DateTimeUtil.getCurrentSeasonName();
	    
	        _rsa = new ResortSummaryAnalyzer(mapKey, (ResortSummaryListener)this);
	        _rsa.setForceAnalysisFromScratch(forceAnalysisCleanup);
	        
	        //TODO: Should _rsa be saved on configuration change?
	        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
	        boolean showLifeLongStats = prefs.getLifeLongSummary();
	        if (showLifeLongStats) {
	            // The title is set now but shown only once the result arrives. For a map named
	            // "Peak" the lifelong title is "Peak:Lifelong Summary"; otherwise it is "Peak ",
	            // the season name, then " Summary".
	            _titleForResortSummary = mapName + ":Lifelong Summary";
	            _rsa.setMode((short) 2, "");
	        }
	        else {
	            _titleForResortSummary = mapName + " " + currentSeason + " Summary"; 
	            _rsa.setMode((short) 0, "");            
	        }
	
	        // The analyzer is handed to the cancellable progress dialog along with its text.
	        prepareCancellableDialog("Preparing summary", "Generating track summary for " + mapName + ".....", _rsa);
	        showDialog(0);
	
	        (new Thread(_rsa)).start();
	    }
	    catch(Exception e) {
	        prepareInfoDialog("Error", "Error doing resort summary analysis: " + e.toString(), null);
	        showDialog(1);
	    }
	}

    /**
     * Runs on the analyzer's thread. _rsa is cleared before posting, so a pause after completion
     * no longer cancels it or shows the cancelled toast.
     */
    public void analyzedSummary(final ResortSummaryAnalysis analysis, final boolean err, final String errMsg) {
        _rsa = null;
        runOnUiThread(new Runnable() {
            public void run() {
                PostResortSummaryAnalysis(analysis, err, errMsg);
            }});
    }

    /**
     * Closes the progress dialog and ignores failure if it was already removed on pause. On
     * success the summary view is built or refreshed and displayed using the index in its tag; on
     * error, errMsg is shown.
     */
    public void PostResortSummaryAnalysis(ResortSummaryAnalysis ans, boolean err, String errMsg) {
        try {
            dismissDialog(0);
        }
        catch(Exception e) {
        }


        if(err == false) {
            View summaryView = getSummaryView(ans);
            // This is the tag set by addNewView; with the list at 0, the summary view added on the
            // first call gets 1.
            Integer index = (Integer)summaryView.getTag();
            if(index != null) {
               int ii = index.intValue();
               _viewContainer.setDisplayedChild(ii);
               setTitle(_titleForResortSummary);
                
           }
        }
        else {
            prepareInfoDialog("Error", errMsg, null);
            showDialog(1);
        }
    }    

    TrackSummaryViewBuilder _summaryViewBuilder = null;
    View _summaryView = null;

    /**
     * Creates the builder and adds its view to the container only on the first call. Later calls
     * reuse it and only load the new analysis and rebuild, so the container never gets a second
     * summary child.
     */
    View getSummaryView(ResortSummaryAnalysis ans) {
        if(_summaryViewBuilder == null) {
            _summaryViewBuilder = new TrackSummaryViewBuilder(this);
            _summaryView = _summaryViewBuilder.getView();
            addNewView(_summaryView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        _summaryViewBuilder.setResortSummaryAnalysis(ans);
        _summaryViewBuilder.buildView();
        return _summaryViewBuilder.getView();
    }

    /**
     * The tag is the child count before adding, which is the new child's index; adding to a
     * container with one child tags the view 1.
     */
    private void addNewView(View view, ViewGroup.LayoutParams layoutParams) {
        int index = _viewContainer.getChildCount();
        _viewContainer.addView(view, layoutParams);
        view.setTag(new Integer(index));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addHomeButtonToMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) 
        {
            case android.R.id.home:
                return actionBarButtonClick();
                
            case HOME_MENU_ID:
                return goToHomeScreen(this);
                
            default:
                return false;
        }
    }

    @Override
    protected boolean actionBarButtonClick()
    {
        return defaultBackButtonAction();
    }    

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	OnActivityPause();
    	super.onSaveInstanceState(outState);
    }
    
    /**
     * Shared by onPause and onSaveInstanceState. It cancels a running analysis and clears the
     * reference, so a second call does not show the toast again. It also removes all managed
     * dialogs so the progress dialog is not restored.
     */
    private void OnActivityPause() {
    	if(_rsa != null) {
            _rsa.cancel();
            _rsa = null;
            Toast.makeText(this, "Resort summary analysis was cancelled since activity was paused by sysytem.", Toast.LENGTH_LONG).show();
        }

        //Just in case they are not already dismissed
        removeAllManagedDialogs();
    }

    @Override
    protected void onPause() {
    	OnActivityPause();
    	super.onPause();
    }

    @Override
    protected void onResume() {
    	OnActivityResume();
    	super.onResume();
    }
    
    private void OnActivityResume() {
    	
    }    
}
