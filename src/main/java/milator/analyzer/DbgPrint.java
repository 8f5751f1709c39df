/*
 * Debug flag set false; both print methods have empty bodies.
 */
package milator.analyzer;

public class DbgPrint {
    public static final boolean DBG_SEG = false;

    public static final void print(String s) {
    }

    public static final void println(String s) {
    }
}
