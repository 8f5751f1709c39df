/*
 * Builds a statistics panel from one track summary. After setStatsSummary, each buildView call
 * empties the content and footer panels and refills the content panel with label/value rows,
 * formatted through the shared preferences singleton for units, followed by an estimate section.
 * Row views are created on first use and kept in fields, so later builds only rewrite their
 * values. The estimate section reads cruising speed and fuel rate through a helper and derives
 * time, pace and fuel from them; its button reruns those three steps in the same order.
 */
package milator.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import milator.analyzersimple.TrackAnalysisEntry;
import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;

public class StatsViewBuilder {
	/**
	 * While this is null, buildView leaves both panels empty and every field getter returns null.
	 */
	private TrackAnalysisEntry _summary = null;
	private LinearLayout _mainPanel = null;
	private LinearLayout _fieldContainer = null;
	private LinearLayout _footerContainer = null;
	/**
	 * Cached row views. Each is inflated on first use by getSummaryField and reused on later
	 * builds, so only its value text changes.
	 */
	private View _distanceField = null;
	private View _timeField = null;
	private View _maxSpeedField = null;
	private View _paceField = null;
	private View _verticalField = null;
	private View _calorieField = null;
	private View _avgSpeedField = null;
	private TextView _statusField = null;
	
	private Context _context = null;
	private LayoutInflater _inflater;
	
	TrackStorePreferences _prefs = null;

	
	private View _estimaterView = null;
	private FuelCruisingSpeedHelper _fcsh = null;
	private TextView _estimatedTimeTextView = null;
	/**
	 * Estimated travel time in seconds from the last setupEstimatedTime call. It is only
	 * meaningful while _estimatedTimeValid is true, which pace and fuel check before using it.
	 */
	private double _estimatedTimeInSecs = -1;
	private boolean _estimatedTimeValid = false;
	/**
	 * One-element scratch buffer that the helper writes its parsed value into. Cruising speed and
	 * then fuel rate both pass through it, so each reading must be used before the next call
	 * overwrites it.
	 */
	private double []_tmpdoubles = new double[1];
	private TextView _estimatedPaceTextView = null;
	private TextView _estimatedFuelText = null;
	
	public StatsViewBuilder(Context ctxt)
	{
		_context = ctxt;
        _prefs =  TrackStorePreferences.getInstance();
		_inflater = (LayoutInflater)ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent root; callers attach it themselves through getView.
		_mainPanel = (LinearLayout)_inflater.inflate(R.layout.summary_view, null);
		_fieldContainer = (LinearLayout)_mainPanel.findViewById(R.id.contentPanel);
		_footerContainer = (LinearLayout)_mainPanel.findViewById(R.id.footerPanel);
	}
	
	public void setStatsSummary(TrackAnalysisEntry summary)
	{
		_summary = summary;
	}
	
	public void buildView() {
		// Clearing first is required because the cached row views are re-added on every build, and
		// Android throws when adding a view that still has a parent.
		_fieldContainer.removeAllViews();
		_footerContainer.removeAllViews();
		if (_summary != null) {
			View v = getDistanceField();
			if (v!=null)  {
				_fieldContainer.addView(v);
			}
			// Time, max speed and pace rows appear only when max speed is above 0.001 (see
			// areSpeedTimeValid). Distance, vertical and the estimates do not depend on this
			// check.
			if (areSpeedTimeValid()) {	
				v = getTimeField();
				if (v!=null)  {
					_fieldContainer.addView(v);
				}
				v = getMaxSpeedField();
				if (v!=null)  {
					_fieldContainer.addView(v);
				}
				v = getPaceField();
				if (v!=null)  {
					_fieldContainer.addView(v);
				}
			}
			if (_prefs.getShowVertical()) { 
				v = getVerticalField();
				if (v!=null)  {
					_fieldContainer.addView(v);
				}
			}
			// The estimate section is always added when a summary is set; it is created on the
			// first build.
			v = prepareEstimatedFields();
			if (v!=null)  {
				_fieldContainer.addView(v);
			}
		}
	}
	
	public View getView() {
		return _mainPanel;
	}
	
