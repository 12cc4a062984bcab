/*
 * Tests that the SDK's log lines reach Android's log only after logging is turned on. With logging
 * off, a Firebase-token setup and an empty incoming SMS leave no line under a Renvibex tag. After
 * setLogEnabled, the same two calls leave exactly two lines. The @After hook turns logging off
 * again so that later tests start with it off.
 */
package com.renvibex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.renvibex.sdk.util.Log;
import com.renvibex.sdk.util.SmsHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /**
     * Keeps only entries whose tag starts with Renvibex, so the platform's own log lines don't
     * count. Each is formatted as tag, colon, message: tag Renvibex.SmsHandler with message Empty
     * message body gives Renvibex.SmsHandler: Empty message body.
     */
    private static List<String> sdkLogs() {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("Renvibex")) {
                logs.add(item.tag + ": " + item.msg);
            }
        }
        return logs;
    }

    @After
    public void disableLogs() {
        Log.setEnabled(false);
    }

    @Test
    public void sdkMessagesReachAndroidLogOnlyOnceEnabled() {
        Log.setEnabled(false);
        Renvibex renvibex = Renvibex.initialize(RuntimeEnvironment.getApplication(), "app:token:secret");
        Bundle emptySms = new Bundle();
        // A pdus array with no elements, so the handler gets a message with nothing in it.
        emptySms.putSerializable("pdus", new Object[0]);

        renvibex.setFirebaseToken("first");
        new SmsHandler().onReceive(emptySms);
        assertTrue(sdkLogs().isEmpty());

        renvibex.setLogEnabled();
        renvibex.setFirebaseToken("second");
        new SmsHandler().onReceive(emptySms);
        // Only the calls made after setLogEnabled appear, in the order they were made: the token
        // line first, then the SMS line.
        assertEquals("[Renvibex: setup Firebase Token: second, Renvibex.SmsHandler: Empty message body]",
                sdkLogs().toString());
    }
}
