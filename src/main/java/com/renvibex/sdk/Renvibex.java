package com.renvibex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.renvibex.sdk.api.RenvibexClientImpl;
import com.renvibex.sdk.api.RenvibexRequest;
import com.renvibex.sdk.api.TaskExecutor;
import com.renvibex.sdk.util.Log;
import com.renvibex.sdk.util.StringUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Locale;

/**
 * Renvibex SDK
 */
@SuppressWarnings("unused")
public class Renvibex {

    /**
     * Only numbers with more than five digits after stripping are accepted by bindNumber, so a
     * five-digit number is rejected.
     */
    private static final int MIN_PHONE_LENGTH = 5;

    private static final String PREF_PHONE_NUMBER = "renvibex.PHONE_NUMBER";
    private static final String PREF_STORED_PUSH_TOKEN = "renvibex.STORED_PUSH_TOKEN";

    /**
     * Replaced on every initialize call; getInstance returns null until initialize has run.
     */
    private static Renvibex instance;
    private RenvibexClient client;
    private SharedPreferences sharedPreferences;

    /**
     * Holds the last request returned by verifyNumber; check reads its id and marks it completed.
     */
    private RenvibexRequest request;
    private RenvibexCallback callback;

    public enum Method {
        call, sms, voice;
    }

    /**
     * Initialize Renvibex SDK with a colon-separated key of three parts
     *
     * @param context Android context
     * @param key     Formatted {token}:{token}:{secret}
     * @return Initialized singleton of Renvibex SDK
     */
    public static synchronized Renvibex initialize(Context context, String key) {
        // Each call builds a new client and drops the previous instance, including its pending
        // request and callback.
        instance = new Renvibex(context, key);
        return instance;
    }

    private Renvibex(Context context, String key) {
        client = new RenvibexClientImpl(context, key);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Renvibex getInstance() {
        return instance;
    }

    /**
     * Get client
     * @return Renvibex client instance
     */
    public RenvibexClient getClient() {
        return client;
    }

    /**
     * Sends a verification code to a phone number via Renvibex system.
     *
     * @param phoneNumber A phone number in any format. Phone number should contain country code.
     * @param method      A method of delivering verification code to user ({@link Method})
     * @param callback    A callback which can be used to handle verification events
     */
    public void verifyNumber(String phoneNumber, Method method, RenvibexCallback callback) {
        verifyNumber(phoneNumber, method, Locale.getDefault(), callback);
    }

    /**
     * Link a phone number to device token to receive push events
     *
     * @param phoneNumber A phone number in any format. Phone number should contain country code.
     */
    public void bindNumber(String phoneNumber) {
        phoneNumber = StringUtils.removeNonDigits(phoneNumber);
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() > MIN_PHONE_LENGTH) {
            // The '+' is added back because removeNonDigits dropped it and the number is expected
            // to carry a country code.
            if (PhoneNumberUtils.isGlobalPhoneNumber('+' + phoneNumber)) {
                sharedPreferences.edit().putString(PREF_PHONE_NUMBER, phoneNumber).apply();
                // Stores the number first so bindPushToken can read it from preferences.
                bindPushToken();
                return;
            }
        }
        Log.e("Invalid phone number (" + phoneNumber + ")", null);
    }

    /**
     * Set a Firebase messaging token for push events.
     *
     * @param token Firebase messaging token.
     */
    public void setFirebaseToken(String token) {
        Log.d("setup Firebase Token: " + token);
        // The token argument is only logged; bindPushToken reads the current token from
        // FirebaseInstanceId.
        bindPushToken();
    }

    /**
     * Enables SDK logs.
     */
    public void setLogEnabled() {
        Log.setEnabled(true);
    }

