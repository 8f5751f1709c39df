/*
 * Controls a map bubble that shows text on a single button. By default a tap hides the bubble.
 * After setTapListener, taps are forwarded to the listener instead.
 */
package milator.grib_supp;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;

import milator.mbglintf.BubbleViewControllerBase;
import milator.mbglintf.MapViewLayout;
import milator.view.R;

public class WindSpeedDirBubble extends BubbleViewControllerBase
{
    private Button _tv;
    private BubbleViewTappedListener _listener = null;
    
    public WindSpeedDirBubble(Context context, MapViewLayout layout)
    {
        super(context, layout, R.layout.wind_speed_dir_bubble);
        _tv = (Button)getTopView().findViewById(R.id.buttoninfo);
        
        // This default click handler only hides the bubble, and setTapListener replaces it.
        _tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });
    }
    
    public void setText(String txt)
    {
        _tv.setText(txt);
    }
    
    /**
     * After this call a tap no longer hides the bubble. A null listener makes taps do nothing.
     */
    public void setTapListener(BubbleViewTappedListener listener)
    {
        _listener = listener;
        _tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_listener != null)
                {
                    _listener.bubbleViewTapped();
                }
            }
        });
    }

    /**
     * Only the underline bit is toggled, so other paint flags on the button are kept.
     */
    public void setUnderlineText(boolean fUnderline)
    {
        if(fUnderline)
        {
            _tv.setPaintFlags(_tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else
        {
            _tv.setPaintFlags(_tv.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);            
        }
    }
}
