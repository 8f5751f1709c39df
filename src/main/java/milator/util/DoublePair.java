/*
 * Holds two doubles in public fields that callers read and overwrite directly, with no equality
 * defined.
 */
package milator.util;

/**
 * A mutable pair of doubles.
 */
public class DoublePair {
    public double first;
    public double second;

    public DoublePair(double first, double second) {
        this.first = first;
        this.second = second;
    }
}
