/*
 * Inflates a three-button day/week/month selector into this LinearLayout and turns each button
 * click into an index of 0, 1 or 2, which it passes to a registered listener. The clicked button
 * is painted white and the other two get the #66FFFFFF color, so exactly one button looks selected
 * after any button click. setBgColor recolors the card behind the buttons.
 */
package com.zentetor.honglinapp.home;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.zentetor.honglinapp.R;

import java.text.ParseException;

public class DayWeekMonthView extends LinearLayout implements View.OnClickListener{
    Button dayBt;
    Button weekBt;
    Button monthBt;
    CardView cardView;

    public DayWeekMonthView(Context context) {
        this(context,null);
    }

    public DayWeekMonthView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DayWeekMonthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // attachToRoot is true, so the layout's views become children of this view, and the
        // findViewById lookups below search that subtree.
        View view=LayoutInflater.from(context).inflate(R.layout.day_week_month,this,true);
        cardView = view.findViewById(R.id.view_bg);
        dayBt = view.findViewById(R.id.day_bt);
        dayBt.setOnClickListener(this);
        weekBt = view.findViewById(R.id.week_bt);
        weekBt.setOnClickListener(this);
        monthBt = view.findViewById(R.id.month_bt);
        monthBt.setOnClickListener(this);
    }

    public void setBgColor(int color){
        cardView.setCardBackgroundColor(color);
    }

    @Override
    public void onClick(View v) {
        // An id that matches none of the three buttons leaves num at 0 and the colors unchanged,
        // yet the listener is still called with 0.
        int num = 0;
        int id = v.getId();
        if(id == R.id.day_bt){
            num = 0;
            dayBt.setBackgroundColor(Color.WHITE);
            weekBt.setBackgroundColor(Color.parseColor("#66FFFFFF"));
            monthBt.setBackgroundColor(Color.parseColor("#66FFFFFF"));
        }else if(id == R.id.week_bt){
            num = 1;
            weekBt.setBackgroundColor(Color.WHITE);
            dayBt.setBackgroundColor(Color.parseColor("#66FFFFFF"));
            monthBt.setBackgroundColor(Color.parseColor("#66FFFFFF"));
        }else if(id == R.id.month_bt){
            num = 2;
            monthBt.setBackgroundColor(Color.WHITE);
            dayBt.setBackgroundColor(Color.parseColor("#66FFFFFF"));
            weekBt.setBackgroundColor(Color.parseColor("#66FFFFFF"));
        }
        // A listener must be set through setOnItemClickLitener before any click; if it throws a
        // ParseException, the exception is printed rather than passed on.
        try {
            mOnItemClickLitener.onItemClick(num);
        } catch (ParseException e) {

            e.printStackTrace();
        }
    }

    /**
     * Receives 0 for day, 1 for week and 2 for month.
     */
    public interface OnItemClickLitener {
        void onItemClick(int position) throws ParseException;
    }
    private DayWeekMonthView.OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(DayWeekMonthView.OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }
}
