/*
 * Turns the whole view with a rotation animator, so the arc, drawn fixed at the top, appears to
 * circle the ring.
 */
package loading;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A spinner: a ring with a bright arc that turns while it runs.
 */
public class LoadingView extends View {

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Animates this view's own rotation property, so child-free drawing needs no per-frame work in
     * onDraw.
     */
    private final ObjectAnimator spin = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);

    public LoadingView(Context context) {
        super(context);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(Color.parseColor("#55ffffff"));
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(Color.parseColor("#36a7ec"));
        spin.setDuration(1000);
        // Linear, endless repeats of 1000 ms give a constant one turn per second until stop
        // cancels it.
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
    }

    /** The ring's width is a tenth of the spinner's size. */
    public void setCircleWidthRelativeToSize(int size) {
        // For a size of 80 the stroke is 8 px; before this is called the width is 0.
        ring.setStrokeWidth(size / 10f);
        arc.setStrokeWidth(size / 10f);
        invalidate();
    }

    public void start() {
        spin.start();
    }

    public void stop() {
        spin.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the stroke inside the view: an 80 px view with an 8
        // px stroke draws its oval from 4 to 76.
        float inset = ring.getStrokeWidth() / 2f;
        canvas.drawOval(inset, inset, getWidth() - inset, getHeight() - inset, ring);
        // Starts at -90 degrees, the top, and sweeps a quarter turn clockwise.
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90f, 90f, false, arc);
    }
}
