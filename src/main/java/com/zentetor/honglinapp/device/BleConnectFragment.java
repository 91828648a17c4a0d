/*
 * Shows a Bluetooth device search screen, lists the devices found, and binds a chosen device to
 * the user's account before connecting to it. Scans start when the view is created and from the
 * retry, search and refresh buttons. They go through checkPermission and the shared MyBleManager,
 * whose scan listener switches between the scanning, success and failure layouts. Tapping a listed
 * device asks for confirmation and then posts a bind request; the JSON reply is parsed into
 * bindBean, and the UI thread reads it to decide whether to store the bind flag and connect. A
 * successful connect, reported by MyBleManager or by MainActivity, closes the screen, and
 * onDestroy removes the listeners this screen registered.
 */
package com.zentetor.honglinapp.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bigkoo.alertview.AlertView;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.OkHttpManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.jsonClass.BindBean;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 蓝牙连接
 */
public class BleConnectFragment extends BaseFragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final float ROTATE_FROM = 0.0f;//动画的开始角度
    private static final float ROTATE_TO = 360.0f;//动画的结束角度

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private ImageView sousuoImg;
    private TextView redTip;
    TextView navTitle;
    private Button repeatText;
    private TextView sousuoFailTip,quchuTip,sucTip,refreshDevice;
    private ProgressBar progressBar;
    private ListView deviceList;
    private Button scanBt,qrcodeBt;
    private int scanState;

    /**
     * Written by parseJSONWithGSON on the HTTP callback thread and read afterwards on the UI
     * thread; it is null whenever the reply's status is not 0.
     */
    private BindBean bindBean;

    private ImageView routRedImg;
    RotateAnimation rotateAnimation;

    public void setOnBleConnectLitener(OnBleConnectLitener onBleConnectLitener) {
        this.onBleConnectLitener = onBleConnectLitener;
    }

    public interface OnBleConnectLitener{
        void connectSuc();

    }

    /**
     * Host-supplied callback, told of a successful connect just before this screen goes back.
     */
    private OnBleConnectLitener onBleConnectLitener;
    /**
     * The same instance handed to MainActivity is kept here so that onDestroy can remove exactly
     * that listener.
     */
    private MainActivity.OnBleConnectLitener activityConnectLitener;


    public BleConnectFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BleConnectFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static BleConnectFragment newInstance(String param1, String param2) {
        // The two strings travel in the arguments Bundle and are read back in onCreate, so they
        // survive the fragment being recreated.
        BleConnectFragment fragment = new BleConnectFragment();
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
        View view = inflater.inflate(R.layout.fragment_ble_connect, container, false);
        navTitle = view.findViewById(R.id.nav_title);
        navTitle.setText(getString(R.string.ble_connect));
        sousuoImg = view.findViewById(R.id.sousuo_img);
        redTip = view.findViewById(R.id.red_tip);
        repeatText = view.findViewById(R.id.repeat_ss_text);
        repeatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scanning layout is shown before the check, so a failed enable() inside
                // checkPermission can replace it with the failure layout.
                showScaningView();
                if (checkPermission()) {
                    mActivity.openGPS();
                    MyBleManager.getInstance().startScanBle();
                }
            }
        });

        //重新发现设备
        refreshDevice = view.findViewById(R.id.search_suc_refresh);
        refreshDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts as a toggle: when no scan is running, it clears the result list layout and
                // starts a new scan; while a scan runs, a tap only cancels it.
                if(!MyBleManager.getInstance().getScanState()){
                    reScanSucView();
                    showScaningView();
                    if (checkPermission()) {
                        mActivity.openGPS();
                        MyBleManager.getInstance().startScanBle();
                    }
                }else {
                    MyBleManager.getInstance().cancelScan();
                }

            }
        });

        repeatText.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                //修改圆角度数
                int cornerRadius = UniversalMethod.dp2px(mActivity, 3);
                //左上右下
                //这里需要填充为正数才能使得轮廓大小适应于View（重要）
                // 在大多数情况下，您应该设置将轮廓要作用于的边界：
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        //按轮廓裁剪视图:
        repeatText.setClipToOutline(true);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                routRedImg.clearAnimation();
                mActivity.back();
            }
        });

        view.findViewById(R.id.head_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                routRedImg.clearAnimation();
                mActivity.back();
            }
        });

        routRedImg = view.findViewById(R.id.rout_red);
        // The pivot is at half the width and 98% of the height, so the image turns about a point
        // near its bottom centre rather than its middle.
        rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.98f );
        rotateAnimation.setDuration(2000);//设置动画持续时间
        // A repeat count of 20 plays the animation 21 times, which at 2000 ms each spins for about
        // 42 seconds unless a layout change clears it earlier.
        rotateAnimation.setRepeatCount(20);//重复播放
        routRedImg.startAnimation(rotateAnimation);

        quchuTip = view.findViewById(R.id.sousuo_tip2);
        sousuoFailTip = view.findViewById(R.id.fail_tip);
        sucTip = view.findViewById(R.id.search_suc_tip);
        deviceList = view.findViewById(R.id.device_list);
        progressBar = view.findViewById(R.id.pro_bar);

        // The clicked position indexes MyBleManager's device list, which is the same list given to
        // the adapter when a scan finishes. The bind request is sent only when the dialog's
        // confirm button is pressed, not on cancel.
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new AlertView(getString(R.string.tips),
                        getString(R.string.bind_device)
                        , getString(R.string.cancel),
                        new String[]{getString(R.string.OK)}, null, getContext(), AlertView.Style.Alert, new com.bigkoo.alertview.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int buttonIndex) {
                        if (buttonIndex != AlertView.CANCELPOSITION) {
                            bindDeviceRequest((BleDevice) MyBleManager.getInstance().getDeviceList().get(position));
                        }
                    }
                }).show();

            }
        });



        // Drives the progress bar from MyBleManager's connect events: it is shown on start and
        // hidden on both success and failure.
        MyBleManager.getInstance().setBleConnectListener(new MyBleManager.OnBleConnectListener() {
            @Override
            public void connectStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void connectSuc() {
                onBleConnectLitener.connectSuc();
                progressBar.setVisibility(View.GONE);
                // This listener stays with MyBleManager after the screen has closed (its later
                // reconnects come here too); only the open screen goes back.
                if (isAdded()) {
                    mActivity.back();//返回上一级
                }

            }

            @Override
            public void connectFail() {
                progressBar.setVisibility(View.GONE);
            }
        });
        scanBt = view.findViewById(R.id.sousuo_bt);
        qrcodeBt = view.findViewById(R.id.qrcode_bt);

        // The first scan starts as soon as the view is built, without a tap, provided Bluetooth is
        // available, permitted and on.
        if (checkPermission()) {
            mActivity.openGPS();
            MyBleManager.getInstance().startScanBle();
        }
        // Called when a scan ends. A non-empty list switches to the result layout and rebinds the
        // list view; an empty list shows the failure layout with the retry button.
        MyBleManager.getInstance().setOnBleScanListener(new MyBleManager.OnBleScanListener() {
            @Override
            public void scanFinish(ArrayList devlist) {
                if(devlist.size()>0){
                    showScanSucView();
                    deviceList.setAdapter(new DevListConnectAdapt(getContext(), MyBleManager.getInstance().getDeviceList()));
                }else {
                    showScanFailView();
                }
            }
        });
        view.findViewById(R.id.sousuo_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScaningView();
                if (checkPermission()) {
                    mActivity.openGPS();
                    MyBleManager.getInstance().startScanBle();
                }
            }
        });

        // A successful connect reported through MainActivity also pops this screen while it is open.
        mActivity.setOnBleConnectLitener(activityConnectLitener = new MainActivity.OnBleConnectLitener() {
            @Override
            public void connectSuc() {
                mActivity.back();
            }

            @Override
            public void connectFail() {

            }
        });

        return view;
    }


    /**
     * Returns false without any message when there is no adapter or either permission is missing.
     * An adapter that is off is switched on; only the enable() failure shows a toast and the
     * failure view.
     */
    private boolean checkPermission() {

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(this.mActivity, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (ActivityCompat.checkSelfPermission(this.mActivity, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // enable() returns true when the adapter is already on or has begun turning on, so the
        // toast and failure layout appear only when switching it on cannot start.
        if (!adapter.enable()) {
            Toast.makeText(mActivity, getString(R.string.bluetooth_not_turn_on), Toast.LENGTH_LONG).show();
            showScanFailView();
            return false;
        }
        return true;
    }




    //绑定设备
    public void bindDeviceRequest(final BleDevice bleDevice) {
        // Posts the device's MAC as deviceCode and its name as bluetooth_name (empty when the name
        // is null) to the bind endpoint under the basic_url resource.
        String address = getResources().getString(R.string.basic_url) +
                "api/device/bind";


        RequestBody requestBody = new FormBody.Builder()
                .add("deviceCode", bleDevice.getMac())
                .add("bluetooth_name", bleDevice.getName() != null ? bleDevice.getName() : "")
                .build();


        // The request is started from a new thread. OkHttp calls back off the UI thread, so every
        // view or Toast update below is posted through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpManager.getInstance().postOkHttpRequest(getContext() ,address, requestBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The reply can arrive after the fragment has been removed;
                                // without this check, showing the toast would use a detached
                                // fragment.
                                if (BleConnectFragment.this.isAdded()) {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responStr = response.body().string();
                        // A reply that is not JSON (an error page) decides nothing: it fails as
                        // the request would.
                        if (!UniversalMethod.isGoodJson(responStr)) {
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        // Runs on the callback thread before the UI post, so bindBean already
                        // holds this reply when the posted Runnable reads it.
                        parseJSONWithGSON(responStr);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // For example, with status 0, a bindUid of "42" and a logged-in
                                // user_id of "42", isbind is stored as true and the connect
                                // starts; a different bindUid shows the server's msg instead. When
                                // status is not 0, bindBean is null and the else branch stores
                                // isbind and connects anyway.
                                if (bindBean != null) {
                                    if (bindBean.result != null && bindBean.result.bindUid.equals(mActivity.userInfo.result.userinfo.user_id)) {
                                        mActivity.getSharedPreferences("login", Context.MODE_PRIVATE)
                                                .edit().putBoolean("isbind", true).apply();
                                        MyBleManager.getInstance().connect(mActivity,bleDevice);
                                    } else {
                                        Toast.makeText(mActivity, bindBean.msg, Toast.LENGTH_SHORT).show();
                                    }

                                } else {
                                    mActivity.getSharedPreferences("login", Context.MODE_PRIVATE)
                                            .edit().putBoolean("isbind", true).apply();
                                    MyBleManager.getInstance().connect(mActivity,bleDevice);

                                }
                            }
                        });

                    }
                });
            }
        }).start();

    }


    //扫描结束
    private void showScanSucView(){
        // Stops the spinner and swaps the search prompts and buttons for the found-device list and
        // its refresh link.
        routRedImg.clearAnimation();
        sousuoImg.setImageResource(R.mipmap.ssfinish);
        sucTip.setVisibility(View.VISIBLE);
        refreshDevice.setVisibility(View.VISIBLE);
        deviceList.setVisibility(View.VISIBLE);
        routRedImg.setVisibility(View.GONE);
        qrcodeBt.setVisibility(View.GONE);
        scanBt.setVisibility(View.GONE);
        redTip.setVisibility(View.GONE);
        quchuTip.setVisibility(View.GONE);
    }


    /**
     * Undoes the result layout so that the scan buttons and prompt return; refresh calls it just
     * before showScaningView.
     */
    private void reScanSucView(){

        sucTip.setVisibility(View.GONE);
        refreshDevice.setVisibility(View.GONE);
        deviceList.setVisibility(View.GONE);
        qrcodeBt.setVisibility(View.VISIBLE);
        scanBt.setVisibility(View.VISIBLE);
        redTip.setVisibility(View.VISIBLE);
    }
    /**
     * Leaves the search buttons as they are and adds the failure tips and the retry button on top.
     */
    private void showScanFailView(){
        sousuoImg.setImageResource(R.mipmap.ssfinish);
        routRedImg.clearAnimation();
        routRedImg.setVisibility(View.GONE);
        redTip.setText("未发现设备");
        repeatText.setVisibility(View.VISIBLE);
        quchuTip.setVisibility(View.VISIBLE);
        sucTip.setVisibility(View.GONE);
        sousuoFailTip.setVisibility(View.VISIBLE);
    }

    /**
     * Restarts the shared rotateAnimation, which showScanSucView and showScanFailView clear, and
     * hides every failure element.
     */
    private void showScaningView(){
        sousuoImg.setImageResource(R.mipmap.ssyuan);
        routRedImg.setVisibility(View.VISIBLE);
        routRedImg.startAnimation(rotateAnimation);
        redTip.setText("正在搜索设备...");
        repeatText.setVisibility(View.GONE);
        quchuTip.setVisibility(View.GONE);
        sousuoFailTip.setVisibility(View.GONE);
    }

    /*
     * 使用GSON解析JSON
     */
    private void parseJSONWithGSON(String jsonData) {
        // Gson maps every JSON number in an untyped Map to Double, so status and code are cast to
        // Double and then truncated with intValue. For example, {"status":0,"code":0} fills
        // bindBean and sends no request, while {"status":1,"code":2} sets bindBean to null and
        // calls youkeLoginRequest.
        if(UniversalMethod.isGoodJson(jsonData)) {
            Gson gson = new Gson();
            Map<String,Object> jsonMap = gson.fromJson(jsonData,new TypeToken<Map>(){}.getType());
            if(((Double) jsonMap.get("status")).intValue() == 0) {
                //返回正常
                bindBean = gson.fromJson(jsonData,new TypeToken<BindBean>(){}.getType());
            }else {
                bindBean = null;
            }
            int code = ((Double) jsonMap.get("code")).intValue();
            if((code > 0)) {
                //游客登录
                mActivity.youkeLoginRequest();

            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listeners that point at this fragment's views. A scan that finishes later
        // then finds no listener, and MainActivity no longer calls back into this screen.
        mActivity.removeOnBleConnectLitener(activityConnectLitener);
        MyBleManager.getInstance().setOnBleScanListener(null);
        // A scan still running when the screen is destroyed is cancelled through BleManager
        // directly.
        if(MyBleManager.getInstance().getScanState()){
            BleManager.getInstance().cancelScan();
        }

    }
}
