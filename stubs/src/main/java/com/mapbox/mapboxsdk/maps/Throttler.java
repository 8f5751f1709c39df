// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

/** Coalesces calls: invoke() runs the target once, on the main looper, delayMs after the first call since the last run. */
class Throttler {
    interface Throttable {
        void funcWithNoArg();
    }

    private final long _delayMs;
    private final Throttable _target;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _pending;

    Throttler(long delayMs, Throttable target) {
        _delayMs = delayMs;
        _target = target;
    }

    void invoke() {
        if (_pending) {
            return;
        }
        _pending = true;
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _pending = false;
                _target.funcWithNoArg();
            }
        }, _delayMs);
    }
}
