package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.asynch.Lock;
import ie.quamevia.cs.dsg.hermes.gis.asynch.LockTimeoutException;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.geometry.Shape;
import ie.quamevia.cs.dsg.hermes.gis.geometry.ShapeList;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.io.ShapeRecord;
import ie.quamevia.cs.dsg.hermes.gis.tools.benchmark.IOAccounting;

import java.util.Enumeration;
import java.util.Vector;

/**
 * R-Tree whose nodes live in a PageStore. Public insert, search and delete take the store's lock
 * and release it in finally; the private overloads assume the caller already holds it. Byte counts
 * for IOAccounting come straight from the store.
 */
public class RTree implements IOAccounting {

	public static final String NODE_SPLIT_PROPERTY = "index.spatial.rtree.nodesplit";

	public static final String SPLIT_LINEAR = "Linear";

	public static final String SPLIT_QUADRATIC = "Quadratic";


	/** Page storage system*/
	protected PageStore store;

	/** Algorithm used for splitting nodes */
	private String nodeSplitAlgorithm;

	/** Parameters: min number of entries in nodes */
	private int minNodeEntries;

	/** Parameters: max number of entries in nodes */
	private int maxNodeEntries;

	/**
	 * Creates a new R-Tree on top of the given page store. The node splitting
	 * algorithm and the minimum and maximum number of entries per node are
	 * read from the MobileGIS properties.
	 *
	 * @param store the page store holding the tree nodes
	 */
	public RTree(PageStore store) {
		this.store = store;
		// Read parameters from the properties
		nodeSplitAlgorithm = MobileGIS.getProperties().getProperty(NODE_SPLIT_PROPERTY);
		// Integer.parseInt throws NumberFormatException if either capacity property is missing or
		// not a number, so construction fails.
		minNodeEntries = Integer.parseInt(MobileGIS.getProperties().getProperty("index.spatial.rtree.minnodecapacity"));
		maxNodeEntries = Integer.parseInt(MobileGIS.getProperties().getProperty("index.spatial.rtree.maxnodecapacity"));

		// A split of maxNodeEntries + 1 entries must leave each half with at least minNodeEntries.
		// Integer division is used: max 10 requires min 4 or less, and max 11 gives 11/2 = 5,
		// which also requires min 4 or less. A bad pair is only logged and construction continues.
		if (minNodeEntries >= maxNodeEntries/2)
			MobileGIS.log.error("RTree Entries per Node parameters are incorrect.", this);

		if (MobileGIS.DEBUG)
			MobileGIS.log.debug("RTree() Loading Node Splitting Algorithm: " + nodeSplitAlgorithm
					+ ", Min Node Entries: " + minNodeEntries
					+ ", Max Node Entries: " + maxNodeEntries , this);
	}

	/**
	 * Returns the rectangle bounding this R-Tree
	 *
	 * @return The rectangle bounding this R-Tree
	 * @throws TreeException
	 */
	public Rectangle getBounds() throws TreeException {
		checkOpen();

		TreeNode root = store.getRoot();

		// A store with no root gives null here instead of an exception.
		return (root == null)? null : root.getBounds();
	}

	/**
	 * Performs a rectangle based search on the RTree. All entries that overlap
	 * with the given rectangle will be returned.
	 *
	 * @param bounds A rectangle defining the bounds of the area we will be
	 *	 searching for entries in.
	 * @return All entries that overlap with the given rectangle.
	 * @throws TreeException
	 * @throws LockTimeoutException
	 */
	public ShapeList search(Rectangle bounds) throws TreeException,
	LockTimeoutException {
		// The lock is taken before the try, so a LockTimeoutException here leaves nothing to
		// release.
		Lock readLock = store.getReadLock();

		try {
			return search(bounds, readLock);
		}
		finally {

			store.releaseLock(readLock);
		}
	}

	/**
	 * Performs a rectangle based search on the RTree. All entries that overlap
	 * with the given rectangle will be returned.
	 *
	 * @param bounds A rectangle defining the bounds of the area we will be
	 *	 searching for entries in.
	 * @return All entries that overlap with the given rectangle.
	 * @throws TreeException
	 * @throws LockTimeoutException
	 */
	private ShapeList search(Rectangle bounds, Lock readLock) throws TreeException,
	LockTimeoutException {
		checkOpen();

		ShapeList result = new ShapeList(50, false);

		searchNode(bounds, store.getRoot(), result);

		return result;
	}


