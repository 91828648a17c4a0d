/*
 * Draws a chart of integer readings on a white band above a strip of x-axis labels. Types 1, 2 and
 * 3 plot connected lines mapped onto fixed value ranges, and type 4 draws vertical bars against a
 * 0 to 18000 scale. setTime must run first: it picks the type, fills the x labels and fills the
 * per-type y labels that also lay out the grid. The x labels are either fixed clock times or dates
 * derived from a yyyy-MM-dd string, and the listeners receive date lists during that call.
 * setValues or setXueyaData then hands over the data and triggers onDraw, which combines these
 * lists with the dimensions and colors read from XML attributes in the constructor.
 */
package com.zentetor.honglinapp.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.zentetor.honglinapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 折线图
 */

public class LineChartView extends View {

    /**
     * Chart mode chosen in setTime: 1, 2 and 3 draw lines and 4 draws bars. Any other value gets
     * no y labels, so only the white band and the x labels are drawn.
     */
    private int type;

    /**
     * Axis labels rebuilt by setTime; the size of the y list also fixes the grid spacing and the
     * vertical scale in onDraw.
     */
    private ArrayList<String> xValueArr = new ArrayList<>();
    private ArrayList<String> yValueArr = new ArrayList<>();
    /**
     * Plotted values, one per x position; for type 3 these are the upper series, and lowXueyaArr
     * is read with the same index.
     */
    private ArrayList<Integer> dataArr = new ArrayList<>();
    private ArrayList<Integer> lowXueyaArr = new ArrayList<>();

    private Paint paint;
    private Paint xValuePaint;
    private Paint yValuePaint;
    private Paint pathPaint;
    private Paint lowPathPaint;
    private Paint lowXueyaPaint;
    private Context mContext;
    /**
     * 0 uses fixed clock labels; any other value builds seven date labels in getXValueArr.
     */
    private int timeType;
    private Paint pointPaint;

    public interface WeekValueListener{
        /**
         * 轮询周期的日期
         */
        void getWeekDayValue(ArrayList<String> weekDates);
    }
    /**
     * Called by setTime with the seven date labels, only for type 4 with a nonzero timeType; it
     * must be set before that call, or invoking it on null throws NullPointerException.
     */
    private WeekValueListener mWeekValueListener;

    public void setmWeekValueListener(WeekValueListener mWeekValueListener) {
        this.mWeekValueListener = mWeekValueListener;
    }

    public interface QueryTimeArrListener{
        /**
         * 轮询查询时间的日期
         */
        void getQueryTimes(ArrayList<String> queryTimes);
    }
    /**
     * Called from getXValueArr, so it must be set before any setTime call with a nonzero timeType.
     */
    private QueryTimeArrListener timeArrListener;

    public void setQueryTimeArrListener(QueryTimeArrListener timeArrListener) {
        this.timeArrListener = timeArrListener;
    }

    /**
     * Stroke width of the data lines and bars; in types 1 to 3, half of it is also added to every
     * plotted y value.
     */
    private float lineWidth;
    private int lineColor;
    private int maxValue;
    private float xyTextSize;
    private int xyTextColor;
    /**
     * Height reserved below the plot for the x labels; onDraw subtracts it from the view height to
     * get the plotting area.
     */
    private float bottomSpace;
    /**
     * Diameter of the dots drawn for type 2.
     */
    private float pointWidth;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the styled attributes, falling back to the listed defaults when one is absent; the two
     * shorter constructors delegate here.
     */
    public LineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        paint = new Paint();
        xValuePaint = new Paint();
        yValuePaint = new Paint();
        pathPaint = new Paint();
        lowPathPaint = new Paint();

