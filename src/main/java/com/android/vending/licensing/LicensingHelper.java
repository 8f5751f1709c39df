/*
 * Runs one license check through a LicenseChecker built from a StrictPolicy and the key returned
 * by AppType, and passes the outcome to a single listener as allowed, isError and message. The
 * constructor wires the checker to the inner callback, startCheck starts the check with that
 * callback, and cleanup, also reached through cancel, destroys the checker. Calling startCheck
 * after cleanup throws NullPointerException because mChecker is then null.
 */
package com.android.vending.licensing;

import android.content.Context;

import milator.storage.AppType;

/**
 * Wraps a LicenseChecker and reports the license check result
 * to a LicensingHelperListener.
 */
public class LicensingHelper
{
    private LicensingHelperListener _receiver;

    public LicensingHelper(Context context, String deviceId, LicensingHelperListener rl)
    {
        Policy policy = new StrictPolicy();
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        // Construct the LicenseChecker with a Policy.
        String licensingKey = AppType.getBase64LicensingKey();
        mChecker = new LicenseChecker(context, deviceId, policy, licensingKey);
        _receiver = rl;
    }
    public void startCheck()
    {
        mChecker.checkAccess(mLicenseCheckerCallback);
    }
    public void cleanup()
    {
        // Nulling mChecker makes a second cleanup or cancel do nothing; any exception thrown by
        // onDestroy is swallowed.
        try {
            if (mChecker != null) {
                mChecker.onDestroy();
                mChecker = null;
            }
        } catch (Exception e) {
        }
    }

    public void cancel() {
       cleanup();
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow() {
             // A null listener drops the result silently; an allow reports allowed true, no error
             // and an empty message.
             if (_receiver != null) {
                 _receiver.licenseCheckResult(true, false, "");
             }
        }

        public void dontAllow() {
             if (_receiver != null) {
                 _receiver.licenseCheckResult(false, false, "");
             }
        }

        /**
         * Errors report allowed false with isError true, so the listener can tell a failed check
         * from a plain denial.
         */
        public void applicationError(ApplicationErrorCode errorCode) {
             if (_receiver != null) {
                 String s = errorStringFromCode(errorCode);
                 _receiver.licenseCheckResult(false, true, s);
             }
        }

         /**
          * Builds a CODE:description message for each known error code; any other code yields
          * Unknown error.
          */
         String errorStringFromCode(ApplicationErrorCode errorCode) {
            String s;
            switch (errorCode) {
                case INVALID_PACKAGE_NAME:
                    s = "INVALID_PACKAGE_NAME:Package is not installed.";
                    break;
                case NON_MATCHING_UID:
                    s = "NON_MATCHING_UID:Requested for a package that is not the current app.";
                    break;
                case NOT_MARKET_MANAGED:
                    s="NOT_MARKET_MANAGED:Market does not know about the package.";
                    break;
                case CHECK_IN_PROGRESS:
                    s= "CHECK_IN_PROGRESS:A previous check request is already in progress.  Only one check is allowed at a time.";
                    break;
                case INVALID_PUBLIC_KEY:
                    s="INVALID_PUBLIC_KEY:Supplied public key is invalid.";
                    break;
                case MISSING_PERMISSION:
                    s="MISSING_PERMISSION:App must request com.android.vending.CHECK_LICENSE permission.";
                    break;
                default:
                    s="Unknown error.";
            }
            return s;
        }
    }
    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;
}
