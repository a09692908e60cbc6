/*
 * Test helpers that stand in for the device. They advance and drain the main looper, wait in real
 * time for background work, start activities from the intents the app sends, and reset the app's
 * static state between tests. launch chains these to go from the launcher through SplashActivity
 * to MainActivity.
 */
package com.calvaria.si_eduapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.startup.state.AuthState;
import app.web.WebViewStack;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the device for the tests: runs the main looper in real time and starts what the app starts. */
final class Device {
    private Device() {
    }

    /** Clears what the app keeps process-wide, as a new process starts with. */
    static void reset() {
        // Static fields survive between tests in one JVM, so the test classes call this after
        // every test.
        WebViewStack.instance = null;
        AuthState.pushKey = "";
        AuthState.fcmToken = "";
    }

    /** Runs the main looper for the given time. */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done, for at most thirty seconds (a name lookup may be slow to fail). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of 20 ms; on timeout it simply returns, so callers assert the
        // condition afterwards.
        for (int waited = 0; waited < 30000 && !done.getAsBoolean(); waited += 20) {
            Thread.sleep(20);
            run(20);
        }
    }

    /** Waits until the app has started an activity and gives the most recent one not yet taken. */
    static Intent nextStarted() throws InterruptedException {
        // A one-slot array because the lambda may only capture effectively final locals; it stays
        // null if nothing starts within the wait.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Clicks a dialog's button and runs what the click posts. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs what the click posted, such as dismissing the dialog or starting the next activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the intent names, as the system would. */
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Class<T> type = (Class<T>) Class.forName(name);
        // setup() drives create, start and resume, and makes the activity visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        run(20); // the first frame: the window is laid out and attached
        return activity;
    }

    /** Launches the app with the camera granted and gives the MainActivity it reaches. */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the camera granted, SplashActivity skips its access dialog and goes on to the
        // update check.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // the update server can't be reached from here: the failed check still goes on
        return start(nextStarted());
    }
}
