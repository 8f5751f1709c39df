/*
 * Keeps shape records in a growable array where only the first count slots are live; data and
 * count are public, so callers read them directly. Adding methods widen the array through
 * ArrayUtils.growArray when it is full, and lookup, removal and replacement match records by
 * index.id. filter and getRecords return new lists, and filter also sets the shape type of
 * rejected records to 0, which getShapeType and isMissingGeometry later see. With unique set,
 * addElement skips a record whose id is already present.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

import ie.quamevia.cs.dsg.hermes.gis.MobileGIS;
import ie.quamevia.cs.dsg.hermes.gis.io.ShapeRecord;
import ie.quamevia.cs.dsg.hermes.gis.tools.ArrayUtils;
import ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneNotSupportedException;
import ie.quamevia.cs.dsg.hermes.gis.tools.RimCloneable;

import java.util.Arrays;

public class ShapeList implements RimCloneable {
    public ShapeRecord[] data;
    /**
     * Number of live entries; slots at or past count may still hold references after clear or a
     * copy.
     */
    public int count;
    private boolean unique = false;

    public ShapeList(int capacity) {
        // A capacity of zero or less gives 10 slots.
        this.data = new ShapeRecord[capacity <= 0 ? 10 : capacity];
        this.count = 0;
    }

    /**
     * Copies the array slot by slot, so both lists share the same record objects; the unique flag
     * stays false.
     */
    public ShapeList(ShapeList list) {
        count = list.count;
        data = new ShapeRecord[list.data.length];
        System.arraycopy(list.data, 0, data, 0, data.length);
    }

    public ShapeList(int capacity, boolean unique) {
        this(capacity);
        this.unique = unique;
    }

    public void addAll(ShapeList list) {
        int i = count + list.count;
        if (i > this.data.length) {
            data = (ShapeRecord[]) ArrayUtils.growArray(data, i);
        }

        for (int j = count; j < i; j++) {
            // i - list.count is the old count, so list.data is read from 0 upward: with count 3
            // and list.count 2, i is 5 and slots 3 and 4 take list.data[0] and list.data[1]. The
            // unique flag is not checked here.
            data[j] = list.data[(j - (i - list.count))];
        }
        count = i;
    }

    public void addElement(ShapeRecord record) {
        // The duplicate check scans every live record, so a unique list costs linear time per add.
        if ((unique) && (containsRecord(record.index.id))) {
            return;
        }
        int i = count + 1;
        if (i > this.data.length) {
            data = (ShapeRecord[]) ArrayUtils.growArray(data, i);
        }
        data[(count++)] = record;
    }

    public final void clear() {
        // Only resets the count; old references remain in data until overwritten.
        count = 0;
    }

    public Object rimclone() throws RimCloneNotSupportedException {
        System.out.println("Cloning not implemented yet");
        throw new RimCloneNotSupportedException("Cloning not implemented yet");
    }

    public Object rimclone(boolean deep) {
        System.out.println("Cloning not implemented yet");
        return null;
    }

    public final boolean containsRecord(int id) {
        for (int i = 0; i < count; i++) {
            if (data[i].index.id == id) {
                return true;
            }
        }
        return false;
    }

    public ShapeList filter(ShapeListFilter filter) {
        // The result is built without the unique flag.
        ShapeList result = new ShapeList(count);
        for (int i = 0; i < count; i++) {
            if (filter.accept(data[i])) {
                result.addElement(data[i]);
            } else {
                // Records are shared, so rejecting one also marks it typeless in this list and in
                // any other list that holds it.
                data[i].index.shapeType = 0;
            }
        }
        if (MobileGIS.DEBUG) {
            MobileGIS.log.debug("ShapeList.filter() removed " + (count - result.count) + " shapes.", this);
        }
        return result;
    }

    public final Object getAttribute(ShapeRecord record, String name) {
        return record.getAttribute(name);
    }

    public final Rectangle getExtents() {
        Rectangle extents = null;
        for (int i = 0; i < count; i++) {
            Rectangle bounds = data[i].index.bounds;
            if (bounds == null) continue;
            if (extents == null) {
                // Starts from a new Rectangle built from the first non-null bounds, so union never
                // changes a record's own bounds; the result is null when no record has bounds.
                extents = new Rectangle(bounds.getLatLonPoints());
            } else {
                extents.union(bounds);
            }
        }
        return extents;
    }

    public String getName() {
        return toString();
    }

    public final ShapeRecord getRecord(int id) {
        for (int i = 0; i < count; i++) {
            if (data[i].index.id == id) {
                return data[i];
            }
        }
        return null;
    }

    public final ShapeList getRecords(Rectangle rectangle) {
        // When the rectangle contains the extents, every record lies inside it and a copy of the
        // whole list comes back unfiltered.
        Rectangle extents = getExtents();
        if ((extents != null) && rectangle.contains(extents)) {
            return new ShapeList(this);
        }
        ShapeList result = new ShapeList(count);
        for (int i = 0; i < count; i++) {
            // Records without bounds are never returned by the intersection path.
            if ((data[i].index.bounds == null) || !data[i].index.bounds.intersects(rectangle)) continue;
            result.addElement(data[i]);
        }
        return result;
    }

    public final int getShapeType() {
        if (count > 0) {
            int i = 0;
            // skip records without a shape type, stopping at the last record
            for (; (data[i].index.shapeType == 0) && (i < count - 1); i++) ;
            return data[i].index.shapeType;
        }
        return 0;
    }

    /**
     * Searches forward from index using equals; a negative index throws on the array access.
     */
    public final int indexOf(ShapeRecord record, int index) {
        if (record == null) {
            return -1;
        }
        for (; index < count; index++) {
            if (record.equals(data[index])) {
                return index;
            }
        }
        return -1;
    }

    public int insertElementAt(ShapeRecord record, int index) {
        int i = count + 1;
        // index equal to count appends, and a larger index returns -1; 0 means success. The unique
        // flag is not checked.
        if (index >= i) {
            return -1;
        }
        if (i > data.length) {
            data = (ShapeRecord[]) ArrayUtils.growArray(data, i);
        }
        // Moves the count - index entries from index onward one slot right to open the gap.
        System.arraycopy(data, index, data, index + 1, count - index);
        data[index] = record;
        count += 1;
        return 0;
    }

    public final boolean isMissingGeometry() {
        boolean missing = false;
        for (int i = 0; i < count; i++) {
            if ((data[i].shape == null) || (data[i].shape.length == 0) || (data[i].index.shapeType == 0)) {
                missing = true;
                break;
            }
        }
        return missing;
    }

    public final int lastIndexOf(ShapeRecord record, int index) {
        // Searches backward from index down to 0 using equals.
        if (index >= count) {
            return -1;
        }
        for (; index >= 0; index--) {
            if (record.equals(data[index])) {
                return index;
            }
        }
        return -1;
    }

    public final int removeElementAt(int index) {
        if ((index >= count) || (index < 0)) {
            return -1;
        }
        // i is the number of entries after index: with count 5 and index 2, slots 3 and 4 move to
        // 2 and 3, then slot 4 is cleared.
        int i = count - index - 1;
        if (i > 0) {
            System.arraycopy(data, index + 1, data, index, i);
        }
        count -= 1;
        data[count] = null;
        return 0;
    }

    public final void removeRecord(ShapeRecord record) {
        for (int i = 0; i < count; i++) {
            // Only the first record with a matching id is removed.
            if (data[i].index.id == record.index.id) {
                removeElementAt(i);
                break;
            }
        }
    }

    public final void replaceRecord(ShapeRecord record) {
        for (int i = 0; i < count; i++) {
            if (data[i].index.id == record.index.id) {
                data[i] = record;
                break;
            }
        }
    }

    public void sort(ShapeRecordComparator comparator) {
        // Sorts only the live range, leaving the slots past count untouched.
        Arrays.sort(this.data, 0, this.count, comparator);
    }

    public final void setScale(float scale) {
    }
}
