/*
 * Shows a walking or running record either as a finished summary or as a live panel during an
 * activity; the "isInSports" argument chooses which. onCreateView binds the views and passes the
 * saved state to the AMap MapView, and the later lifecycle callbacks forward onResume, onPause and
 * onDestroy to it. onActivityCreated reads the SportsModel stored under "model", fills the
 * matching panel and draws the stored track with its start and end markers. In live mode, and only
 * when the stored track has points, an AMAPLocation feeds locationListener, which adds a green
 * segment for each fix, while EventBus sport_data messages refresh the live texts between onStart
 * and onStop.
 */
package com.zentetor.honglinapp.sports;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.bumptech.glide.Glide;
import com.zentetor.honglinapp.AMAPLocation;
import com.zentetor.honglinapp.AppConst;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.entity.EventMsg;
import com.zentetor.honglinapp.sports.sportsModel.SportsModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RunDetailFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private TextView navTitle;
    private TextView sportsType;
    private TextView endTime;
    private TextView duration;
    private TextView kll;
    private TextView startTime;
    private TextView peisu;
    private TextView stepsText;

    /**
     * Set only for types 1 and 2; for any other type it stays null when the title and type labels
     * are filled.
     */
    private String sportsTypeStr;
    private int type;
    private SportsModel sportsModel;
    private RelativeLayout peisuRel;
    private TextView distanceText;

    private CardView detailView;
    private RelativeLayout insportsView;
    private TextView insportsDistance;
    private TextView insportsTime;
    private TextView insportsKll;
    private TextView insportsPeisu;

    private ImageView userImg;
    private TextView userName;

    private MapView mapView;
    private AMap aMap;

    public RunDetailFragment() {
        // Required empty public constructor
    }

    public static RunDetailFragment newInstance(String param1, String param2) {
        RunDetailFragment fragment = new RunDetailFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_run_detail, container, false);
        navTitle = rootView.findViewById(R.id.nav_title);
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });

        detailView = rootView.findViewById(R.id.detail_view);

        sportsType = rootView.findViewById(R.id.sports_type);
        userImg = rootView.findViewById(R.id.user_photo);
        userName = rootView.findViewById(R.id.user_name);
        stepsText = rootView.findViewById(R.id.bushu);
        endTime = rootView.findViewById(R.id.end_time);
        duration = rootView.findViewById(R.id.duration);
        kll = rootView.findViewById(R.id.kll);
        distanceText = rootView.findViewById(R.id.distance);
        startTime = rootView.findViewById(R.id.start_time);
        peisuRel = rootView.findViewById(R.id.peisu_view);
        peisu = rootView.findViewById(R.id.peisu);

        insportsView = rootView.findViewById(R.id.insports_view);
        insportsDistance = rootView.findViewById(R.id.insports_distance);
        insportsTime = rootView.findViewById(R.id.insports_time);
        insportsKll = rootView.findViewById(R.id.insports_kll);
        insportsPeisu = rootView.findViewById(R.id.insports_peisu);

        //获取地图控件引用
        mapView = rootView.findViewById(R.id.map);

        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mapView.onCreate(savedInstanceState);
        // The map object is fetched after mapView.onCreate; every polyline, marker and camera move
        // below goes through aMap.
        aMap = mapView.getMap();

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This local variable, not the field of the same name further down, decides which mode the
        // rest of this method uses.
        boolean isInSports = getArguments().getBoolean("isInSports");

        // Requires the host activity's userInfo, result and userinfo to be non-null, since the
        // chain is not checked.
        userName.setText(mActivity.userInfo.result.userinfo.nickname);

        sportsModel = getArguments().getParcelable("model");

        type = sportsModel.sportsType;
        // Walking hides the pace text. Running reveals the pace row and fills it only for finished
        // records; in live mode the pace goes to insportsPeisu instead.
        if(type == 1) {         //步行
            sportsTypeStr = getString(R.string.walk);

            peisu.setVisibility(View.GONE);

        } else if(type == 2) {  //跑步
            sportsTypeStr = getString(R.string.Outdoor_Running);

            // Example: peisu 330 is shown as 05'30".
            if(!isInSports)
                peisu.setText(String.format("%02d", sportsModel.peisu / 60) + "'" + String.format("%02d", sportsModel.peisu % 60) + "\"");

            peisuRel.setVisibility(View.VISIBLE);

        }

        int h = sportsModel.duration / 3600;  // 计算剩余小时
        int m = (sportsModel.duration - h * 3600) / 60;  // 计算剩余分钟
        int s = sportsModel.duration % 60;  // 计算剩余秒

        // The distance is formatted once and used by both modes; for example, 1500 is shown as
        // "1.50".
        DecimalFormat df=new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        BigDecimal b=new BigDecimal(String.valueOf(sportsModel.distance / 1000.0));

        if (isInSports) {

            // The user photo is loaded only in live mode. If the file is missing, decodeFile
            // returns null and Glide shows the default_user placeholder.
            String photoPath = getContext().getExternalFilesDir(null).getAbsolutePath() + "/cache/pics/userPhoto.jpg";

            Bitmap bm = BitmapFactory.decodeFile(photoPath);

            Glide.with(getContext())
                    .load(bm)
                    .centerCrop()
                    .placeholder(R.mipmap.default_user)
                    .into(userImg);

            // Live mode swaps the summary card for the live panel, so only one of them is visible
            // at a time.
            detailView.setVisibility(View.GONE);
            insportsView.setVisibility(View.VISIBLE);

            insportsDistance.setText(df.format(b.doubleValue()));
            insportsTime.setText(String.format("%02d", h) + ":" + String.format("%02d", m) + ":" + String.format("%02d", s));
            insportsKll.setText(sportsModel.kll + "");

            insportsPeisu.setText(String.format("%02d", sportsModel.peisu / 60) + "'" + String.format("%02d", sportsModel.peisu % 60) + "\"");

        } else {
            duration.setText(String.format("%02d", h) + ":" + String.format("%02d", m) + ":" + String.format("%02d", s));

            distanceText.setText(df.format(b.doubleValue()));

            navTitle.setText(sportsTypeStr);
            sportsType.setText(sportsTypeStr);
            stepsText.setText(sportsModel.step + "");
            // endTime shows the first 16 characters of beginTime, while startTime shows only
            // characters 11 to 15; both throw if beginTime is shorter than 16 characters.
            endTime.setText(sportsModel.beginTime.substring(0, 16));
            kll.setText(sportsModel.kll + "");
            startTime.setText(sportsModel.beginTime.substring(11, 16));
        }

        // latArr and lngArr are parallel lists: each stored value divided by 100.0 gives the
        // coordinate, so 3123 becomes 31.23. The loop runs to lngArr's size but also indexes
        // latArr, so latArr must be at least as long.
        if (sportsModel.latArr.size() > 0) {

            PolylineOptions polylineOptions = new PolylineOptions();
            for (int i = 0; i < sportsModel.lngArr.size(); i++) {
                double lat = sportsModel.latArr.get(i) / 100.0;
                double lng = sportsModel.lngArr.get(i) / 100.0;
                LatLng point = new LatLng(lat, lng);

                polylineOptions.add(point);
            }

            //draw line
            polylineOptions.width(5);
            polylineOptions.geodesic(true);
            polylineOptions.color(Color.GREEN);
            aMap.addPolyline(polylineOptions);

            // Centres the camera on the middle stored point at zoom 18; with 5 points, index 5 / 2
            // = 2 is used.
            double lat = sportsModel.latArr.get(sportsModel.latArr.size() / 2) / 100.0;
            double lng = sportsModel.lngArr.get(sportsModel.latArr.size() / 2 ) / 100.0;
            LatLng ll = new LatLng(lat, lng);
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 18));

            MarkerOptions markerOptions = new MarkerOptions();

            // The start marker always goes on the first point.
            double startLat = sportsModel.latArr.get(0) / 100.0;
            double startLng = sportsModel.lngArr.get(0) / 100.0;
            markerOptions.position(new LatLng(startLat, startLng));
            markerOptions.visible(true);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.start_ano)));
            aMap.addMarker(markerOptions);

            // The end marker is added only when there is more than one point, so a single-point
            // track shows just the start marker.
            if(sportsModel.latArr.size() > 1) {
                MarkerOptions endOptions = new MarkerOptions();
                endOptions.position(new LatLng(sportsModel.latArr.get(sportsModel.latArr.size() - 1) / 100.0, sportsModel.lngArr.get(sportsModel.latArr.size() - 1) / 100.0));
                endOptions.visible(true);
                endOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.end_ano)));

                aMap.addMarker(endOptions);
            }

            // In live mode locationListener extends the track one segment at a time; a finished
            // record keeps its stored track.
            if (isInSports) {
                amapLocation = new AMAPLocation();
                amapLocation.setLocationListener(locationListener);
            }

        }
    }

    /**
     * EventBus throws if the same subscriber registers twice, so registration is paired with
     * unregistering in onStop. Live updates therefore reach the fragment only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        //注册事件
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        //注销事件
        EventBus.getDefault().unregister(this);
    }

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
    public void onDestroy() {
        super.onDestroy();
        // The live location client stops before the map it draws on is destroyed.
        if (amapLocation != null && amapLocation.mLocationClient != null) {
            amapLocation.mLocationClient.onDestroy();
        }
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mapView.onDestroy();
    }

    /**
     * Runs on the main thread, so it can update views directly. msg.msg must be non-null for
     * equals. A sport_data message must carry a String array of at least four entries: distance,
     * time, calories and pace, in that order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMsg msg) {
        if(msg.msg.equals(AppConst.sport_data)) {

            String[] arr = (String[]) msg.result;

            latLngs = (ArrayList<LatLng>)msg.extra;

            insportsDistance.setText(arr[0]);
            insportsTime.setText(arr[1]);
            insportsKll.setText(arr[2]);
            insportsPeisu.setText(arr[3]);
        }
    }

    /**
     * Tracking state for the listener below: isFirstLatLng marks the first fix, and oldLatLng
     * holds the previous fix as the start of the next segment.
     */
    private AMAPLocation amapLocation;
    boolean isInSports = false;
    List<LatLng> latLngs = new ArrayList<LatLng>();
    private boolean isFirstLatLng = true;
    LatLng oldLatLng = null;

    /**
     * On the first fix, startLocation places a start marker and centres the map, and oldLatLng is
     * set to that same object. The != check compares object identity. On the first call both names
     * refer to one object, so no segment is drawn. Each later fix is a new LatLng, so it always
     * adds a segment from the previous fix and recentres the camera, even when the coordinates
     * repeat.
     */
    AMAPLocation.LocationListener locationListener = new AMAPLocation.LocationListener() {
        @Override
        public void location(double latitude, double longitude) {
            LatLng latLng = new LatLng(latitude, longitude);

            if (isFirstLatLng) {
                startLocation(latitude, longitude);

                oldLatLng = latLng;
                isFirstLatLng = false;
            }

            if (oldLatLng != latLng) {
                Log.e("Amap", latitude + "," + longitude);

                addTrackSegment(oldLatLng, latLng);


                oldLatLng = latLng;
                endLocation(latitude, longitude);
            }
        }
    };

    /**
     * Centres on the fix at zoom 18 and adds a start marker there. In live mode this marker comes
     * on top of the one already drawn at the first stored point.
     */
    public void startLocation(double lat, double lng) {
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18));

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(lat, lng));
        markerOptions.visible(true);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.start_ano)));
        aMap.addMarker(markerOptions);
    }

    /**
     * Only recentres the camera on the latest fix; no end marker is moved or added during live
     * tracking.
     */
    public void endLocation(double lat, double lng) {
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18));
    }

    /**
     * Each call adds its own two-point polyline. Because width() is not set, these segments use
     * the library's default width rather than the 5 set for the stored track.
     */
    private void addTrackSegment(LatLng sLatLng,LatLng latLng) {

        aMap.addPolyline(new PolylineOptions().add(sLatLng, latLng)
                .geodesic(true).color(Color.GREEN));
    }

}
