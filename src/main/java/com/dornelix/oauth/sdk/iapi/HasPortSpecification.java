package com.dornelix.oauth.sdk.iapi;

/**
 * Indicates that the corresponding class has an associated port
 */
public interface HasPortSpecification {
    /**
     * Returns the configured port, or a value less than or equal to 0 if not configured.
     * @return  the configured port, or a value less than or equal to 0 if not configured
     */
    int getPort();
}
