/*
 * Decodes an image from a content URI in the background, shrinks it to fit a given box and writes
 * it as a PNG under the app's files directory, with a non-cancelable spinner dialog shown
 * meanwhile. onPreExecute shows the dialog. doInBackground runs getBitmapFromUriWithResize and
 * saveBitmap and turns any exception or OutOfMemoryError into a null result. onPostExecute closes
 * the dialog and reports the path or the failure to the listener. Shrinking takes two steps: a
 * coarse sample size while decoding, then an exact scale if the sampled bitmap is still larger
 * than the box.
 */
package jp.obraro.imageresizepicker;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ResizeImageTask extends AsyncTask<String, Integer, File> {

    private static final String TAG = "ResizeImageTask";

    private Context mContext;
    private ProgressDialog mProgressDialog;
    private Uri mUri;
    private Size mImageMaxSize;
    private OnResizeImageListener mOnResizeImageListener = null;
    private String mOutputFileName;

    public ResizeImageTask(Context context, Uri uri, OnResizeImageListener listener, String saveFileName, Size maxSize) {
        mContext = context;
        mUri = uri;
        mOnResizeImageListener = listener;
        mImageMaxSize = maxSize;
        mOutputFileName = saveFileName;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getString(R.string.during_resize_and_save));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // If showing the dialog throws, the error is printed and the task still runs;
        // onPostExecute dismisses whatever dialog was created.
        try {
            mProgressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected File doInBackground(String... uri) {
        File savedFile;
        try {
            // Any failure here, including a null bitmap from data that cannot be decoded, ends as
            // a null file, which onPostExecute reports as a failure.
            Bitmap bitmap = getBitmapFromUriWithResize(mUri, mImageMaxSize.getWidth(), mImageMaxSize.getHeight());
            savedFile = saveBitmap(bitmap);
            // Freed as soon as the PNG is written, since only the saved file is passed on.
            bitmap.recycle();
            Log.d(TAG, String.format(Locale.ENGLISH, "saved: size=%dx%d, path=%s", bitmap.getWidth(), bitmap.getHeight(), savedFile.getPath()));
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
            savedFile = null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError: " + e.getMessage());
            savedFile = null;
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage());
            savedFile = null;
        }

        return savedFile;
    }

    @Override
    protected void onPostExecute(File savedFile) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // A file missing after saving is treated the same as a failed save.
        if (savedFile == null || !savedFile.exists()) {
            mOnResizeImageListener.onResizeImageFailed();
            return;
        }

        // Runs on the main thread, after the dialog is gone.
        mOnResizeImageListener.onResizeImageSuccess(savedFile.getPath());
    }

    private Bitmap getBitmapFromUriWithResize(Uri uri, int maxWidth, int maxHeight) throws IOException {
        // First pass: with inJustDecodeBounds only the width and height are read into options, and
        // no pixels are decoded.
        InputStream is = mContext.getContentResolver().openInputStream(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        Log.i(TAG, "Original Image Size: " + options.outWidth + " x " + options.outHeight);
        is.close();

        int sampleSize = calculateInSampleSize(options);
        is = mContext.getContentResolver().openInputStream(uri);
        options = new BitmapFactory.Options();
        // The decoder rounds inSampleSize down to a power of two and shrinks each side by that
        // factor, e.g. 2 turns 5000x3000 into 2500x1500.
        options.inSampleSize = sampleSize;
        // A null result for data that is not a decodable image makes the log line below throw, and
        // doInBackground turns that into a failure.
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } finally {
            is.close();
        }
        Log.i(TAG, "Sample Size: 1/" + options.inSampleSize + ", size=" + bitmap.getWidth() + "x" + bitmap.getHeight());

        // サンプルリングしてもまだ大きい場合だけ、自前でリサイズする
        if (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight) {
            Log.i(TAG, "no need to resize: size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
            return bitmap;
        }

        Size originalSize = new Size(bitmap.getWidth(), bitmap.getHeight());
        Bitmap resizedBitmap = resizeToFit(bitmap, originalSize, new Size(maxWidth, maxHeight));
        // The sampled bitmap is freed because only the scaled copy is returned.
        bitmap.recycle();
        Log.i(TAG, String.format(Locale.ENGLISH, "resized: %dx%d -> %dx%d",originalSize.getWidth(), originalSize.getHeight(), resizedBitmap.getWidth(), resizedBitmap.getHeight()));
        return resizedBitmap;
    }

    /**
     * Scales with filtering to the size from calcBoxFitSize, so the aspect ratio is kept.
     */
    public Bitmap resizeToFit(Bitmap src, Size srcSize, Size box) {
        Size fitSize = calcBoxFitSize(srcSize, box);
        return Bitmap.createScaledBitmap(src, fitSize.getWidth(), fitSize.getHeight(), true);
    }

    public Size calcBoxFitSize(Size src, Size box) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int boxWidth = box.getWidth();
        int boxHeight = box.getHeight();

        // Images already inside the box keep their size, so this method never enlarges.
        if (srcWidth <= boxWidth && srcHeight <= boxHeight) {
            return new Size(srcWidth, srcHeight);
        }

        // One ratio for both sides keeps the aspect ratio, and taking the smaller makes the
        // tighter side fill the box. E.g. 4000x3000 into 1024x1024: ratio = min(0.256, 0.341) =
        // 0.256, giving 1024x768. Adding 0.5 rounds to nearest, and the min with the box side
        // keeps a rounded-up value from passing the box.
        double ratio = Math.min((double) boxWidth / srcWidth, (double) boxHeight / srcHeight);
        int fitWidth = Math.min((int) (srcWidth * ratio + 0.5), boxWidth);
        int fitHeight = Math.min((int) (srcHeight * ratio + 0.5), boxHeight);
        return new Size(fitWidth, fitHeight);
    }

    private int calculateInSampleSize(BitmapFactory.Options options) {
        // Sampling aims at about 1200 pixels a side, independent of maxWidth and maxHeight; e.g.
        // 5000x3000 gives floored ratios 4 and 2, so 2.
        if (options.outWidth <= 1200 && options.outHeight <= 1200) return 1;

        float ratioW = options.outWidth / 1200f;
        float ratioH = options.outHeight / 1200f;
        // float なので省略しない
        int inSampleSize = (int)Math.min(Math.floor(ratioW), Math.floor(ratioH));
        // Odd values go up by one, e.g. 3600x3600 gives 3 and then 4. If only one side is over
        // 1200, the other floors to 0, e.g. 1300x1000 gives 0, which the decoder treats as 1.
        return inSampleSize % 2 != 0 ? inSampleSize + 1 : inSampleSize;
    }

    File getSaveDirectory() {
        // Saved images go to a tmp folder inside the app's private files directory.
        return new File(mContext.getFilesDir(), "tmp");
    }

    private File saveBitmap(Bitmap bitmap) throws IOException {
        File tmpDir = getSaveDirectory();
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        // Saving again under the same output name overwrites the earlier file.
        File file = new File(tmpDir.getPath(), mOutputFileName);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality 100 has no effect; a false return becomes an
            // IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                throw new IOException("failed to write " + file.getPath());
            }
            fileOutputStream.flush();
            fileOutputStream.close();
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return file;
    }

    /**
     * onPostExecute calls one of the two, on the main thread, with the saved path on success.
     */
    public interface OnResizeImageListener {
        void onResizeImageSuccess(String filePath);
        void onResizeImageFailed();
    }
}
