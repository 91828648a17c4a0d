package com.zentetor.honglinapp.my;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.BuildConfig;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.List;

import serverstub.ServerStub;
import watchstub.WatchStub;

import static com.zentetor.honglinapp.Issue13Support.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Issue 13: goals and system settings, from the My tab. */
@RunWith(RobolectricTestRunner.class)
public class GoalsSystemJobTest {

    private ServerStub server;
    private WatchStub watch;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        server = ServerStub.start(18080);
        watch = WatchStub.install();
    }

    @After
    public void tearDown() {
        close();
        server.stop();
    }

    private byte[] last(int group, int cmd) {
        List<byte[]> list = watch.received(group, cmd);
        return list.get(list.size() - 1);
    }

    private static byte[] goals(int steps, int kcal, int metres, int minutes) {
        return ByteBuffer.allocate(17).put((byte) 0xF0).putInt(steps).putInt(kcal).putInt(metres).putInt(minutes).array();
    }

    private String right(int list, int pos) {
        return rightText(a, list, pos);
    }

    @Test
    public void goalsShownFromTheWatchAndSentAsShown() throws Exception {
        watch.settings.put(2, goals(8000, 300, 6000, 420));
        a = startConnected(watch);
        tab(a, 3);
        click(a, R.id.ll_target);
        idle(200);
        assertEquals("8000", right(R.id.target_listview, 0));
        assertEquals("300cal", right(R.id.target_listview, 1));
        assertEquals("6km", right(R.id.target_listview, 2));
        assertEquals("7.0" + a.getString(R.string.hour), right(R.id.target_listview, 3));

        row(a, R.id.target_listview, 0);
        pick(11);
        idle(200);
        assertArrayEquals(goals(12000, 300, 6000, 420), last(3, 2));
        assertEquals(a.getString(R.string.Save_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("12000", right(R.id.target_listview, 0));
        assertEquals(12000, a.bushuTaget);
    }

    private void openSystemSettings() throws Exception {
        a = startConnected(watch);
        tab(a, 3);
        row(a, R.id.my_listview, 3);
    }

    private void timeSystem(int index) {
        row(a, R.id.set_listview, 1);
        sheet(index);
        idle(200);
        assertEquals(index, last(3, 3)[5]);
        assertEquals(index, prefs("login").getInt("timeType", -1));
        assertEquals((index == 0 ? "12" : "24") + a.getString(R.string.hour), right(R.id.set_listview, 1));
    }

    @Test
    public void systemSettingsAreConfirmedByTheWatch() throws Exception {
        openSystemSettings();
        assertEquals("中文", right(R.id.set_listview, 0));
        assertEquals("24" + a.getString(R.string.hour), right(R.id.set_listview, 1));
        timeSystem(0);

        row(a, R.id.set_listview, 0);
        item((RecyclerView) view(a, R.id.languege_view), 3).performClick();
        click(a, R.id.save_languege);
        idle(200);
        assertArrayEquals(new byte[]{3}, last(3, 0x21));
        assertEquals("日语", right(R.id.set_listview, 0));

        row(a, R.id.set_listview, 2);
        click(a, R.id.yingzhi);
        idle(200);
        assertArrayEquals(new byte[]{1}, last(3, 4));
        assertEquals(1, prefs("Unit").getInt("gongzhi", 0));
        click(a, R.id.hsd);
        idle(200);
        assertArrayEquals(new byte[]{1}, last(3, 5));
        assertEquals(1, prefs("Unit").getInt("wendu", 0));
        click(a, R.id.back);

        row(a, R.id.set_listview, 5);
        assertEquals(BuildConfig.VERSION_NAME, text(a, R.id.version_text));
    }

    @Test
    public void timeSystemIsConfirmedAlsoAfterTheLanguageScreen() throws Exception {
        openSystemSettings();
        row(a, R.id.set_listview, 0);
        click(a, R.id.save_languege);
        idle(200);
        timeSystem(0);
        timeSystem(1);
    }
}
