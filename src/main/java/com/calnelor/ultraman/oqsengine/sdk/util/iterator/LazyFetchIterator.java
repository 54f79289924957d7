/*
 * Iterates over elements that are fetched in batches from a source function keyed by a state
 * value, and transforms each element as it is handed out. The constructor fetches the first batch.
 * Each next() pops one buffered element and triggers another fetch once at most one element is
 * left. After each fetch, the state advances from the last buffered element. Fetching stops once
 * afterPredicate accepts a batch or beforePredicate rejects the new state.
 */
package com.calnelor.ultraman.oqsengine.sdk.util.iterator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

public class LazyFetchIterator<S, T, U> implements Iterator<U> {

    private Function<S, List<T>> source;

    private BiFunction<S, T,S> stepFunction;

    private Predicate<S> beforePredicate;

    private Predicate<List<T>> afterPredicate;

    private Function<T, U> transformer;

    private LinkedList<T> buffer = new LinkedList<>();

    /**
     * True while another batch may still be fetched.
     */
    private boolean fetchNext;

    private S initS;

    private S currentS;

    public LazyFetchIterator(
            S init,
            Function<S, List<T>> source,
            BiFunction<S, T, S> stepFunction,
            Predicate<S> beforePredicate,
            Predicate<List<T>> afterPredicate,
            Function<T, U> transformer) {
        this.source = source;
        this.stepFunction = stepFunction;
        this.beforePredicate = beforePredicate;
        this.afterPredicate = afterPredicate;

        initS = init;
        currentS = init;

        this.transformer = transformer;
        // The first batch is fetched eagerly so that hasNext is meaningful immediately.
        fetchNext();
    }


    @Override
    public boolean hasNext() {
        // hasNext never fetches, so an empty buffer ends iteration even if further batches were
        // still allowed.
        return !buffer.isEmpty();
    }

    @Override
    public U next() {
        if (!buffer.isEmpty()) {
            U next = getNext();
            // Refills while one element remains, before the buffer runs dry.
            if (buffer.size() < 2 && fetchNext) {
                fetchNext();
            }
            return next;
        }
        throw new NoSuchElementException();
    }

    private void fetchNext() {

        List<T> result = source.apply(currentS);

        // An accepted batch is treated as the final one.
        fetchNext = !afterPredicate.test(result);

        buffer.addAll(result);

        // advance the state using the last buffered element
        currentS = stepFunction.apply(currentS, buffer.isEmpty() ? null : buffer.getLast());

        if (fetchNext) {
            // Checked only if the batch was not final, and it tests the already advanced state.
            fetchNext = beforePredicate.test(currentS);
        }
    }

    private U getNext() {
        // pop takes from the head, so elements come out in the order they were fetched.
        return transformer.apply(buffer.pop());
    }

}
