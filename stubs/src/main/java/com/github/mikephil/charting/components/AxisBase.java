// Stand-in for the chart library's AxisBase (the library is not served here): how an axis labels its
// values, and its range when one is set.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

public class AxisBase {
    private Typeface _typeface = Typeface.DEFAULT;
    private float _textSizeDp = 10f;
    private IAxisValueFormatter _formatter;
    private float _granularity = 0f;
    private float _minimum = Float.NaN;
    private float _maximum = Float.NaN;
    private int _axisLineColor = Color.GRAY;

    public void setTypeface(Typeface typeface) {
        _typeface = typeface;
    }

    public Typeface getTypeface() {
        return _typeface;
    }

    public void setTextSize(float sizeDp) {
        _textSizeDp = sizeDp;
    }

    public float getTextSize() {
        return _textSizeDp;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        _formatter = formatter;
    }

    /** With no formatter set, one digit after the decimal point. */
    public String getFormattedLabel(float value) {
        // Without a formatter this is always one decimal; the library's default formatter works
        // out its decimal places from the axis range.
        return _formatter != null ? _formatter.getFormattedValue(value, this)
                : String.format(Locale.US, "%.1f", value);
    }

    /** The smallest step between two labels; 0 lets the chart choose. */
    public void setGranularity(float granularity) {
        _granularity = granularity;
    }

    public float getGranularity() {
        return _granularity;
    }

    public void setAxisMinimum(float min) {
        _minimum = min;
    }

    public void setAxisMaximum(float max) {
        _maximum = max;
    }

    /** The set minimum, else the data's. */
    public float getAxisMinimum(float dataMin) {
        // Takes the data's minimum as a fallback; the library's getAxisMinimum has no argument and
        // gives the computed minimum.
        return Float.isNaN(_minimum) ? dataMin : _minimum;
    }

    /** The set maximum, else the data's. */
    public float getAxisMaximum(float dataMax) {
        return Float.isNaN(_maximum) ? dataMax : _maximum;
    }

    public void setAxisLineColor(int color) {
        _axisLineColor = color;
    }

    public int getAxisLineColor() {
        return _axisLineColor;
    }
}
