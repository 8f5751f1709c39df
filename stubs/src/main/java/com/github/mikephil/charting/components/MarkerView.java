// Stand-in for the chart library's MarkerView (the library is not served here): a view inflated from
// a layout that the chart draws next to the touched entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {
    private LineChart _chart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** The marker is kept inside this chart's bounds. */
    public void setChartView(LineChart chart) {
        // Held directly as a LineChart in this stub, while MPAndroidChart accepts any Chart and
        // keeps it through a weak reference.
        _chart = chart;
    }

    /** Called with the touched entry before the marker is drawn; sizes the marker to its content. */
    public void refreshContent(Entry e, Highlight highlight) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Where the marker's top left corner goes, relative to the point. */
    public MPPointF getOffset() {
        return new MPPointF(0, 0);
    }

    /** Draws the marker at the point (px, py) of the chart, shifted by the offset. */
    public void draw(Canvas canvas, float px, float py) {
        MPPointF offset = getOffset();
        float x = px + offset.x;
        float y = py + offset.y;
        if (_chart != null) {
            x = Math.max(0, Math.min(x, _chart.getWidth() - getWidth()));
            y = Math.max(0, Math.min(y, _chart.getHeight() - getHeight()));
        }
        int saved = canvas.save();
        canvas.translate(x, y);
        draw(canvas);
        canvas.restoreToCount(saved);
    }
}
