/*
 * Holds two floats in public fields that callers read and overwrite directly.
 */
package milator.util;

/**
 * A mutable pair of floats.
 */
public class FloatPair {
    public float first;
    public float second;

    public FloatPair(float first, float second) {
        this.first = first;
        this.second = second;
    }
}
