// Stand-in for the chart library's point (the library is not served here).
package com.github.mikephil.charting.utils;

public class MPPointF {
    public final float x;
    public final float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
