/*
 * Gives the Robolectric job tests a clean, process-like start and a set of shared steps.
 * freshProcess runs before each test; it clears singletons and starts ServerStub. A test then
 * starts MainActivity through startMain, start or startConnected, which set activity; watch must
 * be installed before anything that connects. closeAll runs afterwards: it destroys every
 * controller in opened, ends OkHttp calls and stops the server. All helpers share one main looper,
 * driven by idle, idleFor, pump and waitUntil, and find views through activity and the fragment
 * shown on top.
 */
package com.zentetor.honglinapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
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

import com.clj.fastble.BleManager;
import com.zentetor.honglinapp.util.MyDBManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import serverstub.ServerStub;
import watchstub.WatchStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests. All tests run in one JVM, where the app's singletons, the local broadcast
 * receivers and EventBus outlive a test: before each test they are set back as a new process has them,
 * and the server stand-in starts on port 18080; after it, the activities the test opened are closed,
 * OkHttp's calls end and the server stops. Then the steps the tests share: start MainActivity, tap,
 * wait, find views.
 */
public abstract class AppTestSupport {

    /**
     * A new ServerStub is started on port 18080 for each test, the port post() also targets, and
     * it is stopped in closeAll.
     */
    protected ServerStub server;
    /**
     * Null at the start of every test, because JUnit makes a new instance for each test. connect,
     * pair, startBound, bluetoothOn and last need it installed first; startConnected installs it
     * when it is missing.
     */
    protected WatchStub watch;
    protected MainActivity activity;
    /**
     * Controller of the current MainActivity, kept so that a second startMain closes the first
     * before building another.
     */
    private ActivityController<MainActivity> main;
    /**
     * Every controller built here, oldest first; closeAll destroys them starting from the end.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void freshProcess() throws Exception {
        // Nulling these static instances makes the next getInstance build new ones, so whatever an
        // earlier test registered through them is dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(MyDBManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MyBleCmdManager.class, "instance", null);
        // These two keep the same object; renew resets its fields, and initFastBle and setmContext
        // then run on it again.
        renew(MyBleManager.getInstance());
        renew(BleManager.getInstance());
        // as BaseApplication.onCreate sets them up
        MyBleManager.getInstance().initFastBle(app());
        MyBleManager.getInstance().setmContext(app());
        server = ServerStub.start(18080);
    }

    /** Sets the fields of a singleton as a new instance has them; final collections are emptied. */
    private static void renew(Object singleton) throws Exception {
        // callConstructor can reach a private constructor. The fresh object only supplies field
        // values and is then dropped.
        Object fresh = ReflectionHelpers.callConstructor(singleton.getClass());
        for (Field f : singleton.getClass().getDeclaredFields()) {
            // Static fields are skipped, so a static field pointing at this instance still points
            // at it.
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            // Non-final fields take the fresh object's value by reference. Final fields cannot be
            // set, so collections and maps are emptied in place and any other final field keeps
            // its value.
            if (!Modifier.isFinal(f.getModifiers())) {
                f.set(singleton, f.get(fresh));
            } else if (f.get(singleton) instanceof Collection) {
                ((Collection<?>) f.get(singleton)).clear();
            } else if (f.get(singleton) instanceof Map) {
                ((Map<?, ?>) f.get(singleton)).clear();
            }
        }
    }

