package com.dornelix.oauth.sdk.iapi;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenRevocationRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Token;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.dornelix.oauth.sdk.api.AuthorizationException;
import com.dornelix.oauth.sdk.api.OAuthProvider;
import com.dornelix.oauth.sdk.api.OAuthRequestParams;
import com.dornelix.oauth.sdk.api.ServiceAPIRequest;
import com.dornelix.oauth.sdk.api.TokenRequestFactory;
import com.dornelix.oauth.sdk.api.TokenStorage;
import com.dornelix.oauth.sdk.api.Utilities;
import com.dornelix.oauth.sdk.iapi.desktop.SystemBrowser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the authorization code flow with PKCE and keeps tokens for the provider's name in the
 * given TokenStorage. Results and errors reach the ServiceAPIRequest through its callbacks rather
 * than as exceptions.
 */
public class OAuthClient {

	/**
	 * Static, so setLogger changes logging for every client at once.
	 */
	protected static Logger logger = LoggerFactory.getLogger(OAuthClient.class);

	protected OAuthProvider provider;

	private final SystemBrowser browser;

	protected TokenRequestFactory factory;

	protected TokenStorage tokenStorage;

	public static void setLogger(Logger log) {
		logger = Utilities.nonNull(log);
	}

	protected static void info(String message) {
		logger.info(message);
	}

	protected static void warn(String message) {
		logger.warn(message);
	}

	protected static void error(String message, Throwable t) {
		logger.error(message, t);
	}

	public OAuthClient(OAuthProvider provider, TokenRequestFactory factory, TokenStorage storage) {
		this(provider, factory, storage, new SystemBrowser());
	}

	OAuthClient(OAuthProvider provider, TokenRequestFactory factory, TokenStorage storage, SystemBrowser browser) {
		this.provider = Utilities.nonNull(provider);
		this.factory = Utilities.nonNull(factory);
		this.tokenStorage = Utilities.nonNull(storage);
		this.browser = Utilities.nonNull(browser);
	}

	/**
	 * Read and parse failures are only logged, and null comes back. A damaged entry therefore
	 * counts as absent, which leads the caller on to refresh or full authorization. Expiry is not
	 * checked here.
	 */
	protected static ExpiringAccessToken getAccessToken(TokenStorage storage, String realm) {

		String serializedAccessToken = null;
		try {
			serializedAccessToken = storage.getAccessToken(realm);
		} catch (IOException ioe) {
			error("Error reading access token", ioe);
		}

		if (serializedAccessToken != null) {
			try {
				return ExpiringAccessToken.parse(JSONObjectUtils.parse(serializedAccessToken));
			} catch (ParseException e) {
				error("Failed to parse stored token", e);
			}
		}
		return null;
	}

	protected static RefreshToken getRefreshToken(TokenStorage tokenStorage, String realm) {
		String serializedRefreshToken = null;
		try {
			serializedRefreshToken = tokenStorage.getRefreshToken(realm);
		} catch (IOException e) {
			error("Error reading refresh token", e);
		}
		if (serializedRefreshToken != null) {
			try {
				return RefreshToken.parse(JSONObjectUtils.parse(serializedRefreshToken));
			} catch (ParseException e) {
				error("Failed to parse stored token", e);
			}
		}
		return null;
	}

	/**
	 * False when the token is missing, unreadable or expired.
	 */
	public static boolean hasValidAccessToken(TokenStorage storage, String realm) {
		ExpiringAccessToken expiringToken = getAccessToken(storage, realm);
		return expiringToken != null && !expiringToken.isExpired();
	}

