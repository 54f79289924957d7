package com.calnelor.ultraman.oqsengine.sdk.util.flow;

import io.vavr.Tuple2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named queue of work run by one worker thread, one item after the other in the order fed.
 */
public class QueueFlow<T> {

    private Logger logger = LoggerFactory.getLogger(QueueFlow.class);

    private final String name;

    private final BlockingQueue<Tuple2<CompletableFuture<T>, Supplier<T>>> queue = new LinkedBlockingQueue<>();

    public QueueFlow(String name) {
        this.name = name;
        Thread worker = new Thread(this::consume, "queue-flow-" + name);
        // Daemon, so the worker does not keep the JVM from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Queues the supplier; the worker runs it and completes the future with its value, or
     * exceptionally with what it threw.
     */
    public void feed(Tuple2<CompletableFuture<T>, Supplier<T>> task) {
        // The queue is unbounded, so add never blocks and does not fail for lack of room.
        queue.add(task);
    }

    private void consume() {
        while (true) {
            Tuple2<CompletableFuture<T>, Supplier<T>> task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                logger.warn("flow {} stopped", name);
                return;
            }
            // Throwable is caught so that a failing task still completes its future and the worker
            // goes on with the next task.
            try {
                task._1.complete(task._2.get());
            } catch (Throwable t) {
                task._1.completeExceptionally(t);
            }
        }
    }
}
