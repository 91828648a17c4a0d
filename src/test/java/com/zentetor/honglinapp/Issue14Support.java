package com.zentetor.honglinapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import watchstub.WatchStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for issue 14's job tests: starting MainActivity as the app reaches it (consent stored,
 * permissions granted), connecting the watch stand-in the way the app reconnects to a stored watch,
 * running the main looper, waiting for background work and tapping views by their text.
 */
public class Issue14Support {

    /** Moves the main looper's clock on by millis, running the work that falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (50 ms steps) until done holds; fails after 15 s of real time. */
    public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            idleFor(50);
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Starts MainActivity with the consent stored and the app's permissions granted, and waits for
     * its guest login at the server stand-in (port 18080). With a watch, the watch stand-in is
     * installed and stored as the bound watch, as after an earlier pairing.
     */
    public static MainActivity startMain(WatchStub watch) throws InterruptedException {
        MainActivity activity = launch(watch);
        waitUntil("guest login", () -> prefs("login").getBoolean("loginStatu", false));
        return activity;
    }

    /** startMain without waiting for the guest login. */
    public static MainActivity launch(WatchStub watch) {
        // The app's BLE singletons outlive one test's Application.
        MyBleManager.getInstance().connectDevice = null;
        MyBleCmdManager.getInstance().otaDatas = null;
        MyBleCmdManager.getInstance().otaSubDataArr = null;
        Application app = RuntimeEnvironment.getApplication();
        prefs("xieyiAgree").edit().putBoolean("xieyiAgree", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (watch != null) {
            prefs("bleDevice").edit().putString("bleMac", WatchStub.MAC).commit();
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Taps the Device tab (from Home), which makes the app look for its stored watch and connect, and waits for
     * the post-connect sequence to reach the time setting (after which the app checks the firmware).
     */
    public static void connect(MainActivity activity, WatchStub watch) throws InterruptedException {
        tapTab(activity, 0);
        tapTab(activity, 2);
        waitUntil("connect and sync", () -> !watch.received(3, 3).isEmpty());
    }

    /** Taps bottom tab index (0 Home, 1 Sport, 2 Device, 3 My). */
    public static void tapTab(MainActivity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        idleFor(20);
    }

    /** Taps v and runs what the tap posted (e.g. the fragment transaction it commits). */
    public static void tap(View v) {
        v.performClick();
        idleFor(20);
    }

    /** The shown view of type under root whose text is text, or null. */
    public static <T extends TextView> T findText(View root, Class<T> type, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root) && text.equals(((TextView) root).getText().toString())) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = findText(((ViewGroup) root).getChildAt(i), type, text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The view of the last added fragment of type (the screen on top of that kind). */
    public static View screen(MainActivity activity, Class<? extends Fragment> type) {
        Fragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found = f;
            }
        }
        if (found == null) {
            throw new AssertionError(type.getSimpleName() + " is not shown");
        }
        return found.getView();
    }

    /** Whether the screen on top of the main container (the last shown one added to it) is of type. */
    public static boolean onTop(MainActivity activity, Class<? extends Fragment> type) {
        Fragment top = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.main_container && !f.isHidden()) {
                top = f;
            }
        }
        return type.isInstance(top);
    }

    /** Taps the button labelled text in the dialog on top (an AlertView). */
    public static void clickInDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button button = findText(dialog.getWindow().getDecorView(), Button.class, text);
        if (button == null) {
            throw new AssertionError("no '" + text + "' in the dialog");
        }
        button.performClick();
        idleFor(20);
    }
}
