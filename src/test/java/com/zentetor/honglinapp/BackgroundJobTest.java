package com.zentetor.honglinapp;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.location.LocationManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import serverstub.ServerStub;
import watchstub.WatchStub;

import static com.zentetor.honglinapp.AppTestSupport.idleFor;
import static com.zentetor.honglinapp.AppTestSupport.prefs;
import static com.zentetor.honglinapp.AppTestSupport.startMain;
import static com.zentetor.honglinapp.AppTestSupport.tapTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9, background: MainActivity starts BackGroundService; a posted notification reaches
 * MainActivity through NotificationMonitorService's local SEND_BROADCAST.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {

    private ServerStub server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        AppTestSupport.closeMain();
    }

    @Test
    public void mainActivityStartsBackGroundService() throws Exception {
        startMain();
        assertEquals(BackGroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void postedNotificationReachesMainActivityAndTheWatch() throws Exception {
        WatchStub watch = WatchStub.install();
        prefs("bleDevice").edit().putString("bleMac", WatchStub.MAC).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A MainActivity closed earlier in this process must no longer take the broadcast.
        startMain();
        MainActivity activity = startMain();
        tapTab(activity, 2);
        idleFor(5000);
        assertTrue(watch.isConnected());

        Notification n = new Notification.Builder(app, "chat").setContentTitle("Alice").setContentText("Hello").build();
        StatusBarNotification sbn = new StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, null, 0, 0, 0, n, Process.myUserHandle(), 0);
        Robolectric.buildService(NotificationMonitorService.class).create().get().onNotificationPosted(sbn);
        idleFor(2000);
        assertEquals(1, watch.received(0x11, 0x02).size());
        String sent = new String(watch.received(0x11, 0x02).get(0), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("Alice") && sent.contains("Hello"));
    }
}
