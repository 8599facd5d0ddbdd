package com.dornelix.oauth.sdk.api;

/**
 * Thrown when an access token cannot be obtained from the OAuth provider.
 */
public class AuthorizationException extends RuntimeException {

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
