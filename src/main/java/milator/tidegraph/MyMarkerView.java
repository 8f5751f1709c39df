package milator.tidegraph;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import milator.view.R;

/** Custom implementation of the MarkerView.
 * 
 */

public class MyMarkerView extends MarkerView {

    private final TextView tvContent;
    private TideGraphBuilder _tgb;
    
    /**
     * tgb supplies the annotation text and must be non-null before the first refreshContent.
     */
    public MyMarkerView(Context context, TideGraphBuilder tgb) {
        super(context, R.layout.tide_graph_click_annotation);
        // The tideGraphBuilder is used to figure out the contents of the annotation
        _tgb = tgb;
        tvContent = (TextView) findViewById(R.id.tvContent);
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The text is set before super.refreshContent so the base class measures the new content.
        tvContent.setText(_tgb.getTextForEntry(e));
        super.refreshContent(e, highlight);
    }

    /**
     * For example, a 100x40 marker gets offset (-50, -40), so its bottom centre sits on the point.
     */
    @Override
    public MPPointF getOffset() {
        // Centers the marker horizontally above the highlighted point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
