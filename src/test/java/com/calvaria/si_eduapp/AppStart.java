/*
 * Drives the app like a device for manual runs. It builds the launcher intent, or a browsable VIEW
 * intent for the "link" property, and starts each activity the app goes on to. Between starts it
 * runs the main looper in real time for up to five seconds and prints newly shown dialogs. Each
 * started intent feeds the next round. The walk ends when nothing more is started or an intent
 * resolves to no activity in the app.
 */
package com.calvaria.si_eduapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the app as a phone's launcher would (or from the ybmedu:// link in the
 * system property "link"), runs the main looper, and prints the screens, the dialogs' text and
 * MainActivity's web address. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Dialogs already printed, so each one appears once however many rounds it stays on screen.
     */
    private final Set<Dialog> printed = new HashSet<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link");
        Intent intent = link == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        while (intent != null) {
            // Null here means no activity in the app handles the intent, as with a store or
            // browser link.
            if (app.getPackageManager().resolveActivity(intent, 0) == null) {
                System.out.println("leaves the app: " + intent);
                break;
            }
            Activity activity = Device.start(intent);
            System.out.println("on screen: " + activity.getClass().getSimpleName());
            // Cleared so that the wait below ends only on an intent the app starts from this
            // screen.
            intent = null;
            // the main looper runs as the device's would, while the update check waits on the network
            for (int waited = 0; waited < 5000 && intent == null; waited += 50) {
                Thread.sleep(50);
                Device.run(50);
                printDialogs();
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (activity instanceof MainActivity) {
                System.out.println("web page: " + ((MainActivity) activity).webView.getUrl());
            }
        }
    }

    private void printDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && printed.add(dialog)) {
                StringBuilder text = new StringBuilder("dialog:");
                collect(dialog.getWindow().getDecorView(), text);
                System.out.println(text);
            }
        }
    }

    private static void collect(View view, StringBuilder text) {
        // Button is a TextView, so button labels print along with titles and messages, e.g.
        // "dialog: [Title] [OK]".
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) {
                collect(((ViewGroup) view).getChildAt(k), text);
            }
        }
    }
}
