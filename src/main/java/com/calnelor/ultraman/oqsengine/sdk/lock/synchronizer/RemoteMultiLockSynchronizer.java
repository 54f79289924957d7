package com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer;

import akka.actor.ActorRef;
import akka.pattern.Patterns;

import com.google.common.collect.Sets;
import com.calnelor.ultraman.oqsengine.sdk.lock.LockConfig;
import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.exception.LockException;
import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.state.LocalLockActor;
import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.state.LocalLockManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blocks the calling thread until the lock manager actor reports a lock state, and counts
 * re-entrant acquisitions per thread.
 */
public class RemoteMultiLockSynchronizer {

    private ActorRef lockManager;

    private ThreadLocal<LockInfo> lockInfo = new ThreadLocal<>();

    /**
     * Per-thread hold count; the entry and the thread's LockInfo are dropped only when this falls
     * back to zero.
     */
    private Map<Thread, Integer> count = new ConcurrentHashMap<>();

    private Logger logger = LoggerFactory.getLogger(RemoteMultiLockSynchronizer.class);

    public RemoteMultiLockSynchronizer(ActorRef lockManager) {
        this.lockManager = lockManager;
    }

    public void acquire(List<Long> ids, LockConfig lockConfig) throws LockException {

        Thread thread = Thread.currentThread();
        // A nested acquire reuses the thread's existing uuid, and its ids must be a subset of the
        // first ones; a refused widening throws here, before the count changes.
        LockInfo info = getLockInfo(ids);
        // The count goes up before the request is sent; an acquire that fails withdraws its
        // attempt through release, which takes the count back down.
        count.compute(thread, (t,c)-> {
                if (c == null){
                    c = 1;
                } else {
                    c++;
                }
                return c;
            });

        lockManager.tell(new LocalLockManager.Lock(thread, info.getUuid(), ids), ActorRef.noSender());

        logger.info("Lock {} start to park", getCurrentLockInfo().getUuid());

        // A positive wait time caps the park; otherwise the thread parks until it is unparked with
        // no limit.
        if (lockConfig.getWaitTime() > 0) {
            LockSupport.parkNanos(this, TimeUnit.MILLISECONDS.toNanos(lockConfig.getWaitTime()));
            logger.info("Lock {} wait time is expired", getCurrentLockInfo().getUuid());
        } else {
            LockSupport.park(this);
        }

        // After waking, whether by unpark, timeout or spurious wakeup, the real state is asked
        // from the manager, waiting at most 10 seconds.
        CompletionStage<Object> ask = Patterns.ask(
            lockManager
            , new LocalLockManager.LockStateView(thread, getCurrentLockInfo().getUuid())
            , Duration.ofSeconds(10));

        Object lockState = ask.toCompletableFuture().join();

        if (lockState != null) {
            // A LockState other than LOCKED is a failure, while a non-null reply of any other type
            // counts as success.
            if (lockState instanceof LocalLockActor.LockState) {
                if (lockState != LocalLockActor.LockState.LOCKED) {
                    release(ids);
                    throw new LockException("Get Lock failed current lockState is " + lockState);
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                release(ids);
                throw new RuntimeException("interrupted by some reason");
            }

            return;
        }

        // A null reply is treated as failure.
        release(ids);
        throw new LockException("Get Lock failed");
    }

    public LockInfo getCurrentLockInfo() {
        return lockInfo.get();
    }

    /**
     * Gives the thread's current LockInfo, creating it with a fresh uuid on first use.
     */
    private LockInfo getLockInfo(List<Long> ids) {
        try {
            if (this.lockInfo.get() == null) {
                String uuid = UUID.randomUUID().toString();
                this.lockInfo.set(new LockInfo(uuid, ids));
                return this.lockInfo.get();

            } else {
                LockInfo lockInfo = this.lockInfo.get();
                List<Long> previousIds = lockInfo.getIds();

                TreeSet<Long> oldSet = Sets.newTreeSet(previousIds);
                TreeSet<Long> newSet = Sets.newTreeSet(ids);

                // Re-entry may only name ids already held, e.g. holding [1, 2] then asking [1]
                // works but asking [3] throws.
                if (!newSet.stream().allMatch(x -> oldSet.contains(x))) {
                    throw new RuntimeException("cannot expand the lock preview " + previousIds + " current " + ids);
                } else {
                    return lockInfo;
                }

            }
        } finally {
            logger.debug("Current Thread is {}, {}", Thread.currentThread(), this.lockInfo.get());
        }

    }

    public void release(List<Long> ids) {
        Thread thread = Thread.currentThread();
        // A thread that holds nothing (its acquire failed and was withdrawn) gets no LockInfo here.
        LockInfo info = lockInfo.get() == null ? null : getLockInfo(ids);
        count.compute(thread,(k, c) -> {
           if (c != null){
               // Once the last nested hold is released the unlock is sent, with the thread's full
               // LockInfo whatever ids are passed here, and the thread-local and the count entry are
               // cleared, so the next acquire gets a new uuid.
               if(--c == 0){
                   lockManager.tell(new LocalLockManager.UnLock(thread, info), ActorRef.noSender());
                   lockInfo.remove();
                   c = null;
               }
           }
           return c;
        });
    }
}
