// Stand-in for the licensing library's StrictPolicy (not served here).
package com.android.vending.licensing;

public class StrictPolicy implements Policy {
}
