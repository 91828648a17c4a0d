package com.zentetor.honglinapp.device;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import okhttp3.FormBody;
import watchstub.WatchStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the Device tab's jobs rest on: connection state, and the server refusing a bind or an unbind. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest extends Issue10Support {

    @Test
    public void gridNeedsAConnectedWatchAndConnectNeedsNone() {
        MainActivity activity = start();
        tab(activity, 2);
        clickCell(activity, R.id.sz_list, 5);
        assertEquals(activity.getString(R.string.device_disconnect_first_connect), ShadowToast.getTextOfLatestToast());
        assertTrue(watch.commands.isEmpty());

        connect(activity, watch);
        activity.findViewById(R.id.button4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.connected_first_unbind), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aWatchBoundToAnotherUserIsNotConnected() throws Exception {
        Map<?, ?> other = new Gson().fromJson(post("api/login/guestLogin", "", new FormBody.Builder().add("mac", "00:11:22:33:44:55")), Map.class);
        bindAtServer((String) ((Map<?, ?>) other.get("result")).get("token"));
        MainActivity activity = start();
        bindFirst(activity, scan(activity));
        waitFor(() -> "device is bound to another user".equals(ShadowToast.getTextOfLatestToast()));
        pump(3);
        assertFalse(watch.isConnected());
    }

    @Test
    public void anUnbindTheServerRefusesKeepsTheWatch() throws Exception {
        MainActivity activity = startBound(watch);
        post("api/device/unbind", app().getSharedPreferences("login", Context.MODE_PRIVATE).getString("token", ""),
                new FormBody.Builder().add("deviceCode", WatchStub.MAC));
        clickCell(activity, R.id.sz_list, 8);
        clickAlert(activity.getString(R.string.OK));
        waitFor(() -> "device is not bound to you".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(WatchStub.MAC, app().getSharedPreferences("bleDevice", Context.MODE_PRIVATE).getString("bleMac", null));
        assertTrue(watch.isConnected());
        assertEquals(WatchStub.NAME, text(activity, R.id.textView4));
    }

    @Test
    public void aFirmwareReplyWithoutAFirmwareEndsTheSyncQuietly() {
        app().getSharedPreferences("bleDevice", Context.MODE_PRIVATE).edit().putString("bleMac", WatchStub.MAC).commit();
        MainActivity activity = start();
        // the server answers the firmware check of an unknown token with status 0 and no result
        app().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("token", "expired").commit();
        tab(activity, 2);
        waitFor(watch::isConnected);
        pump(3);
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(1, watch.received(0x12, 0x05).size());
        assertEquals(WatchStub.NAME, text(activity, R.id.textView4));
    }
}
