package com.cyralor.core.async;

/**
 * The token could not be had: the user has to sign in again.
 */
public class TokenException extends Exception {
    public TokenException(String message) {
        super(message);
    }
}
