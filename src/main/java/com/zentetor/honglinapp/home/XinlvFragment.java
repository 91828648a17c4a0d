/*
 * Shows heart-rate data as a line chart of one day by hour or of a range of days, with labels for
 * the average, maximum and minimum. On start it reads the chosen day from the arguments and wires
 * up the period buttons, the previous/next/center date bar and a calendar picker. When a BLE
 * device is connected, it asks for today's samples and, half a second later, for history. Incoming
 * packets are counted against packSize into receiveTodayValue or bleValue. Finished history days
 * are averaged per hour into the database, and a complete today transfer replaces todayValueList.
 * Chart redraws go through refreshLineChartView, which sets the chart's range and then computes
 * values on an executor thread.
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
import com.zentetor.honglinapp.home.homeModel.XinlvModel;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.LineChartView;
import com.zentetor.honglinapp.util.MyDBManager;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 心率页面
 * Use the {@link XinlvFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class XinlvFragment extends BaseFragment{

    private DayWeekMonthView dayWeekMonthView;
    private CalenTimeSelView timeView;
    private LineChartView lineChartView;

    /**
     * 0 shows a single day as hourly values; any other value shows one value per day listed in
     * timesArr.
     */
    private int timeType = 0;
    private RelativeLayout calenRelativeLayout;
    private CalendarView calendarView;

    private RelativeLayout dataView;
    private TextView dataTitle;
    private TextView balanceText;
    private TextView maxText;
    private TextView minText;

    /**
     * End of the range being shown, as yyyy-MM-dd. It is compared with todayStr to decide between
     * live BLE data and stored data.
     */
    private String dayStr;
    /**
     * Set once from the "nowDay" argument and never changed afterwards.
     */
    private String todayStr;

    private MyDBManager myDBManager;

    /**
     * Created in onActivityCreated; dealData runs its database reads and averaging here.
     */
    private ExecutorService executorService;


    /**
     * Days of the current chart range, replaced by the chart's callback; getValueDataFromDB walks
     * this list.
     */
    private ArrayList<String> timesArr = new ArrayList<>();
    /**
     * Today's samples, 12 per hour over 24 hours. getTodayBleData clears it, and it is refilled
     * only from a complete today transfer.
     */
    private ArrayList<Integer> todayValueList = new ArrayList<>();
    /**
     * Buffer filled packet by packet during a today transfer, before it is copied into
     * todayValueList.
     */
    private ArrayList<Integer> receiveTodayValue = new ArrayList<>();
    /**
     * Raw signed bytes of one history collection, cleared after it is stored or dropped.
     */
    private ArrayList<Byte> bleValue = new ArrayList<>();

    private LoadingView loadProgressBar;
    /**
     * History collections processed since the last getHisBleData; the spinner is hidden once it
     * reaches 8.
     */
    private int hisCount;



    private int packSize = 2;
    private int packNo = 0;


    public XinlvFragment() {
        // Required empty public constructor
    }
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment XinlvFragment.
     */
    public static XinlvFragment newInstance(String param1, String param2) {
        XinlvFragment fragment = new XinlvFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional here, though onActivityCreated later needs them to hold "nowDay".
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_xinlv, container, false);
        ((TextView)view.findViewById(R.id.nav_title)).setText(getContext().getString(R.string.heart_rate));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeated taps in quick succession are ignored, so back runs once.
                if (UniversalMethod.isFastClick()) {
                    return;
                }
                mActivity.back();
            }
        });

        loadProgressBar = view.findViewById(R.id.load_progressbar);
        dayWeekMonthView = view.findViewById(R.id.top_bt);
        timeView = view.findViewById(R.id.time_sel_view);
        lineChartView = view.findViewById(R.id.line_char);
        calenRelativeLayout = view.findViewById(R.id.calenderView_frame);
        // Tapping the shade behind the calendar closes the picker without changing the date.
        view.findViewById(R.id.calenderView_shadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calenRelativeLayout.setVisibility(View.GONE);
            }
        });
        calendarView = view.findViewById(R.id.calenderView);

        dataView = view.findViewById(R.id.data_view);
        // Rounds the data panel's corners with a 5 dp radius, recomputed from the view's current
        // size.
        dataView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0,0,view.getWidth(),view.getHeight(), UniversalMethod.dp2px(getContext() ,5));
            }
        });
        // Without clipping, the outline only shapes the shadow; with it, the panel's content is
        // cut to the rounded corners.
        dataView.setClipToOutline(true);

        dataTitle = view.findViewById(R.id.data_view_title);
        balanceText = view.findViewById(R.id.balance_text);
        maxText = view.findViewById(R.id.max_text);
        minText = view.findViewById(R.id.min_text);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        executorService = Executors.newCachedThreadPool();
        // The caller must supply "nowDay" as yyyy-MM-dd, because it is parsed with that pattern
        // and compared with strings the calendar builds.
        dayStr = getArguments().getString("nowDay");
        todayStr = dayStr;

        myDBManager = MyDBManager.getInstance(getContext());

        // timesArr is only filled through this callback, and getValueDataFromDB reads it when
        // summarising a range of days.
        lineChartView.setQueryTimeArrListener(new LineChartView.QueryTimeArrListener() {
            @Override
            public void getQueryTimes(ArrayList<String> arr) {
                timesArr = arr;
            }
        });
        dayWeekMonthView.setBgColor(Color.parseColor("#FB2930"));
        dayWeekMonthView.setOnItemClickLitener(
                new DayWeekMonthView.OnItemClickLitener() {
                    @Override
                    public void onItemClick(int position) throws ParseException {
                        // Choosing the period that is already active changes nothing.
                        if (timeType != position){
                            timeType = position;
                            timeView.setTimeText(timeType ,false,true);
                            // After setTimeText the date bar holds the range end in endTimeString,
                            // and the chart follows that value.
                            dayStr = timeView.endTimeString;
                            if (timeType == 0){
                                dataTitle.setText(getString(R.string.Heart_Rate_Zone));
                                // In day view for today, fresh samples are requested. The chart is
                                // redrawn only when a complete today transfer arrives, not at this
                                // point.
                                if (dayStr.equals(todayStr) && timeType == 0) {
                                    getTodayBleData();
                                }else {
                                    refreshLineChartView();
                                }
                            }else {
                                // Both non-day periods use the same title text.
                                if (timeType == 1) {
                                    dataTitle.setText(getString(R.string.heart_rate_zone));
                                }else {
                                    dataTitle.setText(getString(R.string.heart_rate_zone));
                                }
                                refreshLineChartView();
                            }
                        }
                    }

                });

        timeView.setTimeText(dayStr);
        timeView.setOnViewClickListener(
                new CalenTimeSelView.OnViewClickListener() {
                    @Override
                    public void leftClick() throws ParseException {
                        timeView.setTimeText(timeType,false,false);

                        dayStr = timeView.endTimeString;
                        refreshLineChartView();
                    }

                    @Override
                    public void rightClick() throws ParseException {
                        timeView.setTimeText(timeType,true,false);
                        dayStr = timeView.endTimeString;
                        // Going forward onto today in day view asks the device again instead of
                        // reading the database.
                        if (dayStr.equals(todayStr) && timeType == 0) {
                            getTodayBleData();
                        }else {
                            refreshLineChartView();
                        }
                    }
                    @Override
                    public void centerClick() {
                        calenRelativeLayout.setVisibility(View.VISIBLE);
                    }
                });

        // First draw, before any BLE data arrives, uses stored data or empty values.
        refreshLineChartView();

        // Dates after the starting day cannot be picked. If parsing fails, date2TimeStamp returns
        // 0 and that becomes the limit.
        calendarView.setMaxDate(date2TimeStamp(dayStr ,"yyyy-MM-dd"));
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                calenRelativeLayout.setVisibility(View.GONE);
                // CalendarView months start at 0, so month 2 and day 5 give "-03-05", matching the
                // yyyy-MM-dd strings used elsewhere.
                dayStr = year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", dayOfMonth);
                // The date bar takes the picked day as its end before it recomputes its text.
                timeView.endTimeString = dayStr;
                try {
                    timeView.setTimeText(timeType, false, true);
                    if (dayStr.equals(todayStr)&& timeType == 0) {
                        getTodayBleData();
                    }else {
                        refreshLineChartView();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Listeners are installed before the requests, so the first packets have a handler. The
        // history request follows half a second later, and getHisBleData resets packNo again.
        if (MyBleManager.getInstance().connectDevice != null){
            bleDataReceive();
            getTodayBleData();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getHisBleData();
                }
            }, 500);
        }
        // The spinner is shown for at most 3 seconds. Lock, write-failure and hisCount handling
        // can hide it sooner.
        loadProgressBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadProgressBar.setVisibility(View.GONE);
            }
        }, 3000);

    }

    private void bleDataReceive() {
        // cmd and subCmd are ignored, so any announced long value sets the packet count for the
        // next collection.
        MyBleManager.getInstance().setLongValueSizeListener(new MyBleManager.LongValueSizeListener() {
            @Override
            public void getPackCount(int count,int cmd,int subCmd) {
                packSize = count;
            }
        });
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int cmd, int subCmd, byte[] value) {
                // Only command 6 is handled: subcommand 1 carries today's samples and subcommand 3
                // carries history.
                if (cmd == 6 &&(subCmd == 1 || subCmd == 3)) {
                    packNo ++;
                    if (packNo == 1){
                        // A new today transfer starts with an empty buffer. The history buffer is
                        // instead cleared only after a collection is stored or dropped.
                        receiveTodayValue.clear();
                    }
                    for (int i = 0; i < value.length; i++) {
                        if (subCmd == 1) {
                            // The first four bytes of the first packet are skipped, and bytes are
                            // read as unsigned, so -56 becomes 200. A first packet of 20 bytes
                            // adds 16 samples.
                            if (packNo == 1 && i > 3 || packNo > 1) {
                                receiveTodayValue.add(value[i] >= 0 ? value[i] : value[i] + 256);
                            }

                        } else if (subCmd == 3) {
                            // History bytes are kept signed. addToDBManager masks the sample bytes
                            // and reads the first three bytes directly as year, month and day.
                            bleValue.add(value[i]);
                        }
                    }
                    // packSize comes from the long-value size listener and defaults to 2. A
                    // collection finishes only when packNo reaches it exactly; the counter
                    // restarts then, also for a collection that is dropped below.
                    if (packSize == packNo) {
                        packNo = 0;
                        if (subCmd == 3) {
                            if (bleValue.size() > 0) {
                                // A collection of exactly 62 bytes is discarded without being
                                // stored or counted in hisCount.
                                if (bleValue.size() == 62) {
                                    bleValue.clear();
                                    return;
                                }
                                addToDBManager(bleValue);
                            }
                        }else {
                            // A transfer with fewer than 288 samples (12 per hour over 24 hours)
                            // is ignored, and todayValueList keeps its earlier contents.
                            if (receiveTodayValue.size() < 12 * 24) {
                                return;
                            }
                            // A copy is taken so that clearing the buffer on the next transfer
                            // leaves the chart's source alone.
                            todayValueList = new ArrayList<>(receiveTodayValue);
                            refreshLineChartView();
                        }
                    }
                }
            }
            @Override
            public void bleLckData(int state, int leng, int cmd, int subCmd) {
                // A lock report for the history command ends the loading state.
                if (cmd == 6 && subCmd == 3){
                    loadProgressBar.setVisibility(View.GONE);
                }
            }

        });
        mActivity.setBleWriteFailListener(new MainActivity.BleWriteFailListener() {
            @Override
            public void writeBleFail(int cmd, int subCmd) {
                // A failed history write also hides the spinner, so it does not stay up for the
                // full 3 seconds.
                if (cmd == 6 && subCmd == 3){
                    loadProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Bytes 0 to 2 give the year (offset by 2000), the month and the day, and samples start at
     * index 4. The list must hold at least 292 bytes, or get throws.
     */
    private void addToDBManager(ArrayList<Byte> values) {
        // Counted even when the day is already stored and nothing is written.
        hisCount += 1;
        int year = values.get(0) + 2000;
        int month = values.get(1);
        int day = values.get(2);

        String ondayStr = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);

        // A day that already has rows is never rewritten, and today is never stored, because today
        // comes from live samples.
        if (myDBManager.queryXinlvData(ondayStr).size() == 0 && !ondayStr.equals(todayStr)) {
            for (int i = 0; i < 24; i++) {
                int totalRate = 0;
                int sampleCount = 0;
                for (int k = 0; k < 12; k++) {
                    // Hour i owns 12 consecutive samples; for hour 2, sample 3 sits at 4 + 24 + 3
                    // = 31.
                    int index = 4 + i * 12 + k;
                    // heart rate bytes are unsigned
                    int rate = values.get(index) & 0xFF;
                    if (rate > 0) {
                        sampleCount += 1;
                        totalRate += rate;
                    }
                }
                XinlvModel xinlvModel;
                // Zero samples count as missing: 60, 0 and 72 average to 66. An hour with none is
                // stored as 0.
                if (sampleCount == 0) {
                    xinlvModel = new XinlvModel(ondayStr, 0);
                }else {
                    xinlvModel = new XinlvModel(ondayStr, totalRate / sampleCount);
                }
                myDBManager.addXinlvData(xinlvModel);
            }

        }
        // The buffer is emptied for the next collection even when nothing was written.
        bleValue.clear();
        // hisCount is compared with 8, so the spinner is hidden only from the eighth counted
        // collection onward.
        if (hisCount >= 8){
            loadProgressBar.setVisibility(View.GONE);
        }
    }

    private void getTodayBleData() {
        // Resetting packNo makes the next packet count as the first, so the header skip applies.
        // Clearing todayValueList leaves dealData with no today samples until a complete transfer
        // arrives.
        packNo = 0;
        todayValueList.clear();
        CommandModel commandModel = new CommandModel("获取当日心率", 1, 6);
        byte[] values = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, new byte[]{});
        byte[] data = MyBleCmdManager.getInstance().appendBleHeaderData(values, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, data);

    }

    private void getHisBleData() {
        packNo = 0;
        // hisCount restarts so the limit of 8 counts only this request's collections.
        hisCount = 0;
        CommandModel commandModel = new CommandModel("获取历史心率", 3, 6);
        byte[] values = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, new byte[]{});
        byte[] data = MyBleCmdManager.getInstance().appendBleHeaderData(values, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, data);
    }


    /**
     * 更新统计图
     */
    private void refreshLineChartView() {
        try {
            // The chart's range is set before dealData runs, and dealData reads timeType, dayStr
            // and timesArr.
            lineChartView.setTime(timeType, dayStr, 1);
            dealData();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<Integer> queryOndayDBData(String dayString) {
        ArrayList<Integer> values = new ArrayList<>();
        ArrayList<XinlvModel> xinlvModels = myDBManager.queryXinlvData(dayString);
        // A day with no rows yields 24 zeros, so the chart still gets one point per hour.
        if (xinlvModels.size()>0) {
            for (int i = 0; i < xinlvModels.size(); i++) {
                values.add(xinlvModels.get(i).xinlv);
            }
        }else {
            for (int i = 0; i < 24; i++) {
                values.add(0);
            }
        }
        return values;
    }

    /**
     * Returns one value per day in timesArr: the mean of that day's nonzero values, or 0. Today is
     * taken from todayValues, the live samples, rather than the database.
     */
    private ArrayList<Integer> getValueDataFromDB(ArrayList<Integer> todayValues) {
        ArrayList<Integer> values = new ArrayList<>();
        for (int i = 0; i < timesArr.size(); i++) {
            String day = timesArr.get(i);

            // Today is averaged from the copied live samples, skipping zeros, so 0, 70 and 80 give
            // 75.
            if (day.equals(todayStr)) {
                int total = 0;
                int num = 0;
                for (int j = 0; j < todayValues.size(); j++) {
                    if (todayValues.get(j) > 0) {
                        total += todayValues.get(j);
                        num += 1;
                    }
                }
                if (num == 0) {
                    values.add(0);
                }else {
                    values.add(total / num);
                }

            } else {
                // Other days are averaged over their stored hourly rows, again ignoring zeros.
                ArrayList<XinlvModel> xinlvModels = myDBManager.queryXinlvData(day);
                int total = 0;
                int num = 0;
                for (int j = 0; j < xinlvModels.size(); j++) {
                    if (xinlvModels.get(j).xinlv > 0) {
                        total += xinlvModels.get(j).xinlv;
                        num += 1;
                    }
                }
                if (num == 0) {
                    values.add(0);
                } else {
                    values.add(total / num);
                }
            }

        }
        return values;
    }


    /**
     * 从数据库读取数据并处理
     */
    private void dealData() {
        // Database reads and averaging run on the executor. Labels and chart are updated back on
        // the UI thread. Today's samples are copied here, as the UI thread clears the list on the
        // next today request.
        final ArrayList<Integer> todayValues = new ArrayList<>(todayValueList);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Integer> values = new ArrayList<>();
                // timeType and dayStr are read from the fields when this task runs, not when it
                // was queued.
                if (timeType != 0) {
                    values.addAll(getValueDataFromDB(todayValues));
                }else {
                    if (timeType == 0 && !dayStr.equals(todayStr)) {
                        values.addAll(queryOndayDBData(dayStr));
                    }else if (todayValues.size() > 0) {
                        // todayValues holds at least 288 samples here, since only complete
                        // transfers are copied in. Hour i averages indices i*12 to i*12+11.
                        for (int i = 0; i < 24; i++) {
                            int total = 0;
                            int count = 0;
                            for (int j = 0; j < 12; j++) {
                                if (todayValues.get(i * 12 + j) > 0) {
                                    count += 1;
                                    total += todayValues.get(i * 12 + j);
                                }
                            }
                            if (count == 0) {
                                values.add(0);
                            } else {
                                values.add(total / count);
                            }
                        }
                    }
                }

                final int max;
                final int min;
                final int num;
                final int sum;
                // A sorted copy supplies the statistics, while values keeps its time order for the
                // chart.
                ArrayList<Integer> sortlist = new ArrayList<>(values);
                if (values.size() > 0){
                    Collections.sort(sortlist, new Comparator<Integer>() {
                        @Override
                        public int compare(final Integer object1, final Integer object2) {
                            return object1.compareTo(object2);
                        }
                    });
                    // max is the largest value, which is 0 when every point is empty.
                    max = sortlist.get(sortlist.size() - 1);

                    int tempMin = 0;
                    int tempNum = 0;
                    int total = 0;
                    boolean isCalcuMin = false;
                    // Zeros are treated as missing, so min is the first positive value and the
                    // average covers positives only: 0, 60 and 80 give min 60, max 80 and average
                    // 70.
                    for (int i = 0; i < sortlist.size(); i++) {
                        if (sortlist.get(i) > 0) {
                            total += sortlist.get(i);
                            tempNum += 1;
                        }
                        if (sortlist.get(i) > 0 && !isCalcuMin) {
                            isCalcuMin = true;
                            tempMin = sortlist.get(i);
                        }
                    }
                    min = tempMin;
                    num = tempNum;
                    sum = total;
                }else {
                    max = min = num = sum = 0;
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no positive values, all three labels read 0, even if max was
                        // computed.
                        if (num > 0) {
                            minText.setText("" + min);
                            maxText.setText("" + max);
                            balanceText.setText("" + sum / num);
                        }else {
                            minText.setText("0");
                            maxText.setText("0");
                            balanceText.setText("0");
                        }
                        // The chart receives the values in time order, zeros included.
                        lineChartView.setValues(values);
                    }
                });
            }
        });

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity keeps only the current screen's listeners; this screen's end with it.
        mActivity.setMyBleValueListener(null);
        mActivity.setBleWriteFailListener(null);
    }

    /**
     * Parses with the default locale and time zone and returns epoch milliseconds. On any failure
     * it prints the stack trace and returns 0.
     */
    public static long date2TimeStamp(String date_str,String format){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(date_str).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }



}
