/*
 * Adapts ScaleGestureDetector to VersionedGestureDetector: each scale step's factor is forwarded
 * to mListener.onScale. onTouchEvent feeds only multi-pointer events to the detector and reports
 * true only while a scale gesture is in progress.
 */
package milator.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

class FroyoDetector extends VersionedGestureDetector {
    private ScaleGestureDetector mDetector;
    /**
     * mListener is read when the callback fires, not when this field is initialized, so its
     * assignment in the constructor comes first.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener _actualListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return mListener.onScale(detector.getScaleFactor());
        }
    };
    private OnGestureListener mListener;

    public FroyoDetector(Context context, OnGestureListener listener) {
        mListener = listener;
        mDetector = new ScaleGestureDetector(context, _actualListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        // Single-pointer events never reach the detector and are left for other handlers.
        if (pointerCount <= 1) {
            return false;
        }
        mDetector.onTouchEvent(event);
        if (mDetector.isInProgress()) {
            return true;
        }
        return false;
    }
}
