package com.calnelor.ultraman.oqsengine.sdk.utils;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Helpers for iterators.
 */
public class IteratorUtils {

    /**
     * A sequential stream over the iterator; elements are pulled only as the stream needs them.
     */
    public static <T> Stream<T> toStream(Iterator<T> iterator) {
        // The stream keeps the iterator's order. It can be consumed only once, like the iterator
        // it pulls from.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
    }
}
