/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis.asynch;

/** A held lock of a LockManager, shared or exclusive. */
public class Lock {
    final boolean exclusive;

    Lock(boolean exclusive) {
        this.exclusive = exclusive;
    }
}
