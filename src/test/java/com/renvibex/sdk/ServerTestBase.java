/*
 * Each test gets a fresh ApiServer on its own free port, the SDK pointed at it through
 * renvibex.api.url, and Renvibex initialized with the same key; both the server and the property
 * are removed afterwards. Subclasses drive the SDK and then poll with await or awaitTasks. These
 * pump the main looper between checks, since callback results are delivered there. requestCode
 * pairs a verifyNumber call with waiting for whichever callback comes first.
 */
package com.renvibex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.renvibex.sdk.api.RenvibexRequest;
import com.renvibex.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the API server replacement, points the SDK at it and initializes Renvibex as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    /**
     * Three colon-separated parts. ApiServer splits at the last colon, so app:token is the auth
     * token and secret is the signing secret.
     */
    protected static final String KEY = "app:token:secret";
    /**
     * The digits-only form that the server checks and stores deliveries by. Tests often type it
     * with spaces or dashes to show that the SDK strips them.
     */
    protected static final String NUMBER = "37120001234";

    protected ApiServer server;
    protected Context context;
    protected Renvibex renvibex;

    @Before
    public void startServer() throws IOException {
        server = new ApiServer(KEY);
        // The server's port is picked freely, so its URL changes per test and is passed through
        // this property.
        System.setProperty("renvibex.api.url", server.getUrl());
        context = RuntimeEnvironment.getApplication();
        renvibex = Renvibex.initialize(context, KEY);
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps a later test from reaching a stopped server's port.
        System.clearProperty("renvibex.api.url");
    }

    /** Runs the main looper, where AsyncTask results arrive, until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. On timeout, fail throws AssertionError, which ends the loop; an
        // exception from the condition also propagates.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idle runs the main-looper messages posted so far. The short sleep then gives the
            // pool threads time to progress before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits until the SDK's background tasks have ended and their results have arrived. */
    protected static void awaitTasks() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both checks are needed: getActiveCount counts only running tasks, so queued tasks that
        // have not started are caught by the queue check.
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // When the condition holds on its first check, await never idled. This extra idle delivers
        // results posted by tasks that ended just before.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected RecordingCallback requestCode(String number, Renvibex.Method method) throws Exception {
        final RecordingCallback callback = new RecordingCallback();
        renvibex.verifyNumber(number, method, callback);
        // done turns true once any of the four callbacks has fired. The returned callback may
        // therefore hold a sent request, a failure or a connection error.
        await(callback::done);
        return callback;
    }

    /**
     * Keeps the last value passed to each callback. done stays true once anything has arrived.
     */
    public static class RecordingCallback implements RenvibexCallback {
        public RenvibexRequest sent;
        public RenvibexRequest completed;
        String completedCode;
        public RenvibexException failure;
        IOException connectionError;

        boolean done() {
            return sent != null || completed != null || failure != null || connectionError != null;
        }

        @Override
        public void onCodeSent(RenvibexRequest result) {
            sent = result;
        }

        @Override
        public void onVerificationCompleted(RenvibexRequest request, String code) {
            completed = request;
            completedCode = code;
        }

        @Override
        public void onVerificationFailed(RenvibexException ex) {
            failure = ex;
        }

        @Override
        public void onConnectionError(IOException ex) {
            connectionError = ex;
        }
    }
}
