/*
 * Callback through which a popup reports the value the user picked.
 */
package br.com.galvidor.reader.view.popup;

public interface PopupSelectionListener<T> {
    void notifySelected(T selectedValue);
}
