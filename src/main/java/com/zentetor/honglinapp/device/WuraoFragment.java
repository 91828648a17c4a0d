/*
 * Edits a do-not-disturb window on the device, given as an on/off switch and a start and end hour
 * with the minutes fixed at zero. onActivityCreated fills the switch and the label from the "data"
 * argument. The picker's two hour columns set startHour and endHour. setWuraoMode runs from the
 * set button and again on back. It registers an acknowledgment listener, packs five bytes and
 * writes them as command 0x0f in group 0x03.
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
 * 勿扰模式
 */
public class WuraoFragment extends BaseFragment implements View.OnClickListener  {

    /**
     * Called only when the device acknowledges command 0x0f in group 0x03 with state 2 and lckData
     * 0.
     */
    public interface SucListener{
        void setWuraoSuc();
    }
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OptionsPickerView pvOptions;
    private List<String> mOptionsItems;
    private Switch mySwith;
    private TextView timeQujianText;
    private byte[] dataBytes;
    /**
     * Both hours default to 0 when no "data" argument holds them, and are written as given, with
     * no check that start comes before end.
     */
    int startHour;
    int endHour;
    private SucListener mSucListener;

    public void setSucListener(SucListener sucListener) {
        mSucListener = sucListener;
    }



    public static WuraoFragment newInstance(String param1, String param2) {
        WuraoFragment fragment = new WuraoFragment();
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

        View view = inflater.inflate(R.layout.fragment_wurao, container, false);
        TextView titleText = view.findViewById(R.id.nav_title);
        titleText.setText(getString(R.string.Not_Disturb_Mode));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends before leaving, even when the set button already sent the same values. If
                // the label is empty, only a toast appears and the screen still closes.
                setWuraoMode();
                mActivity.back();
            }
        });

        mySwith = view.findViewById(R.id.my_switch);
        timeQujianText = view.findViewById(R.id.time_text);

        view.findViewById(R.id.wurao_set).setOnClickListener(this);
        view.findViewById(R.id.time_view).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mOptionsItems = getData();

        Bundle bdl = getArguments();
        dataBytes = bdl.getByteArray("data");

        // Byte 0 is the switch and bytes 1 and 3 are the start and end hours. Reading byte 3 needs
        // at least four bytes.
        if(dataBytes!=null && dataBytes.length>1){

            if(dataBytes[0]==1){
                mySwith.setChecked(true);
            }
            startHour = dataBytes[1];
            endHour = dataBytes[3];
            // For example, start 22 and end 7 give "22:00-07:00".
            timeQujianText.setText(String.format("%02d", startHour)+":00-"+String.format("%02d", endHour)+":00");

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.wurao_set:
                setWuraoMode();
                break;
            case R.id.time_view:
                // Built on the first tap and reused. Both columns use the same 24-hour list, so
                // each index is the hour itself.
                if(pvOptions==null){
                    pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int option2, int options3, View v) {
                                // Any pair is accepted, including equal hours or an end before the
                                // start.
                                startHour = options1;
                                endHour =option2;
                                timeQujianText.setText(mOptionsItems.get(options1)
                                        + ":00" + "-" + mOptionsItems.get(option2)+":00");
                        }
                    })
                            .setLabels(getString(R.string.Hour),getString(R.string.Hour), null)
                            .setTextColorCenter(Color.parseColor("#FB0000")) //设置选中项文字颜色
                            .setTitleText("勿扰区间")
                            .setTitleSize(15)
                            .setTitleColor(Color.parseColor("#333333"))
                            .build();

                    pvOptions.setNPicker(mOptionsItems, mOptionsItems, null);
                }
                pvOptions.show();
                break;
        }
    }

    private void setWuraoMode(){

        if(timeQujianText.getText().toString().length()==0){
            Toast.makeText(getContext(),"请选择勿扰区间",Toast.LENGTH_LONG).show();
            return;
        }

        // The listener is registered before the write so the acknowledgment is caught.
        // setSucListener must have been called first.
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleLckData(int state, int lckData, int group, int blecmd) {
                if ((state == 2 && lckData==0) && group==0x03&&blecmd==0x0f){
                    mSucListener.setWuraoSuc();
                }
            }

            @Override
            public void bleValueData(int group, int cmd, byte[] bytes) {

            }
        });
        int mode = mySwith.isChecked() ? 1 : 0;
        // Bytes 2 and 4 are the minutes and are always 0, so the window covers whole hours only.
        dataBytes = new byte[5];
        dataBytes[0] = (byte) mode;
        dataBytes[1] = (byte) startHour;
        dataBytes[2] = (byte) 0;
        dataBytes[3] = (byte) endHour;
        dataBytes[4] = (byte) 0;

        CommandModel cmdWuRao = new CommandModel("设置勿扰模式", 0x0f, 0x03);
        byte[] writeBytes = MyBleCmdManager.getInstance().setCommandData3(cmdWuRao,dataBytes);
        byte[] packet = MyBleCmdManager.getInstance().appendBleHeaderData(writeBytes,0, false);
        MyBleManager.getInstance().writeBleMsg(cmdWuRao, packet);
        // Posted right after the write is queued, without waiting for the acknowledgment.
        EventBus.getDefault().post(new EventMsg(101, "MoreSetFragment", null, null));

    }

    /**
     * Builds "00" to "23". The picker stores each index directly as the hour.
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
}
