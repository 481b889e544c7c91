/*
 * Callbacks for one text entry: a cancel with no text, or a success carrying the entered text.
 */
package jp.obraro.inputtext;

public interface InputTextListener {
    public void onInputTextCancel();
    public void onInputTextSuccess(String text);
}
