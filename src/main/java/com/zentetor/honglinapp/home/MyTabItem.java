/*
 * A tab item built from the my_tab_item layout, with an icon, a title and a RoundMessageView
 * badge. setChecked, an override of BaseTabItem, swaps the icon between the default and checked
 * drawables and the title between the two text colors. initialize loads both drawables and the
 * title but paints no icon, so the icon stays empty until setChecked or one of the drawable
 * setters runs. The badge calls are passed straight to the RoundMessageView.
 */
package com.zentetor.honglinapp.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zentetor.honglinapp.R;

import me.majiajie.pagerbottomtabstrip.internal.RoundMessageView;
import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;
import me.majiajie.pagerbottomtabstrip.item.NormalItemView;

public class MyTabItem extends BaseTabItem {

    /**
     * Remembered so that the drawable setters know which of the two drawables is on screen.
     */
    private boolean mChecked;

    private Drawable mDefaultDrawable;

    private Drawable mCheckedDrawable;

    public ImageView mIcon;

    public TextView mTitle;

    private final RoundMessageView mMessages;

    public MyTabItem(Context context) {
        this(context, null);
    }

    public MyTabItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTabItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.my_tab_item, this, true);
        mIcon = findViewById(R.id.imageView2);
        mTitle = findViewById(R.id.textView);
        mMessages = findViewById(R.id.roundMessage);

    }
    /**
     * Both colors start equal, so checking a tab changes only its icon until a setter gives the
     * colors different values.
     */
    private int mDefaultTextColor = 0x56000000;
    private int mCheckedTextColor = 0x56000000;
    /**
     * Reports the library's NormalItemView class name to accessibility services instead of this
     * class's name.
     */
    @Override
    public CharSequence getAccessibilityClassName() {
        return NormalItemView.class.getName();
    }

    /**
     * 初始化设置控件状态
     *
     * @param defaultDrawableId
     *         默认的图标
     * @param checkedDrawableId
     *         选中的时候的图标
     * @param title
     *         文本
     */
    public void initialize(int defaultDrawableId, int checkedDrawableId, String title) {
        mDefaultDrawable = ContextCompat.getDrawable(getContext(), defaultDrawableId);

        mCheckedDrawable = ContextCompat.getDrawable(getContext(), checkedDrawableId);

        mTitle.setText(title);

    }


    @Override
    public void setChecked(boolean checked) {
        if (checked) {
            mIcon.setImageDrawable(mCheckedDrawable);
            mTitle.setTextColor(mCheckedTextColor);
        } else {
            mIcon.setImageDrawable(mDefaultDrawable);
            mTitle.setTextColor(mDefaultTextColor);
        }

        mChecked = checked;
    }

    @Override
    public void setMessageNumber(int number) {
        mMessages.setMessageNumber(number);
    }

    @Override
    public void setHasMessage(boolean hasMessage) {
        mMessages.setHasMessage(hasMessage);
    }

    @Override
    public void setTitle(String title) {
            mTitle.setText(title);
    }

    @Override
    public void setDefaultDrawable(Drawable drawable) {
        mDefaultDrawable = drawable;
        // Replacing a drawable repaints the icon only when that drawable belongs to the current
        // checked state.
        if (!mChecked) {
            mIcon.setImageDrawable(drawable);
        }
    }

    @Override
    public void setSelectedDrawable(Drawable drawable) {
        mCheckedDrawable = drawable;
        if (mChecked) {
            mIcon.setImageDrawable(drawable);
        }
    }

    @Override
    public String getTitle() {
        return mTitle.getText().toString();
    }

    /**
     * Neither color setter repaints the title; the new color shows on the next setChecked call.
     */
    public void setTextDefaultColor(int color) {
        mDefaultTextColor = color;
    }

    public void setTextCheckedColor( int color) {
        mCheckedTextColor = color;
    }
}
