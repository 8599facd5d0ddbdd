package com.dornelix.oauth.sdk.api;

import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

/**
 * Specifies the factory for creating the token requests for various use cases.
 *
 */
public interface TokenRequestFactory {

    /**
     * Creates a request for an authorization token. This must be performed during authorization
     * setup.
     *
     * @param provider the provider for which to get an auth token.
     * @param params   specific parameter values
     * @return a request that can be sent to a provider to retrieve an auth token.
     */
    AuthorizationRequest createAuthorizationRequest(OAuthProvider provider, OAuthRequestParams params);

    /**
     * Creates a request for an access token. This is performed when a valid authentication code
     * has been received and the code grant is authorizing the end user.
     *
     * @param provider the provider for which to get an auth token.
     * @param code     the authentication code received from the OAuth provider to exchange for an access token.
     * @param params   specific parameter values
     * @return a request that can be sent to a provider to exchange an authentication code for an access token.
     */
    TokenRequest createTokenRequest(OAuthProvider provider, AuthorizationCode code, OAuthRequestParams params);

    /**
     * Creates a request for a fresh access token and optionally refresh token pair, given a fresh refresh token
     * is available.
     *
     * @param provider     the provider for which to get an auth token.
     * @param refreshToken the refresh token obtained during authorization setup.
     * @return a request that can be sent to a provider to exchange a refresh token for an access token.
     */
    TokenRequest createRefreshTokenRequest(OAuthProvider provider, RefreshToken refreshToken);

}
