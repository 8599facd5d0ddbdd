/*
 * Pairs an access token with an absolute expiry time and converts the pair to and from a JSON
 * object with "token" and "expiresAt" keys, so the expiry survives storage. The expiry is fixed at
 * construction and never recomputed.
 */
package com.dornelix.oauth.sdk.iapi;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.dornelix.oauth.sdk.api.Utilities;

import java.time.Duration;
import java.time.Instant;

import net.minidev.json.JSONObject;

/**
 * Utility to associate an expiration timestamp with an {@link AccessToken}.
 */
public class ExpiringAccessToken {
    private final Instant expiresAt;
    private final AccessToken token;

    public ExpiringAccessToken(AccessToken token) {
        // A lifetime of, say, 3600 seconds gives an expiry one hour from now; a lifetime of 0,
        // meaning none was stated, gives Instant.MAX, so the token never counts as expired.
        this(token, token.getLifetime() > 0 ? Instant.now().plus(Duration.ofSeconds(token.getLifetime())) : Instant.MAX); // 0: not stated
    }

    public ExpiringAccessToken(AccessToken token, Instant expiresAt) {
        this.token = Utilities.nonNull(token);
        this.expiresAt = Utilities.nonNull(expiresAt);
    }

    public boolean isExpired() {
        // An expiry equal to the current instant still counts as valid.
        return expiresAt.isBefore(Instant.now());
    }

    public AccessToken getToken() {
        return token;
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        obj.put("token", token.toJSONObject());
        obj.put("expiresAt", expiresAt.toString());
        return obj;
    }

    public static ExpiringAccessToken parse(JSONObject obj) throws ParseException {
        JSONObject accessTokenJson = JSONObjectUtils.getJSONObject(obj, "token");
        AccessToken accessToken = AccessToken.parse(accessTokenJson);
        String expiresAtString = JSONObjectUtils.getString(obj, "expiresAt");
        Instant expiresAt = Instant.parse(expiresAtString);
        return new ExpiringAccessToken(accessToken, expiresAt);
    }
}
