/*
 * Tests the verify-and-check cycle against the ApiServer replacement. It covers key validation at
 * initialize and a code read from the server's delivery record and checked back. It also covers a
 * wrong code reported to the verify callback when check has none, server errors surfacing as
 * RenvibexException codes, and an absent or non-JSON server turning into a connection error.
 */
package com.renvibex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerificationTest extends ServerTestBase {

    private String deliveredSmsCode(String number) {
        // An SMS delivery reads like Your Renvibex code: 1234, so the digits after the colon and
        // space are the code.
        Matcher matcher = Pattern.compile(": (\\d+)").matcher(server.lastDelivery(number));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    public void initializeGivesInstanceWithClientAndRefusesKeyWithoutThreeParts() {
        assertSame(renvibex, Renvibex.getInstance());
        assertNotNull(renvibex.getClient());
        try {
            // A two-part key must be refused with IllegalArgumentException; the three-part KEY
            // used in setup is accepted.
            Renvibex.initialize(context, "token:secret");
            throw new AssertionError("a two-part key was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void smsCodeIsSentAndCheckingItCompletesTheRequest() throws Exception {
        long before = System.currentTimeMillis();
        // The number is typed with spaces and a dash. The code is looked up later under NUMBER, so
        // this works only if the SDK sends digits alone.
        RecordingCallback sent = requestCode("+371 2000-1234", Renvibex.Method.sms);
        assertNotNull(sent.sent.getId());
        assertEquals(Renvibex.Method.sms, sent.sent.getMethod());
        assertTrue(sent.sent.getTime() >= before);
        assertSame(sent.sent, renvibex.getCurrentRequest());

        final RecordingCallback checked = new RecordingCallback();
        String code = deliveredSmsCode(NUMBER);
        // Given its own callback, check reports the completion there, with the same request object
        // that onCodeSent received.
        renvibex.check(code, checked);
        await(checked::done);
        assertSame(sent.sent, checked.completed);
        assertEquals(code, checked.completedCode);
        assertTrue(renvibex.getCurrentRequest().isCompleted());
        assertEquals(NUMBER, renvibex.getCurrentRequest().getNumber());
    }

    @Test
    public void wrongCodeWithoutCallbackReportsInvalidCodeToTheVerifyCallback() throws Exception {
        final RecordingCallback callback = new RecordingCallback();
        renvibex.verifyNumber("+371 2000 1234", Renvibex.Method.voice, new Locale("lv"), callback);
        await(callback::done);
        // Voice delivery spells the digits with spaces, as in Your code is 1 2 3 4, so removing
        // every non-digit gives 1234.
        String code = server.lastDelivery(NUMBER).replaceAll("\\D", "");
        // Picks a code that surely differs from the real one: 0000, or 1111 when the real code is
        // 0000.
        renvibex.check(code.equals("0000") ? "1111" : "0000");
        // With no callback passed to check, the failure must go to the callback given to
        // verifyNumber.
        await(() -> callback.failure != null);
        assertEquals(RenvibexException.INVALID_CODE, callback.failure.getErrorCode());
        assertNull(callback.completed);
    }

    @Test
    public void serverErrorsReachOnVerificationFailedWithTheirCode() throws Exception {
        // 12345 has only five digits, fewer than the six to fifteen the replacement server takes,
        // and the failure must carry INVALID_NUMBER.
        assertEquals(RenvibexException.INVALID_NUMBER, requestCode("12345", Renvibex.Method.sms).failure.getErrorCode());

        // The secret no longer matches the server's, so its signature check fails with HTTP 401
        // and error code 1.
        renvibex = Renvibex.initialize(context, "app:token:wrong");
        assertEquals(RenvibexException.AUTHORIZATION_REQUIRED, requestCode(NUMBER, Renvibex.Method.sms).failure.getErrorCode());
    }

    @Test
    public void noServerGivesConnectionError() throws Exception {
        // Nothing listens on the port any more, so the request can't connect.
        server.stop();
        assertNotNull(requestCode(NUMBER, Renvibex.Method.call).connectionError);
    }

    @Test
    public void answerThatIsNotJsonGivesConnectionErrorToVerifyAndCheck() throws Exception {
        // A second server that answers every path with 502 and a plain-text body; port 0 picks a
        // free port.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            // 11 is the byte length of Bad Gateway, the body written next.
            exchange.sendResponseHeaders(502, 11);
            exchange.getResponseBody().write("Bad Gateway".getBytes("UTF-8"));
            exchange.close();
        });
        gateway.start();
        // Replaces the URL set in setup for the rest of this test; stopServer clears the property
        // afterwards.
        System.setProperty("renvibex.api.url", "http://127.0.0.1:" + gateway.getAddress().getPort());
        try {
            assertNotNull(requestCode(NUMBER, Renvibex.Method.sms).connectionError);
            RecordingCallback checked = new RecordingCallback();
            // The non-JSON answer to check must also come back through onConnectionError.
            renvibex.check("1234", checked);
            await(checked::done);
            assertNotNull(checked.connectionError);
        } finally {
            // stop(0) closes the gateway at once, without waiting for open exchanges.
            gateway.stop(0);
        }
    }
}