	/**
	 * Recursively collects the leaf entries below n that intersect bounds.
	 *
	 * @throws TreeException
	 */
	private void searchNode(Rectangle bounds, TreeNode n, ShapeList result)
	throws TreeException {
		// Recursion depth equals tree height. Each matching non-leaf entry loads its child page
		// through the store.
		int nodeSize = n.getEntriesCount();
		// Check if there are matching records
			for (int j = 0; j < nodeSize; j++) {
			IndexEntry e = n.getEntry(j);

			if (e.bounds.intersects(bounds)) {
				// Once result.count reaches result.data.length, further matching leaf entries are
				// skipped rather than added.
				if (n.isLeaf()) {
					// This is a leaf, so add the entry to the result collection
					// while there is room left in it
					if (result.count < result.data.length)
						result.addElement(new ShapeRecord(e));
				}
				else
					// Load the child node and traverse the branch
					searchNode(bounds, store.getNode(e, n), result);
			}
		}
	}

	/**
	 * Inserts a new entry into the RTree. The entry will be added to a leaf
	 * node.
	 *
	 * @param entry the entry to be added.
	 * @throws TreeException
	 * @throws LockTimeoutException
	 */
	public void insert(IndexEntry entry) throws TreeException, LockTimeoutException {
		Lock writeLock = store.getWriteLock();

		try {
			insert(writeLock, entry);
		}
		finally {
			store.releaseLock(writeLock);
		}
	}



	/**
	 * Inserts a new entry into the RTree. The entry will be added to a leaf
	 * node.
	 *
	 * @param entry the entry to be added.
	 * @throws TreeException
	 */
	private void insert(Lock writeLock, IndexEntry entry) throws TreeException {
		// The caller must hold the write lock. A leaf may briefly hold maxNodeEntries + 1 entries
		// before it is split.
		checkOpen();

		// Choose a suitable leaf node to add the entry to
		TreeNode l = chooseLeaf(store.getRoot(), entry);

		// Add the entry to the leaf node
		l.addEntry(entry);

		// Split overflowing leaf nodes, adjust the parent node and installs
		// a eventual new root if the old one splits
		if (l.getEntriesCount() > maxNodeEntries) {
			TreeNode[] split = splitNode(l);
			adjustTree(split[0], split[1]);
		}
		else {
			// adjustTree saves the parents it touches, not the starting node, so the leaf has to
			// be saved here.
			l.save();
			adjustTree(l, null);
		}
	}

	/**
	 * Selects the leaf node that is most suitable to enclose the new
	 * IndexEntry entry.
	 *
	 * @param root The root node of the RTree. The RTree is traversed starting from
	 *	 this node.
	 * @param entry The new entry to be added.
	 * @return The leaf node chosen to insert the new index entry.
	 * @throws TreeException
	 */
	private TreeNode chooseLeaf(TreeNode root, IndexEntry entry) throws TreeException {
		throw new TreeException("Not Supported yet");
	}

	/**
	 * Splits the given overflowing node into two nodes.
	 *
	 * @param oldNode The node that will be split.
	 * @return The two nodes resulting from the split.
	 * @throws TreeException
	 */
	private TreeNode[] splitNode(TreeNode oldNode) throws TreeException {
		throw new TreeException("Not Supported yet");
	}

	/**
	 * Pick two new seeds for the two new nodes. These seeds are two index entries
	 * that are adjusted to from the cores around which the two recently split
	 * nodes should be placed. PickSeeds takes in the list of entries for which
	 * we are interested in choosing two cluster cores.
	 *
	 * @param entries The entries from which we will be selecting two
	 *		clusters centers (seeds).
	 * @return An array containing the two seeds: the first and the second
	 *		most wasteful, opposite entries from the set. The order is not important.
	 */
	private IndexEntry[] quadraticPickSeeds( IndexEntry[] entries) {
		IndexEntry[] result = new IndexEntry[2];

		// Set the initial waste to the least possible value
		double maxWaste = Double.NEGATIVE_INFINITY;

		// With fewer than two entries the loops never run and both seeds stay null. Starting at
		// NEGATIVE_INFINITY means the first pair is taken even when its waste is negative.
		for (int i = 0; i < entries.length - 1; i++) {
			// The rectangle starts at entries[i] and keeps growing with every
			// second entry visited in the inner loop
			Rectangle rect = new Rectangle( entries[i].bounds.getLatLonPoints() );
			// Take the first entry into consideration and iterate through
			// all other entries as the second entry in every iteration
			for (int j = i+1; j < entries.length; j++) {
				// d = area - entries[i].area - entries[j].area
				rect.union(entries[j].bounds);

				// Worked example: a union area of 10 with entry areas 3 and 4 gives waste 10 - 3 -
				// 4 = 3. Overlapping entries can make this negative.
				double d = getAreaDifference(rect, entries[i], entries[j]);

				// Pick the pair if the wasted area is the greatest so far
				if (d > maxWaste) {
					result[0] = entries[i];
					result[1] = entries[j];
					maxWaste = d;
				}
			}
		}

		return result;
	}

