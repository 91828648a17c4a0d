/*
 * Shows the system settings list and routes each row to another screen or to a time-format action
 * sheet. The language and unit rows open only while MyBleManager reports a connected device. Every
 * screen opened from here is added over this one in main_container, with this fragment hidden and
 * the transaction put on the back stack. Once the activity exists, and only with a device
 * connected, a BLE value listener is registered and a read of the device time is sent. The reply
 * to that read, and the acknowledgement of a later time write, both update the time format the
 * adapter shows; choosing 12 or 24 hours re-registers that listener, saves the choice locally and
 * writes the packed current time to the device.
 */
package com.zentetor.honglinapp.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SetFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SetFragment extends BaseFragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Holds this fragment so the anonymous click listeners can pass it to hide(). It is assigned
     * in onActivityCreated.
     */
    private SetFragment nowFragment;
    /**
     * Last format picked in the action sheet (0 for 12 hours, 1 for 24). It is kept so the
     * acknowledgement handler can show it once the device confirms the write.
     */
    private int timeType;
    private MyAdpter adpter;
    /**
     * Created in onActivityCreated only when a device was connected at that point. It is handed
     * back to the activity before each time-format write.
     */
    private MainActivity.MyBleValueListener valueListener;

    public SetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SetFragment.
     */
    public static SetFragment newInstance(String param1, String param2) {
        // Packs both strings into the arguments Bundle, which the framework keeps when the
        // fragment is re-created. onCreate reads them back.
        SetFragment fragment = new SetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the no-argument constructor, and
        // then both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_set, container, false);

        ((TextView) view.findViewById(R.id.nav_title)).setText(getString(R.string.System_Settings));

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });


        ListView listView = view.findViewById(R.id.set_listview);

        // The row order fixes the positions tested in the click handler below: 0 language, 1 time
        // system, 2 units, 3 privacy policy, 4 user agreement, 5 about.
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.Language));
        list.add(getString(R.string.Time_System));
        list.add(getString(R.string.Unit_Settings));
        list.add(getString(R.string.privacy_policy));
        list.add(getString(R.string.user_agreement));
        list.add(getString(R.string.About));


        adpter = new MyAdpter(getContext(), list, 1);
        listView.setAdapter(adpter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {   //设置语言
                    // Language needs a connected device. Without one, a toast is shown and nothing
                    // opens.
                    if (MyBleManager.getInstance().connectDevice == null) {
                        Toast.makeText(getContext(), getString(R.string.device_disconnect_first_connect), Toast.LENGTH_LONG).show();
                        return;
                    }
                    LanguegeFragment languegeFragment = new LanguegeFragment();
                    languegeFragment.setSucListener(new LanguegeFragment.SucListener() {
                        @Override
                        public void setLanguageSuc() {
                            // Redraws this list's rows once the language screen reports success.
                            adpter.notifyDataSetChanged();
                        }
                    });
                    // Adding the new screen and hiding this one in a single back-stack transaction
                    // lets back navigation pop it and show this list again.
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.main_container, languegeFragment).hide(nowFragment).commit();
                } else if (position == 1) {   //时间制式

                    // The two sheet entries arrive as positions 0 (12 hours) and 1 (24 hours), and
                    // that position is sent unchanged as the format byte.
                    AlertView alertView = new AlertView(getString(R.string.Time_System), null, getString(R.string.cancel), null, new String[]{"12" + getString(R.string.hour), "24" + getString(R.string.hour)},
                            getContext(), AlertView.Style.ActionSheet, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {

                            // A negative position sends nothing and leaves timeType as it was.
                            if (position >= 0) {
                                timeType = position;
                                // The language and unit screens take the listener over.
                                mActivity.setMyBleValueListener(valueListener);
                                setTimeTypeCmd(position);

                            }
                        }
                    });
                    alertView.show();
                } else if (position == 2) {   //单位设置
                    if (MyBleManager.getInstance().connectDevice == null) {
                        Toast.makeText(getContext(), getString(R.string.device_disconnect_first_connect), Toast.LENGTH_LONG).show();
                        return;
                    }
                    UnitFragment unitFragment = new UnitFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.main_container, unitFragment).hide(nowFragment).commit();
                } else if (position == 3 || position == 4) {  //隐私协议,用户协议
                    WebViewFragment webViewFragment = new WebViewFragment();
                    Bundle bundle = new Bundle();
                    // Position 3 stores fragmentType 4 and position 4 stores 5 in the
                    // WebViewFragment arguments.
                    bundle.putInt("fragmentType", position + 1);
                    webViewFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.main_container, webViewFragment).hide(nowFragment).commit();
                } else if (position == 5) {
                    AboutFragment aboutFragment = new AboutFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.main_container, aboutFragment).hide(nowFragment).commit();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        nowFragment = this;
        // With no device connected, neither the listener nor the time read is set up, so the time
        // row keeps whatever the adapter starts with.
        if (MyBleManager.getInstance().connectDevice != null) {
            mActivity.setMyBleValueListener(valueListener = new MainActivity.MyBleValueListener() {
                @Override
                public void bleValueData(int group, int cmd, byte[] data) {
                    // For group 4, cmd 3, the last byte of the payload is passed straight to the
                    // adapter as the time format.
                    if (group == 4 && cmd == 3) {
                        adpter.setTimeType(data[data.length - 1]);
                        adpter.notifyDataSetChanged();
                    }

                }

                @Override
                public void bleLckData(int state, int value, int group, int cmd) {
                    // Returns early once the fragment is detached, so no toast or adapter update
                    // runs after leaving this screen.
                    if (!isAdded()) {
                        return;
                    }
                    // Only state 2 with value 0 for group 3, cmd 3 counts as a successful write.
                    // The adapter then shows the format stored in timeType.
                    if ((state == 2) && (value == 0) && (group == 3) && (cmd == 3)) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.Setting_success), Toast.LENGTH_LONG).show();
                        adpter.setTimeType(timeType);
                        adpter.notifyDataSetChanged();
                    }

                }
            });
            // Sent after the listener is registered so that replies have a handler.
            getTimeTypeCmd();
        }
    }


    /**
     * Builds a request with an empty payload, wraps it with the BLE header and writes it. Any
     * answer comes later through bleValueData, not as a return value.
     */
    private void getTimeTypeCmd() {
        CommandModel getCmdModel = new CommandModel("获取当前时间", 3, 4);
        byte[] headerDataWithcmd = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(getCmdModel, new byte[0]);
        byte[] bytes = MyBleCmdManager.getInstance().appendBleHeaderData(headerDataWithcmd, 0, false);
        MyBleManager.getInstance().writeBleMsg(getCmdModel, bytes);
    }

    //时间制式 0--12 1--24
    private void setTimeTypeCmd(int timeType) {

        // Six bytes: the packed time in bytes 0 to 3, the zone byte in 4 and the format in 5.
        byte[] data = new byte[6];
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(new Date());
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH) + 1;
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        // In 12-hour mode Calendar.HOUR is used instead, so 14:05 sends hour 2, and both noon and
        // midnight send 0.
        if (timeType == 0) {  //十二小时
            hour = mCalendar.get(Calendar.HOUR);
        }
        // Weekday is always sent as 0.
        int weekday = 0;
        int minute = mCalendar.get(Calendar.MINUTE);
        int second = mCalendar.get(Calendar.SECOND);
        // Fields are masked and shifted into one int: year minus 2000 in 6 bits at bit 26, month
        // in 4 bits at 22, day in 5 at 17, hour in 5 at 12, and minute and second in 6 bits each
        // at 6 and 0. The top 2-bit field is always 0.
        int value = (0 & 0x3) << 30 |
                (year - 2000 & 0x3f) << 26 |
                (month & 0xf) << 22 |
                (day & 0x1f) << 17 |
                (hour & 0x1f) << 12 |
                (weekday & 0x7) << 9 |
                (minute & 0x3f) << 6 |
                (second & 0x3f) << 0;
        // The packed int is split big-endian, most significant byte first.
        data[0] = (byte) ((value >> 24) & 0xFF);
        data[1] = (byte) ((value >> 16) & 0xFF);
        data[2] = (byte) ((value >> 8) & 0xFF);
        data[3] = (byte) (value & 0xFF);


        int currentTimeZone = UniversalMethod.getCurrentTimeZone();
        int signBit = currentTimeZone > 0 ? 0 : 1;
        // Bit 7 marks a zone that is zero or negative, and the low bits hold the size of the
        // offset: 8 gives 0x08, 0 gives 0x80, and -5 gives 0x85.
        int zoneByte = (signBit << 7) | Math.abs(currentTimeZone);
        data[4] = (byte) (zoneByte);
        data[5] = (byte) (timeType);   //0:12小时 1:24小时

        // The choice is saved with a synchronous commit before the command is written, so it is
        // stored even if the device never acknowledges.
        SharedPreferences login = getContext().getSharedPreferences("login", Context.MODE_PRIVATE);
        login.edit().putInt("timeType", timeType).commit();
        // setCommandData3 wraps the payload for this model, and appendBleHeaderData adds the frame
        // header before the write.
        CommandModel model = new CommandModel("设置时间", 3, 3);
        byte[] bytes = MyBleCmdManager.getInstance().setCommandData3(model, data);
        byte[] frame = MyBleCmdManager.getInstance().appendBleHeaderData(bytes, 0, false);
        MyBleManager.getInstance().writeBleMsg(model, frame);
    }
}
