package com.dornelix.oauth.sdk.iapi;

import com.dornelix.general.core.iapi.logging.StaticLoggerFactory;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;

/**
 * Represents an embedded HTTP server on the loopback address that handles OAuth callbacks.
 * <p>
 *     The server is started when the first callback becomes pending and stopped once no
 *     callbacks are pending anymore.
 * </p>
 * <p>
 *     Cross-origin requests to the callback URI are allowed only from origins matching the
 *     provider URI of a currently pending callback.
 * </p>
 */
class LocalHttpCallbackServer {

    private static final Logger logger = StaticLoggerFactory.getLogger(LocalHttpCallbackServer.class);
    private final LocalHttpCallbackSupport owner;

    /**
     * One thread processes callbacks in arrival order, off the HTTP server thread, so the HTTP
     * reply does not wait for fulfilment.
     */
    private final ExecutorService callbackWorker;

    private HttpServer server;

    private int pendingCallbacks;
    private int configuredPort = -1;

    LocalHttpCallbackServer(LocalHttpCallbackSupport owner) {
        this.owner = Objects.requireNonNull(owner);
        this.callbackWorker = Executors.newSingleThreadExecutor(BasicThreadFactory.builder()
                .namingPattern("oauth-local-http-callback-worker-%d")
                .build());
        this.pendingCallbacks = 0;
    }

    /**
     * This returns the port actually bound. A port of 0 or less means no preference. While the
     * server runs, a different positive port is rejected, because one server serves all pending
     * callbacks.
     */
    synchronized int incrementPending(int port) {
        // start the HTTP server if this is the first callback
        if (server == null) {
            server = newServer(port);
            server.start();
            this.pendingCallbacks = 1; // was 0 before
            // The port is read back from the bound address, because a chosen or system-assigned
            // port is known only after binding.
            this.configuredPort = server.getAddress().getPort();
        } else {
            if (port > 0 && this.configuredPort != port) {
                throw new RuntimeException("Server already configured for port " + this.configuredPort + " and requested " + port);
            }
            this.pendingCallbacks++;
        }
        return this.configuredPort;
    }

    /**
     * Call this once for each successful incrementPending. The server stops and forgets its port
     * when the count reaches zero.
     */
    synchronized void decrementPending() {
        this.pendingCallbacks--;
        // stop the HTTP server once no callbacks are pending
        if (this.pendingCallbacks == 0 && server != null) {
            // This waits up to one second for exchanges in progress before stopping.
            server.stop(1);
            server = null;
            this.configuredPort = -1;
        }
    }

    /**
     * Creates a new, unstarted instance of an HTTP Server with a single context at /
     */
    private HttpServer newServer(int port) {
        // Only a negative port triggers the search. A port of 0 is passed through and lets the
        // system pick the port at bind time.
        if (port < 0) {
            port = findOpenPort();
        }
        HttpServer server;
        try {
            // The server binds to the loopback address only, with a connection backlog of 2.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // There is one handler per server, so its preflight state lasts until the server stops.
        server.createContext("/", new HttpHandler());
        return server;
    }

    private static int findOpenPort() {
        // Port 0 asks the system for a free port. The socket is closed on return, so the server
        // can then bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException("No free TCP/IP port to start embedded HTTP Server on");
        }
    }

    /**
     * Handles HTTP requests expected for OAuth callback purposes and optionally CORS requests.
     * <p>
     * OPTIONS requests are treated as CORS preflights and answered allowing GET if the origin
     * matches the provider URI of a pending callback.
     * </p>
     * <p>
     * GET requests are accepted regardless of origin until a preflight has been allowed; after
     * that, only GET requests from an allowed origin are accepted.
     * </p>
     */
    class HttpHandler implements com.sun.net.httpserver.HttpHandler {

        /**
         * This is set by the first allowed preflight and is never reset on this handler.
         */
        boolean requiresAllowOrigin = false;

