/*
 * Exercises the loopback HTTP callback server through real HTTP requests sent with a shared
 * java.net.http client. A callback is allocated from the shared LocalHttpCallbackSupport instance
 * for a provider whose port comes from HasPortSpecification, and requests go to the callback's
 * URI. send returns the status and, on a successful preflight, also checks the allowed origin;
 * fulfill completes a callback the way the provider's redirect would. The second test depends on
 * the singleton's state across allocations: the port stays fixed while a callback is pending, and
 * the server is gone once every callback is fulfilled.
 */
package com.dornelix.oauth.sdk.iapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dornelix.oauth.sdk.api.OAuthProvider;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Job 8: the loopback callback server's CORS rules, port choice and lifetime.
 */
class LocalHttpCallbackServerTest {

	static final HttpClient http = HttpClient.newHttpClient();

	/**
	 * The provider reports the constructor's port through getPort; the preflight test passes -1
	 * and never checks which port the callback gets.
	 */
	static class PortProvider extends OAuthProvider implements HasPortSpecification {
		final int port;

		PortProvider(int port) {
			// The provider's origin has mixed letter case here, and the preflight test expects an
			// Origin of another mixed case to be accepted, so origins must match regardless of
			// case.
			super("client", "realm", "type", "https://provider.example/authorize", "https://provider.example/token",
					"https://Provider.example", new String[0]);
			this.port = port;
		}

		@Override
		public int getPort() {
			return port;
		}
	}

	static int send(PendingCallback callback, String method, String origin, String query) throws Exception {
		// The query is appended after a slash, so an empty query asks for the root path of the
		// callback URI.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(callback.getCallbackUri() + "/" + query))
				.method(method, HttpRequest.BodyPublishers.noBody()).header("Access-Control-Request-Method", "GET");
		if (origin != null) {
			request.header("Origin", origin);
		}
		HttpResponse<Void> response = http.send(request.build(), HttpResponse.BodyHandlers.discarding());
		// On a 204 preflight the allowed origin must be the Origin exactly as sent, for example
		// the mixed-case one, not the provider's own spelling.
		if (response.statusCode() == 204 && method.equals("OPTIONS")) {
			assertEquals(origin, response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		}
		return response.statusCode();
	}

	/** Answers the callback as the provider's redirect would, and waits until it is fulfilled. */
	static void fulfill(PendingCallback callback) throws Exception {
		CompletableFuture<Object> fulfilled = new CompletableFuture<>();
		// The listener is registered before the redirect is sent, so a fulfilment that happens
		// during send is not missed.
		callback.onResponse(fulfilled::complete);
		assertEquals(204, send(callback, "GET", "https://provider.example", "?code=c&state=" + callback.getState()));
		// Waits at most 10 seconds; a callback that is never fulfilled fails the test with a
		// TimeoutException instead of hanging.
		fulfilled.get(10, TimeUnit.SECONDS);
	}

	@Test
	void preflightAllowsOnlyPendingProviderOrigin() throws Exception {
		PendingCallback callback = LocalHttpCallbackSupport.INSTANCE.allocateCallback(new PortProvider(-1));

		// Expected statuses: no Origin gives 400 and a foreign origin gives 403. That includes a
		// GET carrying the valid state. Only the provider's origin passes, in any letter case.
		assertEquals(400, send(callback, "OPTIONS", null, ""));
		assertEquals(403, send(callback, "OPTIONS", "https://other.example", ""));
		assertEquals(204, send(callback, "OPTIONS", "HTTPS://provider.EXAMPLE", ""));
		assertEquals(403, send(callback, "GET", "https://other.example", "?code=c&state=" + callback.getState()));
		// Succeeding here also shows that the rejected GET did not use up the pending callback.
		fulfill(callback);
	}

	@Test
	void requestedPortIsUsedAndServerStopsWhenNothingPending() throws Exception {
		int port;
		// Binding port 0 lets the operating system pick a free port; the socket is closed at once
		// so the callback server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		PendingCallback first = LocalHttpCallbackSupport.INSTANCE.allocateCallback(new PortProvider(port));
		assertEquals(URI.create("http://localhost:" + port), first.getCallbackUri());
		// While a callback holds the server on this port, asking for a different port is expected
		// to throw; asking for the same port again is accepted.
		assertThrows(RuntimeException.class,
				() -> LocalHttpCallbackSupport.INSTANCE.allocateCallback(new PortProvider(port + 1)));
		PendingCallback second = LocalHttpCallbackSupport.INSTANCE.allocateCallback(new PortProvider(port));

		fulfill(first);
		assertEquals(204, send(second, "OPTIONS", "https://provider.example", ""));
		fulfill(second);
		// With both callbacks fulfilled nothing is pending, so the connection is expected to be
		// refused because the server has stopped.
		assertThrows(ConnectException.class, () -> send(second, "OPTIONS", "https://provider.example", ""));
	}
}
