/*
 * Reverses a raw Vector in place through Collections.reverse.
 */
package milator.util;

import java.util.Collections;
import java.util.Vector;

public class CollectionUtil {
    /** Reverses the order of the elements in place. */
    public static void reverse(Vector v) {
        Collections.reverse(v);
    }
}
