/*
 * Checks the notification and more-settings screens against the settings held by the watch stub.
 * Each screen reads a setting from watch.settings when it opens and writes changes back; last()
 * fetches the newest payload under a code. Further tests feed notifications through
 * NotificationMonitorService and check the packets the watch gets. They also check that a
 * notification still arrives after a long multi-packet message and after an event list push.
 */
package com.zentetor.honglinapp.device;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.Switch;

import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.NotificationMonitorService;
import com.zentetor.honglinapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import watchstub.WatchStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 13: notification settings, notifications and calls to the watch, more settings. */
@RunWith(RobolectricTestRunner.class)
public class NotifyMoreSetJobTest extends AppTestSupport {

    @Before
    public void watchInRange() {
        watch = WatchStub.install();
    }

    private Switch appSwitch(int pos) {
        // item() gives the row view at pos, and the switch is looked up inside it.
        return (Switch) item((ViewGroup) view(R.id.list_view), pos).findViewById(R.id.my_switch);
    }

    @Test
    public void appSwitchesAreReadFromAndWrittenToTheWatch() throws Exception {
        // Only the top bit of byte 0 is set, so item 0 is on and every other item is off.
        watch.settings.put(6, new byte[]{(byte) 0x80, 0, 0, 0});
        startConnected();
        tapGrid(2);
        assertTrue(appSwitch(0).isChecked());
        assertFalse(appSwitch(14).isChecked());
        appSwitch(14).performClick(); // SMS
        idleFor(200);
        // The bytes match item i at byte i / 8 with mask 0x80 >> (i % 8). Item 14 sets 0x02 in
        // byte 1, and item 0 keeps 0x80.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x02, 0, 0}, last(3, 6));
    }

    @Test
    public void callReminderIsReadFromAndWrittenToTheWatch() throws Exception {
        watch.settings.put(0x12, new byte[]{1});
        startConnected();
        tapGrid(1);
        assertTrue(appSwitch(0).isChecked());
        appSwitch(0).performClick();
        idleFor(200);
        // Turning the switch off writes the single byte 0.
        assertArrayEquals(new byte[]{0}, last(3, 0x12));
    }

    private void post(String pkg, String title, String text) {
        Notification n = new Notification();
        n.extras.putString(Notification.EXTRA_TITLE, title);
        n.extras.putString(Notification.EXTRA_TEXT, text);
        // The hand-built notification goes straight to the service. The first byte the watch gets
        // differs by package.
        Robolectric.setupService(NotificationMonitorService.class).onNotificationPosted(
                new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L));
        // Gives the service time to send before the caller reads last().
        idleFor(1000);
    }

    @Test
    public void notificationsAndCallsReachTheWatchAlsoAfterOtherTransfers() throws Exception {
        startConnected();
        post("com.tencent.mm", "Ann", "hi");
        // Packet layout: a leading byte, a 2-byte length and the title, then a 2-byte length and
        // the text. Here that is 1 + 2 + 3 + 2 + 2 = 10 bytes.
        assertArrayEquals(new byte[]{1, 0, 3, 'A', 'n', 'n', 0, 2, 'h', 'i'}, last(0x11, 2));
        post("com.android.incallui", "5551234", "Incoming call");
        assertEquals(7, last(0x11, 1)[0]);

        // A long message goes in several packets; the next one still gets through.
        post("com.whatsapp", "Bob", new String(new char[300]).replace('\0', 'x'));
        // A 300-character body gives 1 + 2 + 3 + 2 + 300 = 308 bytes, which last() returns as one
        // payload.
        assertEquals(1 + 2 + 3 + 2 + 300, last(0x11, 2).length);
        post("com.whatsapp", "Bob", "ok");
        assertEquals(4, last(0x11, 2)[0]);
        assertEquals(1 + 2 + 3 + 2 + 2, last(0x11, 2).length);

        // So does one after an event list was pushed.
        tapGrid(0);
        row(R.id.sreminder_listview, 4);
        click(R.id.add_bt);
        ((android.widget.EditText) view(R.id.content_text)).setText("Gym");
        click(R.id.time_view);
        pick(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1, 1, 1, 8, 0);
        click(R.id.set_event);
        idleFor(1000);
        // The first byte of the event list is its count: one event.
        assertEquals(1, last(3, 0x0C)[0]);
        post("com.sina.weibo", "Cy", "yo");
        assertEquals(8, last(0x11, 2)[0]);
    }

    private String setting(int pos) {
        // Returns the right-hand value text of the row at pos.
        return right(R.id.more_set_listview, pos);
    }

    @Test
    public void moreSettingsShowTheWatchAndWriteIt() throws Exception {
        watch.settings.put(0x0D, new byte[]{1, 5});
        watch.settings.put(0x0E, new byte[]{1, 50, (byte) 150});
        watch.settings.put(0x15, new byte[]{2});
        watch.settings.put(0x22, new byte[]{3});
        // Profile values are stored before start; the handedness write sends them to the watch.
        prefs("login").edit().putInt("age", 30).putInt("height", 175).putInt("weight", 70).putInt("sex", 1).commit();
        startConnected();
        tapGrid(3);
        // Stored {1, 5} shows as 5 minutes and {1, 50, 150} as on. The 0x15 value 2 shows as level
        // 2 vibration, and the 0x22 value 3 as 8 seconds.
        assertEquals("5" + activity.getString(R.string.minute), setting(0));
        assertEquals(activity.getString(R.string.turned_on), setting(1));
        assertEquals("2级振动", setting(4));
        assertEquals("8秒", setting(5));

        row(R.id.more_set_listview, 1);
        click(R.id.my_switch);
        click(R.id.min_view);
        pick(120); // a lower limit of 160 is above the upper one: refused
        assertEquals("下限值需小于上限值", ShadowToast.getTextOfLatestToast());
        click(R.id.back);
        idleFor(500);
        // Switching off plus a refused lower limit leaves the range as it was, so back writes {0,
        // 50, 150}.
        assertArrayEquals(new byte[]{0, 50, (byte) 150}, last(3, 0x0E));
        assertEquals(activity.getString(R.string.turned_off), setting(1));

        row(R.id.more_set_listview, 2);
        sheet(1); // right hand
        idleFor(200);
        // The first three bytes are age 30, height 175 and weight 70 from prefs; 175 appears as
        // (byte) 175.
        assertArrayEquals(new byte[]{30, (byte) 175, 70, 80, 0x30, 0, 0}, last(3, 1));
        assertEquals(activity.getString(R.string.Right), setting(2));

        row(R.id.more_set_listview, 5);
        // Index 6 is written as the byte 6 and shown as 15 seconds.
        pick(6);
        idleFor(200);
        assertArrayEquals(new byte[]{6}, last(3, 0x22));
        assertEquals("15秒", setting(5));
    }

    @Test
    public void afterHeartRateDetectionTheListStillHearsTheWatch() throws Exception {
        startConnected();
        tapGrid(3);
        row(R.id.more_set_listview, 0);
        click(R.id.my_switch);
        click(R.id.time_view);
        // Index 9 gives a 10-minute interval, written as {1, 10}.
        pick(9);
        click(R.id.back);
        idleFor(500);
        assertArrayEquals(new byte[]{1, 10}, last(3, 0x0D));
        assertEquals("10" + activity.getString(R.string.minute), setting(0));

        // A change made after the heart-rate screen must still update the list's text.
        row(R.id.more_set_listview, 4);
        sheet(3);
        idleFor(500);
        assertArrayEquals(new byte[]{3}, last(3, 0x15));
        assertEquals("3级振动", setting(4));
    }
}
