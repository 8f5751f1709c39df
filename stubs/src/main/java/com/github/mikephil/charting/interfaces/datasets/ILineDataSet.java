// Stand-in for the chart library's line data set type (the library is not served here). LineDataSet
// is its only kind, and the chart reads the sets through that class.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
