/*
 * A phone number input that keeps a leading plus sign and formats digits with the platform
 * formatting watcher. It pre-fills a country calling prefix and, when readable, the SIM line
 * number. Its own watcher is registered before the formatter; it rewrites any text that lacks a
 * plus and schedules a debounced check. When the libphonenumber class is present, that check finds
 * the longest known country-code prefix and reports the text, a possible-number flag and the
 * region to the listener. Without the library, the prefix and the listener updates are skipped.
 */
package com.renvibex.sdk.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.renvibex.sdk.util.AndroidUtils;
import com.renvibex.sdk.util.StringUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class PhoneEditText extends AppCompatEditText implements TextWatcher {

    public interface Listener {
        void onPhoneChanged(String text, boolean isPossible, String region);
    }

    Listener listener;
    boolean phoneNumberUtilDependency;

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Probed in the constructor before initialize, because setCountryPhonePrefix and
        // checkCountryOfNumber both depend on this flag.
        phoneNumberUtilDependency = isPhoneNumberUtilLibExists();

        initialize();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void initialize() {

        setInputType(InputType.TYPE_CLASS_PHONE);

        addTextChangedListener(this);


        if (Build.VERSION.SDK_INT >= 21) {
            addTextChangedListener(new PhoneNumberFormattingTextWatcher(getCountryIsoCode()));
        } else {
            addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        // Runs before the telephony lookup, so a readable line number replaces the prefix.
        setCountryPhonePrefix();

        String number = AndroidUtils.getPhoneNumberFromTelephony(getContext());
        if (number != null) {
            setText(number);
            setSelection(getText().length());
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        String string = editable.toString();
        // Text without a leading plus is rebuilt as a plus followed by its digits, so "44 20"
        // becomes "+4420". The cursor is placed after the plus only when nothing else remains.
        if(!string.startsWith("+")) {
            removeTextChangedListener(this);
            setText(String.format("+%s", StringUtils.removeNonDigits(editable.toString())));
            if(getText().length() == 1) {
                setSelection(1);
            }
            addTextChangedListener(this);
        }

        checkCountryOfNumber();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * This reflective probe lets the view work when libphonenumber is not on the classpath.
     */
    private boolean isPhoneNumberUtilLibExists() {
        try {
            Class.forName("com.google.i18n.phonenumbers.PhoneNumberUtil");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void setCountryPhonePrefix() {
        if (phoneNumberUtilDependency) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            int code = phoneUtil.getCountryCodeForRegion(getCountryIsoCode());

            // getCountryCodeForRegion returns 0 for an unknown region, which leaves the field
            // empty.
            if(code > 0) {
                setText(String.format("+%s", code));
                setSelection(getText().length());
            }

        }
    }

    @NonNull
    private String getCountryIsoCode() {
        // Prefers the SIM country and falls back to the default locale's country. Both are
        // upper-cased to match the region-code form.
        String iso = AndroidUtils.getCountryIsoBySim(getContext());
        if (!TextUtils.isEmpty(iso)) {
            iso = iso.toUpperCase();
        } else {
            iso = Locale.getDefault().getCountry().toUpperCase();
        }
        return iso;
    }

    public String getPhoneNumber() {
        String string = getText().toString();
        return StringUtils.removeNonDigits(string);
    }

    Handler updateCountryHandler = new Handler();

    private void checkCountryOfNumber() {
        if (!phoneNumberUtilDependency) {
            return;
        }
        // Clearing pending callbacks debounces the check, so rapid edits lead to one listener call
        // 100 ms after the last edit.
        updateCountryHandler.removeCallbacksAndMessages(null);
        updateCountryHandler.postDelayed(
            new Runnable() {
                @Override
                public void run() {

                    String string = getText().toString();

                    string = StringUtils.removeNonDigits(string);

                    String region = findCountryByPrefix(string);
                    if (listener != null) {

                        // The digits are checked with a plus and an empty default region, so the
                        // country has to come from the number itself.
                        listener.onPhoneChanged(getText().toString(), PhoneNumberUtil.getInstance().isPossibleNumber("+" + string, ""), region);
                    }
                }
            }, 100);
    }

    /**
     * Tries prefixes of length 0 through 6 and keeps the last one that maps to a real region,
     * which is the longest match. For example, "4420..." resolves to GB from "44", since "4",
     * "442" and "4420" give the unknown region ZZ.
     */
    private static String findCountryByPrefix(String numericPhone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        if (TextUtils.isEmpty(numericPhone)) {
            return null;
        }

        String region = null;

        for (int i = 0; i < numericPhone.length() + 1; i++) {
            if (i < 7) {
                int code = StringUtils.toInt(numericPhone.substring(0, i), 0);
                String found = phoneUtil.getRegionCodeForCountryCode(code);

                if (found != null && !"ZZ".equalsIgnoreCase(found)) {
                    region = found;
                }
            }
        }
        return region;
    }
}
