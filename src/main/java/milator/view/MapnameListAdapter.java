/*
 * Feeds a list view with Pair items (key, display text) read from MapDb. The mode passed to the
 * constructor decides which population buildAdapter runs. Map mode lists downloaded maps sorted by
 * name and then appends an "Add Maps+" row. Track and season-summary modes list track directories
 * in enumeration order. setType picks plain rows or multiple-choice rows in getView.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import milator.storage.MapDb;
import milator.util.Pair;

public class MapnameListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private int _type;
    /**
     * A value of 2 gives multiple-choice rows; any other value gives plain text rows.
     */
    public void setType(int type) { _type = type; }
    /**
     * Values accepted by the constructor's mode argument.
     */
    public static int MAPVIEW_MODE = 0;
    public static int TRACKVIEW_MODE = 1;
    public static int SEASONSUMMARY_MODE = 2; 
    /**
     * Used as both key and name of the last map-mode row, so a caller can tell that row apart from
     * real maps.
     */
    public static final String ADD_MAPS_STRING = "Add Maps+";
    /**
     * Holds Pair items; in map mode the last element is the add-maps pair.
     */
    private Vector _mapNamesV;
    private int _mode;
    public MapnameListAdapter(Context context, int mode) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        _mapNamesV = new Vector();
        _mode = mode;
        _type = 0;
    }
    
    public void buildAdapter() {
    	if (_mode == MAPVIEW_MODE) {
    		populateListForMapView();
    	}
    	else if (_mode == TRACKVIEW_MODE) {
    		populateListForTrackView();
    	}
    	else if (_mode == SEASONSUMMARY_MODE) {
    		populateListForSeasonSummaryView();
    	}
    }
    
    private void populateListForMapView() {
        MapDb mdb = MapDb.getInstance();
        // The trailing add-maps row is left out of the count. Example: 3 maps stored and 4
        // elements gives a count of 3, so nothing is rebuilt; once a fourth map is stored, 4 ≠ 3
        // and the list is rebuilt.
        int currentNumMapsInAdapter = (_mapNamesV.size() > 0) ? (_mapNamesV.size() - 1) : 0;
        int actualNumMapsStored = mdb.numDownloadedMaps();
        boolean syncNeeded = true;
        // A rebuild is skipped only when the list is non-empty and its map count, not counting
        // the add-maps row, matches the stored count. An empty list is always rebuilt.
        if ((currentNumMapsInAdapter != 0) && (currentNumMapsInAdapter == actualNumMapsStored)) {
        	syncNeeded = false;
        }
        if (syncNeeded != true) {
        	return;
        }
        _mapNamesV.removeAllElements();
        for (Enumeration e = mdb.keys();e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Read metadata associated with the key.
            String mapName = (String) mdb.getMapProperties(key).second;
            Pair keyValPair = new Pair(key, mapName);
            _mapNamesV.addElement(keyValPair);
        }
        // Sorting happens before the add-maps pair is appended, so that pair always stays last.
        Collections.sort(_mapNamesV, _keyValuePairCompartor);
        // Finally add the "add maps+" pair.
        _mapNamesV.addElement(new Pair(ADD_MAPS_STRING, ADD_MAPS_STRING));
    }
    
    private void populateListForTrackView() {
        MapDb mdb = MapDb.getInstance();
        // Track lists have no extra row, so the size is compared directly; an empty list is
        // rebuilt on every call.
        int currentNumTracksInAdapter = _mapNamesV.size();
        int actualNumTracksStored = mdb.numTrackDirs();
        boolean syncNeeded = true;
        if ((currentNumTracksInAdapter != 0) && (currentNumTracksInAdapter == actualNumTracksStored)) {
        	syncNeeded = false;
        }
        if (syncNeeded == false) {
        	return;
        }
        _mapNamesV.removeAllElements();
        for (Enumeration e = mdb.keysTracks();e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Read metadata associated with the key.
            String mapName = (String) mdb.getTrackProperties(key).first;
            Pair keyValPair = new Pair(key, mapName);
            _mapNamesV.addElement(keyValPair);
        }
    }
    
    private void populateListForSeasonSummaryView() {
    	populateListForTrackView();
    }

    public int getCount() { 
    	return ((_mapNamesV != null) ? _mapNamesV.size() : 0);
    }

    
    public Object getItem(int position) {
    	Object item = null;
    	if ((position >= 0) && (position < _mapNamesV.size())) {
    		item = _mapNamesV.elementAt(position);
    	}
    	return item; 
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = null;
    	// Picks the row style from _type, not from the mode.
    	if (_type == 2) view = getCheckedTextView(position, convertView, parent);
    	else view = getTextView(position, convertView, parent);    	
    	return view;
    }
    
    public View getTextView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        
        if (convertView == null) {
            tv = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        else {
            tv = (TextView) convertView;
        }
        Pair p = (Pair) getItem(position);
		String mn = (p != null) ? (String) p.second : "";
		
		tv.setText(mn);
		return tv;
    }
    
    public View getCheckedTextView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        
        if (convertView == null) {
            tv = (TextView) mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        else {
            tv = (TextView) convertView;
        }
        Pair p = (Pair) getItem(position);
		String mn = (p != null) ? (String) p.second : "";
        tv.setText(mn);
        return tv;
    }
    
    /**
     * Orders by display name with String.compareTo, which is case-sensitive; a null name throws
     * NullPointerException.
     */
    private Comparator _keyValuePairCompartor = new Comparator() {
        public int compare(Object o1, Object o2) {
        	Pair p1 = (Pair) o1;
        	Pair p2 = (Pair) o2;
            return ((String)p1.second).compareTo((String)p2.second);
        }
     };
}
