/*
 * A numeric input field for a fixed-length verification code, padded with placeholder glyphs up to
 * the configured length. Every edit passes through afterTextChanged. That method strips non-digits
 * and rebuilds the padded text while this watcher is detached, so it does not recurse. It then
 * notifies the listener once every position holds a digit. Backspace is intercepted so that it
 * drops the last real digit instead of editing the padded text.
 */
package com.renvibex.sdk.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.renvibex.sdk.util.StringUtils;

public class CodeEditText extends AppCompatEditText implements TextWatcher {

    public static final int DEFAULT_LENGTH = 4;
    public interface Listener {
        void onCodeEntered(String code);
    }

    Listener listener;
    int length;

    public CodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void initialize() {

        setInputType(InputType.TYPE_CLASS_NUMBER);
        setCursorVisible(false);

        if (Build.VERSION.SDK_INT >= 21) {
            setLetterSpacing(0.4f);
        }

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        addTextChangedListener(this);

        setLength(DEFAULT_LENGTH);

        setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Backspace removes the last entered digit, once a press: on key down only
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    String code = getCode();
                    if (event.getAction() == KeyEvent.ACTION_DOWN && !code.isEmpty()) {
                        setText(code.substring(0, code.length() - 1));
                    }
                    // The key is consumed even when the code is empty, so the default delete
                    // handling never runs on the padded text.
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Changing the length clears the field, and that setText passes through afterTextChanged,
     * which redraws an all-placeholder code of the new length.
     */
    public void setLength(int length) {
        this.length = length;
        reset();
    }

    /**
     * Writes the text as given with this watcher detached, so no padding is applied and the
     * listener is not called.
     */
    public void setCodeWithoutListener(String code) {
        removeTextChangedListener(this);
        setText(code);
        addTextChangedListener(this);
    }

    public void reset() {
        setText("");
    }

    public void shake() {
        ObjectAnimator
                .ofFloat(this, "translationX", 0f, 25f, -25f, 25f, -25f,15f, -15f, 6f, -6f, 0)
                .setDuration(1000)
                .start();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Detaching first keeps the setText below from re-entering this method.
        removeTextChangedListener(this);

        StringBuilder result = new StringBuilder();

        String code = StringUtils.removeNonDigits(editable.toString());

        for (int i = 0; i < length; i++) {

            // Positions past the entered digits get a minus-sign glyph. For example, length 4 and
            // digits "12" produce "12" followed by two placeholders; digits beyond length are
            // dropped.
            String c = (i < code.length()) ? (code.charAt(i) + "") : "\u2212";
            result.append(c);
        }
        setText(result.toString());
        setSelection(getText().length());
        addTextChangedListener(this);

        // getCode strips the placeholders, so this equals length only when every slot holds a
        // digit.
        if(getCode().length() == length) {
            if (listener != null) {
                listener.onCodeEntered(getCode());
            }
        }
    }

    /**
     * Returns only the digits, so an untouched field yields an empty string rather than the
     * placeholders.
     */
    public String getCode() {
        return StringUtils.removeNonDigits(getText().toString());
    }
}
