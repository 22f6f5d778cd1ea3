package utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

public final class ViewUtils {

    private ViewUtils() {
    }

    public interface LayoutReadyListener {
        void onReady();
    }

    /** A Handler on the given looper; the players post their page scripts and closes on it. */
    public static class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }
    }

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Point getScreenSize(Context context) {
        return DeviceUtils.getDisplaySize(context);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    /** Calls the listener once the view has a laid-out size: now, or after its next layout. */
    public static void onLayoutReady(final View view, final LayoutReadyListener listener) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            listener.onReady();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                listener.onReady();
            }
        });
    }
}