        // The lineWidth and xyTextSize defaults are raw pixels, while bottomSpace and pointWidth
        // defaults are converted from dp.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LineChartView);
        lineWidth = typedArray.getDimension(R.styleable.LineChartView_lineWidth, 2);
        lineColor = typedArray.getColor(R.styleable.LineChartView_lineColor, Color.parseColor("#FB2F08"));
        maxValue = typedArray.getInteger(R.styleable.LineChartView_maxValue, 0);
        xyTextSize = typedArray.getDimension(R.styleable.LineChartView_xyTextSize, 10);
        xyTextColor = typedArray.getColor(R.styleable.LineChartView_xyTextColor, Color.parseColor("#999999"));
        bottomSpace = typedArray.getDimension(R.styleable.LineChartView_bottomSpace, dip2px(20, context));
        pointWidth = typedArray.getDimension(R.styleable.LineChartView_pointWidth, dip2px(3, context));

        // The TypedArray goes back to the framework once recycled and must not be read afterwards.
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float endLineX = getWidth();
        // Everything below realHeight is the label strip.
        float realHeight = getHeight() - bottomSpace;

        // A stroke as thick as realHeight, drawn along its midline, paints a white rectangle from
        // 0 to realHeight; type 4 starts it at x=100 to leave a margin for its y labels.
        paint.setStrokeWidth(realHeight);
        paint.setColor(Color.WHITE);
        float startLineX = 0;
        if (type == 4) {
            startLineX = 100;
            canvas.drawLine(100, realHeight / 2, getWidth(), realHeight / 2, paint);
        } else {
            canvas.drawLine(0, realHeight / 2, endLineX, realHeight / 2, paint);
        }


        // The same paint is reused for the grey grid lines and is reset before the data lines are
        // drawn.
        paint.setStrokeWidth(3);
        paint.setColor(Color.parseColor("#dddddd"));

