/*
 * Holds two values of any types in public fields that callers read and replace directly.
 */
package milator.util;

/**
 * A mutable holder of two values.
 */
public class Pair<F, S> {
    public F first;
    public S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
