/*
 * Drives the app against a watch stub and the local stub server to check unbinding from the Device
 * grid, and the reset and clear-data rows of Settings. Each test installs its watch, pairs or
 * starts bound, taps grid cell 8 or Settings row 7 or 6, confirms the dialog, then checks the
 * result. assertForgotten gathers the checks for a forgotten watch: no stored MAC, no connection
 * and the default Device label. Other tests cover a second unbind that the server refuses, an
 * unbind right after the Device tab reopens, and a reset while a stalled request holds the server.
 */
package com.zentetor.honglinapp.device;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.home.HomeFragment;
import com.zentetor.honglinapp.home.homeModel.ActivityModel;
import com.zentetor.honglinapp.home.homeModel.SleepModel;
import com.zentetor.honglinapp.home.homeModel.XinlvModel;
import com.zentetor.honglinapp.home.homeModel.XueyaModel;
import com.zentetor.honglinapp.home.homeModel.XueyangModel;
import com.zentetor.honglinapp.util.MyDBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.util.Calendar;

import okhttp3.FormBody;
import watchstub.WatchStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Unbind from the Device grid, More settings → reset and → clear data. */
@RunWith(RobolectricTestRunner.class)
public class UnbindResetJobTest extends AppTestSupport {

    @Before
    public void watchInRange() {
        // Installed before every test, so each one starts with a watch stub of its own in the
        // inherited field.
        watch = WatchStub.install();
    }

    @Test
    public void unbindFromTheDeviceGridForgetsTheWatchAndPairsAgain() throws Exception {
        start(false);
        pair();
        tab(0);
        tab(2); // opened while connected: its rescan must not hold the scanner
        tapGrid(8);
        clickInDialog(activity.getString(R.string.OK));
        // After the unbind the same watch has to pair again from the start, and its name back in
        // textView4 shows that it is bound again.
        assertForgotten();
        pair();
        assertEquals(WatchStub.NAME, text(R.id.textView4));
    }

    @Test
    public void anUnbindRefusedAfterAnEarlierOneKeepsTheWatch() throws Exception {
        start(false);
        pair();
        tapGrid(8);
        clickInDialog(activity.getString(R.string.OK));
        assertForgotten();
        pair();
        // meanwhile the binding has ended at the server, which refuses the next unbind
        post("api/device/unbind", prefs("login").getString("token", ""), new FormBody.Builder().add("deviceCode", WatchStub.MAC));
        tapGrid(8);
        clickInDialog(activity.getString(R.string.OK));
        waitUntil("refused", () -> ShadowToast.showedToast("device is not bound to you"));
        // Gives any late unbind handling a second to run before checking that the refusal left the
        // MAC, the connection and the name in place.
        idleFor(1000);
        assertEquals(WatchStub.MAC, prefs("bleDevice").getString("bleMac", null));
        assertTrue(watch.isConnected());
        assertEquals(WatchStub.NAME, text(R.id.textView4));
    }

    @Test
    public void unbindAtOnceAfterOpeningTheDeviceTabWhileConnected() throws Exception {
        startBound();
        // Counts the 0x04, 0x21 frames the watch has already received, so the comparison after the
        // unbind catches any extra ones.
        int syncs = watch.received(0x04, 0x21).size();
        tab(0);
        tab(2);
        tapGrid(8);
        clickInDialog(activity.getString(R.string.OK));
        assertForgotten();
        assertEquals(syncs, watch.received(0x04, 0x21).size()); // no second connect and sync
        // After five seconds of looper time, tab 0 must still bring Home to the top, so the
        // unbound app still navigates.
        pump(5000);
        tab(0);
        assertTrue(onTop(HomeFragment.class));
    }

    @Test
    public void resetSendsTheResetCommandAndUnbinds() throws Exception {
        startBound();
        moreSettings(7);
        // a request that never ends holds the one-at-a-time server, so the watch's reset ack comes first
        try (Socket slow = new Socket("localhost", 18080)) {
            // The headers promise a 9-byte body that never arrives, so the server stays on this
            // request until the socket closes at the end of the try block; the 100 ms sleep lets
            // it accept the connection before the OK tap.
            slow.getOutputStream().write("POST /api/x HTTP/1.1\r\nHost: x\r\nContent-Length: 9\r\n\r\n".getBytes());
            Thread.sleep(100);
            clickInDialog(activity.getString(R.string.OK));
            idleFor(1000);
            // Exactly one 0x01, 0x04 frame reaches the watch while the server is still held.
            assertEquals(1, watch.received(0x01, 0x04).size());
        }
        // Runs after the slow socket has closed, so the unbind request can now reach the server.
        assertForgotten();
    }

    @Test
    public void resetAfterPairingOnTheScanScreenClearsTheLabel() throws Exception {
        start(false);
        pair();
        moreSettings(7);
        clickInDialog(activity.getString(R.string.OK));
        assertForgotten();
    }

    @Test
    public void clearDataEmptiesTheTablesAndTheSportCard() throws Exception {
        watch.setSportReport(Calendar.getInstance(), 600, 3, 800, 40, 500, 0);
        start(false);
        MyDBManager db = MyDBManager.getInstance(activity);
        String day = "2026-01-01";
        db.addActivityData(new ActivityModel(day, 1, 2, 3));
        db.addSleepData(new SleepModel(day, 1, 2, 3));
        db.addXinlvData(new XinlvModel(day, 70));
        db.addXueyaData(new XueyaModel(day, 120, 80));
        db.addXueyangData(new XueyangModel(day, 98));
        pair();
        RecyclerView cards = laidOut(activity.findViewById(R.id.home_list));
        // Four cards once the watch's sport report has synced; after clearing, the count drops to
        // 3, so clearing also removes the sport card.
        assertEquals(4, cards.getAdapter().getItemCount());

        moreSettings(6);
        // Summing every query lets one assertion cover all six stores, the sport data included.
        assertEquals(0, db.queryActivityData(day).size() + db.querySleepData(day).size() + db.queryXinlvData(day).size()
                + db.queryXueyaData(day).size() + db.queryXueyangData(day).size() + db.querySportsData("", 0, 3).size());
        assertEquals(3, cards.getAdapter().getItemCount());
    }

    /** The watch forgotten: no MAC stored, disconnected, the Device tab without its name. */
    private void assertForgotten() throws InterruptedException {
        // Polls because the MAC is removed asynchronously; the extra idle lets the disconnect and
        // the label update follow.
        waitUntil("unbound", () -> prefs("bleDevice").getString("bleMac", null) == null);
        idleFor(1000);
        assertFalse(watch.isConnected());
        assertEquals(activity.getString(R.string.Device_Status), text(R.id.textView4));
    }

    /** Device grid → Settings, then a row of its list. */
    private void moreSettings(int row) {
        // Grid cell 3 opens Settings.
        tapGrid(3);
        row(R.id.more_set_listview, row);
    }
}
