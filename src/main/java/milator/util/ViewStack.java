/*
 * Keeps a stack of integer view ids in which pushing an id already present unwinds back to it
 * instead of adding a duplicate. Ids are stored as Integer objects in a Vector whose last element
 * is the top. pop and peek return null on an empty stack.
 */
package milator.util;

import java.util.Enumeration;
import java.util.Vector;

public class ViewStack {

    private Vector _vec;

    public ViewStack() {
        _vec = new Vector();

    }

    /**
     * Clears and then fills the caller's non-null accumulator with the ids popped during an
     * unwind, topmost first. Example: with stack 3,5,7 and elem 5, the search stops at i = 1 and
     * pops 3-1-1 = 1 id (7), leaving 5 on top. An id that is not found is pushed, except -1.
     */
    public void pushNewView(int elem, Vector toRemoveSoFarAccumulator) {
        toRemoveSoFarAccumulator.removeAllElements();
        boolean bFound = false;
        int i = 0;
        for (Enumeration elems = _vec.elements(); elems.hasMoreElements(); i++) {

            Integer intVal = (Integer) elems.nextElement();
            if (intVal.intValue() == elem) {
                bFound = true;
                break;
            }

        }
        if (bFound) {
            int count;
            count = _vec.size();
            int numToRemove = count - i - 1;
            for (i = 0; i < numToRemove; i++) {
                Object toAdd = pop();
                if (toAdd != null) {
                    toRemoveSoFarAccumulator.addElement(toAdd);
                }
            }
            return;
        } else {
            if (elem == -1) {
                // -1 is never pushed onto the stack
                return;
            }

        }

        _vec.addElement(new Integer(elem));
    }

    public Object pop() {
        Object o = null;
        int n = _vec.size();
        if (n > 0) {
            o = _vec.elementAt(n - 1);
            _vec.removeElementAt(n - 1);
        }
        return o;
    }

    public Object peek() {
        Object o = null;
        int n = _vec.size();
        if (n > 0) {
            o = _vec.elementAt(n - 1);
        }
        return o;
    }

    public boolean empty() {
        return (_vec.size() == 0);
    }

    public int size() {
        return _vec.size();
    }

}