	/**
	 * Performs a service API request. The OAuth token management is embedded
	 * here. Throws AuthorizationException when the actual API request has errors
	 * but when there is a problem with obtaining OAuth token, it attempts to
	 * recover/reacquire the tokens. If that does not work then it sends error
	 * responses to the request.
	 */
	public void performApiRequest(ServiceAPIRequest req, boolean forceRefresh) throws AuthorizationException {
		AccessToken accessToken = null;

		// if not forcing refresh, and we have a valid token ready, then use it
		ExpiringAccessToken expiringToken = getAccessToken(tokenStorage, provider.getName());
		if (expiringToken != null && !expiringToken.isExpired()) {
			accessToken = expiringToken.getToken();
		}

		// forceRefresh skips even a valid token. With no refresh token stored, it starts full
		// authorization.
		if ((accessToken != null) && !forceRefresh) {
			req.perform(accessToken.toAuthorizationHeader(), accessToken.getValue(), Collections.emptyMap());
		} else {
			RefreshToken refreshToken = getRefreshToken(tokenStorage, provider.getName());
			if (refreshToken != null) {
				// we've got no useable token, but we do have a refresh token. Try to get a new access
				// token, then issue the request
				refreshAccessToken(refreshToken,
						(newAccessToken, params) -> req.perform(newAccessToken.toAuthorizationHeader(),
								newAccessToken.getValue(), params),
						req::handleError);
				// that's it; the request might be "in flight" at this point, or the token exchange failed.
				// At any rate, we're done here
			} else {
				// we have no useable access token, and no refresh token either. Send the user through the authorization flow.
				startOAuthFlow(req);
			}
		}
	}


	/**
	 * Executes the auth code flow and stores the obtained tokens
	 */
	protected void startOAuthFlow(ServiceAPIRequest req) {
		// A fresh verifier and callback per flow. The same params object later builds the token
		// request, so the verifier and state must match the ones sent here.
		CodeVerifier codeVerifier = new CodeVerifier();
		PendingCallback callback = provider.allocateCallback();

		OAuthRequestParams params = new OAuthRequestParams(callback.getCallbackUri(), callback.getState(),
				codeVerifier);
		AuthorizationRequest authRequest = factory.createAuthorizationRequest(provider, params);

		// handle the authorization response once the callback receives it
		final Consumer<AuthorizationResponse> responseConsumer = createAuthorizationReceiver(params,
				(newAccessToken, responseParams) -> req.perform(newAccessToken.toAuthorizationHeader(),
						newAccessToken.getValue(), responseParams),
				req::handleError);

		// Registered before the browser opens, because PendingCallback.fulfill drops a response
		// that arrives with no handler set.
		callback.onResponse(responseConsumer);

		try {
			browser.visit(authRequest.toURI());
		} catch (IOException e) {
			req.handleError(new AuthorizationException("Failed to send authorization request", e));
		}
	}

	/**
	 * Every failure here, including a missing state, a state mismatch and a failed token exchange,
	 * goes to onError. Nothing is thrown to whoever fulfils the callback.
	 */
	protected Consumer<AuthorizationResponse> createAuthorizationReceiver(OAuthRequestParams params, BiConsumer<AccessToken, Map<String, Object>> onSuccess, Consumer<Exception> onError) {
		return authResponse -> {
			try {
				if (params.getState() == null)
					throw new IllegalArgumentException("State is required.");

				// Check the state is whence we came
				if (!params.getState().equals(authResponse.getState()))
					throw new AuthorizationException("Invalid state in callback");


				if (!authResponse.indicatesSuccess()) {
					// We got an error response...
					AuthorizationErrorResponse errorResponse = authResponse.toErrorResponse();
					ErrorObject errorObject = errorResponse.getErrorObject();
					throw new AuthorizationException("Authorization failure: " + Objects
							.requireNonNullElse(errorObject.getDescription(), errorObject.getCode()));
				}

				// We got an authorization code, time to turn it into tokens
				AuthorizationSuccessResponse successResponse = authResponse.toSuccessResponse();

				AuthorizationCode code = successResponse.getAuthorizationCode();
				if (code == null) {
					throw new AuthorizationException("Authorization code is missing in authorization response.");
				}

				TokenRequest tokenRequest = factory.createTokenRequest(provider, code, params);

				doTokenRequest(tokenRequest, onSuccess);
			} catch (Exception e) {
				onError.accept(e);
			}
		};
	}

	/**
	 * doTokenRequest throws AuthorizationException without declaring it, so it is unchecked and
	 * caught here along with I/O wrappers. Refresh failures reach onError and never the caller of
	 * performApiRequest.
	 */
	private void refreshAccessToken(RefreshToken refreshToken, BiConsumer<AccessToken, Map<String, Object>> consumeAccessToken, Consumer<Exception> onError) {
		info("Refreshing access token");
		TokenRequest refreshRequest = factory.createRefreshTokenRequest(provider, refreshToken);

		try {
			doTokenRequest(refreshRequest, consumeAccessToken);
		} catch (RuntimeException e) {
			onError.accept(e);
		}
	}


