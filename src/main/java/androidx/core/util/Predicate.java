/*
 * Defines a one-method boolean test with default combinators that wrap it in new lambdas; and and
 * or short-circuit, so the second predicate runs only when needed.
 */
package androidx.core.util;

import java.util.Objects;

public interface Predicate<T> {
    static <T> Predicate<T> isEqual(Object object) {
        // A null target matches only null; otherwise the target's equals decides.
        return object == null ? Objects::isNull : other -> object.equals(other);
    }

    static <T> Predicate<T> not(Predicate<? super T> predicate) {
        Objects.requireNonNull(predicate);
        return (Predicate<T>) predicate.negate();
    }

    boolean test(T t);

    default Predicate<T> and(Predicate<? super T> predicate) {
        Objects.requireNonNull(predicate);
        return t -> test(t) && predicate.test(t);
    }

    default Predicate<T> negate() {
        return t -> !test(t);
    }

    default Predicate<T> or(Predicate<? super T> predicate) {
        Objects.requireNonNull(predicate);
        return t -> test(t) || predicate.test(t);
    }
}
