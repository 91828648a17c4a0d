/*
 * Checks Home's step and sleep summaries and its three reading cards against the watch stub's
 * figures for today. setUp only loads the watch and stores its MAC, and each test starts the app
 * itself, so one test can look at Home before Bluetooth comes on. Tapping another tab and then tab
 * 0 must make Home fetch and show newer figures.
 */
package com.zentetor.honglinapp.home;

import android.view.View;
import android.view.ViewGroup;

import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import watchstub.WatchStub;

import static org.junit.Assert.assertEquals;

/** Home: the watch's figures on the summaries and cards, and the refresh when the Home tab comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class HomeJobTest extends AppTestSupport {


    @Before
    public void setUp() throws Exception {
        watch = WatchStub.install();
        watch.setFirmwareVersion(2, 1);
        // Hours 8 and 9 add up to 1234 steps, 60 kcal and 850 m, shown as 1234/10000, 60 and 0.85.
        watch.setActivity(0, 8, 1000, 50, 700);
        watch.setActivity(0, 9, 234, 10, 150);
        watch.setSleep(0, 85, new int[]{23, 0, 1}, new int[]{1, 0, 2}, new int[]{6, 30, 3});
        // 68 at 09:00 then 72 at 10:00, so a card showing 72 tells the latest reading apart from
        // the 70 an average would give.
        watch.setHeartRate(0, 9, 0, 68);
        watch.setHeartRate(0, 10, 0, 72);
        watch.setBloodPressure(0, 10, 0, 121, 79);
        watch.setSpo2(0, 10, 0, 97);
        prefs("bleDevice").edit().putString("bleMac", WatchStub.MAC).commit();
    }

    /**
     * The step summary is steps over the 10000 goal.
     */
    private void assertHome(String steps) {
        assertEquals(steps, text(activity.findViewById(R.id.home_activity), R.id.home_bushu));
        assertEquals("85", text(activity.findViewById(R.id.home_sleep), R.id.home_sleep_score));
        // the latest reading of the day
        assertEquals("72", text(card(0), R.id.item_value));
        assertEquals("121/79", text(card(1), R.id.item_value));
        assertEquals("97", text(card(2), R.id.item_value));
    }

    @Test
    public void homeShowsTheWatchDataAndRefreshesOnTheHomeTab() throws Exception {
        startMain();
        bluetoothOn();
        assertHome("1234/10000");
        assertEquals("60", text(activity.findViewById(R.id.home_activity), R.id.home_kll));
        assertEquals("0.85", text(activity.findViewById(R.id.home_activity), R.id.home_distance));
        assertEquals(day(0), text(card(0), R.id.time));

        // A third hour brings today to 2000 steps and 100 kcal, which Home shows only if leaving
        // and reselecting tab 0 fetches again.
        watch.setActivity(0, 11, 766, 40, 150);
        ViewGroup tabs = activity.findViewById(R.id.tab_bar);
        userTap(tabs.getChildAt(1));
        userTap(tabs.getChildAt(0));
        assertEquals("2000/10000", text(activity.findViewById(R.id.home_activity), R.id.home_bushu));
        assertEquals("100", text(activity.findViewById(R.id.home_activity), R.id.home_kll));
    }

    @Test
    public void detailsOpenedBeforeTheWatchConnectsShowZerosAndLeaveTheSyncWorking() throws Exception {
        startMain();
        // Before Bluetooth is on nothing has synced, so Home shows zero steps.
        assertEquals("0/10000", text(activity.findViewById(R.id.home_activity), R.id.home_bushu));

        userTap(activity.findViewById(R.id.home_activity));
        assertEquals("0", text(top().getView(), R.id.bushu_text));
        assertEquals(activity.getString(R.string.Not_connected), ShadowToast.getTextOfLatestToast());
        back();
        // no sleep yet: Home still hands the screen a score
        userTap(activity.findViewById(R.id.home_sleep));
        View s = top().getView();
        assertEquals("0", text(s, R.id.score));
        assertEquals("0h0min", text(s, R.id.deep_time));
        back();

        bluetoothOn();
        // The same figures as the connected test once Bluetooth comes on, so the detail screens
        // opened while disconnected left the sync working.
        assertHome("1234/10000");
    }
}
