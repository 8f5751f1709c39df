/*
 * Callback through which a licence check reports whether use is allowed.
 */
package com.android.vending.licensing;

/**
 * Receives the result of a LicensingHelper check. error is true when the check itself failed; the
 * message then says why.
 */
public interface LicensingHelperListener
{
    void licenseCheckResult(boolean allowed, boolean error, String message);
}
