/*
 * Lets the user set one of three timed reminders on a Bluetooth device: an on/off switch, a start
 * and end time, and a repeat interval in minutes. The "fragmentType" argument picks the reminder:
 * 1 and 2 have their own branches, and any other value takes the third. onCreateView fills the
 * per-type labels and default interval. onActivityCreated then overwrites them from the device's
 * current settings in the "data" byte array and registers an activity listener for the device's
 * acknowledgment. The time picker and the interval sheet only update fields and labels. Nothing is
 * sent until the back button runs setBleCmd, which packs the fields into eight bytes and writes
 * them as a group 0x03 command.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.entity.EventMsg;
import com.zentetor.honglinapp.util.CommandModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ShuiOrYaoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Called with this screen's type when the device acknowledges a group 0x03 write with lckData
     * 0; see bleLckData below.
     */
    public interface SucListener{
        void setReminderSuc(int type); //type 1 坐 2 喝水 3 吃药
    }
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OptionsPickerView pvOptions;
    private List<String> mOptionsItems;
    private Switch mySwith;
    private TextView timeJiangeText;
    private TextView beginTimeText;
    private TextView endTimeText;
    /**
     * First holds the device settings read from the arguments, then is replaced by the eight bytes
     * that setBleCmd builds.
     */
    private byte[] dataBytes;
    // The times the labels show until the device's data or the picker sets them: 10:00 to 22:00.
    int startHour = 10;
    /**
     * startMin and endMin start at 0, matching the ":00" in the default labels.
     */
    int startMin;
    int endHour = 22;
    int endMin;
    /**
     * The interval in minutes: 30 means half an hour, and the other
     * choices are whole hours times 60 (2 hours = 120).
     */
    int sepMinutes = 30;
    private int type; //type 1 坐 2 喝水 3 吃药
    private SucListener mSucListener;
    /**
     * Set to 0 when the start row opens the picker and 1 for the end row. The single shared picker
     * reads it at selection time to choose which hour and minute fields to set.
     */
    private int selIndex;

    public void setSucListener(SucListener sucListener) {
        mSucListener = sucListener;
    }


    /**
     * Stores only param1 and param2. The caller must also put "fragmentType" (int), and may put
     * "data" (byte[]), into this fragment's arguments before the view is created, because
     * onCreateView and onActivityCreated read them from there.
     */
    public static ShuiOrYaoFragment newInstance(String param1, String param2) {
        ShuiOrYaoFragment fragment = new ShuiOrYaoFragment();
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

        View view = inflater.inflate(R.layout.fragment_shui_or_yao, container, false);
        TextView titleText = view.findViewById(R.id.nav_title);
        TextView tipTopText = view.findViewById(R.id.top_tip);
        TextView switchText = view.findViewById(R.id.switch_text);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends on every back press before leaving, so the device gets the current fields
                // even when nothing changed. If a label is empty, setBleCmd only shows a toast and
                // the screen still closes.
                setBleCmd();
                mActivity.back();
            }
        });

        mySwith = view.findViewById(R.id.my_switch);
        timeJiangeText = view.findViewById(R.id.sep_time_text);
        beginTimeText = view.findViewById(R.id.time_text);
        endTimeText = view.findViewById(R.id.time_text2);

        // Bundle.getInt returns 0 when "fragmentType" is missing, which falls to the third branch.
        Bundle bdl = getArguments();
        type = bdl.getInt("fragmentType");
        // Each branch keeps sepMinutes in step with its label: 1 hour is 60 minutes and 4 hours is
        // 240.
        if(type == 1){
            titleText.setText(getString(R.string.Sedentary));
            tipTopText.setText(getString(R.string.turn_on_sedentary_reminder));
            switchText.setText(getString(R.string.reminder_switch));
            beginTimeText.setText("10:00");
            endTimeText.setText("22:00");
            timeJiangeText.setText("1"+getString(R.string.hour));
            sepMinutes = 60;
        }else if(type == 2){
            titleText.setText(getString(R.string.Drink_water));
            tipTopText.setText(getString(R.string.turn_on_water_reminder));
            switchText.setText(getString(R.string.Water_Reminder_Switch));
            beginTimeText.setText("10:00");
            endTimeText.setText("22:00");
            timeJiangeText.setText("1"+getString(R.string.hour));
            sepMinutes = 60;
        }else{
            titleText.setText(getString(R.string.Take_Medicine));
            tipTopText.setText(getString(R.string.turn_on_medication_reminder));
            switchText.setText(getString(R.string.Medication_reminder_switch));
            beginTimeText.setText("10:00");
            endTimeText.setText("22:00");
            timeJiangeText.setText("4"+getString(R.string.hour));
            sepMinutes = 240;
        }
        view.findViewById(R.id.time_view).setOnClickListener(this);
        view.findViewById(R.id.time_view2).setOnClickListener(this);
        view.findViewById(R.id.sep_view).setOnClickListener(this);

        // setOnClickListener makes the root view clickable even with a null listener, so taps on
        // empty areas are consumed here and don't reach views behind this fragment.
        view.setOnClickListener(null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mOptionsItems = getData();

        Bundle bdl = getArguments();
        dataBytes = bdl.getByteArray("data");

        // Layout read here: byte 0 is the switch (1 = on), byte 1 the interval in minutes, and
        // bytes 2 to 5 the start hour, start minute, end hour and end minute. Bytes 2 to 5 are
        // read only when byte 1 is nonzero, and then the array needs at least six bytes.
        if(dataBytes!=null && dataBytes.length>1){
            if(dataBytes[0]==1){
                mySwith.setChecked(true);
            }
            // Masking with 0xFF reads the byte unsigned. A stored 240 arrives as byte -16 and
            // comes back as 240; zero means no interval is stored.
            if((dataBytes[1]&0xFF)>0){
                sepMinutes = dataBytes[1]&0xFF;
                startHour = dataBytes[2];
                startMin = dataBytes[3];
                endHour = dataBytes[4];
                endMin = dataBytes[5];
                // For example, hour 9 and minute 5 give "09:05".
                beginTimeText.setText(String.format("%02d",startHour)+":"+String.format("%02d",startMin));
                endTimeText.setText(String.format("%02d",endHour)+":"+String.format("%02d",endMin));

                // Only the labels fall back here. startHour and startMin stay 0, so if the user
                // doesn't pick a time, 00:00 is sent back.
                if("00:00".equals(beginTimeText.getText().toString())){
                    beginTimeText.setText("10:00");
                }
                if("00:00".equals(endTimeText.getText().toString())){
                    endTimeText.setText("22:00");
                }

                // For a stored 30 the label shows the per-type default, but sepMinutes stays 30, so
                // the next command still sends 30 minutes.
                if(sepMinutes==30){
                    timeJiangeText.setText("0.5"+getString(R.string.hour));
                    switch (type){
                        case 1:timeJiangeText.setText("1"+getString(R.string.hour));break;
                        case 2:timeJiangeText.setText("1"+getString(R.string.hour));break;
                        case 3:timeJiangeText.setText("4"+getString(R.string.hour));break;
                    }
                }else{
                    // Integer division turns 180 into "3". Any stored value below 60 other than 30
                    // would show "0".
                    timeJiangeText.setText(sepMinutes/60+getString(R.string.hour));
                }
            }else{
                // A zero interval byte gets the per-type default. The times keep their field
                // defaults of 10:00 and 22:00.
                sepMinutes = 30;
                timeJiangeText.setText("0.5"+getString(R.string.hour));
                switch (type){
                    case 1:timeJiangeText.setText("1"+getString(R.string.hour));sepMinutes = 60;break;
                    case 2:timeJiangeText.setText("1"+getString(R.string.hour));sepMinutes = 60;break;
                    case 3:timeJiangeText.setText("4"+getString(R.string.hour));sepMinutes = 240;break;
                }
            }

        }

        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleLckData(int state, int lckData, int group, int blecmd) {
                // Skips the callback once the fragment is detached, since getString and the views
                // need an attached fragment.
                if (!ShuiOrYaoFragment.this.isAdded()) return;

                // Success means state 2 with lckData 0 for group 0x03. The toast shows only
                // when blecmd matches this screen's command (0x0b, 0x09 or 0x0a, as sent in
                // setBleCmd).
                if ((state == 2 && lckData==0) && group==0x03){
                    if(type ==1&&group==0x03&&blecmd==0x0b){
                        Toast.makeText(mActivity,mActivity.getString(R.string.Setting_success),Toast.LENGTH_LONG).show();
                    }else if(type ==2&&group==0x03&&blecmd==0x09){
                        Toast.makeText(mActivity,mActivity.getString(R.string.Setting_success),Toast.LENGTH_LONG).show();
                    }else if(type ==3&&group==0x03&&blecmd==0x0a){
                        Toast.makeText(mActivity,mActivity.getString(R.string.Setting_success),Toast.LENGTH_LONG).show();
                    }
                    // This runs for any group 0x03 success, whatever blecmd is. setSucListener
                    // must have been called first.
                    mSucListener.setReminderSuc(type);
                }else if(((state ==2 && lckData!=0)||(state==1 && lckData!=0)) &&group==0x03){
                    if(blecmd==0x0b ||blecmd==0x09|| blecmd==0x0a){
                        Toast.makeText(mActivity,mActivity.getString(R.string.Setting_failed),Toast.LENGTH_LONG).show();
                    }
                }


            }

            @Override
            public void bleValueData(int group, int cmd, byte[] bytes) {

            }
        });
    }

    @Override
    public void onClick(View v) {

        // Both time rows share one case. Only selIndex differs, and it tells the picker callback
        // which end of the range to set.
        switch (v.getId()){
            case R.id.time_view:
            case R.id.time_view2:
                if(v.getId()==R.id.time_view){
                    selIndex = 0;
                }
                else{
                    selIndex = 1;
                }
                // The picker is built on the first tap and reused. Its callback stays correct for
                // both rows because it reads selIndex when the user confirms, not when the picker
                // is built.
                if(pvOptions==null){
                    final List<String> mOptionsItems1 = getHourData();
                    final List<String> mOptionsItems2 = getMinData();
                    pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3, View v) {
                            if(selIndex==0){
                                // Picker indexes equal the values, because the hour list starts at
                                // "00" and the minute list at "00". Index 8 in the first column is
                                // hour 8.
                                startHour = options1;
                                startMin =option2;
                                beginTimeText.setText(mOptionsItems1.get(options1)
                                        + ":" + mOptionsItems2.get(option2));
                            }else{
                                endHour = options1;
                                endMin =option2;
                                endTimeText.setText(mOptionsItems1.get(options1)
                                        + ":" + mOptionsItems2.get(option2));
                            }
                        }
                    })
                            .setLabels(getString(R.string.Hour),getString(R.string.Minute), null)
                            .setTextColorCenter(Color.parseColor("#FB0000")) //设置选中项文字颜色
                            .setTitleSize(15)
                            .setTitleColor(Color.parseColor("#333333"))
                            .build();

                    // Two independent columns, 24 hours and 60 minutes. The third column is
                    // omitted.
                    pvOptions.setNPicker(mOptionsItems1, mOptionsItems2, null);
                }
                pvOptions.show();
                break;
            case R.id.sep_view:
                new AlertView(getString(R.string.Time_interval), null, getString(R.string.cancel), null,
                        new String[]{"0.5"+getString(R.string.hour),"1"+getString(R.string.hour),"2"+getString(R.string.hour),"3"+getString(R.string.hour),"4"+getString(R.string.hour)},
                        getContext(), AlertView.Style.ActionSheet, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Positions 0 to 4 map to 30, 60, 120, 180 and 240 minutes. A negative
                        // position matches neither branch and leaves the interval unchanged.
                        if(position==0){
                            sepMinutes =30;
                            timeJiangeText.setText(0.5+getString(R.string.hour));
                        }else if(position>0){
                            // Position 2 gives 2 * 60 = 120 minutes and the label "2" plus the
                            // hour unit.
                            sepMinutes = position*60;
                            timeJiangeText.setText(position+getString(R.string.hour));
                        }
                    }
                }).show();
                break;
        }

    }
    private void setBleCmd(){
        // Each check returns before anything is written, so the device keeps its old settings if a
        // label is empty.
        if(beginTimeText.getText().toString().length()==0){
            Toast.makeText(getContext(),"请选择开始提醒时间",Toast.LENGTH_LONG).show();
            return;
        }
        if(endTimeText.getText().toString().length()==0){
            Toast.makeText(getContext(),"请选择结束提醒时间",Toast.LENGTH_LONG).show();
            return;
        }
        if(timeJiangeText.getText().toString().length()==0){
            Toast.makeText(getContext(),"请选择间隔时间",Toast.LENGTH_LONG).show();
            return;
        }

        // The same layout onActivityCreated reads, plus two trailing zero bytes.
        dataBytes = new byte[8];
        int mode = mySwith.isChecked() ? 1 : 0;
        dataBytes[0] = (byte) mode;
        // The cast keeps the low eight bits, so 240 is stored as -16. The device side and
        // onActivityCreated read it back as 240 with an unsigned mask.
        dataBytes[1] = (byte) sepMinutes;
        dataBytes[2] = (byte) startHour;
        dataBytes[3] = (byte) startMin;
        dataBytes[4] = (byte) endHour;
        dataBytes[5] = (byte) endMin;
        dataBytes[6] = (byte) 0;
        dataBytes[7] = (byte) 0;


        CommandModel cmdZuoWei,cmdWater,cmdYao;

        // The command code chosen per type (0x0b, 0x09, or 0x0a for any other type) is what
        // bleLckData compares to decide which success toast to show.
        if(type==1){
            cmdZuoWei = new CommandModel("设置久坐提醒", 0x0b, 0x03);
            // The payload goes through setCommandData3, then appendBleHeaderData, before
            // writeBleMsg sends it.
            byte[] cmdBytes = MyBleCmdManager.getInstance().setCommandData3(cmdZuoWei,dataBytes);
            byte[] writeBytes = MyBleCmdManager.getInstance().appendBleHeaderData(cmdBytes, 0, false);
            MyBleManager.getInstance().writeBleMsg(cmdZuoWei, writeBytes);

        }else if(type==2){
            cmdWater = new CommandModel("设置喝水提醒", 0x09, 0x03);
            byte[] cmdBytes = MyBleCmdManager.getInstance().setCommandData3(cmdWater,dataBytes);
            byte[] writeBytes = MyBleCmdManager.getInstance().appendBleHeaderData(cmdBytes, 0, false);
            MyBleManager.getInstance().writeBleMsg(cmdWater, writeBytes);

        }else{
            cmdYao = new CommandModel("设置吃药提醒", 0x0a, 0x03);
            byte[] cmdBytes = MyBleCmdManager.getInstance().setCommandData3(cmdYao,dataBytes);
            byte[] writeBytes = MyBleCmdManager.getInstance().appendBleHeaderData(cmdBytes, 0, false);
            MyBleManager.getInstance().writeBleMsg(cmdYao, writeBytes);

        }
        // Posted right after the write is queued, before any acknowledgment arrives.
        EventBus.getDefault().post(new EventMsg(100, "SReminderFragment", null, null));

        mActivity.getSharedPreferences("login",
                Context.MODE_PRIVATE);

    }
    /**
     * Builds "00" to "23". The index of each entry equals its hour.
     */
    private List<String> getData(){
        List<String> list = new ArrayList<>();
        for(int i=0;i<24;i++){
            if(i<10){
                list.add("0"+i);
            }else{
                list.add(""+i);
            }
        }
        return list;
    }
    /**
     * Builds the same 24 entries as getData. The picker uses the index as the hour.
     */
    private List<String> getHourData(){
        List<String> list = new ArrayList<>();
        for(int i=0;i<24;i++){
            if(i<10){
                list.add("0"+i);
            }else{
                list.add(""+i);
            }
        }
        return list;
    }
    /**
     * Builds "00" to "59", so the selected index is the minute value.
     */
    private List<String> getMinData(){
        List<String> list = new ArrayList<>();
        for(int i=0;i<60;i++){
            if(i<10){
                list.add("0"+i);
            }else{
                list.add(""+i);
            }
        }
        return list;
    }
}