        yValuePaint.setColor(xyTextColor);
        yValuePaint.setTextSize(xyTextSize);
        yValuePaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < yValueArr.size(); i++) {
            // Type 4 splits the height into size equal bands and skips the last line, which would
            // fall on the bottom edge. Other types use size+1 bands so each label gets an interior
            // line, e.g. five labels over 600px give lines at 100, 200, 300, 400 and 500.
            if (type == 4) {
                if (i != yValueArr.size() - 1) {
                    canvas.drawLine(startLineX, realHeight / yValueArr.size() * (i + 1), endLineX,
                            realHeight / yValueArr.size() * (i + 1), paint);
                }
            } else {
                canvas.drawLine(startLineX, realHeight / (yValueArr.size() + 1) * (i + 1), endLineX,
                        realHeight / (yValueArr.size() + 1) * (i + 1), paint);
            }


            // Type 4 labels are right-aligned at x=80 inside its 100px margin, 10px below their
            // line; other types right-align 5px from the right edge, one text height plus 5px
            // below the line.
            float yPosValue = 0;
            float xPosValue = 80;
            if (type == 4) {
                yPosValue = realHeight / yValueArr.size() * (i + 1) + 10;
            } else {
                xPosValue = endLineX - 5;
                yPosValue = realHeight / (yValueArr.size() + 1) * (i + 1) + xyTextSize + 5;
            }
            canvas.drawText(yValueArr.get(i), xPosValue, yPosValue, yValuePaint);
        }

        xValuePaint.setColor(xyTextColor);
        xValuePaint.setTextSize(xyTextSize);
        xValuePaint.setTextAlign(Paint.Align.LEFT);
        // The first label's width is used to center every x label; xValueArr must hold at least
        // one label here, so setTime has to run before the first draw.
        float drawWidth = xValuePaint.measureText(xValueArr.get(0));
        for (int i = 0; i < xValueArr.size(); i++) {
            float xLeft = 0;
            // In the type 4 day view the width, inset 15dp at each side, stands for 23 hours:
            // labels 0 to 3 sit at hours 0, 6, 12 and 18 (i*6/23 of the width) and label 4, 23:00,
            // at the far end. Other views space labels evenly across size-1 gaps.
            if (type == 4 && timeType == 0) {
                if (i == 4) {
                    xLeft = startLineX + dip2px(15, mContext) + (endLineX - dip2px(30, mContext) - startLineX)
                            - drawWidth / 2;
                } else {
                    xLeft = startLineX + dip2px(15, mContext) + (endLineX - dip2px(30, mContext) - startLineX) / 23 * i * 6 -
                            drawWidth / 2;
                }
            } else {
                xLeft = startLineX + dip2px(15, mContext) + (endLineX - dip2px(30, mContext) - startLineX) /
                        (xValueArr.size() - 1) * i - drawWidth / 2;
            }
            float strHeight = xyTextSize / 2;
            // The baseline sits half a text size plus 15dp below the plotting area.
            canvas.drawText(xValueArr.get(i), xLeft, realHeight + strHeight + dip2px(15, mContext), xValuePaint);
        }

        //画折线
        if ((type == 1 || type == 2 || type == 3) && dataArr.size() > 0) {
            // reset clears the grid's 3px stroke and grey color before the data style is applied.
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(lineWidth);
            paint.setColor(lineColor);
            paint.setStrokeCap(Paint.Cap.ROUND);

            // The paint for the second series is built anew on every type 3 draw.
            if (type == 3) {
                lowXueyaPaint = new Paint();
                lowXueyaPaint.setAntiAlias(true);
                lowXueyaPaint.setStrokeWidth(lineWidth);
                lowXueyaPaint.setColor(Color.parseColor("#19A93B"));
                lowXueyaPaint.setStrokeCap(Paint.Cap.ROUND);
            }
            // Value 0 maps to realHeight, lowestValue to the bottom grid line at size*step, and
            // highestValue to the top line at step. Values in between are linear within each of
            // those two spans.
            float step = realHeight / (yValueArr.size() + 1);
            float highestValue = 120;
            float lowestValue = 70;
            if (type == 1) {
                lowestValue = 60;
                highestValue = 180;
            } else if (type == 2) {
                lowestValue = 90;
                highestValue = 100;

                // pointPaint is created only in setTime for type 2, so this relies on setTime
                // having run with that type.
                pointPaint.setColor(Color.parseColor("#FB2F08"));
                pointPaint.setStrokeWidth(pointWidth);
            } else if (type == 3) {
                lowestValue = 60;
                highestValue = 150;
            }

            //转换成点的集合
            ArrayList<PointF> pointArr = new ArrayList<>();
            ArrayList<PointF> lowPointArr = new ArrayList<>();
            Path path = new Path();
            Path lowPath = new Path();

            // highestIndex picks the point whose y starts the fill gradient; lowestIndex picks the
            // point whose y plus 50 forms the floor of the type 3 fill.
            int highestIndex = 0;
            int lowestIndex = 0;

            int lowXueyaHighestIndex = 0;
            int lowXueyaLowestIndex = 0;

            float lastY = 0;
            float lastX = 0;
            float firstValue = 0;
            int lowFirstValue = 0;

            float lowLastY = 0;
            float lowLastX = 0;
            for (int i = 0; i < dataArr.size(); i++) {
                if (i == 0) {
                    firstValue = dataArr.get(i);
                }
                float yValue = dataArr.get(i);
                // last index with a positive value
                if (0 < yValue) {
                    highestIndex = i;
                }
                // last index below the first value
                if (firstValue > yValue) {
                    lowestIndex = i;
                }

                if (type == 3) {
                    if (i == 0) {
                        lowFirstValue = lowXueyaArr.get(i);
                    }
                    float lowValue = lowXueyaArr.get(i);
                    if (0 < lowValue) {
                        lowXueyaHighestIndex = i;
                    }
                    if (lowFirstValue > lowValue) {
                        lowXueyaLowestIndex = i;
                    }
                }
                // Points span from 20dp to the width minus 20dp; with a single value the divisor
                // is clamped to 1, so that point sits at 20dp.
                float startPace = dip2px(20, mContext);
                float xPace = (endLineX - dip2px(40, mContext)) / Math.max(dataArr.size() - 1, 1);
                float x = startPace + i * xPace;
                float ySection = 0;
                // Example for type 1 with realHeight 600: five labels give a step of 100. The
                // value 120 maps to 400 - 400*(60/120) + 100 = 300, the line labelled 120, and 30
                // maps to 600 - 30*100/60 = 550; both are then shifted down by lineWidth/2.
                if (yValue <= lowestValue) {
                    ySection = yValueArr.size() * step + step - yValue * step / lowestValue;
                    ySection = ySection + lineWidth / 2;
                } else {
                    ySection = (yValueArr.size() - 1) * step - (yValueArr.size() - 1) * step * ((yValue - lowestValue) / (highestValue - lowestValue)) + step;
                    ySection = ySection + lineWidth / 2;
                }

                PointF pointF = new PointF();
                pointF.set(x, ySection);
                pointArr.add(pointF);

                //低血压
                float lowXueyaSection = 0;
                float lowXueyaX = 0;
                if (type == 3) {
                    // The lower series uses the same scale and x spacing as dataArr, so its points
                    // line up with the upper ones.
                    int lowXueyaValue = lowXueyaArr.get(i);
                    float startLowPace = dip2px(20, mContext);
                    float xLowPace = (endLineX - dip2px(40, mContext)) / Math.max(lowXueyaArr.size() - 1, 1);
                    lowXueyaX = startLowPace + i * xLowPace;
                    if (lowXueyaValue <= lowestValue) {
                        lowXueyaSection = yValueArr.size() * step + step - lowXueyaValue * step / lowestValue;
                        lowXueyaSection = lowXueyaSection + lineWidth / 2;
                    } else {
                        lowXueyaSection = (yValueArr.size() - 1) * step - (yValueArr.size() - 1) * step * ((lowXueyaValue - lowestValue) / (highestValue - lowestValue)) + step;
                        lowXueyaSection = lowXueyaSection + lineWidth / 2;
                    }
                }

                if (type == 3) {
                    PointF lowPointF = new PointF();
                    lowPointF.set(lowXueyaX, lowXueyaSection);
                    lowPointArr.add(lowPointF);
                }

                // Each segment joins the previous point, so the first value only records its
                // position.
                if (i > 0) {
                    canvas.drawLine(lastX, lastY, x, ySection, paint);
                    if (type == 3) {
                        canvas.drawLine(lowLastX, lowLastY, lowXueyaX, lowXueyaSection, lowXueyaPaint);
                    }
                }

                //画渐变色
                if (type == 1 || type == 3) {
                    if (i == 0) {
                        path.moveTo(x, ySection);
                        if (type == 3) {
                            lowPath.moveTo(lowXueyaX, lowXueyaSection);
                        }
                    } else {
                        path.lineTo(x, ySection);
                        if (type == 3) {
                            lowPath.lineTo(lowXueyaX, lowXueyaSection);
                        }
                    }
                }

                if (type == 3) {
                    lowLastY = lowXueyaSection;
                    lowLastX = lowXueyaX;
                }
                lastX = x;
                lastY = ySection;
            }

            //画点
            if (type == 2 && pointArr.size() <= 30) {
                for (int i = 0; i < dataArr.size(); i++) {
                    canvas.drawCircle(pointArr.get(i).x, pointArr.get(i).y, pointWidth / 2, pointPaint);
                }
            }

            //渐变色
            if (type == 1 || type == 3) {
                paint.reset();
                pathPaint.setColor(lineColor);
                pathPaint.setStrokeWidth(lineWidth);

                if (type == 3) {
                    lowPathPaint.setColor(Color.parseColor("#19A93B"));
                    lowPathPaint.setStrokeWidth(lineWidth);
                }
                if (pointArr.size() > 0) {
                    if (type == 3) {
                        // Type 3 closes the fill 50px below its lowestIndex point instead of at
                        // the bottom of the plot, and realHeight is reassigned so the gradient
                        // ends at that floor.
                        path.lineTo(pointArr.get(pointArr.size() - 1).x, pointArr.get(lowestIndex).y + 50);
                        path.lineTo(pointArr.get(0).x, pointArr.get(lowestIndex).y + 50);
                        realHeight = pointArr.get(lowestIndex).y + 50;
                    } else {
                        path.lineTo(pointArr.get(pointArr.size() - 1).x, realHeight);
                        path.lineTo(pointArr.get(0).x, realHeight);
                    }

                    path.close();

                    // The fill fades vertically from half-transparent at the y of the highestIndex
                    // point to fully transparent at the floor; CLAMP extends the end colors beyond
                    // that span.
                    LinearGradient gradient = new LinearGradient(pointArr.get(0).x, pointArr.get(highestIndex).y,
                            pointArr.get(0).x, realHeight, Color.parseColor("#80FF9C9D"), Color.parseColor("#00FFF3EF"),
                            Shader.TileMode.CLAMP);
                    pathPaint.setShader(gradient);
                    canvas.drawPath(path, pathPaint);


                    if (type == 3) {
                        // The lower series is closed and shaded the same way, in green, using its
                        // own index pair.
                        lowPath.lineTo(lowPointArr.get(lowPointArr.size() - 1).x, lowPointArr.get(lowXueyaLowestIndex).y + 50);
                        lowPath.lineTo(lowPointArr.get(0).x, lowPointArr.get(lowXueyaLowestIndex).y + 50);
                        lowPath.close();

                        LinearGradient lowGradient = new LinearGradient(lowPointArr.get(0).x, lowPointArr.get(lowXueyaHighestIndex).y,
                                lowPointArr.get(0).x, lowPointArr.get(lowXueyaLowestIndex).y + 50, Color.parseColor("#8019A93B"),
                                Color.parseColor("#0019A93B"), Shader.TileMode.CLAMP);
                        lowPathPaint.setShader(lowGradient);
                        canvas.drawPath(lowPath, lowPathPaint);
                    }
                }
            }
        } else if (type == 4 && dataArr.size() > 0) {

            paint.reset();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(lineWidth);
            paint.setColor(lineColor);

            // Bars scale linearly so that 18000 would reach the top; e.g. 9000 gives a bar half
            // the plot height, ending at the line labelled 9000.
            float highestValue = 18000;

            for (int i = 0; i < dataArr.size(); i++) {
                float yValue = dataArr.get(i);

                float startPace = dip2px(10, mContext);
                // Bars start 10dp past the 100px margin and end 10dp before the right edge.
                float xPace = (endLineX - dip2px(20, mContext) - startLineX) / Math.max(dataArr.size() - 1, 1);
                float x = startLineX + startPace + i * xPace;

                float ySection = realHeight - (yValue / highestValue) * realHeight;

                canvas.drawLine(x, realHeight, x, ySection, paint);
            }
        }
    }

    /**
     * timeType：0：当天 --1：周 --2：月
     */
    public void setTime(int timeType, String date, int type) throws ParseException {
        // Both label lists are cleared first. A nonzero timeType then replaces xValueArr with a
        // new list from getXValueArr, which throws ParseException on a malformed date before any y
        // labels are added.
        xValueArr.clear();
        yValueArr.clear();
        this.type = type;
        this.timeType = timeType;
        if (timeType == 0) {
            // Type 4 gets five hour labels that match the 23-hour spacing in onDraw; other types
            // get three.
            if (type == 4) {
                xValueArr.add("00:00");
                xValueArr.add("06:00");
                xValueArr.add("12:00");
                xValueArr.add("18:00");
                xValueArr.add("23:00");
            } else {
                xValueArr.add("00:00");
                xValueArr.add("12:00");
                xValueArr.add("24:00");
            }
        } else {
            xValueArr = getXValueArr(date, timeType);
            if (type == 4) {
                mWeekValueListener.getWeekDayValue(xValueArr);
            }
        }

        // Each type's y labels run top to bottom and must match the range onDraw uses: 60 to 180
        // for type 1, 90 to 100 for type 2, 60 to 150 for type 3, and 0 to 15000 in steps of 3000
        // for type 4.
        if (this.type == 1) {
            yValueArr.add("180");
            yValueArr.add("150");
            yValueArr.add("120");
            yValueArr.add("90");
            yValueArr.add("60");
        }

        if (this.type == 2) {
            // The dot paint is created once and kept across later calls.
            if (pointPaint == null) {
                pointPaint = new Paint();
            }
            yValueArr.add("100");
            yValueArr.add("95");
            yValueArr.add("90");
        } else if (this.type == 3) {
            yValueArr.add("150");
            yValueArr.add("120");
            yValueArr.add("90");
            yValueArr.add("60");
        } else if (this.type == 4) {
            yValueArr.add("15000");
            yValueArr.add("12000");
            yValueArr.add("9000");
            yValueArr.add("6000");
            yValueArr.add("3000");
            yValueArr.add("0");
        }
    }

    public void setValues(ArrayList<Integer> dataArr) {
        // The list is kept by reference, so later changes to it appear on the next redraw;
        // invalidate must be called from the UI thread.
        this.dataArr = dataArr;
        invalidate();
    }

    //设置数据
    public void setXueyaData(ArrayList<Integer> highValueArr, ArrayList<Integer> lowValueArr) {
        // onDraw reads both lists at the same index, so lowValueArr must be at least as long as
        // highValueArr.
        this.dataArr = highValueArr;
        this.lowXueyaArr = lowValueArr;
        invalidate();
    }

    /**
     * 根据时间，type 获直x轴时间日期
     */
    private ArrayList<String> getXValueArr(String date, int type) throws ParseException {

        // The type parameter receives setTime's timeType. Seven MM-dd labels are built oldest
        // first: for 1, the seven days ending at date; otherwise, days at offsets -29, -24, -19,
        // -14, -9, -4 and 0.
        ArrayList<String> weekDates = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date d = sdf.parse(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        SimpleDateFormat allDateSdf = new SimpleDateFormat("MM-dd", Locale.getDefault());
        for (int i = 6; i >= 0; i--) {
            // clear and set restore the base date on every pass, and Calendar.add rolls across
            // month and year ends.
            calendar.clear();
            calendar.set(Calendar.YEAR, y);
            calendar.set(Calendar.MONTH, m);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            if (type == 1) {
                calendar.add(Calendar.DATE, -i);
            } else {
                if (i != 0) {
                    // The +1 puts the first label 29 days back, matching the 30-day query range
                    // below: i=6 gives -29 and i=1 gives -4.
                    calendar.add(Calendar.DATE, -i * 5 + 1);
                } else {
                    calendar.add(Calendar.DATE, -i * 5);
                }
            }
            weekDates.add(allDateSdf.format(calendar.getTime()));
        }

        //月周期
        ArrayList<String> monthDates = new ArrayList<>();
        // The query list holds cycle+1 full dates, seven for the week view and thirty otherwise,
        // also oldest first.
        int cycle = 29;
        if (type == 1) {
            cycle = 6;
        }

        SimpleDateFormat monthDateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        for (int i = cycle; i >= 0; i--) {
            calendar.clear();
            calendar.set(Calendar.YEAR, y);
            calendar.set(Calendar.MONTH, m);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.add(Calendar.DATE, -i);
            monthDates.add(monthDateSdf.format(calendar.getTime()));
        }
        // The listener is called before the labels are returned, so it receives the dates while
        // setTime is still running.
        timeArrListener.getQueryTimes(monthDates);
        return weekDates;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px
     */
    public int dip2px(float dpValue, Context context) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 15dp at density 1.5 is 22.5,
        // plus 0.5 gives 23.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
