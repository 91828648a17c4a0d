/*
 * Shows one user's sleep quality as a score, a chart and time totals for a day, a week or a month.
 * Today's data comes from the "sleepData" argument list, and past days come from the local
 * database. When a device is connected, history records are also read over Bluetooth and saved to
 * the database. The fields timeType, dayStr, todayStr, timesArr and sleepArr are shared state: the
 * tab, arrow and calendar handlers set them, then call refreshSleepChartView, which rebuilds
 * sleepArr and redraws the chart, score and summary sections. Views are bound in onCreateView
 * before onActivityCreated reads the arguments and wires the handlers.
 */
package com.zentetor.honglinapp.home;

import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.CalendarView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.home.homeModel.SleepModel;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.MyDBManager;
import com.zentetor.honglinapp.util.SleepChatView;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 此页面 为睡眠质量页面
 */
public class SleepFragment extends BaseFragment {

    //顶部导航，日周月切换
    private DayWeekMonthView dayWeekMonthView;

    //顶部导航，日周月切换下的时间选择
    private CalenTimeSelView timeView;

    //指定日时的日历
    private CalendarView calendarView;
    /**
     * Frame holding the calendar; the centre of the time bar shows it, and tapping its shadow or
     * picking a date hides it.
     */
    private RelativeLayout calenRelativeLayout;

    //自定义的柱状图
    private SleepChatView sleepChatView;

    //动态修改
    private TextView chartTitle;

    //睡眠评分控件
    private RelativeLayout scoreView;
    private TextView scoreText;
    private TextView scoreStatu;
    private TextView tipText;
    /**
     * The tip's own LayoutParams object, kept so changeTipLayoutParams can move the tip under
     * whichever section is visible.
     */
    private RelativeLayout.LayoutParams tipPar;


    //最后一部分，单日显示
    private RelativeLayout smfbLayout;
    private TextView deepTime;
    private TextView deepPercent;
    private TextView lightTime;
    private TextView lightPercent;
    private TextView wakeTime;

    //周、月总时间
    private RelativeLayout smTimeLayout;
    private TextView totalTime;
    private TextView balaceTime;
    private TextView balanceStart;
    private TextView balanceWake;


    //数据库
    private MyDBManager myDBManager;

    private LoadingView loadProgressBar;


    /**
     * Selected tab: 0 is day, 1 is week, and any other value is month, matching the chart titles
     * set in onItemClick.
     */
    private int timeType = 0;
    /**
     * Day being viewed, as "yyyy-MM-dd". todayStr stays fixed at the day passed in and marks the
     * one date read from the live list instead of the database.
     */
    private String dayStr;//天
    private String todayStr;
    /**
     * Days of the current week or month, as last reported by the chart's query-times listener;
     * getValueDataFromDB builds one day's figures per entry.
     */
    private ArrayList<String> timesArr = new ArrayList<>();//周、月的天数

    /**
     * Today's live data: index 0 is the score, index 1 the point count, then one hour, minute,
     * stage triple per point from index 2.
     */
    private ArrayList<Integer> todaySleepValues = new ArrayList<>();
    /**
     * Data handed to the chart: raw segments in day mode, per-day light and deep totals in week
     * and month mode.
     */
    private ArrayList<SleepModel> sleepArr = new ArrayList<>();
    /**
     * Collects the bytes of one history record across its packets until packNo reaches packSize.
     */
    private ArrayList<Integer> sleepValues = new ArrayList<>();//蓝牙接收的历史睡眠数据


    /**
     * Packets expected for the current record, set by the long-value listener; stays 1 until that
     * listener reports a count.
     */
    private int packSize = 1;
    private int packNo = 0;
    /**
     * History records parsed since the last request; the spinner is hidden once this reaches 8.
     */
    private int hisCount;//历史次数统计

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public SleepFragment() {

    }

