package com.zentetor.honglinapp.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import serverstub.ServerStub;
import watchstub.WatchStub;

import static com.zentetor.honglinapp.Issue14Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The My tab (user, refresh, photo, login and my-info screens, list rows) and Feedback. */
@RunWith(RobolectricTestRunner.class)
public class MyJobTest {

    private ServerStub server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void myTabShowsTheUserAndTheRefreshCopiesTheGoals() throws Exception {
        server = ServerStub.start(18080);
        MainActivity activity = startMain(null);
        File photo = new File(activity.getExternalFilesDir(null), "cache/pics/userPhoto.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the guest login's callback refreshes the tab from api/user/getUserinfo
        waitUntil("user info", () -> activity.userInfo != null);
        tapTab(activity, 3);

        View my = screen(activity, MyFragment.class);
        assertTrue(my.isShown());
        assertEquals(prefs("login").getString("nickName", null), text(my, R.id.user_name));
        assertEquals("ID:" + prefs("login").getString("userID", null), text(my, R.id.user_id));
        assertEquals(prefs("login").getString("userID", null), activity.userInfo.result.userinfo.user_id);
        assertEquals(10000, activity.bushuTaget);
        assertEquals(1000, activity.kllTarget);
        assertEquals(5000, activity.distanceTarget);
        assertEquals(480, activity.sleepTarget);
        ImageView image = my.findViewById(R.id.user_photo);
        waitUntil("photo", () -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.mipmap.default_user);
    }

    @Test
    public void aStaleTokenLogsInAgainAndRefreshes() throws Exception {
        server = ServerStub.start(18080);
        prefs("login").edit().putBoolean("loginStatu", true).putString("token", "stale")
                .putString("nickName", "Old").putString("userID", "1").commit();
        MainActivity activity = startMain(null);
        // getUserinfo answers code 401 for the stale token, so the tab logs in as a guest again
        waitUntil("new login", () -> !"stale".equals(prefs("login").getString("token", null)));
        waitUntil("user info", () -> activity.userInfo != null);
        tapTab(activity, 3);
        assertNotEquals("Old", text(screen(activity, MyFragment.class), R.id.user_name));
        assertEquals(activity.userInfo.result.userinfo.nickname, text(screen(activity, MyFragment.class), R.id.user_name));
    }

    @Test
    public void headerOpensMyInfoOnceAWatchIsConnected() throws Exception {
        server = ServerStub.start(18080);
        WatchStub watch = WatchStub.install();
        MainActivity activity = startMain(watch);
        tapTab(activity, 3);
        screen(activity, MyFragment.class).findViewById(R.id.set_user_info).performClick();
        assertEquals(activity.getString(R.string.device_disconnect_first_connect), ShadowToast.getTextOfLatestToast());
        assertFalse(onTop(activity, MyInfoFragment.class));

        connect(activity, watch);
        tapTab(activity, 3);
        waitUntil("user info", () -> activity.userInfo != null);
        screen(activity, MyFragment.class).findViewById(R.id.set_user_info).performClick();
        idleFor(100);
        View info = screen(activity, MyInfoFragment.class);
        assertEquals(prefs("login").getString("nickName", null), text(info, R.id.user_name));
        assertEquals("ID:" + prefs("login").getString("userID", null), text(info, R.id.user_info_text));
    }

    @Test
    public void withoutALoginTheHeaderOpensLoginWhichLogsIn() throws Exception {
        // no server yet: the guest login fails
        WatchStub watch = WatchStub.install();
        MainActivity activity = launch(watch);
        waitUntil("failed login", () -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        connect(activity, watch);
        tapTab(activity, 3);
        View my = screen(activity, MyFragment.class);
        assertEquals(activity.getString(R.string.login), text(my, R.id.user_name));

        my.findViewById(R.id.set_user_info).performClick();
        idleFor(100);
        server = ServerStub.start(18080);
        screen(activity, LoginFragment.class).findViewById(R.id.login_bt).performClick();
        waitUntil("login", () -> prefs("login").getBoolean("loginStatu", false));
        idleFor(100);
        // Login replaced the tab pages; back brought them back with new views
        assertTrue(onTop(activity, MyFragment.class));
        assertEquals(prefs("login").getString("nickName", null), text(screen(activity, MyFragment.class), R.id.user_name));
    }

    @Test
    public void listRowsOpenWeChatSportAndTheSettingsPages() throws Exception {
        server = ServerStub.start(18080);
        MainActivity activity = startMain(null);
        tapTab(activity, 3);
        ListView list = screen(activity, MyFragment.class).findViewById(R.id.my_listview);

        shadowOf(list).performItemClick(0);
        idleFor(100);
        assertTrue(screen(activity, WXSportsFragment.class).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_bottom_tab_bar).getVisibility());
        screen(activity, WXSportsFragment.class).findViewById(R.id.back).performClick();
        assertTrue(onTop(activity, MyFragment.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom_tab_bar).getVisibility());

        shadowOf(activity.getApplication()).clearNextStartedActivities();
        shadowOf(list).performItemClick(1);
        Intent permissions = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, permissions.getAction());
        assertEquals("package:" + activity.getPackageName(), permissions.getDataString());

        shadowOf(list).performItemClick(2);
        Intent notifications = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(activity.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void feedbackThanksAndGoesBack() throws Exception {
        server = ServerStub.start(18080);
        MainActivity activity = startMain(null);
        tapTab(activity, 3);
        shadowOf((ListView) screen(activity, MyFragment.class).findViewById(R.id.my_listview)).performItemClick(4);
        idleFor(100);
        View feedback = screen(activity, FeedbackFragment.class);
        ((EditText) feedback.findViewById(R.id.problem_describe)).setText("The strap is loose");
        ((EditText) feedback.findViewById(R.id.problem_contact)).setText("me@example.com");
        feedback.findViewById(R.id.confirm_bt).performClick();
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(onTop(activity, MyFragment.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom_tab_bar).getVisibility());
    }

    @Test
    public void feedbackRefusesAShortDescriptionOrNoContact() throws Exception {
        server = ServerStub.start(18080);
        MainActivity activity = startMain(null);
        tapTab(activity, 3);
        shadowOf((ListView) screen(activity, MyFragment.class).findViewById(R.id.my_listview)).performItemClick(4);
        idleFor(100);
        View feedback = screen(activity, FeedbackFragment.class);
        EditText describe = feedback.findViewById(R.id.problem_describe);
        EditText contact = feedback.findViewById(R.id.problem_contact);

        describe.setText("123456789");
        contact.setText("me@example.com");
        feedback.findViewById(R.id.confirm_bt).performClick();
        assertEquals("请输入不少于10个字符", ShadowToast.getTextOfLatestToast());

        describe.setText("1234567890");
        contact.setText("");
        feedback.findViewById(R.id.confirm_bt).performClick();
        assertEquals("请输入联系方式", ShadowToast.getTextOfLatestToast());
        assertTrue(onTop(activity, FeedbackFragment.class));
    }
}
