/*
 * Single-method callback that receives the position of a chosen item.
 */
package app.listener;

public interface PositionListener {

    void onSelected(int itemPosition);
}
