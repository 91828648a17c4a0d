package com.zentetor.honglinapp.home;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.util.MyDBManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import androidx.fragment.app.Fragment;
import watchstub.WatchStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the Home and health detail tests: start MainActivity with a bound watch, tap, wait. */
class Issue11Support {

    /** yyyy-MM-dd of daysAgo days before today. */
    static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * Runs the main looper for the given time, letting the watch and background work answer; fails
     * instead of hanging when the app and the watch keep exchanging messages without end.
     */
    static void pump(long millis) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int tasks = 0;
        for (long t = 0; t < millis; t += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            while (!looper.isIdle()) {
                assertTrue("endless message exchange", ++tasks < 20000);
                looper.runOneTask();
            }
            if (t % 250 == 0) {
                Thread.sleep(2);
            }
        }
    }

    /**
     * MainActivity (AppTestSupport.startMain) with the watch bound (its MAC saved as after pairing)
     * but not yet connected, in a fresh process: no database open yet, no watch connection.
     */
    static MainActivity startMain() throws InterruptedException {
        ReflectionHelpers.setStaticField(MyDBManager.class, "instance", null);
        MyBleManager.getInstance().connectDevice = null;
        MyBleManager.getInstance().sendCommand = null;
        AppTestSupport.prefs("bleDevice").edit().putString("bleMac", WatchStub.MAC).commit();
        return AppTestSupport.startMain();
    }

    /** Bluetooth comes on: MainActivity rescans for the bound watch, connects and runs its sync. */
    static void connect(WatchStub watch) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        pump(12000);
        assertEquals(true, watch.isConnected());
    }

    /** A user's tap (taps closer than 500 ms apart are dropped by the app) and what follows it. */
    static void tap(View view) throws InterruptedException {
        Thread.sleep(550);
        view.performClick();
        pump(3000);
    }

    /** The view of the screen on top (the last fragment added). */
    static View top(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).getView();
    }

    /** Home card row 0 heart rate, 1 blood pressure, 2 SpO2. */
    static View card(MainActivity activity, int row) {
        return ((ViewGroup) activity.findViewById(R.id.home_list)).getChildAt(row);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Asserts the text, waiting up to 5 s for figures computed on a background thread. */
    static void assertText(String expected, View root, int id) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(text(root, id)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(expected, text(root, id));
    }

    /** Taps the screen's back button and checks that Home is showing again with its tab bar. */
    static void back(MainActivity activity) throws InterruptedException {
        tap(top(activity).findViewById(R.id.back));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom_tab_bar).getVisibility());
        assertEquals(true, activity.findViewById(R.id.home_list).isShown());
    }
}
