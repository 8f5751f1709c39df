/*
 * Builds a panel that lists search results, with buttons to download every result's chart or view
 * the results on a map, and reports user actions through NearbyQuadClickListener. buildView stores
 * the results vector and fills the adapter in the same order, so a tapped row's position indexes
 * that vector directly. Every action goes through emitCallBack, which turns results into key/name
 * pairs with MapDownloadUtil before handing them to the listener; viewing on a map passes the raw
 * vector instead.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.SearchResult;

public class NearbyQuadsViewBuilder 
{
    public interface NearbyQuadClickListener 
    {
        public void viewResultsOnMap(Vector matchingQuadsV);
        public void downloadSelectedChartsClicked(Vector selectedKeyNameV);
        public void downloadAllChartsClicked(Vector allKeyNameV);
    }
    
    /**
     * These internal codes choose which listener method emitCallBack calls.
     */
    private static final int DOWNLOAD_ALL_CB = 0;
    private static final int VIEW_ON_MAP_CB = 1;
    private static final int RESULT_CLICKED_CB = 2;
    

    private View _mainPanel;
    private ListView _listView;
    private SearchMapActivity.SearchResultsListAdapter _listAdapter;
    private Button _viewOnMapButton;
    
    private NearbyQuadClickListener _listener;
    
    /**
     * Holds the last vector given to buildView; list row positions index it, and the callbacks
     * read it.
     */
    private Vector _currSearchResultsV;
    
    /**
     * The view is inflated at construction, so getView can be used right away. The listener may be
     * null, in which case user actions are ignored.
     */
    public NearbyQuadsViewBuilder(Context context, NearbyQuadClickListener listener)
    {
        this._listener = listener;
        setupView(context);
    }

    public View getView() 
    {
        return _mainPanel;
    }

    private void setupView(Context context)
    {
        LayoutInflater inflater;
        View panelView;
        
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        panelView = inflater.inflate(R.layout.nearby_quad_listview, null);
        _mainPanel = panelView;

        _listView = (ListView)panelView.findViewById(R.id.list);
        _listAdapter = new SearchMapActivity.SearchResultsListAdapter(context);
        _listView.setAdapter(_listAdapter);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView parent, View view, int position, long id) 
            {
                ListItemClickBody((ListView)parent, view, position, id);
            }
        });
        
        Button downloadAllButton = (Button)(panelView.findViewById(R.id.downloadall));
        downloadAllButton.setOnClickListener(_downloadAllListener);
        
        _viewOnMapButton = (Button)(panelView.findViewById(R.id.viewonmap));
        _viewOnMapButton.setOnClickListener(_viewOnMapListener);
    }

    /**
     * Tapping one result requests a download of just that chart through
     * downloadSelectedChartsClicked.
     */
    private void ListItemClickBody(ListView lv, View v, int position, long itemId)
    {
        SearchResult sr = (SearchResult)_currSearchResultsV.elementAt(position);
        emitCallBack(RESULT_CLICKED_CB, sr);
    }
    
    /**
     * A null vector leaves the adapter contents unchanged. Otherwise the adapter is cleared and
     * refilled in vector order, one row per result, and then notified. The view-on-map button is
     * made visible in both cases.
     */
    public void buildView(Vector results) 
    {
        Enumeration resultsE;
        SearchResult result;
        SearchMapActivity.SearchResultsListFieldObject flo;

        this._currSearchResultsV = results;
        
        if(results != null)
        {
            _listAdapter.removeAllElements();
            resultsE = results.elements();
            while(resultsE.hasMoreElements())
            {
                result = (SearchResult)resultsE.nextElement();
                flo = new SearchMapActivity.SearchResultsListFieldObject(result);
                _listAdapter.addElement(flo);
            }
            _listAdapter.notifyDataSetChanged();
        }
        _viewOnMapButton.setVisibility(View.VISIBLE);
    }

    private void emitCallBack(int cbCode, SearchResult result)
    {
        Vector v;

        if(_listener != null)
        {
            if(cbCode == DOWNLOAD_ALL_CB)
            {
                v = MapDownloadUtil.SearchResultsVToKeyNamePairV(_currSearchResultsV, true);
                _listener.downloadAllChartsClicked(v);
            }
            else if(cbCode == VIEW_ON_MAP_CB)
            {
                _listener.viewResultsOnMap(_currSearchResultsV);
            }
            else if(cbCode == RESULT_CLICKED_CB)
            {
                // The single result is wrapped in a one-element vector so it can go through the
                // same conversion as download-all.
                v = new Vector();
                v.addElement(result);
                v = MapDownloadUtil.SearchResultsVToKeyNamePairV(v, true);
                _listener.downloadSelectedChartsClicked(v);
            }
        }
    }
    
    //////////////Listeners
    private android.view.View.OnClickListener _downloadAllListener = new android.view.View.OnClickListener()
    {
        public void onClick(View view)
        {
            emitCallBack(DOWNLOAD_ALL_CB, null);
        }        
    };

    /**
     * Viewing on a map does nothing until buildView has supplied results.
     */
    private android.view.View.OnClickListener _viewOnMapListener = new android.view.View.OnClickListener()
    {
        public void onClick(View view)
        {
            if(_currSearchResultsV != null)
            {
                emitCallBack(VIEW_ON_MAP_CB, null);
            }
        }        
    };
}
