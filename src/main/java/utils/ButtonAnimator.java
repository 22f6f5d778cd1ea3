/*
 * Gives a view a short press effect and passes the animator's events to the caller's listener.
 */
package utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public final class ButtonAnimator {

    private ButtonAnimator() {
    }

    /** Shrinks the view a little and back, then tells the listener. */
    public static void animateClick(View view, Animator.AnimatorListener listener) {
        // Both axes go from 1 to 0.85 and back within one 150 ms run.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.85f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.85f, 1f));
        animator.setDuration(150);
        // Added before start, so the listener also receives the start event; onAnimationEnd fires
        // once the view is back at full size.
        animator.addListener(listener);
        animator.start();
    }
}
