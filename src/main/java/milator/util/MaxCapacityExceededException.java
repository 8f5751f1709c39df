/*
 * Checked exception; the Throwable constructor keeps only the cause's toString text.
 */
package milator.util;

public class MaxCapacityExceededException extends Exception {

    public MaxCapacityExceededException(Throwable t) {
    	super(t.toString());
    }

    public MaxCapacityExceededException(String s)
    {
    	super(s);
    }
}
