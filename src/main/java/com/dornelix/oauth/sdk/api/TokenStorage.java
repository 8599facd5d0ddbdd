/*
 * Declares per-realm storage of access and refresh tokens as strings; every method except
 * clearTokens may fail with an IOException.
 */
package com.dornelix.oauth.sdk.api;

import java.io.IOException;

/**
 * Interface for storing tokens associated with a realm.
 *
 */
public interface TokenStorage {

    void saveAccessToken(String realm, String accessToken) throws IOException;

    String getAccessToken(String realm) throws IOException;
    void saveRefreshToken(String realm, String refreshToken) throws IOException;

    String getRefreshToken(String realm) throws IOException;

    void clearTokens(String realm);
}
