/*
 * Tests ImagePickerFragment from a plain host activity, using the UnityHostExample helpers to show
 * the picker, capture the chooser intent, answer it, and wait for the background resize to call
 * back on the main looper. Every listener callback appends to mCalls, and pick() takes the oldest
 * entry, so each answer is checked in the order it was given. The tests cover the chooser's
 * contents, the size and format of the saved file, the cancel and failure paths, and recreation of
 * the host while the picker is open.
 */
package jp.obraro.imageresizepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Size;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.obraro.game.gradosil.UnityHostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerJobTest {
    /**
     * A 3000x2000 source, so fitting it into a 1024 box gives 1024 by 2000*1024/3000.
     */
    private static final File PHOTO = new File("src/test/resources/photo-3000x2000.png");
    private static final String TAG = "ImagePickerFragment";

    /**
     * Holds the saved path, "cancelled" or "failed" for each callback.
     */
    private final List<String> mCalls = new ArrayList<>();
    private ActivityController<Activity> mGameController;
    private Activity mGame;

    @Before
    public void startGame() {
        mGameController = UnityHostExample.startGame();
        mGame = mGameController.get();
    }

    /** Shows the picker and returns the chooser intent that it started. */
    private Intent show(int maxWidth, int maxHeight) {
        ImagePickerFragment.show(mGame, "Select an image", "out.png", maxWidth, maxHeight, new SelectImageListener() {
            @Override
            public void onSuccess(String filePath) {
                mCalls.add(filePath);
            }

            @Override
            public void onCancelled() {
                mCalls.add("cancelled");
            }

            @Override
            public void onFailed() {
                mCalls.add("failed");
            }
        });
        // nextStarted idles the main looper first, so the fragment's add transaction runs and the
        // chooser it starts for a result is recorded.
        return UnityHostExample.nextStarted(mGame);
    }

    private String pick(Intent chooser, File picked) {
        UnityHostExample.pick(mGame, chooser, picked);
        // The resize finishes off the main thread, so the test waits for a callback. It then idles
        // once more so the fragment's removal runs before the check that it is gone.
        UnityHostExample.idleUntil(() -> !mCalls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mGame.getFragmentManager().findFragmentByTag(TAG));
        return mCalls.remove(0);
    }

    private static BufferedImage readSaved(String path) throws Exception {
        assertTrue(path, path.endsWith("files/tmp/out.png"));
        // A PNG file starts with one non-ASCII byte and then "PNG", so this checks the real format
        // and not just the ".png" name.
        assertEquals("PNG", new String(Files.readAllBytes(Paths.get(path)), 1, 3, StandardCharsets.US_ASCII));
        return ImageIO.read(new File(path));
    }

    @Test
    public void pickedImageIsSavedAsPngThatFitsTheBox() throws Exception {
        Intent chooser = show(1024, 1024);
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Select an image", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("image/*", picker.getType());

        BufferedImage saved = readSaved(pick(chooser, PHOTO));
        assertEquals(1024, saved.getWidth());
        // 2000 * 1024 / 3000 = 682.67, and the saved height is 683, not the truncated 682.
        assertEquals(683, saved.getHeight());
        // Any dialog shown during the job must already be dismissed when the result arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sizingRules() throws Exception {
        // 3000x2000 is over 1200 px and sampled at 1/2; the 1500x1000 that fits the box is kept as it is.
        BufferedImage saved = readSaved(pick(show(4000, 4000), PHOTO));
        assertEquals(1500, saved.getWidth());
        assertEquals(1000, saved.getHeight());

        // Only calcBoxFitSize is called, so null arguments are enough. 800x600 already fits and is
        // not enlarged. 4000x3000 is limited by width: 1024 and 3000*1024/4000 = 768. 1000x3000 is
        // limited by height: 1000*1024/3000 = 341.33, which gives 341.
        ResizeImageTask task = new ResizeImageTask(mGame, null, null, null, null);
        assertEquals(new Size(800, 600), task.calcBoxFitSize(new Size(800, 600), new Size(1024, 1024)));
        assertEquals(new Size(1024, 768), task.calcBoxFitSize(new Size(4000, 3000), new Size(1024, 1024)));
        assertEquals(new Size(341, 1024), task.calcBoxFitSize(new Size(1000, 3000), new Size(1024, 1024)));
    }

    @Test
    public void cancelledAndFailedPicks() {
        // A null file answers RESULT_CANCELED. pom.xml cannot be decoded as an image, because
        // startGame turned off invalid image data, so it fails.
        assertEquals("cancelled", pick(show(1024, 1024), null));
        assertEquals("failed", pick(show(1024, 1024), new File("pom.xml")));

        Intent data = new Intent().setData(Uri.fromFile(PHOTO.getAbsoluteFile()));
        show(1024, 1024);
        Fragment fragment = mGame.getFragmentManager().findFragmentByTag(TAG);
        // The first two results have request code 1000 and count as failures: OK with no data, and
        // a code other than OK. The third, with request code 1, is ignored, so only two entries
        // are added.
        fragment.onActivityResult(1000, Activity.RESULT_OK, null);
        fragment.onActivityResult(1000, Activity.RESULT_FIRST_USER, data);
        fragment.onActivityResult(1, Activity.RESULT_OK, data);
        assertEquals(List.of("failed", "failed"), mCalls);
    }

    @Test
    public void gameRecreatedWhilePickerIsOpen() throws Exception {
        // On rotation the fragment keeps its listener, box and file name and starts no second picker.
        Intent chooser = show(1024, 1024);
        // After recreation, answering the old chooser still reaches the listener and still resizes
        // into the same box. The null from nextStarted shows that no second picker was started.
        mGameController.recreate();
        mGame = mGameController.get();
        assertNull(UnityHostExample.nextStarted(mGame));
        assertEquals(1024, readSaved(pick(chooser, PHOTO)).getWidth());

        // Restored from saved state, as after the process was ended, it starts no second picker.
        show(1024, 1024);
        Bundle saved = new Bundle();
        // Saving state, destroying the host, and building a new activity from that bundle acts as
        // if the process had ended.
        mGameController.pause().saveInstanceState(saved).stop().destroy();
        Activity restored = Robolectric.buildActivity(Activity.class).setup(saved).get();
        assertNull(UnityHostExample.nextStarted(restored));
    }
}
