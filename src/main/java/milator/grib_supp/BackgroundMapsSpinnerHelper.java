/*
 * Fills a Spinner with the available base map sources and keeps it in step with the source key
 * stored in preferences. Each source is a Triplet of key and display name; the keys go into a
 * Vector in the same order as the names in the spinner adapter, so a spinner position indexes that
 * Vector directly. Choosing the entry keyed "refresh_avail_sources" does not keep that choice: the
 * spinner snaps back to the stored key and a RefreshBaseMapSources task starts with this helper as
 * its listener. When the refresh succeeds, the spinner and Vector are rebuilt from the updated
 * sources.
 */
package milator.grib_supp;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Vector;

import milator.backgroundmaps.BaseMapSources;
import milator.backgroundmaps.RefreshBaseMapSources;
import milator.storage.TrackStorePreferences;
import milator.util.Triplet;
import milator.view.ActivityWithBuiltInDialogs;

class BackgroundMapsSpinnerHelper implements RefreshBaseMapSources.RefreshBaseMapSourcesListener {
	private Context _context;
	
	private Spinner _availableBackgroundMaps = null;
	/**
	 * Holds the source Triplets in spinner order; position i here is item i in the spinner.
	 */
	private Vector _availableBackgroundMapsV = null;
	
	/**
	 * Stays -1 until setSelection succeeds, then holds the index this helper last set.
	 */
	private int		_setBackgroundMapIndex = -1;
	
	private AdapterView.OnItemSelectedListener _availableBackgroundMapsSelectionChanged 
		= new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView aView, View v, int position,
				long arg3) {
			backgroundMapSelectionChanged(position);
		}

		public void onNothingSelected(AdapterView arg0) {
		}
	};
	
	TrackStorePreferences _prefs;
	
	BackgroundMapsSpinnerHelper(Context context, Spinner spinner) {
		_context = context;
		_availableBackgroundMaps = spinner;
		_prefs = TrackStorePreferences.getInstance();
		
		setUpAvailableBackgroundMapsSpinner();
		
		_availableBackgroundMaps.setOnItemSelectedListener(_availableBackgroundMapsSelectionChanged);
	}
	
	private void setUpAvailableBackgroundMapsSpinner() {
		if (_availableBackgroundMapsV == null) {
			_availableBackgroundMapsV = new Vector();
		}
		// Emptied so a rebuild after a refresh does not append duplicate sources.
		_availableBackgroundMapsV.removeAllElements();
		
		BaseMapSources baseMapSrc = BaseMapSources.getInstance();
		Vector v = baseMapSrc.getAvailableSourceKeys();
		
		// With no sources the Vector stays empty and the spinner keeps whatever adapter it had.
		if (v.size() > 0) {
			String selectedKey = _prefs.getBaseMapSourceKey();
			// Falls back to the first source when the stored key is absent; without a break the
			// last matching key wins.
			int matchIndex = 0;
		
			String [] nameArray = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				Triplet trip = (Triplet) v.elementAt(i);
				_availableBackgroundMapsV.addElement(trip);
				if (((String) trip.first).equals(selectedKey)) {
					matchIndex = i;
				}
				nameArray[i] = (String) trip.second;
			}
			
			ArrayAdapter<String> adapter 
				= new ArrayAdapter<String>(_context,	
					android.R.layout.simple_spinner_item, nameArray);
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
			_availableBackgroundMaps.setAdapter(adapter);
			
			// A failing setSelection is ignored and leaves the recorded index as it was.
			try {
				_availableBackgroundMaps.setSelection(matchIndex);
				_setBackgroundMapIndex = matchIndex;
			} catch (Exception e) { 
			}
		}
	}
	
	private void setBackgroundMapSelection() {
		// Move the spinner back to the source key stored in the preferences.
		String oldSelectedKey = _prefs.getBaseMapSourceKey();
		
		// Reads the source list from BaseMapSources again rather than the local Vector and stops
		// at the first match; index 0 if none matches.
		int matchIndex = 0;
		
		BaseMapSources baseMapSrc = BaseMapSources.getInstance();
		Vector v = baseMapSrc.getAvailableSourceKeys();
		for (int i = 0; i < v.size(); i++) {
			Triplet trip = (Triplet) v.elementAt(i);
			if (((String) trip.first).equals(oldSelectedKey)) {
				matchIndex = i;
				break;
			}
		}
		try {
			_availableBackgroundMaps.setSelection(matchIndex);
			_setBackgroundMapIndex = matchIndex;
		} catch (Exception e) { 
		}
	}
	
	void backgroundMapSelectionChanged(int position) {
		if (_availableBackgroundMapsV != null) {
			int len = _availableBackgroundMapsV.size();
			if (position >= 0 && position < len) {
				Triplet trip = (Triplet) _availableBackgroundMapsV.elementAt(position);
				if (((String) trip.first).equals("refresh_avail_sources")) {
					
					// Reset before the refresh starts so the refresh entry does not stay selected.
					setBackgroundMapSelection();
					
					// The context must be an ActivityWithBuiltInDialogs or this cast throws.
					ActivityWithBuiltInDialogs act = (ActivityWithBuiltInDialogs) _context;
					new RefreshBaseMapSources(act, this).execute();
				}
			}
		}
	}

	public void refreshBaseMapSourceFinished(boolean success) {
		if (success) {
			// On failure the spinner keeps its old entries.
			setUpAvailableBackgroundMapsSpinner();
		}
	}
	
	String getSelectedBasemapSourceKey() {
		// Returned when nothing is selected or the position is outside the Vector, since the
		// lookup's exception is swallowed.
		String selectedKey = "basemap";
		try {
			int position = _availableBackgroundMaps.getSelectedItemPosition();
			Triplet trip = (Triplet) _availableBackgroundMapsV.elementAt(position);
			selectedKey = (String) trip.first;
		} catch (Exception e) { 
		}
		return selectedKey;
	}
	
	boolean isSelectedSourcekeyValid() {
		int position = this._availableBackgroundMaps.getSelectedItemPosition();
		int len = _availableBackgroundMapsV.size();
		// The last position counts as invalid along with negatives: with 4 entries only positions
		// 0 to 2 return true.
		if (position < 0 || position >= len-1) {
			return false;
		}
		return true;
	}
}
