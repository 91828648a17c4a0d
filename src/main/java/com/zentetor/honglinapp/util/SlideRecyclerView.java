/*
 * Turns horizontal drags on a row into scrolling of that row and leaves vertical drags to
 * RecyclerView. onInterceptTouchEvent picks the touched row on ACTION_DOWN, reads its menu width,
 * and takes over the gesture once a move is mostly horizontal. onTouchEvent then scrolls that row
 * and snaps it on release. slideRow, menuWidth and lastX carry the state between the two methods,
 * and closeMenu resets slideRow's scroll.
 */
package com.zentetor.honglinapp.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list whose rows slide left to show their delete view. A row's root is a ViewGroup whose last
 * child is the delete view, laid out past the right edge (for example a horizontal LinearLayout
 * holding the match_parent contentView and then txt_delete with a fixed width). Sliding scrolls
 * the row by up to that child's width; a row left more than half open snaps open, otherwise
 * closed. Only one row is open at a time.
 */
public class SlideRecyclerView extends RecyclerView {
    /**
     * Distance a finger must travel before a move can count as a slide.
     */
    private int touchSlop;
    private ViewGroup slideRow;
    /**
     * Width of slideRow's last child, read at ACTION_DOWN. It is 0 before the row is laid out, and
     * in that case no slide starts.
     */
    private int menuWidth;
    private float downX, downY, lastX;
    private boolean isSliding;

    public SlideRecyclerView(Context context) {
        this(context, null);
    }

    public SlideRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                isSliding = false;
                View child = findChildViewUnder(x, y);
                // A touch on another row closes the open one.
                if (slideRow != null && slideRow != child) {
                    closeMenu();
                }
                // A row that is not a ViewGroup, or has only one child, cannot slide. slideRow
                // becomes null so later moves go to RecyclerView.
                if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 1) {
                    slideRow = (ViewGroup) child;
                    menuWidth = slideRow.getChildAt(slideRow.getChildCount() - 1).getWidth();
                } else {
                    slideRow = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - downX);
                float dy = Math.abs(y - downY);
                // Returning true hands the rest of the gesture to onTouchEvent. A move of 20 px
                // across and 5 px down past the slop slides the row; 5 px across and 20 px down
                // scrolls the list.
                if (slideRow != null && menuWidth > 0 && dx > touchSlop && dx > dy) {
                    isSliding = true;
                    lastX = x;
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (isSliding && slideRow != null) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // A finger moving 30 px left adds 30 to the scroll and uncovers more of the
                    // delete view. The clamp keeps the scroll between shut (0) and fully open
                    // (menuWidth).
                    int scrollX = slideRow.getScrollX() + (int) (lastX - e.getX());
                    scrollX = Math.max(0, Math.min(menuWidth, scrollX));
                    slideRow.scrollTo(scrollX, 0);
                    lastX = e.getX();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isSliding = false;
                    // With menuWidth 200, a release at scroll 120 snaps open to 200 and a release
                    // at 90 snaps shut. scrollTo jumps at once, with no animation.
                    slideRow.scrollTo(slideRow.getScrollX() > menuWidth / 2 ? menuWidth : 0, 0);
                    return true;
            }
            return true;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Slides the open row, if any, back shut.
     */
    public void closeMenu() {
        if (slideRow != null && slideRow.getScrollX() != 0) {
            slideRow.scrollTo(0, 0);
        }
    }
}
