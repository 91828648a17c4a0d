/*
 * Shows the user's alarm clocks in a list loaded from the server, keeps them in step with the
 * server on edit and delete, and writes the whole list to the connected BLE device.
 * onActivityCreated wires the adapter callbacks, registers a BLE reply listener and starts the
 * first load. Each server call runs on a new thread. Its callback parses the reply into the shared
 * clockBean or commBean field and posts view changes through runOnUiThread. clockModeArr is the
 * list the adapter shows and also the list clockBleCmd packs, so every change to it changes what
 * the device receives next.
 */
package com.zentetor.honglinapp.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.OkHttpManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.device.deviceModel.ClockModel;
import com.zentetor.honglinapp.home.LoadingView;
import com.zentetor.honglinapp.jsonClass.ClockBean;
import com.zentetor.honglinapp.jsonClass.CommBean;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.SlideRecyclerView;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Only the add button is routed to this class's onClick; the back button and the list rows use
 * their own listeners.
 */
public class ClockFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Filled by parseJSONWithGSON from the list reply and read straight after on the same callback
     * thread.
     */
    private ClockBean clockBean;
    /**
     * Filled by parseCommJSONWithGSON from edit and delete replies; only the delete path checks
     * its status.
     */
    private CommBean commBean;

    /**
     * Shows the clock count as "(n/5)" and is rewritten after every load, delete and BLE list
     * reply.
     */
    private TextView clockCount;

    private SlideRecyclerView recyclerView;
    private ClockAdapter clockAdapter;
    /**
     * The adapter is built over this same list object, so the list is cleared and refilled in
     * place and never replaced; row positions from the adapter callbacks index into it.
     */
    private ArrayList<ClockModel> clockModeArr= new ArrayList<>();

    private LoadingView loadProgressBar;

    /**
     * Created once in onActivityCreated and reused by every tap on the add button; the edit path
     * builds a new instance each time.
     */
    private ClockAddFragment clockAddFragment;

    /**
     * Holds this fragment so the anonymous row listener can hide it, since this inside that
     * listener is the listener itself.
     */
    private ClockFragment nowFragment;

    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public ClockFragment() {
        // Required empty public constructor
    }


    /**
     * Puts both strings into the arguments Bundle, which is where onCreate reads them back from.
     */
    public static ClockFragment newInstance(String param1, String param2) {
        ClockFragment fragment = new ClockFragment();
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
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View view=inflater.inflate(R.layout.fragment_clock, container, false);

        ((TextView) view.findViewById(R.id.nav_title)).setText(getString(R.string.Alarm_clock));
        clockCount=view.findViewById(R.id.clock_count);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {mActivity.back();}
        });

        loadProgressBar=view.findViewById(R.id.load_progressbar);

        view.findViewById(R.id.add_bt).setOnClickListener(this);

        recyclerView=view.findViewById(R.id.clock_list);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        nowFragment=this;

        // On first creation the list is still empty here, so the label reads "(0/5)" until
        // getClockData finishes.
        clockCount.setText("("+clockModeArr.size()+"/5)");

        // A grid with a span count of 1 lays the rows out as a single vertical column.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        clockAddFragment= new ClockAddFragment();

        clockAdapter = new ClockAdapter(getContext(), clockModeArr);
        recyclerView.setAdapter(clockAdapter);

        clockAdapter.setOnItemClickLitener(new ClockAdapter.OnItemClickLitener() {

            @Override
            public void onItemClick(View view, int position) {
                // Editing opens a fresh add screen with isEdit set to 1 and the tapped model
                // passed as a Parcelable. The transaction hides this fragment and goes on the back
                // stack, so pressing back brings the list back.
                ClockAddFragment clockAddFragment=new ClockAddFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("clockModel", clockModeArr.get(position));
                bundle.putInt("isEdit", 1);
                clockAddFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.main_container,clockAddFragment).hide(nowFragment).commit();

                clockAddFragment.setClockAddListener(new ClockAddFragment.ClockAddListener() {
                    @Override
                    public void addClockSuc() {
                        // Reloading with fromActivity false makes the reload end with a BLE write
                        // of the new list.
                        getClockData(false);
                    }
                });
            }

            @Override
            public void onItemDelect(View view, int position) {
                // A tap that isFastClick reports as too quick is dropped before a delete request
                // is sent.
                if (UniversalMethod.isFastClick())
                    return;
                delectClock(position);
            }

            @Override
            public void switchIsChanged(boolean isChecked, int position) {
                // The toggle changes the model inside clockModeArr itself, so the "YES" or "NO"
                // value is both sent to the server and packed by clockBleCmd.
                ClockModel clockModel=clockModeArr.get(position);
                if (isChecked)
                    clockModel.switch_on="YES";
                else clockModel.switch_on="NO";
                editClockData(clockModel);
            }

        });

        // Only replies with group 4 and cmd 8 are read here. data[0] is the clock count, and each
        // record is 7 bytes starting at offset 2.
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int group,int cmd,byte[] data) {
                if (group == 4 && cmd == 8){
                    // The count is a signed byte. The time word of record i is read from offset
                    // 2+i*7 and its status from 6+i*7; for example, record 1 takes bytes 9 to 12
                    // and then byte 13.
                    int clockSum=data[0];
                    for (int i=0;i<clockSum;i++){
                        byte[] bytes = new byte[4];
                        System.arraycopy(data,2+i*7,bytes,0,4);
                        int time=UniversalMethod.bytesToInt(bytes);
                        // The bit offsets and widths read here are the ones clockBleCmd uses when
                        // it packs the time word.
                        int year=UniversalMethod.getBits(time,26,6);
                        int month=UniversalMethod.getBits(time,22,4);
                        int day=UniversalMethod.getBits(time,17,5);
                        int h=UniversalMethod.getBits(time,12,5);
                        int m=UniversalMethod.getBits(time,6,6);
                        byte status=data[6+i*7];
                    }

                    clockCount.setText("("+clockModeArr.size()+"/5)");
                    clockAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void bleLckData(int state,int leng,int group,int cmd) {

            }
        });

        // The first load passes true, so opening the screen reads the list without writing it to
        // the device.
        getClockData(true);
    }

    /**
     * Posts the list request and, on status 1, replaces clockModeArr with the sorted result.
     * fromActivity decides whether the new list is also written over BLE.
     */
    private void getClockData(boolean fromActivity){
        // The spinner is shown through runOnUiThread so the method can be called from any thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadProgressBar.setVisibility(View.VISIBLE);
            }
        });

        // The list request sends no form body; the server takes the user from the request itself.
        String address = getResources().getString(R.string.basic_url)+"api/user/clock";
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every view change in these callbacks is posted through runOnUiThread rather than
                // made on this thread.
                OkHttpManager.getInstance().postOkHttpRequest(getContext(), address, null, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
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
                        // 得到服务器返回的具体内容
                        String responseData = response.body().string();
                        // This reply is parsed before clockBean is read, and parseJSONWithGSON
                        // resets the field first.
                        parseJSONWithGSON(responseData);

                        // clockBean is null when the body fails the JSON check.
                        if (clockBean != null && clockBean.status == 1)
                        {
                            // The list is taken into a local before posting, so the runnable uses
                            // this reply's list even if clockBean is replaced later.
                            ArrayList<ClockModel> result = clockBean.result;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter's list is changed on the UI thread only.
                                    clockModeArr.clear();
                                    clockModeArr.addAll(result);

                                    // The sort goes by hour and looks at minutes only when hours
                                    // are equal. For example, 7:30, 6:45 and 7:05 become 6:45,
                                    // 7:05, 7:30.
                                    Collections.sort(clockModeArr, (o1, o2) -> {
                                        if (o2.h==o1.h)
                                            return o1.m - o2.m;
                                        else return o1.h - o2.h;
                                    });

                                    loadProgressBar.setVisibility(View.GONE);
                                    clockCount.setText("("+clockModeArr.size()+"/5)");
                                    clockAdapter.notifyDataSetChanged();
                                    // Only reloads started after an add or edit write the list to
                                    // the device.
                                    if (!fromActivity)
                                        clockBleCmd();
                                }
                            });
                        }else{
                            // A bad body and a status other than 1 show the same network error as
                            // a failed request.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                                    loadProgressBar.setVisibility(View.GONE);
                                }
                            });
                        }

                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.add_bt:{
                // The limit of 5 matches the "/5" in the label.
                if (clockModeArr.size()==5){
                    Toast.makeText(getContext(), "最多只能添加5个闹钟", Toast.LENGTH_LONG).show();
                }else{

                    Bundle bundle = new Bundle();
                    bundle.putInt("isEdid", 0);
                    // The arguments are set on the shared add screen before each add transaction.
                    clockAddFragment.setArguments(bundle);

                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.main_container,clockAddFragment).hide(this).commit();

                    clockAddFragment.setClockAddListener(new ClockAddFragment.ClockAddListener() {
                        @Override
                        public void addClockSuc() {
                            getClockData(false);
                        }
                    });

                }
            }break;
        }
    }

    /**
     * Sends one clock's fields to the edit endpoint and then writes the whole list to the device.
     */
    private void editClockData(ClockModel clockModel){
        String address = getResources().getString(R.string.basic_url)+"api/user/clockEdit";

        // Builds a bracketed list from the day flags; for example, {1,0,1} gives "[1,0,1]" and an
        // empty array gives "".
        String week_str="";
        for (int i=0;i<clockModel.week_arr.length;i++){
            if (i==0)
                week_str="["+clockModel.week_arr[i];
            else if(i==clockModel.week_arr.length-1){
                week_str=week_str+","+clockModel.week_arr[i]+"]";
            }else
                week_str=week_str+","+clockModel.week_arr[i];
        }

        FormBody formBody=new FormBody.Builder()
                .add("clock_id",String.valueOf(clockModel.clock_id))
                .add("week_arr",week_str)
                .add("h",String.valueOf(clockModel.h))
                .add("m",String.valueOf(clockModel.m))
                .add("switch_on",clockModel.switch_on)
                .build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpManager.getInstance().postOkHttpRequest(getContext(), address, formBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // 得到服务器返回的具体内容
                        String responseData = response.body().string();
                        // The BLE write follows any reply body, whatever its status, and uses the
                        // switch value switchIsChanged already stored in the list.
                        parseCommJSONWithGSON(responseData);

                        clockBleCmd();
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes the clock at position on the server and, on status 1, removes that same position
     * from the list and writes the shorter list to the device.
     */
    private void delectClock(int position){
        // The model is read when the delete starts, so clock_id comes from the row as it was then.
        ClockModel clockModel=clockModeArr.get(position);

        String address = getResources().getString(R.string.basic_url)+"api/user/clockDel";

        FormBody formBody=new FormBody.Builder()
                .add("clock_id",String.valueOf(clockModel.clock_id))
                .build();

        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpManager.getInstance().postOkHttpRequest(getContext(), address, formBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseData = response.body().string();
                        parseCommJSONWithGSON(responseData);

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null commBean, meaning a bad body, counts as failure, and the
                                // row stays in the list.
                                if (commBean != null && commBean.status==1){
                                    // The swipe menu on the row is closed before the row is
                                    // removed.
                                    recyclerView.closeMenu();
                                    // The size check stops remove from running on a list that is
                                    // already empty.
                                    if (clockModeArr.size()>0)
                                        clockModeArr.remove(position);
                                    clockCount.setText("("+clockModeArr.size()+"/5)");
                                    clockAdapter.notifyDataSetChanged();

                                    // When the last clock is deleted, clockBleCmd sends a count of 0.
                                    clockBleCmd();
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Packs every clock into one BLE write: byte 0 holds the count, then 8 bytes per clock. Those
     * bytes are the id, the time word (big-endian), the status, the week mask and a constant 10.
     * An empty list is sent as the count 0 alone.
     */
    private void clockBleCmd(){
        {
            // Each clock takes 8 bytes after the count byte. For example, 3 clocks give 25 bytes:
            // byte 0 is 3, then bytes 1 to 8, 9 to 16 and 17 to 24.
            byte[] valueData=new byte[clockModeArr.size()*8+1];
            valueData[0]=(byte)clockModeArr.size();
            int len=clockModeArr.size();
            // The date part of each time word comes from today's date, not from the clock. MONTH
            // is zero-based, so 1 is added.
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(new Date());
            int years=calendar.get(Calendar.YEAR);
            int months=calendar.get(Calendar.MONTH)+1;
            int days=calendar.get(Calendar.DATE);

            for (int i=0;i<len;i++){
                ClockModel clockModel=clockModeArr.get(i);

                // clock_id is held as a string and parsed here. A non-numeric id throws
                // NumberFormatException, and only its low 8 bits go into the packet.
                int clockid=Integer.parseInt(clockModel.clock_id);
                int time=0;
                // The word holds year-2000 in bits 26 to 31, the month in 22 to 25, the day in 17
                // to 21, the hour in 12 to 16 and the minute in 6 to 11, with bits 0 to 5 zero.
                // Since time starts at 0, the clearing masks change nothing.
                time=(time&0xC0003fff);
                // The year field is 6 bits, so the year offset wraps after 63.
                time=time|(((years-2000)&0x3f)<<26);
                time=(time&0xFC3fffff);
                time=time|((months&0x0f)<<22);
                time=(time&0xFFC1ffff);
                time=time|((days&0x1f)<<17);

                time=(time&0xFFFFf03f);
                time=time|((clockModel.h&0x1f)<<12);
                time=(time&0xFFFFFFC0);
                // For example, h=7 and m=30 give (7<<12)|(30<<6), which is 0x7780 in the low bits.
                time=time|((clockModel.m&0x3f)<<6);

                //开关
                byte status= 0x00;
                // Bit 7 of the status byte is set only when the switch is "YES"; otherwise the
                // byte is 0.
                if (clockModel.switch_on.equals("YES"))
                    status=(byte) (status|0x01<<7);

                //循环
                byte week=0x00;
                // Bit 7 is set if any day flag is positive, and the low bit of day j goes to bit
                // 6-j. For example, {1,0,0,0,0,0,1} gives 0x80|0x40|0x01, which is 0xC1.
                if (clockModel.week_arr.length>0){
                    boolean isfirst=false;
                    for (int j=0;j<clockModel.week_arr.length;j++){
                        if (clockModel.week_arr[j]>0 && !isfirst){
                            week=(byte) (week|0x01<<7);
                            isfirst=true;
                        }
                        week=(byte) (week|((byte)(clockModel.week_arr[j]&0x01)<<(6-j)));
                    }
                }


                valueData[i*8+1]= (byte) clockid;
                // The time word is stored most significant byte first.
                valueData[i*8+2]= (byte) ((time >> 24) & 0xFF);
                valueData[i*8+3]= (byte) ((time >> 16) & 0xFF);
                valueData[i*8+4]= (byte) ((time >> 8) & 0xFF);
                valueData[i*8+5]= (byte) (time & 0xFF);
                valueData[i*8+6]=status;
                valueData[i*8+7]=week;
                // The last byte of each clock is always 10.
                valueData[i*8+8]=10;
            }

            CommandModel commandModel=new CommandModel("设置闹钟提醒",8,3);
            // The packed data goes through the command builder and then gets the header added, and
            // only that final array is written.
            byte[] bytes = MyBleCmdManager.getInstance().setCommandData3(commandModel, valueData);
            bytes = MyBleCmdManager.getInstance().appendBleHeaderData(bytes, 0, false);
            MyBleManager.getInstance().writeBleMsg(commandModel, bytes);
        }
    }

    /**
     * When the data fails isGoodJson, clockBean is set to null, so an earlier reply is not taken for
     * this one.
     */
    private void parseJSONWithGSON(String jsonData) {
        clockBean = null;
        //先判断json的完整性，不完整不处理
        if (UniversalMethod.isGoodJson(jsonData)){
            Gson gson = new Gson();
            clockBean = gson.fromJson(jsonData, new TypeToken<ClockBean>() {}.getType());
        }
    }

    /**
     * Works like parseJSONWithGSON: commBean is reset to null first, so a body that fails the
     * check leaves null, which the delete path treats as failure.
     */
    private void parseCommJSONWithGSON(String jsonData) {
        commBean = null;
        //先判断json的完整性，不完整不处理
        if (UniversalMethod.isGoodJson(jsonData)){
            Gson gson = new Gson();
            commBean = gson.fromJson(jsonData, new TypeToken<CommBean>() {}.getType());
        }
    }

}
