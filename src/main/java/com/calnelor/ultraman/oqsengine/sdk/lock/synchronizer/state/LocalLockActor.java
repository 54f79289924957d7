/*
 * Coordinates, for one fixed list of resource ids, the local threads that want a server lock on
 * those ids, each thread identified by a uuid. A Lock message registers the thread and a
 * ThreadNode, then AddToWait asks the server through addWaiter. A LOCKED reply becomes UnPark,
 * which records LOCKED and unparks the thread, while any other reply becomes InQueue and puts the
 * uuid in a FIFO. A Release from the manager retries the head of that FIFO. UnLock marks the node
 * UNLOCKED and calls tryRelease, and the outcome updates stateMapping, which LockStateView queries
 * read.
 */
package com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.state;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;

import com.calnelor.ultraman.oqsengine.sdk.CriticalRes;
import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.LockRequest;
import com.calnelor.ultraman.oqsengine.sdk.LockResponse;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalLockActor extends AbstractActor {

    /**
     * Per-uuid progress record kept in threadStateMapping; the int constants order one lock
     * attempt from creation to release.
     */
    public static class ThreadNode {
        static final int INIT = 0;
        static final int IN_QUEUE = 1;
        static final int LOCKED = 2;
        static final int UNLOCKED = 3;

        /**
         * Set to INIT by the constructor calls shown, to LOCKED when the grant arrives (UnPark) and
         * to UNLOCKED on UnLock; AddToWait sends a remote request only while it is INIT or
         * IN_QUEUE, so a held or unlocked node is never re-requested.
         */
        private int state = INIT;
        private String uuid;

        public ThreadNode(int state, String uuid) {
            this.state = state;
            this.uuid = uuid;
        }

        public int getState() {
            return state;
        }

        public String getUuid() {
            return uuid;
        }
    }

    private Logger log = LoggerFactory.getLogger(LocalLockActor.class);
    /**
     * The resource ids this actor locks as one set; every remote request lists all of them, in
     * this order, as ID-type resources.
     */
    private List<Long> ids;
    private EntityServiceClient client;
    /**
     * FIFO of uuids refused by the server. Release retries the head, InQueue appends without
     * duplicates, and UnLock or UnPark remove a uuid wherever it sits.
     */
    private Queue<String> threadsQueue = new LinkedList<>();
    /**
     * Thread to wake per uuid; the entry is removed when the thread is unparked or interrupted.
     */
    private Map<String, Thread> threadMapping = new HashMap<>();
    /**
     * Per-uuid ThreadNode created on the first Lock; entries are marked rather than removed, so an
     * UNLOCKED mark is still there when a late grant arrives.
     */
    private Map<String, ThreadNode> threadStateMapping = new HashMap<>();
    /**
     * Externally visible state per uuid, sent back for LockStateView; an absent entry means
     * UNKNOWN.
     */
    private Map<String, LockState> stateMapping = new HashMap<>();

    public LocalLockActor(EntityServiceClient client, List<Long> ids) {
        this.ids = ids;
        this.client = client;
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .match(LocalLockManager.LockStateView.class, msg -> {
                    // A uuid never seen here, or one whose entry was dropped after UnLockSucceed,
                    // answers UNKNOWN.
                    LockState lockState = stateMapping.getOrDefault(msg.getUuid(), LockState.UNKNOWN);
                    getSender().tell(lockState, getSelf());
                })
                .match(Release.class, msg -> {
                    // Only the head waiter is retried, so one Release leads to at most one new
                    // addWaiter request, and an empty queue does nothing.
                    String uuid = threadsQueue.poll();
                    if (uuid != null) {
                        log.debug("still has waiting:" + uuid);
                        // self tell
                        self().tell(new AddToWait(uuid), self());
                    } else {
                        log.debug("may kill self");
                    }
                })
                .match(InQueue.class, msg -> {
                    log.debug("Waiting in Queue {}", msg.uuid);
                    // set state
                    changeState(msg.uuid, LockState.IN_QUEUE);
                    // The manager re-sends Lock every spin interval, so the same uuid can be
                    // refused more than once; the contains check keeps it queued once, in its
                    // first position.
                    if (!threadsQueue.contains(msg.uuid)) {
                        threadsQueue.offer(msg.uuid);
                    }
                })
                .match(Lock.class, msg -> {
                    // make thread wait
                    log.debug("got lock request {}", msg.uuid);
                    // connect uuid with thread
                    threadMapping.putIfAbsent(msg.getUuid(), msg.getThread());
                    // putIfAbsent keeps the first thread and node, so a re-sent Lock for a uuid
                    // already LOCKED or UNLOCKED reuses that node and AddToWait then skips the
                    // remote call.
                    threadStateMapping.putIfAbsent(msg.getUuid(), new ThreadNode(ThreadNode.INIT, msg.getUuid()));

                    // self tell
                    self().tell( new AddToWait(msg.uuid), self());
                })
                .match(AddToWait.class, msg -> {
                    ThreadNode threadNode = threadStateMapping.get(msg.getUuid());

                    // Only uuids registered by Lock have a node; any other uuid is dropped here.
                    if (threadNode == null) {
                        log.debug("CURRENT thread is gone away");
                        return;
                    }
                    int state = threadNode.getState();
                    switch (state) {
                        case ThreadNode.INIT:
                        case ThreadNode.IN_QUEUE: {
                            log.debug("got Add To Wait {}", msg.uuid);
                            // send remote request
                            List<CriticalRes> resources = ids.stream()
                                    .map(id ->
                                            CriticalRes.newBuilder()
                                                    .setId(id.toString())
                                                    .setType(CriticalRes.ResourceType.ID)
                                                    .build()
                                    ).collect(Collectors.toList());

                            // The reply is handled on the future's thread, not the actor's, so it
                            // only sends UnPark, InQueue or FatalError to self, and the maps
                            // change later inside those handlers.
                            client.addWaiter(LockRequest.newBuilder().addAllCRes(resources).setUuid(msg.uuid).build())
                                    .toCompletableFuture()
                                    .thenAccept(reply -> {
                                        // Any response type other than LOCKED queues the uuid, and
                                        // both follow-up messages carry the uuid taken from the
                                        // reply.
                                        if (reply.getRespType() == LockResponse.ResponseType.LOCKED) {
                                            // got lock, unblock
                                            log.debug("Succeed in Locking [{}] by [{}]", ids, msg.uuid );
                                            getSelf().tell(new UnPark(reply.getUuid()), ActorRef.noSender());
                                        } else {
                                            // put in queue and wait
                                            log.debug("Failed in Locking [{}] by [{}]", ids, msg.uuid);
                                            getSelf().tell(new InQueue(reply.getUuid()), ActorRef.noSender());
                                        }
                                    }).exceptionally(throwable -> {
                                        log.debug("Got fatal error in Locking [{}] by [{}]", ids, msg.uuid);
                                        // Operation "LOCK" makes the FatalError handler interrupt
                                        // the waiting thread.
                                        getSelf().tell(new FatalError(msg.uuid, "LOCK", throwable.getMessage()), ActorRef.noSender());
                                        return null;
                                    });
                            break;
                        }
                        // LOCKED and UNLOCKED nodes send nothing, which turns duplicate Lock or
                        // AddToWait messages into no-ops.
                        default:{
                            break;
                        }
                    }
                })
                .match(LockResponse.class, msg -> {
                    log.debug("got LockResponse in Lock {}", msg);
                    // Only RELEASED re-enters the lock path, by re-sending Lock with whatever
                    // thread is still registered for this uuid.
                    if (msg.getRespType() == LockResponse.ResponseType.RELEASED) {
                        log.debug("got unparking and wakeup: {}", msg);

                        // tell self
                        String uuid = msg.getUuid();
                        Thread thread = threadMapping.get(uuid);
                        self().tell(new Lock(uuid, thread), ActorRef.noSender());
                    } else {
                        log.warn("Got unknown Message {}", msg);
                    }
                })
                /**
                 * 不管什么原因造成的情况，外部发回UnLock都应该处理好自己的状态
                 */
                .match(UnLock.class, msg -> {

                    // remove from waiting queue
                    threadsQueue.remove(msg.uuid);

                    // make sure change thread state to released
                    threadStateMapping.computeIfPresent(msg.uuid, (k,v) ->{
                        // Marking UNLOCKED before the release completes makes a later UnPark for
                        // this uuid release again instead of waking the thread.
                        v.state = ThreadNode.UNLOCKED;
                        return v;
                    });

                    log.debug("got unLock in actor");
                    // send remote request
                    List<CriticalRes> resources = ids.stream()
                            .map(id ->
                                    CriticalRes.newBuilder()
                                            .setId(id.toString())
                                            .setType(CriticalRes.ResourceType.ID)
                                            .build()
                            ).collect(Collectors.toList());

                    // The request is sent whether or not this uuid was granted the lock; the
                    // outcome comes back as UnLockSucceed, UnLockFailed or FatalError.
                    CompletionStage<LockResponse> lockResponseCompletionStage = client.tryRelease(LockRequest.newBuilder().setUuid(msg.uuid).addAllCRes(resources).build());
                    lockResponseCompletionStage
                            .toCompletableFuture()
                            .thenAccept(reply -> {
                                System.out.println(reply);
                                // Any other answer becomes UnLockFailed with the response type in
                                // its reason, e.g. "unlock answered LOCKED".
                                if (reply.getRespType() == LockResponse.ResponseType.RELEASED) {
                                    getSelf().tell( new UnLockSucceed(msg.uuid), ActorRef.noSender());
                                } else {
                                    getSelf().tell(new UnLockFailed(msg.uuid, "unlock answered " + reply.getRespType()), ActorRef.noSender());
                                }
                            })
                            .exceptionally(throwable -> {
                                log.info("Got fatal error in unlock [{}] by [{}] cause {}", ids, msg.uuid, throwable);
                                getSelf().tell(new FatalError(msg.uuid, "UNLOCK", throwable.getMessage()), ActorRef.noSender());
                                return null;
                            });
                })
                .match(FatalError.class, msg -> {
                    String type = msg.getOperation();
                    log.info("Got fatal error {}", msg);
                    // Operations are matched by the exact strings used when sending, "LOCK" from
                    // AddToWait and "UNLOCK" from UnLock; any other value is only logged.
                    if ("LOCK".equals(type)) {
                        changeState(msg.uuid, LockState.LOCK_FATAL_ERROR);

                        // Interrupting makes LockSupport.park return in the waiting thread;
                        // removing the mapping first means a later UnPark for this uuid finds no
                        // thread to wake.
                        Thread thread = threadMapping.remove(msg.uuid);
                        if (thread != null) {
                            thread.interrupt();
                        }
                    } else if ("UNLOCK".equals(type)) {
                        changeState(msg.uuid, LockState.UNLOCK_FAILED);
                    }
                })
                .match(UnLockSucceed.class, msg -> {
                    changeState(msg.uuid, LockState.UNLOCKED);
                    // The entry is dropped right after being set, so a later LockStateView for
                    // this uuid answers UNKNOWN rather than UNLOCKED.
                    stateMapping.remove(msg.uuid);
                })
                .match(UnLockFailed.class, msg -> {
                    log.info(msg.reason);
                    changeState(msg.uuid, LockState.UNLOCK_FAILED);
                })
                .match(UnPark.class, msg -> {
                    log.debug("UnPark means got lock and go on {}", msg.uuid);

                    // remove from queue
                    threadsQueue.remove(msg.uuid);
                    // unpark thread
                    Thread thread = threadMapping.remove(msg.uuid);
                    // A grant that comes back after the uuid was unlocked is released again, and
                    // neither marked nor woken.
                    ThreadNode node = threadStateMapping.get(msg.uuid);
                    if (node != null && node.getState() == ThreadNode.UNLOCKED) {
                        self().tell(new UnLock(msg.uuid), self());
                        return;
                    }

                    // LOCKED is recorded before unpark so the woken thread sees it when it queries
                    // its state, and on the node so the manager's re-sent Lock does not ask again.
                    changeState(msg.uuid, LockState.LOCKED);
                    threadStateMapping.computeIfPresent(msg.uuid, (k, v) -> {
                        v.state = ThreadNode.LOCKED;
                        return v;
                    });

                    // Without a registered thread the LOCKED state is still recorded, so a state
                    // query sees the lock even though nothing is unparked.
                    if (thread != null) {
                        LockSupport.unpark(thread);
                    } else {
                        log.warn("current mapping {}", threadMapping);
                        log.warn("notify before register ??? {}", msg.uuid);
                    }
                })
                .build();
    }

    /**
     * compute always returns nextState, so this acts as a put that also logs the previous value,
     * which is null for a uuid seen for the first time.
     */
    private void changeState (String uuid, LockState nextState) {
        stateMapping.compute(uuid, (k, v) -> {
            log.info("{} change state from {} to {}", k, v, nextState);
            return nextState;
        });
    }

    /**
     * Values sent back to LockStateView askers; UNKNOWN is the answer for a uuid with no entry.
     */
    public enum LockState {
        LOCKED,

        IN_QUEUE,

        UNLOCKED,

        LOCK_FATAL_ERROR,

        FAILED,

        UNLOCK_FAILED,

        UNKNOWN,
        ;
    }

    /**
     * UnLockFailed, UnLockSucceed, InQueue and UnPark are sent by this actor to itself from future
     * callbacks, and the handlers read their fields directly.
     */
    public static class UnLockFailed {
        private String uuid;
        private String reason;

        public UnLockFailed(String uuid, String reason) {
            this.uuid = uuid;
            this.reason = reason;
        }
    }

    public static class UnLockSucceed {
        private String uuid;

        public UnLockSucceed(String uuid) {
            this.uuid = uuid;
        }
    }

    public static class InQueue {
        private String uuid;

        public InQueue(String uuid) {
            this.uuid = uuid;
        }
    }

    /**
     * Carries no uuid because the actor picks the head of its own queue.
     */
    public static class Release {
    }

    public static class UnPark {
        private String uuid;

        public UnPark(String uuid) {
            this.uuid = uuid;
        }

        public String getUuid() {
            return uuid;
        }
    }

    public static class UnLock {
        private String uuid;

        public UnLock(String uuid) {

            this.uuid = uuid;
        }

        public String getUuid() {
            return uuid;
        }
    }

    /**
     * operation is "LOCK" or "UNLOCK" and selects the handler branch; message holds the
     * throwable's message, which may be null.
     */
    public static class FatalError {
        private String uuid;
        private String operation;
        private String message;

        public FatalError(String uuid, String operation, String message) {
            this.uuid = uuid;
            this.operation = operation;
            this.message = message;
        }

        public String getUuid() {
            return uuid;
        }

        public String getOperation() {
            return operation;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class ThreadReleased {
        private String uuid;

        public ThreadReleased(String uuid) {
            this.uuid = uuid;
        }

        public String getUuid() {
            return uuid;
        }
    }

    public static class AddToWait {
        private String uuid;

        public AddToWait(String uuid) {
            this.uuid = uuid;
        }

        public String getUuid() {
            return uuid;
        }
    }

    /**
     * Unlike the manager's Lock it holds no ids, since the receiving actor already owns its ids
     * list.
     */
    public static class Lock {
        private String uuid;
        private Thread thread;
        public Lock(String uuid, Thread thread) {
            this.uuid = uuid;
            this.thread = thread;
        }

        public String getUuid() {
            return uuid;
        }

        public Thread getThread() {
            return thread;
        }
    }
}
