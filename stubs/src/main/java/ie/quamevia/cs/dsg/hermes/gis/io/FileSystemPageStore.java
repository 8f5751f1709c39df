/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis.io;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.PageStore;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.TreeException;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.TreeNode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * R-tree nodes kept in a file of pages of getPageSize() bytes (big-endian). Page 0 holds the
 * offset of the root page (long). A node page holds: byte leaf (1 or 0), int entry count, then per
 * entry float minLat, minLon, maxLat, maxLon, int id, shapeType, offset, contentLength and long
 * pointOffset (the page of the child node; 0 in a leaf). A missing or empty file starts as a tree
 * with one empty leaf. Freed pages are reused.
 */
public class FileSystemPageStore extends PageStore {
    private static final int NODE_HEADER = 5;
    private static final int ENTRY_SIZE = 40;

    private final RandomAccessFile file;
    private Node root;
    private int bytesRead;
    private int bytesWritten;

    private class Node extends TreeNode {
        final long pageOffset;

        Node(boolean leaf, TreeNode parent, long pageOffset) {
            super(leaf, parent);
            this.pageOffset = pageOffset;
        }

        @Override
        public IndexEntry getEntry(TreeNode child) {
            for (IndexEntry e : entries) {
                if (e.pointOffset == ((Node) child).pageOffset)
                    return e;
            }
            return null;
        }

        @Override
        public void save() throws TreeException {
            writeNode(this);
        }
    }

    public FileSystemPageStore(File f) throws TreeException {
        try {
            file = new RandomAccessFile(f, (!f.exists() || f.canWrite()) ? "rw" : "r");
            if (file.length() < getPageSize()) {
                Node empty = new Node(true, null, getPageSize());
                writeNode(empty);
                setRoot(empty);
            } else {
                file.seek(0);
                root = readNode(file.readLong(), null);
                bytesRead += 8;
            }
        } catch (IOException e) {
            throw new TreeException(e);
        }
    }

    private Node readNode(long pageOffset, TreeNode parent) throws IOException {
        byte[] page = new byte[getPageSize()];
        file.seek(pageOffset);
        file.readFully(page);
        bytesRead += page.length;
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(page);
        Node node = new Node(buf.get() == 1, parent, pageOffset);
        int count = buf.getInt();
        for (int i = 0; i < count; i++) {
            float minLat = buf.getFloat(), minLon = buf.getFloat(), maxLat = buf.getFloat(), maxLon = buf.getFloat();
            Rectangle bounds = new Rectangle(new float[] {minLat, minLon, maxLat, minLon, maxLat, maxLon, minLat, maxLon});
            IndexEntry e = new IndexEntry(buf.getInt(), buf.getInt(), buf.getInt(), buf.getInt(), bounds);
            e.pointOffset = buf.getLong();
            node.addEntry(e);
        }
        return node;
    }

    private void writeNode(Node node) throws TreeException {
        int count = node.getEntriesCount();
        if (NODE_HEADER + count * ENTRY_SIZE > getPageSize())
            throw new TreeException("Node does not fit in a page of " + getPageSize() + " bytes");
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(getPageSize());
        buf.put((byte) (node.isLeaf() ? 1 : 0)).putInt(count);
        for (int i = 0; i < count; i++) {
            IndexEntry e = node.getEntry(i);
            float[] p = e.bounds.latlonpoints;
            buf.putFloat(p[0]).putFloat(p[1]).putFloat(p[4]).putFloat(p[5]);
            buf.putInt(e.id).putInt(e.shapeType).putInt(e.offset).putInt(e.contentLength).putLong(e.pointOffset);
        }
        try {
            file.seek(node.pageOffset);
            file.write(buf.array());
            bytesWritten += buf.capacity();
        } catch (IOException e) {
            throw new TreeException(e);
        }
    }

    @Override
    public TreeNode getNode(IndexEntry entry, TreeNode parent) throws TreeException {
        try {
            return readNode(entry.pointOffset, parent);
        } catch (IOException e) {
            throw new TreeException(e);
        }
    }

    @Override
    public TreeNode getEmptyNode(boolean leaf) {
        long offset;
        try {
            offset = getFreePages().isEmpty() ? Math.max(file.length(), 2L * getPageSize())
                    : (Long) getFreePages().pop();
            file.setLength(Math.max(file.length(), offset + getPageSize()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Node(leaf, null, offset);
    }

    @Override
    public void free(TreeNode node) {
        getFreePages().push(((Node) node).pageOffset);
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode node) throws TreeException {
        root = (Node) node;
        root.setParent(null);
        try {
            file.seek(0);
            file.writeLong(root.pageOffset);
            bytesWritten += 8;
        } catch (IOException e) {
            throw new TreeException(e);
        }
    }

    @Override
    public IndexEntry createEntryPointingNode(TreeNode node) {
        return new IndexEntry(node.getBounds(), ((Node) node).pageOffset);
    }

    @Override
    public void close() throws TreeException {
        try {
            file.close();
        } catch (IOException e) {
            throw new TreeException(e);
        }
    }

    public int getBytesWritten() {
        return bytesWritten;
    }

    public int getBytesRead() {
        return bytesRead;
    }
}
