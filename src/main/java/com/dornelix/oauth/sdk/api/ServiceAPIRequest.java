package com.dornelix.oauth.sdk.api;

import java.util.Map;

/**
 * Defines the interface of a service API request.
 */
public interface ServiceAPIRequest {
    /**
     * Invoke the perform to run the API request.
     * @param method the HTTP method, such as "POST"
     * @param uri the URI to invoke.
     * @param params the parameter to apply
     * @throws NotAuthorizedException if authorization failed.
     */
    void perform(String method, String uri, Map<String, Object> params) throws NotAuthorizedException;

    /**
     * If there is an exception during processing
     * @param xc the raised exception e
     */
    void handleError(Exception xc);

    /**
     * Throw an exception in case of failed authorization.
     */
    class NotAuthorizedException extends RuntimeException {
    }


}
