/*
 * Stand-in for the Facebook SDK's FacebookException (the real SDK can't be had here).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(Throwable cause) {
        super(cause);
    }
}
