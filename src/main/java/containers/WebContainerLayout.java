package containers;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The layout that holds a dialog's web view and the controls drawn over it.
 */
public class WebContainerLayout extends RelativeLayout {

    public WebContainerLayout(Context context) {
        super(context);
    }
}
