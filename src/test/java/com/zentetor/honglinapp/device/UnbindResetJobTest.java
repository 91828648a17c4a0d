package com.zentetor.honglinapp.device;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.home.homeModel.ActivityModel;
import com.zentetor.honglinapp.home.homeModel.SleepModel;
import com.zentetor.honglinapp.home.homeModel.XinlvModel;
import com.zentetor.honglinapp.home.homeModel.XueyaModel;
import com.zentetor.honglinapp.home.homeModel.XueyangModel;
import com.zentetor.honglinapp.util.MyDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.util.Calendar;

import watchstub.WatchStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Unbind from the Device grid, More settings → reset and → clear data. */
@RunWith(RobolectricTestRunner.class)
public class UnbindResetJobTest extends Issue10Support {

    @Test
    public void unbindFromTheDeviceGridForgetsTheWatch() {
        MainActivity activity = start();
        connect(activity, watch);
        clickCell(activity, R.id.sz_list, 8);
        clickAlert(activity.getString(R.string.OK));
        waitFor(() -> stored(activity) == null);
        pump(1);
        assertFalse(watch.isConnected());
        assertEquals(activity.getString(R.string.Device_Status), text(activity, R.id.textView4));
    }

    @Test
    public void resetSendsTheResetCommandAndUnbinds() throws Exception {
        MainActivity activity = startBound(watch);
        moreSettings(activity, 7);
        // a request that never ends holds the one-at-a-time server, so the watch's reset ack comes first
        try (Socket slow = new Socket("localhost", 18080)) {
            slow.getOutputStream().write("POST /api/x HTTP/1.1\r\nHost: x\r\nContent-Length: 9\r\n\r\n".getBytes());
            Thread.sleep(100);
            clickAlert(activity.getString(R.string.OK));
            pump(1);
            assertEquals(1, watch.received(0x01, 0x04).size());
        }
        waitFor(() -> stored(activity) == null);
        pump(1);
        assertFalse(watch.isConnected());
        assertEquals(activity.getString(R.string.Device_Status), text(activity, R.id.textView4));
    }

    @Test
    public void clearDataEmptiesTheTablesAndTheSportCard() {
        watch.setSportReport(Calendar.getInstance(), 600, 3, 800, 40, 500, 0);
        MainActivity activity = start();
        MyDBManager db = MyDBManager.getInstance(activity);
        String day = "2026-01-01";
        db.addActivityData(new ActivityModel(day, 1, 2, 3));
        db.addSleepData(new SleepModel(day, 1, 2, 3));
        db.addXinlvData(new XinlvModel(day, 70));
        db.addXueyaData(new XueyaModel(day, 120, 80));
        db.addXueyangData(new XueyangModel(day, 98));
        connect(activity, watch);
        RecyclerView cards = laidOut(activity, R.id.home_list);
        assertEquals(4, cards.getAdapter().getItemCount());

        moreSettings(activity, 6);
        assertEquals(0, db.queryActivityData(day).size() + db.querySleepData(day).size() + db.queryXinlvData(day).size()
                + db.queryXueyaData(day).size() + db.queryXueyangData(day).size() + db.querySportsData("", 0, 3).size());
        assertEquals(3, cards.getAdapter().getItemCount());
    }

    private static String stored(MainActivity activity) {
        return activity.getSharedPreferences("bleDevice", Context.MODE_PRIVATE).getString("bleMac", null);
    }

    /** Device grid → Settings, then a row of its list. */
    private static void moreSettings(MainActivity activity, int row) {
        clickCell(activity, R.id.sz_list, 3);
        pump(1);
        ListView list = activity.findViewById(R.id.more_set_listview);
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
