/*
 * Implements the client over HTTP. Each operation builds a parameter map and calls post, which
 * signs it, sends it to the base URL, and either returns the body as JSON or throws a
 * RenvibexException parsed from it. The signature is an HMAC over the method, path, three
 * authorization headers and the body string, keyed by the last part of the constructor's key. The
 * constructor needs exactly three colon-separated parts, and the first two form the authorization
 * token. The device id, package name and user agent are captured once and reused on every request.
 */
package com.renvibex.sdk.api;

import android.content.Context;
import android.os.Build;

import com.renvibex.sdk.Renvibex;
import com.renvibex.sdk.RenvibexClient;
import com.renvibex.sdk.RenvibexException;
import com.renvibex.sdk.BuildConfig;
import com.renvibex.sdk.util.AndroidUtils;
import com.renvibex.sdk.util.Log;
import com.renvibex.sdk.util.StringUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import okhttp3.Response;

public class RenvibexClientImpl extends AbstractHttpClient implements RenvibexClient {

    private static final String API_URL = "https://api-dev.example";
    /**
     * System property that points the SDK at another server, such as a local replacement.
     */
    private static final String API_URL_PROPERTY = "renvibex.api.url";

    private static final String ALGORITHM = "VF-HMAC256-1";

    private static final String X_AUTHORIZATION = "x-authorization";
    private static final String X_AUTHORIZATION_ALGORITHM = "x-authorization-algorithm";
    private static final String X_AUTHORIZATION_TIMESTAMP = "x-authorization-timestamp";
    private static final String X_AUTHORIZATION_SIGNATURE = "x-authorization-signature";
    private static final String USER_AGENT = "User-Agent";

    private String authToken;
    private String secretKey;
    private String userAgent;
    private String deviceId;

    private Gson gson;
    private String packageId;

    public RenvibexClientImpl(Context context, String key) {
        gson = new Gson();
        // Appending "" turns a null key into the text "null". That splits into one part and hits
        // the IllegalArgumentException below instead of a NullPointerException. split drops
        // trailing empty parts, so "a:b:" gives two parts and is rejected.
        String[] tokens = (key + "").split(":");
        if (tokens.length != 3) {
            throw new IllegalArgumentException("Provided key is not correct");
        }
        // For example, the key a:b:c gives the token "a:b" and the signing key "c".
        authToken = tokens[0] + ':' + tokens[1];
        secretKey = tokens[2];
        userAgent = createUserAgent(context);
        deviceId = AndroidUtils.getAndroidId(context);
        packageId = context.getApplicationInfo().packageName;
    }

    @Override
    public void bindDeviceToken(String phoneNumber, String deviceToken) throws IOException, RenvibexException {
        Map<String, Object> params = new HashMap<>();
        params.put("number", phoneNumber);
        params.put("deviceToken", deviceToken);
        params.put("applicationId", packageId);
        params.put("deviceId", deviceId);
        params.put("platform", "android");
        params.put("timezone", getTimezoneId());
        post("/v1/device/bind", params);
    }

    @Override
    public void onPushReceived(String requestId) throws IOException, RenvibexException {
        Map<String, Object> params = new HashMap<>();
        params.put("requestId", requestId);
        params.put("status", "delivered");
        post("/v1/callback/push", params);
    }

    @Override
    public void onPushRead(String requestId) throws IOException, RenvibexException {
        Map<String, Object> params = new HashMap<>();
        params.put("requestId", requestId);
        params.put("status", "read");
        post("/v1/callback/push", params);
    }

    /**
     * Uses only the raw offset, so daylight saving is ignored, and integer division truncates
     * toward zero. +5:30 (19,800,000 ms) gives GMT+5 and -3:30 gives GMT-3. Zero gives GMT0, and
     * negative hours bring their own minus sign.
     */
    private String getTimezoneId() {
        TimeZone tz = TimeZone.getDefault();
        long timeZoneMillis = tz.getRawOffset();
        long timeZoneHours = timeZoneMillis / (60 * 60000);
        String sign = timeZoneHours > 0 ? "+" : "";
        return "GMT" + sign + timeZoneHours;
    }

