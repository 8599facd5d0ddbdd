package com.dornelix.oauth.sdk.api;

import java.util.Map;

/**
 * Defines the interface of a service API request.
 */
public interface ServiceAPIRequest {
    /**
     * Invoke the perform to run the API request.
     * @param authorizationHeader the Authorization header value, such as "Bearer ..."
     * @param accessToken the access token to use.
     * @param params the parameter to apply
     * @throws NotAuthorizedException if authorization failed.
     */
    void perform(String authorizationHeader, String accessToken, Map<String, Object> params) throws NotAuthorizedException;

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
