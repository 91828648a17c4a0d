/*
 * Runs the app's single host screen: four tab fragments share one container and are shown or
 * hidden rather than replaced, a first-run agreement dialog gates the permission requests, and a
 * guest login is posted to the server when no login is saved. The activity is also the hub for the
 * Bluetooth device through the MyBleManager and MyBleCmdManager singletons: a connect success
 * starts a chain of requests in which each reply, while isShunxuBle is true, sends the next one.
 * Multi-packet replies are gathered in per-type byte lists and handed to sleepOrAcBleValueListener
 * with a numeric flag. Notifications arriving by local broadcast are encoded into device messages,
 * split into sub packets when they exceed the mtu, and sent one sub packet per acknowledgement. An
 * ACL disconnect starts a reconnect loop on mainHandler that rescans after 5 seconds and then
 * every 8 seconds until a connection stops it.
 */
package com.zentetor.honglinapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.android.internal.telephony.ITelephony;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.clj.fastble.BleManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentetor.honglinapp.device.DeviceFragment;
import com.zentetor.honglinapp.device.FirmwareUpdateFragment;
import com.zentetor.honglinapp.home.HomeFragment;
import com.zentetor.honglinapp.home.LoadingView;
import com.zentetor.honglinapp.home.MyTabItem;
import com.zentetor.honglinapp.jsonClass.LoginJsonBean;
import com.zentetor.honglinapp.jsonClass.OTABean;
import com.zentetor.honglinapp.jsonClass.UserInfoBean;
import com.zentetor.honglinapp.my.MyFragment;
import com.zentetor.honglinapp.my.WebViewFragment;
import com.zentetor.honglinapp.sports.SportsFragment;
import com.zentetor.honglinapp.sports.sportsModel.SportsModel;
import com.zentetor.honglinapp.util.CommandModel;
import com.zentetor.honglinapp.util.DeviceUtils;
import com.zentetor.honglinapp.util.LanguageUtil;
import com.zentetor.honglinapp.util.MyDBManager;
import com.zentetor.honglinapp.util.NotificationUtil;
import com.zentetor.honglinapp.util.UniversalMethod;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import me.majiajie.pagerbottomtabstrip.NavigationController;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;
import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Shared values such as lat, lng, the step target and deviceSn sit in public fields, and listeners
 * are registered through setters further down; most setters keep a single listener, so a later
 * call replaces the earlier one, while connect listeners are collected in a set.
 */
public class MainActivity extends AppCompatActivity {

    // UI references.
    private PageNavigationView tab;
    /**
     * Index of the selected bottom tab, 0 for home; back(), toBeginFragment() and the back key
     * read it so home data is refreshed only when the home tab is the one underneath.
     */
    private int tabSelIndex = 0;

    //UI fragment
    private HomeFragment homeFragment;
    /**
     * The four tab fragments are created once in initFragment and afterwards only shown or hidden,
     * so each keeps its views and state across tab switches.
     */
    private SportsFragment sportsFragment;
    private DeviceFragment deviceFragment;
    private MyFragment myFragment;
    /**
     * Fetched while the activity object is built; toMyInfo, toSport and toDevice use this
     * reference, whereas setFragment and the back-stack methods ask for the manager again each
     * time.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();

    //disable system font scale
    @Override
    public Resources getResources() {
        // Every resource lookup passes through here; when the user's font scale is anything but
        // 1.0, the configuration is rewritten to 1.0 before returning, so a system setting of 1.3
        // still lays text out at 1.0.
        Resources resources = super.getResources();
        if (resources != null && resources.getConfiguration().fontScale != 1.0f) {
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = 1f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * Setup order matters here: the layout is set before any findViewById, the BLE value listeners
     * are registered before a connection can deliver data, the fragments exist before a tab can be
     * selected, and mainHandler exists before the receivers that post to it are registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //read user agreement status
        SharedPreferences pref = getSharedPreferences("xieyiAgree",MODE_PRIVATE);
        // The agreement flag defaults to false, so a first launch shows the dialog, and
        // permissions are requested only after the agree button, which calls checkPermissions
        // itself.
        boolean status = pref.getBoolean("xieyiAgree", false);
        if (!status) {

            startDialog();

        }else {
            //dynamically apply for permission
            checkPermissions();
        }
        // A partial wake lock is taken with no timeout and held for the whole life of the
        // activity; onDestroy is the only place that releases it.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        if (mWakeLock != null) mWakeLock.acquire();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //obtain current resolution
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // scale is the screen width relative to a 1080-pixel design width, computed in floating
        // point: 720 pixels gives 0.6667 and 1440 gives 1.3333.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        scale = (float) (screenWidth/1080.0);
        // Set the immersion status bar
        Window window = this.getWindow();
        //Remove translucent status bar
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //Lay out behind the status bar and use dark status bar icons
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        //Need to set this flag to add background color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //Set the status bar to transparent
        window.setStatusBarColor(Color.TRANSPARENT);
        // The tab bar is configured first, but its listener only fires on a selection, by which
        // point initFragment below has created the fragments that setFragment shows.
        configTabBar();
        //receive back data
        getBleValueData();
        initFragment();
        // Both views are looked up once here and then used from the BLE callbacks; the write-fail
        // listener registered at the end of onCreate hides mainViewProgressBar.
        tabBarLayout = findViewById(R.id.ll_bottom_tab_bar);
        mainViewProgressBar = findViewById(R.id.main_progressbar);
        //obtain login status
        SharedPreferences loginPref = getSharedPreferences("login",MODE_PRIVATE);
        // Without a saved login, youkeLoginRequest runs 200 ms later on the main looper; a
        // successful reply calls loginSucListener with no null check, so a login listener has to
        // be registered before that reply is parsed.
        boolean loginStatu = loginPref.getBoolean("loginStatu",false);
        if (!loginStatu){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    youkeLoginRequest();
                }
            },200);
        }
        // The background service is started on each onCreate. mainHandler, created next with
        // mCallback, must exist before the receivers are registered, because mReceiver and the
        // connect callbacks post REQUEST_RECONNECT to it.
        startService(new Intent(this,BackGroundService.class));
        //Bluetooth reconnect handler
        mainHandler = new Handler(getMainLooper(),mCallback);
        //Forwarded notification filter
        IntentFilter intentFilter = new IntentFilter(NotificationMonitorService.SEND_BROADCAST);
        // The local receiver reads the same extras for all three actions; what gets sent to the
        // device depends only on those extras, not on which action arrived.
        intentFilter.addAction("PHONE_STATE");
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        //Register the notification receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,intentFilter);
        //Register the state change receiver
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Adapter, connection and ACL broadcasts drive the reconnect loop, and the phone state
        // action tells the device when a call ends.
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(mReceiver,filter);
        
        // When this package is not among the enabled notification listeners, the system settings
        // page is opened on every launch until the user enables it.
        if(!isEnabled()){
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }
        // A failed write is passed on to the current bleWriteFailListener, when one is set, and
        // the loading view is hidden so the screen is not left waiting.
        MyBleManager.getInstance().setWriteBleListener(new MyBleManager.WriteBleListener() {
            @Override
            public void writeBleFail(int group, int cmd) {
                if (bleWriteFailListener != null){
                    bleWriteFailListener.writeBleFail(group,cmd);
                }
                mainViewProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * All four fragments go into one container in a single transaction with only home visible;
     * commitAllowingStateLoss lets it run even after state has been saved.
     */
    public void initFragment(){

            FragmentManager manager = getSupportFragmentManager();
            homeFragment = new HomeFragment();
            sportsFragment = new SportsFragment();
            deviceFragment = new DeviceFragment();
            myFragment = new MyFragment();
            manager.beginTransaction()
                    .add(R.id.main_container, homeFragment)
                    .add(R.id.main_container, sportsFragment).hide(sportsFragment)
                    .add(R.id.main_container, deviceFragment).hide(deviceFragment)
                    .add(R.id.main_container, myFragment).hide(myFragment)
                    .commitAllowingStateLoss();
    }

