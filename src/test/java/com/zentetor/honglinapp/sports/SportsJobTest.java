/*
 * Runs the sport screens of MainActivity under Robolectric and checks what they show, store and
 * send. Each test seeds or reads MyDBManager with SportsModel rows built by record(), starts
 * MainActivity with the inherited startMain, and moves through tabs and views with the
 * AppTestSupport helpers, idling the main looper between steps. Positions reach the app only
 * through listenerOf(), which pulls the private AMapLocationListener out of a screen so a test can
 * call onLocationChanged itself. gpsRequests() counts the GPS provider's open requests, so a count
 * that falls back shows that a screen released its location. Several steps sleep in real time
 * because the app's clocks, timers and tap guards run on the wall clock, not on the paused looper.
 */
package com.zentetor.honglinapp.sports;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.sports.sportsModel.SportsModel;
import com.zentetor.honglinapp.util.MyDBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import watchstub.WatchStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 12: the Sport tab, the GO workout, the sport records opened from Home and the watch-driven sport,
 * each from MainActivity as a user reaches it. No GPS fix comes by itself under Robolectric: the tests hand
 * AMapLocation fixes to the listener the screen registers with AMap's location client.
 */
@RunWith(RobolectricTestRunner.class)
public class SportsJobTest extends AppTestSupport {
    /**
     * The Application under test, taken from the AppTestSupport helper; JUnit builds a new
     * instance, and so a new field, for every test.
     */
    private final Application app = app();
    /**
     * Today's date in the same yyyy-MM-dd form as SportsModel.dayTime, so records built with it
     * count as today's; it is fixed when the test instance is created.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));

    @Before
    public void setUp() {
        // Granted before every test so the location and storage checks the screens make find these
        // permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gpsOn();
    }

    private SportsModel record(String beginTime, int type, int distance) {
        SportsModel m = new SportsModel();
        // The first ten characters of beginTime, e.g. "2024-03-14 09:00:00" gives "2024-03-14";
        // duration 600 and kll 77 are the same for every record, and that 77 is what the
        // basketball record shows later.
        m.dayTime = beginTime.substring(0, 10);
        m.beginTime = beginTime;
        m.sportsType = type;
        m.distance = distance;
        m.duration = 600;
        m.kll = 77;
        return m;
    }

    /** A fix as AMap's location client delivers it. */
    private static AMapLocation fix(double lat, double lng) {
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        return location;
    }

    /** The listener a screen (Sport tab, workout) registered with AMap's location client. */
    private static AMapLocationListener listenerOf(Object screen) throws Exception {
        // getDeclaredField looks only at the screen's own class, so a screen whose listener sits
        // in a superclass or under another name makes this throw NoSuchFieldException.
        Field field = screen.getClass().getDeclaredField("mapLocationListener");
        field.setAccessible(true);
        return (AMapLocationListener) field.get(screen);
    }

