package com.dornelix.oauth.sdk.api;

import java.net.URI;

/**
 * Argument checks and conversions shared by the SDK.
 */
public class Utilities {

    private Utilities() {
    }

    /**
     * Returns the given value.
     * @throws IllegalArgumentException if the value is null.
     */
    public static <T> T nonNull(T value) {
        if (value == null) throw new IllegalArgumentException("Value must not be null");
        return value;
    }

    /**
     * Returns the given string.
     * @throws IllegalArgumentException if the string is null or empty.
     */
    public static String nonEmpty(String value) {
        if (nonNull(value).isEmpty()) throw new IllegalArgumentException("Value must not be empty");
        return value;
    }

    /**
     * Converts the given string to a URI.
     * @throws IllegalArgumentException if the string is not a valid URI.
     */
    public static URI toURI(String uri) {
        return URI.create(uri);
    }
}
