/*
 * Animator listener whose start and end callbacks do nothing; its constructor takes a
 * NetworkChecker but does not keep it.
 */
package app.data;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class EmptyAnimatorListener extends AnimatorListenerAdapter {
    public EmptyAnimatorListener(NetworkChecker networkChecker) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }
}
