/*
 * Lets the user change weather units, comfortable thresholds and weather shading, shown as dialog
 * 11 once execute is called. The constructor inflates the screen, fills each unit spinner and
 * comfortable-value entry from TrackStorePreferences, then snapshots those same preferences in
 * WeatherSettingsBeforeSave. On Save, every entry is read once to validate it; if any read throws,
 * error dialog 1 is shown and nothing is written. Otherwise all values, units and the shading flag
 * are stored and saved, the snapshot is compared with the stored values to tell the listener
 * whether the map needs a restart, and dialog 11 is removed.
 */
package milator.grib_supp;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.util.Vector;

import milator.mbglintf.LengthEntryViewBuilder;
import milator.storage.TrackStorePreferences;
import milator.util.Pair;
import milator.util.UnitUtilPptg;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

public class WeatherSettings{
	
	// If weather setting saves any weather setting which is
	// for ex speed, pressure, precipitation then that would allow for
	// maps to be redrawn
	
	public static interface WeatherSettingsListener
	{
		/**
		 * Called only after a successful save; the flag is true when any unit, comfortable value
		 * or the shading setting differs from its value when the screen was opened.
		 */
		public void savedChanges(boolean mapRequiresRestart);
	}

	private Spinner _temperature;
	private Spinner _pressure;
	private Spinner _speed;
	private Spinner _precipitation;

	private LengthEntryViewBuilder _comfWaveHeightViewBuilder = null;
	private UnitEntryViewBuilder _comfTempViewBuilder = null;
	private UnitEntryViewBuilder _comfPrecViewBuilder = null;
	private UnitEntryViewBuilder _comfPresViewBuilder = null;
	private UnitEntryViewBuilder _comfGustViewBuilder = null;

	private CheckBox _disableWeatherShadingField;
	
	private ActivityWithBuiltInDialogs _activity;
	private View _topView;
	private WeatherSettingsListener _listener;
	/**
	 * Snapshot taken at the end of the constructor and compared after saving.
	 */
	private WeatherSettingsBeforeSave _beforeSave;
	


	/**
	 * Unit type codes are 0 temperature, 1 speed, 2 pressure and 3 precipitation, matching the
	 * spinners; comfortable values use forecast type keys 2, 3, 4 and 5, which
	 * setUpComfViewBuilder pairs with base unit types 3, 2, 0 and 1.
	 */
	private static class WeatherSettingsBeforeSave
	{
		private int tempUnit, precUnit, presUnit, spedUnit;
		private double comfWaveHeight;
		private double comfTemp, comfPrec, comfPres, comfGust;
		
		private boolean weatherShadingDisabled;
		
		WeatherSettingsBeforeSave()
		{
			TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
			tempUnit = trackStorePrefs.getUnitForType(0);
			precUnit = trackStorePrefs.getUnitForType(3);
			presUnit = trackStorePrefs.getUnitForType(2);
			spedUnit = trackStorePrefs.getUnitForType(1);
			
			comfWaveHeight = trackStorePrefs.getComfortableWaveHeight();
			
			comfTemp = trackStorePrefs.getComfortableValue(4);
			comfPrec = trackStorePrefs.getComfortableValue(2);
			comfPres = trackStorePrefs.getComfortableValue(3);
			comfGust = trackStorePrefs.getComfortableValue(5);
			
			weatherShadingDisabled = trackStorePrefs.getDisableWeatherShading();
		}


		/**
		 * The tolerance is inclusive: 1.0 and 1.0000005 differ by 0.0000005, which is within
		 * 0.000001, so they count as the same.
		 */
		private static boolean areValuesSame(double a, double b, double precision)
		{
			double diff = Math.abs(a - b);
			return diff <= precision;
		}
		
		private static boolean areValuesDiff(double a, double b)
		{
			// Doubles are compared with a tolerance rather than by exact equality, so differences
			// of at most 0.000001 count as unchanged.
			boolean same = areValuesSame(a, b, 0.000001);
			return (same == false);
		}
		
