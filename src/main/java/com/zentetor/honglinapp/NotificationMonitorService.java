/*
 * Listens for notifications posted on the device and relays each one inside the app as a local
 * broadcast with the action SEND_BROADCAST. The broadcast carries the notification's own extras
 * plus a packName entry naming the posting package, so receivers registered with
 * LocalBroadcastManager for that action get both the content and its source. Removed notifications
 * are not relayed.
 */
package com.zentetor.honglinapp;

import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentetor.honglinapp.util.DeviceUtils;

public class NotificationMonitorService extends NotificationListenerService {
    public final String TAG = NotificationMonitorService.class.getSimpleName();
    public static String SEND_BROADCAST = "SEND_BROADCAST";

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        super.onNotificationPosted(statusBarNotification);
        Log.d(TAG, "device==" + DeviceUtils.getDeviceManufacturer() + "==" + DeviceUtils.getDeviceBoard());
        // 直接通过 notification.extras 即可得到 Bundle 对象
        Intent intent = new Intent();
        intent.setAction(SEND_BROADCAST);
        // extras is read as a field, so packName is written into the notification's own Bundle
        // rather than into a copy.
        Bundle bundle = statusBarNotification.getNotification().extras;
        bundle.putString("packName", statusBarNotification.getPackageName());
        intent.putExtras(bundle);
        // A local broadcast reaches only receivers registered through LocalBroadcastManager in
        // this process, not ones registered with registerReceiver.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

}
