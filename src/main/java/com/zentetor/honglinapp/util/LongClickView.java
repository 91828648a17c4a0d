/*
 * Draws a round stop button and turns a touch held for LONG_CLICK_TIME into one callback.
 * onTouchEvent records downTime and posts finishRunnable on ACTION_DOWN. onDraw reads downTime to
 * fill a ring and invalidates itself on every frame while isPressing holds. Either finishRunnable
 * or ACTION_UP/ACTION_CANCEL clears isPressing, which ends that redraw loop.
 */
package com.zentetor.honglinapp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round button that must be held: while pressed a ring fills over LONG_CLICK_TIME ms, and when
 * it is full MyClickListener.longClickFinish() is called (on the UI thread). Releasing earlier
 * empties the ring and calls nothing.
 */
public class LongClickView extends View {
    /**
     * Both the delay before the callback and the time the ring takes to fill, so the ring closes
     * just as the callback runs.
     */
    private static final long LONG_CLICK_TIME = 1500;

    private MyClickListener myClickListener;
    private Paint paint;
    private RectF rectF = new RectF();
    /**
     * Set together with isPressing on ACTION_DOWN; onDraw measures progress from it only while
     * isPressing is true.
     */
    private long downTime;
    private boolean isPressing;

    /**
     * Posted on ACTION_DOWN and removed on release, so it runs only when the press lasts the whole
     * LONG_CLICK_TIME. isPressing is cleared before the callback so the next frame draws no ring.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            isPressing = false;
            invalidate();
            if (myClickListener != null) {
                myClickListener.longClickFinish();
            }
        }
    };

    public LongClickView(Context context) {
        this(context, null);
    }

    public LongClickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LongClickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setMyClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed so the view keeps the whole gesture. ACTION_MOVE changes
        // nothing, so sliding the finger off the view does not cancel the hold.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isPressing = true;
                downTime = System.currentTimeMillis();
                postDelayed(finishRunnable, LONG_CLICK_TIME);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(finishRunnable);
                isPressing = false;
                invalidate();
                return true;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For a 100 px view at density 2, ringWidth is 8 and radius is 50: the disc reaches radius
        // 42 and the ring fills the band from 42 to 50.
        float ringWidth = UniversalMethod.dp2px(getContext(), 4);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#FB2F08"));
        canvas.drawCircle(cx, cy, radius - ringWidth, paint);
        // The stop mark in the middle.
        paint.setColor(Color.WHITE);
        // A square of side radius/2, 25 px for radius 50.
        float half = radius / 4;
        canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);

        if (isPressing) {
            // Capped at 1 so a frame drawn after 1500 ms still shows a full ring. At 750 ms
            // progress is 0.5, a 180° arc starting at the top (-90°) and running clockwise.
            float progress = Math.min(1, (System.currentTimeMillis() - downTime) / (float) LONG_CLICK_TIME);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ringWidth);
            paint.setColor(Color.parseColor("#FA9636"));
            // Inset by half the stroke width because a stroke is centred on the oval; this keeps
            // the ring inside the view.
            rectF.set(cx - radius + ringWidth / 2, cy - radius + ringWidth / 2,
                    cx + radius - ringWidth / 2, cy + radius - ringWidth / 2);
            canvas.drawArc(rectF, -90, 360 * progress, false, paint);
            // Keeps drawing frames until the ring is full or the press ends.
            invalidate();
        }
    }

    public interface MyClickListener {
        void longClickFinish();
    }
}
