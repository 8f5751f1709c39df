// Stand-in for androidx.appcompat's ActionBar (the library is not served here): hands each call on
// to the platform android.app.ActionBar.
package androidx.appcompat.app;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {

    /**
     * A subclass of the platform ActionBar.LayoutParams here, so setCustomView can pass it on
     * unchanged; appcompat's own LayoutParams extends ViewGroup.MarginLayoutParams.
     */
    public static class LayoutParams extends android.app.ActionBar.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private final android.app.ActionBar _bar;

    ActionBar(android.app.ActionBar bar) {
        _bar = bar;
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        _bar.setDisplayShowTitleEnabled(enabled);
    }

    public void setDisplayShowCustomEnabled(boolean enabled) {
        _bar.setDisplayShowCustomEnabled(enabled);
    }

    public void setDisplayShowHomeEnabled(boolean enabled) {
        _bar.setDisplayShowHomeEnabled(enabled);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        _bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setCustomView(View view, LayoutParams params) {
        _bar.setCustomView(view, params);
    }

    public void setBackgroundDrawable(Drawable d) {
        _bar.setBackgroundDrawable(d);
    }

    public void setTitle(CharSequence title) {
        _bar.setTitle(title);
    }
}