    /**
     * Sends a verification code to a phone number via Renvibex system.
     *
     * @param phoneNumber A phone number in any format. Phone number should contain country code.
     * @param method      A method of delivering verification code to user ({@link Method})
     * @param locale      Locale whose language is sent with the request
     * @param callback    A callback which can be used to handle verification events
     */
    public void verifyNumber(final String phoneNumber, final Method method, final Locale locale, final RenvibexCallback callback) {
        // Stored so check(code) without a callback can report to the same listener.
        this.callback = callback;
        new TaskExecutor<RenvibexRequest>() {
            @Override
            public RenvibexRequest onTask() throws Exception {
                // Digits only are sent, so a leading '+' or spaces make no difference, e.g. "+1 (555)
                // 010-0000" becomes "15550100000".
                return client.verify(StringUtils.removeNonDigits(phoneNumber), method, locale);
            }

            @Override
            public void onSuccess(final RenvibexRequest r) {
                // Overwrites any earlier request, so a later check applies to the most recent
                // verification only.
                request = r;
                callback.onCodeSent(r);
            }

            @Override
            public void onFailure(final Exception reason) {
                if (reason instanceof RenvibexException) {
                    callback.onVerificationFailed((RenvibexException) reason);
                } else {
                    // Any other failure, such as a body that is not JSON, reaches the callback as
                    // a connection error.
                    callback.onConnectionError(reason instanceof IOException ? (IOException) reason : new IOException(reason));
                }
            }
        }.execute();
    }

    /**
     * Check verification code from SMS without callback
     *
     * @param code SMS code
     */
    public void check(String code) {
        check(code, callback);
    }

    /**
     * Check verification code from SMS
     *
     * @param code     SMS code
     * @param callback Verification result callback
     */
    public void check(final String code, final RenvibexCallback callback) {
        new TaskExecutor<String>() {
            @Override
            public String onTask() throws Exception {
                // A null id is sent when verifyNumber has not succeeded yet, leaving the server to
                // reject it.
                return client.check(request != null ? request.getId() : null, code);
            }

            @Override
            public void onSuccess(String number) {
                // Relies on request being non-null; a check that succeeds without a stored request
                // would throw here.
                request.setCompleted(true);
                request.setNumber(number);
                if (callback != null) {
                    callback.onVerificationCompleted(request, code);
                }
                // Cleared after success so a later check(code) without a callback reports nothing.
                Renvibex.this.callback = null;
            }

            @Override
            public void onFailure(Exception reason) {
                if (callback != null) {
                    // Exceptions that are neither Renvibex nor IO failures are reported as
                    // connection errors.
                    if (reason instanceof RenvibexException)
                        callback.onVerificationFailed((RenvibexException) reason);
                    else
                        callback.onConnectionError(reason instanceof IOException ? (IOException) reason : new IOException(reason));
                }
            }
        }.execute();
    }

    /**
     * Get current verification request with {@link RenvibexRequest#isCompleted()}
     *
     * @return Current request or null
     */
    public RenvibexRequest getCurrentRequest() {
        return request;
    }

    private void bindPushToken() {
        final String number = sharedPreferences.getString(PREF_PHONE_NUMBER, null);
        final String token = sharedPreferences.getString(PREF_STORED_PUSH_TOKEN, null);
        final String pushToken = FirebaseInstanceId.getInstance().getToken();
        // Sends only when a number is bound, a push token exists, and it differs from the last one
        // acknowledged, so repeated calls do not rebind.
        if (number != null && pushToken != null && !pushToken.equals(token)) {
            new TaskExecutor<Object>() {
                @Override
                public Object onTask() throws Exception {
                    client.bindDeviceToken(number, pushToken);
                    return null;
                }

                @Override
                public void onSuccess(Object r) {
                    // Saved only after the server accepts the bind, so a failed attempt is retried
                    // on the next call.
                    sharedPreferences.edit().putString(PREF_STORED_PUSH_TOKEN, pushToken).apply();
                }

                @Override
                public void onFailure(Exception reason) {
                }
            }.execute();
        }
    }

    /**
     * Handle incoming push events
     *
     * @param message Received push message
     * @return true - if event handled by SDK, otherwise false,
     */
    public boolean onPushMessageReceived(RemoteMessage message) {
        Log.d("onPushMessageReceived " + message.getData());
        // Only messages carrying this key belong to the SDK; the return value tells the app
        // whether to handle the rest itself.
        final String requestId = message.getData().get("bw_request_id");
        if (requestId != null) {
            new TaskExecutor<Void>() {
                @Override
                public Void onTask() throws Exception {
                    // Failures of this delivery report are ignored because the executor's default
                    // onFailure does nothing.
                    client.onPushReceived(requestId);
                    return null;
                }
            }.execute();
        }

        return requestId != null;
    }

}