    @Override
    public RenvibexRequest verify(String phoneNumber, Renvibex.Method method, Locale locale) throws IOException, RenvibexException {
        Map<String, Object> params = new HashMap<>();
        params.put("number", phoneNumber);
        params.put("method", method);
        if (locale != null) {
            params.put("language", locale.getLanguage());
        }
        // Only the response fields are parsed here. time is stamped with the local clock, and
        // method is replaced by the one requested, whatever the body says.
        RenvibexRequest request = gson.fromJson(post("/v1/verify", params), RenvibexRequest.class);
        request.setTime(System.currentTimeMillis());
        request.setMethod(method);
        return request;
    }

    @Override
    public String check(String requestId, String code) throws IOException, RenvibexException {
        Map<String, Object> params = new HashMap<>();
        params.put("requestId", requestId);
        params.put("code", code);
        // Returns only the number field of the response. Renvibex then stores it in its current
        // request.
        return gson.fromJson(post("/v1/verify/check", params), RenvibexRequest.class).getNumber();
    }

    private String post(String uri, Map<String, Object> params) throws IOException, RenvibexException {
        // The system property, when set, replaces the built-in host. Only the path is signed, so
        // changing the host leaves the signature the same.
        Response response = super.post(System.getProperty(API_URL_PROPERTY, API_URL) + uri, params, buildHeaders("POST", uri, params));
        String content;
        try {
            // A response with no body becomes an IOException, which Renvibex reports as a
            // connection error.
            content = response.body().string();
        } catch (NullPointerException ex) {
            throw new IOException("Content body is null");
        }
        Log.d("AbstractHttpClient", content);
        // Any status outside the 2xx range is parsed from the body into a RenvibexException and
        // thrown.
        if (response.isSuccessful()) {
            return content;
        } else {
            throw gson.fromJson(content, RenvibexException.class);
        }
    }

    private Map<String, String> buildHeaders(String method, String uri, Map<String, Object> params) {
        Map<String, String> headers = new TreeMap<>();
        headers.put(X_AUTHORIZATION, authToken);
        headers.put(X_AUTHORIZATION_ALGORITHM, ALGORITHM);
        // The timestamp is in whole seconds. generateSign reads it back from this map, so the
        // value sent is the value signed.
        headers.put(X_AUTHORIZATION_TIMESTAMP, (System.currentTimeMillis() / 1000) + "");
        try {
            // A signing failure is only logged, and the request then goes out without a signature
            // header.
            headers.put(X_AUTHORIZATION_SIGNATURE, generateSign(method, uri, params, headers));
        } catch (Exception e) {
            Log.e("AbstractHttpClient", "", e);
        }
        // Added after signing, so the User-Agent is not part of the signed message.
        headers.put(USER_AGENT, userAgent);
        return headers;
    }

    private String generateSign(String method, String uri, Map<String, Object> params, Map<String, String> headers) throws Exception {
        // Message layout: each line ends in a newline. The lines are "POST", the path such as
        // "/v1/verify", then "x-authorization:<token>", the algorithm line and the timestamp line,
        // followed by the body string built from params.
        String message = method + '\n';
        message += uri + '\n';
        message += X_AUTHORIZATION + ':' + headers.get(X_AUTHORIZATION) + '\n';
        message += X_AUTHORIZATION_ALGORITHM + ':' + ALGORITHM + '\n';
        message += X_AUTHORIZATION_TIMESTAMP + ':' + headers.get(X_AUTHORIZATION_TIMESTAMP) + '\n';
        message += getRequestBodyString(params);

        return StringUtils.generateHMAC(message, secretKey);
    }

    private String createUserAgent(Context context) {
        // Produces "package/appVersion (model; Android release; locale) renvibex-sdk/sdkVersion".
        // A null context leaves the first two slots empty.
        String template = "{0}/{1} ({2}; Android {3}; {4}) renvibex-sdk/{5}";
        return MessageFormat.format(
                template,
                context != null ? context.getApplicationInfo().packageName : "",
                context != null ? AndroidUtils.getAppVersionName(context) : "",
                Build.MODEL,
                Build.VERSION.RELEASE,
                Locale.getDefault().toString(),
                BuildConfig.VERSION_NAME
        );
    }
}
