/*
 * Checks that the goals and system settings on the My tab show what the watch holds and send each
 * change back to it. Tests preload the stub's setting blocks or change a value on screen, then
 * compare the bytes last returns with the expected ones and check the label and the saved
 * preference alongside. goals builds the goal block, so expected and sent bytes can be compared
 * whole.
 */
package com.zentetor.honglinapp.my;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.BuildConfig;
import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.TimeZone;

import watchstub.WatchStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Issue 13: goals and system settings, from the My tab. */
@RunWith(RobolectricTestRunner.class)
public class GoalsSystemJobTest extends AppTestSupport {

    @Before
    public void watchInRange() {
        watch = WatchStub.install();
    }

    private static byte[] goals(int steps, int kcal, int metres, int minutes) {
        // 17 bytes: a leading 0xF0, then four big-endian ints (ByteBuffer's default order) for
        // steps, kcal, metres and minutes.
        return ByteBuffer.allocate(17).put((byte) 0xF0).putInt(steps).putInt(kcal).putInt(metres).putInt(minutes).array();
    }

    @Test
    public void goalsShownFromTheWatchAndSentAsShown() throws Exception {
        // Preloads the watch's goal block under key 2 before connecting, so the screen must show
        // the values read from the watch.
        watch.settings.put(2, goals(8000, 300, 6000, 420));
        startConnected();
        tab(3);
        click(R.id.ll_target);
        idleFor(200);
        assertEquals("8000", right(R.id.target_listview, 0));
        assertEquals("300cal", right(R.id.target_listview, 1));
        assertEquals("6km", right(R.id.target_listview, 2));
        // 420 minutes shows as 7.0 hours, and 6000 m as 6km.
        assertEquals("7.0" + activity.getString(R.string.hour), right(R.id.target_listview, 3));

        row(R.id.target_listview, 0);
        // Entry 11 of the picker sets 12000 steps.
        pick(11);
        idleFor(200);
        // The whole block goes back with only the steps changed, so the other goals are sent as
        // they were displayed.
        assertArrayEquals(goals(12000, 300, 6000, 420), last(3, 2));
        assertEquals(activity.getString(R.string.Save_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("12000", right(R.id.target_listview, 0));
        // The activity's step target follows the save too.
        assertEquals(12000, activity.bushuTaget);
    }

    private void openSystemSettings() throws Exception {
        startConnected();
        tab(3);
        row(R.id.my_listview, 3);
    }

    private void timeSystem(int index) {
        row(R.id.set_listview, 1);
        sheet(index);
        idleFor(200);
        // Byte 5 under 3, 3 carries the index, which is also saved as timeType; 0 is labelled 12
        // hours and any other value 24.
        assertEquals(index, last(3, 3)[5]);
        assertEquals(index, prefs("login").getInt("timeType", -1));
        assertEquals((index == 0 ? "12" : "24") + activity.getString(R.string.hour), right(R.id.set_listview, 1));
    }

    @Test
    public void systemSettingsAreConfirmedByTheWatch() throws Exception {
        openSystemSettings();
        // The defaults before any change are 中文 and 24 hours.
        assertEquals("中文", right(R.id.set_listview, 0));
        assertEquals("24" + activity.getString(R.string.hour), right(R.id.set_listview, 1));
        timeSystem(0);

        row(R.id.set_listview, 0);
        // Language entry 3 is sent as the single byte 3 and labelled 日语.
        item((RecyclerView) view(R.id.languege_view), 3).performClick();
        click(R.id.save_languege);
        idleFor(200);
        assertArrayEquals(new byte[]{3}, last(3, 0x21));
        assertEquals("日语", right(R.id.set_listview, 0));

        row(R.id.set_listview, 2);
        click(R.id.yingzhi);
        idleFor(200);
        // Each unit switch is sent as {1} and stored under Unit: yingzhi as gongzhi, and hsd as
        // wendu.
        assertArrayEquals(new byte[]{1}, last(3, 4));
        assertEquals(1, prefs("Unit").getInt("gongzhi", 0));
        click(R.id.hsd);
        idleFor(200);
        assertArrayEquals(new byte[]{1}, last(3, 5));
        assertEquals(1, prefs("Unit").getInt("wendu", 0));
        click(R.id.back);

        row(R.id.set_listview, 5);
        assertEquals(BuildConfig.VERSION_NAME, text(R.id.version_text));
    }

    @Test
    public void timeSystemIsConfirmedAlsoAfterTheLanguageScreen() throws Exception {
        openSystemSettings();
        row(R.id.set_listview, 0);
        // Saves the language without picking one, then sets both time systems, to check that the
        // 3, 3 confirmation still arrives after that screen.
        click(R.id.save_languege);
        idleFor(200);
        timeSystem(0);
        timeSystem(1);
    }

    @Test
    public void aZoneWestOfUtcIsSentAsItsSignAndHours() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));
        try {
            openSystemSettings();
            // UTC-5: the sign bit and 5, by the sync after connecting and by the time system
            assertEquals((byte) 0x85, watch.settings.get(3)[4]);
            timeSystem(1);
            assertEquals((byte) 0x85, last(3, 3)[4]);
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