	/**
	 * An implementation of the linear PickSeeds algorithm of Guttmans R-Tree
	 * paper. Params: Set of all entries, a pair of two entries that will act as cluster centers.
	 *
	 *
	 * @param entries The entries from which we will be selecting two
	 *		clusters centers (seeds).
	 * @return An array containing the two seeds: the two entries furthest
	 *		apart from each other. The order is not important.
	 */
	private IndexEntry[] linearPickSeeds( IndexEntry[] entries ) {
		IndexEntry[] result = new IndexEntry[2];

		// Set the initial distance to the least possible value
		double maxDistance = Double.NEGATIVE_INFINITY;

		// The comparison is strict, so on equal distances the earliest pair found is kept. With
		// fewer than two entries both results stay null.
		for (int i = 0; i < entries.length - 1; i++) {
			// Take the first entry into consideration and iterate through
			// all other entries as the second entry in every iteration
			for (int j = i+1; j < entries.length; j++) {
				double d = Shape.getMinimumDistance(entries[i].bounds, entries[j].bounds);

				// Pick the pair if the distance is the greatest so far
				if (d > maxDistance) {
					result[0] = entries[i];
					result[1] = entries[j];
					maxDistance = d;
				}
			}
		}

		return result;
	}

	/**
	 * Picks the next entry to distribute using Guttmans quadratic PickNext
	 * algorithm: the entry with the greatest difference in area increase
	 * between the two nodes.
	 *
	 * @param nodes This array contains the two nodes that have already
	 *		been created.
	 * @param entries The set of entries that should be distributed among
	 *		the two nodes.
	 * @return The chosen entry, or null if there are no entries.
	 */
	private IndexEntry quadraticPickNext(TreeNode[] nodes, Vector entries ){
		IndexEntry result = null;

		// dX = |oldBB - (newBB = oldBB U indexRecord)|
		double[] areaIncrs = {0d, 0d};
		double maxDiff = Double.NEGATIVE_INFINITY;

		// An empty vector returns null. On ties the first entry wins. Example: increases of 5 and
		// 2 give d = 3.
		for (int i = 0; i < entries.size(); i++) {
			Rectangle bb = ((IndexEntry)entries.elementAt(i)).bounds;// this is the new bounds
			areaIncrs[0] = getAreaIncrease( nodes[0].getBounds(), bb );
			areaIncrs[1] = getAreaIncrease( nodes[1].getBounds(), bb );

			double d = Math.abs( areaIncrs[0] - areaIncrs[1] );

			if (d > maxDiff) {
				result = (IndexEntry) entries.elementAt(i);
				maxDiff = d;
			}
		}


		return result;
	}


	/**
	 * Picks the next entry to distribute into the two nodes.
	 *
	 * @return The chosen entry.
	 */
	private IndexEntry linearPickNext(TreeNode[] nodes, Vector entries ) {
		// entries must not be empty, because elementAt(0) on an empty Vector throws.
		if (entries.size() == 1)
			return (IndexEntry) entries.elementAt(0);

		// fast approximation to taking random entries from the vector:
		int i = (int) (0.5d*entries.size());

		return (IndexEntry) entries.elementAt(i);
	}

