/*
 * One-way stop flag: cancel sets it, isCanceled reads it, and nothing here resets it.
 */
package milator.util;

/**
 * A flag that one thread sets to ask a running copy to stop.
 */
public class CancellationSignal {
    /**
     * volatile so the reading thread sees the set without locking.
     */
    private volatile boolean _canceled = false;

    public void cancel() {
        _canceled = true;
    }

    public boolean isCanceled() {
        return _canceled;
    }
}
