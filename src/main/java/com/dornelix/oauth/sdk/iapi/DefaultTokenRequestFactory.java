/*
 * Builds Nimbus OAuth 2.0 requests from a provider's settings and per-flow parameters: the
 * authorization request for the code flow, and token requests that exchange either an
 * authorization code or a refresh token. Both token requests go through one helper that targets
 * the provider's token endpoint with its client id and scopes, so they differ only in the grant.
 */
package com.dornelix.oauth.sdk.iapi;

import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.dornelix.oauth.sdk.api.OAuthProvider;
import com.dornelix.oauth.sdk.api.OAuthRequestParams;
import com.dornelix.oauth.sdk.api.TokenRequestFactory;

public class DefaultTokenRequestFactory implements TokenRequestFactory {
    @Override
    public AuthorizationRequest createAuthorizationRequest(OAuthProvider provider, OAuthRequestParams params) {
        // Asks for a code returned in the query string, with a PKCE challenge derived from the
        // verifier by S256; the same verifier and redirect URI must be passed again to
        // createTokenRequest for the exchange to match.
        return new AuthorizationRequest.Builder(ResponseType.CODE, new ClientID(provider.getClientId()))
                .endpointURI(provider.getAuthorizationEndpoint())
                .responseType(ResponseType.CODE)
                .responseMode(ResponseMode.QUERY)
                .redirectionURI(params.getRedirectURI())
                .scope(new Scope(provider.getScopes()))
                .codeChallenge(params.getCodeVerifier(), CodeChallengeMethod.S256)
                .state(params.getState()).build();
    }

    @Override
    public TokenRequest createTokenRequest(OAuthProvider provider, AuthorizationCode code, OAuthRequestParams params) {
        return createTokenRequest(provider, new AuthorizationCodeGrant(code, params.getRedirectURI(), params.getCodeVerifier()));
    }

    @Override
    public TokenRequest createRefreshTokenRequest(OAuthProvider provider, RefreshToken refreshToken) {
        return createTokenRequest(provider, new RefreshTokenGrant(refreshToken));
    }

    /**
     * Sends the provider's full scope list with every grant, including refreshes.
     */
    protected TokenRequest createTokenRequest(OAuthProvider provider, AuthorizationGrant grant) {
        return new TokenRequest(provider.getTokenEndpoint(), new ClientID(provider.getClientId()),
                grant, new Scope(provider.getScopes()));
    }


}
