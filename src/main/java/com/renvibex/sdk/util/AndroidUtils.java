/*
 * Static helpers over Android platform services: package version info, the SIM line number and
 * country, the device ANDROID_ID, and string values in the default shared preferences. Lookups
 * that can fail return a fallback instead of throwing. Missing package info gives 0 or null. A
 * missing permission or absent telephony service gives null.
 */
package com.renvibex.sdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class AndroidUtils {

    public static int getAppVersionCode(Context context) {
        PackageInfo pinfo = null;
        try {
            // Looks up this app's own package. NameNotFoundException is swallowed and turned into
            // the 0 fallback below.
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pinfo != null ? pinfo.versionCode : 0;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo pinfo = null;
        try {
            // Same lookup as getAppVersionCode, but the fallback is null instead of 0.
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pinfo != null ? pinfo.versionName : null;
    }


    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumberFromTelephony(Context context) {
        try {
            // Either permission is accepted, since newer Android releases gate the line number
            // behind READ_PHONE_NUMBERS. That one is spelled as a string rather than a Manifest
            // constant.
            if (hasPerm(context, Manifest.permission.READ_PHONE_STATE)
                    || hasPerm(context, "android.permission.READ_PHONE_NUMBERS")) {
                String phoneNumber = null;

                TelephonyManager tMgr = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

                if(tMgr != null) {

                    if (tMgr.getLine1Number() != null) {

                        phoneNumber = tMgr.getLine1Number();

                        // An empty line number falls through to null, so callers such as
                        // PhoneEditText need only a null check.
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            return phoneNumber;
                        }
                    }
                }
            }
        } catch (SecurityException ex) {
        }

        return null;
    }

    private static boolean hasPerm(Context context, String perm) {
        return PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(context, perm);
    }

    /**
     * Returns whatever the SIM reports, which may be empty. PhoneEditText upper-cases it and falls
     * back to the locale when it is empty.
     */
    public static String getCountryIsoBySim(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getSimCountryIso();
        } else {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getString(Context context, String name) {
        // Returns null when no value is stored under the name.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(name, null);
    }

    public static void putString(Context context, String name, String value) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        preferencesEditor.putString(name, value);
        // apply writes to disk asynchronously. A getString right after it sees the new value in
        // memory, but the file write may still be pending.
        preferencesEditor.apply();
    }
}
