/*
 * Lists the phone's contacts grouped by key and lets the user tick single contacts or all of them.
 * On confirm it packs the ticked ones into one byte buffer and sends it to the BLE device in
 * numbered packets. The list and the adapter share one map, so selection lives in the PhoneModel
 * objects themselves. Sending is a chain driven by device replies in group 0x13: an init command
 * as packet 0, whose cmd 0x01 reply starts the duobaoController command and packet 1, then one
 * further packet for each cmd 0x02 reply of type 0x01 until the packet list is used up. Progress
 * lives in the MyBleCmdManager singleton fields otaSubDataIndex, otaSubDataArr and otaDatas, which
 * these steps read, advance and clear.
 */
package com.zentetor.honglinapp.device;

import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.device.deviceModel.PhoneModel;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.PhoneUtil;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhoneContactFragment extends BaseFragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from the arguments in onCreate; nothing else in this class uses them.
     */
    private String mParam1;
    private String mParam2;

    private ExpandableListView listView;
    /**
     * Same map object handed to the adapter, so isSel changes made here show in the list after a
     * group is redrawn.
     */
    private Map phoneMapData;
    private Button allSelBt,confirmBt;
    /**
     * State of the select-all toggle; it starts false, so the first press ticks every contact.
     */
    private boolean isAll;
    private RelativeLayout azProgressView;
    private TextView progressText;
    /**
     * Created in onActivityCreated; doAsyncCode runs each next-packet send on it instead of inside
     * the BLE callback.
     */
    private ExecutorService executorService;
    //处理数据
    byte[] otaDatas = {};
    /**
     * Built by startContactSendBle and then reused: sendContactDataToBle overwrites its name and
     * command, and doAsyncCode sends with it, so confirm must have run before any reply arrives.
     */
    private CommandModel sendCommand ;

    public PhoneContactFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PhoneContactFragment.
     */
    public static PhoneContactFragment newInstance(String param1, String param2) {
        PhoneContactFragment fragment = new PhoneContactFragment();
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
        View view=inflater.inflate(R.layout.fragment_phone_contact, container, false);
        ((TextView) view.findViewById(R.id.nav_title)).setText(getString(R.string.Sync_Contacts));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });

        listView = view.findViewById(R.id.phone_listview);
        allSelBt = view.findViewById(R.id.sel_all_bt);
        allSelBt.setOnClickListener(this);
        confirmBt = view.findViewById(R.id.confirm_bt);
        // The outline gives the confirm button 17 dp rounded corners; setClipToOutline below is
        // what makes the drawing follow that shape.
        confirmBt.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                float radius = UniversalMethod.dp2px(mActivity,17);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        confirmBt.setClipToOutline(true);
        confirmBt.setOnClickListener(this);

        return  view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The contact map must be loaded before the click listener, adapter and expand loop below
        // use it.
        phoneMapData =new PhoneUtil(mActivity).getPhone();
        executorService = Executors.newCachedThreadPool();
        listView.setGroupIndicator(null);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The key list is rebuilt on each tap. It matches the adapter's positions only
                // while the map keeps the key order the adapter copied.
                List mKeyArr = new ArrayList<String>(phoneMapData.keySet());
                String key = (String)mKeyArr.get(groupPosition);
                ArrayList arrayList = ((ArrayList)phoneMapData.get(key));
                PhoneModel phoneModel = (PhoneModel) arrayList.get(childPosition);
                phoneModel.isSel = !phoneModel.isSel;
                // Collapsing and re-expanding the group makes the list rebind its rows, so the
                // toggled mark shows.
                listView.collapseGroup(groupPosition);
                listView.expandGroup(groupPosition);
                return true;
            }
        });
        PhoneContactAdapter contactAdapter = new PhoneContactAdapter(getContext(),phoneMapData);
        listView.setAdapter(contactAdapter);
        // Every group starts expanded, one expandGroup per key.
        for (int i = 0; i < phoneMapData.keySet().size(); i++) {
            listView.expandGroup(i);
        }

        //将号码转成byte数据
        try {
            "+8600000000000".getBytes("unicode");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener(){
            @Override
            public void bleLckData(int resultType, int errorcode, int group, int cmd) {
                // Replies can arrive after the fragment is detached, when getContext would be
                // null; such replies are dropped.
                if(!isAdded()){return;}
                // 0x13：同步联系人命令
                if ( group == 0x13 && cmd  == 0x02  && resultType == 0x01 && errorcode==0){
                    doAsyncCode(resultType,errorcode);
                } else if (  cmd == 0x02  && group == 0x13 && resultType == 0x02 && errorcode==0){
                    Log.i("11","otaSubDataIndex="+MyBleCmdManager.getInstance().otaSubDataIndex+"~"+MyBleCmdManager.getInstance().getOtaSubDataArr().size());
                    //最后一包数据
                        if(MyBleCmdManager.getInstance().otaSubDataIndex == MyBleCmdManager.getInstance().getOtaSubDataArr().size()){
                            MyBleCmdManager.getInstance().otaSubDataIndex = 0;
                            Toast.makeText(getContext(),"同步联系人成功",Toast.LENGTH_LONG).show();
                            MyBleCmdManager.getInstance().otaDatas = null;
                            MyBleCmdManager.getInstance().otaSubDataArr = null;
                        }

                } else if (  cmd == 0x03  && group == 0x13 && resultType == 0x02 && errorcode==0){

                    Log.i("520","woaini");
                } else if (  cmd == 0x01  && group == 0x13 && resultType == 0x02 && errorcode==0){
                    Toast.makeText(getContext(),"初始化成功",Toast.LENGTH_LONG).show();
                    sendContactDataToBle();
                } else if (group == 0x13 && errorcode != 0){
                    Toast.makeText(getContext(),"失败请稍后再试",Toast.LENGTH_LONG).show();
                    MyBleCmdManager.getInstance().otaDatas = null;
                    MyBleCmdManager.getInstance().otaSubDataArr = null;
                } else if (errorcode > 0){
                    MyBleCmdManager.getInstance().otaDatas = null;
                    MyBleCmdManager.getInstance().otaSubDataArr = null;
                }
            }

            @Override
            public void bleValueData(int group, int cmd, byte[] value) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sel_all_bt:
                // Flips the shared toggle and writes that one value into every contact, then
                // redraws each group by collapsing and expanding it.
                isAll = !isAll;
                List mKeyArr = new ArrayList<String>(phoneMapData.keySet());
                // 利用keySet（）迭代遍历Map对象
                for (int i = 0; i < mKeyArr.size(); i++) {
                    // 获得key值
                    String key = (String)mKeyArr.get(i);
                    // 获得由这个key映射的value
                    ArrayList arrayList = ((ArrayList)phoneMapData.get(key));

                    for (int j = 0; j < arrayList.size(); j++){
                        PhoneModel phoneModel = (PhoneModel) arrayList.get(j);
                        if (isAll) {
                            phoneModel.isSel = true;
                        }else {
                            phoneModel.isSel = false;
                        }
                    }
                    listView.collapseGroup(i);
                    listView.expandGroup(i);
                }
                Drawable drawable = null;
                Resources resources = getResources();
                if(isAll){
                    drawable = resources.getDrawable(R.mipmap.phone_all_sel);
                }else{
                    drawable = resources.getDrawable(R.mipmap.phone_no_all);
                }
                // setCompoundDrawables draws nothing unless the drawable has bounds, so they are
                // set to its minimum size first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
                allSelBt.setCompoundDrawables(drawable,null,null,null);
                break;
            case R.id.confirm_bt:

                List keyArr = new ArrayList<String>(phoneMapData.keySet());
                // Grows by one record per ticked contact. Each step allocates a larger array and
                // copies the bytes so far to its front; with nothing ticked the buffer stays empty
                // and is still sent.
                byte[] phoneBytes = {};
                boolean isMax = false;
                for (int i = 0; i < keyArr.size(); i++) {
                    String key = (String)keyArr.get( i);
                    ArrayList arrayList = ((ArrayList)phoneMapData.get(key));
                    for (int j = 0; j < arrayList.size(); j++){
                        PhoneModel phoneModel = (PhoneModel) arrayList.get(j);
                        if (phoneModel.isSel) {
                            // Spaces and hyphens are stripped, so the length byte counts digits
                            // and signs only. The number field (offset 1 to 28) holds 14 chars.
                            String number = phoneModel.telPhone.replace(" ","").replace("-","");
                            if (number.length() > 14) {
                                number = number.substring(0, 14);
                            }
                            // UTF-16BE gives two bytes per character for BMP text, so 14
                            // characters fill at most the 28 bytes of offsets 1 to 28.
                            byte[] phoneData = number.getBytes(StandardCharsets.UTF_16BE);
                            byte[] nameData = (phoneModel.name).getBytes(StandardCharsets.UTF_16BE);
                            int nameLength = nameData.length;
                            byte[] phone;
                            // 每条记录：1字节号码长度 + 号码 + 名字长度(偏移29) + 名字(偏移30)，名字最多98字节
                            if (nameLength > 98) {
                                phone = new byte[phoneBytes.length + 128];
                                nameLength = 98;
                                nameData[96] = 0x20;
                                nameData[97] = 0x26;
                            } else {
                                // Example: number "138-0013-8000" becomes "13800138000" (11 chars,
                                // 22 bytes) and name "AB" is 4 bytes. The record is 34 bytes: byte
                                // 0 = 11, bytes 1–22 number, 23–28 zero, byte 29 = 2, bytes 30–33
                                // name.
                                phone = new byte[phoneBytes.length + nameData.length + 30];
                            }
                            // The earlier records are copied first so the new record starts at the
                            // old buffer length.
                            System.arraycopy(phoneBytes, 0, phone, 0, phoneBytes.length);
                            System.arraycopy(phoneData, 0, phone, phoneBytes.length + 1, phoneData.length);
                            System.arraycopy(nameData, 0, phone, phoneBytes.length + 30, nameLength);
                            // The number length byte counts characters, not bytes.
                            phone[phoneBytes.length + 0] = (byte) (number.length());
                            // The name length byte is also a character count: bytes divided by
                            // two, so at most 49.
                            phone[phoneBytes.length + 29] = (byte) (nameLength / 2);
                            phoneBytes = phone;
                        }
                        // Checked per group after each row, ticked or not. Once one group's index
                        // passes 100 (its 102nd row), packing stops for all groups. Groups with
                        // fewer rows never trigger it.
                        if (j>100){
                            isMax = true;
                            break;
                        }
                    }
                    if (isMax)
                        break;
                }
                // The packed buffer is handed to startContactSendBle through this field.
                otaDatas = phoneBytes;

                try {
                    startContactSendBle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    private void startContactSendBle() throws IOException {
        // The packet index is reset before the new data is split into packets. The init command
        // then goes out as packet 0, and its acknowledgement (cmd 0x01) triggers
        // sendContactDataToBle.
        MyBleCmdManager.getInstance().otaSubDataIndex = 0;
        MyBleCmdManager.getInstance().setOtadata(otaDatas,false);
        //直接发送同步联系人的初始化。包数是0x00
        sendCommand = new CommandModel("同步联系人初始化",0x01,0x13);
        // The init command carries an empty body and packet number 0x00.
        byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(sendCommand,new byte[0]);
        headData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0x00,false);
        MyBleManager.getInstance().writeBleMsg(sendCommand,headData);
    }

    private void sendContactDataToBle() {

        //多包控制
       new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Mutates the shared sendCommand; later packets from doAsyncCode go out under this
                // name and command 0x02.
                sendCommand.name="多包控制";
                sendCommand.command = 0x02;
                MyBleManager.getInstance().writeBleMsg(sendCommand, MyBleCmdManager.getInstance().duobaoController());
            }
        }, 100);
        //发送第一包联系人数据
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCommand.name="同步联系人";
                sendCommand.command =0x02;
                byte[] body = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(sendCommand,MyBleCmdManager.getInstance().otaDatas);
                // Packets are numbered from 1, one above the zero-based otaSubDataIndex, so at
                // index 0 this is packet 1.
                byte[] data = MyBleCmdManager.getInstance().appendBleHeaderData(body,MyBleCmdManager.getInstance().otaSubDataIndex+1,false);
                MyBleManager.getInstance().writeBleMsg(sendCommand, data);
            }
        }, 400);
    }


    private void doAsyncCode(int mType, int errorcode) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Advances the shared index before sending. Reaching the list size means every
                // packet is out, and the final type 0x02 reply is handled in bleLckData.
                MyBleCmdManager.getInstance().otaSubDataIndex++;
                if (MyBleCmdManager.getInstance().otaSubDataIndex == MyBleCmdManager.getInstance().otaSubDataArr.size()) {
                    return;
                }

                // Sends the sub-packet at the new index with number index + 1: with 3 packets,
                // index 1 goes out as packet 2 and index 2 as packet 3.
                byte[] data = MyBleCmdManager.getInstance().appendBleHeaderData(MyBleCmdManager.getInstance().getOtaSubDataArr().get(MyBleCmdManager.getInstance().otaSubDataIndex),
                        MyBleCmdManager.getInstance().otaSubDataIndex + 1, false);
                MyBleManager.getInstance().writeBleMsg(sendCommand, data);
            }
        };

        executorService.execute(runnable);
    }

}
