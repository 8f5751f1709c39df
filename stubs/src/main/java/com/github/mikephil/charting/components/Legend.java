// Stand-in for the chart library's Legend (the library is not served here): whether the chart draws
// the colour and label of each data set under the graph.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean _enabled = true;

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isEnabled() {
        return _enabled;
    }
}
