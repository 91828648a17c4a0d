/*
 * A date-range bar with back and forward arrows around a tappable label. It forwards each tap to
 * an OnViewClickListener and computes the next range in setTimeText. startTimeString and
 * endTimeString are public, so a host reads endTimeString after a move and may set it before a
 * recompute. Day mode keeps both strings equal. Week and month keep an inclusive span of 7 or 30
 * days that the arrows shift by a whole span. A forward move whose new end date would fall after
 * today is refused with a toast.
 */
package com.zentetor.honglinapp.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.honglinapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 自定义点击的view
 */

public class CalenTimeSelView extends RelativeLayout implements View.OnClickListener {
    public String startTimeString;
    public String endTimeString;
    public TextView timeText;
    public OnViewClickListener mListener;

    public void setOnViewClickListener(OnViewClickListener clickListener) {
        mListener = clickListener;
    }

    public CalenTimeSelView(Context context) {
        this(context, null);
    }

    public CalenTimeSelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalenTimeSelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View v = LayoutInflater.from(context).inflate(R.layout.calen_timesel_view, this);
        timeText = v.findViewById(R.id.show_time);
        timeText.setOnClickListener(this);
        v.findViewById(R.id.left_img).setOnClickListener(this);
        v.findViewById(R.id.right_img).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A ParseException thrown by the listener is printed and swallowed, so a bad date string
        // leaves the range unchanged.
        switch (v.getId()) {
            case R.id.left_img:
                try {
                    mListener.leftClick();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.right_img:
                try {
                    mListener.rightClick();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.show_time:
                mListener.centerClick();
                break;

            default:
                break;
        }
    }

    /**
     * Sets only the end date. The start date stays as it was until the next setTimeText with a
     * mode.
     */
    public void setTimeText(String dateString) {
        timeText.setText(dateString);
        endTimeString = dateString;
    }

    public void setTimeText(int type, boolean isRightCliek, boolean isTabClick) throws ParseException {
        // Switching to the day tab just redisplays the current end date without moving it.
        if (isTabClick && type == 0) {
            timeText.setText(endTimeString);
            return;
        }
        Date nowDate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        if (isRightCliek) {
            // The forward step is checked against today before any date changes, so a refused move
            // leaves both strings untouched.
            if (isBeforCompareDate(endTimeString, type)) {
                // 如果 所选时间 晚于 当前时间
                Toast.makeText(getContext(), "所选日期不得晚于当前日期", Toast.LENGTH_LONG).show();
                return;
            }
            nowDate = sdf.parse(endTimeString);
        } else {
            // Moving back in week or month mode counts from the range start. Day mode and tab
            // switches count from the end.
            if (isTabClick || type == 0) {
                nowDate = sdf.parse(endTimeString);
            } else {
                nowDate = sdf.parse(startTimeString);
            }
        }

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(nowDate);
        int year = nowCal.get(Calendar.YEAR);
        int month = nowCal.get(Calendar.MONTH);
        int day = nowCal.get(Calendar.DAY_OF_MONTH);
        nowCal.set(Calendar.YEAR,year);
        nowCal.set(Calendar.MONTH,month);
        nowCal.set(Calendar.DAY_OF_MONTH,day);


        // A second copy of the base date, used to find the boundary next to the old range.
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(nowDate);
        startCal.set(Calendar.YEAR,year);
        startCal.set(Calendar.MONTH,month);
        startCal.set(Calendar.DAY_OF_MONTH,day);


        // 加一天 减一天
        if (type == 0) {
            if (isRightCliek) {
                nowCal.add(Calendar.DATE, 1);
            } else {
                nowCal.add(Calendar.DATE, -1);
            }
        } else if(type == 1){
            //周
            if (isRightCliek) {
                nowCal.add(Calendar.DATE, 7);
            } else {
                if (isTabClick) {
                    // Going back 6 days from the end gives a 7-day inclusive range. In the same
                    // way, 29 days below gives a 30-day range.
                    nowCal.add(Calendar.DATE, -6);
                }else{
                    nowCal.add(Calendar.DATE, -7);
                }
            }
        }else{
            //月
            if (isRightCliek) {
                nowCal.add(Calendar.DATE, 30);
            } else {
                if (isTabClick) {
                    nowCal.add(Calendar.DATE, -29);
                }else{
                    nowCal.add(Calendar.DATE, -30);
                }
            }

        }
        String dateString = sdf.format(nowCal.getTime());
        if (type == 0) {
            timeText.setText(dateString);
            endTimeString = dateString;
            startTimeString = dateString;
        } else {
            // Moving forward starts the new range on the day after the old end. For example, D-6
            // to D becomes D+1 to D+7.
            if (isRightCliek) {
                startCal.add(Calendar.DATE,1);
                startTimeString = sdf.format(startCal.getTime());
                endTimeString = dateString;
            } else {
                if (isTabClick) {
                    startTimeString = dateString;
                } else {
                    // Moving back ends the new range on the day before the old start. For example,
                    // D-6 to D becomes D-13 to D-7.
                    startCal.add(Calendar.DATE,-1);
                    startTimeString = dateString;
                    endTimeString = sdf.format(startCal.getTime());
                }
            }
            timeText.setText(startTimeString + "/" + endTimeString);
        }

    }


    /**
     * 比较日期大小
     */
    public boolean isBeforCompareDate(String dateString, int type) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date fromDate = format.parse(dateString);

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(fromDate);
        int year = nowCal.get(Calendar.YEAR);
        int month = nowCal.get(Calendar.MONTH);
        int day = nowCal.get(Calendar.DAY_OF_MONTH);
        nowCal.set(Calendar.YEAR,year);
        nowCal.set(Calendar.MONTH,month);
        nowCal.set(Calendar.DAY_OF_MONTH,day);
        if (type == 0) {
            nowCal.add(Calendar.DATE, 1);
        } else if(type == 1){
            nowCal.add(Calendar.DATE, 7);
        }else{
            nowCal.add(Calendar.DATE, 30);
        }
        boolean flag;
        try {
            Date now = new Date(System.currentTimeMillis());
            // Formatting and parsing again trims the stepped date to midnight. A step that lands
            // on today is still allowed, because the current moment is already past midnight.
            Date steppedDate = format.parse(format.format(nowCal.getTime()));
            flag = now.before(steppedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable stepped date counts as not too late, so the move is not blocked here.
            return false;
        }
        if (flag) {
            return true;
        } else {
            return false;
        }
    }


    public interface OnViewClickListener {
        void leftClick() throws ParseException;

        void rightClick() throws ParseException;

        void centerClick();
    }

}
