/*
 * Feeds codes to the SDK the way an app's receivers would: an SMS built as a raw GSM PDU for
 * SmsHandler, and a caller number for CallHandler. A code is checked only when the SMS text has it
 * after a colon. A call is checked only when the current request is a call request that is not a
 * minute old.
 */
package com.renvibex.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.renvibex.sdk.Renvibex;
import com.renvibex.sdk.ServerTestBase;
import com.renvibex.sdk.util.CallHandler;
import com.renvibex.sdk.util.SmsHandler;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

/** Codes that reach the SDK through an app's SMS and phone-state receivers. */
public class IncomingCodeTest extends ServerTestBase {

    /**
     * Eleven digits, an odd count, which exercises the F padding in deliverPdu.
     */
    private static final String SENDER = "+37120000000";

    /** A GSM SMS-DELIVER PDU from an international sender, with a 7-bit text of GSM-safe ASCII. */
    private static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        String digits = sender.replace("+", "");
        // The address length counts digits, not bytes: 11 for SENDER.
        pdu.write(digits.length());
        // 0x91 is the GSM type-of-address for an international ISDN number.
        pdu.write(0x91);
        // Digits are written in pairs with the nibbles swapped, and F fills an odd last digit. For
        // 37120000000F, the pairs give 0x73, 0x21, 0x00, 0x00, 0x00 and 0xF0.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // GSM 7-bit
        // The service-centre timestamp field, which is always seven octets.
        pdu.write(new byte[] {0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The user data length counts 7-bit characters, not the packed bytes that follow.
        pdu.write(text.length());
        int bits = 0;
        int acc = 0;
        for (char c : text.toCharArray()) {
            // Each character is ORed in at the current bit offset, and full bytes are written low
            // end first. For Yo: Y is 0x59 in bits 0-6, and o is 0x6F from bit 7, so acc is
            // 0x37D9. The first byte is 0xD9, leaving 0x37 with 6 bits.
            acc |= c << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Any leftover bits, fewer than eight, still need one last byte.
        if (bits > 0) {
            pdu.write(acc);
        }
        return pdu.toByteArray();
    }

    private static Bundle smsExtras(String text) {
        Bundle extras = new Bundle();
        extras.putSerializable("pdus", new Object[] {deliverPdu(SENDER, text)});
        return extras;
    }

    @Test
    public void smsCodeAfterColonCompletesTheRequest() throws Exception {
        RecordingCallback callback = requestCode(NUMBER, Renvibex.Method.sms);
        // The server's own SMS text, with its colon, is what the handler receives.
        new SmsHandler().onReceive(smsExtras(server.lastDelivery(NUMBER)));
        await(() -> callback.completed != null);
        assertEquals(NUMBER, callback.completed.getNumber());
    }

    @Test
    public void smsWithoutColonBeforeTheDigitsChecksNothing() throws Exception {
        RecordingCallback callback = requestCode(NUMBER, Renvibex.Method.sms);
        String code = server.lastDelivery(NUMBER).replaceAll("\\D", "");
        // The same digits with no colon before them must lead to no check at all: no completion
        // and no failure.
        new SmsHandler().onReceive(smsExtras("Your code " + code));
        awaitTasks();
        assertNull(callback.completed);
        assertNull(callback.failure);
    }

    @Test
    public void verificationCallCompletesTheRequest() throws Exception {
        RecordingCallback callback = requestCode(NUMBER, Renvibex.Method.call);
        // For a call request, the delivery is the caller number, and its last four digits are the
        // code.
        new CallHandler().onIncomingCall(context, server.lastDelivery(NUMBER));
        await(() -> callback.completed != null);
        assertEquals(NUMBER, callback.completed.getNumber());
    }

    @Test
    public void callChecksNothingForAnSmsRequestOrAnOldCallRequest() throws Exception {
        RecordingCallback sms = requestCode(NUMBER, Renvibex.Method.sms);
        String code = server.lastDelivery(NUMBER).replaceAll("\\D", "");
        // The caller number ends in the code, but the current request is an SMS one, so nothing is
        // checked.
        new CallHandler().onIncomingCall(context, "+3712000" + code);
        awaitTasks();
        assertNull(sms.completed);

        RecordingCallback call = requestCode(NUMBER, Renvibex.Method.call);
        // Backdates the new call request by a minute. A matching call then checks nothing, so a
        // request that old no longer takes calls.
        renvibex.getCurrentRequest().setTime(System.currentTimeMillis() - 60 * 1000);
        new CallHandler().onIncomingCall(context, server.lastDelivery(NUMBER));
        awaitTasks();
        assertNull(call.completed);
        // Neither completed nor failed: the call is ignored, not checked as a wrong code.
        assertNull(call.failure);
    }
}
