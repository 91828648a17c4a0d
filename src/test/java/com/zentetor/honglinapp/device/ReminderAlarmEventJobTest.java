/*
 * Exercises the smart reminder screens. Interval reminders are read from and written to the watch
 * settings. Alarms are saved at the server, and the whole list is pushed to the watch under 3, 8.
 * Events are read from the watch and pushed back under 3, 0x0C. Helpers decode the pushed alarm
 * bytes and build event records in the same packed time word, so expectations do not depend on the
 * app's encoder. Thread.sleep(600) steps past the guard against quick repeat taps.
 */
package com.zentetor.honglinapp.device;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import okhttp3.FormBody;
import watchstub.WatchStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Issue 13: smart reminders, alarms and events, from the Device tab's Smart reminder tile. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmEventJobTest extends AppTestSupport {

    @Before
    public void watchInRange() {
        watch = WatchStub.install();
    }

    private String on() {
        return activity.getString(R.string.turned_on);
    }

    private String off() {
        return activity.getString(R.string.turned_off);
    }

    @Test
    public void remindersShowTheWatchAndSendWhatIsSetOnBack() throws Exception {
        // The layout the test expects: on flag, interval in minutes, start hour and minute, end
        // hour and minute, then two zero bytes.
        watch.settings.put(0x0B, new byte[]{1, 60, 9, 0, 21, 0, 0, 0});
        startConnected();
        tapGrid(0);
        // Row 1 reads 0x0B, which is on. Rows 2 and 3 have nothing stored and show off.
        assertEquals(on(), right(R.id.sreminder_listview, 1));
        assertEquals(off(), right(R.id.sreminder_listview, 2));
        assertEquals(off(), right(R.id.sreminder_listview, 3));

        row(R.id.sreminder_listview, 2); // water
        click(R.id.my_switch);
        click(R.id.time_view);
        pick(8, 30);
        click(R.id.time_view2);
        pick(20, 0);
        click(R.id.sep_view);
        // Option 2 of the sheet is the 120-minute interval written below.
        sheet(2);
        click(R.id.back);
        idleFor(500);
        assertArrayEquals(new byte[]{1, 120, 8, 30, 20, 0, 0, 0}, last(3, 0x09));
        assertEquals(on(), right(R.id.sreminder_listview, 2));
    }

    @Test
    public void aLongIntervalReadFromTheWatchIsShownAndSentBack() throws Exception {
        // 180 minutes travels as the byte 0xB4.
        watch.settings.put(0x0A, new byte[]{1, (byte) 180, 8, 0, 20, 0, 0, 0});
        startConnected();
        tapGrid(0);
        row(R.id.sreminder_listview, 3);
        // (byte) 180 is -76 in Java, so showing 3 hours means the value is read unsigned.
        assertEquals("3" + activity.getString(R.string.hour), text(R.id.sep_time_text));
        click(R.id.back);
        idleFor(500);
        // The interval is sent back unchanged.
        assertArrayEquals(new byte[]{1, (byte) 180, 8, 0, 20, 0, 0, 0}, last(3, 0x0A));
    }

    @Test
    public void aReminderWithNothingStoredSendsTheTimesAndIntervalItShows() throws Exception {
        startConnected();
        tapGrid(0);
        row(R.id.sreminder_listview, 2); // water
        assertEquals("10:00", text(R.id.time_text));
        assertEquals("1" + activity.getString(R.string.hour), text(R.id.sep_time_text));
        click(R.id.back);
        idleFor(500);
        // With nothing stored, the row shows 10:00 and one hour, and back sends those values with
        // the flag off.
        assertArrayEquals(new byte[]{0, 60, 10, 0, 22, 0, 0, 0}, last(3, 0x09));
    }

    private byte[] alarm(int index) {
        byte[] list = last(3, 8);
        byte[] r = new byte[8];
        // Byte 0 is the count, and alarm n starts at 1 + 8 * n, so alarm 1 is bytes 9 to 16.
        // arraycopy throws if the list holds fewer alarms.
        System.arraycopy(list, 1 + index * 8, r, 0, 8);
        return r;
    }

    private int hourMinute(byte[] alarm) {
        // Bytes 1 to 4 form a big-endian word, with the hour in bits 12-16 and the minute in bits
        // 6-11. 7:30 gives 730.
        int t = (alarm[1] & 0xFF) << 24 | (alarm[2] & 0xFF) << 16 | (alarm[3] & 0xFF) << 8 | (alarm[4] & 0xFF);
        return (t >> 12 & 0x1F) * 100 + (t >> 6 & 0x3F);
    }

    /** yyyyMMdd of the alarm's time word. */
    private int date(byte[] alarm) {
        int t = (alarm[1] & 0xFF) << 24 | (alarm[2] & 0xFF) << 16 | (alarm[3] & 0xFF) << 8 | (alarm[4] & 0xFF);
        // >>> keeps the 6-bit year offset positive even when its top bit is the sign bit. Month is
        // bits 22-25 and day is bits 17-21, matching event()'s packing.
        return (2000 + (t >>> 26)) * 10000 + (t >> 22 & 0xF) * 100 + (t >> 17 & 0x1F);
    }

    @Test
    public void alarmsGoToTheServerAndTheWholeListToTheWatch() throws Exception {
        startConnected();
        openAlarms(0);

        click(R.id.add_bt);
        Thread.sleep(600); // past the double-tap guard
        click(R.id.confirm); // no time picked yet
        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
        click(R.id.time_view);
        pick(7, 30);
        click(R.id.repeat_view);
        click(R.id.monday);
        click(R.id.wednesday);
        click(R.id.confirm_sel);
        Thread.sleep(600);
        click(R.id.confirm);
        waitUntil("first push", () -> watch.received(3, 8).size() == 1);
        assertEquals(1, last(3, 8)[0]);
        assertEquals(730, hourMinute(alarm(0)));
        // Compared with day(0) with its dashes removed, so a new alarm is dated the day it was
        // set.
        assertEquals(Integer.parseInt(day(0).replace("-", "")), date(alarm(0)));
        assertEquals(0, alarm(0)[5]);
        // Monday alone gives 0xC0 in the next test, so adding Wednesday adds 0x10.
        assertEquals((byte) 0xD0, alarm(0)[6]);
        assertEquals("(1/5)", text(R.id.clock_count));

        // Edit the time: a second alarm earlier in the day goes first in the pushed list.
        row(R.id.clock_list, 0);
        click(R.id.time_view);
        pick(6, 5);
        Thread.sleep(600); // past the double-tap guard
        click(R.id.confirm);
        waitUntil("edit push", () -> watch.received(3, 8).size() == 2);
        // 605 is 6:05 as decoded by hourMinute.
        assertEquals(605, hourMinute(alarm(0)));

        RecyclerView list = (RecyclerView) view(R.id.clock_list);
        // Toggling the switch pushes the whole list again, with byte 5 going from 0 to 0x80.
        item(list, 0).findViewById(R.id.clock_switch).performClick();
        waitUntil("switch push", () -> watch.received(3, 8).size() == 3);
        assertEquals((byte) 0x80, alarm(0)[5]);

        // Sleeps past the tap guard before deleting.
        Thread.sleep(600);
        item(list, 0).findViewById(R.id.txt_delete).performClick();
        waitUntil("delete push", () -> watch.received(3, 8).size() == 4);
        // An empty list is sent as the count byte alone.
        assertArrayEquals(new byte[]{0}, last(3, 8));
        assertEquals("(0/5)", text(R.id.clock_count));
    }

    private void openAlarms(int count) throws InterruptedException {
        tapGrid(0);
        row(R.id.sreminder_listview, 0);
        // Polls until the count label shows the expected number out of five.
        waitUntil("list", () -> ("(" + count + "/5)").equals(text(R.id.clock_count)));
    }

    @Test
    public void anAlarmWithRepeatOffCanBeEditedAndARefusedSaveEndsTheWait() throws Exception {
        startConnected();
        String token = prefs("login").getString("token", "");
        // Added through the server with an empty week_arr, so the alarm starts with repeat off.
        post("api/user/clockAdd", token, new FormBody.Builder().add("week_arr", "").add("h", "7").add("m", "0").add("switch_on", "YES"));
        openAlarms(1);
        row(R.id.clock_list, 0);
        click(R.id.repeat_view);
        click(R.id.monday);
        click(R.id.confirm_sel);
        Thread.sleep(600);
        click(R.id.confirm);
        waitUntil("push", () -> watch.received(3, 8).size() == 1);
        // A Monday repeat gives 0xC0.
        assertEquals((byte) 0xC0, alarm(0)[6]);

        // deleted on another phone meanwhile: the server refuses the edit
        post("api/user/clockDel", token, new FormBody.Builder().add("clock_id", "1"));
        // Alarm 1 is now gone at the server, so saving this opened edit is refused.
        row(R.id.clock_list, 0);
        Thread.sleep(600);
        click(R.id.confirm);
        waitUntil("refusal", () -> "no such clock".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal must hide the progress bar.
        assertEquals(View.GONE, view(R.id.load_progressbar).getVisibility());
    }

    @Test
    public void whileTheServerIsDownAlarmsStayAndTheListEndsItsWait() throws Exception {
        startConnected();
        post("api/user/clockAdd", prefs("login").getString("token", ""),
                new FormBody.Builder().add("week_arr", "[0,0,0,0,0,0,0]").add("h", "7").add("m", "0").add("switch_on", "YES"));
        openAlarms(1);
        // With the server down, the delete must neither change the list nor push anything to the
        // watch.
        server.setDown(true);
        Thread.sleep(600);
        item((RecyclerView) view(R.id.clock_list), 0).findViewById(R.id.txt_delete).performClick();
        long answered = System.currentTimeMillis() + 1000;
        // One second of real time lets the failed request come back.
        waitUntil("answer", () -> System.currentTimeMillis() > answered);
        assertEquals("(1/5)", text(R.id.clock_count));
        assertEquals(0, watch.received(3, 8).size());

        click(R.id.back);
        row(R.id.sreminder_listview, 0);
        // Reopening the list while the server is down shows the network error.
        waitUntil("error", () -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(R.id.load_progressbar).getVisibility());
    }

    private static byte[] event(int id, int year, int month, int day, int h, int m, String name) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        // Year offset in bits 26-31, month 22-25, day 17-21, hour 12-16, minute 6-11. Month 5, day
        // 2, 9:00 gives 5 << 22 | 2 << 17 | 9 << 12 for those fields.
        int t = (year - 2000) << 26 | month << 22 | day << 17 | h << 12 | m << 6;
        byte[] r = new byte[6 + n.length];
        r[0] = (byte) id;
        for (int i = 0; i < 4; i++) {
            // Written big-endian, with shifts of 24, 16, 8 and 0.
            r[1 + i] = (byte) (t >> (24 - 8 * i));
        }
        // The name length is counted in UTF-8 bytes and stored in one byte.
        r[5] = (byte) n.length;
        System.arraycopy(n, 0, r, 6, n.length);
        return r;
    }

    private static byte[] events(byte[]... list) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // write(int) keeps only the low byte, so the count must stay below 256.
        out.write(list.length);
        for (byte[] e : list) {
            out.write(e, 0, e.length);
        }
        return out.toByteArray();
    }

    @Test
    public void eventsComeFromTheWatchAndChangesArePushed() throws Exception {
        // Using next year keeps the events in the future whatever day the test runs.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        byte[] dentist = event(1, year, 5, 2, 9, 0, "Dentist");
        watch.settings.put(0x0C, events(dentist));
        startConnected();
        tapGrid(0);
        row(R.id.sreminder_listview, 4);
        idleFor(200);
        assertEquals("(1/5)", text(R.id.event_count));

        click(R.id.add_bt);
        ((EditText) view(R.id.content_text)).setText("Gym");
        click(R.id.time_view);
        pick(year, 3, 15, 8, 30);
        click(R.id.set_event);
        idleFor(500);
        // The pushed list is sorted by time and renumbered: the earlier new event takes id 1, and
        // the stored one moves to id 2.
        assertArrayEquals(events(event(1, year, 3, 15, 8, 30, "Gym"), event(2, year, 5, 2, 9, 0, "Dentist")), last(3, 0x0C));
        assertEquals("(2/5)", text(R.id.event_count));

        RecyclerView list = (RecyclerView) view(R.id.event_list);
        item(list, 0).findViewById(R.id.txt_delete).performClick();
        idleFor(500);
        // After the first is deleted, the stored event is back to id 1 and equals the bytes it was
        // read as.
        assertArrayEquals(events(dentist), last(3, 0x0C));
        item(list, 0).findViewById(R.id.txt_delete).performClick();
        idleFor(500);
        assertArrayEquals(new byte[]{0}, last(3, 0x0C));
    }

    @Test
    public void aSixthEventIsRefused() throws Exception {
        byte[] e = event(1, Calendar.getInstance().get(Calendar.YEAR) + 1, 1, 1, 8, 0, "x");
        // Five identical events fill the list.
        watch.settings.put(0x0C, events(e, e, e, e, e));
        startConnected();
        tapGrid(0);
        row(R.id.sreminder_listview, 4);
        idleFor(200);
        click(R.id.add_bt);
        // Adding a sixth is refused with the limit toast, and the count stays at five.
        assertEquals("最多只能添加5个事件", ShadowToast.getTextOfLatestToast());
        assertEquals("(5/5)", text(R.id.event_count));
    }
}