    /** Location updates asked of the GPS provider (AMap's location clients and the maps' own location). */
    private static int gpsRequests() {
        // Counts requests still registered on the shadow LocationManager, so it rises when a
        // screen starts location and falls again when that screen removes its updates.
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    @Test
    public void sportTabShowsTodaysDistanceOfEachTypeAndSharesTheBleLog() throws Exception {
        // Two of today's walks, 1000 m and 500 m, and one from another day; only today's add up,
        // 1500 m shown as 1.50 km.
        MyDBManager db = MyDBManager.getInstance(app);
        db.addSportsData(record(today + " 08:00:00", 1, 1000));
        db.addSportsData(record(today + " 09:00:00", 1, 500));
        db.addSportsData(record("2024-03-14 09:00:00", 1, 700));
        startMain();

        tab(1);
        assertEquals("1.50", text(R.id.distance_value));
        RecyclerView heads = (RecyclerView) view(R.id.head_bt_list);
        // The second head button switches the screen to another sport; none of the seeded records
        // are of that sport, so its distance reads 0.00.
        heads.getChildAt(1).performClick();
        idle();
        assertEquals(activity.getString(R.string.Outdoor_running_mileage), text(R.id.head_title));
        assertEquals("0.00", text(R.id.distance_value));

        // Empties the queue of started activities so that the next one read is the share chooser.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        // The text the top-right button writes to Documents/android_log.txt before sharing; the
        // file must hold exactly this text.
        MyBleManager.getInstance().logStr = "frame log\n";
        view(R.id.top_right_bt).performClick();
        File log = new File(app.getExternalFilesDir("Documents"), "android_log.txt");
        assertEquals("frame log\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out through the app's FileProvider under its documents path, as a content
        // URI rather than a file URI.
        assertEquals("content://com.zentetor.honglinapp.fileprovider/documents/android_log.txt", uri.toString());
    }

    @Test
    public void sportTabLetsGoOfItsLocationAndReceiverWhenTheAppIsClosed() throws Exception {
        startMain();
        // GPS requests held by the first Sport tab, the level the count must fall back to once
        // that tab is closed.
        int asked = gpsRequests();
        // Closed and opened again: only the new Sport tab asks for location and takes the refresh broadcast.
        startMain();
        waitUntil("the closed Sport tab's location to end", () -> gpsRequests() == asked);
        // Exactly one refreshSports_dis receiver means the closed tab unregistered its own; two
        // would mean it still takes the broadcast.
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            receivers += w.intentFilter.hasAction("refreshSports_dis") ? 1 : 0;
        }
        assertEquals(1, receivers);
    }

    @Test
    public void workoutCountsDownTracksFixesAndSavesTheRun() throws Exception {
        startMain();
        assertNotNull(activity.userInfo);
        tab(1);
        view(R.id.sports_go).performClick();
        idle();
        InSportFragment workout = (InSportFragment) top();
        // The workout hides the bottom tab bar and first shows a countdown, which four seconds of
        // looper time run out.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_bottom_tab_bar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.countdown_view).getVisibility());
        idleFor(4000);
        assertEquals(View.GONE, view(R.id.countdown_view).getVisibility());
        // The workout clock runs on real time, so the test sleeps instead of advancing the looper;
        // time_text has the fixed HH:MM:SS form, so comparing the strings compares the times.
        Thread.sleep(1100);
        idle();
        assertTrue(text(R.id.time_text).compareTo("00:00:01") >= 0);

        view(R.id.pause_bt).performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.two_bt_view).getVisibility());
        android.graphics.Rect lock = new android.graphics.Rect(), resume = new android.graphics.Rect();
        view(R.id.lock_bt).getGlobalVisibleRect(lock);
        view(R.id.continue_bt).getGlobalVisibleRect(resume);
        // Both pause buttons must be on screen and apart, so a tap meant for one cannot land on
        // the other.
        assertFalse(lock.isEmpty() || resume.isEmpty() || android.graphics.Rect.intersects(lock, resume));
        // While paused, the clock must not move across a real second.
        String paused = text(R.id.time_text);
        Thread.sleep(1100);
        idle();
        assertEquals(paused, text(R.id.time_text));

        AMapLocationListener gps = listenerOf(workout);
        // Two positions 0.001 degree of latitude apart, handed straight to the workout's own
        // listener.
        gps.onLocationChanged(fix(31.0, 121.0));
        gps.onLocationChanged(fix(31.001, 121.0));
        idle();
        // 0.001 degree of latitude is 110 whole metres; kcal = 1.036 x 60 kg x km.
        assertEquals("0.11", text(R.id.distance_text));
        // 1.036 x 60 x 0.11 = 6.84, shown as 6: the fraction is dropped.
        assertEquals("6", text(R.id.kll_text));
        // Pace: seconds per km. The counter stands one past the second on show.
        int secs = (Integer.parseInt(paused.substring(6)) + 1) * 1000 / 110;
        // E.g. paused at "00:00:02" gives 3 s x 1000 / 110 m = 27 s per km, shown 00'27"; only the
        // seconds field is read, which holds while the run is under a minute.
        assertEquals(String.format("%02d'%02d\"", secs / 60, secs % 60), text(R.id.peisu_text));

        // The lock button toggles the lock overlay on and then off again.
        view(R.id.lock_bt).performClick();
        assertEquals(View.VISIBLE, view(R.id.lock_view).getVisibility());
        view(R.id.lock_bt).performClick();
        assertEquals(View.GONE, view(R.id.lock_view).getVisibility());
        view(R.id.continue_bt).performClick();
        Thread.sleep(1100);
        idle();
        assertEquals(View.VISIBLE, view(R.id.pause_bt).getVisibility());
        // After continue, the clock moves on past the paused reading.
        assertTrue(text(R.id.time_text).compareTo(paused) > 0);

        // The map button shows the live run; the next fix updates it.
        int asked = gpsRequests();
        // The count was taken before the map opens, so the first wait sees the live map's own
        // request and the later wait sees it end.
        view(R.id.map_bt).performClick();
        idle();
        waitUntil("the live map's location", () -> gpsRequests() > asked);
        assertTrue(top() instanceof RunDetailFragment);
        assertEquals(View.VISIBLE, view(R.id.insports_view).getVisibility());
        assertEquals("0.11", text(R.id.insports_distance));
        // The track so far goes to the map (AMap draws nothing under Robolectric).
        assertEquals(2, ((SportsModel) top().getArguments().getParcelable("model")).latArr.size());
        // A third position 0.001 degree further: 220 m in all, and the open map's distance follows
        // it to 0.22.
        gps.onLocationChanged(fix(31.002, 121.0));
        idle();
        assertEquals("0.22", text(R.id.insports_distance));
        view(R.id.back).performClick();
        idle();
        // Back from the map, its location request must end, returning the count to the level taken
        // before it opened.
        waitUntil("the closed map's location to end", () -> gpsRequests() == asked);

