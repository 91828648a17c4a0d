/*
 * Draws a horizontal progress line across the vertical middle of the view, from the left edge to a
 * percentage of the width set through setProgress. The constructor reads the stroke width, the
 * colors and a gradient switch from XML attributes. onDraw then strokes the line either in one
 * solid color or with a left-to-right gradient.
 */
package com.zentetor.honglinapp.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.zentetor.honglinapp.R;

/**
 * 进度条
 */

public class LineProgressView extends View {

    private Paint paint;
    private Context mContext;

    private float lineWidth;
    private int lineColor;
    private int maxValue;
    private int startColor;
    private int endColor;
    private boolean isGradient;

    public LineProgressView(Context context) {
        this(context, null);
    }

    public LineProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        paint = new Paint();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineProgressView);
        lineWidth = typedArray.getDimension(R.styleable.LineProgressView_progressWidth, 2);
        lineColor = typedArray.getColor(R.styleable.LineProgressView_progressColor, Color.parseColor("#FB2F08"));
        maxValue = typedArray.getInteger(R.styleable.LineProgressView_maxProgress, 10000);
        startColor = typedArray.getColor(R.styleable.LineProgressView_startColor, Color.parseColor("#FF4C00"));
        endColor = typedArray.getColor(R.styleable.LineProgressView_endColor, Color.parseColor("#FA9636"));
        isGradient = typedArray.getBoolean(R.styleable.LineProgressView_isGradient, false);

        typedArray.recycle();
    }

    /**
     * Percent of the width to fill; it starts at 0 and is not clamped, so values above 100 run
     * past the right edge.
     */
    private int myPercent;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        paint.setStrokeWidth(lineWidth);
        if (isGradient) {
            // The gradient always spans the full width, so a partial bar shows only the start of
            // the color range; at 50% it ends midway between startColor and endColor.
            LinearGradient gradient = new LinearGradient(0, height / 2, width, height / 2, startColor, endColor,
                    Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        } else {
            paint.setColor(lineColor);
        }

        // Example: a width of 300 and a percent of 40 give a line from 0 to 120.
        canvas.drawLine(0, height / 2, myPercent * width / 100, height / 2, paint);
    }

    public void setProgress(int percent) {
        this.myPercent = percent;
        // postInvalidate lets the progress be set from any thread.
        postInvalidate();
    }

}