	/**
	 * Sends a token request and processes the response. Errors are thrown as
	 * exceptions carrying the error code or description.
	 */
	public void doTokenRequest(TokenRequest req, BiConsumer<AccessToken, Map<String, Object>> consumeAccessToken) {
		HTTPResponse httpResponse;
		try {
			// send the token request
			httpResponse = req.toHTTPRequest().send();
		} catch (IOException e) {
			throw new RuntimeException("Error in token request", e);
		}

		// processErrorResponse always throws, so a failed response never reaches the success
		// parsing below.
		if (!httpResponse.indicatesSuccess()) {
			try {
				processErrorResponse(httpResponse);
			} catch (ParseException e) {
				// the error response could not be parsed, so report a generic failure
				error("Error parsing error response", e);
				throw new AuthorizationException("Error in token request.");
			}
		}

		AccessTokenResponse tokenResponse;
		try {
			tokenResponse = AccessTokenResponse.parse(httpResponse);
		} catch (ParseException e) {
			ErrorObject errorObject = e.getErrorObject();
			// Example: "Error parsing token response: " followed by the error object, or just
			// "Error parsing token response." when there is none.
			String msg = "Error parsing token response" + ((errorObject != null) ? ": " + errorObject : ".");
			throw new AuthorizationException(msg, e);
		}

		info("Got tokens");

		processAccessTokenResponse(consumeAccessToken, tokenResponse);
	}


	/**
	 * Always throws, either ParseException or AuthorizationException. The description is preferred
	 * over the code.
	 */
	protected void processErrorResponse(HTTPResponse httpResponse) throws ParseException {
		TokenErrorResponse errorResponse = TokenErrorResponse.parse(httpResponse);
		ErrorObject errorObject = errorResponse.getErrorObject();

		if (errorObject.getCode() == null && errorObject.getDescription() == null) {
			// this is a super edge case, but we got an error we've got no details on, so
			// handle the error...
			throw new AuthorizationException("Error in token request. Server returned unknown error.");
		} else {
			throw new AuthorizationException("Error in token request. Details: " + (
					errorObject.getDescription() != null ? errorObject.getDescription() : errorObject
							.getCode()));
		}
	}

	/**
	 * Tokens are stored before the consumer runs, so a request made by the consumer sees them. If
	 * storing fails, the consumer is never called.
	 */
	protected void processAccessTokenResponse(BiConsumer<AccessToken, Map<String, Object>> consumeAccessToken, AccessTokenResponse tokenResponse) {
		// Extract tokens
		Tokens tokens = tokenResponse.getTokens();
		AccessToken accessToken = tokens.getAccessToken();
		RefreshToken refreshToken = tokens.getRefreshToken();

		// Save tokens
		try {
			tokenStorage.saveAccessToken(provider.getName(), new ExpiringAccessToken(accessToken).toJSONObject().toJSONString());
			// When the server sends no new refresh token, the stored one is kept.
			if (refreshToken != null) {
				tokenStorage.saveRefreshToken(provider.getName(), refreshToken.toJSONObject().toJSONString());
			}
		} catch (IOException e) {
			throw new RuntimeException("Error storing token(s)", e);
		}

		consumeAccessToken.accept(accessToken, tokenResponse.getCustomParameters());
	}

	/**
	 * The token is read before storage is cleared. A stored access token, expired or not, takes
	 * precedence over the refresh token.
	 */
	public static void revokeTokens(URI uri, String id, TokenStorage storage, String realm) {
		ExpiringAccessToken expToken = getAccessToken(storage, realm);
		Token token = expToken != null ? expToken.getToken() : getRefreshToken(storage, realm);

		// Local tokens are cleared at once, whatever the server later answers.
		storage.clearTokens(realm);

		if (token != null) {
			// Revocation runs on its own thread, so this method returns without waiting. A failure
			// is only logged, and the local tokens stay cleared.
			new Thread(() -> {
				TokenRevocationRequest request = new TokenRevocationRequest(uri, new ClientID(id), token);

				try {
					HTTPResponse response = request.toHTTPRequest().send();
					if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
						logger.warn("Unable to revoke tokens on the server: {}",
								response.getStatusMessage() != null ? response.getStatusMessage() :
										"Server responsed with " + response.getStatusCode());
					}
				} catch (IOException e) {
					logger.error("Unable to revoke tokens on the server: {}", e.getMessage(), e);
				}
			}, "Http Request Thread").start();
		}
	}


}
