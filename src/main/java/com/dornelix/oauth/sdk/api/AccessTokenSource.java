package com.dornelix.oauth.sdk.api;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Abstraction for the source of access tokens.
 * <p>
 *     An access token source is an abstraction for the source of user tokens for one or more realms.
 *     A realm represents a specific OAuth realm and will need to be interpreted by the source, which
 *     may "hand out" one and the same user token for multiple realms. No assumptions about a specific
 *     interpretation of realm should be made.
 * </p>
 * <p>
 *     Note that the client is requesting a {@link BiConsumer} and an {@link Consumer} rather than
 *     returning a value or throwing an exception. This is to allow for an implementation which
 *     delegates the detail of obtaining the corresponding token to a (potentially asynchronous)
 *     local process, such as receiving a callback from a user agent after a user has authorized access.
 *     For the duration of this process, the access token source may throw
 *     {@link AuthorizationNeededException}.
 * </p>
 */
public interface AccessTokenSource  {
    /**
     * Requests an access token for the given provider. Returns immediately and will throw an
     * exception if the user has not yet set up proper authorization for the given provider, or
     * the authorization for the given provider has expired and cannot be renewed.
     *
     * @param provider realm for which the token is needed.
     * @param onToken  consumer for the access token response on this realm
     * @param onError  consumer for error messages
     * @param interactive <code>true</code> if walking the user through an OAuth authorization flow is
     *                    acceptable
     * @throws AuthorizationNeededException if the token needs to be refreshed.
     */
    void getAccessToken(OAuthProvider provider, BiConsumer<String, Map<String, Object>> onToken, Consumer<Exception> onError, boolean interactive)
            throws AuthorizationNeededException;


}
