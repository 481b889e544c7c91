package jp.obraro.game.gradosil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import jp.obraro.imageresizepicker.ImagePickerFragment;
import jp.obraro.imageresizepicker.SelectImageListener;
import jp.obraro.inputtext.InputTextActivity;
import jp.obraro.inputtext.InputTextFragment;
import jp.obraro.inputtext.InputTextListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Stand-in for Unity, the host that loads these plug-ins and is not rebuilt here. A plain Activity
 * plays the game's activity and the listeners print each callback. No person or document picker
 * is here, so system properties play them:
 * -Dtext=T [-Dtyped=U] for the text job, -Dimage=P [-Dsave=S -DmaxWidth=W -DmaxHeight=H] for
 * the image job.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private boolean mAnswered;

    @Test
    public void run() {
        Activity game = startGame().get();
        if (System.getProperty("text") != null) runText(game);
        if (System.getProperty("image") != null) runImage(game);
    }

    private void runText(Activity game) {
        InputTextFragment.show(game, System.getProperty("text"), new InputTextListener() {
            @Override
            public void onInputTextCancel() {
                System.out.println("onInputTextCancel");
            }

            @Override
            public void onInputTextSuccess(String text) {
                System.out.println("onInputTextSuccess: " + text);
            }
        });
        Intent started = nextStarted(game);
        InputTextActivity input = Robolectric.buildActivity(InputTextActivity.class, started).setup().get();
        EditText field = input.findViewById(R.id.editText);
        System.out.println("InputTextActivity shows: " + field.getText());
        String typed = System.getProperty("typed");
        if (typed != null) {
            field.setText(typed);
            pressKeyboardAction(field);
        } else {
            field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        shadowOf(game).receiveResult(started, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }

    private void runImage(Activity game) {
        String image = System.getProperty("image");
        ImagePickerFragment.show(game, "Select an image", System.getProperty("save", "image.png"),
                Integer.getInteger("maxWidth", 1024), Integer.getInteger("maxHeight", 1024), new SelectImageListener() {
            @Override
            public void onSuccess(String filePath) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                System.out.println("onSuccess: " + filePath + " " + options.outWidth + "x" + options.outHeight);
                mAnswered = true;
            }

            @Override
            public void onCancelled() {
                System.out.println("onCancelled");
                mAnswered = true;
            }

            @Override
            public void onFailed() {
                System.out.println("onFailed");
                mAnswered = true;
            }
        });
        pick(game, nextStarted(game), image.isEmpty() ? null : new File(image));
        idleUntil(() -> mAnswered);
    }

    /** Presses the action key that the field asks the keyboard for, as the keyboard does. */
    public static void pressKeyboardAction(EditText field) {
        EditorInfo editorInfo = new EditorInfo();
        field.onCreateInputConnection(editorInfo).performEditorAction(editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION);
    }

    /**
     * Starts the game's activity. Robolectric's legacy graphics decode any data as an image unless
     * told otherwise; on a device, data that is no image decodes to null.
     */
    public static ActivityController<Activity> startGame() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /** Runs the pending fragment transactions and returns the intent that they started, or null. */
    public static Intent nextStarted(Activity game) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** Answers the document picker that ImagePickerFragment started: the file, or a cancel. */
    public static void pick(Activity game, Intent chooser, File picked) {
        if (picked == null) {
            shadowOf(game).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(game).receiveResult(chooser, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picked.getAbsoluteFile())));
        }
    }

    /** ResizeImageTask works on a background thread and reports on the main Looper. */
    public static void idleUntil(BooleanSupplier done) {
        long limit = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < limit) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
    }
}
