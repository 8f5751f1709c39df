/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis.asynch;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Readers share the lock, a writer holds it alone; waiting gives up after the timeout. */
public class LockManager {
    private static final long TIMEOUT_MS = 10000;
    private final ReentrantReadWriteLock rw = new ReentrantReadWriteLock();

    public Lock aquireExclusive() throws LockTimeoutException {
        return aquire(rw.writeLock(), true);
    }

    public Lock aquireShared() throws LockTimeoutException {
        return aquire(rw.readLock(), false);
    }

    private Lock aquire(java.util.concurrent.locks.Lock l, boolean exclusive) throws LockTimeoutException {
        try {
            if (l.tryLock(TIMEOUT_MS, TimeUnit.MILLISECONDS))
                return new Lock(exclusive);
        } catch (InterruptedException e) {
            throw new LockTimeoutException(e);
        }
        throw new LockTimeoutException("Timed out waiting for the lock");
    }

    public void release(Lock lock) {
        if (lock.exclusive)
            rw.writeLock().unlock();
        else
            rw.readLock().unlock();
    }
}
