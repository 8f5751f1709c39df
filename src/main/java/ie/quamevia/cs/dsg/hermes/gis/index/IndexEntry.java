package ie.quamevia.cs.dsg.hermes.gis.index;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Rectangle;
import ie.quamevia.cs.dsg.hermes.gis.index.spatial.EntryBoundsChangeListener;
import ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneNotSupportedException;
import ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneable;

/**
 * An entry in the spatial index. It either describes a shape record (id,
 * shape type, offset, content length and extents) or points to a tree node
 * through its offset.
 */
public class IndexEntry implements RimCloneable {
    public int offset;
    public int contentLength;
    public int id;
    public int shapeType;
    public Rectangle bounds;
    public long pointOffset;
    /**
     * The low 16 bits of contentLength hold the segment number, and the flags below use the high
     * bits. 0x30000003 reads as lift, last part, segment 3.
     */
    public static final int LINE_SEG_NO_MASK = 65535; // or 16 bits:
    // 00000000000000001111111111111111
    /** Bit flag in the content length marking a trail segment. */
    public static final int IS_LINE_SEG_TRAIL = 0x02000000;
    /** Bit flag in the content length marking a gondola running backwards. */
    public static final int IS_LINE_SEG_GONDOLA_BACK = 0x04000000;
    /** Bit flag in the content length marking a gondola segment. */
    public static final int IS_LINE_SEG_GONDOLA = 0x08000000;
    /** Bit flag in the content length marking a lift segment. */
    public static final int IS_LINE_SEG_LIFT = 0x10000000;
    /** Bit flag in the content length marking the last segment of a line. */
    public static final int IS_LINE_SEG_LASTPART = 0x20000000;
    /** Bit flag in the content length set when the segment starts at the minimum y. */
    public static final int IS_LINE_SEG_FIRST_Y_MIN = 0x40000000;
    /** Bit flag in the content length set when the segment starts at the minimum x. */
    public static final int IS_LINE_SEG_FIRST_X_MIN = 0x80000000;
    public static final int RECORD_LENGTH = 20;

    public boolean isLift() {
        return (this.contentLength & IndexEntry.IS_LINE_SEG_LIFT) != 0;
    }

    public boolean isFirstXMin() {
        // This flag is the sign bit, so the test must be != 0 rather than > 0.
        return (this.contentLength & IndexEntry.IS_LINE_SEG_FIRST_X_MIN) != 0;
    }

    public boolean isFirstYMin() {
        return (this.contentLength & IndexEntry.IS_LINE_SEG_FIRST_Y_MIN) != 0;
    }

    public boolean isTrail() {
        return (this.contentLength & IndexEntry.IS_LINE_SEG_TRAIL) != 0;
    }

    public boolean isLastSegment() {
        return (this.contentLength & IndexEntry.IS_LINE_SEG_LASTPART) != 0;
    }

    public boolean isGondola() {
        return (this.contentLength & IndexEntry.IS_LINE_SEG_GONDOLA) != 0;
    }

    public boolean isGondolaBackward() {
        return (this.contentLength & IndexEntry.IS_LINE_SEG_GONDOLA_BACK) != 0;
    }

    public int getSegmentNumber() {
        return (this.contentLength & IndexEntry.LINE_SEG_NO_MASK);
    }

    public boolean isFirstSegment() {
        // Segment numbering starts at 0.
        return (getSegmentNumber() == 0);
    }

    /**
     * The start point uses latlonpoints[0] and [1] when the matching flag is set, otherwise [4]
     * and [5]. The end getters use the opposite pair, so start and end never coincide unless those
     * values are equal.
     */
    public float getStartLat() {
        return (isFirstXMin() ? bounds.latlonpoints[0] : bounds.latlonpoints[4]);
    }

    public float getStartLon() {
        return (isFirstYMin() ? bounds.latlonpoints[1] : bounds.latlonpoints[5]);
    }

    public float getEndLat() {
        return (isFirstXMin() ? bounds.latlonpoints[4] : bounds.latlonpoints[0]);
    }

    public float getEndLon() {
        return (isFirstYMin() ? bounds.latlonpoints[5] : bounds.latlonpoints[1]);
    }

    /**
     * @param bounds
     *            bounding rectangle
     * @param pointOffset
     *            offset of the node this entry points to
     */
    public IndexEntry(Rectangle bounds, long pointOffset) {
        // Entry pointing to a tree node. Id, offset, contentLength and shapeType stay 0.
        this.pointOffset = pointOffset;
        this.bounds = bounds;
    }

    /**
     * Constructor for an entry describing a shape record.
     *
     * @param id
     * @param shapeType
     * @param offset
     * @param contentLength
     * @param bounds
     */
    public IndexEntry(int id, int shapeType, int offset, int contentLength, Rectangle bounds) {

        this.offset = offset;
        this.contentLength = contentLength;
        this.id = id;
        this.shapeType = shapeType;
        this.bounds = bounds;
    }

    @Override
    public Object rimclone() throws RimCloneNotSupportedException {
        System.out.println("Cloning not implemented yet");
        throw new RimCloneNotSupportedException("Cloning not implemented yet");
    }

    /**
     * @param bounds
     *            the bounds to set
     */
    public void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }

    @Override
    public String toString() {
        // The format is chosen by pointOffset alone, so a node entry whose pointOffset is 0 prints
        // as a record.
        if (pointOffset == 0)
            return "IndexRecord [RecordNumber=" + id + ", Offset=" + offset + ", ContentLength=" + contentLength + ", ShapeType=" + shapeType + ", Extents=" + bounds + "]";
        else
            return "IndexRecord [EntryPointingNode PointOffset=" + pointOffset + ", MBR=" + bounds + "]";
    }

    public void setListener(EntryBoundsChangeListener listener) {

    }

}
