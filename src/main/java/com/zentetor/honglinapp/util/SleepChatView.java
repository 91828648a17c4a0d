/*
 * Draws a sleep chart either as one horizontal timeline of sleep segments or as a vertical bar
 * cluster per day, chosen by the type passed to setTimeAndData. Colors and sizes come from XML
 * attributes read once at construction. setValues supplies the SleepModel list and its summed
 * duration, while setTimeAndData or setDayStartAndEndTime supplies the x-axis labels. In multi-day
 * modes, building the labels also produces the yyyy-MM-dd dates covered and hands them to the
 * registered QueryTimeArrListener. The data and label setters only store state and schedule a
 * redraw, and onDraw recomputes all layout from the current view size.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class SleepChatView extends View{
    private Paint paint;
    private Paint xValuePaint;

    private float horiWidth;
    private float xTextSize;
    private float vertiWidth;
    private float bottomSpace;

    private int deepColor;
    private int lightColor;
    private int wakeupColor;

    private int xTextColor;

    /**
     * Sum of sleepTime over dayArr, recomputed in setValues; the timeline divides cumulative
     * sleepTime by it to get x positions.
     */
    private float totolTime = 0;
    /**
     * Holds the very list given to setValues, not a copy; onDraw reads it again on every draw.
     */
    private ArrayList dayArr = new ArrayList();
    /**
     * Rebuilt on every draw: a shallow copy of dayArr in timeline mode, or a list of per-day lists
     * in multi-day mode.
     */
    private ArrayList dataArr = new ArrayList();
    private ArrayList<String> xValueArr = new ArrayList<>();

    private QueryTimeArrListener timeArrListener;
    /**
     * 0 selects the horizontal timeline; any other value selects per-day bars, with type 1
     * covering 7 days of query dates and others 30.
     */
    private int timeType ;
    private Context mContext;

    private void init(Context context, AttributeSet attrs) {
        this.mContext = context;

        paint = new Paint();

        TypedArray typedArr = context.obtainStyledAttributes(attrs, R.styleable.SleepChartView);

        deepColor = typedArr.getColor(R.styleable.SleepChartView_deepSleep, Color.parseColor("#b732ff"));
        lightColor = typedArr.getColor(R.styleable.SleepChartView_lightSleep, Color.parseColor("#e075ff"));
        wakeupColor = typedArr.getColor(R.styleable.SleepChartView_wakeup, Color.parseColor("#ffc64b"));
        xTextColor = typedArr.getColor(R.styleable.SleepChartView_xTextColor, Color.parseColor("#ffc64b"));

        horiWidth = typedArr.getDimension(R.styleable.SleepChartView_horiWidth, UniversalMethod.dp2px(context, 10));
        vertiWidth = typedArr.getDimension(R.styleable.SleepChartView_vertiWidth, UniversalMethod.dp2px(context, 4));
        xTextSize = typedArr.getDimension(R.styleable.SleepChartView_xTextSize, UniversalMethod.dp2px(context, 12));
        bottomSpace = typedArr.getDimension(R.styleable.SleepChartView_bottomSpace, UniversalMethod.dp2px(context, 20));
        xValuePaint = new Paint();
        xValuePaint.setColor(xTextColor);
        xValuePaint.setTextSize(xTextSize);

        // Recycled only after every attribute has been read, since the TypedArray cannot be used
        // afterwards.
        typedArr.recycle();
    }

    public void setQueryTimeArrListener(QueryTimeArrListener timeListener) {
        this.timeArrListener = timeListener;
    }


    public SleepChatView(Context context) {
        this(context, null);
    }

    public SleepChatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SleepChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        // Reserves bottomSpace below the chart for the x labels; all chart geometry uses this
        // reduced height as its baseline.
        float height = getHeight() - bottomSpace;
        float startX = 0;
        float startY = 0;
        float stopY =  0;

        // A line stroked as thick as the chart and centred vertically paints the whole chart area
        // white before labels and bars go on top.
        paint.setStrokeWidth(height);
        paint.setColor(Color.WHITE);

        canvas.drawLine(startX, height / 2, width, height / 2, paint);

        float firstTextWidth = 0;
        if (xValueArr.size() > 0) {
            firstTextWidth = xValuePaint.measureText(xValueArr.get(0));
        }

        for (int i = 0; i < xValueArr.size(); i++) {
            // Labels are spread evenly over width minus 30dp starting at 13dp, all shifted left by
            // half the first label's width; e.g. two labels at width 330dp sit at 13dp and 313dp,
            // minus that half-width.
            float textX = (width - UniversalMethod.dp2px(mContext, 30)) / (xValueArr.size() - 1) * i +
                    UniversalMethod.dp2px(mContext, 13) - firstTextWidth / 2;
            float textY = height + UniversalMethod.dp2px(mContext, 15) + xTextSize / 2;
            canvas.drawText(xValueArr.get(i), textX, textY, xValuePaint);
        }

        // Timeline mode lays segments end to end in list order, each spanning its share of
        // totolTime.
        if (timeType == 0) {
            dataArr.clear();
            dataArr = (ArrayList) dayArr.clone();
            paint.setStrokeWidth(horiWidth);

            for (int i = 0; i < dataArr.size(); i++) {
                SleepModel model = (SleepModel)dataArr.get(i);

                if (model.sleepType == 2) {
                    paint.setColor(deepColor);
                } else if (model.sleepType == 1) {
                    paint.setColor(lightColor);
                } else {
                    paint.setColor(wakeupColor);
                }

                // Deep sleep sits on the bottom row, light sleep one row up and any other type on
                // the top row, each row horiWidth thick.
                if (model.sleepType == 2) {
                    startY = stopY = height - horiWidth / 2;
                } else if (model.sleepType == 1) {
                    startY = stopY = height - horiWidth - horiWidth / 2;
                } else {
                    startY = stopY = height - horiWidth * 2 - horiWidth / 2;
                }

                // E.g. sleepTimes 60, 30 and 90 (total 180) at width 360 give spans 0–120, 120–180
                // and 180–360.
                canvas.drawLine(startX / totolTime * width, startY, (model.sleepTime + startX) / totolTime * width, stopY, paint);
                startX = model.sleepTime + startX;
            }
        } else {
            paint.setStrokeWidth(vertiWidth);
            dataArr.clear();
            ArrayList currentDay = new ArrayList();
            // Groups consecutive models sharing dayTime into one list per day. A group closes when
            // the next model's dayTime differs, and the last model always closes the final group.
            // A model with an empty dayTime is appended to the current group without any
            // comparison.
            for (int i = 0; i < dayArr.size(); i++) {
                SleepModel model = (SleepModel)dayArr.get(i);
                if ("".equals(model.dayTime) || i == dayArr.size() - 1) {
                    currentDay.add(model);
                    if (i == dayArr.size() - 1) {
                        dataArr.add(new ArrayList(currentDay));
                    }
                } else {
                    SleepModel nextModel = (SleepModel)dayArr.get(i + 1);
                    currentDay.add(model);
                    if (!model.dayTime.equals(nextModel.dayTime)) {
                        dataArr.add(new ArrayList(currentDay));
                        currentDay.clear();
                    }
                }
            }

            // Seven or fewer days get wide 20dp bars; more days keep the thinner vertiWidth.
            if(dataArr.size() <= 7){
                paint.setStrokeWidth (UniversalMethod.dp2px(mContext, 20));
            }
            for (int i = 0; i < dataArr.size(); i++) {
                ArrayList dayModels = (ArrayList)dataArr.get(i);
                //对每一天的数据进行排序
                Collections.sort(dayModels, new Comparator<SleepModel>() {
                    @Override
                    public int compare(SleepModel o1, SleepModel o2) {
                        int n1 = o1.sleepTime;
                        int n2 = o2.sleepTime;

                        return (n1 < n2) ? -1 : ((n1 == n2) ? 0 : 1);
                    }
                });
                // Drawing from longest to shortest lets each shorter bar paint over the longer
                // ones at the same x, so every type stays visible as a stacked band.
                for (int j = dayModels.size() - 1; j >= 0; j--) {
                    SleepModel model = (SleepModel)dayModels.get(j);

                    if (model.sleepType == 2) {
                        paint.setColor(deepColor);
                    } else if (model.sleepType == 1) {
                        paint.setColor(lightColor);
                    } else {
                        paint.setColor(wakeupColor);
                    }
                    // Day positions are spread evenly from 15dp across width minus 30dp; max(…, 1)
                    // keeps a single day from dividing by zero and places it at 15dp.
                    float start = (width - UniversalMethod.dp2px(mContext, 30)) / Math.max(dataArr.size() - 1, 1) * i +
                            UniversalMethod.dp2px(mContext, 15);

                    // Bar height scales linearly, so a sleepTime of 560 reaches height minus 80dp
                    // above the baseline and larger values rise higher.
                    canvas.drawLine(start, height, start,
                            height - model.sleepTime / (float)560 * (height - UniversalMethod.dp2px(mContext, 80)) , paint);
                }
            }
        }
    }

    /**
     * Type 0 uses fixed labels. Other types build seven date labels from time, which must be
     * yyyy-MM-dd or a ParseException is thrown, and they call the listener, so one must be
     * registered first.
     */
    public void setTimeAndData(int type, String time) throws ParseException {
        xValueArr.clear();
        timeType = type;
        if (type == 0) {
            xValueArr.add("23:00");
            xValueArr.add("07:30");
        } else {
            xValueArr = getXValueArr(time, type);
        }
        postInvalidate();
    }

    public void setValues(ArrayList<SleepModel> values) {
        // Keeps the caller's list itself, so later changes to it show on the next draw.
        dayArr = values;
        totolTime = 0;
        for (SleepModel model : values) {
            totolTime += model.sleepTime;
        }
        postInvalidate();
    }

    public void setDayStartAndEndTime(String startTime, String endTime) {
        xValueArr.clear();
        xValueArr.add(startTime);
        xValueArr.add(endTime);
        postInvalidate();
    }

    private ArrayList<String> getXValueArr(String time, int type) throws ParseException {
        ArrayList xValueArr = new ArrayList();
        Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat format = new SimpleDateFormat("MM-dd",Locale.getDefault());
        // Each pass resets the calendar to the parsed date, so offsets count from that date rather
        // than accumulating. For type 1 the labels are the seven days ending on the date;
        // otherwise the offsets are -29, -24, -19, -14, -9, -4 and 0 days, oldest first.
        for (int i = 6; i >= 0; i--) {
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            if (type == 1) {
                calendar.add(Calendar.DAY_OF_MONTH, -i);
            } else {
                if (i != 0) {
                    calendar.add(Calendar.DAY_OF_MONTH, -i * 5 + 1);
                } else {
                    calendar.add(Calendar.DAY_OF_MONTH, -i * 5);
                }
            }

            xValueArr.add(format.format(calendar.getTime()));
        }

        ArrayList queryTimeArr = new ArrayList();
        SimpleDateFormat monthSdf = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
        // Query dates are every day of the 7 (type 1) or 30 days ending on the given date, oldest
        // first, and they reach the listener before the labels are returned.
        for (int i = type == 1 ? 6 : 29; i >= 0; i--) {
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            calendar.add(Calendar.DAY_OF_MONTH, -i);
            queryTimeArr.add(monthSdf.format(calendar.getTime()));
        }
        timeArrListener.getQueryTimes(queryTimeArr);
        return xValueArr;
    }

    public interface QueryTimeArrListener{
        void getQueryTimes(ArrayList<String> queryTimes);
    }
}
