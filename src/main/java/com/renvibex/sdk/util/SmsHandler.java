/*
 * Extracts a verification code from an incoming SMS broadcast bundle and hands it to
 * Renvibex.check. PDUs from the "pdus" extra are decoded, and their bodies are joined for as long
 * as they share one sender. The first run of 3 to 6 digits that follows a colon is taken as the
 * code. Every failure is logged and swallowed, so the caller never sees an exception.
 */
package com.renvibex.sdk.util;

import android.os.Bundle;
import android.telephony.SmsMessage;

import com.renvibex.sdk.Renvibex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsHandler {

    private static final String TAG = "SmsHandler";
    /**
     * Matches a colon, optional whitespace and 3 to 6 digits, so "Your code: 4821" yields "4821".
     * A digit run with no colon before it is ignored.
     */
    private static final Pattern SMS_CODE_PATTERN = Pattern.compile(":\\s*(\\d{3,6})");
    private static final String PDUS_EXTRA = "pdus";
    private static final int MAX_LENGTH = 999;

    public void onReceive(Bundle extras) {
        try {

            if (extras == null) {
                return;
            }

            Object[] pdus = (Object[]) extras.get(PDUS_EXTRA);

            StringBuilder body = new StringBuilder();
            String address = null;

            SmsMessage smsMessage = null;

            if (pdus == null) {
                return;
            }

            try {
                for (Object pdu : pdus) {
                    if (((byte[]) pdu).length > MAX_LENGTH) { // skip oversized PDUs
                        continue;
                    }
                    smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                    // Joining stops at the first PDU from a different sender, so only parts from
                    // the first originator end up in the body.
                    if (address != null && !address.equalsIgnoreCase(smsMessage.getOriginatingAddress())) {
                        break;
                    }
                    body.append(smsMessage.getMessageBody());
                    address = smsMessage.getOriginatingAddress();
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }

            // Covers a bundle whose PDUs were all skipped, failed to decode, or had empty bodies.
            if (body.length() == 0) {
                Log.d(TAG, "Empty message body");
                return;
            }
            String text = body.toString().trim();

            String code = getAuthCodeFromSMS(text);

            if (code != null) {
                Log.d(TAG, "Received registration code, from: " + address);
                try {
                    // Any exception from this call, including one from an uninitialised instance,
                    // is logged instead of propagating.
                    Renvibex.getInstance().check(code);
                } catch (Exception ex) {
                    Log.d(TAG, "Renvibex instance is not initialized");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    private String getAuthCodeFromSMS(String message) {
        Matcher matcher = SMS_CODE_PATTERN.matcher(message);
        // Only the first match counts, so a later digit run after another colon is never used.
        if (matcher.find()) {
            try {
                return matcher.group(1).trim();
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
