/*
 * Application entry point that stores the application context in a static field on creation and
 * hands it to the MyBleManager singleton. Other classes, such as AMAPLocation, read it through
 * getsContext, which returns null until onCreate has run.
 */
package com.zentetor.honglinapp;

import android.app.Application;
import android.content.Context;

public class BaseApplication extends Application {
    public static Context sContext;
    private static BaseApplication instance;

    private static final String TAG = "BaseApplication";

    public static synchronized BaseApplication context(){
        return (BaseApplication) sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sContext = getApplicationContext();
        instance = this;

        MyBleManager.getInstance().initFastBle(this);
        MyBleManager.getInstance().setmContext(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    public static Context getsContext() {
        return sContext;
    }
}