		boolean mapRequiresRestart()
		{
			TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
			boolean b1 = (tempUnit != trackStorePrefs.getUnitForType(0));
			boolean b2 = (precUnit != trackStorePrefs.getUnitForType(3));
			boolean b3 = (presUnit != trackStorePrefs.getUnitForType(2));
			boolean b4 = spedUnit != trackStorePrefs.getUnitForType(1);
			boolean b5 = areValuesDiff(comfWaveHeight,
					trackStorePrefs.getComfortableWaveHeight());
			boolean b6 = areValuesDiff(comfPrec, 
					trackStorePrefs.getComfortableValue(2));
			boolean b7 = areValuesDiff(comfPres,
					trackStorePrefs.getComfortableValue(3));

			boolean b8 = areValuesDiff(comfTemp,
					trackStorePrefs.getComfortableValue(4));
			
			boolean b9 = areValuesDiff(comfGust,
					trackStorePrefs.getComfortableValue(5));
			
			boolean b10 = (weatherShadingDisabled != 
							trackStorePrefs.getDisableWeatherShading());
			
			// Any single difference is enough to ask for a restart.
			return (b1 || b2 || b3 || b4 || b5 || b6 || b7 || b8 || b9 || b10);
		}
	}
	

	public WeatherSettings(ActivityWithBuiltInDialogs activity, 
			WeatherSettingsListener listener)
	{
		_activity = activity;
		_listener = listener;
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated without a parent so the view can be handed to the dialog in execute.
		_topView = inflater.inflate(R.layout.weather_settings_screen, null);

		setUpUnitControl(0);
		setUpUnitControl(2);
		setUpUnitControl(3);
		setUpUnitControl(1);
		setUpComfWaveHeightBuilder();

		setUpComfViewBuilder(2);
		setUpComfViewBuilder(3);
		setUpComfViewBuilder(4);
		setUpComfViewBuilder(5);
		
		TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
		_disableWeatherShadingField = (CheckBox)_topView.findViewById(R.id.disable_weather_shading);
		_disableWeatherShadingField.setChecked(trackStorePrefs.getDisableWeatherShading());

		Button b = null;
		b = (Button)_topView.findViewById(R.id.save);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				saveActionPress();
			}
		});

		b = (Button)_topView.findViewById(R.id.cancel);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				cancelActionPress();
			}
		});
	
		// Taken after the fields are filled, from the same preferences they display.
		_beforeSave = new WeatherSettingsBeforeSave();
	}
	
	private void setUpUnitControl(int unitType)
	{
		// Each element is a Pair of an Integer unit code and a String label; the spinner lists the
		// labels in this order, so saveUnitForType can index back into the same Vector by spinner
		// position.
		Vector units = UnitUtilPptg.getSupportedUnitsForType(unitType);
		int numUnits = units.size();
		TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
		int currentUnit = trackStorePrefs.getUnitForType(unitType);
		String[] unitStrings = new String[numUnits];
		// Stays -1 when the stored unit is not among the supported ones; the resulting
		// setSelection failure is caught and the spinner keeps its default.
		int selectedIndex = -1;
		int i;
		
		// Set up initial values, which one to select
		for(i = 0; i < numUnits; i++)
		{
			Pair pair = (Pair)units.elementAt(i);
			int unit = ((Integer)(pair.first)).intValue();
			if(unit == currentUnit)
				selectedIndex = i;
			
			String unitStr = (String)pair.second;
			unitStrings[i] = unitStr;
		}

		// Register it on the appropriate variable
		Spinner spinnerField = null;
		// A unit type other than 0 to 3 gets no spinner and nothing is set up.
		if(unitType == 0)
		{
			_temperature = (Spinner)_topView.findViewById(R.id.temperature);
			spinnerField = _temperature;
		}
		else if(unitType == 2)
		{
			_pressure = (Spinner)_topView.findViewById(R.id.pressure);
			spinnerField = _pressure;
		}
		else if(unitType == 3)
		{
			_precipitation = (Spinner)_topView.findViewById(R.id.precipitation);
			spinnerField = this._precipitation;
		}
		else if(unitType == 1)
		{
			_speed = (Spinner)_topView.findViewById(R.id.speed);
			spinnerField = this._speed;
		}

		
		if(spinnerField != null)
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(_activity, 
					android.R.layout.simple_spinner_item, unitStrings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerField.setAdapter(adapter);
			try{
				spinnerField.setSelection(selectedIndex);
			}catch(Exception ex)
			{
			}
		}
	}
	
	private void setUpComfWaveHeightBuilder()
	{
		TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
		EditText valField = (EditText)_topView.findViewById(R.id.comfortableWaveHeight);
		Spinner unitField = (Spinner)_topView.findViewById(R.id.unitForComfortableWaveHeight);
		
		_comfWaveHeightViewBuilder = new LengthEntryViewBuilder(
				this._activity, valField, unitField, 
				trackStorePrefs.getComfortableWaveHeight());
	}
	
	// forecastType selects the comfortable value; baseUnitType is the unit type it is entered in
	private void setUpComfViewBuilder(int forecastType)
	{
		TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
		double value = trackStorePrefs.getComfortableValue(forecastType);
		
		EditText valField = null;
		Spinner unitField = null;
		// -1 marks an unrecognised forecast type; no builder is then created and the matching
		// field stays null.
		int baseUnitType = -1;
		
		if(forecastType == 4)
		{
			valField = (EditText)_topView.findViewById(R.id.comfortableTemperature);
			unitField = (Spinner)_topView.findViewById(R.id.unitForComfortableTemperature);
			baseUnitType = 0;
		}
		else if(forecastType == 2)
		{
			valField = (EditText)_topView.findViewById(R.id.comfortablePrecipitation);
			unitField = (Spinner)_topView.findViewById(R.id.unitForComfortablePrecipitation);
			baseUnitType = 3;
		}
		else if(forecastType == 3)
		{
			valField = (EditText)_topView.findViewById(R.id.comfortablePressure);
			unitField = (Spinner)_topView.findViewById(R.id.unitForComfortablePressure);
			baseUnitType = 2;
		}
		else if(forecastType == 5)
		{
			valField = (EditText)_topView.findViewById(R.id.comfortableGust);
			unitField = (Spinner)_topView.findViewById(R.id.unitForComfortableGust);
			baseUnitType = 1;
		}

		if(baseUnitType != -1)
		{
			UnitEntryViewBuilder viewBuilder = new UnitEntryViewBuilder(
					this._activity, valField, unitField, value, baseUnitType);
			
			if(forecastType == 4)
			{
				this._comfTempViewBuilder = viewBuilder;
			}
			else if(forecastType == 2)
			{
				_comfPrecViewBuilder = viewBuilder;
			}
			else if(forecastType == 3)
			{
				this._comfPresViewBuilder = viewBuilder;
			}
			else if(forecastType == 5)
			{
				_comfGustViewBuilder = viewBuilder;
			}
		}
	}
	
	private Spinner getUnitControlForType(int unitType)
	{
		Spinner unitSpinnerField = null;
		if(unitType == 0)
		{
			unitSpinnerField = _temperature;
		}
		else if(unitType == 2)
		{
			unitSpinnerField = this._pressure;
		}
		else if(unitType == 3)
		{
			unitSpinnerField = this._precipitation;
		}
		else if(unitType == 1)
		{
			unitSpinnerField = this._speed;
		}
		
		return unitSpinnerField;
	}
	
	private void saveUnitForType(int unitType)
	{
		Spinner unitSpinnerField = getUnitControlForType(unitType);
		
		if(unitSpinnerField != null)
		{
			int idx = unitSpinnerField.getSelectedItemPosition();
			Vector units = UnitUtilPptg.getSupportedUnitsForType(unitType);
			int numUnits = units.size();
			
			// Guards against no selection (position -1) and against a position outside the
			// supported unit list.
			if(idx >= 0 && idx < numUnits)
			{
				Pair pair = (Pair)units.elementAt(idx);
				int unitValue = ((Integer)(pair.first)).intValue();
				TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
				trackStorePrefs.setUnitForType(unitValue, unitType);
			}
		}		
	}
	
	
	// Throws if any of the entered values cannot be read
	private void validateOptions() throws IOException
	{
		_comfWaveHeightViewBuilder.getValueInMetres();
		this._comfTempViewBuilder.getValueInBaseUnit();
		this._comfPrecViewBuilder.getValueInBaseUnit();
		this._comfPresViewBuilder.getValueInBaseUnit();
		this._comfGustViewBuilder.getValueInBaseUnit();
	}
	
	private UnitEntryViewBuilder getComfViewBuilder(int forecastType)
	{
		UnitEntryViewBuilder viewBuilder = null;
		if(forecastType == 4)
		{
			viewBuilder = _comfTempViewBuilder;
		}
		else if(forecastType == 2)
		{
			viewBuilder = _comfPrecViewBuilder;
		}
		else if(forecastType == 3)
		{
			viewBuilder = this._comfPresViewBuilder;
		}
		else if(forecastType == 5)
		{
			viewBuilder = _comfGustViewBuilder;
		}
		
		return viewBuilder;
	}
	
	private void saveComfortableValue(int forecastType)
	{
		UnitEntryViewBuilder viewBuilder = getComfViewBuilder(forecastType);
		if(viewBuilder != null)
		{
			try
			{
				double value = viewBuilder.getValueInBaseUnit();
				TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
				trackStorePrefs.setComfortableValue(value, forecastType);
			}catch(Exception ex)
			{
			}
		}
	}
	
	private void saveActionPress()
	{
		boolean isError = false;
		String errorMsg = "";
		
		try
		{
			validateOptions();
		}catch(Exception ex)
		{
			isError = true;
			// The message shown is the exception's toString, i.e. its class name plus message.
			errorMsg = ex.toString();
		}
		
		if(isError)
		{
			String title = "Error";
			String positiveBtnLabel = null;
			String negativeBtnLabel = "Ok";
			_activity.prepareCustomInfoDialog(title, errorMsg, positiveBtnLabel, negativeBtnLabel);
			_activity.showDialog(1);
			// Returning here means one bad entry leaves every preference unchanged.
			return;
		}
		
		// Save all options
		TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
		
		try
		{
			double dval = _comfWaveHeightViewBuilder.getValueInMetres();
			trackStorePrefs.setComfortableWaveHeight(dval);
		}catch(Exception ex)
		{}
		
		this.saveComfortableValue(4);
		this.saveComfortableValue(2);
		this.saveComfortableValue(3);
		this.saveComfortableValue(5);
		
		// Units are read from the spinners' positions and mapped back to unit codes through the
		// supported-unit list.
		saveUnitForType(0);
		saveUnitForType(2);
		saveUnitForType(3);
		saveUnitForType(1);

		boolean disableWeatherShading = this._disableWeatherShadingField.isChecked();
		trackStorePrefs.setDisableWeatherShading(disableWeatherShading);
		
		// Save the preferences and restart if required
		trackStorePrefs.savePreferences();


		// Compared only after all setters ran, so the snapshot is checked against the newly stored
		// values; the listener is told before the dialog is removed.
		this.issueCallback(_beforeSave.mapRequiresRestart());
		this.cancelActionPress();
	}
	
	private void issueCallback(boolean mapRequiresRestart)
	{
		WeatherSettingsListener listener;
		listener = this._listener;
		if(listener != null)
		{
			listener.savedChanges(mapRequiresRestart);
		}
	}
	
	private void cancelActionPress()
	{
		// Id 11 matches the showDialog call in execute.
		this._activity.removeManagedDialog(11);
	}
	
	
	public void execute()
	{
		
		String title = "Weather Settings";
		// The inflated view is reused; nothing is shown until this method runs.
		this._activity.prepareDialogWithCustomView_1(title, _topView);
		this._activity.showDialog(11);

	}

}
