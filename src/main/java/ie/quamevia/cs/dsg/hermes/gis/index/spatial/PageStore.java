package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.asynch.Lock;
import ie.quamevia.cs.dsg.hermes.gis.asynch.LockManager;
import ie.quamevia.cs.dsg.hermes.gis.asynch.LockTimeoutException;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.tools.benchmark.IOAccounting;

import java.util.Stack;

/**
 * Represents an abstract container for pages representing a tree node.
 * Extensions can be provided to support different persistence mechanisms for
 * tree nodes.
 *
 */
public abstract class PageStore implements IOAccounting {

    public static final String PAGE_SIZE_PROPERTY = "index.spatial.storage.pagesize";

    /**
     * Raw stack of free pages. getFreePages hands out this stack itself, so changes made by
     * callers act on the store's own stack.
     */
    private Stack freePages;

    private LockManager lockManager;
    private int pageSize;

    public Stack getFreePages() {
        return freePages;
    }

    public void setFreePages(Stack freePages) {
        this.freePages = freePages;
    }

    /**
     * Constructor.
     */
    public PageStore() {
        // Each store has its own lock manager, so locks only exclude users of the same store.
        this.lockManager = new LockManager();
        // Read once at construction. parseInt throws NumberFormatException when the value is
        // absent or not a number.
        pageSize = Integer.parseInt(MobileGIS.getProperties().getProperty(PAGE_SIZE_PROPERTY));
        freePages = new Stack();
    }

    /**
     * Get a write lock
     *
     * @return a Lock
     * @throws LockTimeoutException
     */
    public Lock getWriteLock() throws LockTimeoutException {
        // Exclusive lock. It is held until passed back to releaseLock, and LockTimeoutException is
        // thrown if it cannot be obtained in time.
        return lockManager.aquireExclusive();
    }

    /**
     * Get a read lock
     *
     * @return a Lock
     * @throws LockTimeoutException
     */
    public Lock getReadLock() throws LockTimeoutException {
        // Shared lock, to be released through releaseLock like the write lock.
        return lockManager.aquireShared();
    }

    /**
     * Release lock
     *
     * @param lock
     */
    public void releaseLock(Lock lock) {
        lockManager.release(lock);
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Read a <code>TreeNode</code> from the underlying store.
     *
     * @param entry
     *            a record indication which <code>TreeNode</code> to
     *            read.
     * @param parent
     * @return a <code>TreeNode</code> at the location specified by
     *         <code>entry</code>.
     */
    public abstract TreeNode getNode(IndexEntry entry, TreeNode parent) throws TreeException;

    /**
     * Create an empty <code>TreeNode</code> and assign a new location in the
     * store.
     *
     * @param leaf
     *            indicates if the <code>TreeNode</code> is a leaf page.
     * @return an empty <code>TreeNode</code> at a new location in the store.
     */
    public abstract TreeNode getEmptyNode(boolean leaf);

    /**
     * Free a <code>TreeNode</code> in the store.
     *
     * @param node
     *            the <code>TreeNode</code> to free.
     */
    public abstract void free(TreeNode node);

    /**
     * Get the root node of the Tree.
     *
     * @return the root node of the Tree.
     */
    public abstract TreeNode getRoot();

    /**
     * Set the root node of the Tree.
     *
     * @param node
     *            the <code>TreeNode</code> which is the new root.
     */
    public abstract void setRoot(TreeNode node) throws TreeException;

    /**
     * Create an index entry pointing to the given node.
     *
     * @param node
     * @return the entry pointing to <code>node</code>.
     */
    public abstract IndexEntry createEntryPointingNode(TreeNode node);

    /**
     * Close the underlying store implementation.
     *
     * @throws TreeException
     */
    public abstract void close() throws TreeException;

}
