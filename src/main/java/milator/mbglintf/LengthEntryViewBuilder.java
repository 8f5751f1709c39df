/*
 * Connects an EditText and a unit Spinner so the user can edit a length that is stored in metres.
 * Setup fills the spinner with the supported depth units from the preferences, selects the
 * preferred unit, and then fills the text. When the user picks another unit, the current text is
 * read in the unit it was shown in, stored as metres, and rewritten in the new unit. Positions 0,
 * 1 and 2 stand for feet, metres and fathoms.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.util.Locale;

import milator.storage.TrackStorePreferences;
import milator.util.UnitUtil;

public class LengthEntryViewBuilder
{
    private AdapterView.OnItemSelectedListener _depthUnitSelectionChanged = new AdapterView.OnItemSelectedListener()
    {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
		int pos, long id) {
	    updateDepthOffsetToSelectedUnit(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private EditText _editText;
    private Spinner _unitField;
    private double _valueInMetres;
    // The spinner position whose unit the text is shown in.
    private int _shownUnitPos;
    private Context _context;
    public LengthEntryViewBuilder(Context context, EditText editText,
	    Spinner unitSpinner, double valueInMetres)
    {
	_context = context;
	_editText = editText;
	_unitField = unitSpinner;
	_valueInMetres = valueInMetres;
	setupControl();
    }

    private void setupControl()
    {
	TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(_context,
                    android.R.layout.simple_spinner_item, prefs.getSupportedDepthUnits());

            spinnerAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            _unitField.setAdapter(spinnerAdapter);

            // Set the item selected in the editing mode
            int selectedDepthUnit = prefs.getDepthUnit();
            // This must match the unit of the initial text, because the first unit change parses
            // that text in this unit.
            _shownUnitPos = selectedDepthUnit;
            try
            {
                // If the stored unit index is out of range, the exception is swallowed and the
                // spinner keeps its default item, so setup does not fail.
                _unitField.setSelection(selectedDepthUnit);
            } catch (Exception ex)
            {
            }

            // Listen to changes in the selected item
            _unitField
                    .setOnItemSelectedListener(_depthUnitSelectionChanged);

            String initialDepth = prefs.getDepth(_valueInMetres);

            _editText.setText(initialDepth);
    }

    /**
     * The typed text is first stored in metres in the unit it was shown in; if it does not parse,
     * the last stored metre value is kept. The text is then rebuilt in the new unit.
     */
    private void updateDepthOffsetToSelectedUnit(int position) {
	try
	{
	    evalValueInMetres();
	}
	catch (IOException ex)
	{
	}
	// This has to come after evalValueInMetres, which reads _shownUnitPos to find the old unit.
	// Swapping the two steps would parse the old text as if it were already in the new unit.
	_shownUnitPos = position;
	double evaluatedValInMetres = _valueInMetres;
	String newDepthValStr = "";
	
        // A position outside 0 to 2 matches no case and leaves the text empty.
        switch (position)
        {
        case 0:
            // feet
            newDepthValStr = "" + UnitUtil.metresToFeet(evaluatedValInMetres);
            break;

        case 1:
	    // metres
            double depthInMetres = evaluatedValInMetres;
            // Locale.US makes the decimal separator always '.', which Double.parseDouble can read
            // back. For example, 3.048 is shown as "3.05".
            newDepthValStr = String.format(Locale.US, "%.2f", depthInMetres);
            break;

        case 2:
            // fathoms
	    double depthInFath = UnitUtil.metresToFathom(evaluatedValInMetres);
            newDepthValStr = String.format(Locale.US, "%.2f", depthInFath);
            break;
        }

	_editText.setText(newDepthValStr);
    }

    private double evalValueInMetres()
	    throws IOException 
    {
	String str = "";
	try
	{
	    str = _editText.getText().toString();
	    if (str == null) str = "";
	    // Empty or non-numeric text throws here. Every exception, including NumberFormatException,
	    // is wrapped as the IOException below, and _valueInMetres is left unchanged.
	    double val = Double.parseDouble(str);
	    int pos = _shownUnitPos;
	    switch (pos)
	    {
	    case 0:
		_valueInMetres = UnitUtil.feetToMetres(val);
		break;

	    case 1:
		_valueInMetres = val;
		break;

	    case 2:
		_valueInMetres = UnitUtil.fathomToMetres(val);
		break;

	    // An unknown position treats the text as metres.
	    default:
		_valueInMetres = val;
	    }
	    return _valueInMetres;
	}
	catch (Exception ex)
	{
	    throw new IOException("Invalid depth value:" + str);
	}
    }

    /**
     * Reading the value also stores it, so a later unit change starts from this parsed number.
     */
    public double getValueInMetres()
	    throws IOException 
    {
	return evalValueInMetres();
    }
}
