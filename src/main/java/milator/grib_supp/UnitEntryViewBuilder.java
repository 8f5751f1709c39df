/*
 * Binds an EditText and a unit Spinner so that a value kept in its base unit can be shown and
 * edited in any supported unit of its type. The constructor fills the spinner from UnitUtilPptg's
 * supported-unit list, preselects the unit stored in preferences and writes the converted value
 * into the text field. Picking another unit first parses the current text back into the base unit,
 * then rewrites the text in the new unit. The base value is therefore the state the two views
 * share. getValueInBaseUnit parses the field on demand and throws IOException when the text is not
 * a number.
 */
package milator.grib_supp;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import milator.storage.TrackStorePreferences;
import milator.util.Pair;
import milator.util.UnitUtilPptg;

/**
 * Class for building UI to get unit value
 * unit type has to be one supported by UnitUtilPptg.getSupportedUnitsForType
 */
public class UnitEntryViewBuilder 
{
    private Context _context;
    private EditText _editText;
    private Spinner _unitField;
    /**
     * Always held in the base unit. It is updated each time the text parses, and otherwise keeps
     * its last good value.
     */
    private double _valueInBaseUnit;
    /**
     * A unit id taken from the first element of a supported-unit Pair, not a spinner position.
     */
    private int _currUnit;
    private int _unitType;
    
    public UnitEntryViewBuilder(Context context, EditText editText,
                                Spinner unitField,
                                double valueInBaseUnit,
                                int unitType)
    {
        _context = context;
        _editText = editText;
        _unitField = unitField;
        _valueInBaseUnit = valueInBaseUnit;
        _unitType = unitType;
        setupCurrUnitAndControl();
    }
    
    private void setupCurrUnitAndControl()
    {
        Vector supportedUnits = UnitUtilPptg.getSupportedUnitsForType(_unitType);
        int nSupportedUnits = supportedUnits.size();            
        int currUnit = TrackStorePreferences.getInstance().getUnitForType(_unitType);
        _currUnit = currUnit;
        String [] depthunitsArray = new String[nSupportedUnits];
        // If the preferred unit is not in the supported list, this stays -1. Any exception that
        // setSelection then throws is ignored, and _currUnit still holds the preferred unit.
        int defaultIndex=-1;
        for (int i=0; i<nSupportedUnits; ++i) {
            Pair v = (Pair)supportedUnits.elementAt(i);
            int thisUnit = ((Integer)v.first).intValue();
            if (thisUnit == currUnit) {
                defaultIndex = i;
            }
            depthunitsArray[i] = (String)v.second;
        }
        
        ArrayAdapter<String> depthunitsAdapter =
                    new ArrayAdapter<String>(_context, 
                                android.R.layout.simple_spinner_item,
                                depthunitsArray);
        depthunitsAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item);
        _unitField.setAdapter(depthunitsAdapter);
        try {
            _unitField.setSelection(defaultIndex);
        }
        catch (Exception exc) {
            
        }
        _unitField.setOnItemSelectedListener(_depthUnitSelectionChanged);
        
        String valueTxt = getTextInCurrentUnit();
        _editText.setText(valueTxt);
    }

    private String getTextInCurrentUnit()
    {
        String valueTxt = "";
        int baseUnit = UnitUtilPptg.getBaseUnitForThisUniType(_unitType);
        // Converts from the base unit to the displayed unit. Locale.US forces a '.' decimal
        // separator, which Double.parseDouble in evalValueInBaseUnit expects; 2.5 is written as
        // "2.500000".
        double currUnitVal = UnitUtilPptg.convertValueAcrossUnits(_valueInBaseUnit, baseUnit, _currUnit, _unitType);
        valueTxt = 
                String.format(Locale.US, "%.6f", currUnitVal);
        return valueTxt;
    }
    
    private int positionToUnit(int position)
    {
        Vector supportedUnits = UnitUtilPptg.getSupportedUnitsForType(_unitType);
        int nSupportedUnits = supportedUnits.size();            
        int retUnit = -1;
        // A position outside the supported list maps to -1 instead of throwing.
        if (position >= 0 && position < nSupportedUnits) {
            Pair p = (Pair)supportedUnits.elementAt(position);
            retUnit = ((Integer)(p.first)).intValue();
        }
        return retUnit;
    }
    
    private void updateDepthOffsetToSelectedUnit(int position)
    {
        int newUnit = positionToUnit(position);
        String valueTxt = "";
        // For an unknown unit, _currUnit is left unchanged and the text field is cleared to an
        // empty string.
        if (newUnit != -1) {
            // The typed text is stored as the base value first; if it does not parse, the last
            // stored base value is kept. The text is then rebuilt in the new unit.
            try {
                evalValueInBaseUnit();
            }
            catch (IOException exc) {
            }
            // The order matters: the text is parsed with the old unit before _currUnit changes.
            // Otherwise the number would be read as if it were already in the new unit.
            _currUnit = newUnit;
            valueTxt = getTextInCurrentUnit();
        }
        _editText.setText(valueTxt);
    }
    
    private AdapterView.OnItemSelectedListener _depthUnitSelectionChanged = 
        new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id)
            {
                updateDepthOffsetToSelectedUnit(position);
            }
    
            public void onNothingSelected(AdapterView<?> parent)
            {
                
            }
        };
        
        
        
    private double evalValueInBaseUnit() throws IOException
    {
        String s = "";
        try {
            s = _editText.getText().toString();
            if (s == null)
                s = "";
            
            // Empty or non-numeric text throws here. The IOException below carries the text, and
            // _valueInBaseUnit keeps its previous value.
            double d = Double.parseDouble(s);
            int baseUnit = UnitUtilPptg.getBaseUnitForThisUniType(_unitType);
            // A side effect of parsing: the stored base value is replaced, so later unit switches
            // convert from this value.
            _valueInBaseUnit = UnitUtilPptg.convertValueAcrossUnits(d, _currUnit, baseUnit, _unitType);
        }
        catch (Exception exc) {
            throw new IOException("Invalid numeric value:" + s);
        }
        
        return _valueInBaseUnit;
    }

    public
    double
    getValueInBaseUnit() throws IOException
    {
        // Each call reparses the current text, so the value reflects the user's latest typing, or
        // fails if that text is not numeric.
        return evalValueInBaseUnit();
    }

}
