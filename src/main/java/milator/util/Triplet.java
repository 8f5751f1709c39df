/*
 * Holds three values of any types in public fields that callers read and replace directly.
 */
package milator.util;

/**
 * A mutable holder of three values.
 */
public class Triplet<A, B, C> {
    public A first;
    public B second;
    public C third;

    public Triplet(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
