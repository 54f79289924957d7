package com.calnelor.ultraman.oqsengine.sdk.service.operation;

/**
 * A function of three arguments.
 *
 * <p>Chaining keeps the first and third arguments and threads the result into the second one:
 * {@code f.andThen(g).apply(a, b, c) == g.apply(a, f.apply(a, b, c), c)}.
 */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {

    R apply(A a, B b, C c);

    /**
     * Runs this function, then {@code after} on its result. The result has the type of
     * {@code after}, so a stream of handlers can be folded with {@code reduce(TriFunction::andThen)}.
     * It is built by {@link #compose(TriFunction)} of {@code after}, which handler interfaces
     * override to return their own type; {@code F} must therefore be an interface whose
     * {@code compose} returns an F (as FieldOperationHandler and QuerySideFieldOperationHandler do).
     */
    @SuppressWarnings("unchecked")
    default <F extends TriFunction<A, B, C, R>> F andThen(F after) {
        // The cast holds only because F overrides compose to return an F; the default compose
        // would return a lambda.
        return (F) after.compose(this);
    }

    /**
     * Runs {@code before}, then this function on its result.
     */
    @SuppressWarnings("unchecked")
    default TriFunction<A, B, C, R> compose(TriFunction<A, B, C, R> before) {
        // before returns R but is passed on as a B, so this cast holds only when R and B are the
        // same type, as with Object in the handlers.
        return (a, b, c) -> apply(a, (B) before.apply(a, b, c), c);
    }
}
