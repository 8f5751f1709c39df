/*
 * Shows fuel consumption and cruising speed from TrackStorePreferences in two label and edit-text
 * pairs, and turns edited text back into stored numbers. The constructor loads the values and
 * units, then writes the labels and texts. updateFuelUnit and updateDistanceUnit rewrite one pair
 * in a new unit from the stored value. getFuelConsumption and getCruisingSpeed parse the field
 * only when its text differs from what was last written, then hand back the stored number. reinit
 * reloads everything from preferences, dropping edits and unit changes.
 */
package milator.view;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import milator.storage.TrackStorePreferences;
import milator.util.UnitUtil;

class FuelCruisingSpeedHelper {
	
	private Context _context;
	
	/**
	 * These are placeholders until setupAllFields, which the constructor runs, overwrites all four
	 * from preferences.
	 */
	private double _fuelConsumption = -1;
	private double _cruisingSpeed = -1;
	private int _fuelUnit = -1;
	private int _distanceUnit = -1;
	
	private TextView _fuelText = null;
	private EditText _fuelConsumptionValue = null;
	/**
	 * Holds the text last written to or accepted from the fuel field; a field that still holds
	 * exactly this text is not parsed again.
	 */
	private String   _currFuelText = "";
	private TextView _cruisingSpeedText = null;
	private EditText _cruisingSpeedValue = null;
	private String   _currSpeedText = "";
	
	
	FuelCruisingSpeedHelper(Context ctxt,
			                 TextView fuelText, EditText fuelCValue, TextView cruisingSpeedText, EditText cruisingSpeedValue) {
		_context = ctxt;
		_fuelText = fuelText;
		_fuelConsumptionValue = fuelCValue;
		_cruisingSpeedText = cruisingSpeedText;
		_cruisingSpeedValue = cruisingSpeedValue;
		
		setupAllFields();
	}
	
	private void setupAllFields() {
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		_fuelConsumption = prefs.getFuelConsumption();
		_cruisingSpeed = prefs.getCruisingSpeed();
		_fuelUnit = prefs.getFuelUnit();
		_distanceUnit = prefs.getMetric();
		
		setupFuelConsumption(_fuelConsumption, _fuelUnit);
		setupCruisingSpeed(_cruisingSpeed, _distanceUnit);
	}
	
	/**
	 * Writes the unit label and the value formatted for fuelUnit, and records that text so a later
	 * unchanged read skips parsing.
	 */
	private void setupFuelConsumption(double fuelConsumption, int fuelUnit) {
		String fuelConsStr = "Fuel("+UnitUtil.getFuelConsumptionUnitAsText(fuelUnit)+")";
		_fuelText.setText(fuelConsStr);		
		_currFuelText = UnitUtil.getFuelVolumeAsText(fuelConsumption, fuelUnit);
		_fuelConsumptionValue.setText(_currFuelText);
	}
	
	private void setupCruisingSpeed(double cruisingSpeed, int distanceUnit ) {
		String cruisingSpeedStr = "Cruising Speed("+
		                              TrackStorePreferences.getSpeedUnitsForMetric(distanceUnit)
                                       +")";
		_cruisingSpeedText.setText(cruisingSpeedStr);
		_currSpeedText = TrackStorePreferences.getSpeedAsTextForMetric(cruisingSpeed, distanceUnit);		
		_cruisingSpeedValue.setText(_currSpeedText);
	}
	
	/**
	 * An invalid unit is ignored. The stored value stays as it is and only its text is redone, so
	 * anything the user typed but hasn't yet read back is overwritten.
	 */
	void updateFuelUnit(int fuelUnit)  {
		if(UnitUtil.isValidFuelUnit(fuelUnit)) {
			_fuelUnit = fuelUnit;
			setupFuelConsumption(_fuelConsumption, _fuelUnit);
		}
	}
	
	void updateDistanceUnit(int metric) {
		if(TrackStorePreferences.isValidMetricUnit(metric)) {
			_distanceUnit = metric;
			setupCruisingSpeed(_cruisingSpeed, _distanceUnit);
		}		
	}
	
	private boolean parseCruisingSpeedValue() {		
		String cs = _cruisingSpeedValue.getText().toString();
		try {			
			// Unchanged text keeps the stored speed exactly, instead of deriving it again from its
			// formatted text.
			if(cs.equals(_currSpeedText)) {
				return true;
			}
			double d = Double.parseDouble(cs);

			// The typed number is in the unit currently shown, so it is converted using
			// _distanceUnit before it is stored.
			_cruisingSpeed = TrackStorePreferences.getSpeedInMetersPersecForMetric(d, 
					                                               _distanceUnit);
			_currSpeedText = cs;
			return true;
		}
		catch(Exception ex) {
			String err = "Cruising speed"+cs+" is invalid.";
			Toast.makeText(_context, err, Toast.LENGTH_SHORT).show();
			return false;
		}		
	}
	
	private boolean parseFuelConsumptionValue() {
		String fc = _fuelConsumptionValue.getText().toString();
		try {
			if(fc.equals(_currFuelText)) {
				return true;
			}
			double d = Double.parseDouble(fc);
			// convert liters to gallons
			if(_fuelUnit == 0) {
				d = UnitUtil.litersToGallon(d);
			}
			// Only a successful parse updates both the value and the accepted text.
			_fuelConsumption = d;
			_currFuelText = fc;
			return true;
		}
		catch(Exception ex) {
			String err = "Fuel Consumption Value"+fc+" is invalid.";
			Toast.makeText(_context, err, Toast.LENGTH_SHORT).show();
			return false;
		}
	}
	
	/**
	 * Writes res[0] only when parsing succeeds, so res needs at least one slot and callers must
	 * check the result before reading it.
	 */
	boolean getCruisingSpeed(double[] res) {
		boolean success = parseCruisingSpeedValue();
		if(success) {
			res[0] = _cruisingSpeed;
		}
		return success;
	}
	
	boolean getFuelConsumption(double[] res) {
		boolean success = parseFuelConsumptionValue();
		if(success) {
			res[0] = _fuelConsumption;
		}
		return success;
	}
	
	void reinit() {
		setupAllFields();		
	}
}
