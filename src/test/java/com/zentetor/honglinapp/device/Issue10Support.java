package com.zentetor.honglinapp.device;

import android.Manifest;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import serverstub.ServerStub;
import watchstub.WatchStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of issue 10's tests: the server and watch stand-ins, and shared steps (start the app, tap, pump). */
abstract class Issue10Support {

    ServerStub server;
    WatchStub watch;

    @Before
    public void standIns() throws IOException {
        server = ServerStub.start(18080);
        watch = WatchStub.install();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity as after an accepted agreement, with permissions and GPS on, and waits for the guest login. */
    static MainActivity start() {
        MyBleManager.getInstance().connectDevice = null;
        app().getSharedPreferences("xieyiAgree", Context.MODE_PRIVATE).edit().putBoolean("xieyiAgree", true).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> activity.userInfo != null);
        return activity;
    }

    /** Idles the main looper until cond holds (up to 5 s of real time for server replies). */
    static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    static void pump(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void tab(MainActivity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button with this text in the latest showing dialog that has one. */
    static void clickAlert(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        View button = null;
        for (int i = shown.size() - 1; button == null; i--) {
            if (shown.get(i).isShowing()) {
                button = find(shown.get(i).getWindow().getDecorView(), text);
            }
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Device tab → connect: the scan screen's list, once the watch is in it. */
    static ListView scan(MainActivity activity) {
        tab(activity, 2);
        activity.findViewById(R.id.button4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.device_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps the first row and OK in the bind alert. */
    static void bindFirst(MainActivity activity, ListView list) {
        shadowOf(list).performItemClick(0);
        clickAlert(activity.getString(R.string.OK));
    }

    /** Scan, bind and connect; then the post-connect sequence. */
    static void connect(MainActivity activity, WatchStub watch) {
        bindFirst(activity, scan(activity));
        waitFor(watch::isConnected);
        pump(3);
    }

    /** Starts the app again with the watch bound (stored MAC, bound at the server); the Device tab reconnects it. */
    static MainActivity startBound(WatchStub watch) throws IOException {
        app().getSharedPreferences("bleDevice", Context.MODE_PRIVATE).edit()
                .putString("bleMac", WatchStub.MAC).putString("bleName", WatchStub.NAME).commit();
        MainActivity activity = start();
        bindAtServer(app().getSharedPreferences("login", Context.MODE_PRIVATE).getString("token", ""));
        tab(activity, 2);
        waitFor(watch::isConnected);
        pump(3);
        return activity;
    }

    /** Binds the watch at the server stand-in for the user of this token. */
    static void bindAtServer(String token) throws IOException {
        post("api/device/bind", token, new FormBody.Builder().add("deviceCode", WatchStub.MAC).add("bluetooth_name", WatchStub.NAME));
    }

    static String post(String path, String token, FormBody.Builder form) throws IOException {
        Request request = new Request.Builder().url("http://localhost:18080/" + path).header("token", token).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Taps a cell of a RecyclerView grid (such as the Device tab's sz_list). */
    static void clickCell(MainActivity activity, int listId, int position) {
        laidOut(activity, listId).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The RecyclerView laid out tall enough to hold all its rows. */
    static RecyclerView laidOut(MainActivity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
