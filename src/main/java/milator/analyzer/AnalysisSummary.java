/*
 * Builds per-type totals of analyzed run segments in an array indexed by the
 * FeatureAttributesTable type code, with one TrailAnalysisEntry per type that is created on first
 * use. addSummary folds each UserRunSegment into its type's slot: lifts only raise a count, while
 * other types merge the segment's entry and are then counted. toString and getXmlString render the
 * non-null slots. merge combines two summaries slot by slot. serialize and unserialize write and
 * read a version int, the slot count, and then, for each slot, a null flag followed by the entry
 * when one is present.
 */
package milator.analyzer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import milator.storage.FeatureAttributesTable;

public class AnalysisSummary {
    /**
     * Written first by serialize; unserialize reads this int but does not compare it against
     * anything.
     */
    private static final int SUMMARY_FILE_VERSION = 1;
    /**
     * A null slot means no segment of that type has been added. The length is NUM_TYPES unless
     * unserialize has replaced the array with one sized from the stream.
     */
    TrailAnalysisEntry[] _summary;

    public AnalysisSummary() {
        // Type codes are used directly as indexes. Every code passed in must lie between 0 and
        // NUM_TYPES-1, or an ArrayIndexOutOfBoundsException is thrown.
        _summary = new TrailAnalysisEntry[FeatureAttributesTable.NUM_TYPES];

        for (int i = 0; i < FeatureAttributesTable.NUM_TYPES; i++) {
            _summary[i] = null;
        }
    }

    public void addSummary(UserRunSegment urseg) {
        TrailAnalysisEntry newEntry;
        int num;

        short type = urseg._type;

        newEntry = _summary[type];
        if (newEntry == null) {
            newEntry = new TrailAnalysisEntry();
            _summary[type] = newEntry;
        }

        // For lifts the segment's own entry is never read, so lift distance, speed and time never
        // reach the summary; only the count moves.
        if (type == FeatureAttributesTable.LIFT) {
            newEntry.num += 1;
        } else {
            TrailAnalysisEntry otherEntry = urseg._entry;
            // The count is saved before merge and set afterwards to one more than before, so num
            // counts the segments added whatever merge does with it. For example, a slot that
            // already holds 2 segments ends with num 3.
            num = newEntry.num;
            newEntry.merge(otherEntry);
            newEntry.num = num + 1;
        }
    }

    public String toString() {
        int i;
        TrailAnalysisEntry entry;
        StringBuffer sbuf = new StringBuffer();
        short chosen_type = -1;
        int num;

        for (i = 0; i < FeatureAttributesTable.NUM_TYPES; i++) {
            entry = _summary[i];
            if (entry == null)
                continue;

            num = entry.num;

            // Lifts print only their count and get no entry text.
            if (i == FeatureAttributesTable.LIFT) {
                sbuf.append("#Lifts: " + num + "\n");
                continue;
            }

            // A type code that matches none of the labels below gets no prefix, but its entry text
            // is still appended.
            chosen_type = (short) i;
            if (chosen_type == FeatureAttributesTable.GREEN_TRAIL) {
                sbuf.append("Green: ");
            } else if (chosen_type == FeatureAttributesTable.BLUE_TRAIL) {
                sbuf.append("Blue: ");
            } else if (chosen_type == FeatureAttributesTable.RUN) {
                sbuf.append("RUN: ");
            } else if (chosen_type == FeatureAttributesTable.BLACK_TRAIL) {
                sbuf.append("Black: ");
            } else if (chosen_type == FeatureAttributesTable.UKNOWN_TRAIL) {
                sbuf.append("Unknown: ");
            } else if (chosen_type == FeatureAttributesTable.RED_TRAIL) {
                sbuf.append("Red: ");
            }

            sbuf.append(entry.toString() + "\n");
        }

        return sbuf.toString();
    }

    /**
     * Returns null for a type that has never been added or merged.
     */
    public TrailAnalysisEntry getTrailAnalysisEntry(int type) {
        return _summary[type];
    }

    public TrailAnalysisEntry getRunSummary() {
        int run_type = FeatureAttributesTable.RUN;
        return getTrailAnalysisEntry(run_type);
    }

    public TrailAnalysisEntry getLiftSummary() {
        int lift_type = FeatureAttributesTable.LIFT;
        return getTrailAnalysisEntry(lift_type);
    }

    public TrailAnalysisEntry getBlueSummary() {
        int blue_type = FeatureAttributesTable.BLUE_TRAIL;
        return getTrailAnalysisEntry(blue_type);
    }

