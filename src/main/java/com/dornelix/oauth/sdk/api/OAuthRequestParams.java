/*
 * Carries the per-flow values of one authorization code grant (redirect URI, state and PKCE code
 * verifier), so the same values can be reused when building the authorization request and later
 * the token exchange.
 */
package com.dornelix.oauth.sdk.api;

import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;

import java.net.URI;

/**
 * Parameters for a standard OAuth request.
 */
public class OAuthRequestParams {

    private CodeVerifier codeVerifier = null;
    private State state = null;
    private URI redirectURI = null;

    public OAuthRequestParams(URI redirectUri, State state, CodeVerifier verifier) {
        codeVerifier = verifier;
        this.state = state;
        this.redirectURI = redirectUri;
    }

    public CodeVerifier getCodeVerifier() {
        return codeVerifier;
    }

    public State getState() {
        return state;
    }

    public URI getRedirectURI() {
        return redirectURI;
    }
}
