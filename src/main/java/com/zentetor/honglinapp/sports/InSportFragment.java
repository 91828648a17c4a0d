/*
 * Runs a live outdoor walk or run session. A countdown plays first, then a one-second Timer counts
 * elapsed seconds in cnt. Meanwhile location updates, requested every second, add to the distance,
 * pace and calories and are posted on EventBus. The sportsType argument (1 for walk, anything else
 * for run) picks the label and the step length. Ending through the back button or a long press
 * asks for confirmation and saves a SportsModel only when distance is at least 100 m. The map
 * button opens RunDetailFragment with a snapshot. Pause cancels the Timer, continue recreates it,
 * and onDestroy stops the countdown, the timer and the location client.
 */
package com.zentetor.honglinapp.sports;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps.model.LatLng;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.zentetor.honglinapp.AppConst;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.entity.EventMsg;
import com.zentetor.honglinapp.sports.sportsModel.SportsModel;
import com.zentetor.honglinapp.util.LongClickView;
import com.zentetor.honglinapp.util.MyDBManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * A simple fragment subclass.
 * Use the {@link InSportFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InSportFragment extends BaseFragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Read from the "sportsType" argument in onActivityCreated, not from the newInstance keys. 1
     * selects walking, and it also selects the 0.35 m step length in getNowSportsModel.
     */
    private int sportsType;

    private TextView timeCount,timeText,kllText,peisuText, distanceValue,sportsText;
    /**
     * Elapsed seconds. The timer increments it on the UI thread, and it is stored as duration and
     * used in the pace formula.
     */
    private int cnt = 0;
    /**
     * Pace in seconds per kilometre, (cnt*1000)/distance. Example: cnt 600 and distance 2000 give
     * 300, which is displayed as 05'00".
     */
    private int peisuValue;
    private RelativeLayout countdown_view, twoBtView;
    private ImageView pauseBt,lockBt;
    private RelativeLayout lockView;
    private LongClickView longClickView;
    /**
     * 0 means unlocked and 1 means locked. lock_bt toggles it along with the overlay lockView.
     */
    private int lockFlag = 0;
    private int steps = 0;
    /**
     * Whole metres, summed from the distance between consecutive location fixes, each truncated to
     * an int.
     */
    private int distance = 0;

    private Timer timer;
    private TimerTask timerTask;
    private CountDownTimer myCountDownTimer;

    /**
     * Calories as 1.036 × weight × kilometres, truncated. Example: weight 60 and distance 2000
     * give 124.
     */
    private int kllValue;
    private String beginTimeStr;
    private String dayTimeStr;
    /**
     * Coordinates multiplied by 100 and truncated. For example, a latitude of 31.2345 is stored as
     * 3123.
     */
    private ArrayList<Integer> latArr = new ArrayList<>();
    private ArrayList<Integer> lngArr = new ArrayList<>();
    /**
     * The previous fix. It is null until the first fix arrives, so that fix adds no distance.
     */
    private DPoint beforePoint;
    /**
     * Body weight read from the "login" preferences, defaulting to 60 when unset. It is the only
     * per-user input to kllValue.
     */
    private int weight;
    private int firstSteps;

    private AMapLocationClient mLocationClient = null;
    private final String TAG = "InSportFragment";
    /**
     * The four display strings (distance, time, calories, pace) posted on EventBus after each fix.
     */
    String[] sport_data = new String[4];
    List<LatLng> latLngs = new ArrayList<>();


    public InSportFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment InSportFragment.
     */
    public static InSportFragment newInstance(String param1, String param2) {
        InSportFragment fragment = new InSportFragment();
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_in_sport, container, false);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击结束运动时，弹窗提示
                AlertView mAlertViewExt = new AlertView(getString(R.string.end_exercise),
                        getString(R.string.Whether_to_save),
                        null,
                        new String[]{getString(R.string.cancel)},
                        new String[]{getString(R.string.OK)},
                        getContext(),
                        AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Position 1 is OK, because the single cancel entry comes first at
                        // position 0. Cancelling leaves the session running.
                        if(position==1) {
                            cancelTimer();
                            // Sessions shorter than 100 m are discarded with a toast, but the
                            // screen still closes.
                            if(distance>=100){
                                addSportsToDBManager();
                            } else {
                                Toast.makeText(mActivity,R.string.need_more_sport,Toast.LENGTH_LONG).show();

                            }
                            mActivity.back();
                        }
                    }
                });
                mAlertViewExt.show();

            }
        });
        sportsText = view.findViewById(R.id.sports_type);
        countdown_view = view.findViewById(R.id.countdown_view);
        timeCount = view.findViewById(R.id.time_count);
        timeText = view.findViewById(R.id.time_text);
        kllText = view.findViewById(R.id.kll_text);
        peisuText = view.findViewById(R.id.peisu_text);
        distanceValue = view.findViewById(R.id.distance_text);

        distanceValue.setOnClickListener(this);
        pauseBt = view.findViewById(R.id.pause_bt);
        pauseBt.setOnClickListener(this);
        lockBt = view.findViewById(R.id.lock_bt);
        lockBt.setOnClickListener(this);
        lockView = view.findViewById(R.id.lock_view);

        view.findViewById(R.id.map_bt).setOnClickListener(this);

        twoBtView = view.findViewById(R.id.two_bt_view);
        view.findViewById(R.id.continue_bt).setOnClickListener(this);
        longClickView = view.findViewById(R.id.longClickView);
        return view;
    }

    /**
     * Returns half the text view's measured width minus its horizontal padding. Example: width 400
     * with padding 20 + 20 gives 180. Before measurement the width is 0, the padding step is
     * skipped and the result is 0.
     */
    private float textScale() {
        int rootW = timeCount.getMeasuredWidth();
        if (rootW>0){
            rootW = rootW -timeCount.getPaddingLeft() -timeCount.getPaddingRight();
        }

        rootW = rootW/2;
        return rootW;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sportsType = this.getArguments().getInt("sportsType");
        if(sportsType == 1){
            sportsText.setText(getString(R.string.walk));

        }else{
            sportsText.setText(getContext().getString(R.string.Outdoor_Running));

        }

        // Reads the weight once at session start, so a change made during the session is not
        // picked up.
        SharedPreferences sp = getActivity().getSharedPreferences("login", Activity.MODE_PRIVATE);
        weight = sp.getInt("weight", 60);
        //获取当前时间
        Date date =new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        beginTimeStr = simpleDateFormat.format(date);
        // Keeps only the date part, the first ten characters of the "yyyy-MM-dd HH:mm:ss" string,
        // so records can be grouped by day.
        dayTimeStr = beginTimeStr.substring(0,"yyyy-MM-dd".length());

        //倒计时动画
        myCountDownTimer = new CountDownTimer(4000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long secondsLeft = millisUntilFinished / 1000;//剩余秒数
                if(secondsLeft  == 0){
                    timeCount.setText("GO");
                    timeCount.setTextSize(160);
                }else{
                    timeCount.setText("" +secondsLeft);
                }
            }
            @Override
            public void onFinish() {
                // Elapsed time only starts once the overlay is hidden, so the countdown is not
                // counted in cnt.
                countdown_view.setVisibility(View.GONE);
                startTimer();
            }
        };
        myCountDownTimer.start();

        // The dialog is built on the UI thread through runOnUiThread. This path goes back without
        // calling cancelTimer first, and onDestroy cancels the timer later.
        longClickView.setMyClickListener(new LongClickView.MyClickListener() {
            @Override
            public void longClickFinish() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertView mAlertViewExt = new AlertView(getString(R.string.end_exercise),
                                getString(R.string.Whether_to_save),
                                null,
                                new String[]{getString(R.string.cancel)},
                                new String[]{getString(R.string.OK)},
                                mActivity,
                                AlertView.Style.Alert, new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                if(position==1) {
                                    if(distance>=100){
                                        addSportsToDBManager();
                                    } else {
                                        Toast.makeText(mActivity,"运动距离小于100米，将不保存运动记录",Toast.LENGTH_LONG).show();
                                    }
                                    mActivity.back();
                                }
                            }
                        });
                        mAlertViewExt.show();
                    }
                });
            }
        });

        try {
            // If construction throws, the exception is only printed and mLocationClient stays
            // null.
            mLocationClient = new AMapLocationClient(this.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //设置定位回调监听
        mLocationClient.setLocationListener(mapLocationListener);
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();

        // Requests continuous high-accuracy fixes for sport use, one per second, which matches the
        // timer's one-second step.
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setInterval(1000);
        //设置是否只定位一次
        mLocationOption.setOnceLocation(false);
        mLocationClient.setLocationOption(mLocationOption);
        // Stopping first makes the client start cleanly with the options just set.
        mLocationClient.stopLocation();
        mLocationClient.startLocation();

    }

    /**
     * Saves the snapshot, then sends the "refreshSports_dis" broadcast and calls
     * refreshHomeSportsItem so other screens reload the new record.
     */
    private void addSportsToDBManager() {

        SportsModel sportsModel = getNowSportsModel();
        /** 添加运动数据 */
        MyDBManager.getInstance(getContext()).addSportsData(sportsModel);
        getContext().sendBroadcast(new Intent("refreshSports_dis"));
        mActivity.refreshHomeSportsItem();
    }

    /**
     * Builds a snapshot from the current fields. latArr and lngArr are assigned as the fragment's
     * own list objects, so the model sees fixes added later.
     */
    private SportsModel getNowSportsModel(){
        SportsModel sportsModel = new SportsModel();
        sportsModel.dayTime = dayTimeStr;
        sportsModel.beginTime = beginTimeStr;
        sportsModel.duration = cnt;
        sportsModel.sportsType = sportsType;
        sportsModel.latArr = latArr;
        sportsModel.lngArr = lngArr;
        if(sportsType == 1){
            // Steps are estimated from distance using a 0.35 m stride for walking and 0.45 m for
            // running. Example: 1000 m gives 2857 steps walking and 2222 running.
            steps = (int)(distance/0.35);
        }else{
            steps = (int)(distance/0.45);
        }
        sportsModel.step = steps;
        sportsModel.kll = kllValue;
        sportsModel.distance = distance;
        sportsModel.peisu = peisuValue;
        return sportsModel;
    }
    // 定义AMapLocationListener 接口。当发生位置改变时进行回调。
    private AMapLocationListener mapLocationListener=new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // A latitude of exactly 0 is treated as a failed fix and dropped entirely, so
            // beforePoint is not updated.
            if(aMapLocation.getLatitude() == 0){
                return;
            }
            DPoint dPoint = new DPoint();
            dPoint.setLatitude(aMapLocation.getLatitude());
            dPoint.setLongitude(aMapLocation.getLongitude());
            lngArr.add((int)(aMapLocation.getLongitude()*100));
            latArr.add((int)(aMapLocation.getLatitude()*100));
            if(beforePoint != null){
                // Truncation means a move of under 1 m between fixes adds nothing. For example,
                // 0.8 m becomes 0.
                int dis =(int) CoordinateConverter.calculateLineDistance(beforePoint, dPoint);
                distance+=dis;
                DecimalFormat df=new DecimalFormat("0.00");
                // Shown in kilometres with two decimals. For example, 1234 m is displayed as
                // "1.23".
                distanceValue.setText(df.format((double)distance/1000) + "");
                if(distance > 0){
                    peisuValue = (cnt*1000)/distance;
                }
                // The pace text stays at its layout value until more than 10 m have been covered,
                // which avoids huge values from tiny distances.
                if(distance>10){
                    peisuText.setText(String.format("%02d",peisuValue/60)+"\'" + String.format("%02d",peisuValue%60)+"\"");
                }
                kllValue = (int)(1.036*weight*(distance/1000.0));
                kllText.setText(kllValue + "");
            }
            beforePoint = dPoint;

            // The values are read back from the TextViews, so the posted time is whatever the
            // timer last displayed, not cnt itself.
            sport_data[0] = distanceValue.getText().toString();
            sport_data[1] = timeText.getText().toString();
            sport_data[2] = kllText.getText().toString();
            sport_data[3] = peisuText.getText().toString();
            EventBus.getDefault().post(new EventMsg(AppConst.sport_code,AppConst.sport_data,sport_data,null));
        }
    };

    //添加定时器
    private void startTimer() {
        // The null check stops continue from starting a second timer while one is already running.
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The post-increment shows the value before counting it. The first
                            // tick shows 00:00:00 and leaves cnt at 1.
                            timeText.setText(getStringTime(cnt++));
                        }
                    });
                }
            };
            // First run with no delay, then every 1000 ms.
            timer.schedule(timerTask, 0, 1000);
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds. Example: 3725 gives 01:02:05, and hours are
     * not wrapped at 24.
     */
    private String getStringTime(int cnt){
        int hour=cnt/3600;
        int min=cnt%3600/60;
        int second=cnt%60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d",hour,min,second);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.continue_bt:
                startTimer();
                pauseBt.setVisibility(View.VISIBLE);
                twoBtView.setVisibility(View.GONE);
                break;
            case R.id.lock_bt:
                // The overlay lockView covers the controls. bringToFront keeps lock_bt above the
                // overlay so it can still be tapped to unlock.
                if(lockFlag == 0){
                    lockFlag = 1;
                    lockView.setVisibility(View.VISIBLE);
                    lockBt.setImageResource(R.mipmap.unlock_img);
                    lockBt.bringToFront();
                }else{
                    lockFlag = 0;
                    lockBt.setImageResource(R.mipmap.lock_img);
                    lockView.setVisibility(View.GONE);
                }
                break;
            case R.id.map_bt:
                // A snapshot at click time. The isInSports flag tells RunDetailFragment that the
                // session is still live.
                SportsModel sportsModel = getNowSportsModel();
                Bundle bundle = new Bundle();
                bundle.putParcelable("model",sportsModel);
                bundle.putBoolean("isInSports",true);
                RunDetailFragment fragment = new RunDetailFragment();
                fragment.setArguments(bundle);
                // The detail screen is added over this fragment rather than replacing it, so the
                // timer and location updates keep running behind it.
                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null)
                        .add(R.id.main_container, fragment).commit();
                break;
            case R.id.pause_bt:
                // Only the timer stops. Location fixes still arrive and keep adding distance while
                // paused.
                cancelTimer();
                pauseBt.setVisibility(View.GONE);
                twoBtView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The null check on timerTask makes repeated calls harmless. Nulling both fields lets
     * startTimer's null check create fresh instances, since a cancelled Timer cannot be
     * rescheduled.
     */
    private void cancelTimer(){
        if (timerTask != null) {
            timerTask.cancel();
            timer.cancel();
            timerTask = null;
            timer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown and the timer and releases the location client when the fragment
        // goes away.
        myCountDownTimer.cancel();
        cancelTimer();
        mLocationClient.onDestroy();//销毁定位客户端。
    }
}
