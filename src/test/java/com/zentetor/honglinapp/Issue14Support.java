package com.zentetor.honglinapp;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.device.DeviceFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import serverstub.ServerStub;
import watchstub.WatchStub;

import static org.robolectric.Shadows.shadowOf;

/** Base of issue 14's job tests: the server stand-in per test, and the steps the tests share. */
public abstract class Issue14Support extends AppTestSupport {

    protected ServerStub server;

    @Before
    public void startStandIn() throws Exception {
        server = startServer();
    }

    @After
    public void stopAll() {
        closeMain();
        server.stop();
    }

    /** Runs the main looper in 50 ms steps until done holds; fails after 15 s of real time. */
    public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idleFor(50);
            Thread.sleep(5);
        }
    }

    /** startMain() with permissions and GPS on; a watch is stored as the bound one. */
    public static MainActivity start(WatchStub watch) throws InterruptedException {
        // the app's BLE singletons outlive one test's Application
        MyBleManager.getInstance().connectDevice = null;
        MyBleCmdManager.getInstance().otaDatas = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (watch != null) {
            prefs("bleDevice").edit().putString("bleMac", WatchStub.MAC).commit();
        }
        return startMain();
    }

    /** Home, then the Device tab, which looks for the stored watch; waits until the sync has set the time. */
    public static void connect(MainActivity activity, WatchStub watch) throws InterruptedException {
        tapTab(activity, 0);
        tapTab(activity, 2);
        waitUntil("connect and sync", () -> !watch.received(3, 3).isEmpty());
    }

    /** Taps cell position of the Device tab's function grid. */
    public static void tapGrid(MainActivity activity, int position) {
        tap(((RecyclerView) screen(activity, DeviceFragment.class).findViewById(R.id.sz_list)).getChildAt(position));
    }

    public static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static void tap(View v) {
        v.performClick();
        idleFor(20);
    }

    /** The view of the last added fragment of type. */
    public static View screen(MainActivity activity, Class<? extends Fragment> type) {
        Fragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            found = type.isInstance(f) ? f : found;
        }
        return found.getView();
    }

    /** Whether the last shown fragment added to the main container is of type. */
    public static boolean onTop(MainActivity activity, Class<? extends Fragment> type) {
        Fragment top = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            top = f.getId() == R.id.main_container && !f.isHidden() ? f : top;
        }
        return type.isInstance(top);
    }

    /** The view of type under root whose text is text, or null. */
    public static <T extends TextView> T findText(View root, Class<T> type, String text) {
        if (type.isInstance(root) && text.equals(((TextView) root).getText().toString())) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T v = findText(((ViewGroup) root).getChildAt(i), type, text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Taps the button labelled text in the latest dialog (an AlertView). */
    public static void clickInDialog(String text) {
        tap(findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Button.class, text));
    }
}
