package com.zentetor.honglinapp;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import serverstub.ServerStub;
import watchstub.WatchStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of issue 13's job tests: the server and watch stand-ins, MainActivity with the watch bound and
 * connected, taps on the screen shown on top, pickers and action sheets answered.
 */
public abstract class Issue13Support {

    protected ServerStub server;
    protected WatchStub watch;
    protected MainActivity a;
    private ActivityController<MainActivity> controller;

    @Before
    public void startStandIns() throws Exception {
        server = ServerStub.start(18080);
        watch = WatchStub.install();
    }

    /** Ends the activity too, so its screens leave EventBus. */
    @After
    public void stopAll() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds; fails after 10 s of real time. */
    protected static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
            idle(20);
        }
    }

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * MainActivity as after consent and an earlier pairing (bound MAC stored), permissions granted;
     * taps the Device tab, which connects the watch, and lets the post-connect sequence end.
     */
    protected void startConnected() throws Exception {
        MyBleManager.getInstance().connectDevice = null;
        MyBleCmdManager.getInstance().otaDatas = null;
        watch.setFirmwareVersion(2, 1);
        Application app = RuntimeEnvironment.getApplication();
        prefs("xieyiAgree").edit().putBoolean("xieyiAgree", true).commit();
        prefs("bleDevice").edit().putString("bleMac", WatchStub.MAC).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Local broadcasts and their receivers outlive a test; MainActivity never unregisters its own.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        waitUntil("guest login", () -> prefs("login").getBoolean("loginStatu", false));
        tab(2);
        waitUntil("connect and sync", () -> !watch.received(3, 3).isEmpty());
        idle(3000);
        watch.commands.clear();
    }

    /** Taps bottom tab index (0 Home, 1 Sport, 2 Device, 3 My). */
    protected void tab(int index) {
        ((ViewGroup) a.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        idle(20);
    }

    /** Taps tile pos of the Device tab's function grid. */
    protected void tile(int pos) {
        item((RecyclerView) view(R.id.sz_list), pos).performClick();
        idle(1000);
    }

    /** The last payload the watch got for group/cmd. */
    protected byte[] last(int group, int cmd) {
        List<byte[]> list = watch.received(group, cmd);
        return list.get(list.size() - 1);
    }

    /** A view of the shown screen added last. */
    protected View view(int id) {
        List<Fragment> list = a.getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isVisible()) {
                return list.get(i).getView().findViewById(id);
            }
        }
        throw new AssertionError("no screen shown");
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        idle(100);
    }

    /** Taps row pos of the list (ListView or RecyclerView) with this id. */
    protected void row(int listId, int pos) {
        View list = view(listId);
        if (list instanceof ListView) {
            ListView lv = (ListView) list;
            lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        } else {
            View row = item((RecyclerView) list, pos);
            View content = row.findViewById(R.id.contentView);
            (content != null ? content : row).performClick();
        }
        idle(100);
    }

    /** The laid-out row pos of a RecyclerView or ListView. */
    protected static View item(ViewGroup list, int pos) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        if (list instanceof RecyclerView) {
            return ((RecyclerView) list).findViewHolderForAdapterPosition(pos).itemView;
        }
        return list.getChildAt(pos - ((ListView) list).getFirstVisiblePosition());
    }

    /** The right-hand text of row pos of a MyAdpter list. */
    protected String right(int listId, int pos) {
        ListView lv = (ListView) view(listId);
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.right_text)).getText().toString();
    }

    /** Sets the wheels of the picker shown last to these values and confirms. */
    protected static void pick(int... values) {
        ViewGroup wheels = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bar = (ViewGroup) wheels.getChildAt(0);
        wheels = (ViewGroup) wheels.getChildAt(1);
        int w = 0;
        for (int i = 0; i < wheels.getChildCount(); i++) {
            if (wheels.getChildAt(i) instanceof NumberPicker) {
                ((NumberPicker) wheels.getChildAt(i)).setValue(values[w++]);
            }
        }
        ((Button) bar.getChildAt(2)).performClick();
        idle(100);
    }

    /** Taps item index of the action sheet shown last. */
    protected static void sheet(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle(100);
    }
}
