/*
 * Checked exception whose message is a given string or another throwable's toString text.
 */
package milator.util;

public class VersionChangeException extends Exception {

    public VersionChangeException(Throwable t) {
        super(t.toString());

    }

    public VersionChangeException(String strMsg) {
        super(strMsg);

    }
}
