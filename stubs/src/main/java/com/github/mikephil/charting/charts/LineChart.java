// Stand-in for the chart library's LineChart (the library is not served here): a plain view that
// keeps its data, draws each data set as a line over its axes' range, shows the marker view for a
// tapped entry and, when dragging is on, moves a narrowed x window sideways. It does not zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChart extends View {
    /**
     * Fixed count of evenly spaced y labels from the axis minimum to its maximum; the library
     * defaults to 6 rounded labels, and setLabelCount changes that.
     */
    private static final int Y_LABEL_COUNT = 5;

    /**
     * Kept but never drawn; the library draws the description text in a corner of the chart.
     */
    private final Description _description = new Description();
    private final Legend _legend = new Legend();
    private final XAxis _xAxis = new XAxis();
    private final YAxis _axisLeft = new YAxis();
    private final YAxis _axisRight = new YAxis();
    private final ViewPortHandler _viewPortHandler = new ViewPortHandler();
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _content = new RectF();

    private LineData _data;
    private MarkerView _marker;
    private Entry _highlighted;
    private YAxis.AxisDependency _highlightedAxis;
    private boolean _touchEnabled = true;
    private boolean _dragEnabled = true;
    private float _visibleXRangeMaximum = Float.NaN;
    private float _xStart;
    private float _downX;
    private float _lastX;
    private boolean _dragging;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return _description;
    }

    public Legend getLegend() {
        return _legend;
    }

    public XAxis getXAxis() {
        return _xAxis;
    }

    public YAxis getAxisLeft() {
        return _axisLeft;
    }

    public YAxis getAxisRight() {
        return _axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        _touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        _dragEnabled = enabled;
    }

    /** This chart does not zoom, so scaling stays off. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** This chart does not zoom, so pinching stays off. */
    public void setPinchZoom(boolean enabled) {
    }

    /** The graph is drawn on the view's own background either way. */
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setMarker(MarkerView marker) {
        _marker = marker;
    }

    public void setData(LineData data) {
        _data = data;
        _highlighted = null;
        _xStart = data != null ? data.getXMin() : 0;
        invalidate();
    }

    public LineData getData() {
        return _data;
    }

    public void clear() {
        setData(null);
    }

    /** Called after the data changed; keeps the x window inside the data. */
    public void notifyDataSetChanged() {
        moveXWindowTo(_xStart);
        invalidate();
    }

    /** At most this much of the x range shows at once; dragging reaches the rest. */
    public void setVisibleXRangeMaximum(float range) {
        // Takes effect whenever it is set, even before data arrives; the library scales from the
        // data present and wants it called after setData.
        _visibleXRangeMaximum = range;
        moveXWindowTo(_xStart);
        invalidate();
    }

    private boolean hasData() {
        return _data != null && !_data.isEmpty();
    }

    private float visibleXRange() {
        float whole = _data.getXMax() - _data.getXMin();
        return Float.isNaN(_visibleXRangeMaximum) ? whole : Math.min(whole, _visibleXRangeMaximum);
    }

    private void moveXWindowTo(float xStart) {
        if (hasData()) {
            _xStart = Math.max(_data.getXMin(), Math.min(xStart, _data.getXMax() - visibleXRange()));
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private YAxis axisOf(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.RIGHT ? _axisRight : _axisLeft;
    }

    private float pixelX(float x) {
        float range = visibleXRange();
        return range > 0 ? _content.left + (x - _xStart) / range * _content.width() : _content.centerX();
    }

    private float pixelY(float y, YAxis.AxisDependency dependency) {
        YAxis axis = axisOf(dependency);
        // The data's minimum and maximum are used as they are, so lines touch the top and bottom;
        // the library adds 10% room above and below by default.
        float min = axis.getAxisMinimum(_data.getYMin(dependency));
        float max = axis.getAxisMaximum(_data.getYMax(dependency));
        return max > min ? _content.bottom - (y - min) / (max - min) * _content.height() : _content.centerY();
    }

    private void setTextStyle(AxisBase axis) {
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(Color.DKGRAY);
        _paint.setTypeface(axis.getTypeface());
        _paint.setTextSize(dp(axis.getTextSize()));
    }

    /** The graph's area: room is left at the sides for the y labels and below for the x labels and legend. */
    private void layoutContent() {
        float bottomSpace = dp(_xAxis.getTextSize()) * 2 + (_legend.isEnabled() ? dp(16) : 0);
        _content.set(getPaddingLeft() + dp(40), getPaddingTop() + dp(10),
                getWidth() - getPaddingRight() - dp(40), getHeight() - getPaddingBottom() - bottomSpace);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            setTextStyle(_xAxis);
            _paint.setTextAlign(Paint.Align.CENTER);
            // Fixed text; the library's can be changed with setNoDataText.
            canvas.drawText("No chart data.", getWidth() / 2f, getHeight() / 2f, _paint);
            return;
        }
        layoutContent();
        drawYAxis(canvas, _axisLeft, YAxis.AxisDependency.LEFT, _content.left);
        drawYAxis(canvas, _axisRight, YAxis.AxisDependency.RIGHT, _content.right);
        drawXAxis(canvas);

        List<ILineDataSet> sets = _data.getDataSets();
        int saved = canvas.save();
        canvas.clipRect(_content);
        for (int i = 0; i < sets.size(); i++) {
            drawDataSet(canvas, (LineDataSet) sets.get(i), i);
        }
        canvas.restoreToCount(saved);

        if (_legend.isEnabled()) {
            drawLegend(canvas, sets);
        }
        if (_highlighted != null && _marker != null) {
            _marker.draw(canvas, pixelX(_highlighted.getX()), pixelY(_highlighted.getY(), _highlightedAxis));
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, YAxis.AxisDependency dependency, float x) {
        _paint.setColor(axis.getAxisLineColor());
        _paint.setStrokeWidth(dp(1));
        canvas.drawLine(x, _content.top, x, _content.bottom, _paint);
        float min = axis.getAxisMinimum(_data.getYMin(dependency));
        float max = axis.getAxisMaximum(_data.getYMax(dependency));
        setTextStyle(axis);
        boolean left = dependency == YAxis.AxisDependency.LEFT;
        _paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float value = min + (max - min) * i / (Y_LABEL_COUNT - 1);
            float y = pixelY(value, dependency) + _paint.getTextSize() / 3;
            canvas.drawText(axis.getFormattedLabel(value), left ? x - dp(4) : x + dp(4), y, _paint);
        }
    }

    /** Labels go at whole multiples of the granularity from the first x, as many as fit side by side. */
    private void drawXAxis(Canvas canvas) {
        _paint.setColor(_xAxis.getAxisLineColor());
        _paint.setStrokeWidth(dp(1));
        canvas.drawLine(_content.left, _content.bottom, _content.right, _content.bottom, _paint);
        setTextStyle(_xAxis);
        _paint.setTextAlign(Paint.Align.CENTER);
        float range = visibleXRange();
        float labelWidth = _paint.measureText(_xAxis.getFormattedLabel(_xStart)) + dp(8);
        int fitting = Math.max(1, (int) (_content.width() / labelWidth));
        float step = _xAxis.getGranularity() > 0 ? _xAxis.getGranularity() : range / fitting;
        if (step <= 0) {
            step = 1;
        }
        step *= (float) Math.max(1, Math.ceil(range / step / fitting));
        float first = _data.getXMin() + (float) Math.ceil((_xStart - _data.getXMin()) / step) * step;
        // Labels sit below the graph; the library's x axis defaults to the top (XAxisPosition.TOP)
        // until setPosition moves it.
        float y = _content.bottom + _paint.getTextSize() * 1.5f;
        for (int i = 0; first + i * step <= _xStart + range; i++) {
            float x = first + i * step;
            canvas.drawText(_xAxis.getFormattedLabel(x), pixelX(x), y, _paint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, int index) {
        List<Entry> entries = set.getEntries();
        if (entries.isEmpty()) {
            return;
        }
        YAxis.AxisDependency dependency = set.getAxisDependency();
        Path line = new Path();
        float prevX = 0, prevY = 0;
        int visible = 0;
        for (int i = 0; i < entries.size(); i++) {
            float x = pixelX(entries.get(i).getX());
            float y = pixelY(entries.get(i).getY(), dependency);
            if (i == 0) {
                line.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                // Control points stay level with each end, pulled in by intensity times the x gap
                // (gap 30 px, intensity 0.2 gives 6 px); the library's curve also weighs the
                // neighbouring points.
                float bend = (x - prevX) * set.getCubicIntensity();
                line.cubicTo(prevX + bend, prevY, x - bend, y, x, y);
            } else {
                line.lineTo(x, y);
            }
            if (x >= _content.left && x <= _content.right) {
                visible++;
            }
            prevX = x;
            prevY = y;
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(prevX, _content.bottom);
            fill.lineTo(pixelX(entries.get(0).getX()), _content.bottom);
            fill.close();
            _paint.setStyle(Paint.Style.FILL);
            // The fill takes the line colour, where the library uses a separate fill colour set
            // with setFillColor.
            _paint.setColor((set.getColor() & 0x00FFFFFF) | 0x55000000);
            canvas.drawPath(fill, _paint);
        }
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(dp(set.getLineWidth()));
        _paint.setColor(set.getColor());
        canvas.drawPath(line, _paint);

        // Values are written over the points only while their labels have room side by side.
        float textSize = dp(set.getValueTextSize());
        // With 900 px of width and 30 px text, up to 10 visible points get values; the library
        // instead counts visible entries against its setMaxVisibleValueCount limit.
        boolean drawValues = textSize > 0 && visible * textSize * 3 <= _content.width();
        float radius = dp(set.getCircleRadius());
        _paint.setStyle(Paint.Style.FILL);
        _paint.setTextSize(textSize);
        _paint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : entries) {
            float x = pixelX(e.getX());
            float y = pixelY(e.getY(), dependency);
            if (x < _content.left || x > _content.right) {
                continue;
            }
            if (radius > 0) {
                _paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, _paint);
                if (set.isDrawCircleHoleEnabled()) {
                    _paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, radius / 2, _paint);
                }
            }
            if (drawValues) {
                _paint.setColor(Color.DKGRAY);
                canvas.drawText(set.getFormattedValue(e, index, _viewPortHandler), x, y - radius - dp(2), _paint);
            }
        }
    }

    private void drawLegend(Canvas canvas, List<ILineDataSet> sets) {
        float x = _content.left;
        float y = getHeight() - getPaddingBottom() - dp(4);
        _paint.setStyle(Paint.Style.FILL);
        _paint.setTextSize(dp(10));
        _paint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet o : sets) {
            LineDataSet set = (LineDataSet) o;
            _paint.setColor(set.getColor());
            canvas.drawRect(x, y - dp(8), x + dp(8), y, _paint);
            _paint.setColor(Color.DKGRAY);
            canvas.drawText(set.getLabel(), x + dp(12), y, _paint);
            x += dp(24) + _paint.measureText(set.getLabel());
        }
    }

    /** A tap marks the nearest entry (a second tap on it unmarks it); a sideways drag moves the x window. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!_touchEnabled || !hasData()) {
            return false;
        }
        layoutContent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = _lastX = event.getX();
                _dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (_dragEnabled && (_dragging
                        || Math.abs(event.getX() - _downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    _dragging = true;
                    moveXWindowTo(_xStart + (_lastX - event.getX()) / _content.width() * visibleXRange());
                    _lastX = event.getX();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!_dragging) {
                    highlightNearest(event.getX(), event.getY());
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void highlightNearest(float px, float py) {
        if (!_data.isHighlightEnabled()) {
            return;
        }
        Entry nearest = null;
        int nearestSet = -1;
        float nearestDistance = Float.MAX_VALUE;
        List<ILineDataSet> sets = _data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            LineDataSet set = (LineDataSet) sets.get(i);
            for (Entry e : set.getEntries()) {
                if (e.getX() < _xStart || e.getX() > _xStart + visibleXRange()) {
                    continue;
                }
                float dx = pixelX(e.getX()) - px;
                float dy = pixelY(e.getY(), set.getAxisDependency()) - py;
                // Nearest by straight pixel distance with no limit, across all sets; the library
                // picks by x first and ignores taps beyond its maximum highlight distance.
                if (dx * dx + dy * dy < nearestDistance) {
                    nearestDistance = dx * dx + dy * dy;
                    nearest = e;
                    nearestSet = i;
                }
            }
        }
        if (nearest == null || nearest == _highlighted) {
            _highlighted = null;
        } else {
            _highlighted = nearest;
            _highlightedAxis = ((LineDataSet) sets.get(nearestSet)).getAxisDependency();
            if (_marker != null) {
                _marker.refreshContent(nearest, new Highlight(nearest.getX(), nearest.getY(), nearestSet));
            }
        }
        invalidate();
    }
}
