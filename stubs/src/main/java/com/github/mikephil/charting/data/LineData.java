// Stand-in for the chart library's LineData (the library is not served here): the data sets of one
// chart and the ranges they span.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> _dataSets;
    private boolean _highlightEnabled = true;
    private float _xMin, _xMax;
    private final float[] _yMin = new float[2];
    private final float[] _yMax = new float[2];

    public LineData(ILineDataSet... dataSets) {
        this(new ArrayList<ILineDataSet>(Arrays.asList(dataSets)));
    }

    public LineData(List<ILineDataSet> dataSets) {
        _dataSets = dataSets;
        notifyDataChanged();
    }

    public List<ILineDataSet> getDataSets() {
        return _dataSets;
    }

    public void setHighlightEnabled(boolean enabled) {
        // This stub only stores the flag, while MPAndroidChart passes it on to every data set.
        _highlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return _highlightEnabled;
    }

    /** Works out the ranges again after the entries changed. */
    public void notifyDataChanged() {
        _xMin = _yMin[0] = _yMin[1] = Float.MAX_VALUE;
        _xMax = _yMax[0] = _yMax[1] = -Float.MAX_VALUE;
        for (ILineDataSet set : _dataSets) {
            // Each set is cast to LineDataSet because ILineDataSet declares nothing in this stub,
            // whereas MPAndroidChart reads each set's ranges through the interface.
            int axis = ((LineDataSet) set).getAxisDependency().ordinal();
            for (Entry e : ((LineDataSet) set).getEntries()) {
                _xMin = Math.min(_xMin, e.getX());
                _xMax = Math.max(_xMax, e.getX());
                _yMin[axis] = Math.min(_yMin[axis], e.getY());
                _yMax[axis] = Math.max(_yMax[axis], e.getY());
            }
        }
    }

    /** True when no data set holds an entry. */
    public boolean isEmpty() {
        return _xMin > _xMax;
    }

    public float getXMin() {
        return _xMin;
    }

    public float getXMax() {
        return _xMax;
    }

    /** An axis with no data set of its own takes the other axis' range. */
    public float getYMin(YAxis.AxisDependency axis) {
        int i = axis.ordinal();
        return _yMin[i] <= _yMax[i] ? _yMin[i] : _yMin[1 - i];
    }

    public float getYMax(YAxis.AxisDependency axis) {
        int i = axis.ordinal();
        return _yMin[i] <= _yMax[i] ? _yMax[i] : _yMax[1 - i];
    }
}
