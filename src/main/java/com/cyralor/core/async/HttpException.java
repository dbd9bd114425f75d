package com.cyralor.core.async;

/**
 * A request the server did not answer as expected.
 */
public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }
}
