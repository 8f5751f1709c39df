package dk.alrorio.enav.util.function;

import java.util.Objects;

/**
 * Represents a function which may throw an {@link Exception}.
 */
public abstract class EFunction<T, R> {
    
    /**
     * Returns a composed function that first applies this function to its input, and then applies the after function to the result.
     */
    public <V> EFunction<T, V> compose(EFunction<? super R, ? extends V> after) {
        Objects.requireNonNull(after);
        return new EFunction<T, V>() {
            @Override
            public V apply(T t) throws Exception {
                // Exceptions from either function propagate unchanged. after runs only once this
                // function has returned.
                return after.apply(EFunction.this.apply(t));
            }
        };
    }


    public abstract R apply(T value) throws Exception;
}
