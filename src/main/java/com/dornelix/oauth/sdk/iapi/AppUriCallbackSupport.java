/*
 * Hands out OAuth redirect URIs under the app's own "oauth" URI scope and completes pending
 * authorization requests when a matching URI comes back. allocateCallback registers each new
 * PendingCallback by its state. The scope's consumeMatchingUri routes callback paths to
 * processCallback, which parses the response, then removes and fulfills the callback with that
 * state. Both paths share the synchronized pending map.
 */
package com.dornelix.oauth.sdk.iapi;

import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.State;
import com.dornelix.general.core.iapi.uri.Scope;
import com.dornelix.oauth.sdk.api.OAuthProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Callback support implementation that hands out callback URIs of the form
 * <code>appUriScheme://oauth/callback</code>.
 */
public enum AppUriCallbackSupport implements CallbackSupport {
    INSTANCE;

    private final Map<State, PendingCallback> callbacksPending = Collections.synchronizedMap(new HashMap<>());

    private final Scope uriScope = new Scope("oauth") {
        @Override
        protected void consumeMatchingUri(URI uri) {
            // Other paths under the oauth scope are ignored; startsWith also accepts paths such as
            // /callback/extra.
            if (uri.getPath().startsWith("/callback")) {
                AppUriCallbackSupport.this.processCallback(uri);
            }
        }
    };

    public Scope getUriScope() {
        return uriScope;
    }

    @Override
    public PendingCallback allocateCallback(OAuthProvider provider) {
        PendingCallback pendingCallback = new PendingCallback(composeCallbackUri(), provider);
        callbacksPending.put(pendingCallback.getState(), pendingCallback);
        return pendingCallback;
    }

    private URI composeCallbackUri() {
        try {
            return uriScope.composeUri("callback");
        } catch (URISyntaxException e) {
            throw new RuntimeException("Unexpected URISyntaxException", e);
        }
    }

    /**
     * Parses the given URI as an OAuth callback and fulfills the matching pending request
     *
     * @param uri the URI to handle; must be an OAuth callback URI.
     */
    private void processCallback(URI uri) {
        AuthorizationResponse resp;
        try {
            resp = AuthorizationResponse.parse(uri);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        State state = resp.getState();
        // Removing rather than reading makes each callback fire at most once; a response with an
        // unknown or already used state is dropped silently.
        PendingCallback match = callbacksPending.remove(state);
        if (match != null) {
            match.fulfill(resp);
        }
    }
}