        @Override
        public void handle(HttpExchange httpExchange) throws IOException {
            try {
                switch (httpExchange.getRequestMethod()) {
                    case "OPTIONS" -> doOptions(httpExchange);
                    case "GET" -> doGet(httpExchange);
                    default -> httpExchange.sendResponseHeaders(405, -1); // only OPTIONS, GET supported
                }
            } finally {
                // Closing in finally ends the exchange even when a handler method throws.
                httpExchange.close();
            }
        }

        private void doOptions(HttpExchange httpExchange) throws IOException {
            Headers requestHeaders = httpExchange.getRequestHeaders();

            if (!"OPTIONS".equalsIgnoreCase(httpExchange.getRequestMethod())) {
                httpExchange.sendResponseHeaders(500, -1);
                logger.warn("Non-OPTIONS request passed to doOptions(), will be ignored.");
                return;
            }
            // CORS check - need Origin header
            if (!requestHeaders.containsKey("Origin")) {
                httpExchange.sendResponseHeaders(400, -1);
                return;
            }
            List<String> requestedMethods = requestHeaders.get("Access-Control-Request-Method");
            boolean isGetRequested = requestedMethods != null && requestedMethods.stream()
                    .anyMatch(requested -> "GET".equalsIgnoreCase(requested));
            Optional<String> allowedOrigin = findAllowedOrigin(httpExchange);

            // Approval needs both GET among the requested methods and an origin matching a pending
            // provider. Anything else gets 403.
            if (isGetRequested && allowedOrigin.isPresent()) {
                requiresAllowOrigin = true;
                Headers responseHeaders = httpExchange.getResponseHeaders();
                responseHeaders.set("Access-Control-Allow-Methods", "GET");
                responseHeaders.set("Access-Control-Allow-Origin", allowedOrigin.get());
                // This answers Private Network Access preflights, which browsers send before a
                // public page reaches a loopback address.
                if (Boolean.parseBoolean(requestHeaders.getFirst("Access-Control-Request-Private-Network"))) {
                    responseHeaders.set("Access-Control-Allow-Private-Network", "true");
                }
                httpExchange.sendResponseHeaders(204, -1);
            } else {
                httpExchange.sendResponseHeaders(403, -1);
            }
        }

        private void doGet(HttpExchange httpExchange) throws IOException {

            if (!"GET".equalsIgnoreCase(httpExchange.getRequestMethod())) {
                httpExchange.sendResponseHeaders(500, -1);
                logger.warn("Non-GET request passed to doGet(), will be ignored.");
                return;
            }

            Optional<String> allowedOrigin = findAllowedOrigin(httpExchange);
            if (allowedOrigin.isPresent()) {
                // A GET without a matching origin is still accepted until some preflight has been
                // allowed.
                httpExchange.getResponseHeaders().set("Access-Control-Allow-Origin", allowedOrigin.get());
            } else if (requiresAllowOrigin) { // but did not find one.
                httpExchange.sendResponseHeaders(403, -1);
                return;
            }

            try {
                URI requestURI = httpExchange.getRequestURI();
                // Processing runs on the worker. Failures there are only logged, because the HTTP
                // reply does not wait for them.
                callbackWorker.submit(() -> {
                    try {
                        owner.processCallback(requestURI);
                    } catch (Exception e) {
                        logger.error("While invoking callback processing:", e);
                    }
                });
            } finally {
                // The 204 is sent even if submission throws. The outcome reaches the caller
                // through the pending callback, not through this reply.
                httpExchange.sendResponseHeaders(204, -1);
            }
        }

        private Optional<String> findAllowedOrigin(HttpExchange httpExchange) {
            Headers requestHeaders = httpExchange.getRequestHeaders();
            String origin = requestHeaders.getFirst("Origin");

            // A missing Origin header is never allowed. Otherwise the owner compares the origin
            // with the provider URIs of pending callbacks.
            boolean isAllowedOrigin = origin != null && owner.isExpectedOrigin(origin);
            if (isAllowedOrigin) return Optional.of(origin);
            else return Optional.empty();
        }
    }
}
