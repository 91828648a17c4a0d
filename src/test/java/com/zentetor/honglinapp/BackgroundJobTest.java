/*
 * Robolectric tests of MainActivity's background duties: opening it starts BackGroundService, and
 * events arriving elsewhere reach the watch. Those events are a status-bar notification fed to
 * NotificationMonitorService and a phone-state broadcast. Each test opens MainActivity through
 * AppTestSupport's helpers, then reads WatchStub's record of received commands to prove the path
 * was taken.
 */
package com.zentetor.honglinapp;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import watchstub.WatchStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9, background: MainActivity starts BackGroundService; a posted notification reaches
 * MainActivity through NotificationMonitorService's local SEND_BROADCAST.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest extends AppTestSupport {

    /**
     * Set up once per test instance, and JUnit builds a fresh instance for every test method.
     */
    private final Application app = app();

    @Test
    public void mainActivityStartsBackGroundService() throws Exception {
        startMain();
        // getNextStartedService returns the earliest recorded service start that has not yet been
        // read, so BackGroundService must be the first service MainActivity starts.
        assertEquals(BackGroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void postedNotificationReachesMainActivityAndTheWatch() throws Exception {
        watch = WatchStub.install();
        prefs("bleDevice").edit().putString("bleMac", WatchStub.MAC).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gpsOn();
        // A MainActivity closed earlier in this process must no longer take the broadcast.
        startMain();
        // A second MainActivity is open when the notification arrives, so the later check for
        // exactly one message fails if the first activity also forwards it.
        startMain();
        tab(2);
        idleFor(5000);
        assertTrue(watch.isConnected());

        Notification n = new Notification.Builder(app, "chat").setContentTitle("Alice").setContentText("Hello").build();
        // The title and text set on the notification above must both appear in the bytes the watch
        // receives for this package's post.
        StatusBarNotification sbn = new StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, null, 0, 0, 0, n, Process.myUserHandle(), 0);
        Robolectric.buildService(NotificationMonitorService.class).create().get().onNotificationPosted(sbn);
        idleFor(2000);
        // A count of exactly one, not at least one, catches a notification forwarded twice.
        assertEquals(1, watch.received(0x11, 0x02).size());
        String sent = new String(watch.received(0x11, 0x02).get(0), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("Alice") && sent.contains("Hello"));
    }

    @Test
    public void phoneGoingIdleReachesTheWatchOnlyFromTheOpenMainActivity() throws Exception {
        // A MainActivity closed earlier in this process must no longer take the system's broadcasts.
        startMain();
        startConnected();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idleFor(1000);
        assertEquals(1, watch.received(0x03, 0x23).size());
    }
}
