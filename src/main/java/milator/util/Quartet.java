/*
 * Holds four values of any types in public fields that callers read and replace directly, with no
 * equality defined.
 */
package milator.util;

/**
 * A mutable holder of four values.
 */
public class Quartet<A, B, C, D> {
    public A first;
    public B second;
    public C third;
    public D fourth;

    public Quartet(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