        // Ending: hold the end button, then confirm.
        View end = view(R.id.longClickView);
        // A press held for 1.6 s of looper time before release is what brings up the save dialog.
        long t = SystemClock.uptimeMillis();
        end.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleFor(1600);
        end.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(activity.getString(R.string.Whether_to_save), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickInDialog(activity.getString(R.string.OK));

        // The saved run keeps the latest distance, 220 m, and all three track points.
        List<SportsModel> saved = MyDBManager.getInstance(app).querySportsData(today, 1, 2);
        assertEquals(1, saved.size());
        assertEquals(220, saved.get(0).distance);
        assertEquals(3, saved.get(0).latArr.size());
        // After saving, the tab bar is back and the Sport tab shows today's 0.22 km.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom_tab_bar).getVisibility());
        assertEquals("0.22", text(R.id.distance_value));
        tab(0);
        assertEquals(activity.getString(R.string.walk), homeCardText(R.id.sports_text));
        // 13 is 1.036 x 60 x 0.22 = 13.68 with the fraction dropped, as with the 6 above.
        assertEquals("13", homeCardText(R.id.item_value));
    }

    @Test
    public void workoutUnder100mSavesNothing() throws Exception {
        startMain();
        tab(1);
        view(R.id.sports_go).performClick();
        idleFor(4000);
        AMapLocationListener gps = listenerOf(top());
        gps.onLocationChanged(fix(31.0, 121.0));
        // 0.0008 degree is 88 m by the 110 m per 0.001 degree rule, under the 100 m a run needs to
        // be saved.
        gps.onLocationChanged(fix(31.0008, 121.0));
        // Back during a workout asks before leaving; OK then ends it, and the short run is turned
        // away with a toast.
        view(R.id.back).performClick();
        idle();
        clickInDialog(activity.getString(R.string.OK));
        assertEquals(activity.getString(R.string.need_more_sport), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MyDBManager.getInstance(app).querySportsData("", 0, 3).size());
        assertTrue(top() instanceof SportsFragment);
    }

    @Test
    public void homeSportCardOpensTheRecordOfItsType() throws Exception {
        SportsModel walk = record(today + " 08:00:00", 1, 1234);
        // Track points are degrees x 100 as whole numbers, the same form the 12/03 frames carry:
        // 3100 is 31.00.
        walk.latArr.add(3100);
        walk.lngArr.add(12100);
        walk.latArr.add(3101);
        walk.lngArr.add(12100);
        MyDBManager.getInstance(app).addSportsData(walk);
        startMain();
        assertNotNull(activity.userInfo);

        // Baseline for the check that opening a stored record starts no location request.
        int asked = gpsRequests();
        homeCard().performClick();
        idle();
        assertTrue(top() instanceof RunDetailFragment);
        // A finished record shows its stored track and asks for no location.
        Thread.sleep(300);
        idle();
        assertEquals(asked, gpsRequests());
        assertEquals(activity.getString(R.string.walk), text(R.id.nav_title));
        // 1234 m shows as 1.23 km, and the 08:00:00 begin time as 08:00.
        assertEquals("1.23", text(R.id.distance));
        assertEquals("08:00", text(R.id.start_time));
        assertEquals(2, ((SportsModel) top().getArguments().getParcelable("model")).latArr.size());
        view(R.id.back).performClick();
        idle();

        // A basketball record at 09:00, later than the walk; the card now opens it in the
        // non-distance screen, whose value_text shows the record's kll of 77.
        MyDBManager.getInstance(app).addSportsData(record(today + " 09:00:00", 4, 0));
        // Leaving Home and coming back lets the card pick up the record just added.
        tab(1);
        tab(0);
        idleFor(600);
        homeCard().performClick();
        idle();
        assertTrue(top() instanceof OtherSportsFragment);
        assertEquals(activity.getString(R.string.basketball), text(R.id.nav_title));
        assertEquals("77", text(R.id.value_text));
        view(R.id.back).performClick();
        idle();

        // A ride's pace is stored in seconds per km, as the speed cell reads it: 300 is 05'00" and 12 km/h.
        SportsModel ride = record(today + " 10:00:00", 3, 2000);
        ride.peisu = 300;
        MyDBManager.getInstance(app).addSportsData(ride);
        tab(1);
        tab(0);
        idleFor(600);
        homeCard().performClick();
        idle();
        RecyclerView cells = (RecyclerView) view(R.id.data_list);
        // Cells 4 and 5 hold pace and speed: 3600 s / 300 s per km = 12 km per hour, shown with
        // two decimals.
        assertEquals("05'00\"", text(item(cells, 4), R.id.top_text));
        assertEquals("12.00", text(item(cells, 5), R.id.top_text));
    }

