package com.calnelor.ultraman.oqsengine.sdk.util;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Helpers for CompletableFuture.
 */
public class CompletableFutureUtils {

    /**
     * Completes with the results in the order of the futures once all have completed; fails when
     * any of them fails. An empty list gives an empty list.
     */
    public static <T> CompletableFuture<List<T>> sequence(List<CompletableFuture<T>> futures) {
        // join cannot block here, because allOf completes only after every future is done. A
        // failed future makes allOf fail, so thenApply never runs.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> futures.stream().map(CompletableFuture::join).collect(Collectors.toList()));
    }
}
