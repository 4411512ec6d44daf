package app.listener;

/**
 * Called once the splash has finished loading, to move on from it.
 */
public interface DismissListener {

    void onDismiss();
}
