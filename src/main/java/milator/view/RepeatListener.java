/*
 * onTouch returns true for down, up and cancel, so the view keeps getting this gesture's events
 * and the release arrives. _repeater reposts itself only while _downView is set. Example: holding
 * for 700 ms gives clicks at 0, 400, 500, 600 and 700 ms, five in all.
 */
package milator.view;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a button that acts while held: one click on press, then a click every
 * REPEAT_INTERVAL ms after INITIAL_INTERVAL ms, until the button is released.
 */
public class RepeatListener implements View.OnTouchListener {

    private static final long INITIAL_INTERVAL = 400;
    private static final long REPEAT_INTERVAL = 100;

    private final View.OnClickListener _clickListener;
    /**
     * Bound to the main looper, so repeated clicks run on the UI thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private View _downView = null;

    private final Runnable _repeater = new Runnable() {
        public void run() {
            // Release clears _downView, so a run that was already dequeued neither clicks nor
            // reposts.
            if (_downView != null) {
                _clickListener.onClick(_downView);
                _handler.postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    public RepeatListener(View.OnClickListener clickListener) {
        _clickListener = clickListener;
    }

    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new press first drops any queued repeat, so two repeat chains never run at
                // once.
                _handler.removeCallbacks(_repeater);
                _downView = view;
                view.setPressed(true);
                _clickListener.onClick(view);
                _handler.postDelayed(_repeater, INITIAL_INTERVAL);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _handler.removeCallbacks(_repeater);
                view.setPressed(false);
                _downView = null;
                return true;
        }
        return false;
    }
}
