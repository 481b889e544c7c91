/*
 * Outcome of an ImagePickerFragment pick: saved file path, cancellation or failure.
 */
package jp.obraro.imageresizepicker;

public interface SelectImageListener {
    void onSuccess(String filePath);
    void onCancelled();
    void onFailed();
}
