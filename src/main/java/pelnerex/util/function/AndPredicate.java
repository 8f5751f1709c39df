/*
 * Combines two predicates with a logical AND over any object, evaluating both on every test.
 */
package pelnerex.util.function;

import java.util.function.Predicate;

public class AndPredicate implements Predicate<Object> {
public AndPredicate(Predicate<Object> o1, Predicate<Object> o2) {
_o1=o1;
_o2=o2;
}
public boolean test(Object obj)
{
    // A null operand yields false without testing either predicate.
    if (_o1 == null || _o2 == null) {
        return false;
    }
    // Both predicates are always evaluated.
    boolean first = _o1.test(obj);
    boolean second = _o2.test(obj);
    return first && second;
}

Predicate<Object> _o1;
Predicate<Object> _o2;
}
