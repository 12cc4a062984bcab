/*
 * Tests the push side of the SDK against the ApiServer replacement. Binding a number sends one
 * device record. A binding that failed while the server was down is sent again when the manifest's
 * token service reports a token refresh. Push messages that carry a request id are reported back
 * to the server as delivered or read.
 */
package com.renvibex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.renvibex.sdk.receiver.RenvibexFirebaseIdService;
import com.renvibex.server.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class PushTest extends ServerTestBase {

    @Test
    public void bindNumberSendsTheDeviceOnce() throws Exception {
        // ANDROID_ID is given a known value before the SDK is initialized and binds, so the
        // binding's deviceId can be compared with it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        renvibex = Renvibex.initialize(context, KEY);
        // The formatted number +371 2000 1234 must reach the server as 37120001234, the NUMBER
        // constant.
        renvibex.bindNumber("+371 2000 1234");
        await(() -> server.getBindings().size() == 1);
        JsonObject binding = server.getBindings().get(0);
        assertEquals(NUMBER, binding.get("number").getAsString());
        // FirebaseInstanceId here keeps one token for the whole process, so the token the SDK sent
        // can be compared with a fresh getToken call.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), binding.get("deviceToken").getAsString());
        assertEquals(context.getPackageName(), binding.get("applicationId").getAsString());
        assertEquals("device-1", binding.get("deviceId").getAsString());
        assertEquals("android", binding.get("platform").getAsString());
        assertTrue(binding.get("timezone").getAsString().startsWith("GMT"));
        // Lets the SDK's background work settle, so the count below covers every request these
        // binds start.
        awaitTasks();

        // Binding the same number again, and then the too-short 12345, must still leave exactly
        // one binding on the server.
        renvibex.bindNumber(NUMBER);
        renvibex.bindNumber("12345");
        awaitTasks();
        assertEquals(1, server.getBindings().size());
    }

    @Test
    public void tokenServiceDeclaredInTheManifestBindsATokenWhoseBindFailed() throws Exception {
        // With the server stopped, the bind can't reach it. A new server on a fresh port is then
        // started, and the SDK is pointed at it through the system property.
        server.stop();
        renvibex.bindNumber(NUMBER);
        awaitTasks();

        server = new ApiServer(KEY);
        System.setProperty("renvibex.api.url", server.getUrl());
        // Resolves the service this package declares for the Firebase token-refresh action, which
        // shows the SDK's service is registered for it.
        ResolveInfo info = context.getPackageManager().resolveService(
                new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName()), 0);
        assertEquals(RenvibexFirebaseIdService.class.getName(), info.serviceInfo.name);
        // Calling onTokenRefresh on the created service must bring the earlier failed binding to
        // the new server.
        Robolectric.setupService(RenvibexFirebaseIdService.class).onTokenRefresh();
        await(() -> server.getBindings().size() == 1);
    }

    @Test
    public void pushWithRequestIdIsReportedDelivered() throws Exception {
        String requestId = requestCode(NUMBER, Renvibex.Method.sms).sent.getId();
        // A data map with bw_request_id is claimed as the SDK's push and returns true. The server
        // then records the status delivered for that id.
        assertTrue(renvibex.onPushMessageReceived(
                new RemoteMessage(Collections.singletonMap("bw_request_id", requestId))));
        await(() -> "delivered".equals(server.getPushStatus(requestId)));

        // The same id under another key is not claimed, so the call returns false.
        assertFalse(renvibex.onPushMessageReceived(
                new RemoteMessage(Collections.singletonMap("title", requestId))));
    }

    @Test
    public void pushReadIsReported() throws Exception {
        String requestId = requestCode(NUMBER, Renvibex.Method.sms).sent.getId();
        // The status is read right after the call with no await, so the report must reach the
        // server before onPushRead returns.
        renvibex.getClient().onPushRead(requestId);
        assertEquals("read", server.getPushStatus(requestId));
    }
}
