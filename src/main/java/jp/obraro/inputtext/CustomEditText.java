/*
 * An EditText that lets one outside listener see key events before the input method does; with no
 * listener set, it keeps the standard EditText handling.
 */
package jp.obraro.inputtext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public interface OnKeyPreImeListener {
        public boolean onKeyPreIme(int keyCode, KeyEvent event);
    };

    private OnKeyPreImeListener mOnKeyPreImeListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
        mOnKeyPreImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only one listener is kept, so setting another replaces it. Setting null restores the
        // default. The listener's return value decides whether the event is consumed.
        if (mOnKeyPreImeListener != null) {
            return mOnKeyPreImeListener.onKeyPreIme(keyCode, event);
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
