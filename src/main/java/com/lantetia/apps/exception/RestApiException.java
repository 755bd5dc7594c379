package com.lantetia.apps.exception;

/**
 * Exceptions while interacting with REST apis
 *
 */
public class RestApiException extends Exception {

    private static final long serialVersionUID = 5549924606323541421L;

    /**
     * Wraps a failed REST call; the cause is kept so the underlying error stays visible.
     */
    public RestApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
