/*
 * Shows the sports home screen: a tab strip chooses walking or outdoor running, a header shows
 * today's total distance for that choice, and a map follows the user's position. When the activity
 * is created, the location client, map style, tab adapter and a broadcast receiver are set up. Any
 * later tab click or "refreshSports_dis" broadcast reads today's records from the database again
 * and redraws the distance. Location fixes are copied onto the activity and start a single weather
 * request. The start button opens the in-sport screen for the selected type, and the top-right
 * button writes the BLE log to a file and shares it.
 */
package com.zentetor.honglinapp.sports;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.MyLocationStyle;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.sports.sportsModel.SportsModel;
import com.zentetor.honglinapp.util.FileUtils;
import com.zentetor.honglinapp.util.MyDBManager;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SportsFragment extends BaseFragment implements View.OnClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private ImageView headBgImg;
    private RecyclerView recyclerView;
    /**
     * Selected tab, 0 for walking and 1 for running; adding 1 gives the sport type code used for
     * the database query and for InSportFragment.
     */
    private int headBtSelIndex = 0;
    private TextView headTitle;
    private TextView distanceValue;

    private MapView mapView;
    private AMap aMap;
    /**
     * Set on the first accepted fix with a positive longitude, so the activity's weather request
     * runs once per fragment instance.
     */
    private boolean weatherRequested;

    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;

    private String mParam1;
    private String mParam2;

    public SportsFragment() {
        // Required empty public constructor
    }


    /**
     * Stores both strings in the argument Bundle so they survive re-creation; onCreate reads them
     * back.
     */
    public static SportsFragment newInstance(String param1, String param2) {
        SportsFragment fragment = new SportsFragment();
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
        View inflaterView = inflater.inflate(R.layout.fragment_sports, container, false);
        recyclerView = inflaterView.findViewById(R.id.head_bt_list);
        headBgImg = inflaterView.findViewById(R.id.headBgImg);
        headTitle = inflaterView.findViewById(R.id.head_title);
        distanceValue = inflaterView.findViewById(R.id.distance_value);
        inflaterView.findViewById(R.id.top_right_bt).setOnClickListener(this);
        inflaterView.findViewById(R.id.sports_go).setOnClickListener(this);

        // Marks the map SDK's privacy notice as shown and agreed, before the MapView below is
        // created.
        MapsInitializer.updatePrivacyShow(getContext(),true,true);
        MapsInitializer.updatePrivacyAgree(getContext(),true);

        //地图控件
        mapView = inflaterView.findViewById(R.id.map);
        // 在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mapView.onCreate(savedInstanceState);
        // 初始化地图控制器对象
        aMap = mapView.getMap();

        return inflaterView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        aMap.getUiSettings().setZoomControlsEnabled(false);
        // A minimum zoom of 18 keeps the map at street level around the user's location.
        aMap.setMinZoomLevel(18);
        //初始化定位
        try{
            mLocationClient = new AMapLocationClient(getContext());
        }catch (Exception e){
            e.printStackTrace();
        }
        //设置定位回调监听
        mLocationClient.setLocationListener(mapLocationListener);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Requests continuous high-accuracy fixes every 1000 ms, delivered to mapLocationListener.
        mLocationOption.setInterval(1000);
        mLocationOption.setOnceLocation(false);

        mLocationClient.setLocationOption(mLocationOption);
        // 启动定位
        mLocationClient.stopLocation();
        mLocationClient.startLocation();

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        //定位蓝点显示模式
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW);
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
        myLocationStyle.strokeWidth(0);
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.now_loc));
        myLocationStyle.interval(1000); //设置连续定位模式下的定位间隔，单位为毫秒。
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点

        //添加运动按钮循环列表
        ArrayList<String>titleArr = new ArrayList<>();
        titleArr.add(getString(R.string.walk));
        titleArr.add(getString(R.string.Outdoor_Running));

        GridLayoutManager manager = new GridLayoutManager(getContext(), 1);
        manager.setOrientation(GridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        final SportsHeadAdapter adapter = new SportsHeadAdapter(getContext(), titleArr);
        adapter.setOnItemClickLitener(new SportsHeadAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Redraws every tab so the highlight moves; the adapter has already stored the new
                // selected index before calling this listener.
                adapter.notifyDataSetChanged();
                headBtSelIndex = position;
                if (headBtSelIndex == 0){
                    headBgImg.setBackgroundResource(R.mipmap.sports_bg);
                    headTitle.setText(getString(R.string.Walking_distance));
                }else if (headBtSelIndex == 1){
                    headBgImg.setBackgroundResource(R.mipmap.sports_bg2);
                    headTitle.setText(getString(R.string.Outdoor_running_mileage));
                }
                // The header distance is read again for the newly selected sport type.
                refreshDistanceTextValue();
            }
        });
        recyclerView.setAdapter(adapter);

        refreshDistanceTextValue();

        // Registered here and unregistered in onDestroy; each broadcast with this action reloads
        // the distance.
        getActivity().registerReceiver(distanceReceiver, new IntentFilter("refreshSports_dis"));
    }
    //刷新距离数据
    private void refreshDistanceTextValue(){
        float totalDistance = 0.0f;
        MyDBManager dbManager = MyDBManager.getInstance(getContext());
        Date date = new Date(System.currentTimeMillis());
        // The date string matches records by day, so only today's entries are summed.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        //获取当前时间按照上面格式的时间字符串
        String timeStr = format.format(date);

        // The type argument is headBtSelIndex + 1, so walking queries type 1 and running queries
        // type 2.
        ArrayList<SportsModel> sports = dbManager.querySportsData(timeStr, headBtSelIndex + 1, 2);
        for (SportsModel model : sports){
            totalDistance += model.distance;
        }
        if (totalDistance > 0) {
            DecimalFormat df = new DecimalFormat("0.00");//格式化小数

            df.setRoundingMode(RoundingMode.HALF_UP);
            // The value passes through String.valueOf, so the BigDecimal takes the shortest
            // decimal text of the double. HALF_UP then rounds to two places, so 1234 becomes 1.234
            // and is shown as "1.23".
            BigDecimal bd = new BigDecimal(String.valueOf(totalDistance / 1000.0));
            distanceValue.setText(df.format(bd.doubleValue()));
        } else {
            // An empty or zero total shows a fixed "0.00".
            distanceValue.setText("0.00");
        }
    }
    //接收刷新距离数据通知
    private BroadcastReceiver distanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDistanceTextValue();
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.sports_go) { //开始运动
            // The tab bar is hidden while the in-sport screen is on top.
            mActivity.showTabBar(false);
            InSportFragment fragment = new InSportFragment();
            Bundle bundle = new Bundle();
            //1:步行  2：跑步  4：篮球  5：爬山
            bundle.putInt("sportsType", headBtSelIndex + 1);
            fragment.setArguments(bundle);
            // The screen is added over this one with a back stack entry, so back returns here with
            // this fragment's state intact.
            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.main_container, fragment).commit();
        }else if (id == R.id.top_right_bt){
            // The app's own external documents directory is used, which FileProvider can share.
            String dirPath = getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/";
            File logFile = new File(dirPath + "android_log.txt");
            // The previous file is deleted before the current log text from MyBleManager is
            // written under the same name.
            FileUtils.delete(dirPath + "android_log.txt");
            FileUtils.writeTxtToFile(MyBleManager.getInstance().logStr, dirPath, "android_log.txt");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("application/octet-stream");
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.zentetor.honglinapp.fileprovider",logFile));
            startActivity(Intent.createChooser(shareIntent, "选择分享应用"));
        }
    }

    //设置定位回调监听
    private AMapLocationListener mapLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // A fix with latitude 0 is treated as having no position, so the activity's
            // coordinates are left unchanged.
            if (aMapLocation.getLatitude() == 0){
                return;
            }
            mActivity.lat = aMapLocation.getLatitude();
            mActivity.lng = aMapLocation.getLongitude();
            // Weather is requested once, on the first fix with a positive longitude. After that
            // weatherRequested stays true for this fragment's life.
            if (weatherRequested == false && aMapLocation.getLongitude() > 0){
                weatherRequested = true;
                mActivity.requestWether();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，实现地图生命周期管理
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，实现地图生命周期管理
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before the location client and map view are released;
        // onActivityCreated registered it on the same activity.
        getActivity().unregisterReceiver(distanceReceiver);
        mLocationClient.onDestroy();//销毁定位客户端。
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mapView.onDestroy();
    }
}
