/*
 * Shows a five-row list of reminder types and reads four reminder settings from the connected
 * device over BLE, marking each row's on/off state. onActivityCreated fills the list, then
 * getValueData installs reply and write-failure listeners on the activity, and getMyReminderData
 * sends four read commands for module 0x04. Each reply stores its raw bytes and uses the first
 * byte as that row's switch flag, then pushes all four flags to the adapter. Row taps, enabled
 * after an 800 ms delay, open an editing fragment over this one; when it reports success, the
 * listeners are reinstalled and one setting is read again. An EventBus message with text
 * "SReminderFragment", received only between onStart and onStop, repeats the full refresh.
 */
package com.zentetor.honglinapp.device;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.entity.EventMsg;
import com.zentetor.honglinapp.my.MyAdpter;
import com.zentetor.honglinapp.util.CommandModel;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * description：事件提醒设置
 */
public class SReminderFragment extends BaseFragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments in onCreate but not read anywhere else in this class.
     */
    private String mParam1;
    private String mParam2;

    private ListView listView;
    private ProgressBar progressBar;
    private MyAdpter adpter;
    /**
     * Lets the anonymous click listeners hide this fragment when they add a child screen.
     */
    private SReminderFragment nowFragment;

    /**
     * Last raw payload received for each reminder (sedentary 0x0B, drinking water 0x09, medicine
     * 0x0A, event 0x0C) and its first byte as the switch flag; these stay null and 0 until the
     * matching reply arrives.
     */
    private byte[] jiuzuoBytes;
    private int jiuzuoFlag;
    private byte[] heshuiBytes;
    private int heshuiFlag;
    private byte[] chiyaoBytes;
    private int chiyaoFlag;
    private byte[] shijianBytes;
    private int shijianFlag;

    public SReminderFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SReminderFragment.
     */
    public static SReminderFragment newInstance(String param1, String param2) {
        SReminderFragment fragment = new SReminderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the no-arg constructor instead of
        // newInstance, so both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_s_reminder, container, false);
        TextView title = view.findViewById(R.id.nav_title);
        title.setText(getString(R.string.Smart_Reminder));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });
        listView = view.findViewById(R.id.sreminder_listview);
        progressBar = view.findViewById(R.id.s_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        nowFragment = this;
        // Row order fixes the click positions: 0 alarm clock, 1 sedentary, 2 water, 3 medicine, 4
        // event.
        ArrayList<String> data = new ArrayList<>();
        data.add(getString(R.string.Alarm_clock));
        data.add(getString(R.string.Sedentary));
        data.add(getString(R.string.Drink_water));
        data.add(getString(R.string.Take_Medicine));
        data.add(getString(R.string.Event));
        adpter = new MyAdpter(getContext(), data, 3);
        listView.setAdapter(adpter);
        // The click listener is attached only after 800 ms, so taps in that window do nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            //闹钟
                            ClockFragment fragment = new ClockFragment();
                            // Each child is added on top of main_container while this fragment is
                            // hidden, not replaced, and the transaction goes on the back stack, so
                            // pressing back shows this list again with its cached bytes kept.
                            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null)
                                    .add(R.id.main_container, fragment)
                                    .hide(nowFragment)
                                    .commit();
                        } else if (position == 1 || position == 2 || position == 3) {
                            //1久坐 2喝水 3吃药
                            ShuiOrYaoFragment fragment = new ShuiOrYaoFragment();
                            Bundle bundle = new Bundle();
                            // One shared screen edits rows 1 to 3; for example, tapping row 2
                            // passes fragmentType 2 together with heshuiBytes.
                            bundle.putInt("fragmentType", position);
                            if (position == 1) {
                                // "data" is left out when no reply for this reminder has been
                                // cached yet, so the child receives only the type.
                                if (jiuzuoBytes != null)
                                    bundle.putByteArray("data", jiuzuoBytes);
                            } else if (position == 2) {
                                if (heshuiBytes != null)
                                    bundle.putByteArray("data", heshuiBytes);
                            } else {
                                if (chiyaoBytes != null)
                                    bundle.putByteArray("data", chiyaoBytes);
                            }
                            fragment.setArguments(bundle);
                            //页面刷新
                            fragment.setSucListener(new ShuiOrYaoFragment.SucListener() {
                                @Override
                                public void setReminderSuc(int type) {
                                    //设置成功，刷新指令
                                    getValueData();
                                    if (type == 1) {
                                        getJiuzuoData();
                                    } else if (type == 2) {
                                        getHeshuiData();
                                    } else if (type == 3) {
                                        getShijianData();
                                    } else {
                                        getChiyaoData();
                                    }
                                }
                            });
                            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null)
                                    .add(R.id.main_container, fragment)
                                    .hide(nowFragment)
                                    .commit();
                        } else {
                            //事件
                            EventFragment fragment = new EventFragment();
                            // The event screen reuses the same success callback type and the same
                            // type-to-command mapping.
                            fragment.setSucListener(new ShuiOrYaoFragment.SucListener() {
                                @Override
                                public void setReminderSuc(int type) {
                                    //设置成功，刷新指令
                                    getValueData();
                                    if (type == 1) {
                                        getJiuzuoData();
                                    } else if (type == 2) {
                                        getHeshuiData();
                                    } else if (type == 3) {
                                        //事件
                                        getShijianData();
                                    } else {
                                        //吃药
                                        getChiyaoData();
                                    }
                                }
                            });
                            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null)
                                    .add(R.id.main_container, fragment)
                                    .hide(nowFragment)
                                    .commit();
                        }

                    }
                });
            }
        }, 800);

        // Listeners go in before the requests are written, so the replies reach this fragment.
        getValueData();
        getMyReminderData();
    }

    private void getValueData() {
        // Replies are matched on module and command code, and only module 0x04 with codes 0x09 to
        // 0x0C is stored. The adapter is refreshed on every callback, whether or not the reply
        // matched.
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int module, int cmdCode, byte[] data) {
                if (module == 0x04 && cmdCode == 0x0B) {
                    //0x0B	同步久坐提醒
                    jiuzuoBytes = data;
                    // The first byte is taken as the switch state, so a matching reply needs a
                    // payload of at least one byte.
                    jiuzuoFlag = data[0];
                } else if (module == 0x04 && cmdCode == 0x09) {
                    //0x09	同步喝水提醒
                    heshuiBytes = data;
                    heshuiFlag = data[0];
                } else if (module == 0x04 && cmdCode == 0x0A) {
                    //0x0A	同步吃药提醒
                    chiyaoBytes = data;
                    chiyaoFlag = data[0];
                } else if (module == 0x04 && cmdCode == 0x0C) {
                    //0x0C	同步事件提醒
                    shijianBytes = data;
                    shijianFlag = data[0];
                }
                //开关设置
                adpter.setOpenFlag(jiuzuoFlag, heshuiFlag, chiyaoFlag, shijianFlag);
                adpter.notifyDataSetChanged();
            }

            @Override
            public void bleLckData(int state, int leng, int group, int cmd) {

            }
        });
        mActivity.setBleWriteFailListener(new MainActivity.BleWriteFailListener() {
            @Override
            public void writeBleFail(int module, int cmdCode) {
                // Any failed write hides the progress bar, whatever its module or command code.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    //获取事件提醒
    private void getMyReminderData() {
        // The bar is shown while the four read requests are being sent.
        progressBar.setVisibility(View.VISIBLE);
        getJiuzuoData();
        // The water, medicine and event requests are each posted to the main looper to run 100 ms
        // after the sedentary request has been written.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getHeshuiData();
            }
        }, 100);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getChiyaoData();
            }
        }, 100);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getShijianData();
                // The bar is hidden as soon as the last request is written; it does not wait for
                // the replies.
                progressBar.setVisibility(View.GONE);
            }
        }, 100);

    }

    //0x0B	同步久坐提醒
    private void getJiuzuoData() {
        // Builds a read command with an empty payload for module 0x04, wraps it with
        // appendBleHeaderData (0, false) and writes it; the answer comes back through bleValueData
        // with code 0x0B.
        CommandModel model = new CommandModel("获取久坐提醒", 0x0B, 0x04);
        byte[] commandData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(model, new byte[0]);
        byte[] packet = MyBleCmdManager.getInstance().appendBleHeaderData(commandData, 0, false);
        MyBleManager.getInstance().writeBleMsg(model, packet);
    }

    //0x09	同步喝水提醒
    private void getHeshuiData() {
        // Same request sequence as the sedentary read, for command 0x09.
        CommandModel model = new CommandModel("获取喝水提醒", 0x09, 0x04);
        byte[] commandData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(model, new byte[0]);
        byte[] packet = MyBleCmdManager.getInstance().appendBleHeaderData(commandData, 0, false);
        MyBleManager.getInstance().writeBleMsg(model, packet);
    }

    //0x0A	同步吃药提醒
    private void getChiyaoData() {
        // Same request sequence, for command 0x0A.
        CommandModel model = new CommandModel("获取吃药提醒", 0x0A, 0x04);
        byte[] commandData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(model, new byte[0]);
        byte[] packet = MyBleCmdManager.getInstance().appendBleHeaderData(commandData, 0, false);
        MyBleManager.getInstance().writeBleMsg(model, packet);
    }

    //0x0C	同步事件提醒
    private void getShijianData() {
        // Same request sequence, for command 0x0C.
        CommandModel model = new CommandModel("获取事件提醒", 0x0C, 0x04);
        byte[] commandData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(model, new byte[0]);
        byte[] packet = MyBleCmdManager.getInstance().appendBleHeaderData(commandData, 0, false);
        MyBleManager.getInstance().writeBleMsg(model, packet);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMsg msg) {
        // Only this exact message text starts a refresh: the listeners are installed again and all
        // four settings are read again.
        if ("SReminderFragment".equals(msg.msg)) {
            getValueData();
            getMyReminderData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so messages posted while the fragment is
        // stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
