/*
 * Robolectric tests of WelcomeActivety. Ticking the consent box opens a dialog, and agreeing
 * stores xieyiAgree and lets the guest button open MainActivity. The test then walks
 * MainActivity's four tabs, including the camera grant that opens My. Other tests cover the guest
 * button before consent, cancel, a stored consent that skips straight to MainActivity, and the two
 * policy links. Those links open WebViewActivity on pages the test server serves. tick is the
 * shared step that opens the dialog.
 */
package com.zentetor.honglinapp;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentetor.honglinapp.device.DeviceFragment;
import com.zentetor.honglinapp.home.HomeFragment;
import com.zentetor.honglinapp.my.MyFragment;
import com.zentetor.honglinapp.sports.SportsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9, welcome and consent, and the policy pages WelcomeActivety's dialog opens; issue 6's
 * walk from WelcomeActivety into MainActivity's four tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeJobTest extends AppTestSupport {

    private final Application app = app();

    @Test
    public void consentAndGuestButtonWalkIntoMainActivityAndItsFourTabs() throws Exception {
        WelcomeActivety welcome = launch(WelcomeActivety.class, null);
        Dialog dialog = tick(welcome);
        dialog.findViewById(R.id.tv_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs("xieyiAgree").getBoolean("xieyiAgree", false));
        welcome.findViewById(R.id.btn_guest).performClick();
        // The intent the guest button recorded is handed on to startMain, so MainActivity starts
        // exactly as the button asked.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        MainActivity main = startMain(next);
        assertTrue(fragment(HomeFragment.class).isVisible());
        tab(1);
        assertTrue(fragment(SportsFragment.class).isVisible());
        tab(2);
        assertTrue(fragment(DeviceFragment.class).isVisible());
        // My asks for the camera and opens once the permission dialog grants it.
        tab(3);
        assertFalse(fragment(MyFragment.class).isVisible());
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // The shadow grant alone changes nothing on screen. MainActivity reacts only through its
        // result callback, which is given the request code it used so that the result matches its
        // request.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(fragment(MyFragment.class).isVisible());
        // Opening My hides Device, and going back to Home hides My, so only the chosen tab's
        // fragment is visible at a time.
        assertFalse(fragment(DeviceFragment.class).isVisible());
        tab(0);
        assertTrue(fragment(HomeFragment.class).isVisible());
        assertFalse(fragment(MyFragment.class).isVisible());
    }

    @Test
    public void withoutConsentTheGuestButtonDoesNothingAndCancelCloses() {
        WelcomeActivety welcome = launch(WelcomeActivety.class, null);
        // Before consent, the click must neither start an activity nor finish the welcome screen.
        welcome.findViewById(R.id.btn_guest).performClick();
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertFalse(welcome.isFinishing());

        tick(welcome).findViewById(R.id.tv_cancel).performClick();
        // Reading with a default of true proves that cancel stored false instead of leaving the
        // key absent.
        assertFalse(prefs("xieyiAgree").getBoolean("xieyiAgree", true));
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void storedConsentOpensMainActivityAtOnce() {
        // With consent already stored, the welcome screen opens MainActivity and finishes without
        // any click or dialog.
        prefs("xieyiAgree").edit().putBoolean("xieyiAgree", true).commit();
        WelcomeActivety welcome = launch(WelcomeActivety.class, null);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void dialogLinksOpenThePolicyPagesFromTheServer() throws Exception {
        WelcomeActivety welcome = launch(WelcomeActivety.class, null);
        TextView content = tick(welcome).findViewById(R.id.tv_content);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Each row holds the URL path under basic_url, the page title, and a phrase the server's
        // page must contain; index 0 is privacy and 1 the agreement.
        String[][] pages = {{"api/comm/privacy", app.getString(R.string.privacy_policy), "Privacy policy"},
                {"api/comm/agreement", app.getString(R.string.user_agreement), "User agreement"}};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(content);
            // The link only records an intent for WebViewActivity, so the test launches that
            // activity itself from the recorded intent.
            Intent intent = shadowOf(welcome).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            WebViewActivity page = launch(WebViewActivity.class, intent);
            assertEquals(pages[i][1], ((TextView) page.findViewById(R.id.nav_title)).getText().toString());
            String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
            assertEquals(app.getString(R.string.basic_url) + pages[i][0], url);
            assertTrue(httpGet(url).contains(pages[i][2]));
            page.findViewById(R.id.back).performClick();
            // Back must finish the page; the loop then clicks the next link on the same dialog
            // text.
            assertTrue(page.isFinishing());
        }
    }

    /** Ticks the consent box and returns the dialog it opens. */
    private static Dialog tick(WelcomeActivety welcome) {
        // Clicking the checkbox is what opens the consent dialog, and getLatestDialog returns the
        // most recently created dialog.
        welcome.findViewById(R.id.cb_user_agreen).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
