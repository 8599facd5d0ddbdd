package com.dornelix.oauth.sdk.iapi;

import com.dornelix.oauth.sdk.api.OAuthProvider;

/**
 * Defines the interface for OAuth callback support implementations. A callback support implementation is
 * responsible for providing a return handler for OAuth authorization requests. If callback support is not
 * available, the use of the code grant authorization flow is disabled.
 */
public interface CallbackSupport {

    /**
     * Allocates a new {@link PendingCallback} to use in an pending OAuth code grant authorization request
     *
     * @param provider the provider to use the callback for
     * @return callback to use for the request
     */
    PendingCallback allocateCallback(OAuthProvider provider);

}
