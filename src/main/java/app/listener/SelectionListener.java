/*
 * Callback that reports a selected item position, or that the selection was cleared.
 */
package app.listener;

public interface SelectionListener {

    void onSelected(int itemPosition);

    void onCleared();
}