    @Test
    public void watchSportGetsGpsEvery3sAndItsReportIsSaved() throws Exception {
        // Stores the WatchStub's MAC as the bound device and grants the Bluetooth permissions the
        // reconnect needs.
        app.getSharedPreferences("bleDevice", 0).edit().putString("bleMac", WatchStub.MAC).commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        WatchStub watch = WatchStub.install();
        startMain();
        assertNotNull(activity.userInfo);
        // Opening the Sport tab checks location, which reconnects the bound watch; the map gets its first fix.
        tab(1);
        listenerOf(top()).onLocationChanged(fix(31.0, 121.0));
        // Polls for up to 5 s of real time, idling the looper 100 ms at a time, until a 12/05
        // frame reaches the watch.
        for (long end = System.nanoTime() + 5_000_000_000L; watch.received(0x12, 0x05).isEmpty() && System.nanoTime() < end; ) {
            idleFor(100);
        }
        assertTrue(watch.isConnected());

        // The watch starts a sport; the app answers with one 12/02 frame and then sends 12/03
        // positions.
        watch.sendSportStart(1, true);
        idle();
        assertEquals(1, watch.received(0x12, 0x02).size());
        waitFor(watch, 1);
        // The first frame carries the first position and distance 0: 121.0 x 100 = 12100 and 31.0
        // x 100 = 3100.
        assertArrayEquals(gps(12100, 3100, 0), watch.received(0x12, 0x03).get(0));
        listenerOf(top()).onLocationChanged(fix(31.001, 121.0));
        waitFor(watch, 2);
        // 31.001 x 100 = 3100.1 is sent as 3100, so the point repeats while the distance rises to
        // 110 m.
        assertArrayEquals(gps(12100, 3100, 110), watch.received(0x12, 0x03).get(1));

        Calendar begin = Calendar.getInstance();
        begin.set(2024, Calendar.MARCH, 15, 9, 5, 7);
        watch.setSportReport(begin, 600, 1, 800, 30, 560, 420);
        watch.sendSportEnd();
        idleFor(500);
        // Queried by the report's begin time; the distance comes from the report, 560, and the
        // track from the two positions sent during the sport.
        List<SportsModel> saved = MyDBManager.getInstance(app).querySportsData("2024-03-15 09:05:07", 0, 0);
        assertEquals(1, saved.size());
        assertEquals(560, saved.get(0).distance);
        assertEquals(2, saved.get(0).latArr.size());
        // The same report again is not stored twice.
        watch.sendSportEnd();
        idleFor(500);
        assertEquals(1, MyDBManager.getInstance(app).querySportsData("", 0, 3).size());
        // Home's card shows the watch sport with the report's 30 and its begin time as MM/dd
        // HH:mm.
        tab(0);
        assertEquals(activity.getString(R.string.walk), homeCardText(R.id.sports_text));
        assertEquals("30", homeCardText(R.id.item_value));
        assertEquals("03/15 09:05", homeCardText(R.id.time));
    }

    /** Waits (real time: the app sends from a timer thread every 3 s) for the n-th 12/03 GPS frame. */
    private void waitFor(WatchStub watch, int n) throws InterruptedException {
        // 4 s covers one 3 s timer interval plus slack; the assertion after the loop reports the
        // count actually reached if time runs out.
        for (long end = System.nanoTime() + 4_000_000_000L; watch.received(0x12, 0x03).size() < n && System.nanoTime() < end; ) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(n, watch.received(0x12, 0x03).size());
    }

    /** 12/03 payload: lng x 100, lat x 100, distance in m, each LE32. */
    private static byte[] gps(int lng, int lat, int distance) {
        // E.g. gps(12100, 3100, 110) gives 44 2F 00 00 1C 0C 00 00 6E 00 00 00.
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(lng).putInt(lat).putInt(distance).array();
    }

    /** Home's sport card, the fourth card of the list. Taps closer than 500 ms (real time) are dropped. */
    private View homeCard() throws InterruptedException {
        Thread.sleep(500);
        RecyclerView list = (RecyclerView) view(R.id.home_list);
        // Scrolling to position 3 and idling lays the card out; findViewHolderForAdapterPosition
        // returns null for a position that is not laid out.
        list.scrollToPosition(3);
        idleFor(100);
        return list.findViewHolderForAdapterPosition(3).itemView;
    }

    private String homeCardText(int id) throws InterruptedException {
        // Fetches the card anew for every read, so each call also waits the 500 ms.
        return ((TextView) homeCard().findViewById(id)).getText().toString();
    }
}
