/*
 * Runs the OAuth client end to end against a mock-oauth2-server that is started and shut down
 * around each test. An ApprovingBrowser follows the authorization redirect to either the loopback
 * callback or the app-URI callback, and SecureTokenStorage writes under a temporary home
 * directory. call and failedCall pass a Request through performApiRequest and wait up to 10
 * seconds for perform or handleError. browser.visits shows how many sign-ins went through the
 * browser. Each test uses its own realm name because the temporary home, and the token files in
 * it, are shared by the whole class.
 */
package com.dornelix.oauth.sdk.iapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornelix.oauth.sdk.api.AuthorizationException;
import com.dornelix.oauth.sdk.api.OAuthProvider;
import com.dornelix.oauth.sdk.api.OAuthRequestParams;
import com.dornelix.oauth.sdk.api.ServiceAPIRequest;
import com.dornelix.oauth.sdk.iapi.desktop.ApprovingBrowser;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.net.URI;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Exception;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 to 5 and 7: sign-in, reuse, refresh, failures and revocation against mock-oauth2-server.
 */
class OAuthClientTest {

	@TempDir
	static Path home;

	/**
	 * Instance fields: JUnit creates a new test instance for each method, so each test gets its
	 * own server, storage object and list of browser visits.
	 */
	final MockOAuth2Server server = new MockOAuth2Server();

	final SecureTokenStorage storage = new SecureTokenStorage("test", "oauth-test");

	/**
	 * The app-URI scope is passed so that a redirect to the application's own scheme is handed to
	 * AppUriCallbackSupport instead of being fetched over HTTP.
	 */
	final ApprovingBrowser browser = new ApprovingBrowser(AppUriCallbackSupport.INSTANCE.getUriScope());

	@BeforeAll
	static void useTemporaryHome() {
		// Configuration nodes in this build are files under user.home, so it must point at the
		// temporary directory before the first token is saved.
		System.setProperty("user.home", home.toString());
	}

	@BeforeEach
	void start() {
		server.start();
	}

	@AfterEach
	void stop() {
		server.shutdown();
	}

	/**
	 * The provider uses the mock server's "default" issuer endpoints; the realm name is also the
	 * key for the stored tokens that the tests read back.
	 */
	OAuthProvider provider(String realm, CallbackSupport callbackSupport) {
		return new OAuthProvider("test-client", realm, "test", server.authorizationEndpointUrl("default").toString(),
				server.tokenEndpointUrl("default").toString(), server.baseUrl().toString(), new String[] {"openid"},
				callbackSupport);
	}

	OAuthClient client(OAuthProvider provider) {
		return new OAuthClient(provider, new DefaultTokenRequestFactory(), storage, browser);
	}

	/** What perform (Authorization header, token) or handleError received. */
	static class Request implements ServiceAPIRequest {
		final CompletableFuture<String[]> performed = new CompletableFuture<>();
		final CompletableFuture<Exception> failed = new CompletableFuture<>();

		@Override
		public void perform(String authorization, String token, Map<String, Object> params) {
			performed.complete(new String[] {authorization, token});
		}

		@Override
		public void handleError(Exception xc) {
			failed.complete(xc);
		}
	}

	static String[] call(OAuthClient client, boolean forceRefresh) throws Exception {
		Request req = new Request();
		client.performApiRequest(req, forceRefresh);
		// A client that calls handleError instead of perform makes this wait time out, so the test
		// fails rather than hangs.
		return req.performed.get(10, TimeUnit.SECONDS);
	}

	static Exception failedCall(OAuthClient client) throws Exception {
		Request req = new Request();
		client.performApiRequest(req, false);
		return req.failed.get(10, TimeUnit.SECONDS);
	}

	String storedAccessToken(String realm) {
		// Reads the stored token through OAuthClient's own parsing, so the value compares directly
		// with the token that perform received.
		return OAuthClient.getAccessToken(storage, realm).getToken().getValue();
	}

	@Test
	void signInStoresBothTokensAndPerformsWithBearerToken() throws Exception {
		String[] performed = call(client(provider("sign-in", LocalHttpCallbackSupport.INSTANCE)), false);

		// The Authorization value is expected to be "Bearer " followed by the token passed to
		// perform.
		assertEquals("Bearer " + performed[1], performed[0]);
		assertEquals(performed[1], storedAccessToken("sign-in"));
		assertNotNull(storage.getRefreshToken("sign-in"));
		String query = browser.visits.get(0).getQuery();
		// The authorization request must use PKCE with S256, carry a state and redirect to the
		// loopback server on localhost.
		assertTrue(query.contains("code_challenge_method=S256"), query);
		assertTrue(query.contains("state="), query);
		assertTrue(query.contains("redirect_uri=http://localhost:"), query);
	}

