package com.renvibex.sdk;

import com.renvibex.sdk.api.RenvibexRequest;

import java.io.IOException;

/**
 * SDK request callback
 */

public interface RenvibexCallback {

    /**
     * Success code sent to phone number via selected method
     *
     * @param result request
     */
    void onCodeSent(RenvibexRequest result);

    /**
     * Phone number has been confirmed
     *
     * @param request current request object
     * @param code    verification code from SMS
     */
    void onVerificationCompleted(RenvibexRequest request, String code);

    /**
     * Verification failed with API exception
     *
     * @param ex Renvibex API exception
     */
    void onVerificationFailed(RenvibexException ex);

    /**
     * Connection error
     *
     * @param ex connection error
     */
    void onConnectionError(IOException ex);

}
