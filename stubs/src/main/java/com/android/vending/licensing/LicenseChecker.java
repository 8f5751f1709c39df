// Stand-in for the licence-server client (the licensing library is not served here, and no licence
// server can be had): every check is refused.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /**
     * Accepts any key; the library's constructor rejects a key it cannot decode.
     */
    public LicenseChecker(Context context, String packageName, Policy policy, String base64PublicKey) {
    }

    /** No licence server answers here, so access is never allowed. */
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow();
    }

    public void onDestroy() {
    }
}
