/*
 * Shows a form for adding or editing one clock entry and posts it to the server. The entry is a
 * time picked on hour and minute wheels, the weekdays it repeats on, and an on/off switch.
 * onCreateView finds and styles the views, and onActivityCreated reads the arguments and, in edit
 * mode, fills the form from a ClockModel. onClick then drives the overlays, the day toggles and
 * the submit. editOrAddClock turns hour, min, weekArr and the switch into form fields and sends
 * them off the main thread. The reply is parsed into commBean, and on success the listener is told
 * and the fragment goes back.
 */
package com.zentetor.honglinapp.device;

import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.OkHttpManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.device.deviceModel.ClockModel;
import com.zentetor.honglinapp.home.LoadingView;
import com.zentetor.honglinapp.jsonClass.CommBean;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements View.OnClickListener itself, so one switch in onClick handles every tappable view
 * except the back button, which has its own listener.
 */
public class ClockAddFragment extends BaseFragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private Switch mySwith;
    private TextView repeatText;
    private TextView timeText;
    private RelativeLayout repeatSelView;
    private Button mondayBt;
    private Button tuesdayBt;
    private Button wednsdayBt;
    private Button thursdayBt;
    private Button fridayBt;
    private Button saturdayBt;
    private Button sundayBt;

    /**
     * Edit mode flag taken from the arguments. 1 means edit an existing clock: the form is
     * prefilled, the clockEdit endpoint is used and clock_id is sent. Any other value means add,
     * including the 0 that getInt returns when the key is absent.
     */
    private int isEdit;
    /**
     * Set only when isEdit is 1. Its clock_id names the row to change when saving.
     */
    private ClockModel clockModel;

    /**
     * Each slot is 1 when that day is toggled on, else 0. It is written on every toggle tap, not
     * when the overlay is confirmed, and this array, not the label, is what the request carries.
     */
    private int [] weekArr = new int[7];// 0-6 星期一到日
    /**
     * Picker positions that equal the hour (0-23) and minute (0-59), because the wheel lists start
     * at "00". Both stay 0 until the picker or the edit data sets them.
     */
    private int hour;
    private int min;
    /**
     * Built on the first tap of the time row and reused on later taps.
     */
    private OptionsPickerView pvOptions;
    private ClockAddListener mClockAddListener;
    /**
     * Last parsed server reply. parseJSONWithGSON resets it to null before each parse.
     */
    private CommBean commBean;
    private LoadingView loadProgressBar;

    /**
     * Must be called before a save can succeed, since onResponse calls addClockSuc on this
     * listener directly.
     */
    public void setClockAddListener(ClockAddListener clockAddListener) {
        this.mClockAddListener = clockAddListener;
    }

    /**
     * Puts only param1 and param2 into the arguments. The isEdit and clockModel entries read in
     * onActivityCreated have to be added to the same bundle by the caller.
     */
    public static ClockAddFragment newInstance(String param1, String param2) {
        ClockAddFragment fragment = new ClockAddFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clock_add,container,false);
        TextView navTitle = view.findViewById(R.id.nav_title);
        navTitle.setText("添加闹钟");
        View backBt = view.findViewById(R.id.back);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });
        mySwith = view.findViewById(R.id.my_switch);
        repeatText = view.findViewById(R.id.repeat_text);
        timeText = view.findViewById(R.id.time_text);
        View confirmBt = view.findViewById(R.id.confirm);
        confirmBt.setOnClickListener(this);

        View repeatView = view.findViewById(R.id.repeat_view);
        repeatView.setOnClickListener(this);
        View timeView = view.findViewById(R.id.time_view);
        timeView.setOnClickListener(this);
        // Overlay holding the seven day buttons. A tap on it is handled by the repeat_sel_view
        // case, which hides it.
        repeatSelView = view.findViewById(R.id.repeat_sel_view);
        repeatSelView.setOnClickListener(this);
        View cancelBt = view.findViewById(R.id.cancel_sel);
        cancelBt.setOnClickListener(this);
        View sureBt = view.findViewById(R.id.confirm_sel);
        sureBt.setOnClickListener(this);

        View selWhiteView = view.findViewById(R.id.sel_white_view);
        // Giving the panel a listener makes it take the taps that land on it. They reach the empty
        // sel_white_view case instead of passing to views beneath, such as the overlay that would
        // close.
        selWhiteView.setOnClickListener(this);
        selWhiteView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UniversalMethod.dp2px(getContext(), 5.0F));

            }
        });
        // Clips drawing to the 5dp rounded outline set above. Without setClipToOutline the outline
        // would not clip the content and the corners would stay square.
        selWhiteView.setClipToOutline(true);

        mondayBt = view.findViewById(R.id.monday);
        // Text size is 15 times the activity's scale value. The same size, listener and 3dp
        // rounded clip are applied to each of the seven day buttons below.
        mondayBt.setTextSize(mActivity.scale*15);
        mondayBt.setOnClickListener(this);
        mondayBt.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {

                outline.setRoundRect(0,0,view.getWidth(),view.getHeight(), UniversalMethod.dp2px(getContext(), 3.0F));
            }
        });
        mondayBt.setClipToOutline(true);

        tuesdayBt = view.findViewById(R.id.tuesday);
        tuesdayBt.setTextSize(mActivity.scale*15);
        tuesdayBt.setOnClickListener(this);
        tuesdayBt.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {

                outline.setRoundRect(0,0,view.getWidth(),view.getHeight(), UniversalMethod.dp2px(getContext(), 3.0F));
            }
        });
        tuesdayBt.setClipToOutline(true);

        wednsdayBt = view.findViewById(R.id.wednesday);
        wednsdayBt.setTextSize(mActivity.scale*15);
        wednsdayBt.setOnClickListener(this);
        wednsdayBt.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {

                outline.setRoundRect(0,0,view.getWidth(),view.getHeight(), UniversalMethod.dp2px(getContext(), 3.0F));
            }
        });
        wednsdayBt.setClipToOutline(true);

        thursdayBt = view.findViewById(R.id.thursday);
        thursdayBt.setTextSize(mActivity.scale*15);
        thursdayBt.setOnClickListener(this);
        thursdayBt.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {

                outline.setRoundRect(0,0,view.getWidth(),view.getHeight(), UniversalMethod.dp2px(getContext(), 3.0F));
            }
        });
        thursdayBt.setClipToOutline(true);

        fridayBt = view.findViewById(R.id.friday);
        fridayBt.setTextSize(mActivity.scale*15);
        fridayBt.setOnClickListener(this);
        fridayBt.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {

                outline.setRoundRect(0,0,view.getWidth(),view.getHeight(), UniversalMethod.dp2px(getContext(), 3.0F));
            }
        });
        fridayBt.setClipToOutline(true);

        saturdayBt = view.findViewById(R.id.saturday);
        saturdayBt.setTextSize(mActivity.scale*15);
        saturdayBt.setOnClickListener(this);
        saturdayBt.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {

                outline.setRoundRect(0,0,view.getWidth(),view.getHeight(), UniversalMethod.dp2px(getContext(), 3.0F));
            }
        });
        saturdayBt.setClipToOutline(true);

        sundayBt = view.findViewById(R.id.sunday);
        sundayBt.setTextSize(mActivity.scale*15);
        sundayBt.setOnClickListener(this);
        sundayBt.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {

                outline.setRoundRect(0,0,view.getWidth(),view.getHeight(), UniversalMethod.dp2px(getContext(), 3.0F));
            }
        });
        sundayBt.setClipToOutline(true);
        // Shown while a save is in flight and hidden again on each reply path.
        loadProgressBar = view.findViewById(R.id.load_progressbar);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The arguments must be present, since getInt is called on them with no null check.
        Bundle bundle = getArguments();
        //初始化7位星期选择状态均为0
        for (int i = 0;i<weekArr.length;i++){
            // Resetting here also clears picks left by an earlier run of this method on the same
            // instance, before edit data is copied in.
            weekArr[i] = 0;
        }
        isEdit = bundle.getInt("isEdit");
        if(isEdit ==1){
            clockModel = bundle.getParcelable("clockModel");
            //设置时间
            timeText.setText(String.format("%02d", clockModel.h)+":"+String.format("%02d", clockModel.m));
            hour = clockModel.h;
            min = clockModel.m;
            // Copied into the seven-slot array filled above, so day toggles do not change the
            // listed model before a save, and an empty array (repeat off) leaves all days 0.
            System.arraycopy(clockModel.week_arr, 0, weekArr, 0, clockModel.week_arr.length);
            // The switch is turned on only for "YES", the value editOrAddClock sends. Any other
            // value leaves the switch as it is.
            if(clockModel.switch_on.equals("YES")){
                mySwith.setChecked(true);
            }
            //初始化星期设置
            if(clockModel.week_arr.length == 0){
                repeatText.setText(getString(R.string.turned_off));
            }else {
                // Appends each chosen day with a leading space, so Monday and Wednesday give " 周一
                // 周三". It also marks the matching buttons selected with the orange style, keeping
                // the buttons in step with the copied weekArr.
                String selWeek = "";
                if(clockModel.week_arr[0] == 1){
                    selWeek = selWeek +" 周一";
                    mondayBt.setSelected(true);
                    mondayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    mondayBt.setTextColor(Color.parseColor("#ffffff"));
                }
                if(clockModel.week_arr[1] == 1){
                    selWeek = selWeek +" 周二";
                    tuesdayBt.setSelected(true);
                    tuesdayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    tuesdayBt.setTextColor(Color.parseColor("#ffffff"));
                }
                if(clockModel.week_arr[2] == 1){
                    selWeek = selWeek +" 周三";
                    wednsdayBt.setSelected(true);
                    wednsdayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    wednsdayBt.setTextColor(Color.parseColor("#ffffff"));
                }
                if(clockModel.week_arr[3] == 1){
                    selWeek = selWeek +" 周四";
                    thursdayBt.setSelected(true);
                    thursdayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    thursdayBt.setTextColor(Color.parseColor("#ffffff"));
                }
                if(clockModel.week_arr[4] == 1){
                    selWeek = selWeek +" 周五";
                    fridayBt.setSelected(true);
                    fridayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    fridayBt.setTextColor(Color.parseColor("#ffffff"));
                }
                if(clockModel.week_arr[5] == 1){
                    selWeek = selWeek +" 周六";
                    saturdayBt.setSelected(true);
                    saturdayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    saturdayBt.setTextColor(Color.parseColor("#ffffff"));
                }
                if(clockModel.week_arr[6] == 1){
                    selWeek = selWeek +" 周日";
                    sundayBt.setSelected(true);
                    sundayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    sundayBt.setTextColor(Color.parseColor("#ffffff"));
                }
                // All seven days replace the list with 每天. A non-empty array with no 1s leaves the
                // label empty.
                if(clockModel.week_arr[0] == 1 && clockModel.week_arr[1] == 1 && clockModel.week_arr[2] == 1 && clockModel.week_arr[3] == 1 && clockModel.week_arr[4] == 1 && clockModel.week_arr[5] == 1 && clockModel.week_arr[6] == 1){
                    selWeek = "每天";
                }
                repeatText.setText(selWeek);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.repeat_view:// 弹出重复循环选择框
                // Only shows the overlay. The buttons already reflect weekArr, so reopening it
                // shows the current picks.
                repeatSelView.setVisibility(View.VISIBLE);
                break;
            case R.id.time_view:// 弹出时间选择框
                if(pvOptions == null){
                    //选项1
                    final List<String> mOptionsItems1 = getHourData();
                    //选项2
                    final List<String> mOptionsItems2 = getMinData();
                    //条件选择器
                    pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3, View v) {
                            //返回的分别是三个级别的选中位置
                            hour = options1;
                            min = option2;

                            String tx = mOptionsItems1.get(options1)+":"
                                    +mOptionsItems2.get(option2);
                            timeText.setText(tx);
                        }
                    })
                            .setLabels(getString(R.string.Hour),getString(R.string.Minute),null)
                            .setTextColorCenter(Color.parseColor("#FB0000"))
                            .setTitleText(getString(R.string.Time))
                            .setCancelColor(Color.parseColor("#FB0000"))
                            .setSubmitColor(Color.parseColor("#FB0000"))
                            .setTitleSize(15)
                            .setTitleColor(Color.parseColor("#787878"))
                            .build();
                    // Two linked wheels are set; the null leaves out a third.
                    pvOptions.setNPicker(mOptionsItems1, mOptionsItems2, null);
                }

                pvOptions.show();
                break;
            case R.id.repeat_sel_view:// 取消弹出框
                // Hiding does not roll back day toggles. weekArr was already changed on each tap;
                // only repeatText keeps its old text.
                repeatSelView.setVisibility(View.GONE);
                break;
            case R.id.cancel_sel:// 取消弹出框
                repeatSelView.setVisibility(View.GONE);
                break;
            case R.id.monday:// 按钮组
                // Each day case flips three things together: the button's selected flag, its
                // colours (orange with white text when on, transparent with grey text when off)
                // and the matching weekArr slot. The label code reads the flag, while the request
                // reads the array.
                if(mondayBt.isSelected()){
                    mondayBt.setSelected(false);
                    mondayBt.setBackgroundColor(Color.parseColor("#00000000"));
                    mondayBt.setTextColor(Color.parseColor("#787878"));
                    weekArr[0] = 0;
                }else {
                    mondayBt.setSelected(true);
                    mondayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    mondayBt.setTextColor(Color.parseColor("#ffffff"));
                    weekArr[0] = 1;
                }
                break;
            case R.id.tuesday:// 按钮组
                if(tuesdayBt.isSelected()){
                    tuesdayBt.setSelected(false);
                    tuesdayBt.setBackgroundColor(Color.parseColor("#00000000"));
                    tuesdayBt.setTextColor(Color.parseColor("#787878"));
                    weekArr[1] = 0;
                }else {
                    tuesdayBt.setSelected(true);
                    tuesdayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    tuesdayBt.setTextColor(Color.parseColor("#ffffff"));
                    weekArr[1] = 1;
                }
                break;
            case R.id.wednesday:// 按钮组
                if(wednsdayBt.isSelected()){
                    wednsdayBt.setSelected(false);
                    wednsdayBt.setBackgroundColor(Color.parseColor("#00000000"));
                    wednsdayBt.setTextColor(Color.parseColor("#787878"));
                    weekArr[2] = 0;
                }else {
                    wednsdayBt.setSelected(true);
                    wednsdayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    wednsdayBt.setTextColor(Color.parseColor("#ffffff"));
                    weekArr[2] = 1;
                }
                break;
            case R.id.thursday:// 按钮组
                if(thursdayBt.isSelected()){
                    thursdayBt.setSelected(false);
                    thursdayBt.setBackgroundColor(Color.parseColor("#00000000"));
                    thursdayBt.setTextColor(Color.parseColor("#787878"));
                    weekArr[3] = 0;
                }else {
                    thursdayBt.setSelected(true);
                    thursdayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    thursdayBt.setTextColor(Color.parseColor("#ffffff"));
                    weekArr[3] = 1;
                }
                break;
            case R.id.friday:// 按钮组
                if(fridayBt.isSelected()){
                    fridayBt.setSelected(false);
                    fridayBt.setBackgroundColor(Color.parseColor("#00000000"));
                    fridayBt.setTextColor(Color.parseColor("#787878"));
                    weekArr[4] = 0;
                }else {
                    fridayBt.setSelected(true);
                    fridayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    fridayBt.setTextColor(Color.parseColor("#ffffff"));
                    weekArr[4] = 1;
                }
                break;
            case R.id.saturday:// 按钮组
                if(saturdayBt.isSelected()){
                    saturdayBt.setSelected(false);
                    saturdayBt.setBackgroundColor(Color.parseColor("#00000000"));
                    saturdayBt.setTextColor(Color.parseColor("#787878"));
                    weekArr[5] = 0;
                }else {
                    saturdayBt.setSelected(true);
                    saturdayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    saturdayBt.setTextColor(Color.parseColor("#ffffff"));
                    weekArr[5] = 1;
                }
                break;
            case R.id.sunday:// 按钮组
                if(sundayBt.isSelected()){
                    sundayBt.setSelected(false);
                    sundayBt.setBackgroundColor(Color.parseColor("#00000000"));
                    sundayBt.setTextColor(Color.parseColor("#787878"));
                    weekArr[6] = 0;
                }else {
                    sundayBt.setSelected(true);
                    sundayBt.setBackgroundColor(Color.parseColor("#ff4c00"));
                    sundayBt.setTextColor(Color.parseColor("#ffffff"));
                    weekArr[6] = 1;
                }
                break;
            case R.id.confirm_sel:// 确定
                // Rebuilds the repeat label from the buttons' selected flags in Monday-to-Sunday
                // order, the same way onActivityCreated does. With no day chosen the label is
                // empty.
                String selWeek = "";
                if(mondayBt.isSelected()){
                    selWeek = selWeek +" 周一";
                }
                if(tuesdayBt.isSelected()){
                    selWeek = selWeek +" 周二";
                }
                if(wednsdayBt.isSelected()){
                    selWeek = selWeek +" 周三";
                }
                if(thursdayBt.isSelected()){
                    selWeek = selWeek +" 周四";
                }
                if(fridayBt.isSelected()){
                    selWeek = selWeek +" 周五";
                }
                if(saturdayBt.isSelected()){
                    selWeek = selWeek +" 周六";
                }
                if(sundayBt.isSelected()){
                    selWeek = selWeek +" 周日";
                }
                if(mondayBt.isSelected() && tuesdayBt.isSelected() && wednsdayBt.isSelected() && thursdayBt.isSelected() && fridayBt.isSelected() && saturdayBt.isSelected() && sundayBt.isSelected()){
                    selWeek = "每天";
                }

                repeatText.setText(selWeek);
                repeatSelView.setVisibility(View.GONE);
                break;
            case R.id.confirm:// 点击确认按钮
                // Returns early whenever UniversalMethod.isFastClick() is true, so no save starts
                // on that tap.
                if(UniversalMethod.isFastClick()){
                    return;
                }
                // A time is required. The label is filled only by the picker or by edit mode;
                // without this check, hour and min would be sent as their starting 0.
                String tx = timeText.getText().toString();
                if(tx.length() == 0){
                    Toast.makeText(mActivity, "请选择时间", Toast.LENGTH_LONG).show();
                    return;
                }
                editOrAddClock();
                break;
            case R.id.sel_white_view:// 空白出消耗点击事件
                break;
        }
    }
    /* 编辑或者添加闹钟*/
    private void editOrAddClock(){
        // The loader goes up before the request and is taken down in onFailure and in both
        // onResponse branches.
        loadProgressBar.setVisibility(View.VISIBLE);
        String week_arr_str = "";
        // Serialises weekArr as a bracketed comma list, so Monday and Friday on gives
        // "[1,0,0,0,1,0,0]". Index 0 opens the bracket and the last index closes it, which needs
        // more than one slot, as the fixed seven provide.
        for(int i = 0;i<weekArr.length;i++){
            if(i == 0){
                week_arr_str = "["+weekArr[i];
            }else if(i == weekArr.length-1){
                week_arr_str = week_arr_str +","+weekArr[i]+"]";
            }else {
                week_arr_str = week_arr_str +","+weekArr[i];
            }
        }
        // Sent as "YES" or "NO", the values onActivityCreated reads back from a ClockModel.
        final String swith_on;
        if(mySwith.isChecked()){
            swith_on = "YES";
        }else {
            swith_on = "NO";
        }
        /* 初始化post的值 */
        final String url;
        // The endpoint path is appended to the basic_url string resource. Edit and add differ only
        // in this path and in the clock_id field.
        if(isEdit == 1){
            url = getResources().getString(R.string.basic_url)+"api/user/clockEdit";
        }else {
            url = getResources().getString(R.string.basic_url)+"api/user/clockAdd";
        }
        FormBody.Builder body= new FormBody.Builder()
                .add("week_arr", ""+week_arr_str)
                .add("h",""+hour)
                .add("m",""+min)
                .add("switch_on", swith_on);
        // Only an edit names the existing clock by its clock_id.
        if(isEdit == 1){
            body.add("clock_id",clockModel.clock_id);
        }
        final RequestBody formBody = body.build();

        // The post is started from a new thread, and its result comes back through the OkHttp
        // Callback. Each view change inside the callbacks is posted with runOnUiThread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                OkHttpManager.getInstance().postOkHttpRequest(getContext(),url, formBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        // The failure path shows the network error and hides the loader. The form
                        // stays open, so the user can submit again.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                                loadProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // An OkHttp body can be read only once, so its text is kept in
                        // responseData for parsing.
                        final String responseData = response.body().string();
                        parseJSONWithGSON(responseData);
                        // Only status 1 counts as success. Any other status, or a body that
                        // isGoodJson rejects, ends the loading with the server's message or the
                        // network error. addClockSuc is called on this callback's thread, before
                        // the hop to the UI thread.
                        if(commBean != null && commBean.status == 1){
                            mClockAddListener.addClockSuc();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadProgressBar.setVisibility(View.GONE);
                                    // Going back after success closes this form, once the listener
                                    // has been told and the loader is hidden.
                                    mActivity.back();
                                }
                            });
                        }else{
                            final String msg = commBean != null ? commBean.msg : mActivity.getString(R.string.network_error);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
                                    loadProgressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Gson is given only text that UniversalMethod.isGoodJson accepts. Other text leaves commBean
     * null, which onResponse treats as a failed save.
     */
    private void parseJSONWithGSON(String responseData) {
        // When the body is rejected, commBean is null, so an earlier reply is not taken for this one.
        commBean = null;
        if (UniversalMethod.isGoodJson(responseData)){
            Gson gson = new Gson();
            // The anonymous TypeToken yields the CommBean type. For this non-generic class it is
            // the same as CommBean.class.
            commBean = gson.fromJson(responseData, new TypeToken<CommBean>() {}.getType());
        }
    }
    /* 获取小时数据*/
    private List<String> getHourData(){
        // Returns "00" to "23". Each position equals its hour, which is why the picker's position
        // is stored directly as hour.
        List<String> hourArr = new ArrayList<>();
        for(int i = 0;i<24;i++){
            if(i<10){
                hourArr.add("0"+i);
            }else {
                hourArr.add(""+i);
            }
        }
        return hourArr;
    }
    /* 获取分钟数据*/
    private List<String> getMinData(){
        // Returns "00" to "59". Each position equals its minute, so the picker's second position
        // is stored directly as min.
        List<String> minArr = new ArrayList<>();
        for(int i = 0;i<60;i++){
            if(i<10){
                minArr.add("0"+i);
            }else {
                minArr.add(""+i);
            }
        }
        return minArr;
    }

    /**
     * Set through setClockAddListener. addClockSuc is called once per save that returns status 1,
     * on the network callback's thread, before the fragment goes back.
     */
    public interface ClockAddListener{
        public void addClockSuc();
    }
}
