// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.style.layers;

/** Layer filters: an operator with its key, value or sub-statements, kept for the layer. */
public final class Filter {
    private Filter() { }

    public static class Statement {
        final String operator;
        final Object[] operands;

        Statement(String operator, Object... operands) {
            this.operator = operator;
            this.operands = operands;
        }
    }

    public static Statement has(String key) { return new Statement("has", key); }

    public static Statement all(Statement... statements) { return new Statement("all", (Object[]) statements); }

    public static Statement gt(String key, Number value) { return new Statement(">", key, value); }

    public static Statement gte(String key, Number value) { return new Statement(">=", key, value); }

    public static Statement lt(String key, Number value) { return new Statement("<", key, value); }

    public static Statement lte(String key, Number value) { return new Statement("<=", key, value); }
}
