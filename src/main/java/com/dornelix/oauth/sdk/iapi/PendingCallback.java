/*
 * Holds one outstanding authorization callback: its callback URI, a fresh State generated at
 * construction, and a response handler registered later through onResponse. fulfill passes a
 * non-null response to whichever handler is set at that moment, so a response arriving before
 * registration is dropped.
 */
package com.dornelix.oauth.sdk.iapi;

import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.id.State;
import com.dornelix.oauth.sdk.api.OAuthProvider;

import java.net.URI;
import java.util.function.Consumer;

public class PendingCallback {

	private final URI callbackUri;

	private final OAuthProvider provider;

	private final State state;

	private Consumer<AuthorizationResponse> onResponse;

	public PendingCallback(URI callbackUri, OAuthProvider provider) {
		this.callbackUri = callbackUri;
		this.provider = provider;
		this.state = new State();
	}

	final URI getProviderUri() {
		return provider.getHost();
	}

	final URI getCallbackUri() {
		return callbackUri;
	}

	final State getState() {
		return state;
	}

	void fulfill(AuthorizationResponse response) {
		if (response == null) {
			return;
		}
		// The handler is read under the lock but invoked outside it, so a slow handler does not
		// block onResponse on another thread.
		Consumer<AuthorizationResponse> onResponse;
		synchronized (this) {
			onResponse = this.onResponse;
		}
		if (onResponse != null) {
			onResponse.accept(response);
		}
	}

	public final synchronized void onResponse(Consumer<AuthorizationResponse> handler) {
		onResponse = handler;
	}

}