	@Test
	void secondCallReusesStoredTokenWithoutBrowser() throws Exception {
		OAuthClient client = client(provider("reuse", LocalHttpCallbackSupport.INSTANCE));
		String first = call(client, false)[1];

		assertEquals(first, call(client, false)[1]);
		// A single browser visit across both calls shows the second call took the stored token.
		assertEquals(1, browser.visits.size());
		assertTrue(OAuthClient.hasValidAccessToken(storage, "reuse"));
	}

	@Test
	void expiredOrForcedTokenIsRefreshed() throws Exception {
		OAuthClient client = client(provider("refresh", LocalHttpCallbackSupport.INSTANCE));
		String signedIn = call(client, false)[1];
		// Overwrites the access token with one that expired a second ago, keeping the stored
		// refresh token, so the next call must refresh without the browser.
		storage.saveAccessToken("refresh", new ExpiringAccessToken(new BearerAccessToken("expired"),
				Instant.now().minusSeconds(1)).toJSONObject().toJSONString());
		assertFalse(OAuthClient.hasValidAccessToken(storage, "refresh"));

		String refreshed = call(client, false)[1];
		assertNotEquals("expired", refreshed);
		assertEquals(refreshed, storedAccessToken("refresh"));

		// forceRefresh replaces even a token that is still valid, giving a third distinct token;
		// browser visits stay at 1 throughout.
		String forced = call(client, true)[1];
		assertNotEquals(refreshed, forced);
		assertNotEquals(signedIn, forced);
		assertEquals(forced, storedAccessToken("refresh"));
		assertEquals(1, browser.visits.size());
	}

	@Test
	void providerErrorAndWrongStateReachHandleError() throws Exception {
		OAuthClient client = client(provider("rejected", LocalHttpCallbackSupport.INSTANCE));
		// Only a refresh token is stored, and the callback below makes the mock server reject
		// every token request with invalid_grant. The refresh therefore fails.
		storage.saveRefreshToken("rejected", new RefreshToken("revoked").toJSONObject().toJSONString());
		server.enqueueCallback(new DefaultOAuth2TokenCallback() {
			@Override
			public String subject(TokenRequest tokenRequest) {
				throw new OAuth2Exception(new ErrorObject("invalid_grant", "refresh token revoked", 400), "rejected");
			}
		});
		Exception rejected = failedCall(client);
		assertInstanceOf(AuthorizationException.class, rejected);
		// The expected message joins a fixed prefix with the error description from the provider's
		// error object.
		assertEquals("Error in token request. Details: refresh token revoked", rejected.getMessage());

		Request req = new Request();
		URI redirect = URI.create("http://localhost");
		// The receiver is called directly with a success response whose state "other" differs from
		// the sent state "sent"; its onToken forwards to perform, so any token would mark the
		// request as performed.
		client.createAuthorizationReceiver(new OAuthRequestParams(redirect, new State("sent"), new CodeVerifier()),
				(token, params) -> req.perform("", "", params), req::handleError)
				.accept(new AuthorizationSuccessResponse(redirect, new AuthorizationCode("code"), null,
						new State("other"), null));
		// A state mismatch must reach handleError with this message and must never reach perform.
		assertEquals("Invalid state in callback", req.failed.get(10, TimeUnit.SECONDS).getMessage());
		assertFalse(req.performed.isDone());
	}

	@Test
	void revokeClearsStorageAndSendsRevocation() throws Exception {
		OAuthProvider provider = provider("revoke", LocalHttpCallbackSupport.INSTANCE);
		call(client(provider), false);

		OAuthClient.revokeTokens(server.revocationEndpointUrl("default").uri(), provider.getClientId(), storage, "revoke");

		// Both tokens are expected gone as soon as revokeTokens returns, while the revocation
		// request itself is awaited from the server below.
		assertNull(storage.getAccessToken("revoke"));
		assertNull(storage.getRefreshToken("revoke"));
		String revocationPath = server.revocationEndpointUrl("default").encodedPath();
		// Recorded requests are taken in arrival order, so the earlier authorization and token
		// requests are skipped until the revocation path arrives.
		while (!revocationPath.equals(server.takeRequest(10, TimeUnit.SECONDS).getPath())) {
			// the authorization and token requests
		}
	}

	@Test
	void signInThroughAppUri() throws Exception {
		String[] performed = call(client(provider("app-uri", AppUriCallbackSupport.INSTANCE)), false);

		assertEquals("Bearer " + performed[1], performed[0]);
		// With the app-URI callback, the redirect is the application's scheme with host oauth and
		// path callback instead of a localhost address.
		assertTrue(browser.visits.get(0).getQuery().contains("redirect_uri=dornelix://oauth/callback"));
		// consumeUri turns down a URI whose scheme or host differs from the scope's.
		assertFalse(AppUriCallbackSupport.INSTANCE.getUriScope().consumeUri(URI.create("other://oauth/callback")));
		assertFalse(AppUriCallbackSupport.INSTANCE.getUriScope().consumeUri(URI.create("dornelix://other/callback")));
	}
}
