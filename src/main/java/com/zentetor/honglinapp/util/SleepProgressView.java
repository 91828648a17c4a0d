/*
 * Draws a single horizontal bar filling the view, split into consecutive colored segments, one per
 * SleepModel, each as wide as its share of the total sleepTime. setSleepData stores the list and
 * its sum, then schedules a redraw. Colors come from XML attributes, with fallbacks when they are
 * absent.
 */
package com.zentetor.honglinapp.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.home.homeModel.SleepModel;

import java.util.ArrayList;

public class SleepProgressView extends View {
    private Paint paint;

    private int deepColor;
    private int lightColor;
    private int wakeupColor;

    private float totolTime = 0;
    private ArrayList<SleepModel> dataArr = new ArrayList<>();

    public SleepProgressView(Context context) {
        this(context, null);
    }

    public SleepProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SleepProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        TypedArray typedArr = context.obtainStyledAttributes(attrs, R.styleable.SleepProgress);

        deepColor = typedArr.getColor(R.styleable.SleepProgress_depthColor, Color.parseColor("#b732ff"));
        lightColor = typedArr.getColor(R.styleable.SleepProgress_lightColor, Color.parseColor("#e075ff"));
        wakeupColor = typedArr.getColor(R.styleable.SleepProgress_wakeColor, Color.parseColor("#ffc64b"));

        typedArr.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // When no data has been set, nothing is drawn, not even a background.
        if (dataArr.size() <= 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        // accumulated sleep time before the current segment
        float startX = 0;
        // A stroke as thick as the view, centred at height/2, makes each segment fill the full
        // height.
        paint.setStrokeWidth(height);

        for (int i = 0; i < dataArr.size(); i++) {
            SleepModel model = dataArr.get(i);

            // Type 1 is drawn as light sleep, 2 as deep sleep, and any other value in the wake
            // color.
            if (model.sleepType == 1) {
                paint.setColor(lightColor);
            } else if (model.sleepType == 2) {
                paint.setColor(deepColor);
            } else {
                paint.setColor(wakeupColor);
            }

            // E.g. sleepTimes 20 and 60 (total 80) at width 400 draw spans 0–100 and 100–400.
            canvas.drawLine(startX / totolTime * width, height / 2f, (model.sleepTime + startX) / totolTime * width, height / 2f, paint);
            startX += model.sleepTime;
        }
    }

    public synchronized void setSleepData(ArrayList<SleepModel> values) {
        totolTime = 0;
        // Keeps the caller's list rather than a copy, so onDraw reads whatever it holds at draw
        // time.
        dataArr = values;
        for (SleepModel model : values) {
            totolTime += model.sleepTime;
        }
        postInvalidate();
    }
}
