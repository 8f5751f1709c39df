/*
 * Activity that, after the base setup, sets the title and shows a single TextView built in code as
 * its whole content, with no layout resource.
 */
package milator.view;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Debug screen opened from the map screen's debug menu when the map is not showing.
 */
public class TestActivity extends ActivityWithBuiltInDialogs {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Test");
        TextView tv = new TextView(this);
        tv.setText("Test screen");
        setContentView(tv);
    }
}
