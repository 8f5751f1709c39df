// Stand-in for the chart library's XAxis (the library is not served here): the axis under the graph.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
