// Stand-in for the chart library's LineDataSet (the library is not served here): the points of one
// line and how the chart draws them.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;
import java.util.Locale;

public class LineDataSet implements ILineDataSet {

    public enum Mode {
        LINEAR, CUBIC_BEZIER
    }

    private final List<Entry> _entries;
    private final String _label;
    private Mode _mode = Mode.LINEAR;
    private float _cubicIntensity = 0.2f;
    private boolean _drawFilled = false;
    private int _color = Color.rgb(64, 128, 255);
    private int _circleColor = Color.rgb(64, 128, 255);
    private float _circleRadiusDp = 4f;
    private boolean _drawCircleHole = true;
    private float _lineWidthDp = 1f;
    private float _valueTextSizeDp = 9f;
    private IValueFormatter _valueFormatter;
    private YAxis.AxisDependency _axisDependency = YAxis.AxisDependency.LEFT;

    /** Entries are drawn in list order, which is expected to be by rising x. */
    public LineDataSet(List<Entry> entries, String label) {
        _entries = entries;
        _label = label;
    }

    public List<Entry> getEntries() {
        return _entries;
    }

    public String getLabel() {
        return _label;
    }

    public void setMode(Mode mode) {
        _mode = mode;
    }

    public Mode getMode() {
        return _mode;
    }

    /** How far, as a share of the gap between two points, a curved line bends out. */
    public void setCubicIntensity(float intensity) {
        // Stored as given in this stub, while MPAndroidChart clamps the intensity to the range
        // 0.05 to 1.
        _cubicIntensity = intensity;
    }

    public float getCubicIntensity() {
        return _cubicIntensity;
    }

    public void setDrawFilled(boolean filled) {
        _drawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return _drawFilled;
    }

    public void setColor(int color) {
        _color = color;
    }

    public int getColor() {
        return _color;
    }

    public void setCircleColor(int color) {
        _circleColor = color;
    }

    public int getCircleColor() {
        return _circleColor;
    }

    public void setCircleRadius(float radiusDp) {
        // Kept in dp in this stub, while MPAndroidChart converts the radius to pixels and ignores
        // values below 1.
        _circleRadiusDp = radiusDp;
    }

    public float getCircleRadius() {
        return _circleRadiusDp;
    }

    public void setDrawCircleHole(boolean hole) {
        _drawCircleHole = hole;
    }

    public boolean isDrawCircleHoleEnabled() {
        return _drawCircleHole;
    }

    public void setLineWidth(float widthDp) {
        // Kept in dp as given in this stub, while MPAndroidChart clamps the width to 0 to 10 and
        // converts it to pixels.
        _lineWidthDp = widthDp;
    }

    public float getLineWidth() {
        return _lineWidthDp;
    }

    public void setValueTextSize(float sizeDp) {
        _valueTextSizeDp = sizeDp;
    }

    public float getValueTextSize() {
        return _valueTextSizeDp;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        _valueFormatter = formatter;
    }

    /** With no formatter set, one digit after the decimal point. */
    public String getFormattedValue(Entry e, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return _valueFormatter != null ? _valueFormatter.getFormattedValue(e.getY(), e, dataSetIndex, viewPortHandler)
                : String.format(Locale.US, "%.1f", e.getY());
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        _axisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return _axisDependency;
    }
}
