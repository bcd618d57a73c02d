/*
 * Callback told when a multi-select mode begins and when it ends.
 */
package by.mitavel.exmo.storage;

public interface SelectionListener {
    void onSelectionStarted();
    void onSelectionEnded();
}
