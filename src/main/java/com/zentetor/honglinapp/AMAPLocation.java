/*
 * Wraps the AMap location client to report the device's position continuously. The constructor
 * builds the client from the application context held by BaseApplication and immediately starts
 * high-accuracy updates once per second. Each fix goes to the anonymous callback, which keeps the
 * latest coordinates in public fields and forwards them to the registered LocationListener. A
 * listener must be registered with setLocationListener before the first fix with positive
 * longitude arrives, since the callback invokes it directly.
 */
package com.zentetor.honglinapp;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class AMAPLocation {

    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    public boolean isFirst =false;
    /**
     * Latest accepted fix; updated for every fix whose latitude is nonzero, even when the listener
     * is not notified.
     */
    public double lat,lng;
    private LocationListener locationListener;

    public AMAPLocation(){
        // Any exception from creating the client or starting updates is only printed, so
        // construction still succeeds; mLocationClient stays null if the client constructor threw.
        try {
            //初始化client
            mLocationClient = new AMapLocationClient(BaseApplication.getsContext());
            initLocation();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private AMapLocationListener mapLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {


            // A latitude of exactly 0 is treated as no fix and dropped, leaving lat and lng at
            // their previous values.
            if(amapLocation.getLatitude() == 0){
                return;
            }
            lat = amapLocation.getLatitude();
            lng = amapLocation.getLongitude();
            // Only positive longitudes are forwarded: a fix at (31.2, -0.5) updates lat and lng
            // but does not reach the listener.
            if(amapLocation.getLongitude() > 0){
                locationListener.location(lat,lng);
            }

        }
    };

    /**
     * Stopping before starting means a repeat call restarts the client with the freshly built
     * options instead of stacking a second start.
     */
    public void initLocation(){
        //设置定位回调监听
        mLocationClient.setLocationListener(mapLocationListener);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔为1秒
        mLocationOption.setInterval(1000);
        //设置为连续定位
        mLocationOption.setOnceLocation(false);
        mLocationClient.setLocationOption(mLocationOption);
        //先停止
        mLocationClient.stopLocation();
        //启动定位
        mLocationClient.startLocation();
    }

    public interface LocationListener {
        void location(double lat,double lng);
    }

    public void setLocationListener(LocationListener listener) {
        this.locationListener = listener;
    }

}
