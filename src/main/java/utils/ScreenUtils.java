package utils;

import android.content.Context;
import android.graphics.Point;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** The display's width when isWidth is true, else its height, in pixels. */
    public static int getScreenSize(Context context, boolean isWidth) {
        Point size = DeviceUtils.getDisplaySize(context);
        return isWidth ? size.x : size.y;
    }

    /** A tablet's shorter side is at least 600 dp. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
