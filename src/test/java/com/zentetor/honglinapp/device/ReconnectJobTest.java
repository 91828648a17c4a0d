package com.zentetor.honglinapp.device;

import com.clj.fastble.BleManager;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import watchstub.WatchStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Reconnect: a bound watch is found again by its stored MAC after it drops or the app starts again. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectJobTest extends Issue10Support {

    @Test
    public void reconnectsAfterTheWatchDrops() {
        MainActivity activity = start();
        connect(activity, watch);
        shadowOf(BleManager.getInstance().getBluetoothGatt(MyBleManager.getInstance().connectDevice))
                .notifyDisconnection(WatchStub.MAC);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int syncs = watch.received(0x04, 0x21).size();

        waitFor(watch::isConnected);
        pump(3);
        assertEquals(WatchStub.MAC, MyBleManager.getInstance().connectDevice.getMac());
        assertEquals(syncs + 1, watch.received(0x04, 0x21).size());
        assertEquals(WatchStub.NAME, text(activity, R.id.textView4));
    }

    @Test
    public void reconnectsByStoredMacWhenTheAppStartsAgain() throws Exception {
        MainActivity activity = startBound(watch);
        assertEquals(WatchStub.NAME, text(activity, R.id.textView4));
        assertEquals(1, watch.received(0x12, 0x05).size());
    }
}
