/*
 * Robolectric tests of binding and syncing a watch from the Device tab. A WatchStub is installed
 * before every test. Tests then scan, bind and wait for the link, and check what MainActivity and
 * the Home tab show and the order of commands the watch received. Others check how the app behaves
 * when the link drops or Bluetooth is switched off. Command order is read from watch.commands as
 * group/command pairs in two-digit hex.
 */
package com.zentetor.honglinapp.device;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import watchstub.WatchStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device tab → connect: scan, bind, connect, back on the Device tab with the watch's name. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest extends AppTestSupport {

    /**
     * Installing the watch before each test makes a scan find one device, which the tests rely on
     * when they take the first row.
     */
    @Before
    public void watchInRange() {
        watch = WatchStub.install();
    }

    @Test
    public void scanBindAndConnectShowTheWatchOnTheDeviceTab() throws Exception {
        start(false);
        ListView list = scan();
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.item_text);
        // Each row shows the watch's name and its address on two lines.
        assertEquals(WatchStub.NAME + "\n" + WatchStub.MAC, row.getText().toString());
        bindFirst(list);
        waitUntil("connected", watch::isConnected);
        // The extra idle time after connecting lets the bind screens close and the sync run before
        // the bound state is read.
        idleFor(3000);

        // An empty back stack means the scan and bind screens were popped and the Device tab shows
        // again.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(WatchStub.NAME, text(R.id.textView4));
        SharedPreferences bound = prefs("bleDevice");
        assertEquals(WatchStub.MAC, bound.getString("bleMac", null));
        assertEquals(WatchStub.NAME, bound.getString("bleName", null));
    }

    @Test
    public void searchingAgainWithBluetoothSwitchedOffSwitchesItOnAndFindsTheWatch() throws Exception {
        start(false);
        ListView list = scan();
        idleFor(7000); // the scan has ended
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap(view(R.id.search_suc_refresh));
        // Refresh must switch Bluetooth back on by itself and scan again, ending with the list
        // visible and holding one row.
        waitUntil("found again", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void laterConnectsLeaveTheOpenScreenWhereItIs() throws Exception {
        start(false);
        pair();
        // The screen opened from grid position 3 must stay on top through both reconnects below;
        // the last assertion expects MoreSetFragment there.
        tapGrid(3);
        // the watch drops and MyBleManager connects it again
        shadowOf(BleManager.getInstance().getBluetoothGatt(MyBleManager.getInstance().connectDevice))
                .notifyDisconnection(WatchStub.MAC);
        idle();
        waitUntil("reconnected", watch::isConnected);
        pump(3000);
        // the link ends, and MainActivity connects again when Bluetooth comes back
        BleManager.getInstance().disconnect(MyBleManager.getInstance().connectDevice);
        bluetoothOn();
        pump(10000);
        assertTrue(onTop(MoreSetFragment.class));
    }

    @Test
    public void syncAfterConnectingRunsToItsEnd() throws Exception {
        // The stub is loaded with a serial, a firmware version, settings and one record of each
        // kind before the app starts, so the first sync has data to fetch and Home has values to
        // show.
        watch.setDeviceSn(1, 2, 3, 4);
        watch.setFirmwareVersion(1, 5);
        watch.settings.put(0x02, new byte[]{(byte) 0xF0, 0, 0, 0x1F, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        watch.setSleep(0, 85, new int[]{23, 0, 2}, new int[]{6, 30, 0});
        watch.setSpo2(0, 8, 0, 97);
        watch.setHeartRate(0, 8, 0, 72);
        watch.setActivity(0, 9, 1234, 56, 789);
        start(false);
        pair();

        StringBuilder order = new StringBuilder();
        for (WatchStub.Command c : watch.commands) {
            order.append(String.format("%02x/%02x ", c.group, c.cmd));
        }
        // The string is the full sync sequence: any command added, dropped or reordered fails it,
        // and a sync that stops early leaves the tail missing.
        assertEquals("04/21 02/03 04/02 07/01 12/06 09/01 06/01 05/01 0a/01 03/03 12/05 ", order.toString());
        assertEquals("1.2.3.4", activity.deviceSn);
        assertEquals("1.5", activity.nowOTAVersion);
        // The step goal comes from the settings placed on the stub above and appears below as the
        // denominator in 1234/8000.
        assertEquals(8000, activity.bushuTaget);
        // the time set on the watch: year-2000:6 | month:4 | day:5 in the top of a big-endian word
        byte[] time = watch.settings.get(0x03);
        // The four bytes are joined big-endian, first byte highest, into one 32-bit pattern held
        // in an int.
        int word = (time[0] & 0xFF) << 24 | (time[1] & 0xFF) << 16 | (time[2] & 0xFF) << 8 | (time[3] & 0xFF);
        Calendar now = Calendar.getInstance();
        // The year sits in the top six bits, so >>> 26 reads it without sign extension; month and
        // day use >> with masks, which strip any sign bits. For example, month 12 is stored as 12
        // << 22 and read back as word >> 22 & 0x0F = 12.
        assertEquals(now.get(Calendar.YEAR) - 2000, word >>> 26);
        assertEquals(now.get(Calendar.MONTH) + 1, word >> 22 & 0x0F);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), word >> 17 & 0x1F);
        // the firmware check at the server finds 2.1, newer than the watch's 1.5
        waitUntil("update prompt", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), TextView.class, activity.getString(R.string.update)) != null);

        tab(0);
        idleFor(1000);
        View home = laidOut(activity.findViewById(R.id.home_list));
        assertEquals("1234/8000", text(R.id.home_bushu));
        assertEquals("85", text(R.id.home_sleep_score));
        // Heart rate 72 and blood oxygen 97 from the stub are looked up as texts anywhere in the
        // laid-out list, not by view ID.
        assertNotNull(find(home, TextView.class, "72"));
        assertNotNull(find(home, TextView.class, "97"));
    }

    @Test
    public void linkEndingDuringTheNotificationSetupLeavesTheAppWorking() throws Exception {
        start(false);
        bindFirst(scan());
        // This waits only for MyBleManager to hold a device, not for the watch to report a
        // connection, so the disconnect below lands while setup is still running.
        waitUntil("connected", () -> MyBleManager.getInstance().connectDevice != null);
        // the link ends before the notifications are all on
        BleManager.getInstance().disconnect(MyBleManager.getInstance().connectDevice);
        pump(3000);
        bluetoothOn();
        // Across the drop and the reconnect, exactly one 03/03 command must reach the watch.
        assertEquals(1, watch.received(3, 3).size());
    }

    @Test
    public void aLongNightInTwoPacketsKeepsTheSyncInOrder() throws Exception {
        // 100 sleep points, 22:00 on in 5-minute steps, do not fit in one packet
        int[][] points = new int[100][];
        for (int i = 0; i < 100; i++) {
            // t counts minutes from midnight. For example, i = 30 gives 1320 + 150 = 1470, which
            // is hour 1470 / 60 % 24 = 0 and minute 30. The third value alternates between 1 and
            // 2.
            int t = 22 * 60 + 5 * i;
            points[i] = new int[]{t / 60 % 24, t % 60, 1 + i % 2};
        }
        watch.setSleep(0, 85, points);
        start(false);
        bindFirst(scan());
        waitUntil("connected", watch::isConnected);
        pump(3000);

        StringBuilder order = new StringBuilder();
        for (WatchStub.Command c : watch.commands) {
            order.append(String.format("%02x/%02x ", c.group, c.cmd));
        }
        // This is the same order as the single-packet sync, so a night split over two packets must
        // not change or interleave the commands.
        assertEquals("04/21 02/03 04/02 07/01 12/06 09/01 06/01 05/01 0a/01 03/03 12/05 ", order.toString());
        tab(0);
        idleFor(1000);
        assertEquals("85", text(R.id.home_sleep_score));
    }
}
