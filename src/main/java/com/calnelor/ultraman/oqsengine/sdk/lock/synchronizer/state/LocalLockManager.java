/*
 * Routes lock traffic between application threads and per-ids LocalLockActor children, and keeps
 * one bidirectional stream to the server open. A Lock message creates or reuses the child for its
 * ids list, records the uuid-to-child link and which children share each id, then forwards the
 * request. It also re-sends itself every spin interval until UnLock cancels its timer. Server
 * responses arriving on the stream become Release messages for every child registered under the
 * response's resource id. A periodic cleaner stops children that no in-flight uuid points to, and
 * Terminated removes them from the id index.
 */
package com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.state;

import akka.NotUsed;
import akka.actor.AbstractActor;
import akka.actor.AbstractActorWithTimers;
import akka.actor.ActorRef;
import akka.actor.PoisonPill;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.stream.ActorMaterializer;
import akka.stream.javadsl.Source;

import com.google.common.collect.Sets;
import com.calnelor.ultraman.oqsengine.sdk.CriticalRes;
import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.LockRequest;
import com.calnelor.ultraman.oqsengine.sdk.LockResponse;
import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.LockInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalLockManager extends AbstractActorWithTimers {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private EntityServiceClient client;
    /**
     * Sent as the "node" header on the stream; the constructor overwrites this initial value.
     */
    private String nodeId = "0-0-0-0";
    /**
     * Spin interval, in seconds, between automatic re-sends of a pending Lock.
     */
    private Long defaultSpin = 1L;

    /**
     * ids <-> lock actor
     */
    private Map<List<Long>, ActorRef> childMapping = new HashMap<>();
    /**
     * Inverse index from one id to every child whose ids list contains it. For example, children
     * for [5] and [5,7] are both in the set for 5, so a release of 5 wakes both.
     */
    private Map<Long, Set<ActorRef>> wakeup = new HashMap<>();
    /**
     * uuid to child for requests not yet unlocked; the cleaner treats children referenced here as
     * in use, and LockStateView is routed through it.
     */
    private Map<String, ActorRef> threadLockMapping = new HashMap<>();

    public LocalLockManager(EntityServiceClient client, ActorMaterializer mat, String nodeId) {
        this.client = client;
        this.nodeId = nodeId;

        // Requests leave through this channel: MessageSource registers its stage actor with it on
        // start, and that source is the request side of the server stream.
        ActorRef channel = context().actorOf(Props.create(ChannelActor.class, LockRequest.class));

        MessageSource<LockRequest> requestSource = new MessageSource<>(channel, LockRequest.class);
        Source<LockResponse, NotUsed> communicate = client.communicate().addHeader("node", nodeId).invoke(Source.fromGraph(requestSource));
        // stream
        communicate.runForeach( (msg) -> {
            log.debug("Got Message From Server {}", msg);
            self().tell(msg, ActorRef.noSender());
        }, mat);

        // Every ten minutes LockCleaner stops idle children.
        timers().startPeriodicTimer("lock-cleaner", new LockCleaner(), Duration.ofMinutes(10));
    }

    @Override
    public AbstractActor.Receive createReceive() {
        return receiveBuilder().match(LockCleaner.class, cleaner -> {
            // Example: children A for [1] and B for [2], with only uuid u1 mapped to A, leave a
            // difference of {B}, so B is stopped.
            Set<ActorRef> inFlightLocks = threadLockMapping.values().stream().collect(Collectors.toSet());
            Set<ActorRef> allChild = childMapping.values().stream().collect(Collectors.toSet());

            Sets.SetView<ActorRef> difference = Sets.difference(allChild, inFlightLocks);
            difference.forEach(ref -> {
                log.debug("clean lock {}",ref);
                // Removes the entry whose value is ref; each child is created for a single ids
                // list, so one entry goes.
                childMapping.values().remove(ref);
                // A PoisonPill stops it after an UnLock already in its mailbox, so that release
                // still reaches the server.
                ref.tell(PoisonPill.getInstance(), self());
            });
        })
                .match(LockStateView.class, msg -> {
                    log.debug("LockStateView Request {}", msg);
                    ActorRef actorRef = threadLockMapping.get(msg.uuid);
                    if (actorRef != null) {
                        // forward keeps the original sender, so the child answers the asker
                        // directly.
                        actorRef.forward(msg, getContext());
                    } else {
                        // no lock actor for this uuid, state is unknown
                        getSender().tell(LocalLockActor.LockState.UNKNOWN, getSelf());
                    }
                })
                .match(Lock.class, msg -> {
                    // resend this request after the spin interval unless cancelled by unlock
                    timers().startSingleTimer(msg.uuid, msg, Duration.ofSeconds(defaultSpin));
                    // The single timer started above is keyed by uuid and replaces any earlier
                    // one, so each arrival, the timer's own re-send included, schedules the next:
                    // the Lock repeats every defaultSpin seconds until cancelled.
                    log.debug("Lock Request {}", msg);
                    List<Long> ids = msg.getIds();
                    // Children are keyed by the ids list, so order matters: [1,2] and [2,1] get
                    // different actors.
                    // get related lock actor
                    ActorRef lock = childMapping.get(ids);
                    if (lock == null) {
                        lock = context().actorOf(Props.create(LocalLockActor.class, client, ids));
                        // here we watch it, to clean it in future.
                        getContext().watch(lock);
                        childMapping.put(ids, lock);
                    }
                    // putIfAbsent keeps the first child for a uuid, so re-sent Locks do not change
                    // it.
                    threadLockMapping.putIfAbsent(msg.uuid, lock);

                    // connect with other ids
                    ActorRef finalLock = lock;
                    // Registration is repeated on every re-send; the sets ignore duplicates.
                    ids.forEach(id -> {
                        wakeup.compute(id,(key,set) -> {
                            if (set == null) {
                                set = new HashSet<>();
                            }
                            log.debug("make {} releated with {}", id, finalLock);
                            set.add(finalLock);
                            return set;
                        });
                    });
                    // The thread travels with the message so the child can unpark it when the
                    // grant arrives.
                    lock.tell(new LocalLockActor.Lock(msg.uuid, msg.thread), self());
                })
                .match(LockResponse.class, msg -> {
                    log.debug("Got LockResponse in Manager");
                    CriticalRes cRes = msg.getCRes();
                    // The response names one resource, and its id must parse as a long to be
                    // matched against the index; a non-numeric id makes parseLong throw.
                    long resId = Long.parseLong(cRes.getId());
                    log.debug("release " + resId);
                    log.debug("{}", wakeup);

                    // an id never registered here (another node's lock) has no actors to wake
                    Set<ActorRef> actorRefs = wakeup.getOrDefault(resId, Collections.emptySet());
                    log.debug("found related locks" + actorRefs);
                    actorRefs.forEach(ref -> {
                        ref.tell(new LocalLockActor.Release(), self());
                    });
                })
                .match(UnLock.class, msg -> {
                    log.debug("Got unLock in Manager {}", msg.lockInfo.getUuid());
                    // find local lock for this
                    List<Long> ids = msg.lockInfo.getIds();

                    // The child is looked up by the ids list from lockInfo, which must equal, in
                    // the same order, the list used by Lock.
                    ActorRef lock = childMapping.get(ids);
                    if (lock != null) {
                        // cancel auto lock
                        timers().cancel(msg.lockInfo.getUuid());
                        // delegate to lockActor
                        lock.tell(new LocalLockActor.UnLock(msg.lockInfo.getUuid()), self());
                        // when broadcast to actor, there is no thread state anymore
                        // so, we just remove it.
                        threadLockMapping.remove(msg.lockInfo.getUuid());
                    } else {
                        log.error("related lock not present {}", ids);
                    }
                })
                // A stopped lock actor is dropped from the id sets it was registered under.
                .match(Terminated.class, msg -> wakeup.values().removeIf(set -> set.remove(msg.getActor()) && set.isEmpty()))
                .build();
    }

    /**
     * Timer tick with no data that triggers the periodic cleanup.
     */
    public static class LockCleaner{
    }
    public static class AddToWait {
        private String uuid;
        private String key;

        public AddToWait(String uuid, String key) {
            this.uuid = uuid;
            this.key = key;
        }
    }

    /**
     * Entry point for a locking thread: it carries the thread to unpark, its uuid and the ids to
     * lock as one set.
     */
    public static class Lock {
        private Thread thread;
        private String uuid;
        private List<Long> ids;

        public Lock(Thread thread, String uuid, List<Long> ids) {
            this.thread = thread;
            this.uuid = uuid;
            this.ids = ids;
        }

        public Thread getThread() {
            return thread;
        }

        public String getUuid() {
            return uuid;
        }

        public List<Long> getIds() {
            return ids;
        }

        @Override
        public String toString() {
            return "Lock{" +
                    "thread=" + thread +
                    ", uuid='" + uuid + '\'' +
                    ", ids=" + ids +
                    '}';
        }
    }

    /**
     * The handler reads only lockInfo, whose uuid and ids must match the earlier Lock.
     */
    public static class UnLock {
        private Thread thread;
        private LockInfo lockInfo;

        public UnLock(Thread thread, LockInfo lockInfo) {
            this.thread = thread;
            this.lockInfo = lockInfo;
        }

        @Override
        public String toString() {
            return "UnLock{" +
                    "thread=" + thread +
                    ", lockInfo=" + lockInfo +
                    '}';
        }
    }

    /**
     * Answered with a LocalLockActor.LockState, either by the owning child or directly with
     * UNKNOWN.
     */
    public static class LockStateView {
        private Thread thread;
        private String uuid;

        public LockStateView(Thread thread, String uuid) {
            this.thread = thread;
            this.uuid = uuid;
        }

        public Thread getThread() {
            return thread;
        }

        public String getUuid() {
            return uuid;
        }
    }
}
