package com.zentetor.honglinapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared helpers for the job tests: running the main looper, waiting for work on OkHttp's threads,
 * and starting MainActivity the way the app reaches it once the consent is stored.
 */
public class AppTestSupport {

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
     * waits for its guest login. The server stand-in must run on port 18080.
     */
    public static MainActivity startMain() throws InterruptedException {
        prefs("xieyiAgree").edit().putBoolean("xieyiAgree", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(200);
        waitUntil("guest login", () -> prefs("login").getBoolean("loginStatu", false));
        return activity;
    }

    /** Taps bottom tab index (0 Home, 1 Sport, 2 Device, 3 My). */
    public static void tapTab(MainActivity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
        idle();
    }
}
