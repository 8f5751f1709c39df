// Stand-in for the chart library's YAxis (the library is not served here): the left or right value
// axis; each data set is drawn against one of them.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }
}
