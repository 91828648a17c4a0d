/*
 * Shows a list of switches for one of two device settings, chosen by the "fragmentType" argument:
 * 1 gives a single call-reminder switch, and any other value gives 16 app notification switches.
 * Each toggle is written to the device at once: the call reminder as one byte with cmd 18 and
 * group 3, the app switches as a four-byte bitmask with cmd 6 and group 3. At setup a read is
 * sent, and the listener on the activity fills the adapter from the group 4 replies with cmd 0x12
 * or 6. When a cmd 0x12 write is acknowledged with state 2 and length 0, the call-reminder value
 * is saved under the connected device's MAC.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.util.ArrayList;
import java.util.Arrays;

public class MesNotifyFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    /**
     * onCreateView sets a title only for 1 and 2, while onActivityCreated treats every value other
     * than 1 as the notification list.
     */
    private int type; // 1来电提醒 2消息推送
    private ListView listView;
    private SwitchAdapter adapter;
    /**
     * Holds the payload of the most recent write; each setter replaces it.
     */
    private byte[] dataBytes;
    /**
     * One 0/1 flag per app row, in the same order as the row labels; created only for the
     * notification list.
     */
    private ArrayList<Integer> notifyArr;
    /**
     * Call-reminder value, loaded from preferences or set by the switch, and written to
     * preferences only after the device acknowledges.
     */
    private int laidianValue = 0;

    public MesNotifyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MesNotifyFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static MesNotifyFragment newInstance(String param1, String param2) {
        MesNotifyFragment fragment = new MesNotifyFragment();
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mes_notify, container, false);
        TextView navTitleText = view.findViewById(R.id.nav_title);
        type = getArguments().getInt("fragmentType");
        if (type == 1) {
            navTitleText.setText(getString(R.string.Incoming_Call));
        } else if (type == 2) {
            navTitleText.setText(getString(R.string.Message_Notification));
        }
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.back();
            }
        });
        listView = view.findViewById(R.id.list_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<String> dataList = new ArrayList<>();
        if (type == 1) {
            dataList.add(getString(R.string.Call_reminder_switch));
            adapter = new SwitchAdapter(getContext(), dataList, 1);
        } else {
            // Sixteen zeros, one per row added below; row i maps to bit 31 - i in setBleCmd.
            notifyArr = new ArrayList<>(Arrays.asList(0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
            dataList.add(getString(R.string.WeChat));
            dataList.add("QQ");
            dataList.add("Skype");
            dataList.add("WhatsApp");
            dataList.add("Facebook");
            dataList.add("Link");
            dataList.add("Twitter");
            dataList.add(getString(R.string.weibo));
            dataList.add("Line");
            dataList.add("iOS Mail");
            dataList.add("Outlook");
            dataList.add("Instagram");
            dataList.add("Snapchat");
            dataList.add("Gmail");
            dataList.add(getString(R.string.SMS));
            dataList.add(getString(R.string.other));
            adapter = new SwitchAdapter(getContext(), dataList, 2);
        }
        // Every toggle is written at once; index is the row position, which is also the position
        // in notifyArr.
        adapter.setSwitchListener(new SwitchAdapter.SwitchListener() {
            @Override
            public void switchValueChange(int isOpen, int index) {
                if (type == 1) {
                    laidianValue = isOpen;
                    setPhoneNotify();
                } else {
                    notifyArr.set(index, isOpen);
                    setBleCmd();
                }
            }
        });
        listView.setAdapter(adapter);
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int group, int cmd, byte[] data) {
                // The call-reminder reply carries its value in byte 0.
                if (group == 4 && cmd == 0x12) {
                    adapter.setLaidianValue(data[0]);
                    adapter.notifyDataSetChanged();
                }
                // Rows 0-7 read bit 7 - i of data[0] and rows 8-15 read bit 15 - i of data[1], the
                // same most-significant-first order that setBleCmd packs, so the flags survive a
                // read and a later write.
                if (group == 4 && cmd == 6) {
                    for (int i = 0; i < notifyArr.size(); i++) {
                        int value = 0;
                        byte b1 = data[0];
                        byte b2 = data[1];
                        byte b3 = data[2];
                        if (i < 8) {
                            value = UniversalMethod.getBits(b1, 7 - i, 1);
                        } else if (i > 7 && i < 16) {
                            value = UniversalMethod.getBits(b2, 15 - i, 1);
                        } else {
                            value = UniversalMethod.getBits(b3, 24 - i, 1);
                        }
                        notifyArr.set(i, value);
                    }
                    // The adapter draws the raw bytes while notifyArr keeps the decoded flags, so
                    // a later toggle resends the device's other switches unchanged.
                    adapter.setSwitchBytes(data);
                    adapter.notifyDataSetChanged();
                    return;
                }
            }

            @Override
            public void bleLckData(int state, int leng, int group, int cmd) {
                // Callbacks can arrive after the fragment is detached; returning here keeps
                // mActivity and its preferences untouched then.
                if (!isAdded()) {
                    return;
                }
                if (state == 2 && leng == 0 && group == 3 && cmd == 0x06) {
                    return;
                }
                // The preferences file is named by the device MAC, so each device keeps its own
                // stored call-reminder value.
                if (state == 2 && leng == 0 && group == 3 && cmd == 0x12 && MyBleManager.getInstance().connectDevice != null) {
                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences(MyBleManager.getInstance().connectDevice.getMac(), Context.MODE_PRIVATE);
                    sharedPreferences.edit().putInt("laidian", laidianValue).apply();
                }
            }
        });
        if (type == 1) {
            // Call-reminder mode shows the value last saved for this MAC, defaulting to 0, until the
            // device answers its query. It loads nothing without a connection.
            if (MyBleManager.getInstance().connectDevice == null) {
                Toast.makeText(getContext(), getString(R.string.Not_connected), Toast.LENGTH_SHORT).show();
                return;
            }
            if (MyBleManager.getInstance().connectDevice != null) {
                // Shows the value last saved for this device at once; the reply to
                // getPhoneNotifyData then replaces it through the 0x12 branch.
                SharedPreferences sharedPreferences = mActivity.getSharedPreferences(MyBleManager.getInstance().connectDevice.getMac(), Context.MODE_PRIVATE);
                int value = sharedPreferences.getInt("laidian", 0);
                laidianValue = value;
                adapter.setLaidianValue(value);
                adapter.notifyDataSetChanged();
                getPhoneNotifyData();
            }
        } else {
            // Unlike the call-reminder branch, this read is sent without checking for a connected
            // device.
            getMesNotifyData();
        }
    }

    private void setBleCmd() {
        // Packs row i into bit 31 - i: rows 0-7 fill byte 0 and rows 8-15 fill byte 1, most
        // significant first, while bytes 2 and 3 stay 0. With only rows 0 and 8 on, isOpenNum is
        // 0x80800000 and the bytes are {0x80, 0x80, 0, 0}.
        dataBytes = new byte[4];
        int isOpenNum = 0;
        for (int i = 0; i < notifyArr.size(); i++) {
            isOpenNum |= notifyArr.get(i) << (31 - i);
        }
        // Masking with 0xff keeps each byte correct even when row 0 sets the int's sign bit.
        dataBytes[0] = (byte) ((isOpenNum >> 24) & 0xff);
        dataBytes[1] = (byte) ((isOpenNum >> 16) & 0xff);
        dataBytes[2] = (byte) ((isOpenNum >> 8) & 0xff);
        dataBytes[3] = (byte) ((isOpenNum >> 0) & 0xff);
        CommandModel commandModel = new CommandModel("设置推送开关", 6, 3);
        byte[] commandData = MyBleCmdManager.getInstance().setCommandData3(commandModel, dataBytes);
        byte[] headerData = MyBleCmdManager.getInstance().appendBleHeaderData(commandData, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, headerData);

    }

    private void setPhoneNotify() {
        // One byte, 0 or 1, taken from the switch.
        dataBytes = new byte[1];
        dataBytes[0] = (byte) laidianValue;
        CommandModel commandModel = new CommandModel("设置来电提醒", 18, 3);
        byte[] commandData = MyBleCmdManager.getInstance().setCommandData3(commandModel, dataBytes);
        byte[] headerData = MyBleCmdManager.getInstance().appendBleHeaderData(commandData, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, headerData);
    }

    private void getMesNotifyData() {
        // The reply arrives as group 4 with cmd 6 and is decoded bit by bit in bleValueData.
        CommandModel commandModel = new CommandModel("获取推送开关", 6, 4);
        byte[] commandData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, new byte[0]);
        byte[] headerData = MyBleCmdManager.getInstance().appendBleHeaderData(commandData, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, headerData);
    }

    private void getPhoneNotifyData() {
        // The reply arrives as group 4 with cmd 0x12 and its byte 0 goes to the adapter.
        CommandModel commandModel = new CommandModel("获取来电提醒", 18, 4);
        byte[] commandData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, new byte[0]);
        byte[] headerData = MyBleCmdManager.getInstance().appendBleHeaderData(commandData, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, headerData);
    }
}