    public TrailAnalysisEntry getGreenSummary() {
        int green_type = FeatureAttributesTable.GREEN_TRAIL;
        return getTrailAnalysisEntry(green_type);
    }

    public TrailAnalysisEntry getBlackSummary() {
        int black_type = FeatureAttributesTable.BLACK_TRAIL;
        return getTrailAnalysisEntry(black_type);
    }

    public TrailAnalysisEntry getUnknownSummary() {
        int unknown_type = FeatureAttributesTable.UKNOWN_TRAIL;
        return getTrailAnalysisEntry(unknown_type);
    }

    public TrailAnalysisEntry getRedSummary() {
        int red_type = FeatureAttributesTable.RED_TRAIL;
        return getTrailAnalysisEntry(red_type);
    }

    public String getXmlString() {
        int i;
        TrailAnalysisEntry entry;
        StringBuffer buf = new StringBuffer();
        short chosen_type = -1;
        int num;

        buf.append("<summary>");
        for (i = 0; i < FeatureAttributesTable.NUM_TYPES; i++) {
            entry = _summary[i];
            if (entry == null)
                continue;

            num = entry.num;

            // The lift element carries only the count. The run element below has no type
            // attribute, and altitude is written as an absolute value, so a descent of -300
            // appears as a="300.0" if altitude is a double.
            if (i == FeatureAttributesTable.LIFT) {
                buf.append("<lift  n=\"" + num + "\"></lift>");
                continue;
            }

            if (i == FeatureAttributesTable.RUN) {
                buf.append("<run n=\"" + num + "\" d=\"" + entry.distance + "\" max=\""
                        + entry.max_speed + "\" avg=\"" + entry.avg_speed + "\" t=\"" + entry.totaltime + "\" a=\""
                        + Math.abs(entry.altitude) + "\"></run>");
                continue;
            }

            chosen_type = (short) i;
            // Every type other than lift and run becomes a trail element labelled by
            // getTypeString.
            String trail_type = FeatureAttributesTable.getTypeString(chosen_type);

            buf.append("<trail n=\"" + num + "\" d=\"" + entry.distance + "\" max=\""
                    + entry.max_speed + "\" avg=\"" + entry.avg_speed + "\" t=\"" + entry.totaltime + "\" type=\""
                    + trail_type + "\" a=\"" + Math.abs(entry.altitude) + "\"></trail>");
        }

        buf.append("</summary>");

        return buf.toString();
    }

    /**
     * Slots present in both summaries are merged into this summary's entry. A slot present only in
     * sum is taken by reference, so later changes to that entry show up in both summaries. Unlike
     * addSummary, this method does not adjust num itself.
     */
    public void merge(AnalysisSummary sum) {
        for (int i = 0; i < FeatureAttributesTable.NUM_TYPES; i++) {
            TrailAnalysisEntry myEntry = getTrailAnalysisEntry(i);
            TrailAnalysisEntry otherEntry = sum.getTrailAnalysisEntry(i);

            if ((myEntry != null) && (otherEntry != null)) {
                myEntry.merge(otherEntry);
            } else if ((myEntry == null) && (otherEntry != null)) {
                _summary[i] = otherEntry;
            }
        }
    }

    public void serialize(DataOutputStream outstream) throws IOException {
        outstream.writeInt(SUMMARY_FILE_VERSION);
        int num = 0;

        // A null array is written with a count of 0, so unserialize reads no slots.
        if (_summary != null) {
            num = _summary.length;
        }

        outstream.writeInt(num);
        for (int i = 0; i < num; i++) {
            TrailAnalysisEntry entry = _summary[i];
            boolean is_null = (entry == null);
            // The boolean is true for an empty slot, and in that case no entry bytes follow.
            outstream.writeBoolean(is_null);
            if (!is_null) {
                entry.serialize(outstream);
            }
        }
    }

    public void unserialize(DataInputStream instream) throws IOException {
        // File version
        instream.readInt();

        // The slot count comes from the stream and can differ from NUM_TYPES. With 0 or less, the
        // existing array is kept and no slots are read.
        int num = instream.readInt();

        if (num > 0) {
            _summary = new TrailAnalysisEntry[num];
            for (int i = 0; i < num; i++) {
                _summary[i] = null;
            }
        }
        for (int i = 0; i < num; i++) {
            boolean is_null = instream.readBoolean();

            if (is_null == false) {
                TrailAnalysisEntry entry = new TrailAnalysisEntry();
                entry.unserialize(instream);
                _summary[i] = entry;
            } else {
                _summary[i] = null;
            }
        }
    }
}
