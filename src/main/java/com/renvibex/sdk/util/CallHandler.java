/*
 * Treats an incoming call as a verification call when Renvibex has a pending call-method request
 * less than 60 seconds old. In that case the last four characters of the caller number are passed
 * to check as the code. Calls whose number starts with the +371 or 00371 prefix are then hung up
 * by reaching the telephony service's endCall through reflection. Any exception is logged and
 * swallowed.
 */
package com.renvibex.sdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.renvibex.sdk.Renvibex;

import java.lang.reflect.Method;

public class CallHandler {

    private static final String TAG = "RenvibexCallReceiver";

    //Latvia caller ID
    private static final int CALLER_ID_PREFIX = 371;
    private static final int DEFAULT_CODE_LENGTH = 4;

    public void onIncomingCall(Context context, String caller) {
        try {

            Log.d("onIncomingCall from " + caller);

            if (Renvibex.getInstance() == null) {
                Log.d("Renvibex instance is not initialized, skip call");
                return;
            }

            Renvibex renvibex = Renvibex.getInstance();

            if (renvibex == null || renvibex.getCurrentRequest() == null) {
                return;
            }

            // Ignores calls with no number, requests made by another method, and requests whose
            // getTime is 60 * 1000 ms or more in the past.
            if (caller == null || !(renvibex.getCurrentRequest().getMethod() == Renvibex.Method.call)
                    || (System.currentTimeMillis() - renvibex.getCurrentRequest().getTime()) >= 60 * 1000) {
                return;
            }

            // The code is the number's last four characters, so "+37120001234" gives "1234". A
            // number shorter than four characters throws here, and the outer catch logs it.
            String code = caller.substring(caller.length() - DEFAULT_CODE_LENGTH);
            Log.d(TAG, "on verification call received, code = " + code);

            // check runs for any caller that gets this far; only the hang-up is limited to the
            // verification prefixes.
            renvibex.check(code);

            boolean isVerificationCall = caller.startsWith("+" + CALLER_ID_PREFIX) || caller.startsWith("00" + CALLER_ID_PREFIX);

            if (isVerificationCall) {
                killCall(context);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }
    /**
     * Walks TelephonyManager.getITelephony and then ITelephony.endCall by reflection. A failure
     * anywhere in that chain is only logged.
     */
    private void killCall(Context context) {
        try {
            // Get the boring old TelephonyManager
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Get the getITelephony() method
            Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

            // Get the endCall method from ITelephony
            Class<?> telephonyInterfaceClass =
                    Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

            // Invoke endCall()
            methodEndCall.invoke(telephonyInterface);

        } catch (Exception ex) { // Many things can go wrong with reflection calls
            Log.d(TAG, "PhoneStateReceiver **" +ex.toString());
        }
    }
}
