package com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.state;

import akka.actor.AbstractActor;
import akka.actor.AbstractActorWithStash;
import akka.actor.ActorRef;
import akka.actor.PoisonPill;
import akka.actor.Terminated;

/**
 * Stashes messages until an Init names the target, then forwards messages of the given type to it
 * and stops itself once the target terminates.
 *
 * @param <T> type of the forwarded messages
 */
public class ChannelActor<T> extends AbstractActorWithStash {

    Class<T> clazz;

    public ChannelActor(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public AbstractActor.Receive createReceive() {
        return receiveBuilder()
            .match(Init.class, (init) -> {
                // Watching the target makes a Terminated message arrive, which the staged
                // behaviour uses to stop this actor.
                context().watch(init.getRef());
                getContext().become(getStaged(init.getRef()));
                // Messages that arrived before Init are replayed in order to the staged behaviour.
                unstashAll();
            })
            .matchAny(x -> stash())
            .build();
    }

    private AbstractActor.Receive getStaged(ActorRef ref) {
        return receiveBuilder()
            .match(clazz, x -> ref.tell(x, sender()))
            .match(Terminated.class, terminated -> self().tell(PoisonPill.getInstance(), self()))
            .build();
    }

    public static final class Init {
        private final ActorRef ref;

        public Init(ActorRef ref) {
            this.ref = ref;
        }

        public ActorRef getRef() {
            return ref;
        }
    }
}
