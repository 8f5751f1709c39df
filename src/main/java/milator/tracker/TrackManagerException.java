/*
 * Checked exception for tracker failures; wrapping keeps only the cause's toString text.
 */
package milator.tracker;

public class TrackManagerException extends Exception {
    public TrackManagerException(Throwable e) {
    	super(e.toString());
    }
    
    public TrackManagerException(String msg) {
    	super(msg);
    }
}
