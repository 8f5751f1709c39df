/*
 * Runs one background chart search for a host activity and passes results that arrive without an
 * error to a listener. Each constructor first calls initCommon to reset every field, then fixes
 * the search kind: text search around a point, nearby-quad search around a point with a map key,
 * or visual search over a rectangle. execute builds the matching CancellableSearcher, shows
 * cancellable progress dialog 0 and starts the search on a new thread. searchFinished moves the
 * outcome to the UI thread, where PostSearch closes the dialog and either shows info dialog 1 or
 * calls the listener. OnActivityPause removes both dialogs and cancels the search.
 */
package milator.view;

import java.util.Vector;

import milator.network.CancellableSearcher;
import milator.network.SearchQueryListener;

public class SearchQuadUtil implements SearchQueryListener
{
    /**
     * The search kind chooses which CancellableSearcher constructor searchNearbyQuads uses and
     * whether an empty result produces a message.
     */
    private static int SEARCH_UNKNOWN = -1;
    private static int VISUAL_SEARCH = 0; 
    private static int TEXT_SEARCH = 1;
    private static int NEARBY_QUAD_SEARCH = 2;
    private int _searchType = SEARCH_UNKNOWN;
    
    private CancellableSearcher _searcher;
    
    String _mapKey;    
    String _fname;
    double _latitude, _longitude, _zoom;    
    ActivityWithBuiltInDialogs _activity;
    private float _tllon, _tllat, _brlon, _brlat;
    private boolean _visualSearchMode;
    private SearchQuadUtilListener _listener;
    
    /**
     * Text search: sets position, zoom and search text, while the map key stays "".
     */
    public SearchQuadUtil(double latitude,double longitude,
            double zoom, String fname, 
            ActivityWithBuiltInDialogs activity, 
            SearchQuadUtilListener listener)
    {
        initCommon();
        _latitude = latitude;
        _longitude = longitude;
        _zoom = zoom;
        _fname = fname;
        _activity = activity;
        _listener = listener; 
        _searchType = TEXT_SEARCH;
    }    
   
    /**
     * Nearby-quad search: sets position and a map key, while zoom stays NaN and the text stays "".
     */
    public SearchQuadUtil(double latitude,double longitude,  
            ActivityWithBuiltInDialogs activity, 
            String mapKey,
            SearchQuadUtilListener listener)
    {
        initCommon();
        _latitude = latitude;
        _longitude = longitude;
        _activity = activity;
        _mapKey = mapKey;
        _listener = listener; 
        _searchType = NEARBY_QUAD_SEARCH;
    }    

    /**
     * Visual search over a rectangle given by top-left and bottom-right longitude/latitude. The
     * point fields stay NaN.
     */
    public SearchQuadUtil(float tllon, float tllat, float brlon, float brlat, 
            ActivityWithBuiltInDialogs activity, SearchQuadUtilListener listener)
    {
        initCommon();
        _activity = activity;
        _listener = listener;
        _tllon = tllon;
        _tllat = tllat;
        _brlon = brlon;
        _brlat = brlat;
        _visualSearchMode = true;
        _searchType = VISUAL_SEARCH;
    }    
    
    /**
     * Resets each field to NaN, "", false or null, so a constructor sets only what its search kind
     * uses. It must run before the constructor's assignments because it also clears _activity,
     * _listener and _searchType.
     */
    private void initCommon()
    {
        _latitude = Double.NaN;
        _longitude = Double.NaN;
        _zoom = Double.NaN;
        _activity = null;
        _mapKey = "";
        _fname = "";
        _listener = null;

        _tllon = Float.NaN;
        _tllat = Float.NaN;
        _brlon = Float.NaN;
        _brlat = Float.NaN;
        _visualSearchMode = false;        
        _searchType = SEARCH_UNKNOWN;        
    }
    
    public void searchFinished(final boolean err, 
            final String errMsg, final Vector searchResultsV) {
        // Called on the search thread; PostSearch is posted to the activity's UI thread.
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                PostSearch(err, errMsg, searchResultsV);
            }
        });        
    }

    private void searchNearbyQuads() {
        if (_searchType == VISUAL_SEARCH) {
            _searcher = new CancellableSearcher(this, _tllon, _tllat, _brlon, _brlat, _activity);
        } else if (_searchType == NEARBY_QUAD_SEARCH){
            _searcher = new CancellableSearcher(this, _latitude, _longitude, _mapKey, _activity);
        } else if (_searchType == TEXT_SEARCH) {
            _searcher = new CancellableSearcher(this, _latitude, _longitude, _zoom, _fname, _activity);
        }
        try {
            // Dialog errors are ignored so the search still starts.
            _activity.prepareCancellableDialog("Search Nearby", "Searching for Nearby Quads.....", _searcher);
            _activity.showDialog(0);
        } catch (Exception ex) {
        }
        // real search is done in this thread.        
        Thread t = new Thread(_searcher);
        t.start();        
    }
    
    public void execute()
    {
        searchNearbyQuads();
    }
    
    // executed in UI thread as well.
    public void PostSearch(boolean err, String errMsg, Vector searchResults)
    {
        try {
            _activity.dismissDialog(0);
        } catch (Exception e) {} // just in case its not valid
        if (err) {
            String pmsg = "Search error: " + errMsg;
            _activity.prepareInfoDialog("Search Error.", pmsg, null);
            _activity.showDialog(1);
        } else {
            if (_searchType == TEXT_SEARCH) {
                // Only a text search tells the user that nothing was found. The other kinds pass
                // an empty Vector to the listener and do nothing on null.
                if (searchResults == null || searchResults.size() == 0) {
                    _activity.prepareInfoDialog("No charts found", 
                    "No charts were found for this query. Please use different text query.", null);
                    _activity.showDialog(1);
                    return;
                }
            }
            if (searchResults != null) {
                emitCallBack(searchResults);
            }
        }
    }

    public void OnActivityPause()
    {      
        try {
            // Each step has its own try, so a failure in one still lets the remaining dialog be
            // removed and the search be cancelled.
            _activity.removeManagedDialog(1);
        } catch(Exception e) {}
        try {
            _activity.removeManagedDialog(0);
        } catch(Exception e) {}        
        try {
            if (_searcher != null) {
                _searcher.cancel();
                _searcher = null;
            }
        } catch (Exception e) {} // just in case.            
    }
    
    private void emitCallBack(Vector searchResults)
    {
        if (_listener != null) {
            // The listener receives the searcher's own Vector.
            _listener.onSuccesfulSearch(searchResults);
        }
    }
    
    public interface SearchQuadUtilListener {
        public void onSuccesfulSearch(Vector searchResults);
    }
}
