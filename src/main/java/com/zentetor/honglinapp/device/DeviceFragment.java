/*
 * Device tab screen: shows the connected watch's name, a three-item watch-face grid and a
 * nine-item feature grid, and opens most sub-screens by adding a fragment to main_container on the
 * back stack after hiding the activity's tab bar. The status line is redrawn by refreshDevice on
 * resume and whenever the activity reports a BLE connect or failure. It reads the BleDevice held
 * by MyBleManager and falls back to names saved in the "bleDevice" preferences. Find-device and
 * unbind show a rounded progress overlay, which the activity's BLE callbacks or the HTTP reply
 * hide again. Unbinding posts the saved MAC and name to the server and, on success, disconnects
 * and clears the saved device.
 */
package com.zentetor.honglinapp.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleCmdManager;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.OkHttpManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.jsonClass.CommBean;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * All clickable header views share the onClick below, which switches on the view id.
 */
public class DeviceFragment extends BaseFragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Kept as a field because onCreateView finds it but onActivityCreated fills it through
     * addMoreSetView.
     */
    private RecyclerView moreList;
    private TextView connectStatu;
    /**
     * Overlay shown while find-device or unbind is waiting; progressText holds its caption.
     */
    private RelativeLayout myProgressBar;
    private TextView progressText;
    private final String[] BLE_PERMISSIONS = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_PRIVILEGED,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission_group.LOCATION,
    };
    private final int permissionCode = 103;

    public DeviceFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DeviceFragment.
     */
    public static DeviceFragment newInstance(String param1, String param2) {
        // Arguments go in a Bundle so they survive the system recreating the fragment with the
        // empty constructor.
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        // connectStatu is the status line rewritten by refreshDevice and after a firmware update.
        connectStatu = view.findViewById(R.id.textView4);
        view.findViewById(R.id.top_right_bt).setOnClickListener(this);
        view.findViewById(R.id.button3).setOnClickListener(this);
        view.findViewById(R.id.button4).setOnClickListener(this);
        view.findViewById(R.id.ll_music_contro).setOnClickListener(this);
        view.findViewById(R.id.ll_music_download).setOnClickListener(this);

        RecyclerView biaopanList = view.findViewById(R.id.biaopan_list);
        // Three columns, so the three watch-face entries fill exactly one row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(),3,RecyclerView.VERTICAL,false){
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        biaopanList.setLayoutManager(gridLayoutManager);

        // textArr and pictureArr are index-aligned: entry i gets title i and icon i.
        ArrayList<String> textArr = new ArrayList<>();
        textArr.add(getString(R.string.My_Watch_Face));
        textArr.add(getString(R.string.Dial_Mall));
        textArr.add(getString(R.string.Custom_Watch_Face));


        ArrayList<Integer> pictureArr = new ArrayList<>();
        pictureArr.add(R.mipmap.mybp);
        pictureArr.add(R.mipmap.bpsc);
        pictureArr.add(R.mipmap.zdybp);

        DeviceAdapter biaopanAdapter = new DeviceAdapter(getContext(),textArr,pictureArr,1);
        biaopanAdapter.setOnItemClickLitener(new DeviceAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only index 1, the dial store, is handled; taps on the other two entries do
                // nothing.
                if(position == 1){
                    if (MyBleManager.getInstance().connectDevice == null && position != 9){
                        Toast.makeText(getContext(), getString(R.string.device_disconnect_first_connect), Toast.LENGTH_LONG).show();
                    }
                    //底部tabbar隐藏
                    mActivity.showTabBar(false);

                    // add keeps DeviceFragment in main_container underneath the new screen, and
                    // addToBackStack lets the back key remove the new one again.
                    BpStoreFragment bpStoreFragment = new BpStoreFragment();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.add(R.id.main_container,bpStoreFragment).commit();

                }
            }
        });
        biaopanList.setAdapter(biaopanAdapter);

        moreList = view.findViewById(R.id.sz_list);

        // The outline provider rounds the overlay's corners with a 10 dp radius, converted to
        // pixels by dp2px; setClipToOutline makes that rounding clip the content too.
        myProgressBar = view.findViewById(R.id.device_probar);
        myProgressBar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UniversalMethod.dp2px(getContext(),10));
            }
        });
        myProgressBar.setClipToOutline(true);
        progressText = view.findViewById(R.id.progress_text);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Done here rather than in onCreateView because it relies on mActivity, and both connect
        // callbacks just redraw the status line so the text follows MyBleManager whichever way the
        // attempt ended.
        addMoreSetView();
        mActivity.setOnBleConnectLitener(new MainActivity.OnBleConnectLitener() {
            @Override
            public void connectSuc() {
                refreshDevice();
            }

            @Override
            public void connectFail() {
                refreshDevice();
            }
        });

        // Registers the BLE reply listeners so the overlay is hidden when the watch answers or a
        // write fails.
        getBleData();
    }

    /**
     * Hands the activity listeners that hide the progress overlay; it is called again before each
     * find-device write.
     */
    private void getBleData(){

        mActivity.setMyBleValueListener(new MainActivity.MyBleValueListener() {
            @Override
            public void bleLckData(int state,int leng, int group, int cmd) {
                // Both branches hide the overlay, so any such report ends the wait whatever its
                // state and length.
                if (state == 2 && leng == 0){
                    myProgressBar.setVisibility(View.GONE);
                }else{
                    myProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void bleValueData(int group, int cmd, byte[] value) {

            }
        });

        mActivity.setBleWriteFailListener(new MainActivity.BleWriteFailListener() {
            @Override
            public void writeBleFail(int group, int cmd) {
                myProgressBar.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Builds the feature grid and routes each tap by position, which follows the order of textArr:
     * 0 Smart Reminder through 8 Unbind.
     */
    private void addMoreSetView(){
        // Scrolling is turned off; the nine items fill three rows of four columns, as 4, 4 and 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(),4,RecyclerView.VERTICAL,false){
            @Override
            public boolean canScrollVertically() {
                //不能滑动
                return false;
            }
        };
        moreList.setLayoutManager(gridLayoutManager);
        moreList.setVisibility(View.VISIBLE);

        ArrayList<String> textArr = new ArrayList<>();
        textArr.add(getString(R.string.Smart_Reminder));
        textArr.add(getString(R.string.Incoming_Call));
        textArr.add(getString(R.string.Message_Notification));
        textArr.add(getString(R.string.Settings));
        textArr.add(getString(R.string.Remote_control_camera));
        textArr.add(getString(R.string.Find_Device));
        textArr.add(getString(R.string.Sync_Contacts));
        textArr.add(getString(R.string.Firmware_Update));
        textArr.add(getString(R.string.Unbind));

        ArrayList<Integer> pictureArr = new ArrayList<>();
        pictureArr.add(R.mipmap.zntx);
        pictureArr.add(R.mipmap.ldtx);
        pictureArr.add(R.mipmap.xxtx);
        pictureArr.add(R.mipmap.gdsz);
        pictureArr.add(R.mipmap.ykpz);
        pictureArr.add(R.mipmap.czsb);
        pictureArr.add(R.mipmap.tblxr);
        pictureArr.add(R.mipmap.gjgx);
        pictureArr.add(R.mipmap.jcbd);

        DeviceAdapter adapter = new DeviceAdapter(getContext(),textArr,pictureArr,2);
        adapter.setOnItemClickLitener(new DeviceAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Without a connected watch every position stops here with the toast, Unbind at 8
                // included.
                if (MyBleManager.getInstance().connectDevice == null && position != 9){
                    Toast.makeText(getContext(), getString(R.string.device_disconnect_first_connect), Toast.LENGTH_LONG).show();
                    return;
                }
                if(position == 0){
                    //底部tabbar隐藏
                    mActivity.showTabBar(false);
                    SReminderFragment sReminderFragment = new SReminderFragment();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.add(R.id.main_container,sReminderFragment).commit();

                }else if(position == 1 || position == 2){
                    //底部tabbar隐藏
                    mActivity.showTabBar(false);

                    // fragmentType carries the tapped position, 1 for incoming call or 2 for
                    // message notification, so one fragment class serves both entries.
                    MesNotifyFragment mesFragment = new MesNotifyFragment();
                    Bundle mesArgument = new Bundle();
                    mesArgument.putInt("fragmentType", position);
                    mesFragment.setArguments(mesArgument);

                    FragmentTransaction ft1 = getActivity().getSupportFragmentManager().beginTransaction();
                    ft1.addToBackStack(null);
                    ft1.add(R.id.main_container,mesFragment).commit();
                    moreList.setVisibility(View.VISIBLE);
                }else if(position == 3){
                    //底部tabbar隐藏
                    mActivity.showTabBar(false);
                    MoreSetFragment moreSetFragment = new MoreSetFragment();
                    FragmentTransaction ft1 = getActivity().getSupportFragmentManager().beginTransaction();
                    ft1.addToBackStack(null);
                    ft1.add(R.id.main_container,moreSetFragment).commit();

                }else if(position == 4){

                    // The camera permission is only checked here, not requested; without it the
                    // user sees the toast and nothing opens.
                    if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        //权限不足，给提示
                        Toast.makeText(getContext(), getString(R.string.No_access_to_camera), Toast.LENGTH_LONG).show();
                        return;
                    }
                    //底部tabbar隐藏
                    mActivity.showTabBar(false);
                    CameraFragment cameraFragment = new CameraFragment();
                    FragmentTransaction ft1 = getActivity().getSupportFragmentManager().beginTransaction();
                    ft1.addToBackStack(null);
                    ft1.add(R.id.main_container,cameraFragment).commit();

                }else if(position == 5){

                    //查找设备
                    getBleData();
                    myProgressBar.setVisibility(View.VISIBLE);
                    progressText.setText(getString(R.string.find_device));
                    // setCommandData3 builds the command from the model with an empty payload,
                    // appendBleHeaderData wraps it with a header using 0 and false, and
                    // writeBleMsg sends the bytes together with the model.
                    CommandModel findModel = new CommandModel(getString(R.string.Find_Device), 20, 3);
                    byte[] byteArr = MyBleCmdManager.getInstance().appendBleHeaderData(MyBleCmdManager.getInstance().setCommandData3(findModel,new byte[]{}),0,false);
                    MyBleManager.getInstance().writeBleMsg(findModel,byteArr);


                }else if(position == 6){
                    //同步联系人
                    if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        //权限不足，给提示
                        Toast.makeText(getContext(), getString(R.string.No_access_to_contract), Toast.LENGTH_LONG).show();
                        return;
                    }

                    //底部tabbar隐藏
                    mActivity.showTabBar(false);
                    PhoneContactFragment phoneContactFragment = new PhoneContactFragment();
                    FragmentTransaction ft1 = getActivity().getSupportFragmentManager().beginTransaction();
                    ft1.addToBackStack(null);
                    ft1.add(R.id.main_container,phoneContactFragment).commit();

                }else if(position == 7){
                    //固件升级

                    if (mActivity.deviceSn == null){
                        return;
                    }
                    //底部tabbar隐藏
                    mActivity.showTabBar(false);
                    FirmwareUpdateFragment firmwareUpdateFragment = new FirmwareUpdateFragment();
                    FragmentTransaction ft1 = getActivity().getSupportFragmentManager().beginTransaction();
                    ft1.addToBackStack(null);
                    ft1.add(R.id.main_container,firmwareUpdateFragment).commit();

                    // commit only schedules the transaction, so setting the listener right after
                    // it still comes before the new fragment starts.
                    firmwareUpdateFragment.setOtaLitener(new FirmwareUpdateFragment.OtaLitener() {
                        @Override
                        public void firmwareUpdateSuc() {
                            Toast.makeText(getContext(), getString(R.string.update_success), Toast.LENGTH_LONG).show();
                            //设备升级成功后，需要断开蓝牙再连接
                            mActivity.showTabBar(true);
                            // After a successful update the link is dropped and connectDevice
                            // cleared; the status line then shows the saved name, or the saved MAC
                            // when no name was stored, followed by the not-connected text.
                            MyBleManager.getInstance().disConnect();
                            MyBleManager.getInstance().connectDevice = null;
                            SharedPreferences sp = getActivity().getSharedPreferences("bleDevice",Context.MODE_PRIVATE);

                            if (sp.getString("bleName","").length() != 0){
                                connectStatu.setText(getString(R.string.device) + sp.getString("bleName","") + getString(R.string.Not_connected));
                            }else{
                                connectStatu.setText(getString(R.string.device) + sp.getString("bleMac","") + getString(R.string.Not_connected));
                            }

                            // After 5 * 1000 ms a rescan starts; the listener is registered before
                            // reScanBle so that a found device makes the activity reconnect by its
                            // saved MAC.
                            Handler handler = new Handler();
                            Runnable runnable = new Runnable(){
                                public void run() {
                                    MyBleManager.getInstance().setOnReScanListener(new MyBleManager.OnReScanListener() {
                                        @Override
                                        public void scanSuc() {
                                            mActivity.connetBleDeviceForMac();
                                        }
                                    });
                                    MyBleManager.getInstance().reScanBle();
                                }
                            };
                            handler.postDelayed(runnable, 5 * 1000);
                        }
                    });
                }else if(position == 8){
                    //解绑设备
                    SharedPreferences sp = getContext().getSharedPreferences("bleDevice",Context.MODE_PRIVATE);
                    if (sp.getString("bleMac","").length() == 0){
                        Toast.makeText(getContext(), getString(R.string.unbind_first_connect), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only index 0 in the dialog callback starts the server request; any other
                    // choice sends nothing.
                    AlertView alertView = new AlertView(getString(R.string.unbind), getString(R.string.unbind_bluetooth), null, new String[]{getString(R.string.OK)},new String[]{getString(R.string.cancel)}, mActivity, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o,int position) {
                            if (position == 0){
                                //解绑设备
                                unBindDeviceRequest();
                            }
                        }
                    });
                    alertView.show();

                }
            }
        });
        moreList.setAdapter(adapter);
    }

    /**
     * Status text priority: the connected device's name, else the saved bleName, else the device's
     * MAC; with no connection, the generic status label. Example: a connected device with a null
     * name and an empty saved bleName shows its MAC.
     */
    private void refreshDevice(){

        if(MyBleManager.getInstance().getConnectDevice() != null){
            BleDevice device = MyBleManager.getInstance().getConnectDevice();

            if(device.getName() != null){
                connectStatu.setText(device.getName());
            }else{
                SharedPreferences sp = mActivity.getSharedPreferences("bleDevice",Context.MODE_PRIVATE);

                if (sp.getString("bleName","").length() != 0){
                    connectStatu.setText(sp.getString("bleName",""));
                }else{
                    connectStatu.setText(device.getMac());
                }
            }
        }else{
            //未连接设备
            if(isAdded()){//判断Fragment是否关联activity
                connectStatu.setText(mActivity.getString(R.string.Device_Status));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.button4:
                //连接设备
                if (!checkBleDevice()){
                    return;
                }
                // An already connected watch must be unbound first, so only one device is
                // connected at a time.
                if (MyBleManager.getInstance().connectDevice != null){
                    Toast.makeText(getContext(), getString(R.string.connected_first_unbind), Toast.LENGTH_LONG).show();
                    return;
                }

                BleConnectFragment bleConnectFragment = new BleConnectFragment();
                FragmentTransaction ft1 = getActivity().getSupportFragmentManager().beginTransaction();
                ft1.addToBackStack(null);
                ft1.add(R.id.main_container,bleConnectFragment).commit();
                // On success the status line is refreshed and the activity requests the device
                // MTU.
                bleConnectFragment.setOnBleConnectLitener(new BleConnectFragment.OnBleConnectLitener() {
                    @Override
                    public void connectSuc() {
                        refreshDevice();
                        mActivity.getDeviceMtu();
                    }
                });
                //底部tabbar隐藏
                mActivity.showTabBar(false);
                break;

            // Both music entries only show the coming-soon toast.
            case R.id.ll_music_contro:
                Toast.makeText(getContext(), getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
                break;
            case R.id.ll_music_download:
                Toast.makeText(getContext(), getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Returns false only when the phone has no Bluetooth adapter. When the adapter is off it first
     * tries enable(); if that returns false it launches the system enable request and still
     * returns true without waiting for the user's answer.
     */
    private boolean checkBleDevice() {
        //获取bluetoothAdapter,在4.3以上bluetoothAdapter由方法BluetoothManager的getAdapter方法获取
        //获取蓝牙适配器
        BluetoothManager bluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null service leaves nothing to check, so the method falls through to true.
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            //蓝牙适配器为null说明设备不支持蓝牙
            if (bluetoothAdapter == null) {
                Log.i("tag","同意申请");

                return false;
            } else {
                //不为空但没有打开时，弹出对话框，请求打开蓝牙
                if (!bluetoothAdapter.isEnabled()) {
                    if ( bluetoothAdapter.enable()){
                        Log.i("tag","蓝牙已打开");
                        return true;
                    }
                    Intent stateOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    stateOnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(stateOnIntent);
                }
            }
        }
        return true;
    }

    /**
     * Set by parseCommJSONWithGSON and read by the UI runnable posted after it: a non-null
     * commBean marks success, otherwise ubindMsg is the text shown in the toast.
     */
    private String ubindMsg = "";
    private CommBean commBean;

    /**
     * Shows the overlay and posts deviceCode (the saved MAC) and bluetooth_name (the saved name,
     * possibly empty) as a form to basic_url plus api/device/unbind. On success it disconnects,
     * clears every key in bleDevice and sets the login flag isbind to false; otherwise it toasts
     * ubindMsg.
     */
    private void unBindDeviceRequest(){
        myProgressBar.setVisibility(View.VISIBLE);
        progressText.setText(getString(R.string.unbinding));
        SharedPreferences sp = getContext().getSharedPreferences("bleDevice",Context.MODE_PRIVATE);

        final String url = getResources().getString(R.string.basic_url)+ "api/device/unbind";
        RequestBody requestBody = new FormBody.Builder()
                .add("deviceCode", sp.getString("bleMac",""))
                .add("bluetooth_name",sp.getString("bleName",""))
                .build();
        // The request is started from a new thread, and the callbacks touch views only through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpManager.getInstance().postOkHttpRequest(getContext(),url, requestBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //异常处理
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myProgressBar.setVisibility(View.GONE);
                                Toast.makeText(mActivity, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // body().string() reads the whole reply at once and can be called only
                        // once per response.
                        String responseData = response.body().string();

                        // Parsing happens before the UI runnable is posted, so the runnable sees
                        // this reply's commBean.
                        parseCommJSONWithGSON(responseData);

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myProgressBar.setVisibility(View.GONE);
                                if (commBean == null){
                                    Toast.makeText(getContext(), ubindMsg, Toast.LENGTH_SHORT).show();
                                }else{
                                    MyBleManager.getInstance().disConnect();
                                    MyBleManager.getInstance().connectDevice = null;

                                    SharedPreferences sp = getContext().getSharedPreferences("bleDevice",Context.MODE_PRIVATE);
                                    // commit() writes synchronously, while the login flag below
                                    // uses apply(), which writes in the background.
                                    sp.edit().clear().commit();

                                    refreshDevice();
                                    Toast.makeText(getContext(), getString(R.string.unbound), Toast.LENGTH_LONG).show();

                                    SharedPreferences sharedPreferences = getContext().getSharedPreferences("login",Context.MODE_PRIVATE);
                                    sharedPreferences.edit().putBoolean("isbind",false).apply();
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Success means status 1: then the whole body is parsed into a CommBean and its msg is kept;
     * otherwise msg is read straight from the JSON. Example: {"status":0,"msg":"x"} leaves
     * commBean null and ubindMsg "x".
     */
    private void parseCommJSONWithGSON(String jsonData){
        // Each reply decides anew; an earlier unbind's commBean must not pass for this one.
        commBean = null;
        try {
            // Input that fails isGoodJson, or any parse error, leaves commBean null and ubindMsg as
            // it was; the exception is only printed.
            if (UniversalMethod.isGoodJson(jsonData)){
                JSONObject jsonObject = new JSONObject(jsonData);
                int status = jsonObject.getInt("status");
                if (status == 1){
                    Gson gson = new Gson();
                    Type type = new TypeToken<CommBean>(){}.getType();
                    commBean = gson.fromJson(jsonData,type);
                    ubindMsg = commBean.msg;
                }else{
                    ubindMsg = jsonObject.getString("msg");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the status line each time the fragment resumes, so connection changes made while
        // it was paused show up.
        refreshDevice();
    }


    @Override
    public void onStop() {
        super.onStop();
    }
}