	private View getDistanceField() {
		if (_summary != null) {
			String dist = _prefs.getDistance(_summary.distance) + " " + _prefs.getDistanceUnits();
			_distanceField = getSummaryField(_distanceField, "Distance", dist, Color.BLACK);
			return _distanceField;
		}
		return null;
	}
	private View getTimeField() {
		if (_summary != null) {
			String val = DateTimeUtil.getTimeInterval(_summary.totaltime);
			_timeField = getSummaryField(_timeField, "Time", val, Color.BLACK);
			return _timeField;
		}
		return null;
	}
	private View getMaxSpeedField() {
		if (_summary != null) {
			String val = _prefs.getSpeed(_summary.max_speed) + " " + _prefs.getSpeedUnits();
			_maxSpeedField = getSummaryField(_maxSpeedField, "Max Speed", val, Color.BLACK);
			return _maxSpeedField;
		}
		return null;
	}
	private View getAvgSpeedField() {
		if (_summary != null) {
			String val = _prefs.getSpeed(_summary.avg_speed) + " " + _prefs.getSpeedUnits();
			_avgSpeedField = getSummaryField(_avgSpeedField, "Avg Speed", val, Color.BLACK);
			return _avgSpeedField;
		}
		return null;
	}
	
	
	private View getVerticalField() {
		if (_summary != null) {
			// Vertical is the altitude range, not the sum of climbs. With max 120 and min 80 the
			// value passed is 40, and abs keeps it positive whatever the order of the two.
			String val = _prefs.getVertical(Math.abs(_summary.max_altitude - _summary.min_altitude)) + " " + _prefs.getVerticalUnits();
			_verticalField = getSummaryField(_verticalField, "Vertical", val, Color.BLACK);
			return _verticalField;
		}
		return null;
	}
	
	private View getCalorieField() {
		if (_summary != null) {
			String val = _prefs.getCaloriesBurned(_summary.distance, _summary.totaltime);
			_calorieField = getSummaryField(_calorieField, CALORIE_KEY, val, Color.BLACK);
			return _calorieField;
		}
		return null;
	}
	
	private static final String DISTANCE_KEY = "Distance";
	private static final String TIME_KEY = "Time";
	private static final String PACE_KEY = "Pace";
	private static final String VERTICAL_KEY = "Vertical";
	private static final String CALORIE_KEY = "Calories";
	private static final String MAX_SPEED_KEY = "Max Speed";
	private static final String AVG_SPEED_KEY = "Avg Speed";
	
	private View getPaceField() {
		if (_summary != null) {
			long totalTime = _summary.totaltime;
			double distance = _summary.distance;
			// Shows the pace followed, in brackets, by the same pace expressed as a speed; the
			// preferences compute both from distance and total time.
			String val = _prefs.getPace(distance, totalTime) + " ( " + _prefs.getPaceAsSpeed(distance, totalTime) + " " + _prefs.getSpeedUnits() + " ) ";
			_paceField = getSummaryField(_paceField, PACE_KEY, val, Color.BLACK);
			return _paceField;
		}
		return null;
	}
	private String getStatusMessage() {
		String text = "Dist in " + _prefs.getDistanceUnits() +
                ", speed in " + _prefs.getSpeedUnits();

		if (_prefs.getShowVertical()) {
			text += ", Vert in " + _prefs.getVerticalUnits();
		}
        return text;
	}
	/**
	 * Created once, centred on a gray background; its text is refreshed on every call so it
	 * reflects the current unit preferences.
	 */
	private TextView getStatusField() {
		if (_statusField == null) {
			_statusField = getTextViewForSummary(false);
			_statusField.setGravity(Gravity.CENTER);
			_statusField.setBackgroundColor(Color.GRAY);
		}
		if (_statusField != null) {
			String status = getStatusMessage();
			_statusField.setText(status);
		}
		return _statusField;
	}
	private void setStatus(View v) {
		_footerContainer.addView(v);
	}
	/**
	 * Inflates a platform list-item text view. When left is true it aligns the text left and
	 * vertically centred, and in every case it draws a divider under the text through the bottom
	 * compound drawable.
	 */
	TextView getTextViewForSummary(boolean left)
	{
		TextView tv = (TextView)_inflater.inflate(android.R.layout.simple_list_item_1, null);
		if (left) tv.setGravity(Gravity.LEFT |Gravity.CENTER_VERTICAL);
		tv.setCompoundDrawablesWithIntrinsicBounds(0,0, 0, android.R.drawable.divider_horizontal_dim_dark);
		return tv;
	}
	/**
	 * Label text and colour are set only when the row is first inflated, so passing a different
	 * label or colour for an existing view has no effect. The value text is replaced on every
	 * call.
	 */
	private View getSummaryField(View fieldView, String fieldString, String valueString, int color)
	{
		if (fieldView == null)
		{
			fieldView = _inflater.inflate(R.layout.summary_line, null);
			TextView tv = (TextView)fieldView.findViewById(R.id.leftText);
			tv.setTextColor(color);
			tv.setText(fieldString);
		}
		TextView tvr = (TextView)fieldView.findViewById(R.id.rightText);
		tvr.setText(valueString);
		return fieldView;
	}
	
	
    private boolean areSpeedTimeValid() {
    	if (_summary != null) {
    		 // a near-zero max speed means speed and time values are not usable
    		return !(_summary.max_speed <= 0.001);
    	} else return false;
    }
    /**
     * The first call inflates the estimate layout, builds the helper around its two labels and two
     * input fields, and wires the update button. Later calls reinit the existing helper instead.
     * Either way, the three estimates are recomputed afterwards.
     */
    private View prepareEstimatedFields() {
    	if (_estimaterView == null) {
    		_estimaterView = _inflater.inflate(R.layout.fuel_or_speed_entry,null);
    		TextView fuelTextView = (TextView)_estimaterView.findViewById(R.id.fuelText);
    		EditText fuelConsumptionField = (EditText)_estimaterView.findViewById(R.id.fuelConsumption);
    		TextView cruisingSpeedTextView =(TextView)_estimaterView.findViewById(R.id.cruising_speed_text);
    		EditText cruisingSpeedValueField = (EditText)_estimaterView.findViewById(R.id.cruising_speed_value);

    		_fcsh = new FuelCruisingSpeedHelper(_context, fuelTextView, fuelConsumptionField, cruisingSpeedTextView, cruisingSpeedValueField);
    		
    		setupRestimateCallback();
    	} else {
    		_fcsh.reinit();
    	}
		setupEstimatedTime();
		setupEstimatedPace();
		setupEstimatedFuel();
    	return _estimaterView;
    }
    
