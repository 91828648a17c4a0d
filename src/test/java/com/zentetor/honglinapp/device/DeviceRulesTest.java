/*
 * Checks the guards around the Device tab. Grid tiles refuse to run without a connected watch, and
 * the connect button refuses while a watch is connected. Server refusals of bind, unbind and the
 * firmware check leave the app's state as it was. Each test installs a fresh watch stub before
 * starting the app, and sets up conflicting server state directly with post().
 */
package com.zentetor.honglinapp.device;

import com.google.gson.Gson;
import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.R;

import org.junit.Before;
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

/** The rules the Device tab's jobs rest on: connection state, and the server refusing a bind or an unbind. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest extends AppTestSupport {

    @Before
    public void watchInRange() {
        // Installed before start, so the app finds this watch when it scans.
        watch = WatchStub.install();
    }

    @Test
    public void gridNeedsAConnectedWatchAndConnectNeedsNone() throws Exception {
        start(false);
        tab(2);
        tapGrid(5);
        assertEquals(activity.getString(R.string.device_disconnect_first_connect), ShadowToast.getTextOfLatestToast());
        // A refused tile sends no command to the watch.
        assertTrue(watch.commands.isEmpty());

        pair();
        tap(activity.findViewById(R.id.button4));
        assertEquals(activity.getString(R.string.connected_first_unbind), ShadowToast.getTextOfLatestToast());
        // Nothing is pushed onto the back stack, so no screen opened.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aWatchBoundToAnotherUserIsNotConnected() throws Exception {
        // A guest login from a different MAC yields a second user, and that user's token binds the
        // watch at the server first.
        Map<?, ?> other = new Gson().fromJson(post("api/login/guestLogin", "", new FormBody.Builder().add("mac", "00:11:22:33:44:55")), Map.class);
        bindAtServer((String) ((Map<?, ?>) other.get("result")).get("token"));
        start(false);
        bindFirst(scan());
        waitUntil("refusal", () -> "device is bound to another user".equals(ShadowToast.getTextOfLatestToast()));
        // Gives the app time to drop the link after the refusal before the connection is checked.
        idleFor(3000);
        assertFalse(watch.isConnected());
    }

    @Test
    public void anUnbindTheServerRefusesKeepsTheWatch() throws Exception {
        startBound();
        // Unbinding at the server directly leaves the app still holding the binding, so the app's
        // own unbind is then refused.
        post("api/device/unbind", prefs("login").getString("token", ""),
                new FormBody.Builder().add("deviceCode", WatchStub.MAC));
        tapGrid(8);
        clickInDialog(activity.getString(R.string.OK));
        waitUntil("refusal", () -> "device is not bound to you".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(WatchStub.MAC, prefs("bleDevice").getString("bleMac", null));
        assertTrue(watch.isConnected());
        assertEquals(WatchStub.NAME, text(R.id.textView4));
    }

    @Test
    public void aFirmwareReplyWithoutAFirmwareEndsTheSyncQuietly() throws Exception {
        start(true);
        // the server answers the firmware check of an unknown token with status 0 and no result
        prefs("login").edit().putString("token", "expired").commit();
        tab(2);
        waitUntil("connected", watch::isConnected);
        idleFor(3000);
        // waitUntil polls until a wall-clock deadline one second ahead, letting any late reply
        // arrive before the count is checked.
        long settled = System.currentTimeMillis() + 1000;
        waitUntil("settled", () -> System.currentTimeMillis() > settled);
        // A single 0x12, 0x05 command shows that the empty firmware reply led to no further
        // exchange under that code.
        assertEquals(1, watch.received(0x12, 0x05).size());
        assertEquals(WatchStub.NAME, text(R.id.textView4));
    }
}
