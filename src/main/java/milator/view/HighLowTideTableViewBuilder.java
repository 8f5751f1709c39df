/*
 * Shows tide predictions as a table with four columns: date, weekday, time and height. The
 * constructor builds the list view through the SimpleTableViewBuilder base class.
 * buildView(container) then replaces every row with one HighLowTideFieldObject per prediction
 * entry and notifies the adapter. Each row object formats its columns on request. Both the heights
 * and the footer use the tidal height units from TrackStorePreferences.
 */
package milator.view;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.util.Enumeration;

import milator.marineweather.HighLowTidePredictionContainer;
import milator.marineweather.HighLowTidePredictionEntry;
import milator.storage.TrackStorePreferences;

class HighLowTideTableViewBuilder extends SimpleTableViewBuilder {
	
	public HighLowTideTableViewBuilder(Context ctxt) {
		super();
		buildView(ctxt);
	}
	
	public String getFooterMessage() {
		TrackStorePreferences sp = TrackStorePreferences.getInstance();
		String heightUnits = sp.getTidalHeightUnits();		
		return "Height in "+heightUnits+", Time in LST/LDT";
	}
	
	public void buildView(HighLowTidePredictionContainer entry) {
		// Clears the old rows first, so results for a new mode replace the previous ones instead
		// of being appended.
		_listAdapter.removeAllElements();
		for(Enumeration vi = entry.getHighLowPredictionEntriesVI(); vi.hasMoreElements(); ) {
			HighLowTidePredictionEntry lentry = (HighLowTidePredictionEntry)vi.nextElement();
			HighLowTideFieldObject finfo = new HighLowTideFieldObject(lentry);
			_listAdapter.addElement(finfo);
		}
		_listAdapter.notifyDataSetChanged();
	}
	
	class HighLowTideFieldObject implements TableViewRowElement {
		private HighLowTidePredictionEntry _entry;
		public HighLowTideFieldObject(HighLowTidePredictionEntry entry) {
			_entry = entry;
		}
		
		public int getNumColumns() {
			return 4;
		}
		
		public String getName() {
			return "";
		}
		
		/**
		 * Column 0 joins month and day, e.g. month 7 and day 4 give "7/4"; column 3 formats the
		 * height by the current preference and adds "L" for a low tide or "H" otherwise; unknown
		 * columns give "".
		 */
		public String getColumn(int col_id) {
			switch(col_id) {
			case 0:
				return _entry.getMonth()+"/"+_entry.getDay();
			case 1:
				return _entry.getWeekday();
			case 2:
				return _entry.getTime();
			case 3:
				TrackStorePreferences sp = TrackStorePreferences.getInstance();
				float h = _entry.getHeight();
				if(_entry.isLow()) {					
					return sp.getTidalHeight(h)+"L";
				}
				else {
					return sp.getTidalHeight(h)+"H";
				}
			}
			return "";
		}
	};
	
	public void ListItemClickBody(ListView l,
            View v,
            int position,
            long id) {
		// do nothng for now.
	}
	
	@Override
	public String getColumnHeading(int col_id) {
		switch(col_id) {
		case 0:
			return "Date";
		case 1:
			return "Day";
		case 2:
			return "Time";
		case 3:
			return "Height";
		default :
			return "";
		}
	}

	@Override
	public int getNumColumns() {
		return 4;
	}

	
}
