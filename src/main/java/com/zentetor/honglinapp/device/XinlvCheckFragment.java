/*
 * Lets the user switch periodic heart rate checking on or off and pick an interval of 1 to 30
 * minutes, then writes that setting to the device over Bluetooth when the back button is tapped.
 * Initial values come from a "data" byte array in the fragment arguments, laid out as an on/off
 * flag then minutes, and setBleCmd sends the same two-byte layout back. The handler registered
 * with the activity in onActivityCreated turns the device's acknowledgement for group 3, command
 * 13 into either a SucListener call or a failure toast. The interval picker is built on first tap
 * and reused afterwards.
 */
package com.zentetor.honglinapp.device;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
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
import com.zentetor.honglinapp.entity.EventMsg;
import com.zentetor.honglinapp.util.CommandModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 心率检测设置
 */
public class XinlvCheckFragment extends BaseFragment implements View.OnClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private Switch mySwith;
    private TextView timeText;
    private OptionsPickerView pvOptions;
    private List<String> mOptionsItems;
    private SucListener mSucListener;

    /**
     * Holds the payload loaded from the arguments; setBleCmd later replaces it with the two-byte
     * payload it sends.
     */
    private byte[] dataBytes;

    /**
     * Interval in minutes, 0 until a value is loaded or picked. setBleCmd sends it as the second
     * payload byte.
     */
    private int               time;

    public void setSucListener(SucListener sucListener) {
        mSucListener = sucListener;
    }

    public static XinlvCheckFragment newInstance(String param1, String param2) {
        XinlvCheckFragment fragment = new XinlvCheckFragment();
        Bundle             args     = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public XinlvCheckFragment() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xinlv_check, container, false);
        TextView navTitle=view.findViewById(R.id.nav_title);
        navTitle.setText(getString(R.string.Heart_Rate_Detection));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The command is sent before navigating back, so leaving the screen is what saves
                // the setting. If setBleCmd returns early, back() still runs.
                setBleCmd();
                mActivity.back();
            }
        });
        mySwith=view.findViewById(R.id.my_switch);
        timeText=view.findViewById(R.id.time_text);
        view.findViewById(R.id.time_view).setOnClickListener(this);
        // Setting any click listener, even null, marks the root view clickable, so taps on empty
        // areas are consumed here instead of reaching views underneath.
        view.setOnClickListener(null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mOptionsItems = getOptionData();
        dataBytes = getArguments().getByteArray("data");
        if (dataBytes!=null&&dataBytes.length>1){
            if (dataBytes[0]==1){
                mySwith.setChecked(true);
            }
            // Read as a signed byte, so only stored values from 1 to 127 pass the check below and
            // get a label.
            time=dataBytes[1];
            if (time>0){
                timeText.setText(time+getString(R.string.minute));
            }

        }
        // The handler filters on group and command, so acknowledgements for other settings fall
        // through without effect.
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleLckData(int state, int leng, int group, int cmd) {
                // Ignores acknowledgements that arrive once the fragment is no longer attached to
                // its activity.
                if (!isAdded()){
                    return;
                }
                // Group 3, cmd 13 is the same pair as the CommandModel built in setBleCmd.
                if (state==2 && leng==0 && group==3 && cmd==13){       //设置成功
                    mSucListener.setXinlvCheckSuc();
                }else if ((state==2 && leng!=0 || state==1 && leng!=0 )&& group==3 && cmd==13){       //设置失败
                    Toast.makeText(mActivity,mActivity.getString(R.string.Setting_failed),Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void bleValueData(int group, int cmd, byte[] bytes) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.time_view:
                // The picker is created only once. Its listener writes straight into time and
                // timeText, so reopening it keeps the last selection logic intact.
                if (pvOptions == null) {
                    //条件选择器
                    pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int options2, int options3, View v) {
                            //返回的分别是三个级别的选中位置
                            time=options1+1;
                            timeText.setText(mOptionsItems.get(options1));
                        }
                    })
                            .setTextColorCenter(Color.parseColor("#FB0000"))
                            .setTitleText(getString(R.string.tme_interval))
                            .setTitleSize(15)
                            .setTitleColor(Color.parseColor(("#333333")))
                            .build();
                    // Passing a single list with nulls for the other two levels gives a one-column
                    // picker.
                    pvOptions.setNPicker(mOptionsItems, null, null);
                }
                pvOptions.show();

                break;
        }
    }

    /**
     *蓝牙指令
     */
    private void setBleCmd() {
        // An empty label means nothing was loaded or picked, so no command is written and no event
        // is posted.
        if (timeText.getText().toString().length()==0){
            return;
        }
        dataBytes=new byte[2];
        int isOpen=mySwith.isChecked()?1:0;
        dataBytes[0]=(byte)isOpen;
        dataBytes[1]=(byte)time;
        CommandModel commandModel=new CommandModel("设置心率检测",13,3);
        byte[] data=MyBleCmdManager.getInstance().setCommandData3(commandModel,dataBytes);
        byte[] checkedData= MyBleCmdManager.getInstance().appendBleHeaderData(data,0,false);
        MyBleManager.getInstance().writeBleMsg(commandModel,checkedData);
        // Posted only after a command has been queued. When the early return above is taken,
        // nothing is posted.
        EventBus.getDefault().post(new EventMsg(101,"MoreSetFragment",null,null));
    }

    /**
     * Builds 30 labels, "1" to "30" followed by the minute string. The picker relies on position i
     * holding i + 1 minutes.
     */
    private List<String> getOptionData() {
        List<String> data=new ArrayList<>();
        for (int i=1;i<31;i++){
            data.add(i+getString(R.string.minute));
        }
        return data;
    }

    /**
     * Called only when the device acknowledges group 3, command 13 with state 2 and zero length.
     */
    public interface SucListener {
        public void setXinlvCheckSuc();
    }
}
