/*
 * String helpers shared by the SDK: digit stripping for phone numbers and codes, lenient integer
 * parsing, and the hex HMAC-SHA256 that signs API requests (algorithm VF-HMAC256-1).
 */
package com.renvibex.sdk.util;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {

    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String removeNonDigits(String string) {
        return string != null ? string.replaceAll("[^0-9]", "") : null;
    }

    /**
     * Returns the default for a value that is not a number, such as an empty string.
     */
    public static int toInt(String string, int defaultValue) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String generateHMAC(String message, String secret) throws Exception {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(secret.getBytes(UTF_8), HMAC_ALGORITHM));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(message.getBytes(UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
