/*
 * Replacement for the Renvibex API server, which can't be had here: a small HTTP server on
 * 127.0.0.1 at a free port that checks each request's key and signature, sends nothing out but
 * keeps (and prints) what it "delivered" to each number, and remembers bindings and push statuses
 * so a run can read them. Point the SDK at it with the system property renvibex.api.url.
 */
package com.renvibex.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every request is read in full and authorized first, so a wrong token or signature gives 401
 * whatever the method or path. The signed text joins, by newlines, the method, the path, the three
 * x-authorization header lines and the raw body; the signature is its HMAC-SHA256 under the
 * secret, in lowercase hex. Each known path is routed to its handler, and every ApiError becomes a
 * JSON errorCode and errorReason under its HTTP status. Codes are four random digits, and all
 * state lives only in this instance's maps.
 */
public class ApiServer {

    private static class Request {
        final String number;
        final String code;
        boolean completed;

        Request(String number, String code) {
            this.number = number;
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final String authToken;
    private final String secret;
    private final HttpServer server;

    private final Map<String, Request> requests = Collections.synchronizedMap(new HashMap<String, Request>());
    private final Map<String, List<String>> deliveries = Collections.synchronizedMap(new HashMap<String, List<String>>());
    private final Map<String, String> pushStatuses = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<JsonObject> bindings = Collections.synchronizedList(new ArrayList<JsonObject>());

    /** @param key the key the SDK is initialized with, {token}:{token}:{secret} */
    public ApiServer(String key) throws IOException {
        int last = key.lastIndexOf(':');
        authToken = key.substring(0, last);
        secret = key.substring(last + 1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What last reached the number: an SMS text, a caller number, or spoken words. */
    public String lastDelivery(String number) {
        List<String> list = deliveries.get(number);
        return list == null ? null : list.get(list.size() - 1);
    }

    public List<JsonObject> getBindings() {
        return new ArrayList<>(bindings);
    }

    public String getPushStatus(String requestId) {
        return pushStatuses.get(requestId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String uri = exchange.getRequestURI().getPath();
        String answer;
        try {
            authorize(exchange, uri, body);
            JsonObject params = gson.fromJson(body, JsonObject.class);
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new ApiError(405, 10, "Only POST is served");
            }
            switch (uri) {
                case "/v1/verify":
                    answer = verify(params);
                    break;
                case "/v1/verify/check":
                    answer = check(params);
                    break;
                case "/v1/device/bind":
                    bindings.add(params);
                    answer = "{}";
                    break;
                case "/v1/callback/push":
                    String requestId = string(params, "requestId");
                    findRequest(requestId);
                    pushStatuses.put(requestId, string(params, "status"));
                    answer = "{}";
                    break;
                default:
                    throw new ApiError(404, 10, "Unknown path " + uri);
            }
            send(exchange, 200, answer);
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", e.errorCode);
            error.addProperty("errorReason", e.getMessage());
            send(exchange, e.status, error.toString());
        }
    }

    private void authorize(HttpExchange exchange, String uri, String body) throws ApiError {
        String auth = exchange.getRequestHeaders().getFirst("x-authorization");
        String algorithm = exchange.getRequestHeaders().getFirst("x-authorization-algorithm");
        String timestamp = exchange.getRequestHeaders().getFirst("x-authorization-timestamp");
        String signature = exchange.getRequestHeaders().getFirst("x-authorization-signature");
        String message = exchange.getRequestMethod() + '\n' + uri + '\n'
                + "x-authorization:" + auth + '\n'
                + "x-authorization-algorithm:" + algorithm + '\n'
                + "x-authorization-timestamp:" + timestamp + '\n'
                + body;
        if (!authToken.equals(auth) || !hmacSha256Hex(message).equals(signature)) {
            throw new ApiError(401, 1, "Authorization required");
        }
    }

    private String hmacSha256Hex(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String verify(JsonObject params) throws ApiError {
        String number = string(params, "number");
        if (number == null || !number.matches("\\d{6,15}")) {
            throw new ApiError(400, 11, "Invalid number");
        }
        String method = string(params, "method");
        String code = String.format("%04d", random.nextInt(10000));
        String content;
        if ("sms".equals(method)) {
            content = "Your Renvibex code: " + code;
        } else if ("call".equals(method)) {
            content = String.format("+371%04d%s", random.nextInt(10000), code);
        } else if ("voice".equals(method)) {
            content = "Your code is " + code.replaceAll("(\\d)(?=\\d)", "$1 ");
        } else {
            throw new ApiError(400, 12, "Invalid verification method");
        }
        String requestId = UUID.randomUUID().toString();
        requests.put(requestId, new Request(number, code));
        List<String> list = deliveries.get(number);
        if (list == null) {
            list = Collections.synchronizedList(new ArrayList<String>());
            deliveries.put(number, list);
        }
        list.add(content);
        System.out.println("ApiServer: " + method + " to " + number + ": " + content);

        JsonObject answer = new JsonObject();
        answer.addProperty("requestId", requestId);
        answer.addProperty("method", method);
        answer.addProperty("number", number);
        return answer.toString();
    }

    private String check(JsonObject params) throws ApiError {
        String requestId = string(params, "requestId");
        Request request = findRequest(requestId);
        if (!request.code.equals(string(params, "code"))) {
            throw new ApiError(400, 21, "Invalid code");
        }
        request.completed = true;
        JsonObject answer = new JsonObject();
        answer.addProperty("requestId", requestId);
        answer.addProperty("number", request.number);
        return answer.toString();
    }

    private Request findRequest(String requestId) throws ApiError {
        Request request = requestId == null ? null : requests.get(requestId);
        if (request == null) {
            throw new ApiError(404, 20, "Request not found");
        }
        return request;
    }

    private static String string(JsonObject params, String name) {
        return params != null && params.has(name) && !params.get(name).isJsonNull()
                ? params.get(name).getAsString() : null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class ApiError extends Exception {
        final int status;
        final int errorCode;

        ApiError(int status, int errorCode, String reason) {
            super(reason);
            this.status = status;
            this.errorCode = errorCode;
        }
    }
}
