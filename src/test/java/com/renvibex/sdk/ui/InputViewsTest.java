/*
 * Exercises the SDK's two input views. CodeEditText shows a fixed number of digit slots filled
 * with U+2212 minus signs, and reports the code once every slot holds a digit. PhoneEditText
 * starts from a country prefix taken from the SIM or the locale, and keeps a plus in front. After
 * a 100 ms pause in editing, it reports the text, whether it can be a number and its region.
 */
package com.renvibex.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InputViewsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private static void type(CodeEditText view, String text) {
        // Inserts at the cursor, so the view reacts as it would to typed input.
        view.getText().insert(view.getSelectionEnd(), text);
    }

    @Test
    public void codeFieldPadsDigitsAndReportsAFullCodeOnce() {
        CodeEditText view = new CodeEditText(context, null);
        List<String> codes = new ArrayList<>();
        view.setListener(codes::add);
        // Four minus signs: the default length, with no digits yet.
        assertEquals("\u2212\u2212\u2212\u2212", view.getText().toString());

        // 12, then 3, fill three slots; the fourth keeps its minus sign and nothing is reported.
        type(view, "12");
        type(view, "3");
        assertEquals("123\u2212", view.getText().toString());
        assertTrue(codes.isEmpty());
        // The fourth digit completes the code, which is reported once.
        type(view, "4");
        assertEquals("[1234]", codes.toString());
        // A fifth digit is dropped: the text stays 1234, and the last reported code is still 1234.
        type(view, "5");
        assertEquals("1234", view.getText().toString());
        assertEquals("1234", codes.get(codes.size() - 1));

        // A full key press, down then up, turns the last digit back into a minus sign.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("123\u2212", view.getText().toString());

        // Changing the length resets the field to six empty slots, and getCode gives an empty
        // string.
        view.setLength(6);
        assertEquals("", view.getCode());
        assertEquals(6, view.getText().length());
    }

    /**
     * Holds the last values the phone listener received, plus how many times it was called.
     */
    private static class PhoneChange {
        String text;
        boolean possible;
        String region;
        int calls;
    }

    private PhoneEditText phoneField(PhoneChange change) {
        PhoneEditText view = new PhoneEditText(context, null);
        view.setListener((text, possible, region) -> {
            change.text = text;
            change.possible = possible;
            change.region = region;
            change.calls++;
        });
        return view;
    }

    @Test
    public void phoneFieldStartsWithTheSimOrLocaleCountryPrefix() {
        // With the US locale and no SIM country set, the prefix is +1.
        Locale.setDefault(Locale.US);
        assertEquals("+1", phoneField(new PhoneChange()).getText().toString());

        // Once the SIM reports lv, its prefix +371 wins over the still-US locale.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("lv");
        assertEquals("+371", phoneField(new PhoneChange()).getText().toString().trim());
    }

    @Test
    public void phoneFieldAddsPlusAndReportsRegion100msAfterTheLastEdit() {
        PhoneChange change = new PhoneChange();
        PhoneEditText view = phoneField(change);
        // Lets any report left from building the field fire, then resets the count so only the
        // edits below are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        change.calls = 0;

        // Digits set without a plus come back with one in front.
        view.setText("44 20");
        assertTrue(view.getText().toString().startsWith("+44"));
        view.append("79460958");
        // The 100 ms wait restarts with each edit. Nothing has fired 99 ms after the append, and
        // one more millisecond gives exactly one report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(0, change.calls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, change.calls);
        assertEquals(view.getText().toString(), change.text);
        assertTrue(change.possible);
        assertEquals("GB", change.region);
        // getPhoneNumber gives the digits alone, without the plus or any spaces.
        assertEquals("442079460958", view.getPhoneNumber());
    }

    @Test
    public void phoneFieldShowsTheSimLineNumberWhenPermitted() {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+37120001234");
        // Without READ_PHONE_STATE, the SIM's line number must not fill the field.
        assertNotEquals("37120001234", new PhoneEditText(context, null).getPhoneNumber());
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is granted, a new field shows the line number, which comes back as
        // digits alone.
        assertEquals("37120001234", new PhoneEditText(context, null).getPhoneNumber());
    }
}
