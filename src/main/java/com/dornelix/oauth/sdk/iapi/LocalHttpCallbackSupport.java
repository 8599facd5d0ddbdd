package com.dornelix.oauth.sdk.iapi;

import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.State;
import com.dornelix.oauth.sdk.api.OAuthProvider;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Callback support implementation that hands out callback URIs using {@code http://localhost}
 */
public enum LocalHttpCallbackSupport implements CallbackSupport {
    INSTANCE;

    private final LocalHttpCallbackServer server;
    private final Map<State, PendingCallback> callbacksPending = Collections.synchronizedMap(new HashMap<>());

    private LocalHttpCallbackSupport() {
        this.server = new LocalHttpCallbackServer(this);
    }

    /**
     * Checks whether the given origin matches the provider URI of a pending callback
     *
     * @param origin the origin to check
     * @return true iff the given origin matches the provider URI of a pending callback
     */
    boolean isExpectedOrigin(String origin) {
        // Streaming over a synchronized map's values view requires holding the map's own lock.
        synchronized (callbacksPending) {
            return callbacksPending.values().stream()
                    .map(PendingCallback::getProviderUri)
                    .map(NormalizedUrl::new)
                    .anyMatch(uri -> uri.equalsNormalized(origin));
        }
    }

    @Override
    public PendingCallback allocateCallback(OAuthProvider provider) {
        // use the port requested by the provider, if any, and take the port assigned by the server
        PendingCallback newCallback = null;
        int port = -1;
        if (provider instanceof HasPortSpecification) {
            port = ((HasPortSpecification) provider).getPort();
        }
        // This starts the server for the first pending callback and returns the bound port. The
        // bound port can differ from the request when no port was specified.
        port = server.incrementPending(port);

        try {
            // The redirect URI is the server root. The handler registered at / receives any path.
            URI callbackUri = URI.create("http://localhost:" + port);
            newCallback = new PendingCallback(callbackUri, provider);
            callbacksPending.put(newCallback.getState(), newCallback);
            return newCallback;
        } catch (Exception e) {
            // The increment is undone so that a failed allocation does not keep the server
            // running.
            server.decrementPending();
            if (newCallback != null) {
                try {
                    callbacksPending.remove(newCallback.getState());
                } catch (Exception e2) {
                    // ignored
                }
            }
            throw e;
        }
    }

    public void processCallback(URI requestURI) {
        if (requestURI == null) {
            return;
        }
        AuthorizationResponse authResponse;
        try {
            authResponse = AuthorizationResponse.parse(requestURI);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        // Unknown or already used states are ignored and leave the pending count unchanged.
        PendingCallback match = callbacksPending.remove(authResponse.getState());
        if (match != null) {
            // The count drops before fulfil, so the last callback may stop the server before its
            // consumer runs.
            server.decrementPending();
            match.fulfill(authResponse);
        }
    }
}
