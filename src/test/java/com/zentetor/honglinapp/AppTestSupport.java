package com.zentetor.honglinapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import serverstub.ServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared helpers for the job tests: running the main looper, waiting for work on OkHttp's threads,
 * and starting MainActivity the way the app reaches it once the consent is stored.
 */
public class AppTestSupport {

    private static ActivityController<MainActivity> main;

    /**
     * Starts the server stand-in on port 18080 (basic_url). Test runs in other checkouts on this
     * machine use the same port, so this waits up to 3 minutes for it to be free.
     */
    public static ServerStub startServer() throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + 180000;
        while (true) {
            try {
                return ServerStub.start(18080);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running the delayed work that falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds (e.g. a server reply has arrived); fails after 5 s. */
    public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Starts MainActivity past the consent dialog (consent stored, as WelcomeActivety leaves it) and
     * waits for its guest login. The server stand-in must run on port 18080. Call closeMain() in @After.
     */
    public static MainActivity startMain() throws InterruptedException {
        prefs("xieyiAgree").edit().putBoolean("xieyiAgree", true).commit();
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Starts MainActivity from intent (e.g. the one WelcomeActivety started) and waits until its guest
     * login is over: MyFragment shows the guest, or a toast (network_error) has shown.
     */
    public static MainActivity startMain(Intent intent) throws InterruptedException {
        closeMain();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idleFor(200);
        TextView name = main.get().findViewById(R.id.user_name);
        waitUntil("guest login", () -> ShadowToast.getLatestToast() != null
                || name.getText().toString().equals(prefs("login").getString("nickName", "")));
        return main.get();
    }

    /** GETs url from the server stand-in and returns the page; fails unless the answer is 200. */
    public static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            if (connection.getResponseCode() != 200) {
                throw new AssertionError(url + " answered " + connection.getResponseCode());
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Destroys the MainActivity startMain() started, so that it leaves no receivers (local broadcasts
     * are process-wide) and no watch connection to the next test.
     */
    public static void closeMain() {
        if (main != null) {
            ActivityController<MainActivity> controller = main;
            main = null;
            idle();
            controller.pause().stop().destroy();
        }
    }

    /** The fragment of type that MainActivity holds. */
    public static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps bottom tab index (0 Home, 1 Sport, 2 Device, 3 My). */
    public static void tapTab(MainActivity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        idle();
    }
}
