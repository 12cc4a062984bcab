/*
 * Stand-in for appcompat's AppCompatEditText, which needs appcompat's compiled resources: a plain
 * platform EditText with the constructor the SDK's views call.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AppCompatEditText extends EditText {

    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
