/*
 * Checks automatic reconnection by the stored MAC. A simulated GATT disconnect must lead the app
 * to find the watch again and resync exactly once. A bound watch must also be reconnected when the
 * app starts.
 */
package com.zentetor.honglinapp.device;

import com.clj.fastble.BleManager;
import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import watchstub.WatchStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Reconnect: a bound watch is found again by its stored MAC after it drops or the app starts again. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectJobTest extends AppTestSupport {

    @Before
    public void watchInRange() {
        watch = WatchStub.install();
    }

    @Test
    public void reconnectsAfterTheWatchDrops() throws Exception {
        start(false);
        pair();
        // Robolectric's GATT shadow reports the drop as if the link were lost.
        shadowOf(BleManager.getInstance().getBluetoothGatt(MyBleManager.getInstance().connectDevice))
                .notifyDisconnection(WatchStub.MAC);
        idle();
        // Counts the 0x04, 0x21 commands so far, so the reconnect must add exactly one.
        int syncs = watch.received(0x04, 0x21).size();

        waitUntil("connected", watch::isConnected);
        idleFor(3000);
        assertEquals(WatchStub.MAC, MyBleManager.getInstance().connectDevice.getMac());
        assertEquals(syncs + 1, watch.received(0x04, 0x21).size());
        assertEquals(WatchStub.NAME, text(R.id.textView4));
    }

    @Test
    public void reconnectsByStoredMacWhenTheAppStartsAgain() throws Exception {
        startBound();
        assertEquals(WatchStub.NAME, text(R.id.textView4));
        // One 0x12, 0x05 command after start means one sync ran.
        assertEquals(1, watch.received(0x12, 0x05).size());
    }
}
