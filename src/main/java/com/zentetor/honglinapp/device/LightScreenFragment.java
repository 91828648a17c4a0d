/*
 * Lets the user view and edit a raise-wrist screen setting made of an on/off switch and a start
 * and end hour. Once the activity exists it registers a value listener on the activity, then sends
 * a read with cmd 16 and group 4; the reply fills the switch, both hour labels and dataBytes, and
 * hides the progress bar. Tapping the start or end row opens an hour picker, built on first use,
 * that updates startValue or endValue and its label. Pressing back sends the five-byte write with
 * cmd 16 and group 3 when dataBytes is set, then navigates back.
 */
package com.zentetor.honglinapp.device;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.util.CommandModel;

import java.util.ArrayList;
import java.util.List;

public class LightScreenFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private ProgressBar progressBar;
    private Switch mySwith;
    private TextView startText;
    private TextView endText;
    private OptionsPickerView pvOptions;
    /**
     * The 24 labels "00" to "23" from getOptionsData; the label at index i is hour i, so a picker
     * position can be stored directly as an hour.
     */
    private List<String> mOptionsItems;
    /**
     * Hour 0-23, taken from byte 1 of the device reply or from the start picker, and sent back as
     * byte 1 of the write payload.
     */
    private int startValue;
    /**
     * Hour 0-23, taken from byte 3 of the device reply or from the end picker, and sent back as
     * byte 3 of the write payload.
     */
    private int endValue;
    /**
     * End-hour picker, built on the first tap of the end row and reused afterwards; pvOptions
     * plays the same role for the start row.
     */
    private OptionsPickerView pvOptions2;
    /**
     * Null until the device replies, so back uses it as the gate for writing; once setBleCmd runs
     * it holds the five bytes just sent.
     */
    private byte[] dataBytes;

    public LightScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LightScreenFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static LightScreenFragment newInstance(String param1, String param2) {
        LightScreenFragment fragment = new LightScreenFragment();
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
        View view = inflater.inflate(R.layout.fragment_light_screen, container, false);
        TextView navTitleText = view.findViewById(R.id.nav_title);
        navTitleText.setText(getString(R.string.Raise_wrist));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picker choices and the switch send nothing on their own; this write is the only
                // point where edits reach the device. It waits for the device's reply, so the
                // screen's defaults never overwrite the device's settings.
                if (dataBytes != null) {
                    setBleCmd();
                }
                mActivity.back();
            }
        });
        // Cached so the BLE callbacks, the pickers and setBleCmd can update or read these views
        // later.
        progressBar = view.findViewById(R.id.progress_bar);
        mySwith = view.findViewById(R.id.my_switch);
        startText = view.findViewById(R.id.start_time_text);
        endText = view.findViewById(R.id.end_time_text);
        view.findViewById(R.id.start_view).setOnClickListener(this);
        view.findViewById(R.id.end_view).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mOptionsItems = getOptionsData();
        // Registered before getLightScreenData sends its read, so the listener is already in place
        // when the reply arrives.
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int group, int cmd, byte[] data) {
                // Only the reply with group 4 and cmd 16 is handled. Byte 0 is the switch, byte 1
                // the start hour, byte 3 the end hour; for example {1, 7, 0, 22, 0} checks the
                // switch and shows 07:00 and 22:00.
                if (group == 4 && cmd == 16) {
                    progressBar.setVisibility(View.GONE);
                    dataBytes = data;
                    // Any value other than 1 leaves the switch in its current state.
                    if (dataBytes[0] == 1) {
                        mySwith.setChecked(true);
                    }
                    startValue = dataBytes[1];
                    endValue = dataBytes[3];
                    // %02d pads to two digits, so 7 shows as "07:00".
                    startText.setText(String.format("%02d", startValue) + ":00");
                    endText.setText(String.format("%02d", endValue) + ":00");
                    return;
                }
            }

            @Override
            public void bleLckData(int state, int leng, int group, int cmd) {
                // These two acknowledgements return early and leave the progress bar as it is;
                // every other call hides it.
                if (state == 2 && leng == 0 && group == 3 && cmd == 0x10) {
                    return;
                }
                if ((state == 2 || state == 1) && leng != 0 && group == 3 && cmd == 0x0F) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
            }
        });
        getLightScreenData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_view:
                // Built once; later taps reuse the same picker, which keeps its last selection.
                if (pvOptions == null) {
                    pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3, View v) {
                            //返回的分别是三个级别的选中位置
                            startValue = options1;
                            // options1 is the row position, which equals the hour; picking
                            // position 9 stores 9 and shows "09:00".
                            startText.setText(mOptionsItems.get(options1) + ":00");
                        }
                    })
                            // option 2 and options 3 are not needed
                            .setLabels(getString(R.string.Hour), null, null)
                            .setTextColorCenter(Color.parseColor("#FB0000")) //设置选中项文字颜色
                            .setTitleText(getString(R.string.Start_Time))
                            .setTitleSize(15)
                            .setTitleColor(Color.parseColor("#333333"))
                            .build();

                    // Only the first column is filled, giving a single hour wheel.
                    pvOptions.setNPicker(mOptionsItems, null, null);
                }

                pvOptions.show();
                break;
            case R.id.end_view:
                if (pvOptions2 == null) {
                    pvOptions2 = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3, View v) {
                            //返回的分别是三个级别的选中位置
                            endValue = options1;
                            endText.setText(mOptionsItems.get(options1) + ":00");

                        }
                    })
                            // option 2 and options 3 are not needed
                            .setLabels(getString(R.string.Hour), null, null)
                            .setTextColorCenter(Color.parseColor("#FB0000")) //设置选中项文字颜色
                            .setTitleText(getString(R.string.End_Time))
                            .setTitleSize(15)
                            .setTitleColor(Color.parseColor("#333333"))
                            .build();

                    pvOptions2.setNPicker(mOptionsItems, null, null);
                }

                pvOptions2.show();
                break;
        }

    }

    private void setBleCmd() {
        // The switch state is sent as 0 for off and 1 for on.
        int isOpen = 0;
        if (mySwith.isChecked()) {
            isOpen = 1;
        }
        // A new array replaces the stored reply, so bytes 2 and 4 are always sent as 0 whatever
        // the device reported in them.
        dataBytes = new byte[5];
        dataBytes[0] = (byte) isOpen;
        dataBytes[1] = (byte) startValue;
        dataBytes[2] = 0;
        dataBytes[3] = (byte) endValue;
        dataBytes[4] = 0;
        // Uses the same cmd 16 as the read in getLightScreenData, with 3 in place of 4.
        CommandModel commandModel = new CommandModel(getString(R.string.Raise_wrist), 16, 3);
        // The payload is wrapped as command data first, then given the outer header, and only the
        // result is written.
        byte[] commandData = MyBleCmdManager.getInstance().setCommandData3(commandModel, dataBytes);
        byte[] headerData = MyBleCmdManager.getInstance().appendBleHeaderData(commandData, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, headerData);
    }

    private void getLightScreenData() {
        // Stays visible until the reply arrives or bleLckData hides it.
        progressBar.setVisibility(View.VISIBLE);
        CommandModel commandModel = new CommandModel("获取抬手亮屏", 16, 4);
        // A read carries an empty payload; the device's answer arrives through bleValueData.
        byte[] commandData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, new byte[0]);
        byte[] headerData = MyBleCmdManager.getInstance().appendBleHeaderData(commandData, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, headerData);
    }

    private List<String> getOptionsData() {
        List<String> list = new ArrayList<>();
        // Single-digit hours get a leading zero, so 0 becomes "00" and 23 stays "23".
        for (int i = 0; i < 24; i++) {
            String timeStr = "";
            if (i < 10) {
                timeStr = "0" + i;
            } else {
                timeStr = "" + i;
            }
            list.add(timeStr);
        }
        return list;
    }

}
