/*
 * Periodically makes the gRPC name resolver behind an EntityServiceClient re-resolve its target.
 * When enabled, a stream tick started by the constructor reads the client's private clientState
 * field by reflection. It takes the client's channel only once that channel's future has completed
 * successfully, then reaches through the channel's delegate field to its nameResolver and calls
 * refresh. Failures are caught on each tick, so the schedule keeps running.
 */
package com.calnelor.ultraman.oqsengine.sdk.grpc;

import akka.grpc.internal.ClientState;
import akka.stream.ActorMaterializer;
import akka.stream.javadsl.Source;

import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;

import io.grpc.ManagedChannel;
import io.grpc.NameResolver;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Optional;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.concurrent.Future;
import scala.util.Try;

public class NameResolverRefresher {

    private Logger logger = LoggerFactory.getLogger(NameResolverRefresher.class);

    private EntityServiceClient entityServiceClient;

    private ActorMaterializer materializer;

    public NameResolverRefresher(EntityServiceClient entityServiceClient
        , boolean enabled
        , long delay
        , long interval, ActorMaterializer materializer) {
        this.entityServiceClient = entityServiceClient;
        this.materializer = materializer;

        // When disabled, no stream is started and the object only holds its references.
        if (enabled) {
            startTimer(delay, interval);
        }
    }

    private void startTimer(long delay, long interval) {
        // delay and interval are in seconds, and the element 1 only marks a tick; the stream has
        // no end of its own and runs on the given materializer.
        Source.tick(
            Duration.ofSeconds(delay),
            Duration.ofSeconds(interval),
            1
        ).runForeach(tick -> {
            try {
                Optional<ClientState> state = getState();
                if (state.isPresent()) {
                    ClientState clientState = state.get();

                    clientState.withChannel((Future<ManagedChannel> channelFuture) ->  {
                        // A channel that is still being built is skipped for this tick rather than
                        // waited on, and so is a failed one; the next tick tries again.
                        if (channelFuture.isCompleted()) {
                            Option<Try<ManagedChannel>> value = channelFuture.value();
                            if (value.isDefined()) {
                                Try<ManagedChannel> managedChannelTry = value.get();

                                if (managedChannelTry.isSuccess()) {
                                    ManagedChannel managedChannel = managedChannelTry.get();

                                    refresh(managedChannel);
                                }
                            }
                        }

                        // The callback's result is null; its only work is the refresh side effect.
                        return null;
                    });
                }
            } catch (Throwable throwable) {
                // Catching here stops an exception from failing the stream, which would end all
                // later ticks.
                logger.error("{}", throwable);

            }


        }, materializer);
    }

    /**
     * Any failure in the reflective chain, such as a missing field, a null delegate or a wrong
     * type, is swallowed, so such a channel is simply not refreshed.
     */
    private void refresh(Object managedChannel) {
        try {
            Field delegate = FieldUtils.getField(managedChannel.getClass(), "delegate", true);

            Object delegateChannel = delegate.get(managedChannel);

            Field nameResolver = FieldUtils.getField(delegateChannel.getClass(), "nameResolver", true);

            NameResolver resolver = (NameResolver)nameResolver.get(delegateChannel);

            resolver.refresh();
        } catch (Throwable ignore) {
        }
    }

    /**
     * A null clientState value makes Optional.of throw, and that is caught too, so in that case
     * the result is empty, as it is for any reflection failure.
     */
    private Optional<ClientState> getState() {
        try {
            Field clientState = FieldUtils.getField(entityServiceClient.getClass(), "clientState", true);

            ClientState state = (ClientState) clientState.get(entityServiceClient);

            return Optional.of(state);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return Optional.empty();
    }
}
