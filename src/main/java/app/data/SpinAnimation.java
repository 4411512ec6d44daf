/*
 * Holds a rotation still while paused. Each paused frame pins the start time to the current time
 * minus the elapsed time taken when the pause began, so the drawn angle stays fixed and resumes
 * from that angle once paused is cleared.
 */
package app.data;

import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

/**
 * The artwork spin. While paused, each frame moves the start time forward, so the rotation stays
 * where it stopped and carries on from there when paused is cleared. BaseActivity resets
 * elapsedTime to 0 when it pauses, so the angle is taken again on the next frame.
 */
public class SpinAnimation extends RotateAnimation {

    public boolean paused = false;
    public long elapsedTime = 0;

    public SpinAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // An elapsedTime of 0 means the offset has not yet been taken for this pause, so the first
        // paused frame records it.
        if (paused && elapsedTime == 0) {
            elapsedTime = currentTime - getStartTime();
        }
        if (paused) {
            setStartTime(currentTime - elapsedTime);
        }
        return super.getTransformation(currentTime, outTransformation);
    }
}
