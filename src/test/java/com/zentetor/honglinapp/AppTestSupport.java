package com.zentetor.honglinapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.BindException;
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
        closeMain();
        prefs("xieyiAgree").edit().putBoolean("xieyiAgree", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(200);
        // Done once MyFragment, told on the main thread, shows the guest.
        TextView name = main.get().findViewById(R.id.user_name);
        waitUntil("guest login", () -> name.getText().toString().equals(prefs("login").getString("nickName", "")));
        return main.get();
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

    /** Taps bottom tab index (0 Home, 1 Sport, 2 Device, 3 My). */
    public static void tapTab(MainActivity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        idle();
    }
}
