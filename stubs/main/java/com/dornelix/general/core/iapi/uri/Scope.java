// Stand-in for the Dornelix platform library (com.dornelix.general.core), which is not available.
package com.dornelix.general.core.iapi.uri;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A part of the application's URI space, {@code <scheme>://<name>/...}, where the scheme is the
 * application's URI scheme (system property app.uri.scheme, default "dornelix").
 */
public abstract class Scope {

    private final String name;

    protected Scope(String name) {
        this.name = name;
    }

    private static String scheme() {
        return System.getProperty("app.uri.scheme", "dornelix");
    }

    public URI composeUri(String path) throws URISyntaxException {
        return new URI(scheme(), name, "/" + path, null);
    }

    /**
     * Hands in a URI that the operating system opened the application with.
     *
     * @return true if the URI belongs to this scope and was consumed.
     */
    public boolean consumeUri(URI uri) {
        if (!scheme().equalsIgnoreCase(uri.getScheme()) || !name.equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        consumeMatchingUri(uri);
        return true;
    }

    protected abstract void consumeMatchingUri(URI uri);
}
