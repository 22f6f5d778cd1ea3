package animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * The dialogs' animations: a short press on a control, and a view that grows out of, or shrinks
 * into, a point on the screen.
 */
public final class AnimationHelper {

    private static final long PRESS_MILLIS = 150;
    private static final long OPEN_CLOSE_MILLIS = 300;

    public interface ClickAnimationListener {
        void onStart();

        void onEnd();
    }

    public interface PressListener {
        void onAnimationDone();
    }

    private AnimationHelper() {
    }

    public static void animateClick(View view, long millis, final ClickAnimationListener listener) {
        scale(view, millis, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onEnd();
            }
        }, 1f, 0.85f, 1f);
    }

    public static void animatePress(View view, final PressListener listener) {
        scale(view, PRESS_MILLIS, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationDone();
            }
        }, 1f, 0.9f, 1f);
    }

    /** Grows the view from the origin, a point on the screen, to its own size. */
    public static void animateOpen(View view, int[] origin, Animator.AnimatorListener listener) {
        pivotAt(view, origin);
        scale(view, OPEN_CLOSE_MILLIS, listener, 0f, 1f);
    }

    /** Shrinks the view into the origin, a point on the screen. */
    public static void animateClose(View view, int[] origin, Animator.AnimatorListener listener) {
        pivotAt(view, origin);
        scale(view, OPEN_CLOSE_MILLIS, listener, 1f, 0f);
    }

    private static void pivotAt(View view, int[] origin) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        view.setPivotX(origin[0] - location[0]);
        view.setPivotY(origin[1] - location[1]);
    }

    private static void scale(View view, long millis, Animator.AnimatorListener listener, float... values) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, values),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, values));
        animator.setDuration(millis);
        animator.addListener(listener);
        animator.start();
    }
}
