/*
 * Runs an image pick as a headless fragment. show builds and adds a fragment that holds the title,
 * size box, output name and listener. onCreate launches the system document picker, and
 * onActivityResult routes the result. A chosen image goes to ResizeImageTask, and its success or
 * failure, like a cancel, reaches the SelectImageListener through the notify methods, which then
 * remove the fragment. A new show first removes any fragment already added under the same tag.
 */
package jp.obraro.imageresizepicker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;

public class ImagePickerFragment extends Fragment {

    /**
     * Used by show both to find an earlier instance and to add the new one.
     */
    private static final String TAG = "ImagePickerFragment";

    /**
     * Matched in onActivityResult; a result with any other code only removes the fragment.
     */
    private static final int REQUEST_CODE_SELECT_IMAGE = 1000;

    private String mTitle;
    /**
     * Box the saved image must fit in; passed on to ResizeImageTask.
     */
    private Size mMaxSize;
    private String mOutputFileName;
    private SelectImageListener mSelectImageListener;

    public static void show(
            Activity activity,
            String title,
            String saveFileName,
            int maxWidth, int maxHeight,
            SelectImageListener listener
    ) {
        ImagePickerFragment fragment = new ImagePickerFragment();
        fragment.mMaxSize = new Size(maxWidth, maxHeight);
        fragment.mTitle = title;
        fragment.mOutputFileName = saveFileName;
        fragment.mSelectImageListener = listener;
        // Keeps the listener, box and file name when the activity is recreated, e.g. on rotation.
        fragment.setRetainInstance(true);
        // An earlier picker fragment under this tag is removed, so the new one is the one found by
        // TAG afterwards.
        Fragment existingFragment = activity.getFragmentManager().findFragmentByTag(TAG);
        if (existingFragment != null) {
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.remove(existingFragment);
            transaction.commit();
        }
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        transaction.add(fragment, TAG);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored from saved state does not start a second picker.
        if (savedInstanceState == null) pickImage();
    }

    public void pickImage() {
        // CATEGORY_OPENABLE limits the choice to documents that can be opened as a stream, which
        // ResizeImageTask reads through the content resolver.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent = Intent.createChooser(intent, mTitle); // もしこのタイトルが要らなかったらそのまま startActivityForResult を使ってOK
        startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the state as saved, so that a restored fragment gets a non-null bundle.
        outState.putBoolean("started", true);
    }

    /**
     * Reaches the fragment manager through getActivity, so the fragment must still be attached.
     */
    public void removeSelf() {
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result meant for another request ends the fragment without telling the listener.
        if (requestCode != REQUEST_CODE_SELECT_IMAGE) {
            removeSelf();
            return;
        }

        // ファイル未選択は resultCode が 0
        if (resultCode == Activity.RESULT_CANCELED) {
            notifyCancelled();
            return;
        }

        // ファイルが選択された場合だけ、resultCode が RESULT_OK になり data が引数として渡される
        Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        // RESULT_OK without data or without a URI, or any result code other than OK and CANCELED,
        // counts as a failure.
        if (uri == null) {
            notifyFailed();
            return;
        }

        // ファイル取得
        if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
            // Resizing and saving run off the main thread; the task's callbacks come back on the
            // main thread and become the listener's success or failure.
            ResizeImageTask task = new ResizeImageTask(getActivity(), uri, new ResizeImageTask.OnResizeImageListener() {
                @Override
                public void onResizeImageSuccess(String filePath) {
                    notifySuccess(filePath);
                }

                @Override
                public void onResizeImageFailed() {
                    notifyFailed();
                }
            }, mOutputFileName, mMaxSize);
            task.execute();
        }
    }

    /**
     * With a listener set, each notify method calls it once and then removes the fragment, so the
     * pick ends after any outcome.
     */
    public void notifyCancelled() {
        if (mSelectImageListener == null) return;
        mSelectImageListener.onCancelled();
        removeSelf();
    }

    public void notifyFailed() {
        if (mSelectImageListener == null) return;
        mSelectImageListener.onFailed();
        removeSelf();
    }

    public void notifySuccess(String filePath) {
        if (mSelectImageListener == null) return;
        mSelectImageListener.onSuccess(filePath);
        removeSelf();
    }
}
