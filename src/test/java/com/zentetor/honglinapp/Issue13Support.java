package com.zentetor.honglinapp;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import watchstub.WatchStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for issue 13's job tests: start MainActivity with the watch stand-in bound and connected,
 * tap views of the screen on top, answer pickers and action sheets, wait for server replies.
 */
public class Issue13Support {

    private static ActivityController<MainActivity> controller;

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds; fails after 10 s of real time. */
    public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
            idle(20);
        }
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * MainActivity as after consent and an earlier pairing (bound MAC stored), with permissions
     * granted; taps the Device tab, which connects the watch, and lets the post-connect sequence end.
     * The server stand-in must run on port 18080.
     */
    public static MainActivity startConnected(WatchStub watch) throws Exception {
        MyBleManager.getInstance().connectDevice = null;
        MyBleCmdManager.getInstance().otaDatas = null;
        MyBleCmdManager.getInstance().otaSubDataArr = null;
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
        MainActivity activity = controller.get();
        waitUntil("guest login", () -> prefs("login").getBoolean("loginStatu", false));
        tab(activity, 2);
        waitUntil("connect and sync", () -> !watch.received(3, 3).isEmpty());
        idle(3000);
        watch.commands.clear();
        return activity;
    }

    /** Ends the activity startConnected started, so its screens leave EventBus (call in @After). */
    public static void close() {
        controller.pause().stop().destroy();
    }

    /** Taps bottom tab index (0 Home, 1 Sport, 2 Device, 3 My). */
    public static void tab(MainActivity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        idle(20);
    }

    /** The view of the shown fragment added last. */
    public static View top(MainActivity activity) {
        List<Fragment> list = activity.getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isVisible()) {
                return list.get(i).getView();
            }
        }
        throw new AssertionError("no screen shown");
    }

    public static View view(MainActivity activity, int id) {
        return top(activity).findViewById(id);
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    public static void click(MainActivity activity, int id) {
        view(activity, id).performClick();
        idle(100);
    }

    /** Taps row pos of the list (ListView or RecyclerView) with this id on the screen on top. */
    public static void row(MainActivity activity, int listId, int pos) {
        View list = view(activity, listId);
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
    public static View item(ViewGroup list, int pos) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        if (list instanceof RecyclerView) {
            return ((RecyclerView) list).findViewHolderForAdapterPosition(pos).itemView;
        }
        return list.getChildAt(pos - ((ListView) list).getFirstVisiblePosition());
    }

    /** The right-hand text of a ListView row (MyAdpter). */
    public static String rightText(MainActivity activity, int listId, int pos) {
        ListView lv = (ListView) view(activity, listId);
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.right_text)).getText().toString();
    }

    /** Sets the wheels of the picker shown last to these indices and confirms. */
    public static void pick(int... indices) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        int wheel = 0;
        Button submit = null;
        for (View v : found) {
            if (v instanceof NumberPicker) {
                ((NumberPicker) v).setValue(indices[wheel++]);
            } else if (v instanceof Button) {
                submit = (Button) v;
            }
        }
        submit.performClick();
        idle(100);
    }

    /** Taps item index of the action sheet shown last. */
    public static void sheet(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle(100);
    }

    private static void collect(View v, List<View> out) {
        if (v instanceof NumberPicker || v instanceof Button) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
