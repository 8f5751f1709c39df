// Stand-in for androidx.appcompat's AppCompatActivity (the library is not served here): a plain
// Activity whose support action bar hands on to the platform action bar.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity directly, unlike AppCompat's AppCompatActivity, which extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {

    /** Null when the window has no platform action bar (a theme without one). */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /** Re-runs onCreateOptionsMenu / onPrepareOptionsMenu. */
    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