    private void setupRestimateCallback() {
    	Button b = (Button)_estimaterView.findViewById(R.id.update_estimates);
    	if (b != null) {
	    	b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					restimateValues();
				}
	    	});
    	}
    }
    /**
     * Time equals distance divided by cruising speed, treated as seconds and converted to
     * milliseconds for formatting. For example, distance 1000 at speed 2 gives 500 s, formatted
     * from 500000 ms. A failed read, a zero speed or a missing summary leaves the error text and
     * marks the time invalid.
     */
    private boolean setupEstimatedTime() {
		boolean succ = _fcsh.getCruisingSpeed(_tmpdoubles);
		if (_estimatedTimeTextView == null) {
			_estimatedTimeTextView = (TextView)_estimaterView.findViewById(R.id.estimatedTimeText);
		}
		String timeString = "Unknown/Speed Error";
		// Reset before computing so that pace and fuel never reuse a previous result after a
		// failed read.
		_estimatedTimeValid = false;
		if (succ && _summary != null && _tmpdoubles[0] != 0) {
			_estimatedTimeInSecs = _summary.distance/_tmpdoubles[0];
			timeString = DateTimeUtil.getTimeInterval((long)(_estimatedTimeInSecs * 1000));
			_estimatedTimeValid = true;
		} 
		_estimatedTimeTextView.setText(timeString);
		return _estimatedTimeValid;
    }
    /**
     * Requires setupEstimatedTime to have run first. It reuses the recorded-pace formatting with
     * the estimated time in place of the recorded one, and returns false in every case.
     */
    private boolean setupEstimatedPace() {
		if (_estimatedPaceTextView == null) {
			_estimatedPaceTextView = (TextView)_estimaterView.findViewById(R.id.estimatedPaceText);
		}
		String val = "Unknown/Speed Error";
		if (_estimatedTimeValid && _summary != null) {
			long totalTime = (long)(_estimatedTimeInSecs * 1000);
			double distance = _summary.distance;
			val = _prefs.getPace(distance, totalTime) + " ( " + _prefs.getPaceAsSpeed(distance, totalTime) + " " + _prefs.getSpeedUnits() + " ) ";
		}
		_estimatedPaceTextView.setText(val);
		return false;
    }
    
    /**
     * Fuel equals rate multiplied by estimated hours. For example, 7200 s is 2 hours, so a rate of
     * 3 gives a volume of 6, which the preferences format with units. Both a successful rate read
     * and a valid estimated time are needed.
     */
    private boolean setupEstimatedFuel() {
		boolean succ = _fcsh.getFuelConsumption(_tmpdoubles);

		if (_estimatedFuelText == null) {
			_estimatedFuelText = (TextView)_estimaterView.findViewById(R.id.estimatedFuelText);
		}

		String fuelString = "Unknown/Error";
		if (succ && _estimatedTimeValid ) {
			double consumptionInHours = _estimatedTimeInSecs/3600 ;
			double volume = _tmpdoubles[0] * consumptionInHours;
			fuelString = _prefs.getFuelVolumeWithUnits(volume);
		}

		_estimatedFuelText.setText(fuelString);
		return false;
    }
    /**
     * Click handler for the update button. It keeps the time, pace, fuel order because the last
     * two read the time result.
     */
    private void restimateValues()
    {
    	setupEstimatedTime();
    	setupEstimatedPace();
    	setupEstimatedFuel();
    }
    
 
}
