/*
 * Settings screen for the connected wearable, talking to it over Bluetooth Low Energy and to the
 * server over HTTP. On start it registers reply handlers on the activity, then sends read commands
 * (group 4) for heart-rate detection, heart-rate warning, do-not-disturb, screen-on time and
 * vibration; each reply updates the list adapter and caches raw payloads. Taps either open a
 * sub-screen seeded with a cached payload, or send a set command (group 3) from an action sheet or
 * picker. Reset sends a device command, then asks the server to unbind and clears the stored
 * device on success. The reply handlers must be registered before any read is sent.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.OkHttpManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.entity.EventMsg;
import com.zentetor.honglinapp.jsonClass.CommBean;
import com.zentetor.honglinapp.my.MyAdpter;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.DataCleanManager;
import com.zentetor.honglinapp.util.MyDBManager;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Use the {@link MoreSetFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MoreSetFragment extends BaseFragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;


    /**
     * Set to this in onActivityCreated and hidden when a sub-screen is added, so a sub-screen can
     * only open after that point.
     */
    private MoreSetFragment nowFragment;
    /**
     * Fed from three places: stored preferences, device replies and user choices; each change is
     * followed by notifyDataSetChanged.
     */
    private MyAdpter adpter;

    /**
     * 0 means left and 1 means right, matching the order of the Wearing Method action sheet; sent
     * as bit 4 of the personal-info flags byte.
     */
    private int handType;
    /**
     * Last heart-rate detection payload from the device (group 4, code 13); handed unchanged to
     * the sub-screen so it opens with current values. Null until the first reply.
     */
    private byte[] xinlvCheckBytes;
    /**
     * Last heart-rate warning payload (group 4, code 14), passed to its sub-screen the same way.
     */
    private byte[] xinlvWarningBytes;
    /**
     * Last do-not-disturb payload (group 4, code 15).
     */
    private byte[] wuraoBytes;


    /**
     * Written on the HTTP callback thread and read on the UI thread; stays empty when the server
     * reply is not valid JSON.
     */
    private String ubindMsg = "";
    /**
     * Non-null only after a status 1 unbind reply; the UI-thread step uses this to choose between
     * success and failure.
     */
    private CommBean commBean;
    private ProgressBar progressBar;
    /**
     * Vibration level as an index: 0 off, 1 to 3 the levels. It is set on a user choice and again
     * from a device reply, then saved per device after the set acknowledgement.
     */
    private int zhendongType = 0;

    /**
     * Built on the first tap of the screen-on time row and reused after that.
     */
    private OptionsPickerView pvOptions;
    /**
     * Index into the option list from getOptionData, not seconds: index 3 means 8 seconds. The
     * same index is sent to the device and returned by it.
     */
    private int lpTime;
    /**
     * Labels for the picker; its indexes must match what the device uses for the screen-on time
     * value.
     */
    private List<String> mOptionsItems;

    public static MoreSetFragment newInstance(String param1, String param2) {
        MoreSetFragment fragment = new MoreSetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MoreSetFragment() {
        // Required empty public constructor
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

        // The row order below fixes the position numbers the click handler switches on, so adding
        // or moving a row needs the same change there.
        View view = inflater.inflate(R.layout.fragment_more_set, container, false);

        TextView navTitle= view.findViewById(R.id.nav_title);
        navTitle.setText(getString(R.string.Settings));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });
        ListView listView= view.findViewById(R.id.more_set_listview);
        ArrayList<String> list=new ArrayList<>();
        list.add(getString(R.string.Heart_Rate_Detection));
        list.add(getString(R.string.Heart_Rate_Warning));
        list.add(getString(R.string.Wearing_Method));
        list.add(getString(R.string.Not_Disturb_Mode));
        list.add(getString(R.string.Vibration_Mode));
        list.add(getString(R.string.Bright_screen_time));
        list.add(getString(R.string.Clear_Data));
        list.add(getString(R.string.Reset));
        adpter=new MyAdpter(getContext(),list,4);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sub-screens are added over this one with a back-stack entry rather than
                // replacing it, so this fragment and its cached state survive and return on back.
                if(position==0){//心率检测
                    XinlvCheckFragment fragment=new XinlvCheckFragment();
                    Bundle bundle=new Bundle();
                    if(xinlvCheckBytes!=null){
                        bundle.putByteArray("data",xinlvCheckBytes);
                    }
                    fragment.setArguments(bundle);
                    // After the sub-screen reports a successful save, the handlers are registered
                    // again and the value is read back, so the row shows what the device now
                    // holds.
                    fragment.setSucListener(new XinlvCheckFragment.SucListener() {
                        @Override
                        public void setXinlvCheckSuc() {
                            getValueData();
                            getXinlvCheckData();
                        }
                    });
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.main_container,fragment).hide(nowFragment).commit();

                }else if(position==1){//心率预警
                    XinlvWarningFragment fragment=new XinlvWarningFragment();
                    Bundle bundle=new Bundle();
                    if(xinlvWarningBytes!=null){
                        bundle.putByteArray("data",xinlvWarningBytes);
                    }
                    fragment.setArguments(bundle);
                    fragment.setSucListener(new XinlvWarningFragment.SucListener() {
                        @Override
                        public void setXinlvWarningSuc() {
                            getValueData();
                            getXinlvWarningData();
                        }
                    });
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.main_container,fragment).hide( nowFragment).commit();

                }else if(position==2){//佩戴方式
                    new AlertView(mActivity.getString(R.string.Wearing_Method), null, mActivity.getString(R.string.cancel), null,
                            new String[]{mActivity.getString(R.string.Left), mActivity.getString(R.string.Right)}, getContext(), AlertView.Style.ActionSheet, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o,int position) {
                            // A negative position comes from the cancel button and leaves the
                            // setting unchanged.
                            if (position >= 0) {
                                // The adapter is updated before the command is sent, so the row
                                // shows the new hand even if the write fails.
                                handType=position;
                                adpter.setHandFlag(handType);
                                adpter.notifyDataSetChanged();
                                // The hand is part of the personal-info record, so changing it
                                // resends age, height, weight and sex too.
                                setHandCMDData();
                            }
                        }
                    }).show();
                }else if(position==3){//勿扰模式

                    if(position==3){
                        Toast.makeText(mActivity,mActivity.getString(R.string.coming_soon),Toast.LENGTH_LONG).show();
                        return;
                    }
                    WuraoFragment fragment=new WuraoFragment();
                    Bundle bundle=new Bundle();
                    if(wuraoBytes!=null){
                        bundle.putByteArray("data",wuraoBytes);
                    }
                    fragment.setArguments(bundle);
                    fragment.setSucListener(new WuraoFragment.SucListener() {
                        @Override
                        public void setWuraoSuc() {
                            getValueData();
                            getWuraoData();
                        }
                    });
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.main_container,fragment).hide(nowFragment).commit();

                }else if(position==4){//震动

                    // Option index is the level sent: 0 off, 1 to 3 the vibration levels.
                    new AlertView(mActivity.getString(R.string.Vibration_Mode), null, mActivity.getString(R.string.cancel), null,
                            new String[]{mActivity.getString(R.string.turned_off), "1"+mActivity.getString(R.string.Level_Vibration), "2"+mActivity.getString(R.string.Level_Vibration),"3"+mActivity.getString(R.string.Level_Vibration)}, getContext(), AlertView.Style.ActionSheet, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o,int position) {
                            if (position >= 0) {
                                zhendongType=position;
                                // Group 3, code 21: the acknowledgement for this code is what
                                // saves the level to the device's preferences in bleLckData.
                                CommandModel commandModel=new CommandModel("设置振动模式",21,3);
                                byte [] bytes=new byte[1];
                                // One-byte payload holding the chosen index, for example 2 for the
                                // second level.
                                bytes[0]=(byte) zhendongType;

                                byte []cmdData=MyBleCmdManager.getInstance().setCommandData3(commandModel,bytes);
                                byte []data=MyBleCmdManager.getInstance().appendBleHeaderData(cmdData, 0, false);
                                MyBleManager.getInstance().writeBleMsg(commandModel, data);
                            }
                        }
                    }).show();

                }else if(position==5){//亮屏时长


                    // The picker and its items are created together, so mOptionsItems is non-null
                    // whenever the select callback can run.
                    if (pvOptions==null){
                        mOptionsItems=getOptionData();
                        //初始化带单项数据的选择器
                        pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                                //返回的分别是三个级别的选中位置
                                lpTime=options1;
                                // The label comes from the picker's list, so it matches the text
                                // built when a device reply gives the same index.
                                adpter.setLpTime(mOptionsItems.get(options1));
                                adpter.notifyDataSetChanged();

                                // Group 3, code 34 sets the screen-on time; the payload is the
                                // picker index, not seconds, for example 6 for 15 seconds.
                                CommandModel commandModel=new CommandModel("设置亮屏时长",34,3);
                                byte [] bytes=new byte[1];
                                bytes[0]=(byte) lpTime;

                                byte []cmdData=MyBleCmdManager.getInstance().setCommandData3(commandModel,bytes);
                                byte []data=MyBleCmdManager.getInstance().appendBleHeaderData(cmdData, 0, false);
                                MyBleManager.getInstance().writeBleMsg(commandModel, data);
                            }
                        }).setTextColorCenter(Color.parseColor("#FB0000"))
                                .setTitleText(mActivity.getString(R.string.Bright_screen_time))
                                .setTitleSize(15)
                                .setTitleColor(Color.parseColor("#333333"))
                                .build();
                        // Single-column picker; the two null lists leave the second and third
                        // columns empty.
                        pvOptions.setNPicker(mOptionsItems, null, null);
                    }
                    pvOptions.show();

                }else if(position==6){//清除数据
                    // Cache files are cleared first, then all local database rows; the broadcast
                    // and refreshHomeSportsItem then let other screens redraw from the empty data.
                    progressBar.setVisibility(View.VISIBLE);
                    DataCleanManager.clearAllCache(getContext());
                    progressBar.setVisibility(View.GONE);

                    MyDBManager.getInstance(getContext()).delectAllDBDatas();
                    Intent intent = new Intent("refreshSports_dis");
                    getContext().sendBroadcast(intent);
                    mActivity.refreshHomeSportsItem();
                    Toast.makeText(getContext(), mActivity.getString(R.string.Data_cleaned), Toast.LENGTH_LONG).show();

                }else if(position==7){//重置
                    // A confirmation sheet guards the reset; only its OK button, at position 0,
                    // sends anything.
                    new AlertView(mActivity.getString(R.string.Reset), mActivity.getString(R.string.Reset_cofirm), null,
                            new String[]{mActivity.getString(R.string.OK)}, new String[]{mActivity.getString(R.string.cancel)}, getContext(), AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o,int position) {
                            if (position == 0) {
                                progressBar.setVisibility(View.VISIBLE);
                                // Group 1, code 4 with an empty payload; its acknowledgement
                                // closes this screen in bleLckData.
                                CommandModel commandModel=new CommandModel(mActivity.getString(R.string.Reset),4,1);
                                byte [] headData= MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel,new byte[0]);
                                byte [] data=MyBleCmdManager.getInstance().appendBleHeaderData(headData, 0, false);
                                MyBleManager.getInstance().writeBleMsg(commandModel, data);

                                // The unbind request is sent straight away, without waiting for
                                // the device to acknowledge the reset.
                                unBindDeviceRequest();
                            }
                        }
                    }).show();

                }
            }
        });
        listView.setAdapter(adpter);


        // Found after the click listener is set, but before onActivityCreated, where
        // getMyMoreSetData first uses it.
        progressBar= view.findViewById(R.id.more_set_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        nowFragment=this;

        // The hand is restored from the "login" preferences, default 0 (left), because the read
        // commands sent below do not fetch it.
        int hand=getActivity().getSharedPreferences("login",Context.MODE_PRIVATE).getInt("hand",0);
        handType=hand;
        adpter.setHandFlag(hand);
        adpter.notifyDataSetChanged();
        //注册蓝牙数据监听
        getValueData();
        //获取更多设置数据
        getMyMoreSetData();

    }

    /**
     * Sets this fragment's value and acknowledgement handlers on the activity. It runs on start,
     * on a matching bus event, and after each sub-screen save, always before reads are sent.
     */
    private void getValueData() {
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {

            @Override
            public void bleValueData(int group, int code, byte[] bytes) {

                // Heart-rate detection reply: byte 0 is an on flag and byte 1 the interval in
                // minutes. With {1, 30} the row shows 30 plus the minute label; any other flag
                // clears the text.
                if(group==4&&code==13){
                    xinlvCheckBytes=bytes;
                    byte flag=bytes[0];
                    if(flag==1){
                        byte fenzhong=bytes[1];
                        adpter.setXinlvChekTime(fenzhong+mActivity.getString(R.string.minute));
                    }else {
                        adpter.setXinlvChekTime(null);
                    }

                }
                // A separate if chain from the code 13 check above; code 14 stores the flag in
                // byte 0 for the row.
                if(group==4&&code==14){
                    xinlvWarningBytes=bytes;
                    byte flag=bytes[0];
                    adpter.setXinlvWarningFlag(flag);

                }
                else if(group==4&&code==15){
                    wuraoBytes=bytes;
                    byte flag=bytes[0];
                    if(flag==1){
                        // Start hour is byte 1 and end hour byte 3; a 22 to 7 window shows as
                        // "22:00-07:00". With the flag off the row keeps its previous text.
                        byte start= bytes[1];
                        byte end= bytes[3];
                        String timeStr=String.format("%02d",start)+":00-"+String.format("%02d",end)+":00";
                        adpter.setWuraoTime(timeStr);
                    }

                }
                else if(group==4&&code==21){
                    // The level comes back from the device and is stored per device in preferences
                    // named after the connected device's MAC address.
                    zhendongType=bytes[0];
                    mActivity.getSharedPreferences(MyBleManager.getInstance().connectDevice.getMac(), Context.MODE_PRIVATE).edit().putInt("zhendong",zhendongType).apply();
                }
                else if(group==4&&code==34){
                    // Same index mapping as getOptionData: 0 to 5 give 5 to 10 seconds (index 2
                    // gives "7秒"), 6 gives 15 and anything higher 20.
                    lpTime=bytes[0];
                    if(lpTime<6){
                        adpter.setLpTime((5+lpTime)+"秒");
                    }else if(lpTime==6){
                        adpter.setLpTime("15秒");
                    }else {
                        adpter.setLpTime("20秒");
                    }
                }
                // Runs for every reply, whatever its group and code.
                adpter.notifyDataSetChanged();

            }

            @Override
            public void bleLckData(int state, int leng, int group, int code) {
                // Acknowledgements can come after this fragment is detached; the check stops the
                // toast and back navigation when there is no activity.
                if(!isAdded()){
                    return;
                }
                // An acknowledgement with state 2, leng 0 carries the group and code of the command
                // it answers. Here that is group 1, code 4, which is the reset sent from position
                // 7.
                if(state==2&&leng==0&&group==1&&code==4){//重置
                    Toast.makeText(getActivity(),mActivity.getString(R.string.Reset),Toast.LENGTH_LONG).show();

                    mActivity.back();

                }


                // Acknowledgement of the vibration set command; only now is the chosen level saved
                // for the connected device, so a failed write is not stored.
                if(state==2&&leng==0&&group==3&&code==21){
                    //设置震动模式
                    if(MyBleManager.getInstance().connectDevice!=null){
                        SharedPreferences sharedPreferences=getContext().getSharedPreferences(MyBleManager.getInstance().connectDevice.getMac(), Context.MODE_PRIVATE);
                            sharedPreferences.edit().putInt("zhendong",zhendongType).apply();
                        adpter.notifyDataSetChanged();
                    }
                }
            }
        });
        mActivity.setBleWriteFailListener(new MainActivity.BleWriteFailListener() {
            @Override
            public void writeBleFail(int group, int code) {
                // Any failed write hides the spinner, whatever command it was.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    //获取勿扰模式数据
    private void getWuraoData() {

        // Read commands use group 4 with an empty payload; the reply comes through bleValueData
        // with the same code, here 15.
        CommandModel model=new CommandModel("获取勿扰模式",15,4);
        byte [] headData=MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(model,new byte[0]);
        byte [] data=MyBleCmdManager.getInstance().appendBleHeaderData(headData, 0, false);
        MyBleManager.getInstance().writeBleMsg(model, data);
    }
    //获取心率检测数据
    private void getXinlvCheckData() {

        // Code 13 reply fills xinlvCheckBytes and the detection row.
        CommandModel model=new CommandModel("获取心率检测",13,4);

        byte [] headData=MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(model,new byte[0]);
        byte [] data=MyBleCmdManager.getInstance().appendBleHeaderData(headData, 0, false);
        MyBleManager.getInstance().writeBleMsg(model, data);
    }
    //获取心率预警数据
    private void getXinlvWarningData() {

        // Code 14 reply fills xinlvWarningBytes and the warning row.
        CommandModel model=new CommandModel("获取心率预警",14,4);

        byte [] headData=MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(model,new byte[0]);
        byte [] data=MyBleCmdManager.getInstance().appendBleHeaderData(headData, 0, false);
        MyBleManager.getInstance().writeBleMsg(model, data);
    }
    //获取更多设置数据
    private void getMyMoreSetData(){

        // The spinner is hidden again by the delayed runnables once the reads are sent, not when
        // the replies come.
        progressBar.setVisibility(View.VISIBLE);
        // The first read goes out at once and the rest about 100 ms later; the three runnables
        // share one delay, so they run in the order posted: do-not-disturb, warning, then
        // screen-on time and vibration.
        getXinlvCheckData();

        //延时
        new Handler().postDelayed(new Runnable() {
            public void run() {
                getWuraoData();
            }
        }, 100);
        //延时
        new Handler().postDelayed(new Runnable() {
            public void run() {
                getXinlvWarningData();
                progressBar.setVisibility(View.GONE);
            }
        }, 100);
        //延时
        new Handler().postDelayed(new Runnable() {
            public void run() {
                getLpTimeData();
                getZhendongData();
                progressBar.setVisibility(View.GONE);
            }
        }, 100);

    }

    /**
     * Builds the 7-byte personal-info record from the values stored in "login" preferences (0 when
     * missing) and the current hand, then sends it as group 3, code 1.
     */
    private void setHandCMDData() {
        SharedPreferences sharedPreferences=getActivity().getSharedPreferences("login",Context.MODE_PRIVATE);

        int age=sharedPreferences.getInt("age",0);
        int height=sharedPreferences.getInt("height",0);
        int weight=sharedPreferences.getInt("weight",0);
        int sex=sharedPreferences.getInt("sex",0);
        int hand=this.handType;//0左1右
        // The hand is saved before sending, so onActivityCreated restores it even if the device
        // never acknowledges.
        sharedPreferences.edit().putInt("hand",handType).apply();

        // Layout: age, height, weight, step length, flags, then two zero bytes.
        byte [] bytes=new byte[7];

        byte cmd_data1=0;
        byte cmd_data2=0;
        byte cmd_data3=0;

        //年龄
        int myAge=age;
        // Only the low 8 bits are kept: a height of 170 goes out as 0xAA, which the device can
        // read as unsigned.
        bytes[0]=(byte) myAge;
        //身高
        int myHeight=height;
        bytes[1]=(byte) myHeight;

        //体重
        int myWeight=weight;
        bytes[2]=(byte) myWeight;

        //步长
        int myStep=80;
        // Step length is always 80, not read from preferences.
        bytes[3]=(byte) myStep;

        //性别
        int mySex = sex;
        // Sex is bit 5 and hand bit 4 of the flags byte; sex 1 with right hand 1 gives 0x20 | 0x10
        // = 0x30. Only the low bit of each value is used.
        cmd_data1 |= (mySex&0x01)<<5;

        //左右手
        int myHand=hand;
        cmd_data1 |= (myHand&0x01)<<4;

        // cmd_data2 and cmd_data3 stay 0, so the flags byte holds only the sex and hand bits.
        bytes[4]=(byte) (cmd_data1|cmd_data2|cmd_data3);
        bytes[5]=0;
        bytes[6]=0;

        CommandModel commandModel=new CommandModel("设置个人信息",1,3);
        byte []cmdData=MyBleCmdManager.getInstance().setCommandData3(commandModel,bytes);
        byte []data=MyBleCmdManager.getInstance().appendBleHeaderData(cmdData, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel,data);

    }

    /**
     * Group 4, code 21 read; the reply updates zhendongType and the per-device preference.
     */
    private void getZhendongData() {

        CommandModel model=new CommandModel("获取振动模式",21,4);

        byte [] headData=MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(model,new byte[0]);
        byte [] data=MyBleCmdManager.getInstance().appendBleHeaderData(headData, 0, false);
        MyBleManager.getInstance().writeBleMsg(model, data);
    }

    /**
     * Group 4, code 34 read; the reply index goes through the same seconds mapping as the picker.
     */
    private void getLpTimeData() {

        CommandModel model=new CommandModel("获取亮屏时长",34,4);

        byte [] headData=MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(model,new byte[0]);
        byte [] data=MyBleCmdManager.getInstance().appendBleHeaderData(headData, 0, false);
        MyBleManager.getInstance().writeBleMsg(model, data);
    }
    /**
     * Eight labels whose index is the device value: 0 to 5 give 5 to 10 seconds, 6 gives 15 and 7
     * gives 20.
     */
    private List<String> getOptionData() {
        List list=new ArrayList<String>();
        for (int i=0;i<8;i++){
            if(i<6){
                list.add((5+i)+"秒");
            }else if(i==6){
                list.add("15秒");
            }else {
                list.add("20秒");
            }
        }
        return list;
    }


    //解绑请求
    private void unBindDeviceRequest() {
        // The device is named by the MAC address and Bluetooth name saved in "bleDevice"
        // preferences; both are sent as empty strings when missing.
        SharedPreferences sharedPreferences=getContext().getSharedPreferences("bleDevice",Context.MODE_PRIVATE);
        String url=mActivity.getResources().getString(R.string.basic_url)+"api/device/unbind";
        RequestBody body=new FormBody.Builder().add("deviceCode",sharedPreferences.getString("bleMac",""))
                .add("bluetooth_name",sharedPreferences.getString("bleName","")).build();
        // The request is started from a worker thread; every UI change in the callbacks goes
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The activity is used as the context, so the callbacks still work after the reset
                // acknowledgement has closed this screen.
                OkHttpManager.getInstance().postOkHttpRequest(mActivity,url,body, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity,mActivity.getString(R.string.network_error),Toast.LENGTH_LONG).show();
                            }
                        });


                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read once as a string; it is checked as JSON before any
                        // parsing.
                        String msg=response.body().string();
                        commBean=null;
                        if(UniversalMethod.isGoodJson(msg)){
                            try {
                                JSONObject object=new JSONObject(msg);
                                int status=object.getInt("status");
                                // Status 1 means the server accepted the unbind; only then is the
                                // reply turned into a CommBean, which signals success to the UI
                                // step.
                                if(status==1){
                                    Gson gson=new Gson();
                                    Type type=new TypeToken<CommBean>(){}.getType();
                                    commBean=gson.fromJson(msg,type);
                                    ubindMsg=commBean.msg;

                                }else {
                                    // Any other status keeps the server's message for the failure
                                    // toast; commBean stays null.
                                    ubindMsg=object.getString("msg");
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // This step runs whether or not the body parsed, and decides only from
                        // commBean.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // After a reset the reply usually comes once the reset ack has
                                // closed this screen, so the activity is used, not the fragment.
                                // commBean is assigned only when the server returns status 1, so a
                                // null value means the unbind was refused or the reply could not
                                // be read. In that case only the server message is shown, and it
                                // is empty if the reply was not valid JSON.
                                if(commBean==null){
                                    Toast.makeText(mActivity,ubindMsg,Toast.LENGTH_SHORT).show();
                                }else {
                                    // Disconnects and clears the connected device before clearing
                                    // the stored device, so no later write targets the unbound
                                    // device.
                                    MyBleManager.getInstance().disConnect();
                                    MyBleManager.getInstance().connectDevice=null;
                                    // commit writes synchronously, so the stored device is gone
                                    // before connectDeviceFail updates the activity.
                                    mActivity.getSharedPreferences("bleDevice",Context.MODE_PRIVATE).edit().clear().commit();
                                    mActivity.connectDeviceFail();

                                    Toast.makeText(mActivity, mActivity.getString(R.string.unbound), Toast.LENGTH_LONG).show();
                                    //更改是否已经绑定数据
                                    mActivity.getSharedPreferences("login",Context.MODE_PRIVATE).edit().putBoolean("isbind",false).apply();
                                }

                            }
                        });



                    }
                });
            }
        }).start();


    }

    /**
     * Delivered on the main thread, so it can touch the adapter and views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMsg eventMsg) {

        // Another part of the app can post "MoreSetFragment" to make this screen register its
        // handlers again and reread every setting.
        if("MoreSetFragment".equals(eventMsg.msg)){
            //注册蓝牙数据监听
            getValueData();
            //获取更多设置数据
            getMyMoreSetData();
        }
    }


    /**
     * Registered from onStart until onStop, so bus events are handled only while the fragment is
     * started.
     */
    @Override
    public void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * Unregistered here so a stopped fragment gets no events; the next onStart registers it again.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
