/*
 * A LinearLayout that only inflates the loading_view layout into itself when created; it holds no
 * state and adds no behaviour beyond what LinearLayout provides.
 */
package com.zentetor.honglinapp.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.zentetor.honglinapp.R;

public class LoadingView extends LinearLayout {

    public LoadingView(Context context) {
        this(context,null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.loading_view,this,true);
    }
}