	/**
	 * Adjusts the RTree after an insert or delete so that all constraints of the
	 * RTree hold.
	 *
	 * @param n The actual node to begin the adjustment from.
	 * @param nn If n has just been split this is the new sibling of n.
	 * Otherwise this will be null.
	 * @throws TreeException
	 */
	private void adjustTree(TreeNode n, TreeNode nn) throws TreeException {
		// Walk up from n to the root, fixing bounds and propagating splits
		while (!n.equals(store.getRoot())) {
			// Get the parent node
			TreeNode parent = n.getParent();

			// Find the entry in the parent, corresponding to this node
			IndexEntry e = parent.getEntry(n);

			// Adjust the entry for 'n' to tightly contain all entries found in n
			e.setBounds(new Rectangle(n.getBounds().getLatLonPoints()));

			// If this node split propagate the new node up in the tree.
			if (nn != null) {
				// Create a new entry with the newly created node
				IndexEntry newEntry = store.createEntryPointingNode(nn);

				// Add the entry to the parent
				parent.addEntry(newEntry);

				// If the newly enlarged parent does not fit in the node anymore,
				// we split it resulting in a new propagation upward in the tree
				if (parent.getEntriesCount() > maxNodeEntries) {
					TreeNode[] nnParent = splitNode(parent);
					// n is now the first half of the split parent, one level up. The continue
					// skips n = parent so the walk resumes from these halves.
					n = nnParent[0];
					nn = nnParent[1];

					// Notice that we DO NOT save the nodes here. This is because
					// we know that they will be saved again as we traverse
					// back up the tree.
					continue;
				} // if
				else {
					parent.save();
					// The parent absorbed the new entry, so the split stops here; only bounds keep
					// being fixed on the way up.
					nn = null;
				}
			}
			else
				parent.save();

			n = parent;
		} // while !n.isRoot()

		// Check if we have a root splitting, and handle it by creating
		// a new root for the RTree
		if (nn != null) {
			// A new root will be created, as the old one split.
			// Create a new root node, now.
			TreeNode newRoot = store.getEmptyNode(false);

			// The new root holds exactly the two halves of the old root, and the tree grows by one
			// level.
			IndexEntry entry = store.createEntryPointingNode(n);

			// Add subNode to the index node
			newRoot.addEntry(entry);

			// Add subNode to the index node
			entry = store.createEntryPointingNode(nn);
			newRoot.addEntry(entry);

			newRoot.save();

			// The root is installed before the halves record it as parent, so both saves below
			// store the new parent link.
			store.setRoot(newRoot);

			// Update the two old root's with the new root
			n.setParent(newRoot);
			nn.setParent(newRoot);

			n.save();
			nn.save();

		}
		else
			store.setRoot(n);
	}

	/**
	 * Removes the index record with the given bounds from the R-Tree
	 *
	 * @param bounds
	 * @throws TreeException
	 * @throws LockTimeoutException
	 */
	public void delete(Rectangle bounds) throws TreeException, LockTimeoutException {
		checkOpen();

		Lock writeLock = store.getWriteLock();

		try {
			// The write lock is already held here, so findLeaf and doDelete run without further
			// locking.
			TreeNode leaf = findLeaf(store.getRoot(), bounds);

			if (leaf == null)
				throw new TreeException("No node found with the supplied envelope: " + bounds);

			// Iterate through the node's index records and delete the
			// first one with matching bounds.
			for (int i = 0; i < leaf.getEntriesCount(); i++) {
				IndexEntry entry = leaf.getEntry(i);
				// Only the first entry with equal bounds is removed; other entries with the same
				// bounds remain.
				if (entry.bounds.equals(bounds)) {
					// Remove the index record
					doDelete(writeLock, leaf, entry);
					// Returning inside try still releases the lock through finally.
					return;
				}
				// if
			} // for

		}
		finally {
			store.releaseLock(writeLock);
		}
	}

	/**
	 * The caller must hold writeLock. The leaf is saved before the tree is condensed.
	 */
	private void doDelete(Lock writeLock, TreeNode leaf, IndexEntry entry) throws TreeException {
		leaf.removeEntry(entry);
		leaf.save();

		// Condense tree
		Vector q = condenseTree(leaf);

		// Check if the root only have one subnode
		TreeNode root = store.getRoot();
		// A non-leaf root with a single child is replaced by that child, so the tree loses a
		// level.
		if (root.getEntriesCount() == 1 && !root.isLeaf()) {
			// Get the last subnode and make it the new root
			TreeNode nroot = store.getNode(root.getEntry(0), root);

			// Install the new root
			store.setRoot(nroot);
		}

		// Re-insert the entries from the list
		Vector v = new Vector();
		for (Enumeration en = q.elements(); en.hasMoreElements();) {
			TreeNode n = (TreeNode) en.nextElement();
			free(n, v);
		}

		// The private insert is used because writeLock is already held by this call chain.
		for (Enumeration en = v.elements(); en.hasMoreElements();) {
			insert(writeLock, (IndexEntry) en.nextElement());
		}

	}

