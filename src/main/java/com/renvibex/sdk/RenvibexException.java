/*
 * Carries the error code and reason from a failed server response. RenvibexClientImpl builds these
 * with Gson from the error body, and getMessage and toString expose what it read.
 */
package com.renvibex.sdk;

public class RenvibexException extends Exception {

    public static final int AUTHORIZATION_REQUIRED = 1;
    public static final int INACTIVE_ACCOUNT = 2;

    public static final int INVALID_REQUEST = 10;
    public static final int INVALID_NUMBER = 11;
    public static final int INVALID_VERIIFICATION_METHOD = 12;
    public static final int NUMBER_IS_BLOCKED = 13;

    public static final int REQUEST_NOT_FOUND = 20;
    public static final int INVALID_CODE = 21;
    public static final int REQUEST_EXPIRED = 22;
    public static final int ATTEMPTS_LIMIT_EXCEEDED = 23;

    public static final int INTERNAL_ERROR = 99;

    /**
     * No constructor or setter assigns these fields. Gson fills them by matching their names to
     * JSON keys, and the code stays 0 if the key is absent.
     */
    private int errorCode;
    private String errorReason;

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return errorReason;
    }

    @Override
    public String toString() {
        // The result looks like "[21] " followed by the reason text.
        return "[" + errorCode + "] " + errorReason;
    }
}