    /**
     * Puts param1 and param2 in the arguments. onActivityCreated also reads "nowDay" and
     * "sleepData" from the same Bundle.
     */
    public static SleepFragment newInstance(String param1, String param2) {
        SleepFragment fragment = new SleepFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds every view that later methods update; nothing is filled
        // with data here.
        View view = inflater.inflate(R.layout.fragment_sleep, container, false);
        TextView navTitle = view.findViewById(R.id.nav_title);
        navTitle.setText(getString(R.string.sleep_quality));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a tap that follows the previous one too quickly, so back is not run
                // twice.
                if (UniversalMethod.isFastClick()) {
                    return;
                }
                mActivity.back();
            }
        });
        loadProgressBar = view.findViewById(R.id.load_progressbar);

        dayWeekMonthView = view.findViewById(R.id.top_bt);
        timeView = view.findViewById(R.id.time_sel_view);

        calendarView = view.findViewById(R.id.calenderView);
        calenRelativeLayout = view.findViewById(R.id.calenderView_frame);
        view.findViewById(R.id.calenderView_shadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击阴影区域关闭日历
                calenRelativeLayout.setVisibility(View.GONE);
            }
        });
        calendarView = view.findViewById(R.id.calenderView);

        sleepChatView = view.findViewById(R.id.sleep_char);
        chartTitle = view.findViewById(R.id.chart_title);

        scoreView = view.findViewById(R.id.score_view);
        scoreView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Rounds the score card to a 5 dp corner radius. setClipToOutline below makes its
                // children clip to that shape too.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UniversalMethod.dp2px(getContext(), 5.0F));
            }
        });
        scoreView.setClipToOutline(true);
        scoreText = view.findViewById(R.id.score);
        scoreStatu = view.findViewById(R.id.score_statu);

        tipText = view.findViewById(R.id.tip1);
        // Keeps the tip's LayoutParams so its BELOW rule can be swapped later without building new
        // params.
        tipPar = (RelativeLayout.LayoutParams) tipText.getLayoutParams();

        smfbLayout = view.findViewById(R.id.last_section);
        smfbLayout.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UniversalMethod.dp2px(getContext(), 5.0F));
            }
        });
        smfbLayout.setClipToOutline(true);
        deepTime = view.findViewById(R.id.deep_time);
        deepPercent = view.findViewById(R.id.deep_percent);
        lightTime = view.findViewById(R.id.light_time);
        lightPercent = view.findViewById(R.id.light_percent);
        wakeTime = view.findViewById(R.id.wakeup_time);

        smTimeLayout = view.findViewById(R.id.sm_time_view);
        totalTime = view.findViewById(R.id.total_time);
        balaceTime = view.findViewById(R.id.balance_time);
        balanceStart = view.findViewById(R.id.balance_start);
        balanceWake = view.findViewById(R.id.balance_wakeup);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the opening day and today's data, fills the score and chart, then wires the tab,
        // arrow and calendar handlers. It starts a Bluetooth history read only when a device is
        // connected.
        myDBManager = MyDBManager.getInstance(getContext());

        Bundle arguments = getArguments();
        // "nowDay" must be in the arguments, or reading it here throws a NullPointerException on
        // the arguments Bundle when none were set.
        todayStr = dayStr = arguments.getString("nowDay");
        todaySleepValues = (ArrayList<Integer>) arguments.getSerializable("sleepData");
        // Index 0 of the live list is the score, so an empty list throws here.
        int score = todaySleepValues.get(0);
        scoreText.setText(score + "");
        refreshScoreStatu(score);
        refreshSleepChartView();

        //日周月时间切换
        timeView.setTimeText(dayStr);
        timeView.setOnViewClickListener(new CalenTimeSelView.OnViewClickListener() {
            @Override
            public void leftClick() throws ParseException {
                // Left passes false and right passes true as the second argument. The bar's
                // endTimeString is then read back as the new day before redrawing.
                timeView.setTimeText(timeType, false, false);
                dayStr = timeView.endTimeString;
                refreshSleepChartView();
            }

            @Override
            public void rightClick() throws ParseException {
                timeView.setTimeText(timeType, true, false);
                dayStr = timeView.endTimeString;
                refreshSleepChartView();

            }

            @Override
            public void centerClick() {
                calenRelativeLayout.setVisibility(View.VISIBLE);
            }
        });
        // The chart reports the days of the period it is showing; week and month aggregation loops
        // over this list.
        sleepChatView.setQueryTimeArrListener(new SleepChatView.QueryTimeArrListener() {
            @Override
            public void getQueryTimes(ArrayList<String> times) {
                timesArr = times;
            }
        });
        dayWeekMonthView.setBgColor(Color.parseColor("#D751FF"));
        dayWeekMonthView.setOnItemClickLitener(new DayWeekMonthView.OnItemClickLitener() {
            @Override
            public void onItemClick(int position) throws ParseException {
                if (timeType != position) {
                    timeType = position;
                    timeView.setTimeText(timeType, false, true);
                    refreshSleepChartView();
                    if (position == 0) {
                        chartTitle.setText(getString(R.string.sleep_at_night));
                    } else if (position == 1) {
                        chartTitle.setText(getString(R.string.Preview_this_week));
                    } else {
                        chartTitle.setText(getString(R.string.Preview_this_month));
                    }
                    changeTipLayoutParams();
                }
            }
        });

        timeView.setTimeText(dayStr);
        timeView.setOnViewClickListener(new CalenTimeSelView.OnViewClickListener() {
            // Same left, right and centre handling as the listener set above.
            @Override
            public void leftClick() throws ParseException {
                timeView.setTimeText(timeType, false, false);
                dayStr = timeView.endTimeString;
                refreshSleepChartView();
            }

            @Override
            public void rightClick() throws ParseException {
                timeView.setTimeText(timeType, true, false);
                dayStr = timeView.endTimeString;
                refreshSleepChartView();
            }

            @Override
            public void centerClick() {
                calenRelativeLayout.setVisibility(View.VISIBLE);
            }
        });

        // Caps the calendar at the opening day so later days cannot be picked. A parse failure
        // gives 0, the epoch.
        calendarView.setMaxDate(date2TimeStamp(dayStr, "yyyy-MM-dd"));
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                calenRelativeLayout.setVisibility(View.GONE);
                // CalendarView months start at 0, hence the +1. Month 0 and day 5 become "-01-05",
                // zero-padded to keep the "yyyy-MM-dd" form used for database lookups.
                dayStr = year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", dayOfMonth);
                // Writing the picked day into the bar before setTimeText lets the bar rebuild its
                // period around that day.
                timeView.endTimeString = dayStr;
                try {
                    timeView.setTimeText(timeType, false, true);
                    if (timeType == 0) {
                        refreshDayUIData();
                    }
                    refreshSleepChartView();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        });
        // The history listeners are installed before the request is written, so no reply packet
        // arrives without a handler. The spinner is hidden after at most 5 seconds, or earlier by
        // a write failure or by the eighth parsed record.
        if (MyBleManager.getInstance().connectDevice != null) {
            bleDataReceive();
            getHisBleData();
            loadProgressBar.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadProgressBar.setVisibility(View.GONE);
                }
            }, 5 * 1000);
        }
    }

    /**
     * Registers three activity-level callbacks: a packet count for multi-packet replies, packet
     * data, and write failures for the history command.
     */
    private void bleDataReceive() {
        MyBleManager.getInstance().setLongValueSizeListener(new MyBleManager.LongValueSizeListener() {
            @Override
            public void getPackCount(int count, int group, int cmd) {
                // A new count replaces the old one; packNo is not reset here.
                packSize = count;
            }
        });
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int cmd, int subCmd, byte[] dataBytes) {
                // Only packets with cmd 0x07 and sub-command 3 are treated as history. Their bytes
                // are appended to sleepValues, and when the packet count reaches packSize the
                // whole record is parsed and the counter restarts for the next record.
                if (cmd == 0x07 && subCmd == 3) {
                    packNo++;
                    for (int i = 0; i < dataBytes.length; i++) {
                        sleepValues.add((int) dataBytes[i]);
                    }
                    if (packNo == packSize) {
                        packNo = 0;
                        addToDBManager(sleepValues);
                    }
                }
            }

            @Override
            public void bleLckData(int state, int leng, int group, int cmd) {

            }
        });
        mActivity.setBleWriteFailListener(new MainActivity.BleWriteFailListener() {
            @Override
            public void writeBleFail(int cmd, int subCmd) {
                // A failed history write would leave the spinner up until its timer ends, so it is
                // hidden at once.
                if (cmd == 0x07 && subCmd == 3) {
                    loadProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Parses one history record. Index 0 is the year minus 2000, 1 the month, 2 the day, 4 the
     * score and 5 the point count; index 3 is not read. From index 6 each point is an hour,
     * minute, stage triple, and each point opens a segment that ends at the next point and carries
     * the opening point's stage.
     */
    private void addToDBManager(ArrayList<Integer> hisValues) {
        ++hisCount;
        //解析历史存储数据
        int year = 2000 + hisValues.get(0);
        int month = hisValues.get(1);
        int day = hisValues.get(2);
        String time = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
        int sleepScore = hisValues.get(4);
        int pointCount = hisValues.get(5);

        // A day is saved only if it has points, the database has no rows for it yet, and it is not
        // today. Repeated reads therefore never duplicate a day, and today always comes from the
        // live list.
        if (pointCount > 0) {
            ArrayList<SleepModel> arr = myDBManager.querySleepData(time);
            //数据库没有某天数据且不是今天的时候才存入
            if (arr.size() == 0 && !time.equals(todayStr)) {
                //整体
                String sleepStartHour = String.format("%02d", hisValues.get(6));
                String sleepStartMinute = String.format("%02d", hisValues.get(7));
                String sleepStartTime = sleepStartHour + ":" + sleepStartMinute;

                // The last point gives the wake time. With 4 points its hour and minute sit at
                // indexes 15 and 16.
                String sleepEndHour = String.format("%02d", hisValues.get((pointCount - 1) * 3 + 6));
                String sleepEndMinute = String.format("%02d", hisValues.get((pointCount - 1) * 3 + 7));
                String sleepEndTime = sleepEndHour + ":" + sleepEndMinute;
                // A single point has no following point, so it makes no segment and nothing is
                // stored for that day.
                if (pointCount > 1) {
                    for (int i = 0; i < pointCount - 1; i++) {
                        int hisClassify = hisValues.get(i * 3 + 6 + 2);
                        int hisStartHour = hisValues.get(i * 3 + 6);
                        int hisStartMinite = hisValues.get(i * 3 + 6 + 1);
                        int hisEndHour = hisValues.get((i + 1) * 3 + 6);
                        int hisEndMinite = hisValues.get((i + 1) * 3 + 6 + 1);
                        // Crossing midnight adds 24 to the end hour, and a smaller end minute
                        // borrows an hour. For 23:50 to 00:20 the end hour becomes 24 then 23,
                        // giving 0*60+60+20-50 = 30 minutes.
                        if (hisEndHour < hisStartHour) {
                            hisEndHour = 24 + hisEndHour;
                        }
                        int minute;
                        if (hisStartMinite > hisEndMinite) {
                            hisEndHour = hisEndHour - 1;
                            minute = (hisEndHour - hisStartHour) * 60 + 60 + hisEndMinite - hisStartMinite;
                        } else {
                            minute = (hisEndHour - hisStartHour) * 60 + hisEndMinite - hisStartMinite;
                        }
                        // Every segment row of the day repeats the same score and overall start
                        // and end times, so readers can take them from any row.
                        SleepModel newModel = new SleepModel(time, minute, hisClassify, sleepScore, sleepStartTime, sleepEndTime);
                        myDBManager.addSleepData(newModel);
                    }
                }
            }
        }
        // hisValues is the same list as sleepValues when called from the packet handler, so
        // clearing it empties the buffer for the next record, whether or not this one was saved.
        sleepValues.clear();
        if (hisCount >= 8) {
            loadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the packet and record counters, then sends the history command with an empty payload
     * and a header built by the command manager.
     */
    private void getHisBleData() {
        packNo = 0;
        hisCount = 0;
        CommandModel commandModel = new CommandModel("获取历史睡眠", 3, 7);
        byte[] headerBytes = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, new byte[]{});
        headerBytes = MyBleCmdManager.getInstance().appendBleHeaderData(headerBytes, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, headerBytes);
    }

    /**
     * Replaces sleepArr with the stored segments of one day; an unknown day leaves it empty.
     */
    private void queryOndayDBData(String time) {
        sleepArr.clear();
        sleepArr = myDBManager.querySleepData(time);
    }

    /**
     * Sums segment minutes by stage: 1 is light, 2 is deep, and any other stage counts as awake.
     * Percentages use light plus deep only, so waking time does not lower them.
     */
    private void refreshDayUIData() {
        if (sleepArr.size() > 0) {
            int lightTotalTime = 0;
            int deepTotalTime = 0;
            int wakeTotalTime = 0;
            int sleepTotalTime = 0;
            for (int i = 0; i < sleepArr.size(); i++) {
                SleepModel model = sleepArr.get(i);
                if (model.sleepType == 1) {
                    lightTotalTime += model.sleepTime;
                    sleepTotalTime += model.sleepTime;
                } else if (model.sleepType == 2) {
                    deepTotalTime += model.sleepTime;
                    sleepTotalTime += model.sleepTime;
                } else {
                    wakeTotalTime += model.sleepTime;
                }
            }

            //浅睡
            int lightH = lightTotalTime / 60;
            int lightM = lightTotalTime % 60;
            lightTime.setText(lightH + getString(R.string.hour) + lightM + getString(R.string.Minute));
            // Integer division rounds down. Light 150 and deep 90 minutes give 150*100/240 = 62%.
            int percent = sleepTotalTime > 0 ? lightTotalTime * 100 / sleepTotalTime : 0;
            lightPercent.setText(percent + "%");

            //深睡
            if (lightTotalTime > 0) {
                // Deep is shown as the remainder so the two shares add up to 100: 38% in the
                // example above, where a direct division would give 37%.
                deepPercent.setText((100 - percent) + "%");
            } else {
                int deepPercent = sleepTotalTime > 0 ? deepTotalTime * 100 / sleepTotalTime : 0;
                this.deepPercent.setText(deepPercent + "%");
            }
            int deepH = deepTotalTime / 60;
            int deepM = deepTotalTime % 60;
            deepTime.setText(deepH + getString(R.string.hour) + deepM + getString(R.string.Minute));

            //觉醒
            int wakeH = wakeTotalTime / 60;
            int wakeM = wakeTotalTime % 60;
            wakeTime.setText(wakeH + getString(R.string.hour) + wakeM + getString(R.string.Minute));
        } else {
            //深睡
            deepTime.setText("0" + getString(R.string.hour) + "0" + getString(R.string.Minute));
            //浅睡
            lightTime.setText("0" + getString(R.string.hour) + "0" + getString(R.string.Minute));
            deepPercent.setText("0%");
            lightPercent.setText("0%");
            //觉醒
            wakeTime.setText("0" + getString(R.string.hour) + "0" + getString(R.string.Minute));
        }
    }

    /**
     * Builds week or month data from timesArr. Each day with data adds one light model and one
     * deep model if non-zero, using the first row's score and times. Each empty day adds a stage-3
     * placeholder of 0 minutes, so the chart still gets an entry for it. Waking time is left out
     * of the totals.
     */
    private void getValueDataFromDB() {
        sleepArr.clear();
        int sumScore = 0;
        int totalTime = 0;
        ArrayList<String> starts = new ArrayList<>();
        ArrayList<String> ends = new ArrayList<>();
        int availableDay = 0;
        for (int i = 0; i < timesArr.size(); i++) {
            String time = timesArr.get(i);
            ArrayList<SleepModel> arr;
            // Today is never stored by addToDBManager, so it is built from the live list instead.
            if (time.equals(todayStr)) {
                arr = todaySleepValuesToModelArr(todaySleepValues);
            } else {
                arr = myDBManager.querySleepData(time);
            }
            if (arr.size() > 0) {
                ++availableDay;
                int dayLightTotal = 0;
                int dayDeepTotal = 0;
                for (int j = 0; j < arr.size(); j++) {
                    SleepModel model = arr.get(j);
                    if (model.sleepType == 1) {
                        dayLightTotal += model.sleepTime;
                    } else if (model.sleepType == 2) {
                        dayDeepTotal += model.sleepTime;
                    }
                }

                //当天的浅睡
                if (dayLightTotal > 0) {
                    SleepModel lightModel = new SleepModel(timesArr.get(i), dayLightTotal, 1, arr.get(0).sleepScore, arr.get(0).sleepStartTime, arr.get(0).sleepEndTime);
                    sleepArr.add(lightModel);
                }
                //深睡
                if (dayDeepTotal > 0) {
                    SleepModel deepModel = new SleepModel(timesArr.get(i), dayDeepTotal, 2, arr.get(0).sleepScore, arr.get(0).sleepStartTime, arr.get(0).sleepEndTime);
                    sleepArr.add(deepModel);
                }
                totalTime += dayLightTotal + dayDeepTotal;
                // Start and end times are added only for days with data, so both lists have
                // exactly availableDay entries.
                starts.add(arr.get(0).sleepStartTime);
                ends.add(arr.get(0).sleepEndTime);

                sumScore += arr.get(0).sleepScore;
            } else {
                SleepModel model = new SleepModel(timesArr.get(i), 0, 3, 0, "", "");
                sleepArr.add(model);
            }
        }
        refreshBalanceUIData(sumScore, totalTime, availableDay, starts, ends);
    }

    /**
     * Shows averages over the days that had data. With no such day it shows zeros and the no-data
     * text instead of dividing by zero.
     */
    private void refreshBalanceUIData(int sumScore, int totalTime, int availableDay, ArrayList<String> starts, ArrayList<String> ends) {
        int avgTime;
        int avgScore;
        int avgStartTime;
        int avgEndTime;
        int startTimeHour;
        int startTimeMinute;

        if (availableDay == 0) {
            scoreText.setText("0");
            scoreStatu.setText(getString(R.string.poor));
            this.totalTime.setText("00:00");
            balaceTime.setText("00:00");
            balanceStart.setText(getString(R.string.no_data));
            balanceWake.setText(getString(R.string.no_data));
        } else {
            //平均评分
            avgScore = sumScore / availableDay;
            scoreText.setText(avgScore + "");
            refreshScoreStatu(avgScore);
            //总时间按时:分显示
            int ttHour = totalTime / 60;
            int ttMinute = totalTime % 60;
            // Total minutes split into hours and minutes: 500 gives 8 hours 20 minutes.
            this.totalTime.setText(ttHour + getString(R.string.Hour) + ttMinute + getString(R.string.Minute));
            //平均时间按时:分显示
            avgTime = totalTime / availableDay;
            int avgHour = avgTime / 60;
            int avgMinute = avgTime % 60;
            balaceTime.setText(avgHour + getString(R.string.Hour) + avgMinute + getString(R.string.Minute));


            //计算平均开始时间和醒来时间
            int totalStartTime = 0;
            int totalEndTime = 0;
            for (int i = 0; i < starts.size(); i++) {
                // Times must be "HH:mm", as built by the parsers above; a placeholder's empty time
                // never reaches here.
                String[] arr = starts.get(i).split(":");
                startTimeHour = Integer.parseInt(arr[0]);
                startTimeMinute = Integer.parseInt(arr[1]);
                // Hours before noon are shifted by 24 so times on both sides of midnight average
                // sensibly. 23:00 and 01:00 give 1380 and 1500 minutes, averaging 1440, which is
                // hour 24, shown as 00:00.
                if (startTimeHour < 12) {
                    startTimeHour += 24;
                }
                totalStartTime = totalStartTime + startTimeHour * 60 + startTimeMinute;

                String[] endArr = ends.get(i).split(":");
                int endTimeHour = Integer.parseInt(endArr[0]);
                int endTimeMinite = Integer.parseInt(endArr[1]);
                if (endTimeHour < 12) {
                    endTimeHour += 24;
                }
                totalEndTime += (endTimeHour * 60 + endTimeMinite);
            }
            // Dividing by availableDay matches the list sizes because starts and ends hold one
            // entry per day with data.
            avgStartTime = totalStartTime / availableDay;
            int avgStartHour = avgStartTime / 60;
            if (avgStartHour > 23) {
                avgStartHour = avgStartHour - 24;
            }
            int avgStartMinute = avgStartTime % 60;
            String startTimeStr = String.format("%02d", avgStartHour) + ":" + String.format("%02d", avgStartMinute);
            balanceStart.setText(startTimeStr);

            avgEndTime = totalEndTime / availableDay;
            int avgEndHour = avgEndTime / 60;
            if (avgEndHour > 23) {
                avgEndHour = avgEndHour - 24;
            }
            int avgEndMinute = avgEndTime % 60;
            String endTimeStr = String.format("%02d", avgEndHour) + ":" + String.format("%02d", avgEndMinute);
            balanceWake.setText(endTimeStr);
        }
    }

    /**
     * Shows the band of the score beside it: 60 or less is poor, 61 to 80 medium, 81 to 90 good,
     * and above 90 excellent.
     */
    private void refreshScoreStatu(int score) {
        if (score <= 60) {
            scoreStatu.setText(getString(R.string.poor));
        } else if (score > 60 && score <= 80) {
            scoreStatu.setText(getString(R.string.medium));
        } else if (score > 80 && score <= 90) {
            scoreStatu.setText(getString(R.string.good));
        } else {
            scoreStatu.setText(getString(R.string.excellent));
        }
    }

    /**
     * Converts the live list into segments for todayStr. It has the same layout as a history
     * record but without the date fields, so the triples start at index 2. At least two points are
     * needed to form a segment; otherwise the result is empty.
     */
    private ArrayList<SleepModel> todaySleepValuesToModelArr(ArrayList<Integer> values) {
        int sleepScore = values.get(0);
        int pointCount = values.get(1);
        ArrayList<SleepModel> arr = new ArrayList<>();
        if (pointCount > 1) {
            String sleepStartHour = String.format("%02d", values.get(2));
            String sleepStartMinute = String.format("%02d", values.get(3));
            String sleepStartTime = sleepStartHour + ":" + sleepStartMinute;

            // The last point gives the wake time. With 3 points its hour and minute sit at indexes
            // 8 and 9.
            String sleepEndHour = String.format("%02d", values.get((pointCount - 1) * 3 + 2));
            String sleepEndMinute = String.format("%02d", values.get((pointCount - 1) * 3 + 3));
            String sleepEndTime = sleepEndHour + ":" + sleepEndMinute;

            for (int i = 0; i < pointCount - 1; i++) {
                int hisClassify = values.get(i * 3 + 2 + 2);
                int hisStartHour = values.get(i * 3 + 2);
                int hisStartMinite = values.get(i * 3 + 2 + 1);
                int hisEndHour = values.get((i + 1) * 3 + 2);
                int hisEndMinite = values.get((i + 1) * 3 + 2 + 1);

                // Same midnight and minute-borrow handling as in addToDBManager: 22:40 to 01:10 is
                // 2*60+60+10-40 = 150 minutes.
                if (hisEndHour < hisStartHour) {
                    hisEndHour = 24 + hisEndHour;
                }
                int minute;
                if (hisStartMinite > hisEndMinite) {
                    hisEndHour = hisEndHour - 1;
                    minute = (hisEndHour - hisStartHour) * 60 + 60 + hisEndMinite - hisStartMinite;
                } else {
                    minute = (hisEndHour - hisStartHour) * 60 + hisEndMinite - hisStartMinite;
                }
                SleepModel model = new SleepModel(todayStr, minute, hisClassify, sleepScore, sleepStartTime, sleepEndTime);
                arr.add(model);
            }
        }
        return arr;
    }

    //刷新柱状图数据
    private void refreshSleepChartView() {
        // Sets the chart's period first, then rebuilds sleepArr: the week or month aggregation for
        // tabs other than day, and for day either the stored segments or today's live list plus
        // the stage totals. The chart, and in day mode the score, are then updated from sleepArr.
        try {
            sleepChatView.setTimeAndData(timeType, dayStr);
            if (timeType != 0) {
                getValueDataFromDB();
            } else {
                if (timeType == 0) {
                    if (!dayStr.equals(todayStr)) {
                        queryOndayDBData(dayStr);
                    } else {
                        sleepArr = todaySleepValuesToModelArr(todaySleepValues);
                    }
                    refreshDayUIData();
                }
            }
            sleepChatView.setValues(sleepArr);
            // In day mode the score comes from the first segment, since every row of a day carries
            // the same score. A day without segments shows 0, which rates as poor.
            if (timeType == 0) {
                if (sleepArr.size() > 0) {
                    SleepModel model = sleepArr.get(0);
                    sleepChatView.setDayStartAndEndTime(model.sleepStartTime, model.sleepEndTime);
                    scoreText.setText(model.sleepScore + "");
                    refreshScoreStatu(model.sleepScore);
                } else {
                    scoreText.setText("0");
                    refreshScoreStatu(0);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity keeps only the current screen's listeners; this screen's end with it.
        mActivity.setMyBleValueListener(null);
        mActivity.setBleWriteFailListener(null);
    }

    /**
     * Parses the date in the default time zone and returns milliseconds since the epoch, or 0 if
     * the string is null or does not match the pattern.
     */
    public static long date2TimeStamp(String date_str, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(date_str).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Day mode shows the stage breakdown with the tip below it. The other modes show the total and
     * average section, with the tip below the score card. The old BELOW rule is removed first so
     * only one anchor applies.
     */
    private void changeTipLayoutParams() {
        if (timeType == 0) {
            smfbLayout.setVisibility(View.VISIBLE);
            smTimeLayout.setVisibility(View.GONE);
            tipPar.removeRule(RelativeLayout.BELOW);
            tipPar.addRule(RelativeLayout.BELOW, R.id.last_section);
            tipText.setLayoutParams(tipPar);
        } else {
            smfbLayout.setVisibility(View.GONE);
            smTimeLayout.setVisibility(View.VISIBLE);
            tipPar.removeRule(RelativeLayout.BELOW);
            tipPar.addRule(RelativeLayout.BELOW, R.id.score_view);
            tipText.setLayoutParams(tipPar);
        }
    }

}
