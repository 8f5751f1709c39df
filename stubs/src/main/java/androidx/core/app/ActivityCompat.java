// Stand-in for androidx.core's ActivityCompat (the library is not served here): hands on to the
// platform's runtime permission request.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    /** The result comes back in the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Null or empty permission names are not checked here; the library rejects them.
        activity.requestPermissions(permissions, requestCode);
    }
}
