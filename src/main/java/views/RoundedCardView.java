package views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

/**
 * A FrameLayout on a rounded background of one colour, its children clipped to the corners.
 */
public class RoundedCardView extends FrameLayout {

    private final GradientDrawable background = new GradientDrawable();

    public RoundedCardView(Context context) {
        super(context);
        setBackground(background);
        setClipToOutline(true);
    }

    public void setRadius(float radius) {
        background.setCornerRadius(radius);
    }

    public void setCardBackgroundColor(int color) {
        background.setColor(color);
    }
}
