/*
 * Edits four daily goals (steps, calories, distance and sleep) and keeps them matched with the
 * connected device. When the activity exists, it builds the picker option lists, registers a BLE
 * listener and sends a read of the stored goals. That reply fills the goal fields and refreshes
 * the list; any goal that reads as zero or less falls back to the activity's own target. Tapping a
 * row opens a picker that is built on first use, and each choice updates its field and the
 * adapter, then writes all four goals at once with a progress bar shown. The acknowledgement hides
 * the bar and shows a success or failure toast.
 */
package com.zentetor.honglinapp.my;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TargetFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TargetFragment extends BaseFragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Made visible while a goal write is pending and hidden by the matching acknowledgement.
     */
    private ProgressBar progressBar;
    private OptionsPickerView bushuPicker, kllPicker, distancePicker, sleepPicker;
    /**
     * Payload of the last goal write: one flag byte and four 4-byte goals, 17 bytes in all.
     */
    private byte[] rawCmd;
    /**
     * Option labels built in onActivityCreated. Each picker index selects the label at that index.
     */
    private List<String> bushuOptions, kllOptions, distanceOptions, sleepOptions;
    /**
     * Goal fields sent by every write: steps, calories, distance in whole km (converted to metres
     * when sent) and sleep at 30 per half hour. The defaults match each picker's preselected entry
     * except steps, whose picker preselects 10000.
     */
    private int bushuValue = 1000;
    private int kllValue = 1000;
    private int distanceValue = 5;
    private int sleepValue = 480;
    private MyAdpter adpter;


    public TargetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TargetFragment.
     */
    public static TargetFragment newInstance(String param1, String param2) {
        TargetFragment fragment = new TargetFragment();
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_target, container, false);

        ((TextView) view.findViewById(R.id.nav_title)).setText(getString(R.string.Goal_Setting));

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });

        progressBar = view.findViewById(R.id.target_bar);
        ListView listView = view.findViewById(R.id.target_listview);

        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.Step_goals));
        list.add(getString(R.string.Calorie_goals));
        list.add(getString(R.string.Distance_goals));
        list.add(getString(R.string.Sleep_goals));
        // The row order gives the positions tested in the click handler: 0 steps, 1 calories, 2
        // distance, 3 sleep.
        adpter = new MyAdpter(getContext(), list, 5);
        listView.setAdapter(adpter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {   //步数
                    // The picker is created once and its option list attached then. Later taps
                    // only show it again.
                    if (bushuPicker == null) {
                        bushuPicker = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                                //返回的分别是三个级别的选中位置
                                bushuValue = (options1 + 1) * 1000;
                                // bushuValue was just set from the zero-based index: index 0 is
                                // 1000 steps, and the preselected index 9 is 10000, matching the
                                // labels.
                                adpter.setBushuValue(bushuValue);
                                adpter.notifyDataSetChanged();
                                // Every selection writes all four goals, not only the one that
                                // changed.
                                setTargetBleCmd();
                            }
                        }).setLabels(getString(R.string.Steps), null, null)
                                .setTextColorCenter(Color.parseColor("#FB0000")) //设置选中项文字颜色
                                .setTitleText(getString(R.string.Step_goals))
                                .setSelectOptions(9)  //默认选中项

                                .setTitleSize(15)
                                .setTitleColor(Color.parseColor("#333333"))
                                .build();
                        bushuPicker.setNPicker(bushuOptions, null, null);
                    }
                    bushuPicker.show();
                } else if (position == 1) {     //卡路里
                    if (kllPicker == null) {
                        kllPicker = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                                //返回的分别是三个级别的选中位置
                                kllValue = (options1 + 1) * 100;
                                // Index i maps to (i + 1) * 100 calories, matching the labels, so
                                // the preselected index 9 is 1000.
                                adpter.setKllValue(kllValue);
                                adpter.notifyDataSetChanged();
                                setTargetBleCmd();
                            }
                        }).setLabels("cal", null, null)
                                .setTextColorCenter(Color.parseColor("#FB0000")) //设置选中项文字颜色
                                .setTitleText(getString(R.string.Calorie_goals))
                                .setSelectOptions(9)  //默认选中项

                                .setTitleSize(15)
                                .setTitleColor(Color.parseColor("#333333"))
                                .build();
                        kllPicker.setNPicker(kllOptions, null, null);
                    }
                    kllPicker.show();
                } else if (position == 2) { //距离
                    if (distancePicker == null) {
                        distancePicker = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                                //返回的分别是三个级别的选中位置
                                distanceValue = (options1 + 1);
                                // Index i maps to i + 1 km, so the preselected index 4 is 5 km.
                                adpter.setDistanceValue(distanceValue);
                                adpter.notifyDataSetChanged();
                                setTargetBleCmd();
                            }
                        }).setLabels("km", null, null)
                                .setTextColorCenter(Color.parseColor("#FB0000")) //设置选中项文字颜色
                                .setTitleText(getString(R.string.Distance_goals))
                                .setSelectOptions(4)  //默认选中项
                                .setTitleSize(15)
                                .setTitleColor(Color.parseColor("#333333"))
                                .build();
                        distancePicker.setNPicker(distanceOptions, null, null);
                    }
                    distancePicker.show();
                } else if (position == 3) {   //睡眠
                    if (sleepPicker == null) {
                        sleepPicker = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                                //返回的分别是三个级别的选中位置
                                sleepValue = (options1 + 1) * 30;
                                // Index i maps to (i + 1) * 30, while its label shows (i + 1) *
                                // 0.5 hours, so the value is the label's hours times 60. The
                                // preselected index 15 has label 8.0 and value 480.
                                adpter.setSleepValue(sleepValue);
                                adpter.notifyDataSetChanged();
                                setTargetBleCmd();
                            }
                        }).setLabels(getString(R.string.hour), null, null)
                                .setTextColorCenter(Color.parseColor("#FB0000")) //设置选中项文字颜色
                                .setTitleText(getString(R.string.Sleep_goals))
                                .setSelectOptions(15)  //默认选中项

                                .setTitleSize(15)
                                .setTitleColor(Color.parseColor("#333333"))
                                .build();
                        sleepPicker.setNPicker(sleepOptions, null, null);
                    }
                    sleepPicker.show();
                }
            }
        });


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pickers attach these lists when first built, so the lists must be filled before a row is
        // tapped.
        bushuOptions = getBushuOptionsData();
        kllOptions = getKllOptionsData();
        distanceOptions = getDistanceOptionsData();
        sleepOptions = getSleepOptionsData();

        // Registered before getTargetData so that the read reply is handled here.
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleValueData(int group, int cmd, byte[] data) {

                // Reply layout: byte 0 is skipped, then four 4-byte goals sit at offsets 1, 5, 9
                // and 13, each big-endian as the set command writes them. A shorter reply leaves
                // the missing goals at 0, and bytes past offset 16 are ignored.
                if (group == 4 && cmd == 2) {
                    byte[] step = new byte[4];
                    byte[] kll = new byte[4];
                    byte[] distance = new byte[4];
                    byte[] sleep = new byte[4];

                    for (int i = 0; i < data.length; i++) {
                        if (i >= 1 && i < 5) {
                            step[i - 1] = data[i];
                        } else if (i >= 5 & i < 9) {
                            kll[i - 5] = data[i];
                        } else if (i >= 9 & i < 13) {
                            distance[i - 9] = data[i];
                        } else if (i >= 13 & i < 17) {
                            sleep[i - 13] = data[i];
                        }
                    }

                    // A goal that decodes to zero or less is treated as unset, and the activity's
                    // target is shown instead.
                    int stepV = UniversalMethod.bytesToInt(step);
                    bushuValue = stepV <= 0 ? mActivity.bushuTaget : stepV;   //步数

                    int kllV = UniversalMethod.bytesToInt(kll);   // 卡路里
                    kllValue = kllV <= 0 ? mActivity.kllTarget : kllV;

                    // The device value is divided by 1000 with integer division. For example, 5500
                    // becomes 5 km, while anything under 1000 becomes 0 and falls back to
                    // distanceTarget / 1000.
                    int distanceV = UniversalMethod.bytesToInt(distance) / 1000; //距离
                    distanceValue = distanceV <= 0 ? mActivity.distanceTarget / 1000 : distanceV;

                    int sleepV = UniversalMethod.bytesToInt(sleep);  //睡眠
                    sleepValue = sleepV <= 0 ? mActivity.sleepTarget : sleepV;

                    // These values also become the fields that the next write sends.
                    adpter.setTargetData(bushuValue, kllValue, distanceValue, sleepValue);
                    adpter.notifyDataSetChanged();
                }
            }

            @Override
            public void bleLckData(int state, int value, int group, int cmd) {

                // State 2 with value 0 for group 3, cmd 2 is success. Only the step goal is copied
                // back to the activity's bushuTaget.
                if ((state == 2) && (value == 0) && (group == 3) && (cmd == 2)) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.Save_successfully), Toast.LENGTH_LONG).show();
                    ((MainActivity) getActivity()).bushuTaget = bushuValue;

                } else if (((state == 2) && (value != 0) && (group == 3) && (cmd == 2)) || ((state == 1) && (value != 0) && (group == 3) && (cmd == 2))) {
                    // A non-zero value for state 1 or 2 with group 3 and cmd 2 counts as
                    // failure. If neither reply arrives, the progress bar stays visible.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.Setting_failed), Toast.LENGTH_LONG).show();
                }
            }
        });
        getTargetData();


    }

    private void setTargetBleCmd() {
        // Made visible before the write and hidden only by the acknowledgement handler.
        progressBar.setVisibility(View.VISIBLE);
        // Each goal above zero sets its flag. Picker choices are never below 1, so a zero flag can
        // only come from a goal filled by the read-back fallback.
        int step = bushuValue > 0 ? 1 : 0;
        int kll = kllValue > 0 ? 1 : 0;
        int distance = distanceValue > 0 ? 1 : 0;
        int sleep = sleepValue > 0 ? 1 : 0;
        ArrayList<Integer> flagBits = new ArrayList<>(Arrays.asList(step, kll, distance, sleep, 0, 0, 0, 0));
        rawCmd = new byte[17];
        int flags = 0;
        // Flag i goes to bit 7 - i: steps is bit 7, calories 6, distance 5, sleep 4, and the low
        // four bits are always 0. With all goals set this gives 0xF0, and a zero sleep goal gives
        // 0xE0.
        for (int i = 0; i < flagBits.size(); i++) {
            flags |= (flagBits.get(i) << (7 - i));
        }
        rawCmd[0] = (byte) flags;

        // Each goal is written big-endian, most significant byte first.
        rawCmd[1] = (byte) ((bushuValue >> 24) & 0xFF);
        rawCmd[2] = (byte) ((bushuValue >> 16) & 0xFF);
        rawCmd[3] = (byte) ((bushuValue >> 8) & 0xFF);
        rawCmd[4] = (byte) (bushuValue & 0xFF);

        rawCmd[5] = (byte) ((kllValue >> 24) & 0xFF);
        rawCmd[6] = (byte) ((kllValue >> 16) & 0xFF);
        rawCmd[7] = (byte) ((kllValue >> 8) & 0xFF);
        rawCmd[8] = (byte) (kllValue & 0xFF);

        // Distance is kept in km but sent in metres, so 5 km becomes 5000, written as bytes 00 00
        // 13 88.
        int distanceMeters = distanceValue * 1000;
        rawCmd[9] = (byte) ((distanceMeters >> 24) & 0xFF);
        rawCmd[10] = (byte) ((distanceMeters >> 16) & 0xFF);
        rawCmd[11] = (byte) ((distanceMeters >> 8) & 0xFF);
        rawCmd[12] = (byte) (distanceMeters & 0xFF);

        rawCmd[13] = (byte) ((sleepValue >> 24) & 0xFF);
        rawCmd[14] = (byte) ((sleepValue >> 16) & 0xFF);
        rawCmd[15] = (byte) ((sleepValue >> 8) & 0xFF);
        rawCmd[16] = (byte) (sleepValue & 0xFF);

        // setCommandData3 wraps the 17-byte payload for this model, and appendBleHeaderData adds
        // the frame header before writing.
        CommandModel commandKeyModel = new CommandModel("设置目标", 2, 3);
        byte[] keyRawThreeData = MyBleCmdManager.getInstance().setCommandData3(commandKeyModel, rawCmd);
        byte[] frame = MyBleCmdManager.getInstance().appendBleHeaderData(keyRawThreeData, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandKeyModel, frame);

    }


    /**
     * Asks the device for its stored goals with an empty payload. The answer arrives later in the
     * bleValueData handler.
     */
    private void getTargetData() {


        //读取保存在单片机中的目标
        CommandModel getCmdModel = new CommandModel("获取目标", 2, 4);
        byte[] headerDataWithcmd = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(getCmdModel, new byte[0]);
        byte[] data = MyBleCmdManager.getInstance().appendBleHeaderData(headerDataWithcmd, 0, false);
        MyBleManager.getInstance().writeBleMsg(getCmdModel, data);


    }


    private List<String> getBushuOptionsData() {
        List<String> stepsList = new ArrayList<>();

        // Labels run from 1000 to 199000 in steps of 1000, 199 entries.
        for (int i = 1; i < 200; i++) {
            stepsList.add((i * 1000) + "");
        }

        return stepsList;
    }

    private List<String> getKllOptionsData() {
        List<String> calList = new ArrayList<>();

        // Labels run from 100 to 9900 in steps of 100, 99 entries.
        for (int i = 1; i < 100; i++) {
            calList.add((i * 100) + "");
        }
        return calList;
    }

    private List<String> getDistanceOptionsData() {
        List<String> distanceList = new ArrayList<>();

        // Labels run from 1 to 99 km.
        for (int i = 1; i < 100; i++) {
            distanceList.add((i) + "");
        }
        return distanceList;
    }


    private List<String> getSleepOptionsData() {
        List<String> sleepList = new ArrayList<>();

        // Builds 24 labels from 0.5 to 12.0 hours in half-hour steps. Float formatting gives forms
        // such as 1.0 and 1.5.
        for (int i = 1; i < 25; i++) {
            Float f = (float) (i * 0.5);
            sleepList.add(f + "");
        }
        return sleepList;
    }

}
