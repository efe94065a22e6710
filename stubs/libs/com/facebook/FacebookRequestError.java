/*
 * Stand-in for the Facebook SDK's FacebookRequestError (the real SDK can't be had here): the error
 * of a GraphResponse, from the Graph answer's "error" object or from a failed connection.
 */
package com.facebook;

public final class FacebookRequestError {

    public static final int INVALID_ERROR_CODE = -1;

    private final int requestStatusCode;
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    FacebookRequestError(int requestStatusCode, int errorCode, String errorType, String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public int getRequestStatusCode() {
        return requestStatusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
