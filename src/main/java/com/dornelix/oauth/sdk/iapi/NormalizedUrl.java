package com.dornelix.oauth.sdk.iapi;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

/**
 * Encapsulates methods to perform a normalized compare according to RFC 2396.
 * <p>
 * Note that relative URIs cannot be normalized. Relative paths ("." and "..") may be resolved.
 * </p>
 */
public class NormalizedUrl {
    private final URL normalized;

    public NormalizedUrl(String url) {
        try {
            // Input is trimmed first, so surrounding whitespace does not prevent a match.
            this.normalized = NormalizedUrl.normalize(new URI(url.trim()));
        } catch (MalformedURLException | URISyntaxException e) {
            throw new RuntimeException("Input string not a valid URL, or normalized URL not valid", e);
        }
    }

    public NormalizedUrl(URI uri) {
        try {
            this.normalized = NormalizedUrl.normalize(uri);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Input URI not a valid URL, or normalized URL not valid", e);
        }
    }

    public NormalizedUrl(URL url) {
        try {
            this.normalized = NormalizedUrl.normalize(url.toURI());
        } catch (MalformedURLException | URISyntaxException e) {
            throw new RuntimeException("Normalized URL is not valid", e);
        }
    }

    private static URL normalize(URI uri) throws MalformedURLException {
        // URI.normalize removes "." and ".." segments. A relative URI makes toURL throw.
        URL firstPass = uri.normalize().toURL();

        // Normalize the url by lower-case protocol and host and replacing an empty path with "/" (RFC 7230 § 2.7.3)
        String path = firstPass.getPath();
        if (path == null || path.isEmpty()) path = "/";
        String query = firstPass.getQuery();
        return new URL(firstPass.getProtocol().toLowerCase(), firstPass.getHost().toLowerCase(),
                firstPass.getPort(), path + (query != null ? ("?" + query) : ""));
    }

    public boolean equalsNormalized(String url) {
        try {
            // Null, or input that is not a valid URL, gives false instead of an exception.
            return url != null && this.equals(new NormalizedUrl(url));
        } catch (RuntimeException e) {
            return false; // not a URL, e.g. an opaque origin
        }
    }

    @Override
    public String toString() {
        return normalized.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NormalizedUrl that = (NormalizedUrl) o;
        return normalized.equals(that.normalized);
    }

    @Override
    public int hashCode() {
        return Objects.hash(normalized);
    }
}