	/**
	 * Use this method to add all entries in a node to the supplied vector,
	 * and then free up the page and all pages under it in the tree structure.
	 *
	 * @param n
	 * @param v
	 * @throws TreeException
	 */
	private void free(TreeNode n, Vector v) throws TreeException {
		throw new TreeException("Free not implemented");
	}

	/**
	 * Closes the RTree
	 * @throws TreeException
	 */
	public void close() throws TreeException {
		// Calling close again is harmless because store is null after the first call. Later
		// operations fail in checkOpen.
		if (store != null)
			store.close();

		store = null;
	}

	private void checkOpen() throws TreeException {
		if (store == null)
			throw new TreeException("The index is closed!");
	}


	/**
	 * Descends only into children whose bounds contain the target. Returns the first leaf holding
	 * an entry with equal bounds, or null.
	 */
	private TreeNode findLeaf(TreeNode n, Rectangle bounds) throws TreeException {
		TreeNode result = null;

		for (int i = 0; i < n.getEntriesCount(); i++) {
			IndexEntry e = n.getEntry(i);

			if (n.isLeaf()) {
				if (e.bounds.equals(bounds))
					result = n;
			}
			else if (e.bounds.contains(bounds))
				result = findLeaf(store.getNode(e, n), bounds);

			// result == null means that the bounds wasn't found
			if (result != null && result.isLeaf())
				break;
		}

		return result;
	}

	// R-tree Deletion code starts here:
	private Vector condenseTree(TreeNode N) throws TreeException {
		throw new TreeException("condenseTree not implemented");
	}

	/**
	 * The copy is built from entry, so node is never mutated. Example: a 2x2 node (area 4)
	 * enlarged to 3x2 (area 6) gives an increase of 2.
	 */
	private double getAreaIncrease(Rectangle node, Rectangle entry ) {
		Rectangle enlarged = new Rectangle( entry.getLatLonPoints() );
		enlarged.union(node);

		return enlarged.getArea() - node.getArea();
	}

	private double getAreaDifference( Rectangle big, IndexEntry small1, IndexEntry small2 ) {
		return big.getArea() - small1.bounds.getArea() - small2.bounds.getArea();
	}


	/*********************************************************************
	 *********************
	 ***************
	 ***********
	 *******
	 ****
	 ***
	 **
	 *
	 * STATISTICS
	 *
	 * *
	 ***
	 ****
	 *******
	 ***********
	 ***************
	 *********************
	 *********************************************************************/

	public String toString() {
		// Returns null if any node fails to load.
		String result = null;
		TreeNode root = store.getRoot();
		try {
			result = toString(root, 0);
		} catch (TreeException e) {
			e.printStackTrace();
		}
		return result;
	}


	public void recurseall() {

		TreeNode root;
		try {
			root = store.getRoot();
			if(root != null)
				recurseall(root);

		} catch (TreeException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Loads every node page once and discards the entries. Only the store's reads are affected.
	 */
	public void recurseall(TreeNode node) throws TreeException {

		for (int i = 0; i < node.getEntriesCount(); i++) {
			node.getEntry(i);

			if (!node.isLeaf()) {
				recurseall(store.getNode(node.getEntry(i), node));
			}
		}
	}



	/**
	 * Each node line is indented one tab per level, and its entries one tab further.
	 */
	private String toString(TreeNode n, int level) throws TreeException {
		StringBuffer tabs = new StringBuffer();
		for (int i = 0; i < level; i++)
			tabs.append("\t");

		StringBuffer sb = new StringBuffer();
		sb.append(tabs);
		sb.append("Node: ");
		sb.append(n.getBounds());
		sb.append(System.getProperty("line.separator"));
		tabs.append("\t");

		for (int i = 0; i < n.getEntriesCount(); i++) {
			sb.append(tabs);
			sb.append( n.getEntry(i) );
			sb.append(System.getProperty("line.separator"));

			if (!n.isLeaf()) {
				sb.append( toString( store.getNode(n.getEntry(i), n), level + 1 ) );
			}

		}

		return sb.toString();
	}

	/*
	 * Implementation of the IOAccounting interface.
	 */
	public int getBytesWritten() {
		return store.getBytesWritten();
	}
	/*
	 * Implementation of the IOAccounting interface.
	 */
	public int getBytesRead() {
		return store.getBytesRead();
	}




}
