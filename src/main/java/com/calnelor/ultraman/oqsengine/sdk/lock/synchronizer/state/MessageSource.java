/*
 * Akka Streams source stage that emits, as stream elements, the messages of one type that are sent
 * to it as actor messages. On start each materialization creates a stage actor and hands its ref
 * to the channel inside ChannelActor.Init. Messages of the expected type that this actor receives
 * are buffered and pushed downstream. pump emits at most one element per call and runs both on
 * pull and on arrival, so an element that arrives without demand waits for the next pull.
 */
package com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.state;

import akka.actor.ActorRef;
import akka.stream.Attributes;
import akka.stream.Outlet;
import akka.stream.SourceShape;
import akka.stream.stage.AbstractOutHandler;
import akka.stream.stage.GraphStage;
import akka.stream.stage.GraphStageLogic;

import scala.runtime.BoxedUnit;

import java.util.LinkedList;
import java.util.Queue;

public class MessageSource<T> extends GraphStage<SourceShape<T>> {

    public final Outlet<T> out = Outlet.create("MessageSource");
    private final SourceShape<T> shape = SourceShape.of(out);

    ActorRef channel;
    Class<T> clazz;

    public MessageSource(ActorRef channel, Class<T> clazz) {
        this.clazz = clazz;
        this.channel = channel;
    }

    @Override
    public GraphStageLogic createLogic(Attributes inheritedAttributes) {

        return new GraphStageLogic(shape()) {
            /**
             * Unbounded buffer of this materialization; messages pile up while downstream does not
             * pull.
             */
            Queue<T> queue = new LinkedList<>();

            {
                setHandler(out, new AbstractOutHandler() {
                    @Override
                    public void onPull() throws Exception {
                        pump();
                    }
                });
            }

            // Both checks are needed: isAvailable means downstream has pulled and nothing has been
            // pushed since, and pushing without demand would fail.
            final void pump() {
                if (isAvailable(out) && !queue.isEmpty()) {
                    push(out, queue.poll());
                }
            }

            @Override
            public void preStart() {
                StageActor self = getStageActor((args) -> {
                    Object msg = args._2();
                    // Instances of clazz, its subtypes included, are queued; other messages are
                    // dropped silently.
                    if (clazz.isInstance(msg)) {
                        // The cast is unchecked, but the isInstance test above guarantees the type
                        // at runtime.
                        queue.offer((T) msg);
                        pump();
                    }

                    return BoxedUnit.UNIT;
                });

                channel.tell( new ChannelActor.Init(self.ref()), ActorRef.noSender());
            }

        };
    }

    @Override
    public SourceShape<T> shape() {
        return shape;
    }
}
