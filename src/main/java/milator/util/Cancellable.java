/*
 * Lets a caller ask running work to stop through a single call.
 */
package milator.util;

/**
 * A piece of work that can be asked to stop.
 */
public interface Cancellable {
    void cancel();
}
