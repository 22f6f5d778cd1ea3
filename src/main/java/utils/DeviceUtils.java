package utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Measures the display; ScreenUtils and ViewUtils read their sizes from here.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** The display's width and height in pixels, in the current orientation. */
    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
