/*
 * Tests InputTextFragment and InputTextActivity together. Before each test, the fragment is shown
 * from a plain host activity with "hello". The started intent must resolve to InputTextActivity,
 * which is then built from it. returnResult copies the input activity's result code and intent to
 * the host, which hands them to the fragment and so to the listener logged in mCalls.
 */
package jp.obraro.inputtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;

import jp.obraro.game.gradosil.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InputTextJobTest {
    /**
     * Holds "cancel", or "success:" followed by the text, for each callback in order.
     */
    private final List<String> mCalls = new ArrayList<>();
    private ActivityController<Activity> mGameController;
    private Activity mGame;
    private Intent mStarted;
    private InputTextActivity mInput;
    private CustomEditText mField;

    @Before
    public void showFromGame() {
        mGameController = UnityHostExample.startGame();
        mGame = mGameController.get();
        InputTextFragment.show(mGame, "hello", new InputTextListener() {
            @Override
            public void onInputTextCancel() {
                mCalls.add("cancel");
            }

            @Override
            public void onInputTextSuccess(String text) {
                mCalls.add("success:" + text);
            }
        });
        mStarted = UnityHostExample.nextStarted(mGame);
        // Checks through the package manager that the intent resolves to InputTextActivity, not
        // only that it names it.
        assertEquals(InputTextActivity.class.getName(), mGame.getPackageManager().resolveActivity(mStarted, 0).activityInfo.name);
        mInput = Robolectric.buildActivity(InputTextActivity.class, mStarted).setup().get();
        mField = mInput.findViewById(R.id.editText);
    }

    private void returnResult() {
        // The two activities are built on their own, so the finished activity's result is carried
        // back to the host by hand.
        shadowOf(mGame).receiveResult(mStarted, shadowOf(mInput).getResultCode(), shadowOf(mInput).getResultIntent());
    }

    @Test
    public void doneReturnsTheEditedText() {
        assertEquals("hello", mField.getText().toString());
        // Even after the focus view asks for focus, the field keeps it.
        mInput.findViewById(R.id.focusView).requestFocus();
        assertTrue(mField.hasFocus());

        mField.setText("hello world");
        // An action other than the one the field requests does not finish. pressKeyboardAction
        // sends the action from the field's imeOptions, which does.
        mField.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertFalse(mInput.isFinishing());
        UnityHostExample.pressKeyboardAction(mField);
        assertTrue(mInput.isFinishing());
        returnResult();
        assertEquals(List.of("success:hello world"), mCalls);
    }

    @Test
    public void backCancelsWithAndWithoutTheKeyboard() {
        // Back is acted on only when the key is released. The down event alone leaves the activity
        // open.
        mField.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(mInput.isFinishing());
        mField.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(mInput.isFinishing());
        returnResult();
        assertEquals(List.of("cancel"), mCalls);

        // Built with no intent, so the field starts empty.
        InputTextActivity noKeyboard = Robolectric.buildActivity(InputTextActivity.class).setup().get();
        assertEquals("", noKeyboard.<CustomEditText>findViewById(R.id.editText).getText().toString());
        // Without a keyboard, back reaches the activity's onKeyDown and still cancels with
        // RESULT_CANCELED.
        noKeyboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(noKeyboard.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noKeyboard).getResultCode());
    }

    @Test
    public void resultsWithoutTextOrForAnotherRequest() {
        Fragment fragment = mGame.getFragmentManager().findFragmentByTag("InputTextFragment");
        // Results for request code 1: OK with null data gives "success:", and OK with no "text"
        // extra gives "success:null". Any other result code cancels. Request code 2 is ignored.
        fragment.onActivityResult(1, Activity.RESULT_OK, null);
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent());
        fragment.onActivityResult(1, Activity.RESULT_FIRST_USER, new Intent().putExtra("text", "x"));
        fragment.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("text", "x"));
        assertEquals(List.of("success:", "success:null", "cancel"), mCalls);
        // The fragment removes itself after a result, which takes effect once the looper runs the
        // transaction.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mGame.getFragmentManager().findFragmentByTag("InputTextFragment"));
    }

    @Test
    public void gameRecreatedWhileInputIsOpen() {
        // On rotation the fragment keeps its listener and starts no second input.
        mGameController.recreate();
        mGame = mGameController.get();
        assertNull(UnityHostExample.nextStarted(mGame));
        // mField belongs to the input activity, which survives the host's recreation, so its
        // action still returns "hello" to the kept listener.
        UnityHostExample.pressKeyboardAction(mField);
        returnResult();
        assertEquals(List.of("success:hello"), mCalls);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mGame.getFragmentManager().findFragmentByTag("InputTextFragment"));

        // Restored from saved state, as after the process was ended, it starts no second input.
        InputTextFragment.show(mGame, "again", null);
        UnityHostExample.nextStarted(mGame);
        Bundle saved = new Bundle();
        // Saving state and destroying the host before restoring from the bundle acts as if the
        // process had ended.
        mGameController.pause().saveInstanceState(saved).stop().destroy();
        Activity restored = Robolectric.buildActivity(Activity.class).setup(saved).get();
        assertNull(UnityHostExample.nextStarted(restored));
    }
}
