/*
 * Shows two pairs of toggle buttons for choosing units and sends each choice to a connected device
 * as a command through MyBleManager. The choice is saved only after the device confirms it.
 * onCreateView wires the buttons and rounds two panels. onActivityCreated registers a reply
 * listener on the hosting activity, then restores the saved choices from the "Unit" preferences
 * and highlights the matching buttons. A click updates zhishiUnit or wenduUnit and setIndex,
 * restyles its pair and calls setBleCmd, which shows the progress bar and writes the command. The
 * listener later hides the bar and, on success, persists the field that the click set, so these
 * fields are shared between the click path and the asynchronous reply.
 */
package com.zentetor.honglinapp.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.UniversalMethod;

public class UnitFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle keys used by newInstance to store the two strings and by onCreate to read them back
     * into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Two pairs of buttons: gongzhi/yingzhi and ssd/hsd. In each pair the selected button gets a
     * white background with #333333 text, and the other gets a transparent background with #787878
     * text.
     */
    private Button gongzhiBt,yingzhiBt,ssdBt, hsdBt;
    /**
     * 0 highlights gongzhiBt and any other value highlights yingzhiBt. The value is sent as the
     * single payload byte of command 0x04 and saved under the key "gongzhi".
     */
    private int zhishiUnit = 0;
    /**
     * Works like zhishiUnit for the ssd/hsd pair. It is sent with command 0x05 and saved under the
     * key "wendu".
     */
    private int wenduUnit = 0;
    private ProgressBar progressBar;

    /**
     * Chooses the command in setBleCmd: 0 sends 0x04 and 2 sends 0x05. It stays -1 until the first
     * click, and a value other than 0 or 2 leaves commandModel null, so nothing is written.
     */
    private int setIndex = -1;

    public UnitFragment() {
    }

    public static UnitFragment newInstance(String param1, String param2) {
        UnitFragment fragment = new UnitFragment();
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
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_unit, container, false);
        TextView titleText = view.findViewById(R.id.nav_title);
        titleText.setText(getString(R.string.Unit_Settings));
        View backBt = view.findViewById(R.id.back);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });

        LinearLayout unitBg1 = view.findViewById(R.id.unitBg1);          //设置圆角
        // The outline takes the view's current size and a 5 dp corner radius converted to pixels.
        // Clipping to the outline on the next step is what makes the child buttons' backgrounds
        // follow the rounded corners.
        unitBg1.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        UniversalMethod.dp2px(getContext(),5));
            }
        });
        unitBg1.setClipToOutline(true);

        gongzhiBt = view.findViewById(R.id.gongzhi);
        gongzhiBt.setOnClickListener(this);
        yingzhiBt = view.findViewById(R.id.yingzhi);
        yingzhiBt.setOnClickListener(this);

        // Rounds the second panel with the same 5 dp outline as unitBg1.
        LinearLayout unitBg3 = view.findViewById(R.id.unitBg3);          //设置圆角
        unitBg3.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        UniversalMethod.dp2px(getContext(),5));
            }
        });
        unitBg3.setClipToOutline(true);

        ssdBt = view.findViewById(R.id.ssd);
        ssdBt.setOnClickListener(this);
        hsdBt = view.findViewById(R.id.hsd);
        hsdBt.setOnClickListener(this);

        // setBleCmd shows this bar when a command is sent, and the reply listener hides it.
        progressBar = view.findViewById(R.id.u_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here rather than in onCreateView so that mActivity is available. Replies come
        // back through this callback, not as a return value of writeBleMsg.
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleLckData(int state, int value, int group, int cmd) {
                // A reply can arrive after the fragment is detached, and getContext and getString
                // need an attached fragment.
                if(!isAdded()){
                    return;
                }
                // Only state 2 with value 0 counts as success. Any other reply with value above 0
                // just stops the spinner and saves nothing.
                if (state == 2 && value == 0) {
                    progressBar.setVisibility(View.GONE);
                    // group 3 with cmd 4 and 5 matches the "set" commands 0x04 and 0x05 in
                    // setBleCmd. The choice is saved only once the device confirms it, so an
                    // unconfirmed choice is not restored next time.
                    if(group == 3 && cmd ==4){
                        SharedPreferences preferences = getContext().getSharedPreferences("Unit", Context.MODE_PRIVATE);
                        preferences.edit().putInt("gongzhi",zhishiUnit).apply();
                    }else if(group == 3 && cmd ==5){
                        SharedPreferences preferences = getContext().getSharedPreferences("Unit", Context.MODE_PRIVATE);
                        preferences.edit().putInt("wendu",wenduUnit).apply();
                    }

                    // The toast appears for every successful reply, including replies whose group
                    // and cmd match neither set command.
                    Toast.makeText(mActivity,getString(R.string.Setting_success),Toast.LENGTH_LONG).show();
                }else{
                    // A reply with value 0 and a state other than 2 falls through both branches
                    // and leaves the spinner visible.
                    if(value > 0){
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void bleValueData(int group, int cmd, byte[] dataArr) {

            }
        });

        // Both keys default to 0, so on first use gongzhiBt and ssdBt show as selected. These
        // reads overwrite any values set before onActivityCreated runs.
        SharedPreferences preferences = getContext().getSharedPreferences("Unit", Context.MODE_PRIVATE);
        zhishiUnit = preferences.getInt("gongzhi",0);
        wenduUnit = preferences.getInt("wendu",0);
        if(zhishiUnit == 0){
            gongzhiBt.setBackgroundColor(Color.WHITE);
            gongzhiBt.setTextColor(Color.parseColor("#333333"));
            yingzhiBt.setBackgroundColor(Color.TRANSPARENT);
            yingzhiBt.setTextColor(Color.parseColor("#787878"));
        }else{
            yingzhiBt.setBackgroundColor(Color.WHITE);
            yingzhiBt.setTextColor(Color.parseColor("#333333"));
            gongzhiBt.setBackgroundColor(Color.TRANSPARENT);
            gongzhiBt.setTextColor(Color.parseColor("#787878"));
        }
        if(wenduUnit == 0){
            ssdBt.setBackgroundColor(Color.WHITE);
            ssdBt.setTextColor(Color.parseColor("#333333"));
            hsdBt.setBackgroundColor(Color.TRANSPARENT);
            hsdBt.setTextColor(Color.parseColor("#787878"));
        }else{
            hsdBt.setBackgroundColor(Color.WHITE);
            hsdBt.setTextColor(Color.parseColor("#333333"));
            ssdBt.setBackgroundColor(Color.TRANSPARENT);
            ssdBt.setTextColor(Color.parseColor("#787878"));
        }
    }

    @Override
    public void onClick(View view) {
        // Each case writes the unit field and setIndex before setBleCmd reads them. Example:
        // tapping yingzhi sets zhishiUnit = 1 and setIndex = 0, so command 0x04 is sent with
        // payload byte 1.
        switch (view.getId()) {
            case R.id.gongzhi:
                setIndex = 0;
                zhishiUnit = 0;
                gongzhiBt.setBackgroundColor(Color.WHITE);
                gongzhiBt.setTextColor(Color.parseColor("#333333"));
                yingzhiBt.setBackgroundColor(Color.TRANSPARENT);
                yingzhiBt.setTextColor(Color.parseColor("#787878"));
                break;
            case R.id.yingzhi:
                setIndex = 0;
                zhishiUnit = 1;
                yingzhiBt.setBackgroundColor(Color.WHITE);
                yingzhiBt.setTextColor(Color.parseColor("#333333"));
                gongzhiBt.setBackgroundColor(Color.TRANSPARENT);
                gongzhiBt.setTextColor(Color.parseColor("#787878"));
                break;
            case R.id.ssd:
                setIndex = 2;
                wenduUnit = 0;
                ssdBt.setBackgroundColor(Color.WHITE);
                ssdBt.setTextColor(Color.parseColor("#333333"));
                hsdBt.setBackgroundColor(Color.TRANSPARENT);
                hsdBt.setTextColor(Color.parseColor("#787878"));
                break;
            case R.id.hsd:
                setIndex = 2;
                wenduUnit = 1;
                hsdBt.setBackgroundColor(Color.WHITE);
                hsdBt.setTextColor(Color.parseColor("#333333"));
                ssdBt.setBackgroundColor(Color.TRANSPARENT);
                ssdBt.setTextColor(Color.parseColor("#787878"));
                break;
        }
        // Runs after every click, including a tap on the button that is already selected, so the
        // same value is sent again.
        setBleCmd();
    }

    /**
     * Builds a type-4 request for command 0x04 with an empty payload. It then adds the same outer
     * header as setBleCmd before writing.
     */
    private void getUnitData() {
        CommandModel commandModel = new CommandModel("获取公英制", 0x04, 4);
        byte[] dataArr = new byte[]{};
        dataArr = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel, dataArr);
        dataArr = MyBleCmdManager.getInstance().appendBleHeaderData(dataArr, 0, false);
        MyBleManager.getInstance().writeBleMsg(commandModel, dataArr);
    }

    private void setBleCmd() {
        // The bar is shown before the command is built, and only the reply listener hides it
        // again.
        progressBar.setVisibility(View.VISIBLE);
        CommandModel commandModel = null;
        byte[] dataArr = new byte[]{};
        switch (setIndex) {
            case 0: {
                // Type-3 command whose payload is one byte holding the chosen unit; the int is
                // narrowed to a byte.
                commandModel = new CommandModel("设置公英制", 0x04, 3);
                dataArr = new byte[1];
                dataArr[0] = (byte) zhishiUnit;
            }
            break;
            case 2: {
                commandModel = new CommandModel("设置温度单位", 0x05, 3);
                dataArr = new byte[1];
                dataArr[0] = (byte) wenduUnit;
            }
            break;
        }
        if (commandModel != null) {
            // The payload is framed in two steps: setCommandData3 wraps it for the command, then
            // appendBleHeaderData adds the outer header. Only then is the result written together
            // with its CommandModel.
            dataArr = MyBleCmdManager.getInstance().setCommandData3(commandModel, dataArr);
            dataArr = MyBleCmdManager.getInstance().appendBleHeaderData(dataArr, 0, false);
            MyBleManager.getInstance().writeBleMsg(commandModel, dataArr);
        }
    }
}
