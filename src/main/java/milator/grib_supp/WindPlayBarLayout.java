/*
 * A FrameLayout that, after each layout pass, places a time-label container next to the thumb of a
 * child seek bar. The three child views are looked up by id on the first layout. While the button
 * is not GONE, the container's left or right edge is pinned to the thumb's x position, at half the
 * layout's height. Its side and bubble background flip once the thumb passes the middle.
 */
package milator.grib_supp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import milator.view.R;

public class WindPlayBarLayout extends FrameLayout
{
    private SeekBar  _seekBar = null;
    private Button  _predTimeButton = null;
    private View _predTimeContainer = null;
    
    public WindPlayBarLayout(Context context)
    {
        super(context);
    }
    
    public WindPlayBarLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public WindPlayBarLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        
        // The lookup runs once, on the first layout, and a null _seekBar stands for all three
        // fields being unset. The inflated children must carry these ids, since the code below
        // dereferences all three.
        if(_seekBar == null)
        {
            _seekBar = (SeekBar)findViewById(R.id.seek_to_specific_time);
            _predTimeButton = (Button)this.findViewById(R.id.predtimebutton);
            _predTimeContainer = this.findViewById(R.id.predtimecontainer);
        }

        if(_predTimeButton.getVisibility() != View.GONE)
        {
            SeekBar seekbar = _seekBar;
            int width = seekbar.getWidth() - seekbar.getPaddingLeft() - seekbar.getPaddingRight();
            // Thumb x is the left padding plus the track width scaled by the progress fraction, in
            // integer math. Example: width 200 and padding 10 on each side give a track of 180;
            // progress 50 of max 100 gives 10 + 90 = 100.
            int thumbPos = seekbar.getPaddingLeft() + width * seekbar.getProgress() / seekbar.getMax(); 
            // getLeft is relative to the seek bar's parent, so xpos is in this layout's
            // coordinates when the seek bar is a direct child.
            int xpos = seekbar.getLeft() + thumbPos;
            int ypos = getHeight()/2;
            
            // The container is given the button's measured size.
            int width1 = this._predTimeButton.getMeasuredWidth();
            int height1 = this._predTimeButton.getMeasuredHeight();
            
            // On the right half the container ends at the thumb and extends leftward, keeping it
            // inside the layout. On the left half it starts at the thumb and extends rightward.
            if(xpos > getWidth()/2)
            {
                _predTimeContainer.layout(xpos - width1, ypos, xpos, ypos+height1);
                _predTimeButton.setBackgroundResource(R.drawable.shape_bg_outgoing_bubble);
            }
            else
            {
                _predTimeContainer.layout(xpos, ypos, xpos + width1, ypos+height1);
                _predTimeButton.setBackgroundResource(R.drawable.shape_bg_incoming_bubble);
            }
        }
    }
}
