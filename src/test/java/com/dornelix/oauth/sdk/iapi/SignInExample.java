package com.dornelix.oauth.sdk.iapi;

import com.dornelix.oauth.sdk.api.OAuthProvider;
import com.dornelix.oauth.sdk.api.ServiceAPIRequest;
import com.dornelix.oauth.sdk.iapi.desktop.ApprovingBrowser;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import no.nav.security.mock.oauth2.MockOAuth2Server;

/**
 * Signs in at an OAuth provider (mock-oauth2-server on loopback) through the loopback callback, calls an API
 * twice, the second time with the stored token, and revokes the tokens. Run: mvn -q test-compile exec:exec
 */
public class SignInExample {

	public static void main(String[] args) throws Exception {
		MockOAuth2Server server = new MockOAuth2Server();
		server.start();
		// This constructor takes no callback support argument.
		OAuthProvider provider = new OAuthProvider("example-client", "example-realm", "example",
				server.authorizationEndpointUrl("default").toString(), server.tokenEndpointUrl("default").toString(),
				server.baseUrl().toString(), new String[] {"openid"});
		SecureTokenStorage storage = new SecureTokenStorage("example", "oauth-example");
		ApprovingBrowser browser = new ApprovingBrowser(AppUriCallbackSupport.INSTANCE.getUriScope());
		OAuthClient client = new OAuthClient(provider, new DefaultTokenRequestFactory(), storage, browser);

		// The second call should use the stored token, so the visit count printed stays at 1.
		for (int call = 1; call <= 2; call++) {
			CountDownLatch done = new CountDownLatch(1);
			client.performApiRequest(new ServiceAPIRequest() {
				@Override
				public void perform(String authorization, String token, Map<String, Object> params) {
					System.out.println("perform: " + shorten(authorization) + " token " + shorten(token));
					done.countDown();
				}

				@Override
				public void handleError(Exception xc) {
					System.out.println("handleError: " + xc);
					done.countDown();
				}
			}, false);
			// The await result is ignored: if no callback arrives within 10 s, the loop simply
			// goes on.
			done.await(10, TimeUnit.SECONDS);
			System.out.println("call " + call + " done; browser visits so far: " + browser.visits.size());
		}

		OAuthClient.revokeTokens(server.revocationEndpointUrl("default").uri(), provider.getClientId(), storage,
				provider.getName());
		System.out.println("storage holds a token after revokeTokens: "
				+ (storage.getAccessToken(provider.getName()) != null || storage.getRefreshToken(provider.getName()) != null));
		// Joining the thread lets the background revocation reach the server before it shuts down.
		// If no thread has exactly this name, nothing waits.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Http Request Thread")) {
				thread.join(); // the revocation request, sent in the background
			}
		}
		server.shutdown();
		// Without exit, that non-daemon thread would keep the JVM running after main returns.
		System.exit(0); // the loopback callback worker thread is not a daemon
	}

	private static String shorten(String value) {
		// Values longer than 20 characters are cut to 20 and marked with an ellipsis, so tokens
		// are not printed in full.
		return value.length() > 20 ? value.substring(0, 20) + "…" : value;
	}
}
