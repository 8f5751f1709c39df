/*
 * Two thin wrappers that pass straight to Math.exp and Math.atan.
 */
package milator.util;

/**
 * Maths functions used by the Mercator projection.
 */
public class Float11 {
    public static double exp(double x) {
        return Math.exp(x);
    }

    public static double atan(double x) {
        return Math.atan(x);
    }
}
