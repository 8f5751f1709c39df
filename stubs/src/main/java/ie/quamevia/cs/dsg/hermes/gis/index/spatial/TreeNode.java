/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;

import java.util.Vector;

/**
 * A node of an R-tree: a leaf holds entries of shape records, an inner node holds entries
 * pointing to its child nodes. The page store decides where a node is saved.
 */
public abstract class TreeNode {
    protected final Vector<IndexEntry> entries = new Vector<IndexEntry>();
    protected final boolean leaf;
    protected TreeNode parent;

    protected TreeNode(boolean leaf, TreeNode parent) {
        this.leaf = leaf;
        this.parent = parent;
    }

    public int getEntriesCount() {
        return entries.size();
    }

    public IndexEntry getEntry(int i) {
        return entries.elementAt(i);
    }

    /** The entry of this node that points to child, or null. */
    public abstract IndexEntry getEntry(TreeNode child);

    public void addEntry(IndexEntry entry) {
        entries.addElement(entry);
    }

    public void removeEntry(IndexEntry entry) {
        entries.removeElement(entry);
    }

    public boolean isLeaf() {
        return leaf;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    /** The smallest rectangle holding every entry, or Rectangle.EMPTY for an empty node. */
    public Rectangle getBounds() {
        if (entries.isEmpty())
            return Rectangle.EMPTY;
        float minLat = Float.MAX_VALUE, minLon = Float.MAX_VALUE;
        float maxLat = -Float.MAX_VALUE, maxLon = -Float.MAX_VALUE;
        for (IndexEntry e : entries) {
            float[] p = e.bounds.latlonpoints;
            minLat = Math.min(minLat, p[0]);
            minLon = Math.min(minLon, p[1]);
            maxLat = Math.max(maxLat, p[4]);
            maxLon = Math.max(maxLon, p[5]);
        }
        return new Rectangle(new float[] {minLat, minLon, maxLat, minLon, maxLat, maxLon, minLat, maxLon});
    }

    /** Writes the node to its page. */
    public abstract void save() throws TreeException;
}