    @After
    public void closeAll() throws InterruptedException {
        // The finally block stops the server even when destroying an activity or cancelling calls
        // throws, so port 18080 is freed for the next test.
        try {
            // Runs from the end because close() removes each controller from opened, which would
            // shift the later indexes in a forward loop. The newest activities close first.
            for (int i = opened.size() - 1; i >= 0; i--) {
                close(opened.get(i));
            }
            // calls still running would answer into the next test
            OkHttpClient client = ReflectionHelpers.getStaticField(OkHttpManager.class, "okHttpClient");
            // The app's client is a static field of OkHttpManager, read by reflection. cancelAll
            // ends both queued and running calls.
            client.dispatcher().cancelAll();
            // Waits at most 250 × 20 ms = 5 s for cancelled calls to leave the dispatcher, then
            // goes on even if some remain.
            for (int i = 0; i < 250 && client.dispatcher().runningCallsCount() > 0; i++) {
                Thread.sleep(20);
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private void close(ActivityController<?> controller) {
        // Pending main-looper work runs before the pause, so callbacks the screen queued still
        // find it alive.
        opened.remove(controller);
        idle();
        controller.pause().stop().destroy();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // ---- the main looper ----

    /** Runs what is due on the main looper. */
    public static void idle() {
        // Runs only the tasks due at the current looper time without moving the clock, so delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running the delayed work that falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper for the given time in 10 ms steps, letting the watch and background work
     * answer; fails instead of hanging when the app and the watch keep exchanging messages without end.
     */
    public static void pump(long millis) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int tasks = 0;
        // Each 10 ms step moves the system clock, then runs the queued tasks one by one.
        // pump(3000) makes 300 steps and allows 20000 tasks across all of them.
        for (long t = 0; t < millis; t += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            while (!looper.isIdle()) {
                assertTrue("endless message exchange", ++tasks < 20000);
                looper.runOneTask();
            }
            // At simulated 0, 250, 500 ms and so on, a 2 ms real sleep gives other threads time to
            // deliver their answers to the looper.
            if (t % 250 == 0) {
                Thread.sleep(2);
            }
        }
    }

    /** Runs the main looper, its clock running, until done holds (e.g. a server reply came); fails after 15 s. */
    public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        // The 15 s limit is wall-clock time, but each round also moves the looper on 20 ms so
        // delayed work keeps falling due. done is checked first, so a condition already true
        // returns without running the looper.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
            idleFor(20);
        }
    }

    // ---- starting the app ----

    /** Builds, creates, starts and resumes an activity; it is closed after the test. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recorded so that closeAll destroys the activity even when the test fails.
        opened.add(controller);
        return controller.get();
    }

    /** MainActivity past the consent dialog (consent stored, as WelcomeActivety leaves it), after its guest login. */
    public MainActivity startMain() throws InterruptedException {
        // commit writes synchronously, so the flag is stored before MainActivity reads it.
        prefs("xieyiAgree").edit().putBoolean("xieyiAgree", true).commit();
        return startMain(new Intent(app(), MainActivity.class));
    }

    /**
     * Starts MainActivity from intent (closing one started before) and waits until its guest login is
     * over: the user's info has come, or the network_error toast has shown.
     */
    public MainActivity startMain(Intent intent) throws InterruptedException {
        // Closing the old activity first keeps only one MainActivity live; close also removes it
        // from opened.
        if (main != null) {
            close(main);
        }
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        opened.add(main);
        // Copied to a local so the lambda below reads this activity.
        MainActivity a = activity = main.get();
        // A network_error toast also ends the wait, so a test that needs a logged-in user checks
        // userInfo itself.
        waitUntil("guest login", () -> a.userInfo != null || ShadowToast.showedToast(a.getString(R.string.network_error)));
        return a;
    }

    /** startMain() with location, Bluetooth, camera and contacts allowed and GPS on; bound: the watch's MAC stored. */
    public MainActivity start(boolean bound) throws InterruptedException {
        // Granted before the activity is built, so its permission checks pass during creation.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS);
        gpsOn();
        if (bound) {
            prefs("bleDevice").edit().putString("bleMac", WatchStub.MAC).commit();
        }
        return startMain();
    }

    public static void gpsOn() {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Home, then the Device tab, which looks for the stored watch; waits until the sync has set the time. */
    public void connect() throws InterruptedException {
        tab(0);
        tab(2);
        // Needs watch set. The wait ends on the first message the watch gets in group 3, command
        // 3.
        waitUntil("connect and sync", () -> !watch.received(3, 3).isEmpty());
    }

    /**
     * The watch (installed here unless the test did; firmware 2.1, the latest) bound and connected, its
     * post-connect sequence over; its commands cleared.
     */
    public void startConnected() throws InterruptedException {
        if (watch == null) {
            watch = WatchStub.install();
        }
        // Set before start so the version the watch reports while connecting is 2.1.
        watch.setFirmwareVersion(2, 1);
        start(true);
        connect();
        idleFor(3000);
        // Cleared so a test's checks see only the commands its own steps send.
        watch.commands.clear();
    }

    /** Device tab, connect: the scan screen's list, once the watch is in it. */
    public ListView scan() throws InterruptedException {
        tab(2);
        tap(activity.findViewById(R.id.button4));
        ListView list = activity.findViewById(R.id.device_list);
        // Ends once the adapter holds at least one row; bindFirst then takes row 0.
        waitUntil("scan", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps the first row and OK in the bind alert. */
    public void bindFirst(ListView list) {
        // The click on row 0 opens the bind alert that clickInDialog then answers.
        shadowOf(list).performItemClick(0);
        clickInDialog(activity.getString(R.string.OK));
    }

    /** Scan, bind and connect; then the post-connect sequence. */
    public void pair() throws InterruptedException {
        bindFirst(scan());
        // After the connection, idleFor(3000) gives the post-connect sequence time to run.
        waitUntil("connected", watch::isConnected);
        idleFor(3000);
    }

    /** Starts the app with the watch bound (stored MAC and name, bound at the server); the Device tab reconnects it. */
    public MainActivity startBound() throws Exception {
        // bleName is stored before start, which adds bleMac, so both are present when MainActivity
        // starts.
        prefs("bleDevice").edit().putString("bleName", WatchStub.NAME).commit();
        start(true);
        // Read after start(true), whose wait covers the guest login that leaves the token in the
        // login prefs.
        bindAtServer(prefs("login").getString("token", ""));
        tab(2);
        waitUntil("connected", watch::isConnected);
        idleFor(3000);
        return activity;
    }

    /** Binds the watch at the server stand-in for the user of this token. */
    public static void bindAtServer(String token) throws IOException {
        post("api/device/bind", token, new FormBody.Builder().add("deviceCode", WatchStub.MAC).add("bluetooth_name", WatchStub.NAME));
    }

    public static String post(String path, String token, FormBody.Builder form) throws IOException {
        // A synchronous call on the test thread with its own OkHttpClient, so closeAll's cancelAll
        // on the app's client never touches it. The token goes in the "token" header.
        Request request = new Request.Builder().url("http://localhost:18080/" + path).header("token", token).post(form.build()).build();
        // try-with-resources closes the response and its body.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** GETs url from the server stand-in and returns the page; fails unless the answer is 200. */
    public static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws IOException for HTTP error codes, so the assert only catches the
        // other codes that are not 200.
        try (InputStream in = connection.getInputStream()) {
            assertEquals(url, 200, connection.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Bluetooth comes on: MainActivity rescans for the bound watch, connects and runs its sync. */
    public void bluetoothOn() throws InterruptedException {
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Keeps the looper and clock moving through 12 s of simulated time while the rescan and
        // connect run.
        pump(12000);
        assertEquals(true, watch.isConnected());
    }

    // ---- taps and views ----

    public static void tap(View v) {
        // No wait beforehand, unlike userTap, so the app may drop a tap that comes within 500 ms
        // of an earlier one.
        v.performClick();
        idleFor(20);
    }

    /** A user's tap (taps closer than 500 ms apart are dropped by the app) and what follows it. */
    public static void userTap(View v) throws InterruptedException {
        // The 550 ms sleep is longer than the 500 ms window since the previous tap; pump(3000)
        // then runs what the tap starts.
        Thread.sleep(550);
        v.performClick();
        pump(3000);
    }

    /** Taps bottom tab index (0 Home, 1 Sport, 2 Device, 3 My). */
    public void tab(int index) {
        // Child index of tab_bar, so the order follows the layout.
        tap(((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(index));
    }

    /** Taps cell position of the Device tab's function grid. */
    public void tapGrid(int position) {
        // item lays the grid out first, because a RecyclerView that is not laid out has no view
        // holders to tap. idleFor(1000) lets the screen it opens settle.
        item(activity.findViewById(R.id.sz_list), position).performClick();
        idleFor(1000);
    }

    /** The last fragment of type that MainActivity holds. */
    public <T extends Fragment> T fragment(Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Keeps overwriting, so the last match in the manager's list wins; if none matches,
            // the test fails.
            found = type.isInstance(f) ? type.cast(f) : found;
        }
        assertTrue("no " + type.getSimpleName(), found != null);
        return found;
    }

    public View screen(Class<? extends Fragment> type) {
        return fragment(type).getView();
    }

    /** The screen shown on top: the last visible fragment. */
    public Fragment top() {
        List<Fragment> list = activity.getSupportFragmentManager().getFragments();
        // Searched from the end, so among visible fragments the one added last is returned.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isVisible()) {
                return list.get(i);
            }
        }
        throw new AssertionError("no screen shown");
    }

    public boolean onTop(Class<? extends Fragment> type) {
        return type.isInstance(top());
    }

    /** A view of the screen on top. */
    public View view(int id) {
        return top().getView().findViewById(id);
    }

    public String text(int id) {
        return text(top().getView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public void click(int id) {
        view(id).performClick();
        idleFor(100);
    }

    /** The first view of type under root whose text is text, or null. */
    public static <T extends TextView> T find(View root, Class<T> type, String text) {
        // Depth-first, checking the root before its children, with an exact text comparison. A
        // TextView type also matches Buttons, since they are TextViews.
        if (type.isInstance(root) && text.equals(((TextView) root).getText().toString())) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T v = find(((ViewGroup) root).getChildAt(i), type, text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Taps the button labelled text in the latest showing dialog that has one. */
    public static void clickInDialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first. Dialogs no longer showing are passed over, and the first dialog
        // holding the label gets the tap.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Button button = shown.get(i).isShowing() ? find(shown.get(i).getWindow().getDecorView(), Button.class, text) : null;
            if (button != null) {
                tap(button);
                return;
            }
        }
        throw new AssertionError("no dialog shows " + text);
    }

    /** The list laid out tall enough to hold all its rows. */
    public static <T extends ViewGroup> T laidOut(T list) {
        // An exact 1080 × 6000 px measure binds only the rows that fit in 6000 px; later positions
        // get no view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    /** The laid-out row pos of a RecyclerView or ListView. */
    public static View item(ViewGroup list, int pos) {
        laidOut(list);
        if (list instanceof RecyclerView) {
            // A holder exists only for a position that laidOut bound.
            return ((RecyclerView) list).findViewHolderForAdapterPosition(pos).itemView;
        }
        // ListView children are indexed from the first visible row, so the position is shifted by
        // it.
        return list.getChildAt(pos - ((ListView) list).getFirstVisiblePosition());
    }

    /** Taps row pos of the list (ListView or RecyclerView) with this id on the screen on top. */
    public void row(int listId, int pos) {
        View list = view(listId);
        if (list instanceof ListView) {
            ListView lv = (ListView) list;
            // Builds a new row through the adapter instead of using a shown child, and passes pos
            // as both position and id, which fires the list's item listener.
            lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        } else {
            View row = item((RecyclerView) list, pos);
            // A row with a contentView, as rows built for SlideRecyclerView have, gets the tap
            // there; otherwise the whole row gets it.
            View content = row.findViewById(R.id.contentView);
            (content != null ? content : row).performClick();
        }
        idleFor(100);
    }

    /** The right-hand text of row pos of a MyAdpter list. */
    public String right(int listId, int pos) {
        ListView lv = (ListView) view(listId);
        // The row is built fresh from the adapter, so the text reflects the adapter's data rather
        // than a drawn view.
        return text(lv.getAdapter().getView(pos, null, lv), R.id.right_text);
    }

    /** Sets the wheels of the picker shown last to these values and confirms. */
    public static void pick(int... values) {
        // Expects the content's first view to hold the button bar as child 0 and the wheels as
        // child 1; child 2 of the bar is the confirm button.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bar = (ViewGroup) wheels.getChildAt(0);
        wheels = (ViewGroup) wheels.getChildAt(1);
        int w = 0;
        // NumberPickers take values in layout order, so values needs one entry per picker; extra
        // entries are ignored.
        for (int i = 0; i < wheels.getChildCount(); i++) {
            if (wheels.getChildAt(i) instanceof NumberPicker) {
                ((NumberPicker) wheels.getChildAt(i)).setValue(values[w++]);
            }
        }
        ((Button) bar.getChildAt(2)).performClick();
        idleFor(100);
    }

    /** Taps item index of the action sheet shown last. */
    public static void sheet(int index) {
        // clickOnItem picks a list item of the latest AlertDialog by index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idleFor(100);
    }

    /** The last payload the watch got for group/cmd. */
    public byte[] last(int group, int cmd) {
        List<byte[]> list = watch.received(group, cmd);
        // Fails with an index error when the watch got nothing for that group and cmd.
        return list.get(list.size() - 1);
    }

    // ---- Home and the health screens ----

    /** yyyy-MM-dd of daysAgo days before today. */
    public static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        // Calendar carries across months and years: daysAgo 1 on 1 March gives the last day of
        // February.
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Home card row 0 heart rate, 1 blood pressure, 2 SpO2. */
    public View card(int row) {
        return ((ViewGroup) activity.findViewById(R.id.home_list)).getChildAt(row);
    }

    /** Asserts the text, waiting up to 5 s for figures computed on a background thread. */
    public static void assertText(String expected, View root, int id) throws InterruptedException {
        // Each of up to 100 rounds runs due main-looper work, where background results land, then
        // sleeps 50 ms. The final assertEquals reports the last text seen.
        for (int i = 0; i < 100 && !expected.equals(text(root, id)); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(expected, text(root, id));
    }

    /** Taps the screen's back button and checks that Home is showing again with its tab bar. */
    public void back() throws InterruptedException {
        userTap(view(R.id.back));
        // An empty back stack means back popped every screen, not just the one on top.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom_tab_bar).getVisibility());
        assertEquals(true, activity.findViewById(R.id.home_list).isShown());
    }
}
