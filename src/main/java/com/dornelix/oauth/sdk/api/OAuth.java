package com.dornelix.oauth.sdk.api;

import com.dornelix.oauth.sdk.iapi.desktop.DesktopTokenSource;

import java.util.Collections;

/**
 * Static configuration of the global access token source.
 */
public class OAuth {

    /**
     * A desktop source with an empty map is installed by default, so getTokenSource works without
     * any prior configuration.
     */
    private static AccessTokenSource tokenSource = new DesktopTokenSource(Collections.emptyMap());

    /**
     * Sets the global token source
     * @param source the token source to set
     */
    public static void setTokenSource(AccessTokenSource source) {
        tokenSource = source;
    }

    /**
     * Gets the global token source.
     * @return the configured {@link com.dornelix.oauth.sdk.api.AccessTokenSource}
     * @throws IllegalStateException if no {@link com.dornelix.oauth.sdk.api.AccessTokenSource} has been configured yet.
     */
    public static AccessTokenSource getTokenSource() {
        // This is reached only after setTokenSource(null), because the default value is non-null.
        if (tokenSource == null) throw new IllegalStateException("No token source is configured");
        return tokenSource;
    }
}
