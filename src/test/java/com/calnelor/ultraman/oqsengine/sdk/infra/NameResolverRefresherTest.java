/*
 * Checks that a NameResolverRefresher attached to an entity-service gRPC client makes the channel
 * run service discovery again. A counting ServiceDiscovery wraps a fixed-address discovery for the
 * test engine, so every lookup the channel's name resolver makes is tallied while requests still
 * reach the engine. One real call sets a baseline count, then the refresher is started and the
 * test polls until at least two more lookups have been seen.
 */
package com.calnelor.ultraman.oqsengine.sdk.infra;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.bean;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.engine;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.sleep;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorSystem;
import akka.discovery.Lookup;
import akka.discovery.ServiceDiscovery;
import akka.grpc.GrpcClientSettings;
import akka.stream.ActorMaterializer;

import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.grpc.NameResolverRefresher;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import scala.concurrent.Future;
import scala.concurrent.duration.FiniteDuration;

class NameResolverRefresherTest {

    /** Breaks when the refresher's ticks no longer reach the channel's name resolver (each refresh makes it look the engine up again). */
    @Test
    void ticksMakeTheChannelResolveTheEngineAgain() {
        ActorSystem system = bean(ActorSystem.class);
        // Resolves straight to the engine's loopback address and port; the counting discovery
        // below delegates every lookup to it.
        ServiceDiscovery fixed = GrpcClientSettings.connectToServiceAt("127.0.0.1", engine().port(), system).serviceDiscovery();
        AtomicInteger lookups = new AtomicInteger();
        ServiceDiscovery counting = new ServiceDiscovery() {
            @Override
            public Future<Resolved> lookup(Lookup lookup, FiniteDuration timeout) {
                lookups.incrementAndGet();
                return fixed.lookup(lookup, timeout);
            }
        };
        // The client resolves through the counting discovery, so each resolution it performs
        // raises the counter; the connection is plain text.
        GrpcClientSettings settings = GrpcClientSettings.usingServiceDiscovery("127.0.0.1", counting, system)
            .withDefaultPort(engine().port()).withTls(false);
        ActorMaterializer materializer = ActorMaterializer.create(system);
        EntityServiceClient client = EntityServiceClient.create(settings, materializer, system.dispatcher());
        try {
            // The first call makes the channel resolve at least once, so the baseline read next
            // already includes that initial lookup.
            join(client.selectOne(EntityUp.getDefaultInstance()));
            int resolved = lookups.get();
            // The instance is not stored; the test only needs the lookups it causes.
            new NameResolverRefresher(client, true, 0, 1, materializer);
            // Polls at most 100 times with 100 ms pauses, about 10 seconds, and stops as soon as
            // two extra lookups are seen; asking for two rather than one shows repeated ticks, not
            // a single refresh.
            for (int i = 0; i < 100 && lookups.get() < resolved + 2; i++) {
                sleep(100);
            }
            assertTrue(lookups.get() >= resolved + 2, "lookups " + resolved + " -> " + lookups.get());
        } finally {
            // Both were created by this test, so the finally releases them even when the assertion
            // fails.
            materializer.shutdown();
            client.close();
        }
    }
}
