/*
 * Shows a screen of high/low value pairs from a connected device, with a chart for the chosen day
 * or date range and labels for the minimum, maximum and mean. On start it requests today's samples
 * and, half a second later, the history over the device connection. Replies arrive through the
 * activity's value listener: today's come as raw samples split into two lists, and history comes
 * as whole day blocks that are written to the database as 24 hourly averages. Every change of
 * range, date or reply ends in refreshLineChartView, which passes the range and date to the chart
 * and hands dealDataArr a task on a single worker thread. That task fills the shared series lists
 * from live samples or the database, then posts the labels and copies of the series to the UI
 * thread.
 */
package com.zentetor.honglinapp.home;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.home.homeModel.XueyaModel;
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

public class XueyaFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Overlay holding the calendar; the centre tap of the date bar shows it, and a tap on its
     * shadow or picking a date hides it.
     */
    private RelativeLayout calenRelativeLayout;

    private CalendarView calendarView;

    private DayWeekMonthView dayWeekMonthView;

    private CalenTimeSelView timeView;

    private LineChartView lineChartView;

    private LoadingView loadProgressBar;

    /**
     * Range chosen in the top selector by its position; 0 is the single-day view with hourly
     * points, and any other value charts one averaged point per date the chart reports.
     */
    private int timeType = 0;

    private TextView maxText;

    private TextView minText;

    private TextView balanceText;

    /**
     * Date being shown, as yyyy-MM-dd; it is compared as a string with todayStr to decide whether
     * live samples or stored rows are charted.
     */
    private String dayStr;

    private String mParam1;
    private String mParam2;

    /**
     * Date the screen opened on, taken as today; it is not reassigned after onActivityCreated.
     */
    private String todayStr;

    private MyDBManager myDBManager;

    /**
     * Dates of the current range, as reported by the chart's query listener; getValueDataFromDB
     * reads it on the worker thread.
     */
    private ArrayList<String> timesArr = new ArrayList<>();

    /**
     * High and low series for the chart, matched index for index; they are rebuilt on each
     * refresh, so the chart is given copies.
     */
    private ArrayList<Integer> valueArrList = new ArrayList<>();

    private ArrayList<Integer> valueArrList2 = new ArrayList<>();

    /**
     * Raw samples from today's reply, high at even packet offsets and low at odd ones; position k
     * is sample k of the day, twelve per hour.
     */
    private ArrayList<Integer> todayValueList = new ArrayList<>();

    private ArrayList<Integer> todayValueList2 = new ArrayList<>();

    /**
     * History bytes gathered over all packets of one batch, cleared after each batch is handled.
     */
    private ArrayList<Byte> bleValue = new ArrayList<>();

    /**
     * Packets expected in the current reply, set by the device manager's size listener; the
     * default of 1 treats a reply as one packet.
     */
    private int packSize = 1;

    /**
     * Packets received so far in the current reply; reset when a request is sent and when the
     * count reaches packSize.
     */
    private int packNo = 0;

    /**
     * History batches handled since the last history request; the loader is hidden at eight.
     */
    private int hisCount;

    private ExecutorService executorService;

    /**
     * The arguments built here hold param1 and param2 only; onActivityCreated also reads a
     * "nowDay" date, which the caller must add to the bundle before the fragment starts.
     */
    public static XueyaFragment newInstance(String param1, String param2) {
        XueyaFragment fragment = new XueyaFragment();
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

    /**
     * Binds views and static labels; listeners and data loading are wired in onActivityCreated,
     * which relies on every view field set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_xueya, container, false);

        TextView navTitle = rootView.findViewById(R.id.nav_title);

        navTitle.setText(getContext().getString(R.string.blood_pressure));

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap inside the isFastClick window is dropped, so back runs once.
                if (UniversalMethod.isFastClick()) {
                    return;
                }
                mActivity.back();
            }
        });

        loadProgressBar = rootView.findViewById(R.id.load_progressbar);

        dayWeekMonthView = rootView.findViewById(R.id.top_bt);

        timeView = rootView.findViewById(R.id.time_sel_view);

        lineChartView = rootView.findViewById(R.id.line_char);

        calenRelativeLayout = rootView.findViewById(R.id.calenderView_frame);

        rootView.findViewById(R.id.calenderView_shadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calenRelativeLayout.setVisibility(View.GONE);
            }
        });

        calendarView = rootView.findViewById(R.id.calenderView);

        balanceText = rootView.findViewById(R.id.balan_text);

        maxText = rootView.findViewById(R.id.max_text);

        minText = rootView.findViewById(R.id.min_text);

        TextView lixiangText1 = rootView.findViewById(R.id.lixiang_text1);
        TextView lixiangText2 = rootView.findViewById(R.id.lixiang_text2);

        TextView zcText1 = rootView.findViewById(R.id.zc_text1);
        TextView zcText2 = rootView.findViewById(R.id.zc_text2);

        // Reference labels are sized by the activity's scale, e.g. a scale of 1.2 gives a size of
        // 18.
        lixiangText1.setTextSize(mActivity.scale * 15);
        lixiangText1.setText(getString(R.string.SBP) + "<120mmHg");

        lixiangText2.setTextSize(mActivity.scale * 15);
        lixiangText2.setText(getString(R.string.DBP) + "<80mmHg");

        zcText1.setTextSize(mActivity.scale * 15);
        zcText1.setText("120≤" + getString(R.string.SBP) + "<130mmHg");

        zcText2.setTextSize(mActivity.scale * 15);
        zcText2.setText("80≤" + getString(R.string.DBP) + "<85mmHg");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Used by dealDataArr so database reads stay off the UI thread. One thread, so refreshes
        // close together fill the shared value lists in turn.
        executorService = Executors.newSingleThreadExecutor();

        // The arguments must carry "nowDay" as yyyy-MM-dd, the pattern used for the calendar limit
        // and for the strings built when a date is picked.
        dayStr = getArguments().getString("nowDay");

        todayStr = dayStr;

        myDBManager = MyDBManager.getInstance(getContext());

        // The chart hands back the dates of its current range; getValueDataFromDB walks this list
        // for every range but the day view.
        lineChartView.setQueryTimeArrListener(new LineChartView.QueryTimeArrListener() {
            @Override
            public void getQueryTimes(ArrayList<String> timeSArr) {
                timesArr = timeSArr;
            }
        });

        dayWeekMonthView.setBgColor(Color.parseColor("#19A93B"));
        dayWeekMonthView.setOnItemClickLitener(new DayWeekMonthView.OnItemClickLitener() {
            @Override
            public void onItemClick(int position) throws ParseException {

                // Tapping the active range does nothing. Today's day view sends a fresh request,
                // whose final packet refreshes the chart; every other case redraws at once from
                // stored data.
                if (timeType != position) {
                    timeType = position;

                    timeView.setTimeText(timeType, false, true);
                    if (dayStr.equals(todayStr) && timeType == 0) {
                        getTodayBleData();
                    } else {
                        refreshLineChartView();
                    }
                }
            }


        });

        timeView.setTimeText(dayStr);
        timeView.setOnViewClickListener(new CalenTimeSelView.OnViewClickListener() {
            @Override
            public void leftClick() throws ParseException {
                // The date bar steps back one unit of the range, and its new end date becomes the
                // shown date before the redraw.
                timeView.setTimeText(timeType, false, false);
                dayStr = timeView.endTimeString;
                refreshLineChartView();
            }

            @Override
            public void rightClick() throws ParseException {
                // Stepping forward can land on today, and in that case the day view asks the
                // device again instead of reading the database.
                timeView.setTimeText(timeType, true, false);
                dayStr = timeView.endTimeString;
                if (dayStr.equals(todayStr) && timeType == 0) {
                    getTodayBleData();
                } else {
                    refreshLineChartView();
                }
            }

            @Override
            public void centerClick() {
                calenRelativeLayout.setVisibility(View.VISIBLE);
            }
        });

        refreshLineChartView();

        // Dates after the opening day cannot be picked; if parsing fails, the limit is 0, the
        // epoch.
        calendarView.setMaxDate(date2TimeStamp(dayStr, "yyyy-MM-dd"));
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                calenRelativeLayout.setVisibility(View.GONE);
                // CalendarView months count from 0, hence the +1; month and day are zero-padded so
                // the string can equal todayStr, e.g. month 2 and day 7 give -03-07.
                dayStr = year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", dayOfMonth);
                // The date bar gets the new end date before setTimeText recomputes its label from
                // it.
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

        // With no device connected nothing is requested, and the chart shows only the stored data
        // drawn above.
        if (MyBleManager.getInstance().connectDevice != null) {

            bleDataReceive();

            getTodayBleData();

            // History is requested half a second after today's request; sending it resets packNo,
            // so its reply starts its own packet count.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getHisBleData();
                }
            }, 500);
        }

        // The loader is hidden after 2.5 seconds whatever the replies do; history batches or a
        // failed write may hide it earlier.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadProgressBar.setVisibility(View.GONE);
            }
        }, 2500);
    }

    /**
     * Registers the callbacks that drive reply handling; it runs before the first request so that
     * request's packets reach these listeners.
     */
    private void bleDataReceive() {
        MyBleManager.getInstance().setLongValueSizeListener(new MyBleManager.LongValueSizeListener() {
            @Override
            public void getPackCount(int count, int group, int cmd) {
                // The cmd argument, not count, is taken as the number of packets in the coming
                // reply.
                packSize = cmd;
            }
        });

        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int type, int valueType, byte[] value) {
                // Only replies of type 10 to the today request (1) or the history request (3) are
                // handled, matching the codes of the CommandModel requests sent below.
                if (type == 10 && (valueType == 1 || valueType == 3)) {

                    packNo++;

                    for (int i = 0; i < value.length; i++) {

                        // History bytes are all kept. For today's reply, the first four bytes of
                        // the first packet are skipped, and because && binds before ||, every byte
                        // of later packets counts.
                        if (valueType == 3) {
                            // history packets are kept whole, date header included
                            bleValue.add(value[i]);
                        } else if (packNo == 1 && i > 3 || packNo > 1) {
                            // Java bytes are signed, so negative values are shifted into 0..255,
                            // e.g. -100 becomes 156.
                            int sample = value[i] >= 0 ? value[i] : 256 + value[i];
                            // Offset parity inside the packet picks the list, so byte 4 of the
                            // first packet is the first high sample and byte 5 its low.
                            if (i % 2 == 0) {
                                todayValueList.add(sample);
                            } else {
                                todayValueList2.add(sample);
                            }
                        }
                    }

                    // The last packet of a reply completes the batch, and the counter restarts for
                    // the next one.
                    if (packNo == packSize) {
                        packNo = 0;

                        if (valueType == 3) {
                            if (bleValue.size() > 0) {
                                addToDBManager(bleValue);
                            }
                        } else {
                            valueArrList = new ArrayList<>(todayValueList);
                            valueArrList2 = new ArrayList<>(todayValueList2);

                            refreshLineChartView();
                        }
                    }
                }
            }

            @Override
            public void bleLckData(int state, int leng, int group, int cmd) {

            }
        });

        mActivity.setBleWriteFailListener(new MainActivity.BleWriteFailListener() {
            @Override
            public void writeBleFail(int type, int module) {
                // A failed write of the history request hides the loader, since no batches will
                // arrive to hide it.
                if (type == 10 && module == 3) {
                    loadProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Turns one history batch into 24 hourly rows for its day. Bytes 0 to 2 give year minus 2000,
     * month and day, and byte 3 is not read. From byte 4, each hour takes 24 bytes of twelve
     * high/low pairs, so a batch must hold at least 580 bytes.
     */
    private void addToDBManager(ArrayList<Byte> value) {

        hisCount++;

        // The year byte plus 2000 is summed as numbers before string concatenation begins; month
        // and day are zero-padded to two digits.
        String dayhisStr = value.get(0) + 2000 + "-" + String.format("%02d", (int) value.get(1)) + "-"
                + String.format("%02d", (int) value.get(2));

        // A day already stored is left as is, and today is never stored, since its values come
        // from the live reply.
        if (myDBManager.queryXueyaData(dayhisStr).size() == 0 && !dayhisStr.equals(todayStr)) {
            // 24 hours, 12 samples per hour, each sample a high/low byte pair
            for (int i = 0; i < 24; i++) {
                int sampleCount = 0;
                int highSum = 0;
                int lowSum = 0;


                for (int j = 0; j < 12; j++) {

                    // E.g. hour 1, sample 3 reads bytes 3*2+4+1*24 = 34 and 35.
                    int index = j * 2 + 4 + i * 24;
                    // A zero high byte marks an empty slot and its low byte is ignored, so empty
                    // slots do not pull the average down.
                    if ((value.get(index) & 0xFF) > 0) {
                        sampleCount++;
                        highSum += value.get(index) & 0xFF;
                        lowSum += value.get(index + 1) & 0xFF;
                    }

                }


                XueyaModel model;
                // An hour with no readings is still stored as 0/0, keeping 24 rows per day in hour
                // order; readers skip zero highs.
                if (sampleCount == 0) {
                    model = new XueyaModel(dayhisStr, 0, 0);

                } else {
                    // Integer division truncates, e.g. highs 121 and 124 give 122.
                    int highXueyaAv = highSum / sampleCount;

                    int lowXueyaAv = lowSum / sampleCount;


                    model = new XueyaModel(dayhisStr, highXueyaAv, lowXueyaAv);
                }


                myDBManager.addXueyaData(model);

            }

        }
        // The buffer is cleared whether or not the day was saved, so the next batch starts at its
        // date header.
        bleValue.clear();

        // The loader goes away after eight batches, whether each day was saved or skipped.
        if (hisCount >= 8) {
            loadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the counter and the live lists, then sends request 1 of type 0x0A; the reply fills
     * the lists packet by packet, and its last packet refreshes the chart.
     */
    private void getTodayBleData() {

        packNo = 0;

        todayValueList.clear();
        todayValueList2.clear();

        CommandModel commandModel = new CommandModel("获取当日血压", 1, 0x0A);
        // The command payload is empty; the header helpers wrap it in the device framing before
        // the write.
        byte[] valueHeaderData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, new byte[0]);

        byte[] headerData = MyBleCmdManager.getInstance().appendBleHeaderData(valueHeaderData, 0x00, false);

        MyBleManager.getInstance().writeBleMsg(commandModel, headerData);
        // With no device connected no reply comes to refresh the chart, so it is redrawn here.
        if (MyBleManager.getInstance().connectDevice == null) {
            refreshLineChartView();
        }
    }

    /**
     * Sends request 3, whose completed reply batches each go to addToDBManager as one day;
     * hisCount restarts so the loader count covers this request only.
     */
    private void getHisBleData() {
        packNo = 0;
        hisCount = 0;

        CommandModel commandModel = new CommandModel("获取历史血压", 3, 0x0A);
        byte[] valueHeaderData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, new byte[0]);

        byte[] headerData = MyBleCmdManager.getInstance().appendBleHeaderData(valueHeaderData, 0x00, false);

        MyBleManager.getInstance().writeBleMsg(commandModel, headerData);
    }

    /**
     * Every redraw path ends here; a ParseException from setTime is only logged, and the data step
     * is then skipped.
     */
    private void refreshLineChartView() {
        try {
            lineChartView.setTime(timeType, dayStr, 3);
            dealDataArr();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the series with the day's stored rows in query order, one per hour as addToDBManager
     * writes them; a day with no rows charts as 24 zeros.
     */
    private void queryOndayDBData(String day) {
        valueArrList.clear();
        valueArrList2.clear();

        ArrayList<XueyaModel> models = myDBManager.queryXueyaData(day);

        if (models.size() > 0) {
            for (int i = 0; i < models.size(); i++) {
                XueyaModel model = models.get(i);
                valueArrList.add(model.highXueya);
                valueArrList2.add(model.lowXueya);
            }
        } else {
            for (int i = 0; i < 24; i++) {
                valueArrList.add(0);
                valueArrList2.add(0);
            }
        }
    }

    /**
     * Builds one point per date in timesArr. For today with live samples, the point is the mean of
     * every positive live sample; other dates take the mean of their stored hourly rows.
     */
    private void getValueDataFromDB() {
        valueArrList.clear();
        valueArrList2.clear();

        for (int i = 0; i < timesArr.size(); i++) {
            // This local hides the field of the same name; it holds the date of the current point,
            // not the shown date.
            String dayStr = timesArr.get(i);
            if (dayStr.equals(todayStr) && todayValueList.size() > 0) {
                int pointCount = 0;
                int sumValue = 0;
                int sumValue2 = 0;
                for (int j = 0; j < todayValueList.size(); j++) {
                    // Zero highs are empty slots, and each positive high brings its paired low
                    // along, e.g. highs 0, 120 and 130 average to 125.
                    if (todayValueList.get(j) > 0) {
                        sumValue += todayValueList.get(j);
                        sumValue2 += todayValueList2.get(j);
                        pointCount++;
                    }
                }

                if (pointCount == 0) {
                    valueArrList.add(0);
                    valueArrList2.add(0);
                } else {
                    int xueyaValue = sumValue / pointCount;
                    int xueyaValue2 = sumValue2 / pointCount;

                    valueArrList.add(xueyaValue);
                    valueArrList2.add(xueyaValue2);
                }

            } else {

                ArrayList<XueyaModel> dbModelsList = myDBManager.queryXueyaData(dayStr);
                int xuayValue = 0;
                int xuayValue2 = 0;
                int num = 0;
                for (int j = 0; j < dbModelsList.size(); j++) {
                    XueyaModel model = dbModelsList.get(j);
                    xuayValue += model.highXueya;
                    xuayValue2 += model.lowXueya;
                    if (model.highXueya > 0) {
                        num++;
                    }
                }

                // Stored hourly rows of 0/0 are left out of the divisor, e.g. 120 in one row and 0
                // in 23 gives 120.
                if (num > 0) {
                    xuayValue = xuayValue / num;
                    xuayValue2 = xuayValue2 / num;
                }

                valueArrList.add(xuayValue);
                valueArrList2.add(xuayValue2);
            }
        }
    }

    /**
     * Runs on the worker thread. It picks the series source by range and date, derives the label
     * values, then posts the results to the UI thread.
     */
    private void dealDataArr() {

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (timeType != 0) {
                    getValueDataFromDB();
                } else {
                    // Past days in the day view read stored hourly rows; only today's day view is
                    // built from live samples.
                    if (timeType == 0 && !dayStr.equals(todayStr)) {
                        queryOndayDBData(dayStr);
                    } else {
                        valueArrList.clear();
                        valueArrList2.clear();
                        // With no live samples yet, the series stays empty and every label reads
                        // 0/0.
                        if (todayValueList.size() > 0) {
                            for (int i = 0; i < 24; i++) {
                                int pointCount = 0;
                                int sumValue = 0;
                                int sumValue2 = 0;
                                // Hour i takes samples i*12 to i*12+11, e.g. hour 2 takes 24 to
                                // 35. The loop stops at the end of the list, so hours not yet
                                // reached show 0.
                                for (int j = 0; j < 12; j++) {
                                    if (todayValueList.size() > i * 12 + j) {
                                        if (todayValueList.get(i * 12 + j) > 0) {
                                            pointCount++;
                                            sumValue += todayValueList.get(i * 12 + j);
                                            sumValue2 += todayValueList2.get(i * 12 + j);
                                        }
                                    } else {
                                        break;
                                    }
                                }

                                if (pointCount == 0) {
                                    valueArrList.add(0);
                                    valueArrList2.add(0);
                                } else {
                                    valueArrList.add(sumValue / pointCount);
                                    valueArrList2.add(sumValue2 / pointCount);
                                }
                            }
                        }
                    }
                }

                int hasValueCount = 0;
                int totalValue = 0;
                int minValue2 = 0;
                int minValue = 0;
                int hasValueCount2 = 0;
                int totalValue2 = 0;

                if (valueArrList.size() > 0) {
                    // Sorted copies make the first positive entry the smallest filled value, while
                    // the series itself keeps its time order for the chart.
                    ArrayList<Integer> sortedHigh = new ArrayList<>(valueArrList);
                    Collections.sort(sortedHigh, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer s1, Integer s2) {
                            return s1.compareTo(s2);

                        }
                    });

                    ArrayList<Integer> sortedLow = new ArrayList<>(valueArrList2);
                    Collections.sort(sortedLow, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer s1, Integer s2) {
                            return s1.compareTo(s2);

                        }
                    });

                    boolean hasMin = false;
                    boolean hasMinL = false;
                    // Totals and counts skip zeros, so the mean covers filled points only, e.g. 0,
                    // 120 and 130 give mean 125 and min 120.
                    for (int i = 0; i < sortedHigh.size(); i++) {
                        if (sortedHigh.get(i) > 0) {
                            totalValue += sortedHigh.get(i);
                            hasValueCount++;
                        }

                        if (sortedHigh.get(i) > 0 && !hasMin) {
                            minValue = sortedHigh.get(i);
                            hasMin = true;
                        }
                    }

                    for (int i = 0; i < sortedLow.size(); i++) {
                        if (sortedLow.get(i) > 0) {
                            totalValue2 += sortedLow.get(i);
                            hasValueCount2++;
                        }

                        if (sortedLow.get(i) > 0 && !hasMinL) {
                            minValue2 = sortedLow.get(i);
                            hasMinL = true;
                        }
                    }
                }

                // The chart keeps copies, as the next refresh clears and fills the shared lists.
                ArrayList<Integer> finalValueArrList = new ArrayList<>(valueArrList);
                ArrayList<Integer> finalValueArrList2 = new ArrayList<>(valueArrList2);
                int finalHasValueCount = hasValueCount;
                int finalMinValue = minValue;
                int finalMinValue2 = minValue2;
                int finalHasValueCount2 = hasValueCount2;
                int finalTotalValue = totalValue;
                int finalTotalValue2 = totalValue2;
                // Maximum of the unsorted series; a zero cannot be the result once any positive
                // value exists.
                int finalMaxValue = hasValueCount > 0 ? Collections.max(valueArrList) : 0;
                int finalMaxValue2 = hasValueCount > 0 ? Collections.max(valueArrList2) : 0;
                // Views may only be touched on the UI thread, so the labels and chart are set
                // there from the values captured above.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalHasValueCount > 0) {
                            minText.setText(finalMinValue + "/" + finalMinValue2);
                            maxText.setText(finalMaxValue + "/" + finalMaxValue2);

                            if (finalHasValueCount2 > 0) {
                                // Integer means are shown as high/low, e.g. totals 250 and 160
                                // over two points each read 125/80.
                                balanceText.setText(finalTotalValue / finalHasValueCount + "/" + finalTotalValue2 / finalHasValueCount2);
                            } else {
                                balanceText.setText(finalTotalValue / finalHasValueCount + "/" + 0);
                            }
                        } else {
                            minText.setText(0 + "/" + 0);
                            maxText.setText(0 + "/" + 0);
                            balanceText.setText(0 + "/" + 0);

                        }

                        lineChartView.setXueyaData(finalValueArrList, finalValueArrList2);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity keeps only the current screen's listeners; this screen's end with it, as
        // does its chart thread.
        mActivity.setMyBleValueListener(null);
        mActivity.setBleWriteFailListener(null);
        executorService.shutdown();
    }

    /**
     * Parses the text with the given pattern in the default time zone and returns epoch
     * milliseconds, or 0 if parsing throws.
     */
    public static long date2TimeStamp(String date, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

}