    /**
     * get notification listener permission status
     */
    private boolean isEnabled(){
        // enabled_notification_listeners holds flattened component names joined by ':', such as
        // 'a.b/.X:c.d/.Y'; a match on the package name alone is enough, entries that don't parse
        // are skipped, and an empty or missing value gives false.
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if(!TextUtils.isEmpty(flat)){
            final String[] names = flat.split(":");
            for(int i=0;i<names.length;i++){
                final ComponentName componentName = ComponentName.unflattenFromString(names[i]);
                if(componentName!=null){
                    if(TextUtils.equals(pkgName, componentName.getPackageName())){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * youke login
     * */
    public void youkeLoginRequest(){
        String androidId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // When no interface MAC can be read, the device id is used, and a fixed address only when
        // that is missing too.
        if ((mac = getLocalMacAddressFromIp()) == null){
            // The condition above stores the interface address in the public mac field; this
            // fallback replaces it only when no address could be read, joining the device id with
            // the serial property.
            mac = androidId != null ? androidId + getSerialNumber() : "B8:53:A6:E7:F9:23";
        }
        // basic_url is concatenated directly with the path, so the resource has to end with a
        // slash for the URL to be valid.
        String url = getResources().getString(R.string.basic_url) + "api/login/guestLogin";
        RequestBody requestBody = new FormBody.Builder()
                .add("mac",mac)
                .build();
        // The request is issued from a new thread; onFailure posts its toast back to the UI
        // thread, but onResponse parses the body on the callback's own thread, so loginSuc is also
        // called there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpManager.getInstance().postOkHttpRequest(getApplicationContext(), url, requestBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // string() reads the whole body and can be called only once per response.
                        final String responseText = response.body().string();
                        parseJSONWithGSON(responseText,0);
                    }
                });
            }
        }).start();

    }

    /**
     * youke logout
     * */
    public void youkeLogoutRequest(){
        // Logging out disconnects the device, clears the saved token, nickname and user id, and
        // resets the agreement flag, so the next launch shows the agreement dialog again and, with
        // loginStatu false, performs a new guest login.
        MyBleManager.getInstance().disConnect();
        SharedPreferences loginPref = getSharedPreferences("login",MODE_PRIVATE);
        loginPref.edit().putBoolean("loginStatu",false).putString("token","").putString("nickName","")
                .putString("userID","").apply();
        SharedPreferences xieyiPref = getSharedPreferences("xieyiAgree",MODE_PRIVATE);
        xieyiPref.edit().putBoolean("xieyiAgree",false).apply();
        finish();
    }

    // set up bottom navigation
    private void configTabBar() {
        tab = findViewById(R.id.tab_bar);
        // Items are added in the order home, sport, device, my, which makes their indices 0 to 3
        // match the branches in setFragment.
        NavigationController navigationController = tab.custom()
                .addItem(createTabBarItem(R.mipmap.zhuye_normal,R.mipmap.zhuye_sel, getString(R.string.home)))
                .addItem(createTabBarItem(R.mipmap.sports_normal,R.mipmap.sports_sel, getString(R.string.sport)))
                .addItem(createTabBarItem(R.mipmap.device_normal,R.mipmap.device_sel, getString(R.string.device)))
                .addItem(createTabBarItem(R.mipmap.my_normal,R.mipmap.my_sel, getString(R.string.my)))
                .build();
        navigationController.addTabItemSelectedListener(new OnTabItemSelectedListener() {
            @Override
            public void onSelected(int index, int old) {
                // tabSelIndex is updated before setFragment, and setFragment refreshes home data
                // only when index 0 is chosen.
                tabSelIndex = index;
                setFragment(index);
            }

            // Tapping the tab that is already selected does nothing.
            @Override
            public void onRepeat(int index) {

            }
        });
    }

    /**
     * Each branch shows its fragment and applies that tab's permission step. Index 3 only checks
     * the camera permission: the my page is shown by onPermissionGranted(CAMERA), so with camera
     * not yet granted the previous fragment stays visible until the grant arrives, and a refusal
     * leaves it there.
     */
    private void setFragment(int index){
        FragmentManager fm = getSupportFragmentManager();
        if (index == 0){
            fm.beginTransaction().show(homeFragment)
                    .hide(sportsFragment)
                    .hide(deviceFragment)
                    .hide(myFragment)
                    .commitAllowingStateLoss();
            // Home data is re-requested from the device before the fragment redraws; the request
            // is skipped when no device is connected.
            refreshHomeData();
            homeFragment.updateUI();
        }else if (index == 1){
            // The location check may pop up the GPS dialog or start a rescan through
            // onPermissionGranted before the sports page is shown.
            checkLocationPermission();
            toSport();

        }else if (index == 2){
            // MyBleManager's isReScanSuc flag is set and any scan in progress is stopped before
            // the Bluetooth permissions and adapter are checked for the device page.
            MyBleManager.getInstance().isReScanSuc = true;
            MyBleManager.getInstance().cancelScan();
            checkBluetoothPermission();
            toDevice();
        }else if (index == 3){
            checkCameraPermission();
        }
    }

    /**
     * Each of the three switch methods shows one fragment and hides the other three in the same
     * transaction, so only one of the four tab fragments is visible after it runs.
     */
    public void toMyInfo(){
        fragmentManager.beginTransaction().show(myFragment)
                .hide(homeFragment)
                .hide(sportsFragment)
                .hide(deviceFragment)
                .commitAllowingStateLoss();
    }

    public void toSport(){
        fragmentManager.beginTransaction().show(sportsFragment)
                .hide(homeFragment)
                .hide(deviceFragment)
                .hide(myFragment)
                .commitAllowingStateLoss();
    }

    public void toDevice(){
        fragmentManager.beginTransaction().show(deviceFragment)
                .hide(homeFragment)
                .hide(sportsFragment)
                .hide(myFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Permissions already granted are acted on right away through onPermissionGranted, so a
     * granted ACCESS_FINE_LOCATION can open the GPS dialog or start a rescan each time the device
     * tab is chosen; the missing ones are requested together and handled in
     * onRequestPermissionsResult.
     */
    public void checkBluetoothPermission(){
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions_device){
            if (ContextCompat.checkSelfPermission(this,permission) == PackageManager.PERMISSION_GRANTED){
                onPermissionGranted(permission);
            }else {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()){
            ActivityCompat.requestPermissions(this,permissionList.toArray(new String[permissionList.size()]),
                    REQUEST_CODE_PERMISSION_BLE);
            }

        // 检查该设备上是否支持蓝牙
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter nothing more is done.
        if (mBluetoothAdapter == null) {
            return;
        }

        // 如果蓝牙没有打开
        if (!mBluetoothAdapter.isEnabled()) {
            // The adapter is switched on only when both Bluetooth permissions are held; if either
            // is missing the method returns silently.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // enable() returning false means the request was refused at once; when it succeeds,
            // the STATE_ON broadcast later reaches mReceiver, which calls reScanBle.
            if (!mBluetoothAdapter.enable()) {
                Toast.makeText(getBaseContext(), getString(R.string.bluetooth_not_turn_on), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same pattern as checkBluetoothPermission for the location set; the request code passed along
     * is never read, because onRequestPermissionsResult handles every result the same way.
     */
    public void checkLocationPermission(){
        List<String> permissionList = new ArrayList<>();
        for (String permission : permission_location){
            if (ContextCompat.checkSelfPermission(this,permission) == PackageManager.PERMISSION_GRANTED){
                onPermissionGranted(permission);
            }else {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()){
            ActivityCompat.requestPermissions(this,permissionList.toArray(new String[permissionList.size()]),
                    REQUEST_CODE_PERMISSION_CAMERA);
        }
    }

    /**
     * The list holds only CAMERA, so a granted camera permission switches straight to the my page
     * through onPermissionGranted.
     */
    public void checkCameraPermission(){
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions_my){
            if (ContextCompat.checkSelfPermission(this,permission) == PackageManager.PERMISSION_GRANTED){
                onPermissionGranted(permission);
            }else {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()){
            ActivityCompat.requestPermissions(this,permissionList.toArray(new String[permissionList.size()]),
                    REQUEST_CODE_PERMISSION_CAMERA);
        }
    }
    // create tabBar item
    private BaseTabItem createTabBarItem(int resId, int checkedResId, String  title) {
        // Each tab item gets an unselected and a selected icon plus the title, with the two text
        // colours taken from resources.
        MyTabItem tabItem = new MyTabItem(this);
        tabItem.initialize(resId,checkedResId, title);
        tabItem.setTextDefaultColor(getResources().getColor(R.color.color_home_list_bar_normal));
        tabItem.setTextCheckedColor(getResources().getColor(R.color.color_home_list_bar_selected));
        return tabItem;
    }

    // hide or show bottomtabBar
    public void showTabBar(boolean isShow){
        // GONE rather than INVISIBLE, so the hidden bar takes no space in the layout.
        if (isShow){
            tabBarLayout.setVisibility(View.VISIBLE);
        }else {
            tabBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Pops the top back-stack entry synchronously; only when that leaves the stack empty is the
     * tab bar shown again and, on the home tab, the home data refreshed. With one detail page
     * open, one call returns to the tab.
     */
    public void back(){
        getSupportFragmentManager().popBackStackImmediate();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showTabBar(true);
            if (tabSelIndex == 0){
                refreshHomeData();
            }
        }
    }

    /**
     * Pops up to two entries. With one entry the stack empties and the tab bar comes back; with
     * two or more, a second entry is popped in the same call and the tab bar is not touched.
     */
    public void toBeginFragment(){
        getSupportFragmentManager().popBackStackImmediate();
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStackImmediate();
        }else {
            showTabBar(true);
            if (tabSelIndex == 0){
                refreshHomeData();
            }
        }
    }

    public void refreshHomeData(){
        // The health detail screens replace the long-value size listener; it is set back here.
        getBleValueData();
        // The activity request is sent only with a device connected; its reply is gathered in the
        // group 0x05 branch of bleValueData.
        if (MyBleManager.getInstance().connectDevice != null){
            getActivityValueCmd();
        }
    }

    /**
     * Dangerous permission management
     */
    private void checkPermissions() {
        // Storage permissions follow the same grant-or-request pattern; afterwards, if
        // notifications are turned off for the app, NotificationUtil opens the system notification
        // setting.
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions_main) {
            if (ContextCompat.checkSelfPermission(this,permission) == PackageManager.PERMISSION_GRANTED){
                onPermissionGranted(permission);
            }else {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {// lack of permission
            ActivityCompat.requestPermissions(this,permissionList.toArray(new String[permissionList.size()]),REQUEST_READ_WRITE);
        }
        if (!NotificationUtil.checkNotifySetting(this)) {
            NotificationUtil.toNotificationSetting(this);
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION and CAMERA trigger work here; any other granted permission is
     * ignored. Because the check methods call this for permissions already held, it runs on every
     * tab selection as well as after a grant.
     */
    private void onPermissionGranted(String permission) {
        switch (permission) {

            case Manifest.permission.ACCESS_FINE_LOCATION:
                // On Android 6.0 and later with the GPS provider off, a dialog that back cannot
                // dismiss asks the user to open location settings, and its cancel button finishes
                // the activity. Otherwise a rescan for the saved device starts at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.tips))
                            .setMessage(getString(R.string.need_location_permisson))
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                            .setPositiveButton("\u5c55\u5f00\u641c\u7d22\u8bbe\u7f6e",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(
                                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            // The result comes back to onActivityResult under
                                            // REQUEST_CODE_OPEN_GPS, where the scan starts only if
                                            // GPS was actually turned on.
                                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                } else {
                    reScanBle();
                }

                break;
            case Manifest.permission.CAMERA:
                // A granted camera permission is what switches to the my page.
                toMyInfo();
                break;
        }
    }

    /**
     * whether GPS is enabled
     */
    private boolean checkGPSIsOpen() {
        // Returns false when no LocationManager is available; only the GPS provider is checked, so
        // network location alone counts as off.
        boolean isOpen;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        isOpen = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        return isOpen;
    }

    /**
     * Shows the same GPS dialog as onPermissionGranted when GPS is off on Android 6.0 and later,
     * except that its cancel button only shows a toast and keeps the activity open.
     */
    public void openGPS(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.tips))
                    .setMessage(getString(R.string.need_location_permisson))
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(MainActivity.this,R.string.Add_Alarm,Toast.LENGTH_SHORT).show();
                                }
                            })
                    .setPositiveButton("\u5c55\u5f00\u641c\u7d22\u8bbe\u7f6e",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                }
                            })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Every permission in the result that was granted goes through onPermissionGranted whatever
     * the request code; denied ones are ignored, and an empty result, as when the request is
     * cancelled, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permissions[i]);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen's result code is not used; the GPS state is read again instead.
        if (requestCode == REQUEST_CODE_OPEN_GPS) {
            if (checkGPSIsOpen()) {
                //scan the bluetooth devices
                reScanBle();
            }
        }
    }

    // Dangerous permissions
    private String[] permissions_main = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Requested when the sports tab is chosen; its ACCESS_FINE_LOCATION entry is the one that
     * leads to the GPS check and rescan.
     */
    private String[] permission_location = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.LOCATION_HARDWARE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Requested when the device tab is chosen. Besides Bluetooth and location it covers contacts,
     * answering calls and phone state; ending a call through TelecomManager in endCall needs
     * ANSWER_PHONE_CALLS on Android 9 and later.
     */
    private String[] permissions_device = {
                    Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.LOCATION_HARDWARE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.ANSWER_PHONE_CALLS,
                    Manifest.permission.READ_PHONE_STATE

    };


    /**
     * Requested for the my tab; its grant is what shows that page.
     */
    private String[] permissions_my = {
            Manifest.permission.CAMERA
    };

    /**
     * REQUEST_CODE_OPEN_GPS is the only code compared anywhere, in onActivityResult; the
     * permission request codes label the requests, but the result handler does not read them.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 4;
    private static final int REQUEST_CODE_PERMISSION_BLE = 5;


    private static final int REQUEST_READ_WRITE = 2;
    /**
     * Not a request code: the message id on mainHandler that triggers a rescan in the reconnect
     * loop.
     */
    private static final int REQUEST_RECONNECT = 3;

    /**
     * Read by sendActivityDataToBle every 3 seconds during a sport and by requestWether; this
     * class only reads them.
     */
    public double lat,lng;
    public String deviceSn;
    /**
     * Firmware version as 'major.minor' from the device info reply; requestFirmWareData splits it
     * on the dot and parses both parts as integers.
     */
    public String nowOTAVersion;
    /**
     * Identifier sent with the guest login, taken from a network interface address or from the
     * fallback in youkeLoginRequest.
     */
    public String mac;
    /**
     * Default goals; bushuTaget is replaced by the target reply from the device, falling back to
     * 10000 when that value is zero or negative, while the other three are not changed in this
     * class.
     */
    public int bushuTaget = 10000;
    public int kllTarget = 1000;
    public int distanceTarget = 5;
    public int sleepTarget = 480;
    /**
     * Set once in onCreate from the default display's pixel size.
     */
    public float scale;
    public int screenWidth;
    public int screenHeight;

    /**
     * Filled by a successful guest-login parse; userInfo is never assigned in this class.
     */
    public LoginJsonBean userData;
    public UserInfoBean userInfo;

    //Listener for Bluetooth related data (writing and receiving)
    private MyBleValueListener myBleValueListener;
    //Log in to listen
    private LoginListener loginSucListener;
    //Weather request listener
    private LatAndLonListener latAndLonListener;
    //Sleep or back data listener
    private SleepOrAcBleValueListener sleepOrAcBleValueListener;
    //writing failure isteners
    private BleWriteFailListener bleWriteFailListener;

    //set the writing failure isteners
    public void setBleWriteFailListener(BleWriteFailListener listener){
        // Only one write-fail listener is kept; a second call replaces the first.
        this.bleWriteFailListener = listener;
    }
    public interface BleWriteFailListener{
        void writeBleFail(int group,int cmd);
    }

    public void setMyBleValueListener(MyBleValueListener listener){
        this.myBleValueListener = listener;
    }
    /**
     * Gets every device reply after this activity's own handling in getBleValueData, except
     * activity, xinlv and xueyang packets whose branch returns early to request the data again;
     * bleLckData receives every acknowledgement the same way.
     */
    public interface MyBleValueListener{
        void bleValueData(int group,int cmd,byte[] b);
        void bleLckData(int state,int leng,int group,int cmd);
    }

    //Log in to listen
    public void setLoginListener(LoginListener listener){
        this.loginSucListener = listener;
    }
    /**
     * loginSuc is called after the token, nickname and user id are saved, on the HTTP callback's
     * thread rather than the UI thread.
     */
    public interface LoginListener{
        void loginSuc();
    }
    //Weather request listener
    public void setLatAndLonListener(LatAndLonListener listener){
        this.latAndLonListener = listener;
    }
    /**
     * Called from requestWether with longitude first and latitude second.
     */
    public interface LatAndLonListener{
        void startRequestWeather(double lng,double lat);
    }
    //Sleep or back data listener
    public void setSleepBleValueListener(SleepOrAcBleValueListener listener){
        this.sleepOrAcBleValueListener = listener;
    }
    /**
     * flag gives the data type: 0 activity, 1 sleep, 2 xinlv, 3 xueyang, 4 xueya, and 5 the empty
     * list sent by refreshHomeSportsItem. The list is the activity's own field, cleared by the
     * next request of that type, so a listener that keeps the bytes must copy them.
     */
    public interface SleepOrAcBleValueListener{
        void mySleepOrAcValue(ArrayList<Byte> b,int flag);
    }

    /**
     * Receives notifications forwarded through LocalBroadcastManager and pushes them to the device
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Turns a forwarded notification into a device message; it needs a connected device, no
        // multi-packet transfer in progress, a title, and a title-and-text pair that differs from
        // the previous notification.
        @Override
        public void onReceive(Context context, Intent intent) {
            // otaDatas is also the buffer of a long notification being sent by sendMsgBleData, so
            // while one is in flight, or a firmware transfer is running, newer notifications are
            // dropped rather than queued.
            if(MyBleManager.getInstance().connectDevice == null|| MyBleCmdManager.getInstance().otaDatas!= null) {
                return;
            }
            Bundle bundle = intent.getExtras();

            String packName = bundle.getString("packName");//packname
            String msgTitle = bundle.getString(Notification.EXTRA_TITLE);//title
            String msg = bundle.getString(Notification.EXTRA_TEXT);//content
            // getString returns null when EXTRA_TEXT holds a CharSequence instead of a String; a
            // SpannableString is converted, and any other type leaves msg null, which is later
            // sent as empty text.
            if ( msg == null ){
                Object text = bundle.get(Notification.EXTRA_TEXT);
                if (text instanceof SpannableString){
                    msg = text.toString();
                }
            }
            // Notifications without a title are never forwarded.
            if (msgTitle == null){
                return;
            }
            // Duplicates are detected on title and text together; when the text is null the check
            // fails, so repeated title-only notifications are all forwarded, and the stored text
            // keeps its last non-null value.
            if(msgTitle.equals(lastNotificationTitle) && msg != null && msg.equals(lastNotificationText)) {
                return;
            }
            lastNotificationTitle = msgTitle;
            if(msg != null) {
                lastNotificationText = msg;
            }
            //Samsung m30s: calls and messages come from Samsung's own apps
            if ((DeviceUtils.getDeviceManufacturer().equals("samsung") && DeviceUtils.getDeviceName().equals("m30s")) ){
                // On the model checked above, an incoming-call notification is not sent as is: a
                // phone state listener is registered with the title and the call details go out
                // from its callback. The messaging package is sent as type 15 here and then
                // matches no case in the switch below, so it is sent once.
                if (packName.equals("com.samsung.android.incallui")){
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    telephonyManager.listen(new MyPhoneStateListener(lastNotificationTitle), PhoneStateListener.LISTEN_CALL_STATE);
                    return;
                }else if (packName.equals("com.samsung.android.messaging")){
                    sendMsgBleData(15,msgTitle,msg);
                }
            }
            // The type number becomes the first payload byte in sendMsgBleData: 1 to 9 for the
            // first packages, then 13, 12, 11 and 14 for the next four, and 15 for SMS; 10 is not
            // used, and packages not listed are not forwarded.
            switch(packName){
                case "com.tencent.mm":
                    //weixin
                    sendMsgBleData(1,msgTitle,msg);
                    break;
                case "com.tencent.mobileqq":
                    //QQ
                    sendMsgBleData(2,msgTitle,msg);
                    break;
                case "com.skype.raider":
                    //skype
                    sendMsgBleData(3,msgTitle,msg);
                    break;
                case "com.whatsapp":
                    //WhatsApp
                    sendMsgBleData(4,msgTitle,msg);
                    break;
                case "com.facebook.katana":
                    //facebook
                    sendMsgBleData(5,msgTitle,msg);
                    break;
                case "com.link.android":
                    //link
                    sendMsgBleData(6,msgTitle,msg);
                    break;
                case "com.twitter.android":
                    //twitter
                    sendMsgBleData(7,msgTitle,msg);
                    break;
                case "com.sina.weibo":
                    //weibo
                    sendMsgBleData(8,msgTitle,msg);
                    break;
                case "jp.naver.line.android":
                    //line
                    sendMsgBleData(9,msgTitle,msg);
                    break;
                case "com.snapchat.android":
                    //snapchat
                    sendMsgBleData(13,msgTitle,msg);
                    break;
                case "com.instagram.android":
                    sendMsgBleData(12,msgTitle,msg);
                    break;
                case "com.outlook.android":
                    //Outlook
                    sendMsgBleData(11,msgTitle,msg);
                    break;
                case "com.google.android.gm":
                    //Gmail
                    sendMsgBleData(14,msgTitle,msg);
                    break;
                // Calls from the platform in-call UI are sent as a phone push rather than a
                // message, with the notification title in the number field and its text in the
                // name field.
                case "com.android.incallui":
                    //cell phone
                    sendMobileBleData(msgTitle,msg);
                    break;
                case "com.android.mms":
                    //message
                    sendMsgBleData(15,msgTitle,msg);
                    break;
            }
        }
    };
    /**
     * Sends call details to the device on each call state change, with phoneTitle fixed at
     * registration; the send is posted to mainHandler so it runs on the main thread.
     */
    class MyPhoneStateListener extends PhoneStateListener{

        Context context;
        String phoneTitle;

        public MyPhoneStateListener(String phoneTitle){
            this.phoneTitle = phoneTitle;
        }
        @Override
        public void onCallStateChanged(int state, final String incomingNumber) {
            Log.e("incalling", "MyPhoneStateListener"+incomingNumber);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Arguments go in as number then name, so the incoming number fills the number
                    // field and the saved title fills the name field.
                    sendMobileBleData(incomingNumber,phoneTitle);
                }
            });
        }

    }
    // Bluetooth and phone state receiver
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles the system Bluetooth and phone broadcasts registered in onCreate.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    // A link that comes up by itself cancels any pending reconnect attempt.
                    mainHandler.removeMessages(REQUEST_RECONNECT);
                    Log.d("TAG", "onReceive: ACTION_ACL_CONNECTED");
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    // Losing the link schedules a rescan in 5 seconds; mCallback then repeats it
                    // every 8 seconds until a connection removes the message.
                    mainHandler.sendEmptyMessageDelayed(REQUEST_RECONNECT,5000);
                    Log.d("TAG", "onReceive: ACTION_ACL_DISCONNECTED");
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra reads as 0, which matches none of the four states, so
                    // nothing happens.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            //Bluetooth off
                            Log.e("TAG", "STATE_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            //Bluetooth is turning off
                            Log.e("TAG", "STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            //The Bluetooth is on
                            Log.e("TAG", "STATE_ON");
                            // When the adapter comes on, for example after
                            // checkBluetoothPermission enabled it, the saved device is searched
                            // for again.
                            reScanBle();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            //Bluetooth is starting
                            Log.e("TAG", "TURNING_ON");
                            break;
                    }
                    break;
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                    TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    String phoneState=intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    String  phoneNumber=intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    // The call state is read from TelephonyManager rather than from the extras;
                    // only the idle state sends anything, so every broadcast received while the
                    // phone is idle tells the device the call has ended.
                    switch(tm.getCallState()){
                        case TelephonyManager.CALL_STATE_IDLE:
                            sendPhoneEndCall();
                            break;
                    }
                    break;

            }
        }
    };
    /**
     * Title and text of the last forwarded notification, kept across broadcasts for the duplicate
     * check.
     */
    private String lastNotificationTitle = "";
    private String lastNotificationText = "";

    /**
     * Created in startDialog and reopened by showDil, which therefore needs startDialog to have
     * run first.
     */
    private AlertDialog alertDialog;

    /**
     * The command of the notification being sent; the long-packet path reads it in doAsyncCode for
     * every sub packet, and it is set to null when the last sub packet goes out or an error
     * acknowledgement arrives.
     */
    private CommandModel notiCommandModel;
    private PowerManager.WakeLock mWakeLock;

    private OnBleConnectLitener onBleConnectLitener;
    /**
     * Shown while connecting and hidden by connect results, write failures, error acknowledgements
     * and the end of some data replies.
     */
    public LoadingView mainViewProgressBar;

    /**
     * Written by the firmware-reply parse and read right after on the UI thread; a reply that
     * fails to parse leaves the previous value in place.
     */
    private OTABean otaBean;
    private LinearLayout tabBarLayout;

    /**
     * Connect listeners, unlike the other listeners, are collected in a set: adding the same one
     * twice keeps a single entry.
     */
    public void setOnBleConnectLitener(OnBleConnectLitener onBleConnectLitener){
        synchronized (onBleConnectLiteners){
            onBleConnectLiteners.add(onBleConnectLitener);
        }
    }

    public void removeOnBleConnectLitener(OnBleConnectLitener onBleConnectLitener){
        synchronized (onBleConnectLiteners){
            onBleConnectLiteners.remove(onBleConnectLitener);
        }
    }

    public interface OnBleConnectLitener{
        public void connectSuc();
        public void connectFail();
    }

    /**
     * The back stack is unwound through toBeginFragment before every registered listener is told
     * the connection failed.
     */
    public void connectDeviceFail(){
        toBeginFragment();
        synchronized (onBleConnectLiteners){
            for (OnBleConnectLitener litener : onBleConnectLiteners){
                litener.connectFail();
            }
        }
    }

    private void connectDeviceSuc(){
        synchronized (onBleConnectLiteners){
            for (OnBleConnectLitener litener : onBleConnectLiteners){
                litener.connectSuc();
            }
        }
    }

    /**
     * A copy-on-write set: iteration walks a snapshot, so a listener can remove itself from inside
     * connectSuc or connectFail without breaking the loop.
     */
    private Set<OnBleConnectLitener> onBleConnectLiteners = new CopyOnWriteArraySet<>();
    Handler mainHandler;
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each REQUEST_RECONNECT starts a rescan and re-arms itself 8 seconds later; removing
            // pending copies first leaves a single queued message. Link lost at 0 s gives scans at
            // 5, 13, 21 s and so on until connectSuc or an ACL connect removes it.
            if (msg.what == REQUEST_RECONNECT){
                reScanBle();
                mainHandler.removeMessages(REQUEST_RECONNECT);
                mainHandler.sendEmptyMessageDelayed(REQUEST_RECONNECT,8000);
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing for
            // mainHandler.
            return false;
        }
    };

    //Ways to rescan
    public void reScanBle(){
        //connect your own device
        SharedPreferences preferences = getSharedPreferences("bleDevice", Context.MODE_PRIVATE);
        // The saved device address; with none stored no scan starts, so each reconnect tick does
        // nothing.
        String mac = preferences.getString("bleMac",null);
        if (mac != null){
            // The scan-success listener is replaced on each call, and a successful scan goes on to
            // connect by the saved address.
            MyBleManager.getInstance().setOnReScanListener(new MyBleManager.OnReScanListener() {
                @Override
                public void scanSuc() {
                    connetBleDeviceForMac();
                }
            });
            MyBleManager.getInstance().reScanBle();
        }
    }

    /**
     * device connection
     */
    public void connetBleDeviceForMac() {
        //connect your own device
        SharedPreferences preferences = getSharedPreferences("bleDevice", Context.MODE_PRIVATE);
        String mac = preferences.getString("bleMac",null);
        // Nothing happens when no address is saved.
        if (mac != null){
            mainViewProgressBar.setVisibility(View.VISIBLE);
            // The connect listener is replaced on each call. Success hides the loading view, stops
            // the reconnect loop, notifies the connect listeners and starts the read sequence
            // through getDeviceMtu; failure unwinds the back stack, notifies them and schedules
            // another attempt in 5 seconds.
            MyBleManager.getInstance().setBleConnectListener(new MyBleManager.OnBleConnectListener() {
                @Override
                public void connectStart() {

                }

                @Override
                public void connectSuc() {
                    mainViewProgressBar.setVisibility(View.GONE);
                    mainHandler.removeMessages(REQUEST_RECONNECT);
                    connectDeviceSuc();
                    getDeviceMtu();
                    Log.d("TAG", "MyBleManager: connectSuc");
                }

                @Override
                public void connectFail() {
                    mainViewProgressBar.setVisibility(View.GONE);
                    connectDeviceFail();
                    mainHandler.sendEmptyMessageDelayed(REQUEST_RECONNECT,5000);
                    Log.d("TAG", "MyBleManager: connectFail");
                }
            });
            MyBleManager.getInstance().connetBeforeDevice(getApplicationContext(),mac);
        }
    }

    /**
     * Set by getDeviceMtu; cleared by any acknowledgement with a nonzero leng, by the sports
     * report reply, and by getSportsData when the report was already fetched on an earlier run.
     */
    private boolean isShunxuBle ;

    /**
     * Registers the two value listeners on the MyBleManager singleton, replacing whatever was set
     * before.
     */
    public void getBleValueData(){
        //Multipack splicing data processing
        MyBleManager.getInstance().setLongValueSizeListener(new MyBleManager.LongValueSizeListener() {
            @Override
            public void getPackCount(int count, int group, int cmd) {
                // Records how many packets each data reply will have; a count of 3 for group 0x07
                // means the sleep data is delivered after the third packet. Counts for other
                // groups are ignored.
                if (group == 0x07 && cmd == 0x01){
                    sleepPackSize = count;
                }else if (group == 0x05 && cmd == 0x01){
                    activityPackSize = count;
                }else if (group == 0x06 && cmd == 0x01){
                    xinlvPackSize = count;
                }else if (group == 0x09 && cmd == 0x01){
                    xueyangPackSize = count;
                }else if (group == 0x0a && cmd == 0x01){
                    xueyaPackSize = count;
                }
            }
        });
        //read data
        MyBleManager.getInstance().setValueDataListener(new MyBleManager.ValueDataListener() {
            @Override
            public void bleValueData(int group, int cmd, byte[] b) throws UnsupportedEncodingException {
                //get the mtu value
                if ( group == 0x04 && cmd == 0x21 ){
                    // Only the first byte carries the mtu; MyBleCmdManager keeps it, and
                    // sendMsgBleData compares payload sizes against it to choose between one
                    // packet and many.
                    int mtu = UniversalMethod.bytesToInt(new byte[]{0x00,0x00,0x00,b[0]});
                    MyBleCmdManager.getInstance().setMtu(mtu);
                    if (isShunxuBle){
                        getDeviceInfo();
                    }
                }else if (group == 0x02 && cmd == 0x03){
                    deviceSn = "";
                    nowOTAVersion = "";
                    deviceSn += b[3]+".";
                    deviceSn += b[2]+".";
                    deviceSn += b[1]+".";
                    deviceSn += b[0];
                    nowOTAVersion += b[7];
                    nowOTAVersion += "." + b[6];
                    if (isShunxuBle){
                        getTargetData();
                    }
                }else if (group == 0x07 && cmd == 0x01){
                    // Sleep packets are numbered from 1; the first four bytes of packet 1 are
                    // skipped and every later packet is kept whole, so a first packet of 20 bytes
                    // adds 16.
                    sleepPackNo++;
                    for (int i=0;i<b.length;i++){
                        if (sleepPackNo == 1 && i<=3 ) {
                            continue;
                        }else if (sleepPackNo > 1){
                            sleepValues.add(b[i]);
                        }else {
                            sleepValues.add(b[i]);
                        }
                    }

                    // Sleep data is delivered, and the sequence goes on, once the count from
                    // getPackCount is reached. sleepPackSize stays 1 until that callback sets it.
                    if (sleepPackNo == sleepPackSize){
                        // Sleep data is forwarded as flag 1 and the sequence moves on to the
                        // sports status.
                        sleepOrAcBleValueListener.mySleepOrAcValue(sleepValues,1);
                        if (isShunxuBle){
                            getSportsStatus();
                        }
                    }
                }else if (group == 0x05 && cmd == 0x01){
                    // Activity data counts as complete only when the packet number reaches the
                    // count from getPackCount and exactly 298 bytes have arrived. A count of 1, or
                    // a first packet under 230 bytes, requests the data again at once, and the
                    // return skips the forward to myBleValueListener. With a count of 2, packets
                    // of 230 and 68 bytes are delivered as flag 0.
                    activityPackNo ++;
                    for (int i=0;i<b.length;i++){
                        activityValue.add(b[i]);
                    }
                    if (activityPackSize == 1){
                        getActivityValueCmd();
                        return;
                    }else if (activityPackNo == 1 && b.length < 230){
                        getActivityValueCmd();
                        return;
                    }
                    else if (activityPackNo == activityPackSize && activityValue.size() == 298){
                        // The activity packet number is reset on delivery as well as in
                        // getActivityValueCmd.
                        activityPackNo = 0;
                        sleepOrAcBleValueListener.mySleepOrAcValue(activityValue,0);
                        mainViewProgressBar.setVisibility(View.GONE);
                        if (isShunxuBle){
                            // Next in the sequence is xueya.
                            getXueyaValueCmd();
                        }
                    }

                }else if (group == 0x06 && cmd == 0x01){
                    // Same rules as activity but with 292 bytes required; delivered as flag 2,
                    // after which the sequence requests activity data.
                    xinlvPackNo++;
                    for (int i=0;i<b.length;i++){
                        xinlvValue.add(b[i]);
                    }
                    if (xinlvPackSize == 1){
                        getXinlvValueCmd();
                        return;
                    }else if (xinlvPackNo == 1 && b.length < 230){
                        getXinlvValueCmd();
                        return;
                    }
                    else if (xinlvPackNo == xinlvPackSize && xinlvValue.size() == 292){
                        sleepOrAcBleValueListener.mySleepOrAcValue(xinlvValue,2);
                        if (isShunxuBle){
                            getActivityValueCmd();
                        }
                    }

                }else if (group == 0x09 && cmd == 0x01){
                    // Same rules with 292 bytes; delivered as flag 3, then the sequence requests
                    // xinlv. The loading view is hidden after every packet that does not return
                    // early.
                    xueyangPackNo++;
                    for (int i=0;i<b.length;i++){
                        xueyangValue.add(b[i]);
                    }
                    if (xueyangPackSize == 1){
                        getXueyangValueCmd();
                        return;
                    }else if (xueyangPackNo == 1 && b.length < 230){
                        getXueyangValueCmd();
                        return;
                    }else if (xueyangPackNo == xueyangPackSize && xueyangValue.size() == 292){
                        sleepOrAcBleValueListener.mySleepOrAcValue(xueyangValue,3);
                        if (isShunxuBle){
                            getXinlvValueCmd();
                        }
                    }
                    mainViewProgressBar.setVisibility(View.GONE);
                }else if (group == 0x0a && cmd == 0x01){
                    // Delivered as flag 4 once the packet count is reached, after which the
                    // sequence sets the device time.
                    xueyaPackNo++;
                    for (int i=0;i<b.length;i++){
                        xueyaValue.add(b[i]);
                    }
                    // xueya data gets no size check.
                    if (xueyaPackNo == xueyaPackSize){
                        sleepOrAcBleValueListener.mySleepOrAcValue(xueyaValue,4);
                        if (isShunxuBle){
                            setTimeTypeCmd();
                        }
                    }
                }else if (group == 0x04 && cmd == 0x02){
                    // The step target is read from bytes 1 to 4, so a non-empty reply needs at
                    // least five bytes; b[0] is skipped, and a zero or negative result keeps
                    // 10000.
                    if (b.length > 0){
                        byte[] targets = new byte[4];
                        for (int i=0;i<4;i++){
                            targets[i] = b[i+1];
                        }
                        bushuTaget = UniversalMethod.bytesToInt(targets);
                        if (bushuTaget <= 0){
                            bushuTaget = 10000;
                        }
                    }
                    // The sequence continues with sleep data whether or not the reply held a
                    // target.
                    if (isShunxuBle){
                        getSleepValueCmd();
                    }
                }else if (group == 0x12 && cmd == 0x01){
                    // A sport started on the device: its type is kept, GPS is requested when b[1]
                    // is 1, and a Timer starts sending location and distance at once and then
                    // every 3000 ms on the timer's own thread.
                    sportsModel = new SportsModel();
                    sportsModel.sportsType = b[0];
                    if (b[1] == 0x01){
                        //start gps positioning
                        sendGPSStatus();
                    }
                    timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            sendActivityDataToBle();
                        }
                    };
                    timer.schedule(timerTask,0,3000);
                }else if(group == 0x12 && cmd == 0x04){
                    //end of motion
                    getSportsData();
                    // Ending a sport asks for the report first; outside the connect sequence
                    // getSportsData always sends. The timer is then stopped and the distance
                    // reset.
                    cancleSportsTimer();

                }else if(group == 0x12 && cmd == 0x05){
                    //The motion data reporting, and the database operation
                    if(b.length > 0){
                        // A report reply ends the connect sequence whether or not it carried data.
                        sportsAddToDBManager(b);
                    }
                    isShunxuBle = false;
                }else if(group == 0x12 && cmd == 0x06){
                    //Sports status: start GPS if the device is running a GPS sport
                    if(b.length > 0){
                        // b[1] of 1 means the running sport uses GPS, so a new SportsModel
                        // collects coordinates and the device is told GPS is on; the sequence then
                        // goes on to xueyang.
                        if (b[1] == 0x01){
                            sportsModel = new SportsModel();
                            sportsModel.sportsType = b[0];
                            sendGPSStatus();
                        }
                    }
                    if (isShunxuBle){
                        getXueyangValueCmd();
                    }
                } else if (group == 0x04 && cmd == 0x14){
                    // A request to ring stops any earlier ringing before starting again, so
                    // repeated requests do not stack players or vibrations.
                    endSound();
                    playSound();
                } else if (group == 0x04 && cmd == 0x1e){
                    // The device can hang up the current call through endCall.
                    endCall();
                }
                // Other screens see each reply after the handling above.
                if (myBleValueListener != null){
                    myBleValueListener.bleValueData(group,cmd,b);
                }
            }

            // Acknowledgements: state, leng, group and cmd choose between sending the next sub
            // packet of a long notification, abandoning it, and continuing the connect sequence.
            @Override
            public void bleLckData(int state, int leng, int group, int cmd) {
                if (group == 0x12 && cmd == 0x02 && leng > 0){
                    // no action
                }else if (group == 0x11 && cmd == 0x02 && state == 1 && leng == 0){
                    // Only a long notification in progress advances here; the ack for a
                    // single-packet notification finds isLongLck false and is ignored.
                    if (isLongLck){
                        doAsyncCode(state,leng);
                    }

                }else if (group == 0x11 && cmd == 0x02 && leng > 0){
                    // A nonzero leng on a notification ack abandons the long send and clears the
                    // shared OTA buffers, which lets mMessageReceiver accept notifications again.
                    isLongLck = false;
                    MyBleCmdManager.getInstance().otaSubDataIndex = 0;
                    MyBleCmdManager.getInstance().otaDatas = null;
                    MyBleCmdManager.getInstance().otaSubDataArr = null;
                    notiCommandModel = null;

                }else if (group == 0x03 && cmd == 0x03 && state == 0x02 && leng == 0){
                    //time set, fetch the sports report and check the firmware
                    if (isShunxuBle){
                        // getSportsData may end the sequence, but the firmware check is requested
                        // either way.
                        getSportsData();
                        requestFirmWareData();
                    }

                }

                // Any nonzero leng, for any group, ends the connect sequence and hides the loading
                // view.
                if (leng > 0){
                    isShunxuBle = false;
                    mainViewProgressBar.setVisibility(View.GONE);
                }

                if (myBleValueListener != null){
                    myBleValueListener.bleLckData(state,leng,group,cmd);
                }
            }
        });
    }

    /**
     * Starts the connect sequence 200 ms after the call by asking for the mtu; the reply arrives
     * in bleValueData as group 0x04, cmd 0x21, matching this constructor's third and second
     * arguments, a pairing every request below follows.
     */
    public void getDeviceMtu(){
        // isShunxuBle drives the sequence run after each connect, in this order: mtu, device info,
        // targets, sleep, sports status, xueyang, xinlv, activity, xueya, set time, then the sports
        // report and firmware check. Each reply starts the next request only while this flag is
        // true.
        isShunxuBle = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommandModel getMtuCmd = new CommandModel("获取单包最大长度",0x21,0x04);
                //head data
                byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(getMtuCmd,new byte[]{});
                //full packet data
                byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);
                // Every request here is built the same way: a header for the command and payload,
                // then appendBleHeaderData with packet index 0 and false, as used for
                // single-packet sends.
                MyBleManager.getInstance().writeBleMsg(getMtuCmd,packData);
            }
        }, 200);
    }

    private void getDeviceInfo(){
        // The reply, group 0x02 cmd 0x03, fills deviceSn and nowOTAVersion and moves the sequence
        // on to the targets.
        CommandModel deviceInfoCmd = new CommandModel("获取设备的设备号、字库版本好、固件版本号",0x03,0x02);
        //head data
        byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(deviceInfoCmd,new byte[]{});
        //full packet data
        byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);
        MyBleManager.getInstance().writeBleMsg(deviceInfoCmd,packData);
    }

    private void setTimeTypeCmd(){
        byte[] timeBytes = new byte[6];
        SharedPreferences loginPref = getSharedPreferences("login",MODE_PRIVATE);
        // timeType defaults to 1, a 24-hour clock; 0 switches to a 12-hour hour of 0 to 11.
        int timeType = loginPref.getInt("timeType",1);
        for (int i=0;i<timeBytes.length;i++){
            timeBytes[i]=0;
        }
        // Take the window of the year (0,1,2,3,4,5 Unit=2000 Range=0~63)
        int year;
        // take the month window (0x0,0x1,0x2,0x3 range 0~15)
        int month;
        // take the window of the day(0x0,0x1,0x2 Range 0~31)
        int day;
        // take the window of the time (00 range 0~11 (12 o'clock), 01 range 0~23(24 o'clock))
        int hour;
        // take minute window (0x0,0x1,0x2 Range 0-59)
        int minute;
        // take seconds window (0x0,0x1,0x2,0x3 Range 0~59)
        int second;
        Date currentTime = new Date();
        Calendar calendar = Calendar .getInstance();
        calendar.setTime(currentTime);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH)+1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (timeType == 0){
            hour = calendar.get(Calendar.HOUR);
        }
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);

        // The year is stored as an offset from 2000 in six bits.
        year = year-2000;

        // Fields are packed into one int from the top: year in bits 31 to 26, month 25 to 22, day
        // 21 to 17, hour 16 to 12, minute 11 to 6, second 5 to 0. With year offset 1, month 2, day
        // 3, hour 4, minute 5 and second 6 the value is 0x04864146.
        int dataAll = 0;
        dataAll |= (0x3f & year)<<26;
        dataAll |= (0x0f & month)<<22;
        dataAll |= (0x1f & day)<<17;
        dataAll |= (0x1f & hour)<<12;
        dataAll |= (0x3f & minute)<<6;
        dataAll |= (0x3f & second)<<0;

        // The packed value goes out most significant byte first, 04 86 41 46 for the example
        // above; the sports report read in sportsAddToDBManager uses the same bit layout but least
        // significant byte first.
        timeBytes[0] = (byte) ((dataAll>>24)&0xff);
        timeBytes[1] = (byte) ((dataAll>>16)&0xff);
        timeBytes[2] = (byte) ((dataAll>>8)&0xff);
        timeBytes[3] = (byte) ((dataAll>>0)&0xff & 0xff);

        int timeZone = UniversalMethod.getCurrentTimeZone();
        // time zone byte: the highest bit is set when the zone is not positive
        byte timeZoneByte = (byte)Math.abs(timeZone);
        // The low 7 bits hold the size of the offset, and the flag is its sign: a positive zone
        // gets no flag, and zero becomes 0x80. Example: 8 gives 0x08, 0 gives 0x80, -5 gives
        // 0x85.
        timeZoneByte |= timeZone>0 ? 0:0x80;
        // Byte 4 carries the time zone and byte 5 the clock type.
        timeBytes[4] = timeZoneByte;
        timeBytes[5] = (byte)timeType;

        CommandModel setTimeCmd = new CommandModel("设置时间",0x03,0x03);
        // This command is framed with setCommandData3 rather than getValueHeaderDataWithcmd; its
        // acknowledgement, group 0x03 cmd 0x03 state 0x02, continues the sequence in bleLckData.
        byte[] packData = MyBleCmdManager.getInstance().setCommandData3(setTimeCmd,timeBytes);
        byte[] cmdData = MyBleCmdManager.getInstance().appendBleHeaderData(packData,0,false);
        MyBleManager.getInstance().writeBleMsg(setTimeCmd,cmdData);
    }

    private void getSleepValueCmd(){
        // Resetting before the write keeps packets and the packet count of an earlier reply out
        // of this one.
        sleepPackNo = 0;
        // With no count from getPackCount, a size of 1 makes the first packet complete the reply.
        sleepPackSize = 1;
        sleepValues.clear();
        CommandModel getSleepCmd = new CommandModel("获取当日睡眠数据",0x01,0x07);
        //head data
        byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(getSleepCmd,new byte[]{});
        //full packet data
        byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);
        MyBleManager.getInstance().writeBleMsg(getSleepCmd,packData);
    }

    private void getActivityValueCmd(){
        // The packet number and buffer are cleared but activityPackSize is kept, so the count from
        // the previous getPackCount applies until a new one arrives; the xinlv, xueyang and xueya
        // requests below do the same.
        activityPackNo = 0;
        activityValue.clear();
        CommandModel getActivityCmd = new CommandModel("获取当日运动数据",0x01,0x05);
        //head data
        byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(getActivityCmd,new byte[]{});
        //full packet data
        byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);
        MyBleManager.getInstance().writeBleMsg(getActivityCmd,packData);
    }

    private void getXinlvValueCmd(){
        xinlvPackNo = 0;
        xinlvValue.clear();
        CommandModel getXinlvCmd = new CommandModel("获取当日心率数据",0x01,0x06);
        //head data
        byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(getXinlvCmd,new byte[]{});
        //full packet data
        byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);
        MyBleManager.getInstance().writeBleMsg(getXinlvCmd,packData);
    }

    private void getXueyangValueCmd(){
        xueyangPackNo = 0;
        xueyangValue.clear();
        CommandModel getXueyangCmd = new CommandModel("获取当日血氧",0x01,0x09);
        //head data
        byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(getXueyangCmd,new byte[]{});
        //full packet data
        byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);
        MyBleManager.getInstance().writeBleMsg(getXueyangCmd,packData);
    }

    private void getXueyaValueCmd(){
        xueyaPackNo = 0;
        xueyaValue.clear();
        CommandModel getXueyaCmd = new CommandModel("获取当日血压",0x01,0x0a);
        //head data
        byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(getXueyaCmd,new byte[]{});
        //full packet data
        byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);
        MyBleManager.getInstance().writeBleMsg(getXueyaCmd,packData);
    }

    private void getTargetData(){
        // Answered as group 0x04 cmd 0x02, which updates bushuTaget and moves the sequence to
        // sleep data.
        CommandModel getTargetCmd = new CommandModel("获取目标",0x02,0x04);
        byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(getTargetCmd,new byte[]{});
        byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);
        MyBleManager.getInstance().writeBleMsg(getTargetCmd,packData);
    }

    private void getSportsStatus(){
        // Answered as group 0x12 cmd 0x06 with the sport type and a GPS flag.
        CommandModel sportsStatusCmd = new CommandModel("运动状态",0x06,0x12);
        byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(sportsStatusCmd,new byte[]{});
        byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);
        MyBleManager.getInstance().writeBleMsg(sportsStatusCmd,packData);
    }

    private void sendGPSStatus(){
        CommandModel sendGPSStatusCmd = new CommandModel("获取目标",0x02,0x12);
        // The single payload byte 0x01 tells the device GPS is on; its acknowledgement, group 0x12
        // cmd 0x02, is not acted upon.
        byte[] fildData = new byte[]{
                (byte)0x01
        };
        byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(sendGPSStatusCmd,fildData);
        byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);
        MyBleManager.getInstance().writeBleMsg(sendGPSStatusCmd,packData);
    }

    /**
     * Tell the device that the call has ended
     * */
    private void sendPhoneEndCall(){
        // Sent with an empty payload whenever the phone state receiver sees the phone idle.
        byte[] fildData = new byte[]{};
        CommandModel phoneEndCmd = new CommandModel("挂断来电",0x23,0x03);
        byte[] packData = MyBleCmdManager.getInstance().setCommandData3(phoneEndCmd,fildData);
        byte[] cmdData = MyBleCmdManager.getInstance().appendBleHeaderData(packData,0,false);
        MyBleManager.getInstance().writeBleMsg(phoneEndCmd,cmdData);
    }

    /**
     * Hangs up the current call. Android 9 and later use TelecomManager; older versions reach the
     * telephony binder by reflection through android.os.ServiceManager. Any exception, including a
     * missing permission, is only printed, so the call may simply stay up.
     */
    public void endCall() {
        //Build.VERSION_CODES .P is 9.0 and up
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
                boolean result = tm.endCall();
                Log.i("TAG", "endCall: " + result);
            }else {
                // ServiceManager is a hidden class, so it is looked up by name and getService is
                // invoked statically with a null receiver.
                Class clazz = Class.forName("android.os.ServiceManager");
                Method method = clazz.getMethod("getService",String.class);
                IBinder binder = (IBinder) method.invoke(null,new Object[]{TELEPHONY_SERVICE});
                ITelephony telephony = ITelephony.Stub.asInterface(binder);
                telephony.endCall();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Created by a sport start or a GPS sports status; it collects the coordinates sent every 3
     * seconds and hands them to the matching report in sportsAddToDBManager, which then drops it.
     */
    private SportsModel sportsModel;//open the motion recording in the app
    /**
     * timer and timerTask run sendActivityDataToBle during a device sport; cancleSportsTimer stops
     * and clears both.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Runs on the Timer thread every 3 seconds. Distance grows by the straight-line distance
     * between this point and the previous one, so the first call after a reset adds nothing.
     */
    private void sendActivityDataToBle(){
        DPoint p = new DPoint();
        p.setLatitude(lat);
        p.setLongitude(lng);
        if(beforePoint != null){
            float dis = CoordinateConverter.calculateLineDistance(beforePoint,p);
            distance += dis;
        }
        beforePoint = p;
        // Coordinates are sent as hundredths truncated toward zero: 12.349 becomes 1234 and -1.5
        // becomes -150.
        int lat_times = (int)(lat*100);
        int lng_times = (int) (lng*100);
        if (sportsModel != null){
            sportsModel.lngArr.add(lng_times);
            sportsModel.latArr.add(lat_times);
        }
        int dis_times = (int) distance;
        CommandModel commandModel = new CommandModel("运动数据传输", 0x3, 0x12);
        // Longitude, latitude and whole metres follow as three little-endian ints: 1234 is sent as
        // D2 04 00 00 and -150 as 6A FF FF FF.
        byte[] fileData = new byte[]{
                (byte) (lng_times >> 0 & 0xff),(byte) (lng_times >> 8 & 0xff),(byte) (lng_times >> 16 & 0xff),(byte) (lng_times >> 24 & 0xff),
                (byte) (lat_times >> 0 & 0xff),(byte) (lat_times >> 8 & 0xff),(byte) (lat_times >> 16 & 0xff),(byte) (lat_times >> 24 & 0xff),
                (byte) (dis_times >> 0 & 0xff),(byte) (dis_times >> 8 & 0xff),(byte) (dis_times >> 16 & 0xff),(byte) (dis_times >> 24 & 0xff)
        };
        byte[] headerData =  MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(commandModel,fileData);
        byte[] writeData =  MyBleCmdManager.getInstance().appendBleHeaderData(headerData,0,false);
        MyBleManager.getInstance().writeBleMsg(commandModel, writeData);
    }

    /**
     * One buffer per data type; each gathers a multi-packet reply, is cleared by its own request
     * method and is passed by reference to sleepOrAcBleValueListener.
     */
    private ArrayList<Byte> sleepValues = new ArrayList<>();
    private ArrayList<Byte> activityValue = new ArrayList<>();
    private ArrayList<Byte> xinlvValue = new ArrayList<>();
    private ArrayList<Byte> xueyangValue = new ArrayList<>();
    private ArrayList<Byte> xueyaValue = new ArrayList<>();


    /**
     * Each PackSize is the count from getPackCount and each PackNo the packets seen so far; a
     * reply is delivered when they are equal.
     */
    private int sleepPackSize = 1;
    private int sleepPackNo = 0;
    private int activityPackSize = 1;
    private int activityPackNo = 0;
    private int xinlvPackSize = 1;
    private int xinlvPackNo = 0;
    private int xueyangPackSize = 1;
    private int xueyangPackNo = 0;
    private int xueyaPackSize = 1;
    private int xueyaPackNo = 0;

    /**
     * Request the sports report from the device
     * */
    private void getSportsData(){
        // Inside the connect sequence the report is fetched only on the very first run, tracked by
        // the 'first' preference which defaults to true; on any later run the sequence ends here.
        // Outside it, as when a sport ends, the request is always sent.
        if( isShunxuBle ){
            SharedPreferences preferences = getSharedPreferences("first",MODE_PRIVATE);
            boolean first = preferences.getBoolean("first",true);
            if (!first){
                isShunxuBle = false;
                return;
            }
            preferences.edit().putBoolean("first",false).apply();
        }
        CommandModel getSportsCmd = new CommandModel("获取运动报告",0x05,0x12);
        //head data
        byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(getSportsCmd,new byte[]{});
        //full packet data
        byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);

        // The reply, group 0x12 cmd 0x05, is stored by sportsAddToDBManager.
        MyBleManager.getInstance().writeBleMsg(getSportsCmd,packData);
    }

    private void sportsAddToDBManager(byte[] b){
        // At least eight bytes are needed: four for the start time, two for the duration, one type
        // byte and one item count.
        if (b.length < 8){
            return;
        }
        // The start time is read least significant byte first, then unpacked with the same bit
        // layout that setTimeTypeCmd writes; month and day are zero-padded, so month 3 prints as
        // '03'.
        int dataAll = 0;
        dataAll |= (b[0] & 0xff);
        dataAll |= ((b[1] & 0xff)<<8);
        dataAll |= ((b[2] & 0xff)<<16);
        dataAll |= ((b[3] & 0xff)<<24);
        SportsModel sportsData = new SportsModel();
        sportsData.dayTime = (2000 + (dataAll>>26&0x3f)) + "-" + String.format("%02d",dataAll>>22&0xf) + "-" + String.format("%02d",dataAll>>17&0x1f);
        // Hour, minute and second are zero-padded, so hour 9 prints as "09:05:07".
        // The duplicate check below matches on this exact string.
        sportsData.beginTime = sportsData.dayTime + " " + String.format("%02d",(dataAll>>12)&0x1f) + ":" + String.format("%02d",dataAll>>6&0x3f) + ":" + String.format("%02d",dataAll>>0&0x3f);
        // Duration is an unsigned 16-bit little-endian value: bytes 0x10 0x0E give 3600.
        sportsData.duration = (b[4] & 0xff) | ((b[5]&0xff)<<8);
        sportsData.sportsType = b[6];
        // Type 0 means no sport, and nothing is stored.
        if (sportsData.sportsType == 0){
            return;
        }
        MyDBManager myDBManager = MyDBManager.getInstance(getApplicationContext());
        // A record with the same beginTime already in the database is skipped, so a report fetched
        // twice is stored once.
        ArrayList<SportsModel> models = myDBManager.querySportsData(sportsData.beginTime,0,0);
        if (models.size() > 0){
            return;
        }
        // The app-side coordinate lists are attached only when the sport type matches, and the
        // model is then dropped so it cannot be attached to a second record.
        if (sportsModel != null && sportsData.sportsType == sportsModel.sportsType ){
            sportsData.lngArr = sportsModel.lngArr;
            sportsData.latArr = sportsModel.latArr;
            sportsModel = null;
        }
        // b[7] is a signed byte, so a count above 127 reads as negative and no items are parsed.
        int itemCount =b[7];

        // Items are five bytes from offset 8: a tag, then a little-endian int. The loop stops
        // after itemCount items or when an item would run past the array; with 18 bytes only two
        // items fit.
        for(int i=0; i<itemCount*5 && i+12 < b.length; i+=5){
            int tag = b[i+8];
            int value = (b[i+9] & 0xff) | ((b[i+10]&0xff)<<8)  | ((b[i+11]&0xff)<<16)  | ((b[i+12]&0xff)<<24);
            // Tags 0, 1 and 2 are summed into step, kll and distance; tag 3 sets peisu, so the
            // last one wins; other tags are ignored.
            if (tag==0){
                sportsData.step+=value;
            }else if (tag == 1){
                sportsData.kll+=value;
            }else if(tag == 2){
                sportsData.distance+=value;
            }else if(tag == 3){
                sportsData.peisu = value;
            }
        }
        myDBManager.addSportsData(sportsData);
        // The home screen is told a record was added through flag 5; for sport types 1 and 2 a
        // 'refreshSports_dis' broadcast also goes out through the application context rather than
        // LocalBroadcastManager.
        refreshHomeSportsItem();
        if (sportsData.sportsType == 1 || sportsData.sportsType == 2 ){
            Intent intent = new Intent("refreshSports_dis");
            getApplicationContext().sendBroadcast(intent);
        }
    }

    public void refreshHomeSportsItem(){
        // Passes a new empty list with flag 5, so the listener gets a refresh signal rather than
        // data.
        sleepOrAcBleValueListener.mySleepOrAcValue(new ArrayList<Byte>(),5);
    }

    /**
     * Hands a preset recipient and body to whichever app handles smsto: through ACTION_SENDTO.
     */
    public void sendMsg(){
        Uri uri = Uri.parse("smsto:10000000000");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", "给我唱首歌");
        startActivity(intent);
    }

    /**
     * Request weather data for the current location.
     * */
    public void requestWether(){
        // Passes the current lng and lat to the weather listener, which must be set before this is
        // called.
        latAndLonListener.startRequestWeather(lng,lat);
    }

    /**
     * Previous GPS point of the running sport; null until the first timer tick and again after
     * cancleSportsTimer.
     */
    private DPoint beforePoint;
    //Total distance of movement (m)
    private float distance = 0;

    /**
     *Cell phone notification bar data
     * */
    private void sendMobileBleData(String mobileString,String mobileName){
        // A null number or name is sent as an empty field.
        if (mobileString == null){
            mobileString = "";
        }
        if (mobileName == null){
            mobileName = "";
        }
        //Convert mobile phone number and mobile phone name to utf8 code
        byte[] mobileNumberByte = new byte[0];
        byte[] mobileNameByte = new byte[0];
        try {
            mobileNumberByte = mobileString.getBytes("UTF-8");
            mobileNameByte = mobileName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Layout: one length byte, the UTF-8 number, one length byte, the UTF-8 name, and one
        // extra zero byte at the end, so '123' and 'Al' give 03 31 32 33 02 41 6C 00.
        byte[] mobileByte = new byte[1+1+mobileNumberByte.length+1+mobileNameByte.length];
        mobileByte[0] = (byte) mobileNumberByte.length;
        for (int i=0;i<mobileNumberByte.length;i++){
            mobileByte[i+1] = mobileNumberByte[i];
        }
        mobileByte[mobileNumberByte.length+1] = (byte) mobileNameByte.length;
        for (int i=0;i<mobileNameByte.length;i++){
            mobileByte[mobileNumberByte.length+1+1+i] = mobileNameByte[i];
        }
        CommandModel mobileBleData = new CommandModel("推送电话",0x01,0x11);
        //head data
        byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(mobileBleData,mobileByte);
        //full packet data
        byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);
        // Sent in one packet with writeBleMsg2, the same write path the notifications use.
        MyBleManager.getInstance().writeBleMsg2(mobileBleData,packData);
    }
    //Whether a multi-packet message is being sent
    private boolean isLongLck;
    /**
     * The data related to the non telephone information in the notification bar switch will be transmitted to the device
     * @param type notification source type
     * @param msgTitle name
     * @param msg msg
     * */
    private void sendMsgBleData(int type,String msgTitle,String msg){

        // A null title or text is sent as an empty field.
        if (msgTitle == null){
            msgTitle = "";
        }

        if (msg == null){
            msg = "";
        }

        //Converts the name and message to the utf8 code
        byte[] msgTitleByte = new byte[0];
        byte[] msgByte = new byte[0];
        try {
            msgTitleByte = msgTitle.getBytes("UTF-8");
            msgByte = msg.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*****************long package**********************/
        //Specific instruction content
         byte[] fullData = new byte[1+2+msgTitleByte.length+2+msgByte.length];
        // Payload layout: the type byte, a two-byte big-endian title length, the UTF-8 title, a
        // two-byte big-endian text length and the UTF-8 text. Type 1 with 'Hi' and 'Yo' gives 01
        // 00 02 48 69 00 02 59 6F.
        fullData[0] = (byte) type;

        fullData[1]=(byte)(msgTitleByte.length>>8);
        fullData[2]=(byte) (msgTitleByte.length>>0);
        for (int i=0;i<msgTitleByte.length;i++){
            fullData[i+3] = msgTitleByte[i];
        }

        fullData[msgTitleByte.length+3]=(byte) (msgByte.length>>8);
        fullData[msgTitleByte.length+4]=(byte) (msgByte.length>>0);
        for (int i=0;i<msgByte.length;i++){
            fullData[i+msgTitleByte.length+5] = msgByte[i];
        }

        // Kept in a field because doAsyncCode sends the later sub packets under the same command.
        notiCommandModel = new CommandModel("推送消息",0x02,0x11);
        //number of bytes needed for the length field
        int messagelenght = 0;
        //total length
        if (fullData.length > 127){
            // For payloads over 127 bytes this counts the bytes the length needs: 200 gives 1 and
            // 300 gives 2, while up to 127 it stays 0. With an mtu of 244, 200 bytes face a limit
            // of 239 and go in one packet, while 300 bytes face 238 and take the long path.
            int remainLength = fullData.length;
            while ( remainLength > 0){
                remainLength = remainLength >> 8;
                messagelenght++;
            }
        }

        // the payload must fit into the mtu minus the header and the length field
        if(fullData.length > MyBleCmdManager.getInstance().mtu - 4 - messagelenght){
            // data is too long, use long packet to sending
            notiCommandModel.name = "多包控制";
            notiCommandModel.command = 0x02;

            // The payload is stored in MyBleCmdManager's OTA fields and split into sub packets
            // there; while otaDatas is set, mMessageReceiver drops new notifications.
            MyBleCmdManager.getInstance().setOtadata(fullData,false);
            MyBleCmdManager.getInstance().getOtaSubDataArr();

            // A multi-packet control message goes out first; 300 ms later the first data packet
            // follows, with isLongLck set just before it so that packet's acknowledgement calls
            // doAsyncCode for the next one.
            MyBleManager.getInstance().writeBleMsg2(notiCommandModel,MyBleCmdManager.getInstance().duobaoController());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isLongLck = true;
                    notiCommandModel.name = "推送消息";
                    byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(notiCommandModel,MyBleCmdManager.getInstance().otaDatas);
                    byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,MyBleCmdManager.getInstance().otaSubDataIndex+1,false);
                    MyBleManager.getInstance().writeBleMsg2(notiCommandModel,packData);
                }
            }, 300);

        }else {
            // A payload that fits is sent as one packet, and isLongLck is cleared so its
            // acknowledgement does not advance a sub-packet sequence.
            isLongLck = false;
            byte[] headData = MyBleCmdManager.getInstance().getValueHeaderDataWithcmd(notiCommandModel,fullData);
            byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(headData,0,false);
            MyBleManager.getInstance().writeBleMsg2(notiCommandModel,packData);
        }

    }

    /**
     * Send the next sub packet of a multi-packet message
     */
    private void doAsyncCode(int state,int leng){
        // Advances to the next sub packet on each acknowledgement, numbering packets one above the
        // index. With three sub packets, the first ack sends index 1 as packet 2, the second sends
        // index 2 as packet 3, and the third reaches the size, clears the OTA fields and
        // notiCommandModel, and stops.
        MyBleCmdManager.getInstance().otaSubDataIndex++;
        if ( MyBleCmdManager.getInstance().otaSubDataIndex == MyBleCmdManager.getInstance().otaSubDataArr.size() ){
            isLongLck = false;
            //end processing
            MyBleCmdManager.getInstance().otaSubDataIndex = 0;
            MyBleCmdManager.getInstance().otaDatas = null;
            MyBleCmdManager.getInstance().otaSubDataArr = null;
            notiCommandModel = null;
            return;
        }
        byte[] arr = MyBleCmdManager.getInstance().getOtaSubDataArr().get(MyBleCmdManager.getInstance().otaSubDataIndex);
        byte[] packData = MyBleCmdManager.getInstance().appendBleHeaderData(
                arr,MyBleCmdManager.getInstance().otaSubDataIndex+1,false
        );
        MyBleManager.getInstance().writeBleMsg2(notiCommandModel,packData);
    }

    private MediaPlayer mMediaPlayer;
    private Vibrator vibrator;
    /**
     * The device asked the phone to ring
     * */
    private void playSound(){
        Uri ringtone = getSystemDefultRingtoneUri();
        // With no default ringtone, or one that cannot be played, the phone only vibrates.
        mMediaPlayer = ringtone == null ? null : MediaPlayer.create(this,ringtone);
        // The ringtone loops until endSound stops it, which happens at the latest when the stop
        // posted below runs 5 seconds later.
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(true);
            try {
                mMediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaPlayer.start();
        }
        if (vibrator == null){
            vibrator = ( Vibrator )getSystemService(VIBRATOR_SERVICE);
        }
        long[] pattern = {1000,1400};
        //wait 1000 ms, vibrate 1400 ms; repeat index 0 repeats the pattern until cancelled
        vibrator.vibrate(pattern,0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                endSound();
            }
        }, 5000);

    }
    /**
     * stop playing your ringtone and then stop shaking your phone
     * */
    private void endSound(){
        // Vibration is always cancelled; the player is stopped and released only while it is still
        // playing.
        if (vibrator != null){
            vibrator.cancel();
        }
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
    private Uri getSystemDefultRingtoneUri() {
        // Returns null when no default ringtone is set.
        return RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * screen touch event
     * */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // On every touch-down with an EditText focused, a touch outside its bounds hides the
        // keyboard and clears focus; the event is still passed on, so the touched view reacts as
        // usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isHideInput(v, ev)) {
                HideSoftInput(v.getWindowToken());
                v.clearFocus();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // Whether the touch is outside the focused input box
    private boolean isHideInput(View v, MotionEvent ev) {
        // Bounds come from the window position and size; the comparison is strict, so with left
        // 100 and width 200, an x of 100 or 300 counts as outside.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //Get the input box location
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (ev.getX() > left && ev.getX() < right && ev.getY() > top
                    && ev.getY() < bottom) {
                // Touch inside the input box keeps the keyboard
                return false;
            } else {
                // Touch outside the input box hides the keyboard
                return true;
            }
        }
        // Not an EditText: nothing to hide
        return false;
    }

    // hide soft keybaord
    private void HideSoftInput(IBinder token) {
        // Nothing happens without a window token.
        if (token != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // When the back key goes down with one entry on the back stack, the default back
                // handling that follows will empty it, so the tab bar is shown and home data
                // refreshed in advance.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if(getSupportFragmentManager().getBackStackEntryCount() == 1){
                        showTabBar(true);
                        if (tabSelIndex == 0){
                            refreshHomeData();
                        }
                    }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A scan still running is cancelled through the library's BleManager whenever the activity
        // leaves the foreground.
        if (MyBleManager.getInstance().getScanState()){
            BleManager.getInstance().cancelScan();
        }
    }

    private void cancleSportsTimer(){
        // beforePoint and distance are reset on every call, timer or not; the timer objects are
        // cancelled and cleared only when one exists.
        beforePoint = null;
        this.distance = 0;
        if (timerTask != null){
            timerTask.cancel();
            timer.cancel();
            timerTask = null;
            timer = null;
        }
    }

    /**
     * Shows the agreement dialog; the custom layout is set on the dialog's window after show(),
     * replacing the default alert content, and setCancelable(false) keeps back or an outside tap
     * from closing it.
     */
    private void startDialog() {

        alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.show();
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();

        if (window != null) {

            //set the dialog style
            window.setContentView(R.layout.dialog);

            //set the dialog location
            window.setGravity(Gravity.CENTER);

            //Obtain the controls in the dialog box style
            TextView tv_content = window.findViewById(R.id.tv_content);
            TextView tv_cancel = window.findViewById(R.id.tv_cancel);
            TextView tv_agree = window.findViewById(R.id.tv_agree);

            String contentStr = getResources().getString(R.string.protol_content);

            SpannableStringBuilder spannable = new SpannableStringBuilder();
            spannable.append(contentStr);
            int startIndex = 0;
            int endIndex = 0;
            String language = LanguageUtil.getCurrentLanguage();
            // For 'zh' and 'tw' links are marked with '《', otherwise with '<<'; the first marker
            // starts the privacy link and the last starts the agreement link, each covering six
            // characters, so markers at 10 and 40 give spans 10 to 16 and 40 to 46. The string
            // must contain the marker, or setSpan gets a negative start.
            if (language.equals("zh") || language.equals("tw")){
                startIndex = contentStr.indexOf("《");
                endIndex = contentStr.lastIndexOf("《");
            }else {
                startIndex = contentStr.indexOf("<<");
                endIndex = contentStr.lastIndexOf("<<");
            }

            ClickableSpan privacySpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // Both links close the dialog, hide the tab bar and push a WebViewFragment on
                    // the back stack over the hidden home fragment, with type 4 here and 5 for the
                    // agreement link and isHomeXieyi set; showDil can bring the dialog back
                    // afterwards.
                    alertDialog.cancel();
                    showTabBar(false);
                    WebViewFragment fragment = new WebViewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragmentType", 4);
                    bundle.putBoolean("isHomeXieyi",true);
                    fragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().addToBackStack(null)
                            .add(R.id.main_container, fragment).hide(homeFragment).commitAllowingStateLoss();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    //Remove the underline from the hyperlink
                    ds.setColor(getResources().getColor(R.color.teal_700));
                    ds.setUnderlineText(false);
                }
            };
            ClickableSpan agreementSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    alertDialog.cancel();
                    showTabBar(false);
                    WebViewFragment fragment = new WebViewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragmentType", 5);
                    bundle.putBoolean("isHomeXieyi",true);
                    fragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().addToBackStack(null)
                            .add(R.id.main_container, fragment).hide(homeFragment).commitAllowingStateLoss();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    //Remove the underline from the hyperlink
                    ds.setColor(getResources().getColor(R.color.teal_700));
                    ds.setUnderlineText(false);
                }
            };

            spannable.setSpan(privacySpan, startIndex, startIndex + 6, 0);
            spannable.setSpan(agreementSpan, endIndex, endIndex + 6, 0);
            // LinkMovementMethod is required for ClickableSpan taps to reach onClick.
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            tv_content.setText(spannable, TextView.BufferType.SPANNABLE);

            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining stores false and finishes, so the next launch asks again.
                    SharedPreferences pref = getSharedPreferences("xieyiAgree",MODE_PRIVATE);
                    pref.edit().putBoolean("xieyiAgree",false).apply();
                    //exit
                    alertDialog.cancel();
                    finish();
                }
            });

            tv_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Save the agreement and request permissions
                    SharedPreferences pref = getSharedPreferences("xieyiAgree",MODE_PRIVATE);
                    // Agreeing is saved before permissions are requested, so later launches skip
                    // the dialog and go straight to checkPermissions.
                    pref.edit().putBoolean("xieyiAgree",true).apply();
                    checkPermissions();
                    alertDialog.cancel();
                }
            });

        }

    }

    /**
     * firmware update request
     * */
    private void requestFirmWareData(){
        String url = getResources().getString(R.string.basic_url) + "api/device/getLatestFirmware";
        RequestBody requestBody = new FormBody.Builder()
                .add("deviceSn",deviceSn == null ? "1.0.0.1":deviceSn)
                .build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpManager.getInstance().postOkHttpRequest(getApplicationContext(), url, requestBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is parsed on the callback thread into otaBean and compared on
                        // the UI thread. nowOTAVersion must hold a 'major.minor' value, which the
                        // connect sequence sets from the device info reply before this request.
                        final String reponseText = response.body().string();
                        parseJSONWithGSON(reponseText,1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(otaBean == null || otaBean.result == null){
                                    return;
                                }
                                String[] otaVersions = otaBean.result.versionNumber.split("\\.");
                                String[] nowOtaVersions = nowOTAVersion.split("\\.");

                                int otamajorVersion = Integer.parseInt(otaVersions[0]);
                                int otaDeputyVersion = Integer.parseInt(otaVersions[1]);
                                int majorVersion = Integer.parseInt(nowOtaVersions[0]);
                                int deputyVersion = Integer.parseInt(nowOtaVersions[1]);

                                // An update is offered when the server's major version is higher,
                                // or the majors are equal and its minor is higher: '2.3' against
                                // '2.1' offers one, '1.9' against '2.0' does not.
                                if( otamajorVersion > majorVersion){
                                    AlertView alert = new AlertView(getString(R.string.firmware_update), getString(R.string.update_firmware), null,
                                            new String[]{getString(R.string.cancel)}, new String[]{getString(R.string.update)},MainActivity.this, AlertView.Style.Alert,  new OnItemClickListener() {
                                            public void onItemClick(Object o,int position){
                                                // Position 1 is treated as the update button. The
                                                // update fragment is pushed on the back stack, and
                                                // its listener is set right after commit, before the
                                                // asynchronous transaction runs.
                                                if(position==1){
                                                    showTabBar(false);
                                                    FirmwareUpdateFragment firmwareUpdateFragment = new FirmwareUpdateFragment();
                                                    getSupportFragmentManager().beginTransaction().addToBackStack(null)
                                                            .add(R.id.main_container, firmwareUpdateFragment)
                                                            .commitAllowingStateLoss();
                                                    firmwareUpdateFragment.setOtaLitener(new FirmwareUpdateFragment.OtaLitener() {
                                                        @Override
                                                        public void firmwareUpdateSuc() {
                                                            // After a successful update the device is
                                                            // disconnected and forgotten, and 5 seconds later a
                                                            // rescan reconnects to the saved address.
                                                            Toast.makeText(getApplicationContext(), getString(R.string.update_success),Toast.LENGTH_LONG).show();
                                                            showTabBar(true);
                                                            MyBleManager.getInstance().disConnect();
                                                            MyBleManager.getInstance().connectDevice = null;
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    MyBleManager.getInstance().setOnReScanListener(new MyBleManager.OnReScanListener() {
                                                                        @Override
                                                                        public void scanSuc() {
                                                                            connetBleDeviceForMac();
                                                                        }
                                                                    });
                                                                    MyBleManager.getInstance().reScanBle();
                                                                }
                                                            }, 5000);
                                                        }
                                                    });
                                                }
                                            }
                                    });
                                    alert.show();
                                }else if (otamajorVersion == majorVersion && otaDeputyVersion > deputyVersion){
                                    AlertView alert = new AlertView(getString(R.string.firmware_update), getString(R.string.update_firmware), null,
                                            new String[]{getString(R.string.cancel)}, new String[]{getString(R.string.update)},MainActivity.this, AlertView.Style.Alert,  new OnItemClickListener() {
                                        public void onItemClick(Object o,int position){
                                            if(position==1){
                                                showTabBar(false);
                                                FirmwareUpdateFragment firmwareUpdateFragment = new FirmwareUpdateFragment();
                                                getSupportFragmentManager().beginTransaction().addToBackStack(null)
                                                        .add(R.id.main_container, firmwareUpdateFragment)
                                                        .commitAllowingStateLoss();
                                                firmwareUpdateFragment.setOtaLitener(new FirmwareUpdateFragment.OtaLitener() {
                                                    @Override
                                                    public void firmwareUpdateSuc() {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.update_success),Toast.LENGTH_LONG).show();
                                                        showTabBar(true);
                                                        MyBleManager.getInstance().disConnect();
                                                        MyBleManager.getInstance().connectDevice = null;
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                MyBleManager.getInstance().setOnReScanListener(new MyBleManager.OnReScanListener() {
                                                                    @Override
                                                                    public void scanSuc() {
                                                                        connetBleDeviceForMac();
                                                                    }
                                                                });
                                                                MyBleManager.getInstance().reScanBle();
                                                            }
                                                        }, 5000);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    alert.show();
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    public void showDil(){
        // Needs startDialog to have created alertDialog.
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate set up: both receivers, the device connection, any sport timer,
        // every pending handler message, which ends the reconnect loop, and the wake lock.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unregisterReceiver(mReceiver);
        if (MyBleManager.getInstance().connectDevice != null){
            MyBleManager.getInstance().disConnect();
        }
        if (timer != null){
            cancleSportsTimer();
        }
        if (mainHandler != null){
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    /**
     * Reads the ro.serialnocustom system property through the hidden SystemProperties class by
     * reflection; any failure returns null.
     */
    private static String getSerialNumber(){
        String serial = null;
        try{
            Class cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class);
            serial = (String) method.invoke(cls,"ro.serialnocustom");
        }catch (Exception e){
            e.printStackTrace();
        }
        return serial ;
    }

    /**
     * Returns the first non-loopback address without ':' in it, that is an IPv4 address, walking
     * the interfaces in order; misses are reset to null so the outer loop tries the next
     * interface. Null when none is found or the interfaces cannot be listed.
     */
    private static InetAddress getLocalInetAddress(){
        InetAddress ip = null;
        try {
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
            while (en_netInterface.hasMoreElements()) {
                NetworkInterface ni = en_netInterface.nextElement();
                Enumeration<InetAddress> en_ip = ni.getInetAddresses();
                while (en_ip.hasMoreElements()) {
                    ip = en_ip.nextElement();
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1)
                        break;
                    else
                        ip = null;
                }

                if (ip != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    private static String getLocalMacAddressFromIp() {
        String macAddress = null;
        try {
            InetAddress ip = getLocalInetAddress();
            // Looks up the interface that owns that address; a null address or a missing hardware
            // address throws, which the catch turns into a null result and so into the fallback in
            // youkeLoginRequest.
            byte[] mac = NetworkInterface.getByInetAddress(ip).getHardwareAddress();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mac.length; i++) {
                if (i != 0) {
                    buffer.append(':');
                }
                String hex = Integer.toHexString(mac[i] & 0xFF);
                // 0 + hex is string concatenation, so a one-digit hex value is zero-padded: bytes
                // 0x0a and 0x1b give '0A:1B'.
                buffer.append(hex.length() == 1 ? 0 + hex : hex);
            }
            macAddress = buffer.toString().toUpperCase();
        } catch (Exception e) {

        }
        return macAddress;
    }

    /**
     * type 0 parses a guest-login reply and type 1 a firmware reply; the text is checked with
     * isGoodJson first.
     */
    private void parseJSONWithGSON(String jsonData, int type) {
        if (UniversalMethod.isGoodJson(jsonData)) {
            Gson gson = new Gson();
            if (type == 0){
                // Gson reads JSON numbers in an untyped Map as Double, so status is cast to double
                // before int: 1 becomes 1.0 and then 1. Any status other than 1 leaves everything
                // unchanged.
                double statusDouble = (double)((Map)gson.fromJson(jsonData,new TypeToken<Map>(){}.getType())).get("status");
                int status = (int)statusDouble;
                if (status == 1) {
                    userData = gson.fromJson(jsonData,new TypeToken<LoginJsonBean>(){}.getType());
                    SharedPreferences loginPref = getSharedPreferences("login",MODE_PRIVATE);
                    // The token, nickname and user id are saved with loginStatu true, so the next
                    // launch skips the guest login.
                    loginPref.edit().putBoolean("loginStatu",true).putString("token",userData.result.token)
                            .putString("nickName",userData.result.nickname).putString("userID",userData.result.user_id).apply();
                    loginSucListener.loginSuc();
                }
            }else {
                // The firmware reply replaces otaBean.
                otaBean = gson.fromJson(jsonData,new TypeToken<OTABean>(){}.getType());
            }
        }else if (type != 0) {
            // A firmware reply that is not valid JSON starts a new guest login; a login reply
            // that is not valid JSON ends the login.
            youkeLoginRequest();
        }
    }
}
