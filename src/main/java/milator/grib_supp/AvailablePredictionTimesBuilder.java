/*
 * Builds the screen that lists the prediction times available for a forecast and lets the user
 * pick one. The constructor inflates the layout and wires the list and legend button, but the list
 * stays empty until buildView is called. buildView takes a Vector of Triplets whose first element
 * is a Unix time in seconds, wraps each one so its label is that time formatted in the device time
 * zone, and sets the footer and legend visibility for the forecast type. Tapping a row passes its
 * position to the navigator, so row order must match the order of the Vector.
 */
package milator.grib_supp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import milator.mbglintf.TrackListScreenNavigator;
import milator.util.MapConsts;
import milator.util.Triplet;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

public class AvailablePredictionTimesBuilder  {
	
	private LayoutInflater 		_inflater;
	private View 				_topView;
	private ListView	 		_listView;
	private Button	 			_legendButton;
	
	protected AvailablePredictionTimesAdapter _listAdapter;
	private TrackListScreenNavigator _trackNavigator;
	
	private SimpleDateFormat _dateFormatter;
	
	public AvailablePredictionTimesBuilder(TrackListScreenNavigator trackNavigator) {
		// 12-hour clock with an AM/PM marker, e.g. "Mar 4, 03:00 PM"; SimpleDateFormat uses the
		// default time zone, which is what the footer text states.
		_dateFormatter = new SimpleDateFormat("MMM d, hh:mm a");
		
		_trackNavigator = trackNavigator;
		initBuilder(trackNavigator.getContext());
	}

	private void initBuilder(Context parentActivity) {
		_inflater = (LayoutInflater) 
			parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the caller must attach the view returned by getView.
		_topView = _inflater.inflate(R.layout.wind_preds_avail_times, null);
		
		_listView = (ListView) _topView.findViewById(R.id.predslist);
		_listAdapter = new AvailablePredictionTimesAdapter(parentActivity);
		_listView.setAdapter(_listAdapter);
		
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				ListItemClickBody((ListView) parent, view, position, id);
			}
		});
		
		_legendButton = (Button) _topView.findViewById(R.id.legendButton);
		_legendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	_trackNavigator.showWindLegend();
            }
        });
	}
	
	private void setUpFooter(int forecastType) {
		TextView footer = (TextView) _topView.findViewById(R.id.footerText);
		footer.setText(getFooterMessage());
		
		// Wind overlays show the legend and wave or pptg overlays hide it; any other type leaves
		// the visibility from the previous buildView call unchanged.
		if (MapConsts.WeatherForecastConsts.isWindMapOverlay(forecastType)) {
			_legendButton.setVisibility(View.VISIBLE);
		} else 	if (MapConsts.WeatherForecastConsts.isWaveMapOverlay(forecastType) ||
				MapConsts.WeatherForecastConsts.isPptgMapOverlay(forecastType)) {
			_legendButton.setVisibility(View.GONE);
		}
	}
	
	public View getView() { return _topView; }
	
	public void buildView(Vector predTimeStampsV, int forecastType) {
		_listAdapter.setUpAdapter(predTimeStampsV);
		// Needed because setUpAdapter replaces the elements without the list being told.
		_listAdapter.notifyDataSetChanged();	//re-render the list.
		
		setUpFooter(forecastType);
	}
	
	/**
	 * Adapts a Triplet to a list element; its display name is the first element read as seconds
	 * since the epoch.
	 */
	class TripletWrapper implements VectorBasedListAdapter.ListElement {
		Triplet triplet;
		TripletWrapper(Triplet triplet) {
			this.triplet = triplet;
		}
		
		public String getName() {
			Number seconds = (Number) triplet.first;
			// The first element must be a Number or the cast throws; seconds become milliseconds,
			// e.g. 1200 s gives 1200000 ms for Date.
			long unixMillis = seconds.longValue()*1000;
			Date dateObj = new Date(unixMillis);
			return _dateFormatter.format(dateObj);
		}
	}
	
	class AvailablePredictionTimesAdapter extends VectorBasedListAdapter {
		AvailablePredictionTimesAdapter(Context parentActivity) {
			super(parentActivity);
		}
		
		void setUpAdapter(Vector predTimeStampsV) {
			// Cleared first so a second buildView replaces the rows instead of appending, keeping
			// row positions equal to Vector indices.
			removeAllElements();
			for (int i = 0; i < predTimeStampsV.size(); i++) {
				Triplet timeStampTriplet = (Triplet) predTimeStampsV.elementAt(i);
				addElement(new TripletWrapper(timeStampTriplet));
			}
		}
	}
	
	private void ListItemClickBody(ListView l, View v, int position, long id) {
		_trackNavigator.showWindPredictionsAtIndex(position);
	}
	
	private String getFooterMessage() {
		return "Time in Device/System Time Zone";
	}
}
