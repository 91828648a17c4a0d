/*
 * Shows step, calorie and distance totals for a day, a week or a 30-day month, with a line chart
 * and a completion gauge against the step target. Today's records come in as raw bytes in the
 * fragment arguments and are parsed once. Every other day is read from MyDBManager, which this
 * fragment fills by sending a BLE history request when it starts. The day/week/month tab sets
 * timeType, and the arrows and calendar move dayStr. Each change then runs refreshLineChartView,
 * which rebuilds activityArr and valurArrList and passes them to refreshUI and the chart. timesArr
 * and weekDayValueArr hold whatever LineChartView last reported through its listeners.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.home.homeModel.ActivityModel;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.LineChartView;
import com.zentetor.honglinapp.util.LineProgressView;
import com.zentetor.honglinapp.util.MyDBManager;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 活动（步数）数据页面
 */

public class ActivityFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;


    private TextView percentTitle;
    private TextView percentValue;
    private DayWeekMonthView dayWeekMonthView;
    private CalenTimeSelView timeView;
    private LineChartView lineChartView;
    private CalendarView calendarView;
    private RecyclerView weekProListView;
    private RelativeLayout percentView;
    private RelativeLayout calenRelativeLayout;
    private RelativeLayout lineProgressView;
    private LineProgressView lineProgress;
    private LoadingView loadProgressBar;
    private TextView bushuText;
    private TextView kllText;
    private TextView distanceText;
    private TextView bushuTargetText;


    /**
     * Display mode chosen by tab position: 0 is a single day, 1 is a week, and any other value is
     * treated as the month view.
     */
    private int timeType = 0;
    // 周统计 的 日期记录
    private ArrayList<String> weekDayValueArr = new ArrayList<>();
    // 记录 时间数组
    private ArrayList<String> timesArr = new ArrayList<>();
    // 记录 当前显示的 数据模型 数组
    private ArrayList<ActivityModel> activityArr = new ArrayList<>();
    // 记录 当天 蓝牙数据解析 得到 的 时间 数据模型 数组
    private ArrayList<ActivityModel> todayModelArr = new ArrayList<>();

    // 图表展示用   数值
    private ArrayList<Integer> valurArrList = new ArrayList<>();
    /**
     * dayStr is the end date of the range on screen, as "yyyy-MM-dd". todayStr stays at the date
     * passed in, so that date is served from todayModelArr rather than from the database.
     */
    private String dayStr;
    private String todayStr;


    private MyDBManager myDBManager;
    private YuanProAdapter adapter;


    /**
     * packSize is the number of BLE packets the next history record spans, as reported by
     * LongValueSizeListener. packNo counts packets received so far, and activityValue collects
     * their bytes until the record is complete.
     */
    private int packSize = 1;
    private int packNo = 0;
    private ArrayList<Byte> activityValue = new ArrayList<>();


    /**
     * Counts completed history records, including ones that addToDBManager discards. The loading
     * spinner is hidden once this reaches 8.
     */
    private int hisCount;

    /*************************
     *生命周期
     *************************/


    public static ActivityFragment newInstance(String param1, String param2) {
        ActivityFragment fragment = new ActivityFragment();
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

        View view = inflater.inflate(R.layout.fragment_activity, container, false);
        ((TextView) view.findViewById(R.id.nav_title)).setText(getString(R.string.activity));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UniversalMethod.isFastClick()) return;
                mActivity.back();
            }
        });
        // 加载进度条
        loadProgressBar = view.findViewById(R.id.load_progressbar);
        // 按天周月 选择按钮
        dayWeekMonthView = view.findViewById(R.id.top_bt);
        // 时间切换 view
        timeView = view.findViewById(R.id.time_sel_view);
        // 折线图表 view
        lineChartView = view.findViewById(R.id.line_char);
        // 日历 选择 view
        calendarView = view.findViewById(R.id.calenderView);
        calenRelativeLayout = view.findViewById(R.id.calenderView_frame);
        // Tapping the shaded area around the calendar closes it without changing the date.
        view.findViewById(R.id.calenderView_shadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calenRelativeLayout.setVisibility(View.GONE);
            }
        });
        calendarView = view.findViewById(R.id.calenderView);
        // 计数完成度 统计
        percentView = view.findViewById(R.id.percent_view);
        // 设置 圆角
        percentView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Rounds the corners by 5dp. Together with setClipToOutline, this also clips the
                // children to the rounded shape.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UniversalMethod.dp2px(getContext(), 5));
            }
        });
        percentView.setClipToOutline(true);
        // 统计完成度 条形view
        lineProgressView = view.findViewById(R.id.line_progress_view);
        // 条形 完成 度
        lineProgress = view.findViewById(R.id.line_progress);
        // 圆点的 完成 度
        weekProListView = view.findViewById(R.id.yuan_pro_listview);
        // A one-row horizontal grid with vertical scrolling turned off, so the week's completion
        // dots stay on a single line.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        weekProListView.setLayoutManager(layoutManager);
        // 统计完成度 标题
        percentTitle = view.findViewById(R.id.line_percent_title);
        // 完成度数值
        percentValue = view.findViewById(R.id.percent_value);
        // 步数control
        bushuText = view.findViewById(R.id.bushu_text);
        kllText = view.findViewById(R.id.kll_text);
        distanceText = view.findViewById(R.id.distance_text);
        bushuTargetText = view.findViewById(R.id.bushu_target);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // 获取步数 目标数
        bushuTargetText.setText(String.valueOf(mActivity.bushuTaget));

        // 获取主界面 传来的 数据
        Bundle bundle = getArguments();
        // The arguments bundle must carry "nowDay" and "activityData" as well. newInstance only
        // stores param1 and param2, so the caller has to add these two keys.
        dayStr = bundle.getString("nowDay");
        todayStr = dayStr;
        // 获取 今日解析 的 数据模型 数组
        todayModelArr = byteArrToModelArr((ArrayList<Byte>) bundle.getSerializable("activityData"), dayStr);


        // 克隆数组
        activityArr = new ArrayList<>(todayModelArr);

        // 设置  按钮 颜色  已数据 颜色 保持一致
        dayWeekMonthView.setBgColor(Color.parseColor("#F5B224"));
        // 周月 日选择 按钮 回调
        dayWeekMonthView.setOnItemClickLitener(new DayWeekMonthView.OnItemClickLitener() {
            @Override
            public void onItemClick(int position) throws ParseException {
                timeType = position;
                // Passing isTabClick as true rebuilds the range so that it ends on the current end
                // date, rather than shifting it.
                timeView.setTimeText(timeType, false, true);
                ViewGroup.LayoutParams lp = percentView.getLayoutParams();
                // In week mode the bar gauge is replaced by a row of dots. The adapter is created
                // only on the first visit, with the step target as its maximum, and the panel
                // grows from 80dp to 100dp to fit the dots.
                if (timeType == 1) {
                    percentTitle.setText(getString(R.string.Daily_average_step_completion_rate));
                    lineProgressView.setVisibility(View.GONE);
                    weekProListView.setVisibility(View.VISIBLE);
                    if (adapter == null) {
                        adapter = new YuanProAdapter(getContext());
                        adapter.setMaxValue(mActivity.bushuTaget);
                        weekProListView.setAdapter(adapter);
                    }
                    lp.height = UniversalMethod.dp2px(getContext(), 100);
                } else {
                    if (timeType == 0) {
                        percentTitle.setText(getString(R.string.Step_target_completion_rate));
                    } else {
                        percentTitle.setText(getString(R.string.Daily_average_step_completion_rate));
                    }
                    lineProgressView.setVisibility(View.VISIBLE);
                    weekProListView.setVisibility(View.GONE);
                    lp.height = UniversalMethod.dp2px(getContext(), 80);
                }
                percentView.setLayoutParams(lp);
                refreshLineChartView();
            }
        });
        // Day mode uses neither timesArr nor weekDayValueArr, so drawing here works even though
        // those two listeners are registered only afterwards.
        refreshLineChartView();
        // 折线 传来的 时间数组
        lineChartView.setQueryTimeArrListener(new LineChartView.QueryTimeArrListener() {
            @Override
            public void getQueryTimes(ArrayList<String> timeArr) {
                // This list of dates for the current range is read by getValueDataFromDB and is
                // the divisor for the averages in refreshUI. For that reason refreshLineChartView
                // calls setTime before reading it.
                timesArr = timeArr;
            }
        });
        lineChartView.setmWeekValueListener(new LineChartView.WeekValueListener() {
            @Override
            public void getWeekDayValue(ArrayList<String> valueArr) {
                weekDayValueArr = valueArr;
            }
        });
        // 设置 初始显示时间
        timeView.setTimeText(dayStr);
        timeView.setOnViewClickListener(new CalenTimeSelView.OnViewClickListener() {
            @Override
            public void leftClick() throws ParseException {
                timeView.setTimeText(timeType, false, false);
                // dayStr tracks the end of the range that setTimeText just computed, so the chart
                // and the label stay in step.
                dayStr = timeView.endTimeString;
                refreshLineChartView();
            }

            @Override
            public void rightClick() throws ParseException {
                timeView.setTimeText(timeType, true, false);
                dayStr = timeView.endTimeString;
                refreshLineChartView();
            }

            @Override
            public void centerClick() {
                calenRelativeLayout.setVisibility(View.VISIBLE);
            }
        });
        // Stops the calendar at the date passed in. date2TimeStamp returns 0 if that string fails
        // to parse.
        calendarView.setMaxDate(date2TimeStamp(dayStr, "yyyy-MM-dd"));

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                calenRelativeLayout.setVisibility(View.GONE);
                // CalendarView months are zero-based, so 1 is added. For example, month 0 and day
                // 5 give "-01-05" after the year.
                dayStr = year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", dayOfMonth);
                // Setting the end date first lets setTimeText, called with isTabClick true,
                // rebuild the whole range so that it ends on the picked day.
                timeView.endTimeString = dayStr;
                try {
                    timeView.setTimeText(timeType, false, true);
                    refreshLineChartView();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        myDBManager = MyDBManager.getInstance(getContext());

        // 蓝牙数据接收
        bleDataReceive();
        // 获取 历史 蓝牙数据
        getHisBleData();

        // The spinner hides after 5 seconds at the latest. It can hide earlier on a failed history
        // write or when the eighth record arrives.
        loadProgressBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadProgressBar.setVisibility(View.GONE);
            }
        }, 5000);

    }


    /******************************
     *自定义方法
     ******************************/


    /**
     * 刷新图表
     **/
    private void refreshLineChartView() {
        try {
            // The chart is given the mode and the end date first, because its listeners supply the
            // dates that the steps below read.
            lineChartView.setTime(timeType, dayStr, 4);
            if (timeType != 0) {
                getValueDataFromDB();
                if (timeType == 1) {
                    // adapter is non-null here. timeType only becomes 1 inside the tab callback,
                    // and that callback creates the adapter first.
                    adapter.setDayStrArrAndValueArr(weekDayValueArr, valurArrList);
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (timeType == 0) {
                    // Today is drawn from the bytes passed in at start-up; any earlier day is
                    // loaded from the database.
                    if (dayStr.equals(todayStr)) {
                        valurArrList.clear();
                        activityArr.clear();
                        activityArr.addAll(todayModelArr);
                        for (int i = 0; i < activityArr.size(); i++) {
                            ActivityModel model = activityArr.get(i);
                            valurArrList.add(model.bushu);
                        }
                    } else {
                        queryOndayDBData(dayStr);
                    }
                }
            }

            // Totals are refreshed before the chart receives the step series that was just
            // rebuilt.
            refreshUI();
            lineChartView.setValues(valurArrList);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    // 获取 历史 蓝牙数据
    private void getHisBleData() {
        // Resets both counters so that the packet grouping and the spinner threshold start fresh
        // for this request.
        packNo = 0;
        hisCount = 0;
        CommandModel commandModel = new CommandModel("获取历史运动", 0x03, 0x05);

        // The header is built with an empty payload and then wrapped for sending.
        byte[] headerData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, new byte[0]);
        byte[] writeHeaderData = MyBleCmdManager.getInstance().appendBleHeaderData(headerData, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, writeHeaderData);
    }

    private void bleDataReceive() {
        MyBleManager.getInstance().setLongValueSizeListener(new MyBleManager.LongValueSizeListener() {
            @Override
            public void getPackCount(int count, int group, int cmd) {
                // Only the count is kept. It tells the value listener below how many packets make
                // up one record.
                packSize = count;
            }
        });
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int cmdType, int subCmd, byte[] value) {
                // Only history activity replies are handled. Packets are appended to activityValue
                // until packNo reaches packSize. The joined bytes are then stored as one record
                // and the buffer is cleared for the next record.
                if (cmdType == 0x05 && subCmd == 0x03) {
                    packNo++;
                    for (int j = 0; j < value.length; j++) {
                        activityValue.add(value[j]);
                    }
                    if (packNo == packSize) {
                        packNo = 0;
                        addToDBManager(activityValue);
                        activityValue.clear();
                    }
                }
            }

            @Override
            public void bleLckData(int state, int leng, int group, int cmd) {
            }
        });
        mActivity.setBleWriteFailListener(new MainActivity.BleWriteFailListener() {
            @Override
            public void writeBleFail(int cmdType, int subCmd) {
                // If the history request cannot be written, no replies will come, so the spinner
                // is hidden at once.
                if (cmdType == 0x05 && subCmd == 0x03) {
                    loadProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    // 存储蓝牙历史数据到数据库
    private void addToDBManager(ArrayList<Byte> list) {
        // Counted before any validation, so rejected or already-stored records still move the
        // spinner towards its limit.
        hisCount++;
        if (hisCount >= 8) {
            loadProgressBar.setVisibility(View.GONE);
        }
        if (list.size() < 6) {
            return;
        }
        // Byte 0 is the year after 2000, byte 1 the month and byte 2 the day. Byte 3 is not read.
        int year = list.get(0) + 2000;
        int month = list.get(1);
        int day = list.get(2);

        // Built in the same "yyyy-MM-dd" form as dayStr, so queryActivityData can find it later.
        String dateString = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
        // If any row already exists for this date, the whole record is skipped, which prevents
        // duplicates when history is fetched again.
        if (myDBManager.queryActivityData(dateString).size() > 0) {
            // 数据 存在。
            return;
        }

        // The record count sits in bytes 4 and 5 with the low byte first. Two zero bytes pad it to
        // four bytes for bytesToIntLittle.
        byte[] sizeBytes = new byte[]{list.get(4), list.get(5), 0x00, 0x00};
        int recordCount = UniversalMethod.bytesToIntLittle(sizeBytes, 0);

        byte[] dataBytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            dataBytes[i] = list.get(i);
        }
        if (!hasActivityRecords(dataBytes, recordCount)) {
            return;
        }


        // After the 6-byte header come count step values, a 2-byte gap, count distance values,
        // another 2-byte gap, then count calorie values, each 4 bytes. With count 2, steps are at
        // 6 and 10, distances at 16 and 20, and calories at 26 and 30.
        for (int i = 0; i < recordCount; i++) {
            int step = UniversalMethod.bytesToIntLittle(dataBytes, 6 + i * 4);
            int kll = UniversalMethod.bytesToIntLittle(dataBytes, 6 + recordCount * 4 + 2 + recordCount * 4 + 2 + i * 4);
            int distance = UniversalMethod.bytesToIntLittle(dataBytes, 6 + recordCount * 4 + 2 + i * 4);
            ActivityModel model = new ActivityModel(dateString, step, kll, distance);
            myDBManager.addActivityData(model);
        }
    }



    /**
     * 根据日期字符串 获取 当天的 数据 模型
     **/
    private ArrayList<ActivityModel> byteArrToModelArr(ArrayList<Byte> value, String activityDateString) {
        // Uses the same layout as addToDBManager. The date comes from the caller instead of bytes
        // 0 to 2, which are ignored here.
        ArrayList<ActivityModel> modelArr = new ArrayList<>();
        if (value.size() < 6) {
            return modelArr;
        }
        byte[] sizeBytes = new byte[]{value.get(4), value.get(5), 0x00, 0x00};
        int recordCount = UniversalMethod.bytesToIntLittle(sizeBytes, 0);
        byte[] dataBytes = new byte[value.size()];
        for (int i = 0; i < value.size(); i++) {
            dataBytes[i] = value.get(i);
        }
        if (!hasActivityRecords(dataBytes, recordCount)) {
            return modelArr;
        }
        for (int i = 0; i < recordCount; i++) {
            int step = UniversalMethod.bytesToIntLittle(dataBytes, 6 + i * 4);
            int kll = UniversalMethod.bytesToIntLittle(dataBytes, 6 + recordCount * 4 + 2 + recordCount * 4 + 2 + i * 4);
            int distance = UniversalMethod.bytesToIntLittle(dataBytes, 6 + recordCount * 4 + 2 + i * 4);
            ActivityModel model = new ActivityModel(activityDateString, step, kll, distance);
            modelArr.add(model);
        }
        return modelArr;
    }

    /**
     * 日期计数数据 刷新
     */
    private void refreshUI() {
        // 步数 总和
        int bushuCount = 0;
        // 卡路里 总和
        int kllCount = 0;
        //距离总和
        int distanceCount = 0;
        // 累加 各项 数据
        for (int j = 0; j < activityArr.size(); j++) {
            ActivityModel model = activityArr.get(j);
            bushuCount += model.bushu;
            kllCount += model.kll;
            distanceCount += model.distance;
        }
        // 距离换算
        float distance = (float) (distanceCount / 1000.0);
        // 实例化一个精度控制对象
        DecimalFormat df = new DecimalFormat("0.00");

        // 设置显示模式
        df.setRoundingMode(RoundingMode.HALF_UP);  // 四舍五入


        BigDecimal distanceDecimal = new BigDecimal(String.valueOf(distance));
        // 百分比 完成度
        int proValue = bushuCount * 100 / (mActivity.bushuTaget);
        if (timeType == 0) {
            bushuText.setText("" + bushuCount);
            kllText.setText("" + kllCount);
            if (distance > 0.0) {
                distanceText.setText(df.format(distanceDecimal.doubleValue()));
            } else {
                distanceText.setText("0");
            }
            percentValue.setText(proValue + "%");
            lineProgress.setProgress(proValue);
        } else {
            // Averages divide by every date in the range, including dates with no data. For
            // example, 35000 steps over a 7-day week shows 5000.
            bushuText.setText("" + (bushuCount / timesArr.size()));
            kllText.setText("" + (kllCount / timesArr.size()));
            if (distance > 0.0) {
                distanceText.setText(df.format(distanceDecimal.doubleValue() / timesArr.size()));
            } else {
                distanceText.setText("0");
            }
            // The percentage is averaged the same way. 35000 steps against a 5000 target gives
            // 700, and 700 / 7 shows 100%.
            percentValue.setText((proValue / timesArr.size()) + "%");
            // The week view shows its progress through the dot list, so only the month view
            // updates the bar here.
            if (timeType == 2) {
                lineProgress.setProgress(proValue / timesArr.size());
            }
        }
    }

    // 查询 数据库
    private void queryOndayDBData(String dateString) {
        activityArr.clear();
        valurArrList.clear();
        // activityArr is replaced by the database's list. A day without rows gives zero totals and
        // an empty chart series.
        activityArr = myDBManager.queryActivityData(dateString);
        if (activityArr.size() > 0) {
            for (int j = 0; j < activityArr.size(); j++) {
                ActivityModel model = activityArr.get(j);
                valurArrList.add(model.bushu);
            }
        }
    }

    // 周/月统计 数据查询
    private void getValueDataFromDB() {
        valurArrList.clear();
        activityArr.clear();
        ArrayList<ActivityModel> resultArr;
        // 查询  步数 数据
        for (int i = 0; i < timesArr.size(); i++) {
            String dateString = timesArr.get(i);
            // Each date adds exactly one chart value, so valurArrList lines up with timesArr.
            // Today is summed from todayModelArr instead of the database.
            if (dateString.equals(todayStr)) {
                int valueBushu = 0;
                int valueKll = 0;
                int valueDistance = 0;
                for (ActivityModel model : todayModelArr) {
                    valueBushu += model.bushu;
                    valueKll += model.kll;
                    valueDistance += model.distance;
                }

                ActivityModel model = new ActivityModel(dateString, valueBushu, valueKll, valueDistance);
                activityArr.add(model);
                valurArrList.add(valueBushu);
            } else {
                resultArr = myDBManager.queryActivityData(dateString);
                int valueBushu = 0;
                int valueKll = 0;
                int valueDistance = 0;
                for (ActivityModel model : resultArr) {
                    valueBushu += model.bushu;
                    valueKll += model.kll;
                    valueDistance += model.distance;
                }
                // A date without rows adds no model, which leaves activityArr shorter, but still
                // adds a 0 to the chart series.
                if (resultArr.size() > 0) {
                    ActivityModel model = new ActivityModel(dateString, valueBushu, valueKll, valueDistance);
                    activityArr.add(model);
                }
                valurArrList.add(valueBushu);
            }

        }
    }

    // 数据长度 是否 足够 容纳 recordCount 条 记录（步数、距离、卡路里 各 4 字节）
    private static boolean hasActivityRecords(byte[] data, int recordCount) {
        // The 10 extra bytes are the 6-byte header plus the two 2-byte gaps. Long arithmetic keeps
        // a large count from overflowing. For example, 2 records need 34 bytes.
        return recordCount >= 0 && data.length >= 10L + 12L * recordCount;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity keeps only the current screen's listeners; this screen's end with it.
        mActivity.setMyBleValueListener(null);
        mActivity.setBleWriteFailListener(null);
    }

    /**
     * Parses with the default time zone and returns midnight of that date in milliseconds. It
     * returns 0 if parsing fails.
     */
    private long date2TimeStamp(String date_str, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(date_str).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
