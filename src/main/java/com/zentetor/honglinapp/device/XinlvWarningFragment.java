/*
 * Lets the user switch heart rate warnings on or off and choose an upper and a lower limit between
 * 40 and 255 bpm, then writes them to the device over Bluetooth when the back button is tapped.
 * Stored values arrive as a "data" byte array in the fragment arguments, laid out as flag, lower
 * limit, upper limit. Both limits are read and written as unsigned bytes. Two lazily built pickers
 * share one option list: the lower-limit picker refuses any value not below the current upper
 * limit, and setBleCmd refuses to send unless both limits are set and the upper limit is greater.
 * The device's acknowledgement for group 3, command 14 is routed through the activity's BLE
 * listener to the SucListener or to a failure toast.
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
import com.zentetor.honglinapp.util.CommandModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 心率预警设置
 */
public class XinlvWarningFragment extends BaseFragment implements View.OnClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private Switch mySwith;
    private TextView maxText;
    private TextView minText;
    /**
     * Picker for the upper limit. The one below is for the lower limit; both read labels from
     * mOptionsItems.
     */
    private OptionsPickerView pvOptions;
    private OptionsPickerView pvOptions2;
    private List<String> mOptionsItems;
    private SucListener mSucListener;

    /**
     * Holds the loaded payload until setBleCmd replaces it with the three-byte payload it sends.
     */
    private byte[] dataBytes;

    /**
     * Both limits are in bpm and start at 0. Because of that, no lower limit can be picked until
     * an upper limit exists, since 40 >= 0 is rejected.
     */
    private int maxValue;
    private int minValue;

    public void setSucListener(SucListener sucListener) {
        mSucListener = sucListener;
    }

    public static XinlvWarningFragment newInstance(String param1, String param2) {
        XinlvWarningFragment fragment = new XinlvWarningFragment();
        Bundle             args     = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public XinlvWarningFragment() {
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
        View view = inflater.inflate(R.layout.fragment_xinlv_warning, container, false);
        TextView                       navTitle       = view.findViewById(R.id.nav_title);
        navTitle.setText(getString(R.string.Heart_Rate_Warning));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving happens on leaving the screen. If validation in setBleCmd fails, the
                // toast is shown but back() still runs, so the setting is not sent.
                setBleCmd();
                mActivity.back();
            }
        });
        view.findViewById(R.id.max_view).setOnClickListener(this);
        view.findViewById(R.id.min_view).setOnClickListener(this);
        mySwith=view.findViewById(R.id.my_switch);
        maxText=view.findViewById(R.id.max_text);
        minText=view.findViewById(R.id.min_text);
        // A click listener, even null, makes the root view clickable, so stray taps do not reach
        // views underneath.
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
            // 上下限按无符号字节读取
            if ((dataBytes[1]&0xFF)>0){
                minValue=dataBytes[1]&0xFF;
                maxValue=dataBytes[2]&0xFF;
                maxText.setText(maxValue+getString(R.string.Bpm));
                minText.setText(minValue+getString(R.string.Bpm));
            }

        }
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleLckData(int state, int leng, int group, int cmd) {
                // Group 3, cmd 14 is the same pair as the CommandModel built in setBleCmd.
                if (state==2 && leng==0 && group==3 && cmd==14){       //设置成功
                    mSucListener.setXinlvWarningSuc();
                }else if ((state==2 && leng!=0 || state==1 && leng!=0 )&& group==3 && cmd==14){       //设置失败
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
            case R.id.max_view:
                // Built on first tap and reused afterwards. The upper limit is taken as picked,
                // with no comparison against the current lower limit.
                if (pvOptions == null) {
                    //条件选择器
                    pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int options2, int options3, View v) {
                            //返回的分别是三个级别的选中位置
                            maxValue=options1+40;
                            maxText.setText(mOptionsItems.get(options1));
                        }
                    })
                            .setTextColorCenter(Color.parseColor("#FB0000"))
                            .setTitleText(getString(R.string.Heart_rate_upper_limit))
                            .setTitleSize(15)
                            .setTitleColor(Color.parseColor(("#333333")))
                            .build();
                    pvOptions.setNPicker(mOptionsItems, null, null);
                }
                pvOptions.show();

                break;
            // The only other view wired to this listener is min_view, so the default branch
            // handles the lower limit.
            default:
                if (pvOptions2 == null) {
                    //条件选择器
                    pvOptions2 = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int options2, int options3, View v) {
                            //返回的分别是三个级别的选中位置
                            int value=options1+40;
                            // With an upper limit of 120, picking 120 or more shows the toast and
                            // leaves both minValue and the label unchanged.
                            if (value>=maxValue){
                                Toast.makeText(mActivity,"下限值需小于上限值",Toast.LENGTH_LONG).show();
                                return;
                            }
                            minValue=value;
                            minText.setText(mOptionsItems.get(options1));
                        }
                    })
                            .setTextColorCenter(Color.parseColor("#FB0000"))
                            .setTitleText(getString(R.string.Heart_rate_lower_limit))
                            .setTitleSize(15)
                            .setTitleColor(Color.parseColor(("#333333")))
                            .build();
                    pvOptions2.setNPicker(mOptionsItems, null, null);
                }
                pvOptions2.show();
                break;
        }
    }

    /**
     *蓝牙指令
     */
    private void setBleCmd() {
        // An empty label means the limit was neither loaded nor picked.
        if (maxText.getText().toString().length()==0){
            Toast.makeText(mActivity,"请选择上限值",Toast.LENGTH_LONG).show();
            return;
        }
        if (minText.getText().toString().length()==0){
            Toast.makeText(mActivity,"请选择下限值",Toast.LENGTH_LONG).show();
            return;
        }
        // This repeats the lower-picker check, because the upper limit can be lowered after the
        // lower limit was chosen.
        if (maxValue<=minValue){
            Toast.makeText(mActivity,"下限值需小于上限值",Toast.LENGTH_LONG).show();
            return;
        }
        int isOpen=mySwith.isChecked()?1:0;
        dataBytes=new byte[3];
        dataBytes[0]=(byte)isOpen;
        // Values up to 255 fit one byte: casting 200 stores the bit pattern 0xC8, which the load
        // path reads back as 200 using & 0xFF.
        dataBytes[1]=(byte)minValue;
        dataBytes[2]=(byte)maxValue;
        CommandModel commandModel=new CommandModel("设置心率预警",14,3);
        byte[] data=MyBleCmdManager.getInstance().setCommandData3(commandModel,dataBytes);
        byte[] checkedData= MyBleCmdManager.getInstance().appendBleHeaderData(data,0,false);
        MyBleManager.getInstance().writeBleMsg(commandModel,checkedData);
    }

    private List<String> getOptionData() {
        List<String> data=new ArrayList<>();
        // Builds 216 labels, covering 40 to 255 bpm, so that every entry fits in one unsigned
        // byte.
        for (int i=40;i<256;i++){
            data.add(i+getString(R.string.Bpm));
        }
        return data;
    }


    /**
     * Called only when the device acknowledges group 3, command 14 with state 2 and zero length.
     */
    public interface SucListener {
        public void setXinlvWarningSuc();
    }
}
