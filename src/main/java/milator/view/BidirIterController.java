/*
 * Wraps an inflated pair of left and right arrow buttons for stepping backwards and forwards
 * through items. Callers add getBidirControls to their layout, toggle each arrow with the enable
 * setters, and register this class's own OnClickListener, which receives the button that was
 * pressed.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class BidirIterController {
    private Context  _context;

    private LinearLayout   _topView;

    private ImageButton    _leftButton;
    private ImageButton    _rightButton;
    private OnClickListener _nextIterListener;
    private OnClickListener _prevIterListener;

    public BidirIterController(Context c)
    {
        _context = c;
        LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _topView = (LinearLayout)inflater.inflate(R.layout.bidir_iter_controls, null);
        _leftButton = (ImageButton)_topView.findViewById(R.id.left_arrow_button);
        _rightButton = (ImageButton)_topView.findViewById(R.id.right_arrow_button);
        _nextIterListener = null;
        _prevIterListener = null;
    }

    public void setVisibility(int visibility) {
        _topView.setVisibility(visibility);
    }

    /**
     * Disabling hides the arrow with INVISIBLE rather than GONE, so it keeps its space and the
     * other arrow does not shift. Visibility is set only when it actually changes.
     */
    public void setNextIterEnabled(boolean enabled)
    {
        int currVisibility = _rightButton.getVisibility();
        if (enabled) {
            if (currVisibility != View.VISIBLE)
                _rightButton.setVisibility(View.VISIBLE);
        }
        else {
            if (currVisibility != View.INVISIBLE)
                _rightButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setPrevIterEnabled(boolean enabled)
    {
        int currVisibility = _leftButton.getVisibility();
        if (enabled) {
            if (currVisibility != View.VISIBLE)
                _leftButton.setVisibility(View.VISIBLE);
        }
        else {
            if (currVisibility != View.INVISIBLE)
                _leftButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * The stored listener is read at click time, so passing null later turns clicks into no-ops
     * while the button keeps its click handler.
     */
    public void setNextIterClickListener(
        OnClickListener onClickListener)
    {
        _nextIterListener = onClickListener;
        _rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                if (_nextIterListener != null) {
                    _nextIterListener.OnClick(_rightButton);
                }
            }
        }
        );
    }

    public void setPrevIterClickListener(
        OnClickListener onClickListener)
    {
        _prevIterListener = onClickListener;
        _leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                if (_prevIterListener != null) {
                    _prevIterListener.OnClick( _leftButton );
                }
            }
        }
        );
    }

    public LinearLayout getBidirControls() {
        return _topView;
    }

    /**
     * Separate from View.OnClickListener, so callers implement OnClick with a capital O. The
     * argument is the arrow that was pressed.
     */
    public static interface OnClickListener {
        public void OnClick(View v);
    }
}
