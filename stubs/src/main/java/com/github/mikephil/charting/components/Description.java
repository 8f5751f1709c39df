// Stand-in for the chart library's Description (the library is not served here). No description
// text is ever set, so the chart draws none whether it is enabled or not.
package com.github.mikephil.charting.components;

public class Description {

    /**
     * The flag is dropped in this stub, whereas in MPAndroidChart it decides whether the chart
     * draws its description text.
     */
    public void setEnabled(boolean enabled) {
    }
}
