// Stand-in for the entity-store engine server: serves EngineService over HTTP/2 without TLS (h2c).
package com.calnelor.ultraman.oqsengine.stub.engine;

import akka.actor.ActorSystem;
import akka.http.javadsl.ConnectHttp;
import akka.http.javadsl.Http;
import akka.http.javadsl.ServerBinding;
import akka.http.javadsl.UseHttp2;
import akka.stream.Materializer;
import akka.stream.SystemMaterializer;
import com.calnelor.ultraman.oqsengine.sdk.EntityServicePowerApiHandlerFactory;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.CompletionException;

/**
 * An in-memory engine bound to a host and port, with its own ActorSystem.
 */
public class EngineServer {

    private static final Logger logger = LoggerFactory.getLogger(EngineServer.class);

    private final ActorSystem system;
    private final ServerBinding binding;

    private EngineServer(ActorSystem system, ServerBinding binding) {
        this.system = system;
        this.binding = binding;
    }

    /**
     * Binds the engine (port 0 = a free port) and returns once it is bound.
     */
    public static EngineServer start(String host, int port) {
        // idle lock streams must stay open
        Config config = ConfigFactory.parseString(
                "akka.http.server.preview.enable-http2 = on\n"
                        + "akka.http.server.idle-timeout = infinite\n")
                .withFallback(ConfigFactory.load());
        ActorSystem system = ActorSystem.create("engine", config);
        try {
            Materializer materializer = SystemMaterializer.get(system).materializer();
            ServerBinding binding = Http.get(system).bindAndHandleAsync(
                    EntityServicePowerApiHandlerFactory.create(new EngineService(materializer), system),
                    ConnectHttp.toHost(host, port, UseHttp2.always()), materializer)
                    .toCompletableFuture().join();
            logger.info("Engine listening on {}", binding.localAddress());
            return new EngineServer(system, binding);
        } catch (CompletionException ex) {
            system.terminate();
            throw ex;
        }
    }

    public int port() {
        return binding.localAddress().getPort();
    }

    /**
     * Unbinds and terminates the ActorSystem.
     */
    public void stop() {
        binding.unbind().toCompletableFuture().join();
        system.terminate();
        system.getWhenTerminated().toCompletableFuture().join();
    }

    public static void main(String[] args) {
        String host = System.getProperty("engine.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("engine.port", "8081"));
        // the ActorSystem's own JVM shutdown hook unbinds and terminates it
        EngineServer server = start(host, port);
        server.system.getWhenTerminated().toCompletableFuture().join();
    }
}
