/*
 * Exercises RemoteMultiLock and its synchronizer against the test engine: waiting between holders,
 * re-entry with a subset of ids, timeouts ending in LockException, withdrawal of abandoned
 * attempts, and the lock header that update and delete send while a lock is held. Most tests pick
 * a random id range from base(), lock on one thread and check from another through elsewhere and
 * lockElsewhere, then prove the ids are free again with a fresh lock that must succeed. Some tests
 * build their own LocalLockManager over a gRPC client whose interceptor records or delays calls.
 */
package com.calnelor.ultraman.oqsengine.sdk.lock;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.CUSTOMER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.bean;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.engine;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.grpc.GrpcClientSettings;
import akka.stream.ActorMaterializer;
import akka.stream.javadsl.Sink;
import akka.stream.javadsl.Source;

import com.calnelor.ultraman.oqsengine.sdk.CriticalRes;
import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.LockRequest;
import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.RemoteMultiLockSynchronizer;
import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.exception.LockException;
import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.state.ChannelActor;
import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.state.LocalLockManager;
import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.state.MessageSource;
import com.calnelor.ultraman.oqsengine.sdk.service.core.EntityServiceExecutor;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LockTest {

    /**
     * Header the recording interceptor reads on each call; it records the lock uuid, or null when
     * the header is absent.
     */
    private static final Metadata.Key<String> LOCK_HEADER = Metadata.Key.of("lock-header", Metadata.ASCII_STRING_MARSHALLER);

    private final RemoteMultiLockSynchronizer sync = bean(RemoteMultiLockSynchronizer.class);

    /**
     * Random start in [2^40, 2^50), so the ids b, b+1, ... of one test are unlikely to meet those
     * of another test or run; the bound also keeps b ^ 0x100000001 below 2^50.
     */
    private static long base() {
        return ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
    }

    /**
     * Ids are passed as given, duplicates and order included. In these tests 0 is used for locks
     * expected to wait until granted, and a positive waitTime is the number of milliseconds after
     * which lock fails with LockException.
     */
    private RemoteMultiLock lock(long waitTime, Long... ids) {
        return new RemoteMultiLock(Arrays.asList(ids), sync, new LockConfig(waitTime));
    }

    private static EntityServiceClient recordingClient(List<String> calls) {
        return client(new ClientInterceptor() {
            @Override
            public <Q, R> ClientCall<Q, R> interceptCall(MethodDescriptor<Q, R> method, CallOptions options, Channel next) {
                return new ForwardingClientCall.SimpleForwardingClientCall<Q, R>(next.newCall(method, options)) {
                    @Override
                    public void start(Listener<R> listener, Metadata headers) {
                        // Recorded before forwarding, so the list follows the order in which calls
                        // were started.
                        calls.add(method.getFullMethodName().replaceAll(".*/", "") + ":" + headers.get(LOCK_HEADER));
                        super.start(listener, headers);
                    }
                };
            }
        });
    }

    /**
     * Plain-text client to the engine's port with the given interceptor installed on the channel
     * builder.
     */
    private static EntityServiceClient client(ClientInterceptor interceptor) {
        ActorSystem system = bean(ActorSystem.class);
        GrpcClientSettings settings = GrpcClientSettings.connectToServiceAt("127.0.0.1", engine().port(), system)
            .withTls(false).withChannelBuilderOverrides(builder -> builder.intercept(interceptor));
        return EntityServiceClient.create(settings, bean(ActorMaterializer.class), system.dispatcher());
    }

    /**
     * Each manager gets a fresh random string as its third constructor argument, so managers made
     * by different tests receive different values.
     */
    private static ActorRef manager(EntityServiceClient client) {
        return bean(ActorSystem.class).actorOf(Props.create(LocalLockManager.class, client, bean(ActorMaterializer.class), "n" + base()));
    }

    /**
     * Runs the body on a new thread, which acts as a separate lock holder. Any Throwable,
     * assertion errors included, completes the future exceptionally, so join rethrows it in the
     * test.
     */
    private static <T> CompletableFuture<T> elsewhere(Callable<T> body) {
        CompletableFuture<T> result = new CompletableFuture<>();
        new Thread(() -> {
            try {
                result.complete(body.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        }).start();
        return result;
    }

    /**
     * Yields null when lock succeeds and the cause of a RuntimeException (such as LockException)
     * when it fails. The latch is counted down only after lock returns, and unlock runs in the
     * finally even after a failed lock.
     */
    private static CompletableFuture<Throwable> lockElsewhere(RemoteMultiLock lock, CountDownLatch locked) {
        return elsewhere(() -> {
            try {
                lock.lock();
                locked.countDown();
                return null;
            } catch (RuntimeException ex) {
                return ex.getCause();
            } finally {
                lock.unlock();
            }
        });
    }

    /** Breaks when a second holder does not wait for the first, is not woken by the unlock, or update/delete stop sending the lock header while a lock is held. */
    @Test
    void secondHolderWaitsForUnlockAndHeadersGoWhileHeld() throws Exception {
        long b = base();
        List<String> calls = new CopyOnWriteArrayList<>();
        EntityServiceClient client = recordingClient(calls);
        EntityServiceExecutor executor = new EntityServiceExecutor(client, sync);
        EntityUp row = EntityUp.newBuilder().setId(CUSTOMER.id()).setCode(CUSTOMER.code()).setObjId(b).build();

        // Duplicate b+2 and unsorted ids; the second lock overlaps this one only on b+2, so it
        // must wait.
        RemoteMultiLock first = lock(0, b + 2, b + 1, b + 2);
        first.lock();
        String uuid = sync.getCurrentLockInfo().getUuid();
        CountDownLatch second = new CountDownLatch(1);
        CompletableFuture<Throwable> waiter = lockElsewhere(lock(0, b + 3, b + 2), second);
        // After 1.5 seconds without the latch, the second holder is still waiting.
        assertFalse(second.await(1500, TimeUnit.MILLISECONDS));
        // Both executor calls run on this thread while the first lock is held, so each is expected
        // to carry its uuid as the header.
        join(executor.remove(row, false, null, null, "", null, null));
        join(executor.updateById(CUSTOMER, b, Collections.emptyList(), Collections.emptyList(), null, null, "", false, null));
        first.unlock();
        // Up to 5 seconds for the waiting holder to be woken by the unlock.
        assertTrue(second.await(5, TimeUnit.SECONDS));
        // Null means the second lock succeeded; lockElsewhere's finally has already unlocked it.
        assertNull(waiter.join());
        assertNull(sync.getCurrentLockInfo());
        // With no lock held any more, this remove is expected to go without the header.
        join(executor.remove(row, false, null, null, "", null, null));
        // The list holds only the three executor calls; updateById goes out as replace.
        assertEquals(Arrays.asList("remove:" + uuid, "replace:" + uuid, "remove:null"), calls);
        client.close();
    }

    /** Breaks when re-entry with a subset of the held ids waits, takes a new uuid, or a passed waitTime does not end in LockException and free the way. */
    @Test
    void reentryWithSubsetAndLockExceptionAfterWaitTime() throws Exception {
        long b = base();
        RemoteMultiLock outer = lock(0, b, b + 1);
        outer.lock();
        String uuid = sync.getCurrentLockInfo().getUuid();
        // Ids {b} are a subset of the held {b, b+1}, so this must re-enter at once under the same
        // uuid instead of waiting.
        RemoteMultiLock inner = lock(2000, b);
        inner.lock();
        assertEquals(uuid, sync.getCurrentLockInfo().getUuid());

        long started = System.currentTimeMillis();
        // b+1 is still held by outer, so the other thread waits its 500 ms and then gets
        // LockException.
        Throwable timedOut = lockElsewhere(lock(500, b + 1), new CountDownLatch(1)).join();
        assertTrue(timedOut instanceof LockException, String.valueOf(timedOut));
        assertTrue(System.currentTimeMillis() - started >= 500);

        // Both unlocks are needed: after the inner one the outer lock still holds, and the
        // LockInfo is gone only after the outer one.
        inner.unlock();
        outer.unlock();
        assertNull(sync.getCurrentLockInfo());
        // A fresh thread must now get both ids; 3000 ms leaves time for the release to arrive.
        assertNull(lockElsewhere(lock(3000, b, b + 1), new CountDownLatch(1)).join());
    }

    /** Breaks when a wider re-entry is let through, or its refusal leaves the hold count raised so the holder's unlock keeps the id locked. */
    @Test
    void refusedWideningLeavesTheLockReleasable() {
        long b = base();
        assertTrue(elsewhere(() -> {
            RemoteMultiLock held = lock(0, b);
            held.lock();
            // While {b} is held, asking for {b, b+1} on the same thread is refused with a message
            // containing "cannot expand"; it runs on its own thread so no state is left on the
            // test thread.
            RuntimeException wider = assertThrows(RuntimeException.class, () -> lock(0, b, b + 1).lock());
            held.unlock();
            return wider.getMessage();
        }).join().contains("cannot expand"));
        // If the refusal had raised the hold count, held.unlock would only lower it, b would stay
        // locked and this 2000 ms lock would fail.
        assertNull(lockElsewhere(lock(2000, b), new CountDownLatch(1)).join());
    }

    /** Breaks when a lock held past the manager's one-second re-send is asked for again, so the thread's next lock wakes at once and fails. */
    @Test
    void nextLockAfterALongHeldOne() {
        long b = base();
        assertNull(elsewhere(() -> {
            RemoteMultiLock held = lock(0, b, b + 1);
            held.lock();
            // Holds 1.5 seconds, past the manager's one-second re-send; the next lock on a
            // different id must then succeed rather than fail at once.
            Thread.sleep(1500);
            held.unlock();
            RemoteMultiLock next = lock(0, b + 3);
            next.lock();
            next.unlock();
            return null;
        }).join());
    }

    /** Breaks when a timed-out lock is not withdrawn: the id goes to the abandoned attempt, or its thread keeps a stale LockInfo. */
    @Test
    void timedOutLockIsWithdrawn() {
        long b = base();
        RemoteMultiLock held = lock(0, b);
        held.lock();
        try {
            assertTrue(elsewhere(() -> {
                // b is held by the test thread, so this 500 ms attempt times out.
                RuntimeException timedOut = assertThrows(RuntimeException.class, () -> lock(500, b).lock());
                // The same thread then locks another id; a stale LockInfo from the timed-out
                // attempt would make this look like a refused widening.
                RemoteMultiLock other = lock(0, b + 1);
                other.lock();
                other.unlock();
                return timedOut.getCause();
            }).join() instanceof LockException);
        } finally {
            held.unlock();
        }
        // After the holder unlocks, b must go to this new asker, not to the abandoned attempt.
        assertNull(lockElsewhere(lock(3000, b), new CountDownLatch(1)).join());
    }

    /** Breaks when unlocking a nested lock frees the ids the outer lock still holds. */
    @Test
    void nestedUnlockKeepsTheOuterLock() {
        long b = base();
        RemoteMultiLock outer = lock(0, b, b + 1);
        outer.lock();
        RemoteMultiLock inner = lock(0, b);
        inner.lock();
        inner.unlock();
        // b+1 must still belong to outer after the inner unlock, so the other thread is expected
        // to time out.
        Throwable other = lockElsewhere(lock(500, b + 1), new CountDownLatch(1)).join();
        // Unlocked before the assertion, so the ids are freed even when it fails.
        outer.unlock();
        assertTrue(other instanceof LockException, String.valueOf(other));
    }

    /** Breaks when a release notice for ids this node never locked (another node unlocking) disturbs the locks this node holds. */
    @Test
    void foreignReleaseNoticeLeavesOwnLocksWorking() throws Exception {
        long b = base();
        EntityServiceClient raw = bean(EntityServiceClient.class);
        // A foreign uuid on id b+9, which this node never locked.
        LockRequest foreign = LockRequest.newBuilder().setUuid("foreign-" + b)
            .addCRes(CriticalRes.newBuilder().setId(String.valueOf(b + 9)).setType(CriticalRes.ResourceType.ID)).build();
        RemoteMultiLock mine = lock(0, b);
        mine.lock();
        // addWaiter then tryRelease straight on the raw client play the part of another node
        // locking and unlocking.
        join(raw.addWaiter(foreign));
        join(raw.tryRelease(foreign));
        // Gives the release notice time to arrive while mine is still held.
        Thread.sleep(300);
        mine.unlock();
        assertNull(lockElsewhere(lock(3000, b), new CountDownLatch(1)).join());
    }

    /** Breaks when an unlock after a failed lock gives the thread a LockInfo, so its next lock on other ids is refused. */
    @Test
    void unlockAfterAFailedLockLeavesNoLockInfo() {
        long b = base();
        RemoteMultiLock held = lock(0, b);
        held.lock();
        try {
            assertNull(elsewhere(() -> {
                // b is held by the test thread, so this 300 ms lock fails; the unlock after it
                // must leave the thread without a LockInfo.
                RemoteMultiLock failed = lock(300, b);
                assertThrows(RuntimeException.class, failed::lock);
                failed.unlock();
                return sync.getCurrentLockInfo();
            }).join());
        } finally {
            held.unlock();
        }
    }

    /** Breaks when two id lists with equal hash codes share one lock actor, so the second waits for the first's ids. */
    @Test
    void listsWithEqualHashesLockTheirOwnIds() {
        long b = base();
        RemoteMultiLock held = lock(0, b);
        held.lock();
        try {
            // Worked example: XOR with 0x100000001 flips bit 0 and bit 32, and Long.hashCode XORs
            // the high and low 32-bit halves, so both flips cancel. For b = 2^40 the ids are 2^40
            // and 2^40 + 2^32 + 1, both hashing to 256, and single-element lists of them hash
            // alike too.
            assertNull(lockElsewhere(lock(2000, b ^ 0x100000001L), new CountDownLatch(1)).join());
        } finally {
            held.unlock();
        }
    }

    /** Breaks when the cleaner's stop of an idle lock actor takes the lock manager down, so later locks fail. */
    @Test
    void locksWorkAfterTheCleanerRan() throws Exception {
        // The test's own manager and synchronizer, so the cleaner message below reaches only a
        // manager this test uses.
        ActorRef manager = manager(bean(EntityServiceClient.class));
        RemoteMultiLock own = new RemoteMultiLock(Arrays.asList(base()), new RemoteMultiLockSynchronizer(manager), new LockConfig(3000));
        own.lock();
        own.unlock();
        // Sends LockCleaner directly instead of waiting for it to run; the 300 ms sleep lets it
        // stop the idle lock actor before the same lock is taken again.
        manager.tell(new LocalLockManager.LockCleaner(), ActorRef.noSender());
        Thread.sleep(300);
        own.lock();
        own.unlock();
    }

    /** Breaks when a grant that comes back after its timed-out attempt was withdrawn is kept, so the id stays locked. */
    @Test
    void lateGrantAfterAWithdrawnAttemptIsGivenBack() throws Exception {
        long b = base();
        ActorSystem system = bean(ActorSystem.class);
        EntityServiceClient slow = client(new ClientInterceptor() {
            @Override
            public <Q, R> ClientCall<Q, R> interceptCall(MethodDescriptor<Q, R> method, CallOptions options, Channel next) {
                ClientCall<Q, R> call = next.newCall(method, options);
                // Only addWaiter calls are delayed: the message is held and sent, with halfClose,
                // 500 ms after the caller half-closes.
                return !method.getFullMethodName().endsWith("addWaiter") ? call : new ForwardingClientCall.SimpleForwardingClientCall<Q, R>(call) {
                    private Q held;

                    @Override
                    public void sendMessage(Q message) {
                        held = message;
                    }

                    @Override
                    public void halfClose() {
                        system.scheduler().scheduleOnce(Duration.ofMillis(500), () -> {
                            super.sendMessage(held);
                            super.halfClose();
                        }, system.dispatcher());
                    }
                };
            }
        });
        // A 100 ms waitTime is shorter than the 500 ms delay, so the attempt times out and is
        // withdrawn before the engine sees the request.
        RemoteMultiLock late = new RemoteMultiLock(Arrays.asList(b), new RemoteMultiLockSynchronizer(manager(slow)), new LockConfig(100));
        assertThrows(RuntimeException.class, late::lock);
        // One second lets the delayed request reach the engine and its late grant come back to be
        // handled.
        Thread.sleep(1000);
        // b must be free, so the late grant has to have been given back.
        assertNull(lockElsewhere(lock(2000, b), new CountDownLatch(1)).join());
        slow.close();
    }

    /** Breaks when the lock stream's source drops messages of a subtype of its type. */
    @Test
    void messageSourceTakesSubtypes() throws Exception {
        // The channel is typed CharSequence while a String is sent, a subtype that must not be
        // dropped.
        ActorRef channel = bean(ActorSystem.class).actorOf(Props.create(ChannelActor.class, CharSequence.class));
        // Sink.head completes with the first element the source emits.
        CompletableFuture<CharSequence> first = Source.fromGraph(new MessageSource<>(channel, CharSequence.class))
            .runWith(Sink.head(), bean(ActorMaterializer.class)).toCompletableFuture();
        channel.tell("x", ActorRef.noSender());
        assertEquals("x", first.get(3, TimeUnit.SECONDS));
    }
}
