/*
 * Walks the My tab and its Feedback screen: the user header, the goals copied by the refresh, the
 * saved photo, the login and my-info screens, and the system settings pages opened from the list.
 * Most tests start without a watch; those that need one install it and connect after start, so the
 * disconnected branch shows first. openRow is the shared path from tab 3 to a list row and the
 * screen it should open. One test stops the stub server and restarts it on the same port, so the
 * guest login fails and a later manual login succeeds.
 */
package com.zentetor.honglinapp.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import serverstub.ServerStub;
import watchstub.WatchStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The My tab (user, refresh, photo, login and my-info screens, list rows) and Feedback. */
@RunWith(RobolectricTestRunner.class)
public class MyJobTest extends AppTestSupport {

    /**
     * Taps a row of the My list and returns the view of the screen of the expected type.
     */
    private View openRow(int row, Class<? extends Fragment> type) {
        tab(3);
        row(R.id.my_listview, row);
        return screen(type);
    }

    @Test
    public void myTabShowsTheUserAndTheRefreshCopiesTheGoals() throws Exception {
        // An 8x8 JPEG is written under the app's external files dir before start, so the My tab
        // has a stored photo to load.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cache/pics/userPhoto.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        start(false);
        // The assertions read userInfo, which arrives asynchronously from the stub server, so the
        // test waits for it first.
        waitUntil("user info", () -> activity.userInfo != null);
        tab(3);
        View my = screen(MyFragment.class);
        assertEquals(prefs("login").getString("nickName", null), text(my, R.id.user_name));
        assertEquals("ID:" + activity.userInfo.result.userinfo.user_id, text(my, R.id.user_id));
        assertEquals(prefs("login").getString("userID", null), activity.userInfo.result.userinfo.user_id);
        // Targets of 5000, 10000, 1000 and 480 are copied onto the activity by the refresh.
        assertEquals(5000, activity.distanceTarget);
        assertEquals(10000, activity.bushuTaget);
        assertEquals(1000, activity.kllTarget);
        assertEquals(480, activity.sleepTarget);
        ImageView image = my.findViewById(R.id.user_photo);
        // Waits until the loaded photo replaces the default_user drawable.
        waitUntil("photo", () -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.mipmap.default_user);
    }

    @Test
    public void headerOpensMyInfoOnceAWatchIsConnected() throws Exception {
        watch = WatchStub.install();
        start(true);
        tab(3);
        tap(screen(MyFragment.class).findViewById(R.id.set_user_info));
        // With no watch connected, the header only shows a toast and My stays on top.
        assertEquals(activity.getString(R.string.device_disconnect_first_connect), ShadowToast.getTextOfLatestToast());
        assertTrue(onTop(MyFragment.class));

        connect();
        tab(3);
        waitUntil("user info", () -> activity.userInfo != null);
        tap(screen(MyFragment.class).findViewById(R.id.set_user_info));
        View info = screen(MyInfoFragment.class);
        assertEquals(prefs("login").getString("nickName", null), text(info, R.id.user_name));
        assertEquals("ID:" + prefs("login").getString("userID", null), text(info, R.id.user_info_text));
    }

    @Test
    public void withoutALoginTheHeaderOpensLoginWhichLogsIn() throws Exception {
        // Stopping the stub server makes the guest login at start fail with the network error
        // toast.
        server.stop();
        watch = WatchStub.install();
        start(true);
        // no server: the guest login failed
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        connect();
        tab(3);
        assertEquals(activity.getString(R.string.login), text(screen(MyFragment.class), R.id.user_name));

        tap(screen(MyFragment.class).findViewById(R.id.set_user_info));
        // Restarted on the same port only after the failure, so only this manual login can
        // succeed.
        server = ServerStub.start(18080);
        tap(screen(LoginFragment.class).findViewById(R.id.login_bt));
        // Polls loginStatu, then idles so the login screen can close and return to My.
        waitUntil("login", () -> prefs("login").getBoolean("loginStatu", false));
        idleFor(100);
        assertTrue(onTop(MyFragment.class));
        assertEquals(prefs("login").getString("nickName", null), text(screen(MyFragment.class), R.id.user_name));
    }

    @Test
    public void listRowsOpenWeChatSportAndTheSettingsPages() throws Exception {
        start(false);
        tap(openRow(0, WXSportsFragment.class).findViewById(R.id.back));
        assertTrue(onTop(MyFragment.class));
        // Going back from row 0 must bring the bottom tab bar back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom_tab_bar).getVisibility());

        ListView list = screen(MyFragment.class).findViewById(R.id.my_listview);
        // Clears earlier starts, so each getNextStartedActivity returns the intent from the click
        // just made.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        shadowOf(list).performItemClick(1);
        Intent permissions = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Row 1 opens this app's details page in system settings, and row 2 its notification
        // settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, permissions.getAction());
        assertEquals("package:" + activity.getPackageName(), permissions.getDataString());
        shadowOf(list).performItemClick(2);
        Intent notifications = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(activity.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void feedbackRefusesAShortDescriptionOrNoContactThenThanksAndGoesBack() throws Exception {
        start(false);
        View feedback = openRow(4, FeedbackFragment.class);
        EditText describe = feedback.findViewById(R.id.problem_describe);
        EditText contact = feedback.findViewById(R.id.problem_contact);
        // Nine characters is one under the 10-character minimum, so the first tap fails on length
        // even with a contact.
        describe.setText("123456789");
        contact.setText("me@example.com");
        tap(feedback.findViewById(R.id.confirm_bt));
        assertEquals("请输入不少于10个字符", ShadowToast.getTextOfLatestToast());
        describe.setText("1234567890");
        // Ten characters passes the length check, so the empty contact is what fails now.
        contact.setText("");
        tap(feedback.findViewById(R.id.confirm_bt));
        assertEquals("请输入联系方式", ShadowToast.getTextOfLatestToast());
        assertTrue(onTop(FeedbackFragment.class));

        contact.setText("me@example.com");
        tap(feedback.findViewById(R.id.confirm_bt));
        // A valid form thanks the user and returns to My with the tab bar shown.
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(onTop(MyFragment.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom_tab_bar).getVisibility());
    }
}
