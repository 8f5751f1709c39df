/*
 * Sends debug lines to the Android log under the tag "milator" while the public DEBUG switch is
 * on.
 */
package milator.util;

import android.util.Log;

/**
 * Debug output, written only while DEBUG is on.
 */
public class Dbg {
    public static boolean DEBUG = false;

    public static void println(String msg) {
        if (DEBUG)
            Log.d("milator", String.valueOf(msg));
    }
}
