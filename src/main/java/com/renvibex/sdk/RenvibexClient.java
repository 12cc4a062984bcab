/*
 * Declares the blocking server calls a verification client offers: start a verification, check a
 * code, bind a device token, and report a push as delivered or read. Each call may fail with an IO
 * error or a RenvibexException.
 */
package com.renvibex.sdk;

import com.renvibex.sdk.api.RenvibexRequest;

import java.io.IOException;
import java.util.Locale;

public interface RenvibexClient {

    RenvibexRequest verify(String phoneNumber, Renvibex.Method method, Locale locale) throws IOException, RenvibexException;

    String check(String requestId, String code) throws IOException, RenvibexException;

    void bindDeviceToken(String phoneNumber, String token) throws IOException, RenvibexException;

    void onPushReceived(String requestId) throws IOException, RenvibexException;

    void onPushRead(String requestId) throws IOException, RenvibexException;

}
