/*
 * Activity for entering text, with an edit field filled from the "text" extra of its starting
 * intent. The keyboard's done action finishes with RESULT_OK and the edited text under the same
 * "text" key. Back, whether seen before the input method or by the activity itself, finishes with
 * RESULT_CANCELED and no data.
 */
package jp.obraro.inputtext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * 文字入力のアクティビティを管理します。<br>
 * このクラスを直接使用する事はありません。
 */
public class InputTextActivity extends Activity {
    private final static String TAG = "InputTextActivity";
    private CustomEditText mEditText;
    private View mFocusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing intent or missing extras leave the field empty instead of null.
        String initialText = (intent != null && intent.getExtras() != null) ? intent.getExtras().getString("text", "") : "";

        setContentView(R.layout.activity_input_text);

        mFocusView = findViewById(R.id.focusView);
        // Focus given to the helper view is passed on to the edit field. mEditText is assigned
        // further down in onCreate, and this listener only reads it when it is called.
        mFocusView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) mEditText.requestFocus();
            }
        });

        mEditText = findViewById(R.id.editText);
        mEditText.setText(initialText);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action ends input. Other actions return false so the widget
                // handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setResultOKAndFinish();
                    return true;
                } else {
                    return false;
                }
            }
        });
        mEditText.setOnKeyPreImeListener(new CustomEditText.OnKeyPreImeListener() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Back on key-up cancels the entry while the keyboard holds the event. Key-down
                // and other keys fall through to normal handling.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    setResultCancelAndFinish();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back that reaches the activity also cancels, so both paths give the caller the same
        // canceled result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResultCancelAndFinish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    void setResultCancelAndFinish() {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    void setResultOKAndFinish() {
        Intent intent = new Intent();
        // The caller reads the result from this "text" extra.
        intent.putExtra("text", mEditText.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
