/*
 * Wraps an Enumeration of Integer objects and unboxes each one; any other element type makes
 * nextElement throw ClassCastException.
 */
package milator.util;

import java.util.Enumeration;

public class IntEnumeration {
    Enumeration _iter; 
    
    public IntEnumeration(Enumeration iter) {
        _iter = iter;
    }
    public boolean hasMoreElements() {
        return _iter.hasMoreElements();
    }
    public int nextElement() {
        return ((Integer)_iter.nextElement()).intValue();
    }
}
