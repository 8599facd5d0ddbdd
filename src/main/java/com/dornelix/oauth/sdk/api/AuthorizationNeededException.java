package com.dornelix.oauth.sdk.api;

import java.net.URI;

/**
 * Thrown when an {@link AccessTokenSource#getAccessToken(OAuthProvider, java.util.function.BiConsumer, java.util.function.Consumer, boolean) }
 * call is made but no fresh access token can be obtained.
 */
public class AuthorizationNeededException extends RuntimeException {

    private final URI authorizationRequestUri;

    /**
     * The URI is what a caller needs to send the user through authorization. The token source may
     * throw this while that flow is still pending.
     */
    public AuthorizationNeededException(URI authorizationRequestUri) {
        super("Access token source contains no token for the given realm and token could not be automatically refreshed.");
        this.authorizationRequestUri = Utilities.nonNull(authorizationRequestUri);
    }

    /**
     * Returns the URI at which the user must complete authorization.
     * @return the URI at which the user must complete authorization.
     */
    public URI getAuthorizationRequestUri() {
        return authorizationRequestUri;
    }
}
