/*
 * Sends the SDK's API calls: the params go as a JSON body, which is the same text that
 * getRequestBodyString gives for signing.
 */
package com.renvibex.sdk.api;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class AbstractHttpClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();

    protected Response post(String url, Map<String, Object> params, Map<String, String> headers) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .post(RequestBody.create(JSON, getRequestBodyString(params)))
                .build();
        return httpClient.newCall(request).execute();
    }

    protected String getRequestBodyString(Map<String, Object> params) {
        return gson.toJson(params);
    }
}
