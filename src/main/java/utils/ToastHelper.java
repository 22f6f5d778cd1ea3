package utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the SDK's toasts; a new one replaces the one still showing.
 */
public class ToastHelper {

    private static ToastHelper instance;

    private Context context;
    private Toast toast;

    /** The one helper, showing its toasts in the given context's application. */
    public static synchronized ToastHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ToastHelper();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void show(String text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, duration);
        toast.show();
    }
}
