/*
 * Robolectric tests of MainActivity's shell: the first-start consent dialog and its two policy
 * links, the camera permission that guards the My tab, and guest login against the test server.
 * They also cover that login's failure cases, logout, and the policy rows under System settings.
 * Tests read their results from SharedPreferences, from Robolectric's shadows for dialogs, toasts,
 * permissions and WebView, and from the server's request log. checkPage holds the expected path,
 * title and page text for both policy pages, and both the dialog test and the settings test use
 * it.
 */
package com.zentetor.honglinapp;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentetor.honglinapp.my.MyFragment;
import com.zentetor.honglinapp.my.SetFragment;
import com.zentetor.honglinapp.my.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9, main shell: the first-start consent dialog and its policy links, the My tab's camera
 * permission, guest login and logout, and System settings' policy links.
 */
@RunWith(RobolectricTestRunner.class)
public class MainShellJobTest extends AppTestSupport {

    private final Application app = app();

    @Test
    public void firstStartDialogAgreeAsksForPermissionsAndCancelCloses() throws Exception {
        // Until the user agrees, no permission request may be made, which the null check below
        // holds.
        startMain(new Intent(app, MainActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.findViewById(R.id.tv_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs("xieyiAgree").getBoolean("xieyiAgree", false));
        // Agreeing stores the flag and then asks for exactly the two storage permissions, in this
        // order; a changed list or order fails the comparison.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Clearing the stored consent makes the next start show the dialog again, so the cancel
        // path runs within the same test.
        prefs("xieyiAgree").edit().clear().commit();
        startMain(new Intent(app, MainActivity.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        // Reading with a default of true proves that cancel wrote false, rather than leaving the
        // key unset.
        assertFalse(prefs("xieyiAgree").getBoolean("xieyiAgree", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartDialogLinksOpenThePolicyPagesAndBackShowsTheDialogAgain() throws Exception {
        startMain(new Intent(app, MainActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.tv_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Index 0 is the privacy link and 1 the agreement link, matching checkPage's table; each
        // pass returns to the dialog so the next link is clicked on it.
        for (int i = 0; i < 2; i++) {
            links[i].onClick(content);
            idle();
            assertFalse(dialog.isShowing());
            checkPage(fragment(WebViewFragment.class), i);
            fragment(WebViewFragment.class).getView().findViewById(R.id.back).performClick();
            idle();
            // Back must remove the page fragment, not merely hide it, and must bring back both the
            // dialog and the bottom tab bar.
            assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof WebViewFragment));
            assertTrue(dialog.isShowing());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom_tab_bar).getVisibility());
        }
    }

    @Test
    public void systemSettingsLinksOpenThePolicyPagesAndBackReturns() throws Exception {
        startMain();
        // The camera is granted first so that tab 3 opens MyFragment without waiting on a
        // permission answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tab(3);
        row(R.id.my_listview, 3);
        SetFragment set = fragment(SetFragment.class);
        for (int i = 0; i < 2; i++) {
            // Rows 3 and 4 of the settings list open the privacy and agreement pages, in the same
            // order as checkPage's indexes.
            row(R.id.set_listview, 3 + i);
            assertFalse(set.isVisible());
            checkPage(fragment(WebViewFragment.class), i);
            fragment(WebViewFragment.class).getView().findViewById(R.id.back).performClick();
            idle();
            assertTrue(set.isVisible());
        }
    }

    @Test
    public void myTabStaysClosedWhenTheCameraIsDenied() throws Exception {
        startMain();
        tab(3);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Robolectric shows no permission dialog to answer, so the denial is delivered by calling
        // the activity's result callback directly.
        activity.onRequestPermissionsResult(4, asked, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(fragment(MyFragment.class).isVisible());
    }

    @Test
    public void guestLoginShowsTheUserOnTheMyTabAndLogoutClearsIt() throws Exception {
        startMain();
        // Starting MainActivity alone performs a guest login against the test server, leaving a
        // non-empty token and a nick name that begins with Guest.
        assertTrue(prefs("login").getString("token", "").length() > 0);
        String nick = prefs("login").getString("nickName", null);
        String id = prefs("login").getString("userID", null);
        assertTrue(nick.startsWith("Guest"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tab(3);
        View my = fragment(MyFragment.class).getView();
        assertTrue(my.isShown());
        assertEquals(nick, text(my, R.id.user_name));
        assertEquals("ID:" + id, text(my, R.id.user_id));

        // Logout sets token and user ID to empty strings rather than removing them, which the null
        // defaults below would reveal. It also withdraws consent and finishes the activity.
        my.findViewById(R.id.login_out_item).performClick();
        assertFalse(prefs("login").getBoolean("loginStatu", true));
        assertEquals("", prefs("login").getString("token", null));
        assertEquals("", prefs("login").getString("userID", null));
        assertFalse(prefs("xieyiAgree").getBoolean("xieyiAgree", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guestLoginWithoutAnAnswerStoresNothingAndSaysSo() throws Exception {
        // Stopping the test server frees port 18080 for the socket opened below.
        server.stop();
        server = null;
        // The port stays taken, so that no other server answers; each connection is closed unanswered.
        try (ServerSocket port = new ServerSocket()) {
            // Address reuse lets the bind succeed right after the server released the port, even
            // while its old connections still linger.
            port.setReuseAddress(true);
            port.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080));
            // Accepting on a separate thread keeps startMain from blocking. The loop ends when
            // try-with-resources closes the socket and accept throws.
            new Thread(() -> {
                try {
                    while (true) {
                        port.accept().close();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            startMain();
            // With every connection closed unanswered, the login request fails, so the activity
            // must show the network error toast and leave loginStatu false.
            assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
            assertFalse(prefs("login").getBoolean("loginStatu", false));
        }
    }

    /** Checks the policy page: i 0 privacy, 1 agreement, with its title and a URL the server serves. */
    private void checkPage(WebViewFragment page, int i) throws Exception {
        // Each row holds the URL path under basic_url, the expected page title, and a phrase that
        // the server's page must contain.
        String[][] pages = {{"api/comm/privacy", app.getString(R.string.privacy_policy), "Privacy policy"},
                {"api/comm/agreement", app.getString(R.string.user_agreement), "User agreement"}};
        assertTrue(page.isVisible());
        assertEquals(pages[i][1], text(page.getView(), R.id.nav_title));
        String url = shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(app.getString(R.string.basic_url) + pages[i][0], url);
        // Fetching the URL over HTTP proves that the server serves the path, not only that the
        // WebView was pointed at it.
        assertTrue(httpGet(url).contains(pages[i][2]));
    }

    @Test
    public void guestLoginAnsweredWithAnErrorPageIsNotSentAgainAndAgain() throws Exception {
        // Answers that are not JSON make the login response unreadable, and that failure must not
        // start a loop of retries.
        server.setDown(true); // each api/ call is answered with an error page, which is no JSON
        prefs("xieyiAgree").edit().putBoolean("xieyiAgree", true).commit();
        // Consent is stored first, so the first-start dialog does not stand before the login.
        launch(MainActivity.class, new Intent(app, MainActivity.class));
        waitUntil("guest login", () -> server.requested.contains("/api/login/guestLogin"));
        // Once the first request is seen, two more seconds give any retry time to arrive before
        // the count is checked for exactly one.
        Thread.sleep(2000);
        assertEquals(1, Collections.frequency(server.requested, "/api/login/guestLogin"));
        assertFalse(prefs("login").getBoolean("loginStatu", false));
    }
}
