/*
 * A custom View that keeps max and progress as plain fields, and each setter calls invalidate.
 * onDraw recomputes the ring's geometry from the current width and height on every pass, so the
 * ring follows size changes with no onMeasure or onSizeChanged override.
 */
package com.zentetor.honglinapp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress ring: a grey track and, from the top clockwise, a gradient arc for
 * progress / max (full at or above max).
 */
public class GradientRoundProgress extends View {
    private Paint paint;
    private RectF rectF = new RectF();
    /**
     * A max of 0 or less draws only the grey track.
     */
    private int max = 100;
    private int progress = 0;

    public GradientRoundProgress(Context context) {
        this(context, null);
    }

    public GradientRoundProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientRoundProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float ringWidth = UniversalMethod.dp2px(getContext(), 4);
        // The stroke is centred on the path, so half its width comes off the radius to keep the
        // ring inside the view. E.g. a 200 x 160 px view with a 12 px ring gives radius 80 - 6 =
        // 74.
        float radius = Math.min(getWidth(), getHeight()) / 2f - ringWidth / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        rectF.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(ringWidth);

        // The paint is shared across draws, so the gradient left by the previous pass must be
        // cleared before the grey track is drawn.
        paint.setShader(null);
        paint.setColor(Color.parseColor("#EEEEEE"));
        canvas.drawCircle(cx, cy, radius, paint);

        if (max <= 0 || progress <= 0) {
            return;
        }
        // Progress is capped at max, e.g. 30 of 120 sweeps 90 degrees and 150 of 120 sweeps the
        // full 360.
        float sweep = 360f * Math.min(progress, max) / max;
        // The colour list starts and ends on the same orange, so the gradient has no visible seam
        // where it wraps.
        SweepGradient gradient = new SweepGradient(cx, cy,
                new int[]{Color.parseColor("#FF4C00"), Color.parseColor("#FA9636"), Color.parseColor("#FF4C00")}, null);
        paint.setShader(gradient);
        // save and restore undo the rotation, so nothing drawn on the canvas afterwards is turned.
        canvas.save();
        // The gradient starts at 3 o'clock; turn the canvas so both it and the arc start at the top.
        canvas.rotate(-90, cx, cy);
        canvas.drawArc(rectF, 0, sweep, false, paint);
        canvas.restore();
    }
}
