// Stand-in for the chart library's ViewPortHandler (the library is not served here). The chart hands
// its instance to value formatters; nothing here reads it.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
