// Stand-in for the licensing library's Policy (not served here).
package com.android.vending.licensing;

/**
 * Declares no methods; the library's Policy declares allowAccess.
 */
public interface Policy {
}
