/*
 * Draws a circle filling the shorter side of its bounds and two crossing strokes over it, scaled
 * to the bounds each time it is drawn.
 */
package drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import utils.ViewUtils;

/**
 * A close mark: a white cross on a disc of the given colour.
 */
public class CloseButtonDrawable extends Drawable {

    /**
     * Fill of the disc, coloured by the constructor's colour argument.
     */
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CloseButtonDrawable(Context context, int color) {
        disc.setColor(color);
        cross.setColor(Color.WHITE);
        // A 3 dp stroke with round caps, so the cross keeps the same thickness whatever size the
        // drawable is given.
        cross.setStrokeWidth(ViewUtils.dpToPx(context, 3));
        cross.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Using the shorter side keeps the disc round in non-square bounds: in 100 x 60 bounds the
        // radius is 30 and each arm reaches 12 from the centre.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float arm = radius * 0.4f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.drawCircle(cx, cy, radius, disc);
        canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, cross);
        canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, cross);
    }

    /**
     * Applies the alpha to both paints so the disc and the cross fade together.
     */
    @Override
    public void setAlpha(int alpha) {
        disc.setAlpha(alpha);
        cross.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        disc.setColorFilter(colorFilter);
        cross.setColorFilter(colorFilter);
    }

    /**
     * Reported as translucent because the area outside the disc is left undrawn.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
