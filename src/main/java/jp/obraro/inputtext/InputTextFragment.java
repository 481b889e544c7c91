/*
 * A fragment with no view of its own that runs InputTextActivity for a result and reports that
 * result to an InputTextListener. show() builds the fragment with the starting text and the
 * listener, removes any earlier fragment under the same tag, and adds the new one. onCreate then
 * starts the activity, and onActivityResult turns the result into a success or cancel callback
 * before the fragment removes itself.
 */
package jp.obraro.inputtext;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

/**
 * 文字入力を行うフラグメントです。<br>
 * 文字入力を行い、結果をListenerで通知します。
 */
public class InputTextFragment extends Fragment {
    private final static String TAG = "InputTextFragment";
    private final static int REQUEST_CODE = 1;

    private InputTextListener mInputTextListener;
    private String mDefaultMessage;

    public static void show(Activity activity, String defaultMessage, InputTextListener inputTextListener) {
        // The fields are set directly on the instance rather than passed as arguments, so they
        // live on only while this retained instance does.
        InputTextFragment inputTextFragment = new InputTextFragment();
        inputTextFragment.mDefaultMessage = defaultMessage;
        inputTextFragment.mInputTextListener = inputTextListener;
        // Keeps the listener and text when the activity is recreated, e.g. on rotation.
        inputTextFragment.setRetainInstance(true);

        // At most one fragment is kept under TAG. An earlier one is removed in its own transaction
        // before the new one is added.
        Fragment findInputTextFragment = activity.getFragmentManager().findFragmentByTag(TAG);
        if (findInputTextFragment != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.remove(findInputTextFragment);
            ft.commit();
        }

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(inputTextFragment, TAG);
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The input activity starts as soon as the add transaction runs, and not again when the
        // fragment is restored from saved state.
        if (savedInstanceState != null) return;
        final Intent intent = new Intent(getActivity(), InputTextActivity.class);
        // If mDefaultMessage is null, the activity's getString falls back to an empty string.
        intent.putExtra("text", mDefaultMessage);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the state as saved, so that a restored fragment gets a non-null bundle.
        outState.putBoolean("started", true);
    }

    public void removeSelf() {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for any other request code gives no callback, but the fragment is still
        // removed.
        if (requestCode != REQUEST_CODE) {
            removeSelf();
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // A null data intent yields an empty string. An intent without the extra yields null
            // from getStringExtra.
            String text = (data != null) ? data.getStringExtra("text") : "";
            if (mInputTextListener != null) mInputTextListener.onInputTextSuccess(text);
        } else {
            if (mInputTextListener != null) mInputTextListener.onInputTextCancel();
        }
        removeSelf();
    }
}
