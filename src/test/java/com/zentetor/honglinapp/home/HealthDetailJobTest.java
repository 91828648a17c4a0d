/*
 * Checks the activity, sleep, heart-rate, blood-pressure and SpO2 detail screens against figures
 * the watch stub holds for today, yesterday and two days ago. setUp loads those figures, stores
 * the watch MAC and switches Bluetooth on, so Home syncs before any test taps a card. Each test
 * then reads today's values, queries the SQLite rows the sync wrote for past days, switches to
 * week or month and checks the averages, steps back a day with the left arrow and returns.
 * Activity divides its totals by every day in the range, while sleep and the three readings
 * average only the days that hold data.
 */
package com.zentetor.honglinapp.home;

import android.view.View;

import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.R;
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
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import watchstub.WatchStub;

import static org.junit.Assert.assertEquals;

/**
 * The five health detail screens, each opened from Home with a watch that holds today and the two
 * days before: today's figures, the past days stored in SQLite, week and month, the left arrow,
 * and back to Home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class HealthDetailJobTest extends AppTestSupport {

    /**
     * Taken after startMain, because getInstance is given the running activity.
     */
    private MyDBManager db;

    @Before
    public void setUp() throws Exception {
        watch = WatchStub.install();
        watch.setFirmwareVersion(2, 1);
        // steps, kcal, metres: today 1234/60/850, yesterday 3000/120/2100, two days ago 5000/200/3500
        watch.setActivity(0, 8, 1000, 50, 700);
        // The second argument is the hour: today's 08:00 and 09:00 entries add up to 1234 steps,
        // 60 kcal and 850 m, and past days are read back by hour index.
        watch.setActivity(0, 9, 234, 10, 150);
        watch.setActivity(1, 7, 3000, 120, 2100);
        watch.setActivity(2, 7, 5000, 200, 3500);
        // today 23:00 light, 01:00 deep, 06:30 awake; yesterday 22:00 light, 02:00 deep, 07:00 awake
        watch.setSleep(0, 85, new int[]{23, 0, 1}, new int[]{1, 0, 2}, new int[]{6, 30, 3});
        watch.setSleep(1, 70, new int[]{22, 0, 1}, new int[]{2, 0, 2}, new int[]{7, 0, 3});
        // Past-day readings at 09:00 land at index 9 of the 24 hourly rows read back below.
        watch.setHeartRate(0, 10, 0, 72);
        watch.setHeartRate(1, 9, 0, 80);
        watch.setHeartRate(2, 9, 0, 96);
        // Blood pressure exists for today and yesterday only, so the week average divides by two.
        watch.setBloodPressure(0, 10, 0, 121, 79);
        watch.setBloodPressure(1, 9, 0, 130, 85);
        watch.setSpo2(0, 10, 0, 97);
        watch.setSpo2(1, 9, 0, 96);
        watch.setSpo2(2, 9, 0, 93);
        // The MAC is stored before start, so the app treats the watch as bound and connects once
        // Bluetooth is on.
        prefs("bleDevice").edit().putString("bleMac", WatchStub.MAC).commit();
        startMain();
        bluetoothOn();
        db = MyDBManager.getInstance(activity);
    }

    @Test
    public void activityShowsTodayStoresPastDaysAndSwitchesRange() throws Exception {
        userTap(activity.findViewById(R.id.home_activity));
        View s = top().getView();
        assertEquals(day(0), text(s, R.id.show_time));
        assertEquals("1234", text(s, R.id.bushu_text));
        assertEquals("60", text(s, R.id.kll_text));
        // 850 m shows as 0.85 km.
        assertEquals("0.85", text(s, R.id.distance_text));
        // 1234 of the 10000-step goal is 12.34%, shown as 12%.
        assertEquals("12%", text(s, R.id.percent_value));
        // Opening the screen sends exactly one 0x05, 0x03 frame to the watch.
        assertEquals(1, watch.received(0x05, 0x03).size());
        ArrayList<ActivityModel> rows = db.queryActivityData(day(1));
        // Past days come back as 24 hourly rows, so index 7 holds the 07:00 entry.
        assertEquals(24, rows.size());
        assertEquals(3000, rows.get(7).bushu);
        assertEquals(5000, db.queryActivityData(day(2)).get(7).bushu);

        userTap(s.findViewById(R.id.week_bt));
        assertEquals(day(6) + "/" + day(0), text(s, R.id.show_time));
        // per-day averages over 7 days: 9234 steps, 380 kcal, 6.45 km
        assertEquals("1319", text(s, R.id.bushu_text));
        assertEquals("54", text(s, R.id.kll_text));
        assertEquals("0.92", text(s, R.id.distance_text));
        userTap(s.findViewById(R.id.month_bt));
        assertEquals(day(29) + "/" + day(0), text(s, R.id.show_time));
        // 9234 / 30 = 307.8 is truncated to 307, so month divides by 30 days whether or not they
        // hold data.
        assertEquals("307", text(s, R.id.bushu_text));

        userTap(s.findViewById(R.id.day_bt));
        // Back to the day view first, then one step back to yesterday.
        userTap(s.findViewById(R.id.left_img));
        assertEquals(day(1), text(s, R.id.show_time));
        assertEquals("3000", text(s, R.id.bushu_text));
        assertEquals("120", text(s, R.id.kll_text));
        assertEquals("2.10", text(s, R.id.distance_text));
        back();
    }

    @Test
    public void sleepShowsTodayStoresPastNightsAndSwitchesRange() throws Exception {
        userTap(activity.findViewById(R.id.home_sleep));
        View s = top().getView();
        assertEquals("85", text(s, R.id.score));
        assertEquals(activity.getString(R.string.good), text(s, R.id.score_statu));
        // Light runs from 23:00 to the deep entry at 01:00, 2h; deep runs from 01:00 to waking at
        // 06:30, 5h30min.
        assertEquals("2h0min", text(s, R.id.light_time));
        assertEquals("5h30min", text(s, R.id.deep_time));
        ArrayList<SleepModel> rows = db.querySleepData(day(1));
        assertEquals(2, rows.size());
        // Yesterday's 22:00 light to 02:00 deep is 240 minutes, and 02:00 to the 07:00 wake is
        // 300.
        assertEquals(240, rows.get(0).sleepTime);
        assertEquals(300, rows.get(1).sleepTime);
        assertEquals(70, rows.get(0).sleepScore);

        userTap(s.findViewById(R.id.week_bt));
        // (85 + 70) / 2 = 77.5 is truncated to 77, which rates medium where 85 rated good; only
        // the two nights with data count.
        assertEquals("77", text(s, R.id.score));
        assertEquals(activity.getString(R.string.medium), text(s, R.id.score_statu));
        // Total is 7h30 + 9h = 16h30 and the average 8h15; bedtimes 23:00 and 22:00 average 22:30,
        // and wake times 06:30 and 07:00 average 06:45.
        assertEquals("16h30min", text(s, R.id.total_time));
        assertEquals("8h15min", text(s, R.id.balance_time));
        assertEquals("22:30", text(s, R.id.balance_start));
        assertEquals("06:45", text(s, R.id.balance_wakeup));

        userTap(s.findViewById(R.id.day_bt));
        assertEquals("85", text(s, R.id.score));
        assertEquals(activity.getString(R.string.good), text(s, R.id.score_statu));
        userTap(s.findViewById(R.id.left_img));
        assertEquals("70", text(s, R.id.score));
        assertEquals(activity.getString(R.string.medium), text(s, R.id.score_statu));
        assertEquals("4h0min", text(s, R.id.light_time));
        assertEquals("5h0min", text(s, R.id.deep_time));
        userTap(s.findViewById(R.id.left_img)); // a night without data
        // A night without data gives a score of 0, rated poor.
        assertEquals("0", text(s, R.id.score));
        assertEquals(activity.getString(R.string.poor), text(s, R.id.score_statu));
        assertEquals("0h0min", text(s, R.id.light_time));
        back();
    }

    @Test
    public void heartRateShowsTodayStoresPastDaysAndHomeStillSyncsAfterwards() throws Exception {
        userTap(card(0));
        View s = top().getView();
        // With a single reading today, the average and the maximum are both 72.
        assertText("72", s, R.id.balance_text);
        assertText("72", s, R.id.max_text);
        ArrayList<XinlvModel> rows = db.queryXinlvData(day(1));
        assertEquals(24, rows.size());
        assertEquals(80, rows.get(9).xinlv);
        assertEquals(96, db.queryXinlvData(day(2)).get(9).xinlv);

        userTap(s.findViewById(R.id.week_bt));
        // (72 + 80 + 96) / 3 = 82.7 is truncated to 82: heart rate averages only the three days
        // with readings, unlike the activity screen's division by 7.
        assertText("82", s, R.id.balance_text);
        assertText("96", s, R.id.max_text);
        assertText("72", s, R.id.min_text);
        userTap(s.findViewById(R.id.day_bt));
        userTap(s.findViewById(R.id.left_img));
        assertText("80", s, R.id.balance_text);

        // back asks the watch for today's activity again, and the dispatcher still takes it to Home
        watch.setActivity(0, 11, 766, 40, 150);
        back();
        // 1234 + 766 = 2000 steps on Home shows that the refreshed figures still reach it after
        // the detail screen closes.
        assertEquals("2000/10000", text(activity.findViewById(R.id.home_activity), R.id.home_bushu));
    }

    @Test
    public void bloodPressureShowsTodayStoresPastDaysAndSwitchesRange() throws Exception {
        userTap(card(1));
        View s = top().getView();
        assertText("121/79", s, R.id.balan_text);
        assertText("121/79", s, R.id.max_text);
        ArrayList<XueyaModel> rows = db.queryXueyaData(day(1));
        assertEquals(24, rows.size());
        assertEquals(130, rows.get(9).highXueya);
        assertEquals(85, rows.get(9).lowXueya);

        // a past day counts the hours that have readings only
        userTap(s.findViewById(R.id.week_bt));
        // (121 + 130) / 2 = 125.5 is truncated to 125, and (79 + 85) / 2 = 82.
        assertText("125/82", s, R.id.balan_text);
        assertText("130/85", s, R.id.max_text);
        assertText("121/79", s, R.id.min_text);
        userTap(s.findViewById(R.id.day_bt));
        userTap(s.findViewById(R.id.left_img));
        assertText("130/85", s, R.id.balan_text);
        back();
    }

    @Test
    public void spo2ShowsTodayStoresPastDaysAndSwitchesRange() throws Exception {
        userTap(card(2));
        View s = top().getView();
        assertText("97", s, R.id.balance_text);
        ArrayList<XueyangModel> rows = db.queryXueyangData(day(2));
        assertEquals(24, rows.size());
        assertEquals(93, rows.get(9).xueyang);

        userTap(s.findViewById(R.id.month_bt));
        // (97 + 96 + 93) / 3 = 95.3 is truncated to 95, and the month spans all three days for the
        // max of 97 and the min of 93.
        assertText("95", s, R.id.balance_text);
        assertText("97", s, R.id.max_text);
        assertText("93", s, R.id.min_text);
        userTap(s.findViewById(R.id.day_bt));
        userTap(s.findViewById(R.id.left_img));
        assertText("96", s, R.id.balance_text);
        back();
    }
}
