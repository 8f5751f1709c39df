/*
 * Builds and drives the dialog that sets minimum and maximum thresholds for either a depth alarm
 * or a wind speed alarm, chosen by the controller type passed to the constructor. toggleNmeaAlarm
 * is the entry point. If any alarm of that type is already on, it asks whether to stop it;
 * otherwise it inflates the editor, pre-fills both fields from the stored thresholds and shows it.
 * On save, each checked side's value is read back through its entry helper and stored in
 * preferences. The matching flags are then handed to NmeaInstrumentsService in one call, and only
 * after that is the listener told. The controller type selects the layout, the helper class cast
 * in getEnabledAndThreshold, the preference keys and the flags, so those branches must stay in
 * step.
 */
package milator.aissupport;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;

import milator.grib_supp.UnitEntryViewBuilder;
import milator.mbglintf.LengthEntryViewBuilder;
import milator.storage.TrackStorePreferences;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class NmeaAlarmViewBuilder
{
	/**
	 * Notified with true after save enables alarms of a controller type, and with false after the
	 * user confirms termination. The first argument is the controller type, not an alarm flag.
	 */
	interface NmeaAlarmEnabledListener
	{
		void nmeaAlarmEnabled(int nmeaAlarmType, boolean enabled);
	}
	
	/**
	 * Controller types. They select the layout, title, threshold keys and alarm flags everywhere
	 * in this class.
	 */
	static final int DepthAlarmControllerType = 0;
	static final int WindSpeedAlarmControllerType = 1;

	/**
	 * May be null; every call site checks it before notifying.
	 */
	NmeaAlarmEnabledListener _listener = null;
	
	int _controllerType;

	/**
	 * Holds a LengthEntryViewBuilder for depth or a UnitEntryViewBuilder for wind speed, so it is
	 * typed as Object and cast back by controller type in getEnabledAndThreshold.
	 */
	private Object _minBuilder;
	private Object _maxBuilder;

	/**
	 * Replaced each time setUpView runs. saveAction reads them, so it can only run after setUpView
	 * has built the view.
	 */
	private CheckBox _minCheckBox;
	private CheckBox _maxCheckBox;
	
	private ActivityWithBuiltInDialogs _activity = null;
	
	public NmeaAlarmViewBuilder(ActivityWithBuiltInDialogs activity, int controllerType, NmeaAlarmEnabledListener listener)
	{
		_activity = activity;
		_controllerType = controllerType;
		_listener = listener;
	}

	void showUiToLaunchAlarm()
	{
		setUpView(_controllerType);
	}
	
	private void setUpView(int controllerType)
	{
		ActivityWithBuiltInDialogs activity = _activity;
		
		View alarmView = null;
		
		if (controllerType == DepthAlarmControllerType)
			alarmView = activity.getLayoutInflater().inflate(R.layout.nmea_depth_alarm, null);
		else if (controllerType == WindSpeedAlarmControllerType)	/* Instantiate depending upon the controller type */
			alarmView = activity.getLayoutInflater().inflate(R.layout.nmea_windspeed_alarm, null);

		// The stored thresholds are handed to the entry helpers so the dialog opens showing the
		// last saved values. On save they are read back in metres or in the base unit.
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();

		_minCheckBox = (CheckBox)alarmView.findViewById(R.id.enableMin);
		// Both sides start checked whatever was enabled before.
		_minCheckBox.setChecked(true);	/* Default to enable */

		EditText minEditText = (EditText)alarmView.findViewById(R.id.minEditText);
		Spinner minSpinner = (Spinner)alarmView.findViewById(R.id.unitForMin);

		if (controllerType == DepthAlarmControllerType)
		{
			double depthValueInMetres = prefs.getThresholdForNmeaAlarm(NmeaAlarmTypes.MinDepthNmeaAlarm);	/* Min depth alarm */
			_minBuilder = new LengthEntryViewBuilder(_activity, minEditText, minSpinner, depthValueInMetres);
		}
		else if (controllerType == WindSpeedAlarmControllerType)
		{
			double windValueInMps = prefs.getThresholdForNmeaAlarm(NmeaAlarmTypes.MinWindSpeedNmeaAlarm);	/* Min wind speed alarm */

			_minBuilder = new UnitEntryViewBuilder(_activity, minEditText, minSpinner, windValueInMps, 1);
		}

		_maxCheckBox = (CheckBox)alarmView.findViewById(R.id.enableMax);
		_maxCheckBox.setChecked(true);	/* Default to enable */

		EditText maxEditText = (EditText)alarmView.findViewById(R.id.maxEditText);
		Spinner maxSpinner = (Spinner)alarmView.findViewById(R.id.unitForMax);

		if (controllerType == DepthAlarmControllerType)
		{
			double depthValueInMetres = prefs.getThresholdForNmeaAlarm(NmeaAlarmTypes.MaxDepthNmeaAlarm);	/* Max depth alarm */
			_maxBuilder = new LengthEntryViewBuilder(_activity, maxEditText, maxSpinner, depthValueInMetres);
		}
		else if (controllerType == WindSpeedAlarmControllerType)
		{
			double windValueInMps = prefs.getThresholdForNmeaAlarm(NmeaAlarmTypes.MaxWindSpeedNmeaAlarm);	/* Max wind speed alarm */

			_maxBuilder = new UnitEntryViewBuilder(_activity, maxEditText, maxSpinner, windValueInMps, 1);
		}

		Button save = (Button)alarmView.findViewById(R.id.save);
		save.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						saveAction();
					}
				});
		
		Button cancel = (Button)alarmView.findViewById(R.id.cancel);

		cancel.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						cancelAction();
					}
				});
		
		String title;
		// Choose title depending upon the controller type.
		if (controllerType == DepthAlarmControllerType)
			title = "Depth Alarm";
		else if (controllerType == WindSpeedAlarmControllerType)
			title = "Wind Speed Alarm";
		else
			title = "";
		
		// The view is registered with the activity under CUSTOM_VIEW_DIALOG_2 first, and
		// showDialog with the same id then displays it.
		activity.prepareDialogWithCustomView_2(title, alarmView);
		
		activity.showDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_2);	/* Alarm editor dialog */
	}

	/**
	 * Returns a Pair of (Boolean enabled, Double threshold): the min side when isMinOrMax is true,
	 * the max side otherwise. An unchecked side yields NaN without reading its field, so bad text
	 * there is ignored. Any exception from a checked side's helper propagates to saveAction, which
	 * shows it in an error dialog.
	 */
	private Pair getEnabledAndThreshold(boolean isMinOrMax) throws IOException
	{
		CheckBox checkBox = isMinOrMax ? this._minCheckBox : this._maxCheckBox;
		Object builder = isMinOrMax ? this._minBuilder : this._maxBuilder;
		boolean enabled = checkBox.isChecked();

		// NaN means "no value". saveAction skips a side whose value is NaN even when its box is
		// checked, which also covers a controller type matching neither branch.
		double value = Double.NaN;
		
		if (enabled)
		{
			if (_controllerType == DepthAlarmControllerType)
				value = ((LengthEntryViewBuilder)builder).getValueInMetres();
			else if (_controllerType == WindSpeedAlarmControllerType)
				value = ((UnitEntryViewBuilder)builder).getValueInBaseUnit();
		}
		
		return new Pair(new Boolean(enabled), new Double(value));
	}
	
	/**
	 * Validates min before max and stops at the first failure, leaving the editor open so the user
	 * can correct it.
	 */
	private void saveAction()
	{
		Pair minEnableAndValue = null;
		Pair maxEnableAndValue = null;
		try
		{
			minEnableAndValue = getEnabledAndThreshold(true);
		}
		catch (Exception e)
		{
			String t = "Invalid Min Value";
			String m = e.toString();
			
			_activity.prepareCustomInfoDialog(t, m, (DialogInterface.OnClickListener) null, "Ok");
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);	/* Info dialog */
			return;
		}
		
		try
		{
			maxEnableAndValue = getEnabledAndThreshold(false);
		}
		catch (Exception e)
		{
			String t = "Invalid Max Value";
			String m = e.toString();
			
			_activity.prepareCustomInfoDialog(t, m, (DialogInterface.OnClickListener) null, "Ok");
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);	/* Info dialog */
			return;
		}

		boolean minEnabled = ((Boolean)minEnableAndValue.first).booleanValue();
		boolean maxEnabled = ((Boolean)maxEnableAndValue.first).booleanValue();

		// Saving with both boxes cleared is refused rather than treated as stopping the alarm;
		// stopping goes through askIfStopAlarm instead.
		if (minEnabled == false && maxEnabled == false)
		{
			String m = "Neither Min nor Max alarm enabled";
			
			_activity.prepareCustomInfoDialog("Error", m, (DialogInterface.OnClickListener) null, "Ok");
			_activity.showDialog(ActivityWithBuiltInDialogs.INFO_DIALOG);	/* Info dialog */
			return;
		}
		
		// Collects one bit per stored side. For example, depth with both sides checked gives
		// MinDepthNmeaAlarm | MaxDepthNmeaAlarm. It stays 0 only if every checked side came back
		// NaN.
		int nmeaAlarmFlags = 0x0;
		
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
	
		double val;

		if (minEnabled)
		{
			val = ((Double)minEnableAndValue.second).doubleValue();
			if (!Double.isNaN(val))
			{
				if (_controllerType == DepthAlarmControllerType)
				{
					nmeaAlarmFlags |= NmeaAlarmTypes.MinDepthNmeaAlarm;		
					prefs.setThresholdForNmeaAlarm(NmeaAlarmTypes.MinDepthNmeaAlarm, val);	/* Min depth alarm */
				}
				else if (_controllerType == WindSpeedAlarmControllerType)
				{
					nmeaAlarmFlags |= NmeaAlarmTypes.MinWindSpeedNmeaAlarm;		
					prefs.setThresholdForNmeaAlarm(NmeaAlarmTypes.MinWindSpeedNmeaAlarm, val);	/* Min wind speed alarm */
				}
			}
		}
		
		if (maxEnabled)
		{
			val = ((Double)maxEnableAndValue.second).doubleValue();
			if (!Double.isNaN(val))
			{
				if (_controllerType == DepthAlarmControllerType)
				{
					nmeaAlarmFlags |= NmeaAlarmTypes.MaxDepthNmeaAlarm;		
					prefs.setThresholdForNmeaAlarm(NmeaAlarmTypes.MaxDepthNmeaAlarm, val);	/* Max depth alarm */
				}
				else if (_controllerType == WindSpeedAlarmControllerType)
				{
					nmeaAlarmFlags |= NmeaAlarmTypes.MaxWindSpeedNmeaAlarm;		
					prefs.setThresholdForNmeaAlarm(NmeaAlarmTypes.MaxWindSpeedNmeaAlarm, val);	/* Max wind speed alarm */
				}
			}
		}
		
		// Thresholds are written and saved before the service is told which alarms to enable.
		// enableNmeaAlarms receives only the bits set above.
		if (nmeaAlarmFlags != 0)
		{
			prefs.savePreferences();
			
			NmeaInstrumentsService.enableNmeaAlarms(nmeaAlarmFlags);
			
			if (_listener != null)
				_listener.nmeaAlarmEnabled(_controllerType, true);
		}
		
		try
		{
			// Closes the editor even when nothing was enabled; any exception from removing the
			// dialog is ignored.
			_activity.removeManagedDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_2);
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Discards the edits; nothing is written to preferences.
	 */
	private void cancelAction()
	{
		try
		{
			_activity.removeManagedDialog(ActivityWithBuiltInDialogs.CUSTOM_VIEW_DIALOG_2);
		}
		catch (Exception e)
		{
			
		}
	}

	/**
	 * True when either the min or max alarm of the given controller type is enabled in the
	 * service, and false for any other type.
	 */
	static private boolean isNmeaAlarmTypeOn(int controllerType)
	{
		if (controllerType == DepthAlarmControllerType)
		{
			if (NmeaInstrumentsService.isNmeaAlarmTypeEnabled(NmeaAlarmTypes.MinDepthNmeaAlarm) ||
					NmeaInstrumentsService.isNmeaAlarmTypeEnabled(NmeaAlarmTypes.MaxDepthNmeaAlarm))
				return true;
		}
		else if (WindSpeedAlarmControllerType == controllerType)
		{
			if (NmeaInstrumentsService.isNmeaAlarmTypeEnabled(NmeaAlarmTypes.MinWindSpeedNmeaAlarm) ||
					NmeaInstrumentsService.isNmeaAlarmTypeEnabled(NmeaAlarmTypes.MaxWindSpeedNmeaAlarm))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Backs a single on/off control: a running alarm of this type leads to a confirmation prompt,
	 * otherwise the editor opens.
	 */
	void toggleNmeaAlarm()
	{
		if (isNmeaAlarmTypeOn(_controllerType))
		{
			askIfStopAlarm();
		}
		else
			showUiToLaunchAlarm();
	}

	private String getFeatureAlarmName()
	{
		return NmeaAlarmViewBuilder.NmeaAlarmControllerTypeToString(_controllerType) + " Alarm";
	}
	
	private void askIfStopAlarm()
	{
		String featureAlarmName = getFeatureAlarmName();
		
		String t = "Terminate " + featureAlarmName + "?";
		String m = "Do you wish to terminate " + featureAlarmName + "?. Continue?";
		String bpos = "Yes";
		String bneg = "No";
		
		_activity.prepareCustomAskDialog(t, m, bpos, bneg, _clickedTerminateAlarm, null);
		_activity.showDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);	/* Ask dialog */
	}

	/**
	 * Attached only to the positive button; the negative button gets null. It removes the ask
	 * dialog first, ignoring failures, and then disables both alarms of this type.
	 */
	private DialogInterface.OnClickListener _clickedTerminateAlarm = 
			new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			try
			{
				_activity.removeManagedDialog(ActivityWithBuiltInDialogs.ASK_DIALOG);
			}
			catch (Exception e)
			{
				
			}
	
			stopNmeaAlarm();
		}
	};
	
	/**
	 * Turns off min and max together even if only one was on. For example, depth passes
	 * MinDepthNmeaAlarm | MaxDepthNmeaAlarm.
	 */
	private void stopNmeaAlarm()
	{
		int nmeaAlarmFlags = NmeaAlarmControllerTypeToFlags(_controllerType);
		
		NmeaInstrumentsService.disableNmeaAlarms(nmeaAlarmFlags);

		if (_listener != null)
			_listener.nmeaAlarmEnabled(_controllerType, false);
	}

	/**
	 * Unknown types map to 0, so disableNmeaAlarms then gets no bits.
	 */
	static private int NmeaAlarmControllerTypeToFlags(int controllerType)
	{
		int flags;
		
		if (controllerType == DepthAlarmControllerType)
			flags = NmeaAlarmTypes.MinDepthNmeaAlarm | NmeaAlarmTypes.MaxDepthNmeaAlarm;	/* All depth alarm flags */
		else if (WindSpeedAlarmControllerType == controllerType)
			flags = NmeaAlarmTypes.MinWindSpeedNmeaAlarm | NmeaAlarmTypes.MaxWindSpeedNmeaAlarm;	/* All wind speed alarm flags */
		else
			flags = 0;
		
		return flags;
	}

	/**
	 * Gives the word used in the terminate prompt. An unknown type gives an empty string, so the
	 * alarm name becomes just " Alarm".
	 */
	static private String NmeaAlarmControllerTypeToString(int controllerType)
	{
		String typeStr = "";
		if (controllerType == DepthAlarmControllerType)
			typeStr = "Depth";
		else if (WindSpeedAlarmControllerType == controllerType)
			typeStr = "Wind Speed";
		
		return typeStr;
	}
}
