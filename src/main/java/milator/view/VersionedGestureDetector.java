/*
 * Declares the contract for a pinch-zoom detector: an abstract touch-event consumer and a listener
 * through which scale factors are delivered, each returning whether it acted on its input.
 */
package milator.view;

import android.view.MotionEvent;

/**
 * Gesture detector that hands pinch-zoom scale factors to its listener.
 */
public abstract class VersionedGestureDetector {

    public interface OnGestureListener {
        /**
         * True when the scale factor was used.
         */
        public boolean onScale(float scaleFactor);
    }

    /**
     * True when the event belongs to a gesture this detector handles.
     */
    public abstract boolean onTouchEvent(MotionEvent event);
}
