/*
 * Shows blood oxygen readings for a chosen day, week or month as a line chart, with minimum,
 * maximum and average figures beside it. The arrows, the day/week/month tabs and the calendar
 * overlay update dayStr and timeType. Each change then either asks the connected device for
 * today's samples or redraws the chart from the local database. Device packets arrive through the
 * activity listener and are gathered over a counted number of packets. A finished transfer either
 * feeds today's chart or is stored as hourly history rows, while averaging and sorting run on an
 * executor and the results reach the views on the UI thread.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.home.homeModel.XueyangModel;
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

public class XueyanFragment extends BaseFragment {

    private LoadingView loadProgressBar;
    private DayWeekMonthView dayWeekMonthView;
    private CalenTimeSelView timeView;
    private LineChartView lineChartView;
    private RelativeLayout calenRelativeLayout;
    private TextView dataTitle;
    private TextView balanceText;
    private TextView maxText;
    private TextView minText;
    TextView navTitle;

    private int timeType = 0;//0：日；1：周；2：月
    private String mParam1;
    private String mParam2;
    private CalendarView calendarView;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public XueyanFragment() {
        // Required empty public constructor
    }

    /**
     * Puts both parameters into the arguments bundle, which Android keeps across fragment
     * recreation, so onCreate can read them back.
     */
    public static XueyanFragment newInstance(String param1, String param2) {
        XueyanFragment fragment = new XueyanFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xueyan, container, false);
        navTitle = view.findViewById(R.id.nav_title);
        navTitle.setText(getContext().getString(R.string.blood_oxygen));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops rapid repeat taps, as judged by UniversalMethod.isFastClick, before
                // leaving the screen.
                if(UniversalMethod.isFastClick())return;
                mActivity.back();
            }
        });
        loadProgressBar = view.findViewById(R.id.load_progressbar);
        dayWeekMonthView = view.findViewById(R.id.top_bt);
        timeView = view.findViewById(R.id.time_sel_view);
        lineChartView = view.findViewById(R.id.line_char);
        calenRelativeLayout = view.findViewById(R.id.calenderView_frame);
        // Tapping the shadow view closes the calendar overlay without changing the selected date.
        view.findViewById(R.id.calenderView_shadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calenRelativeLayout.setVisibility(View.GONE);
            }
        });
        calendarView = view.findViewById(R.id.calenderView);
        dataView = view.findViewById(R. id.data_view);

        // The outline is rebuilt from the view's current width and height, so the 5 dp rounded
        // corners follow any resize; setClipToOutline below makes the children clip to it.
        dataView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0,0,view.getWidth(),view.getHeight(), UniversalMethod.dp2px(getContext(),5.0F));
            }
        });
        dataView.setClipToOutline(true);
        dataTitle = view.findViewById(R.id.data_view_title);
        balanceText= view.findViewById(R.id.balance_text);
        maxText = view.findViewById(R.id.max_text);
        minText = view.findViewById(R.id.min_text);


        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pool must exist before refreshLineChartView runs further down, because dealData
        // submits its work to it.
        executorService = Executors.newCachedThreadPool();
        // The selected day and today both start from the "nowDay" argument as a yyyy-MM-dd string;
        // todayStr stays fixed and decides when live device data is used instead of the database.
        dayStr = todayStr = getArguments().getString("nowDay");
        myDBManager = MyDBManager.getInstance(getContext());
        //接收折线图的查询日期
        lineChartView.setQueryTimeArrListener(new LineChartView.QueryTimeArrListener() {
            @Override
            public void getQueryTimes(ArrayList<String> timesArr) {
                XueyanFragment.this.timesArr = timesArr;
            }
        });
        //切换各个时间段类型
        dayWeekMonthView.setBgColor(Color.parseColor("#FB491C"));
        dayWeekMonthView.setOnItemClickLitener(new DayWeekMonthView.OnItemClickLitener() {
            @Override
            public void onItemClick(int position) throws ParseException {
                // Tapping the tab that is already selected does nothing.
                if (timeType != position) {
                    timeType = position;
                    // setTimeText recomputes the range for the new type and leaves its end date in
                    // endTimeString, which becomes the new selected day.
                    timeView.setTimeText(timeType,false,true);
                    dayStr = timeView.endTimeString;
                    if(timeType == 0){
                        dataTitle.setText(getString(R.string.HpO2_Zone));
                        // In the day view, today asks the device for fresh samples and the chart
                        // redraws once all packets have arrived; any other day is drawn from the
                        // database.
                        if(dayStr.equals(todayStr) && timeType == 0){
                            getTodayBleData();
                        }else {
                            refreshLineChartView();
                        }
                    }else {
                        if(timeType == 1){
                            dataTitle.setText(getString(R.string.HpO2_Zone));
                        }else {
                            dataTitle.setText(getString(R.string.HpO2_Zone));
                        }
                        //刷新图表
                        refreshLineChartView();
                    }
                }
            }
        });
        //时间前进后退
        timeView.setTimeText(dayStr);
        timeView.setOnViewClickListener(new CalenTimeSelView.OnViewClickListener() {
            @Override
            public void leftClick() throws ParseException {
                // Stepping back always redraws from stored data.
                timeView.setTimeText(timeType,false,false);
                dayStr = timeView.endTimeString;
                refreshLineChartView();
            }

            @Override
            public void rightClick() throws ParseException {
                timeView.setTimeText(timeType,true,false);
                dayStr = timeView.endTimeString;
                // Stepping forward can land on today, so the day view then fetches live samples
                // instead of reading the database.
                if(dayStr.equals(todayStr) && timeType == 0){
                    getTodayBleData();
                }else {
                    refreshLineChartView();
                }
            }

            @Override
            public void centerClick() {
                //选择时间
                calenRelativeLayout.setVisibility(View.VISIBLE);
            }
        });
        //初始化折线图
        refreshLineChartView();
        //初始化
        calendarView.setMaxDate(date2TimeStamp(dayStr,"yyyy-MM-dd"));
        //选择时间监听
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                calenRelativeLayout.setVisibility(View.GONE);
                // CalendarView months are zero-based, so month 2 and day 7 become "-03-07", which
                // matches the yyyy-MM-dd form of todayStr.
                dayStr = year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", dayOfMonth);
                // Setting endTimeString first makes setTimeText build the range around the picked
                // date.
                timeView.endTimeString = dayStr;
                try {
                    timeView.setTimeText(timeType, false, true);
                    if (dayStr.equals(todayStr) && timeType == 0) {
                        getTodayBleData();
                    } else {
                        refreshLineChartView();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        //蓝牙获值
        if(MyBleManager.getInstance().connectDevice != null){
            bleDataReceive();
            //获取今日值
            getTodayBleData();
            //获取历史值
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getHisBleData();
                }
            },500);
        }
        // The spinner is hidden after 3 s at the latest; a matching write failure or the eighth
        // history transfer can hide it sooner.
        loadProgressBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadProgressBar.setVisibility(View.GONE);
            }
        },3000);
    }

    /**
     * Dates of the chart's current points, supplied by the chart listener and read on the executor
     * in getValueDataFromDB.
     */
    private ArrayList<String> timesArr = new ArrayList<>();
    private MyDBManager myDBManager;
    private String todayStr;
    private String dayStr;
    private ExecutorService executorService;
    /**
     * Today's samples in arrival order as unsigned values, without the first packet's four leading
     * bytes; dealData groups them twelve per hour.
     */
    private ArrayList<Integer> todayValueList = new ArrayList<>();
    /**
     * Raw bytes of one history transfer, cleared after each addToDBManager call.
     */
    private ArrayList<Byte> bleValue = new ArrayList<>();
    private RelativeLayout dataView;
    /**
     * Expected packets per transfer, replaced whenever the device size listener reports a count;
     * it stays 2 until then.
     */
    private int packSize = 2;
    /**
     * Packets received so far in the current transfer; when it reaches packSize the transfer is
     * treated as complete.
     */
    private int packNo = 0;
    //================================================================
    //===========================  蓝牙   ==============================
    //================================================================

    /**
     * 蓝牙数据接收
     */
    private void bleDataReceive() {
        // The reported packCount replaces packSize for today and history transfers alike.
        MyBleManager.getInstance().setLongValueSizeListener(new MyBleManager.LongValueSizeListener() {
            @Override
            public void getPackCount(int packCount, int cmd, int type) {
                packSize = packCount;
            }
        });
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int cmd, int type, byte[] value) {
                // Only cmd 9 with type 1 (today) or type 3 (history) is handled; all other traffic
                // reaching the activity is ignored here.
                if (cmd != 9) return;
                if (type != 1 && type != 3) return;
                packNo++;
                for (int i = 0; i < value.length; i++) {
                    if (type == 1) {
                        // The first packet of today's transfer begins with four bytes that are not
                        // samples, so indices 0 to 3 are skipped in that packet only.
                        if ((packNo == 1 && i > 3) || (packNo > 1)) {
                            int val = 0;
                            // Java bytes are signed, so negative values are shifted by 256: -56
                            // becomes 200.
                            if (value[i] >= 0) {
                                val = value[i];
                            } else {
                                val = value[i] + 256;
                            }
                            todayValueList.add(val);
                        }
                    } else if (type == 3) {
                        // History bytes are kept raw, leading bytes included, because
                        // addToDBManager reads the date from them.
                        bleValue.add(value[i]);
                    }
                }
                // After the last expected packet the counter resets, then the history buffer is
                // stored or today's chart is redrawn.
                if (packNo == packSize) {
                    packNo = 0;
                    if (type == 3) {
                        if (bleValue.size() > 0) {
                            //保存数据,校验，
                            addToDBManager(bleValue);
                        }
                    } else {
                        //当日数据,刷新页面
                        refreshLineChartView();
                    }
                }
            }

            @Override
            public void bleLckData(int state, int leng, int cmd, int type) {

            }
        });
        mActivity.setBleWriteFailListener(new MainActivity.BleWriteFailListener() {
            @Override
            public void writeBleFail(int type, int cmd) {
                // Only failures reported with type 9 and cmd 3 hide the spinner early; others
                // leave it to the 3 s timer.
                if (type != 9) return;
                if (cmd != 3) return;
                loadProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Number of history transfers handled since getHisBleData last reset it.
     */
    private int hisCount;
    private void addToDBManager(ArrayList<Byte> bleValue) {
        hisCount ++;
        // Bytes 0 to 2 hold the year past 2000, the month and the day, with month and day
        // zero-padded to two digits, so 3 becomes "03".
        String timeStr = bleValue.get(0) + 2000 + "-" + String.format("%02d", bleValue.get(1)) + "-" + String.format("%02d", bleValue.get(2));
        ArrayList<XueyangModel> xueyangModels = myDBManager.queryXueyangData(timeStr);
        // Each day is stored once: days already in the database and today are skipped, but the
        // buffer is still cleared and the transfer still counted.
        if (xueyangModels.size() == 0 && !timeStr.equals(todayStr)) {
            // Samples start at byte 4, twelve per hour, so hour h uses bytes 4+12h to 15+12h and
            // hour 1 starts at byte 16. Each row gets the integer mean of the hour's positive
            // samples, so 96, 0, 97 gives 96, or 0 if none are positive.
            for (int hour = 0; hour < 24; hour++) {
                XueyangModel xueyangModel;
                int validNum = 0;
                int sum = 0;
                for (int i = 0; i < 12; i++) {
                    if (bleValue.get(4 + hour * 12 + i) > 0) {
                        validNum++;
                        sum += bleValue.get(4 + hour * 12 + i);
                    }
                }
                if (validNum == 0) {
                    xueyangModel = new XueyangModel(timeStr, 0);
                } else {
                    xueyangModel = new XueyangModel(timeStr, sum / validNum);
                }
                myDBManager.addXueyangData(xueyangModel);
            }
        }
        bleValue.clear();
        // The spinner is hidden once eight transfers have been handled.
        if (hisCount >= 8) {
            loadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 获取当日血氧
     */
    private void getTodayBleData() {
        // Resetting packNo and clearing the list makes the next packet count as the first, so its
        // four leading bytes are skipped.
        packNo = 0;
        todayValueList.clear();
        CommandModel commandModel = new CommandModel("获取当日血氧",1, 9);
        byte[] appendDataBytes = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, new byte[]{});
        byte[] value = MyBleCmdManager.getInstance().appendBleHeaderData(appendDataBytes, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, value);
    }

    /**
     * 获取历史血氧
     */
    private void getHisBleData() {
        // hisCount restarts here so the spinner rule in addToDBManager counts only this request's
        // transfers.
        packNo = 0;
        hisCount = 0;
        CommandModel commandModel = new CommandModel("获取历史血氧",3, 9);
        byte[] appendDataBytes = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, new byte[]{});
        byte[] value = MyBleCmdManager.getInstance().appendBleHeaderData(appendDataBytes, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, value);
    }
    //================================================================
    //===========================  图表   ==============================
    //================================================================

    /**
     * 刷新折线图
     */
    private void refreshLineChartView() {
        try {
            // The chart is given the range type and end day first; dealData then builds the values
            // and figures for that range.
            lineChartView.setTime(timeType, dayStr, 2);
            dealData();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询某一天的数据
     */
    private ArrayList<Integer> queryOndayDBData(String resPeriod) {
        ArrayList<Integer> xueYangValues = new ArrayList<>();
        ArrayList<XueyangModel> xueyandataArray = myDBManager.queryXueyangData(resPeriod);
        // A day with no rows yields 24 zeros so the chart still has one point per hour; a stored
        // day yields one value per row.
        if(xueyandataArray.size() > 0){
            for (int i = 0; i < xueyandataArray.size(); i++) {
                xueYangValues.add(xueyandataArray.get(i).xueyang);
            }
        }else {
            for (int i = 0; i < 24; i++) {
                xueYangValues.add(0);
            }
        }
        return xueYangValues;
    }

    /**
     * 从数据库中获取数据
     */
    private ArrayList<Integer> getValueDataFromDB(ArrayList<Integer> todayValues) {
        ArrayList<Integer> xueyangValues = new ArrayList<>();
        // Each date in timesArr gives one point: the integer mean of its positive values, with
        // zeros ignored. For example, rows 95, 0, 97 give 96.
        for (int i = 0; i < timesArr.size(); i++) {
            String resPeriod = timesArr.get(i);
            // Today has no database rows, so its value is averaged from the live samples in
            // todayValues.
            if (resPeriod.equals(todayStr)) {
                int sum = 0;
                int validNum = 0;
                for (int j = 0; j < todayValues.size(); j++) {
                    if (todayValues.get(j) > 0) {
                        sum += todayValues.get(j);
                        validNum++;
                    }
                }
                if (validNum == 0) {
                    xueyangValues.add(0);
                } else {
                    xueyangValues.add(sum / validNum);
                }
            } else {
                ArrayList<XueyangModel> xueyangModels = myDBManager.queryXueyangData(resPeriod);
                int sum = 0;
                int validNum = 0;
                for (int x = 0; x < xueyangModels.size(); x++) {
                    if (xueyangModels.get(x).xueyang > 0) {
                        sum += xueyangModels.get(x).xueyang;
                        validNum++;
                    }
                }
                if (validNum == 0) {
                    xueyangValues.add(0);
                } else {
                    xueyangValues.add(sum / validNum);
                }
            }
        }
        return xueyangValues;
    }

    /**
     * 处理血氧数据，并刷新图表
     */
    private void dealData() {
        // Runs off the main thread; the text and chart are only touched inside runOnUiThread.
        // Today's samples are copied here, as the UI thread fills and clears the list.
        final ArrayList<Integer> todayValues = new ArrayList<>(todayValueList);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> xueYangValues = new ArrayList<>();
                // Week or month gives one averaged point per date, a past day gives its stored
                // hourly rows, and today gives hourly means of the live samples, or nothing if
                // none have arrived yet.
                if (timeType != 0) {
                    xueYangValues = getValueDataFromDB(todayValues);
                }else if (timeType == 0 && !dayStr.equals(todayStr)) {
                    xueYangValues = queryOndayDBData(dayStr);
                } else {
                    // Reads 24 hours of 12 samples each, indices 0 to 287, with hour i at 12i to
                    // 12i+11.
                    if(todayValues.size() > 0){
                        for (int i = 0; i < 24; i++) {
                            int validNum = 0;
                            int sum = 0;
                            for (int j = 0; j < 12; j++) {
                                if (todayValues.get(i * 12 + j) > 0) {
                                    validNum++;
                                    sum += todayValues.get(i * 12 + j);
                                }
                            }
                            if (validNum == 0) {
                                xueYangValues.add(0);
                            } else {
                                xueYangValues.add(sum / validNum);
                            }
                        }
                    }
                }

                ArrayList<Integer> finalXueYangValues = xueYangValues;
                int maxValue = 0;
                int minValue = 0;
                int valueSum = 0;
                int validNum = 0;
                ArrayList<Integer> sortXueyangArray = new ArrayList<>(finalXueYangValues);
                if(finalXueYangValues.size() > 0) {
                    // Sorting ascending puts the maximum last, and the minimum is the first
                    // positive value, so zero hours do not count as readings. For example, 0, 95,
                    // 98, 96 sorts to 0, 95, 96, 98 and gives min 95, max 98 and average 289/3 =
                    // 96.
                    Collections.sort(sortXueyangArray, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer f1, Integer f2) {
                            return f1.compareTo(f2);
                        }
                    });
                    maxValue = sortXueyangArray.get(sortXueyangArray.size() - 1);
                    boolean hasFindFirstValidValue = false;
                    for (int i = 0; i < sortXueyangArray.size(); i++) {
                        if (sortXueyangArray.get(i) > 0) {
                            valueSum += sortXueyangArray.get(i);
                            validNum++;
                        }
                        if (sortXueyangArray.get(i) > 0 && !hasFindFirstValidValue) {
                            minValue = sortXueyangArray.get(i);
                            hasFindFirstValidValue = true;
                        }
                    }
                }
                int finalValidNum = validNum;
                int finalMinValue = minValue;
                int finalMaxValue = maxValue;
                int finalValueSum = valueSum;
                // Views may only be changed on the UI thread; when no value is positive, all three
                // figures show 0.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalValidNum > 0) {
                            minText.setText("" + finalMinValue);
                            maxText.setText("" + finalMaxValue);
                            balanceText.setText("" + finalValueSum / finalValidNum);
                        } else {
                            minText.setText("" + 0);
                            maxText.setText("" + 0);
                            balanceText.setText("" + 0);
                        }
                        lineChartView.setValues(finalXueYangValues);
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

    //================================================================
    //===========================  时间   ==============================
    //================================================================

    public static long date2TimeStamp(String date_str, String format) {
        // Parses in the default time zone, so a yyyy-MM-dd string yields local midnight in epoch
        // milliseconds; any failure, including a null string, returns 0.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(date_str).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }



}
