package core;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import utils.Logger;

/**
 * Base of the SDK's dialogs. It shows and closes the window, and calls its hooks when the window's
 * visibility, its focus or the orientation changes.
 */
public class BaseDialog extends Dialog {

    /** The context that the dialog was made with, and the dialog's own themed context. */
    protected Context context;
    protected Context dialogContext;

    private View stateView;
    private int orientation;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.dialogContext = getContext();
        this.orientation = context.getResources().getConfiguration().orientation;
    }

    public BaseDialog(Context context, int themeResId, boolean touchOutside) {
        this(context, themeResId);
        setCanceledOnTouchOutside(touchOutside);
    }

    /** Shows the window, with a view that reports the window's changes to the hooks below. */
    public void showWindow() {
        super.show();
        if (stateView == null) {
            stateView = new View(getContext()) {
                @Override
                protected void onWindowVisibilityChanged(int visibility) {
                    super.onWindowVisibilityChanged(visibility);
                    BaseDialog.this.onVisibilityChanged(visibility);
                }

                @Override
                protected void onConfigurationChanged(Configuration newConfig) {
                    super.onConfigurationChanged(newConfig);
                    boolean changed = newConfig.orientation != orientation;
                    orientation = newConfig.orientation;
                    onOrientationChanged(changed);
                }
            };
            addContentView(stateView, new ViewGroup.LayoutParams(0, 0));
        }
    }

    public void open() {
        showWindow();
    }

    public void close() {
        closeDialog();
    }

    public void closeDialog() {
        dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        onFocusChanged(hasFocus);
    }

    /** Called on every configuration change; the argument tells whether the orientation changed. */
    protected void onOrientationChanged(boolean isOrientationChanged) {
        Logger.d("BaseDialog", "orientation changed: " + isOrientationChanged);
    }

    protected void onVisibilityChanged(int visibility) {
        Logger.d("BaseDialog", "visibility: " + visibility);
    }

    protected void onFocusChanged(boolean hasWindowFocus) {
        Logger.d("BaseDialog", "focus: " + hasWindowFocus);
    }
}
