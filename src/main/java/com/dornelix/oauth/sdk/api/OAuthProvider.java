/*
 * Holds the fixed settings of one OAuth provider (client id, name, type, endpoints, host and
 * scopes) and the callback mechanism used for its authorization code flow. The second constructor
 * validates every argument through Utilities, and the first one delegates to it. Endpoint and host
 * strings are kept as text and converted to URIs on each getter call. allocateCallback passes the
 * provider itself to its CallbackSupport.
 */
package com.dornelix.oauth.sdk.api;

import com.dornelix.oauth.sdk.iapi.CallbackSupport;
import com.dornelix.oauth.sdk.iapi.LocalHttpCallbackSupport;
import com.dornelix.oauth.sdk.iapi.PendingCallback;

import java.net.URI;

/**
 * Represents an OAuth provider.
 */
public class OAuthProvider {
    protected String clientId;

    private final String name;

    private final String type;

    private final String authorizationEndpoint;

    private final String tokenEndpoint;

    protected String[] scopes;

    protected String host;

    private final CallbackSupport callbackSupport;

    public OAuthProvider(String clientId,
                         String name,
                         String type,
                         String authorizationEndpoint,
                         String tokenEndpoint,
                         String host,
                         String[] scopes) {
        // Defaults callback handling to the shared loopback HTTP callback support, which starts a
        // local server when a callback is allocated.
        this(clientId, name, type, authorizationEndpoint, tokenEndpoint, host, scopes, LocalHttpCallbackSupport.INSTANCE);
    }

    public OAuthProvider(String clientId,
                         String name,
                         String type,
                         String authorizationEndpoint,
                         String tokenEndpoint,
                         String host,
                         String[] scopes,
                         CallbackSupport callbackSupport) {
        this.clientId = Utilities.nonEmpty(clientId);
        this.name = Utilities.nonEmpty(name);
        this.type = Utilities.nonEmpty(type);
        this.authorizationEndpoint = Utilities.nonEmpty(authorizationEndpoint);
        this.tokenEndpoint = Utilities.nonEmpty(tokenEndpoint);
        this.scopes = Utilities.nonNull(scopes);
        this.host = Utilities.nonEmpty(host);
        this.callbackSupport = Utilities.nonNull(callbackSupport);
    }

    public String getClientId() {
        return clientId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public URI getHost() {
        return Utilities.toURI(host);
    }

    public URI getAuthorizationEndpoint() {
        return Utilities.toURI(authorizationEndpoint);
    }

    public URI getTokenEndpoint() {
        return Utilities.toURI(tokenEndpoint);
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this
     * provider's scopes.
     */
    public String[] getScopes() {
        return scopes;
    }

    /**
     * Allocates callback data that are used during and completion of the OAuth auth code grant flow.
     *
     * @return The allocated {@link PendingCallback}
     */
    public PendingCallback allocateCallback() {
        // The CallbackSupport registers the new callback under its state until a response with
        // that state arrives.
        return callbackSupport.allocateCallback(this);
    }
}
