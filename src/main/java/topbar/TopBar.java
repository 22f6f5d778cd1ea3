/*
 * Lays out three children in a RelativeLayout: the close button pinned right, the optional buttons
 * view to its left, and the title filling the space from the left edge to whichever of those comes
 * first. Clicks on the close button go to the listener set after construction.
 */
package topbar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import drawables.CloseButtonDrawable;
import utils.ViewUtils;

/**
 * A player's title bar: the title, a close button at the right, and an optional view of extra
 * buttons that showButtons shows or hides.
 */
public class TopBar extends RelativeLayout {

    /**
     * Receives the clicked close button's view.
     */
    public interface TopBarListener {
        void onClose(View view);
    }

    private final TextView titleView;
    private final View buttons;
    private TopBarListener listener;

    public TopBar(Context context, boolean showCloseButton, String title, View buttons) {
        super(context);
        int padding = ViewUtils.dpToPx(context, 8);
        int buttonSize = ViewUtils.dpToPx(context, 36);
        setPadding(padding, padding, padding, padding);

        ImageView closeButton = new ImageView(context);
        // Generated ids let the LEFT_OF rules below refer to the close button and the buttons
        // view.
        closeButton.setId(ViewUtils.generateViewId());
        closeButton.setImageDrawable(new CloseButtonDrawable(context, Color.parseColor("#e0483e")));
        // The button is still added when hidden; only its visibility changes.
        closeButton.setVisibility(showCloseButton ? VISIBLE : GONE);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a click before one is set does nothing.
                if (listener != null) {
                    listener.onClose(v);
                }
            }
        });
        LayoutParams closeParams = new LayoutParams(buttonSize, buttonSize);
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        closeParams.addRule(CENTER_VERTICAL);
        addView(closeButton, closeParams);

        this.buttons = buttons;
        // The title ends at the buttons view when there is one, otherwise at the close button.
        int titleEnd = closeButton.getId();
        if (buttons != null) {
            // Replaces any id the caller gave the buttons view, since the title's rule must refer
            // to the id set here.
            buttons.setId(ViewUtils.generateViewId());
            titleEnd = buttons.getId();
            LayoutParams buttonsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, buttonSize);
            buttonsParams.addRule(LEFT_OF, closeButton.getId());
            addView(buttons, buttonsParams);
        }

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The title stays on one line and is cut with an ellipsis at its end when the space left
        // of the buttons is too narrow.
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setText(title);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, buttonSize);
        titleParams.addRule(ALIGN_PARENT_LEFT);
        titleParams.addRule(LEFT_OF, titleEnd);
        addView(titleView, titleParams);
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void setKidozTopBarListener(TopBarListener listener) {
        this.listener = listener;
    }

    public void setTopBarBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * Does nothing when the bar was built without a buttons view.
     */
    public void showButtons(boolean show) {
        if (buttons != null) {
            buttons.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
