/*
 * Exercises SplashActivity's start-up paths: the camera access dialog and TedPermissionActivity's
 * request, the notice dialogs that UpdateHandler raises, storing the push token, and passing a
 * moveurl or linkurl from a push or link on to MainActivity. The test starts activities by hand
 * from the intents the app sends. Device.reset after each test clears the static token and push
 * key.
 */
package com.calvaria.si_eduapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;

import app.core.FcmTokenCallback;
import app.startup.state.AuthState;
import app.update.AppInstaller;
import app.update.UpdateChecker;

import c.b.a.a.g.g;
import c.b.b.i.a_2;

import com.gun0912.tedpermission.TedPermissionActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        Device.reset();
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launchWithCameraGrantedReachesMainActivity() throws Exception {
        // The failed update check still goes on, so MainActivity opens the session check page, and
        // the splash has also created the fcm_edu channel.
        assertEquals("https://m.campus.example/attend/checkSession.asp", Device.launch().webView.getUrl());
        assertEquals("fcm_edu", app.getSystemService(NotificationManager.class).getNotificationChannel("fcm_edu").getId());
    }

    /** Shows the access dialog, clicks it and lets the system answer TedPermissionActivity. */
    private SplashActivity answerCameraRequest(int answer) throws Exception {
        // The camera is not granted yet, so the access dialog shows first.
        SplashActivity splash = Device.start(launcher());
        assertTrue(splash.permissionDialog.isShowing());
        splash.permissionDialog.findViewById(R.id.access_btn).performClick();
        Intent request = Device.nextStarted();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.getStringArrayExtra("permissions"));
        TedPermissionActivity ted = Device.start(request);
        // TedPermissionActivity asks the system for the permission; the shadow records the request
        // instead of showing a prompt.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Device.nextStarted().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(ted).getLastRequestedPermission();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Granted in the shadow before the result, so the app's own permission check agrees
            // with the answer.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // Hands the answer back as the system would.
        ted.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {answer});
        return splash;
    }

    @Test
    public void grantedCameraStartsTheUpdateCheck() throws Exception {
        SplashActivity splash = answerCameraRequest(PackageManager.PERMISSION_GRANTED);
        // The dialog is cleared once the camera is granted.
        assertNull(splash.permissionDialog);
        assertEquals(MainActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
    }

    @Test
    public void deniedCameraShowsTheDenyMessageThenFinishes() throws Exception {
        SplashActivity splash = answerCameraRequest(PackageManager.PERMISSION_DENIED);
        AlertDialog deny = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(deny).getMessage().toString().startsWith("이 앱의 권한을 거부시"));
        // The deny dialog waits for its negative button before the splash finishes.
        assertFalse(splash.isFinishing());
        Device.click(deny, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    /** A notice with the given id reaches showNotice as UpdateHandler hands it on. */
    private AlertDialog notice(SplashActivity splash, String id) {
        splash.updater = new AppInstaller(splash, "com.calvaria.si_eduapp");
        // splash is both the context and the listener, so the notice reaches its showNotice.
        UpdateChecker checker = new UpdateChecker(splash, splash);
        checker.handler = checker.new UpdateHandler();
        // noticeMessages holds the id, then the message.
        checker.noticeMessages = new ArrayList<>(Arrays.asList(id, "공지 " + id));
        // Called directly on the test thread, so no looper run is needed before the dialog is
        // checked.
        checker.handler.handleMessage(Message.obtain(checker.handler, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("공지 " + id, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private String button(AlertDialog dialog, int which) {
        // 0 is View.VISIBLE; a hidden button counts as absent and yields "".
        return dialog.getButton(which).getVisibility() == 0 ? dialog.getButton(which).getText().toString() : "";
    }

    @Test
    public void noticeButtonsFollowTheNoticeId() throws Exception {
        // 0002 has only a go-on button, which continues to MainActivity.
        AlertDialog goOn = notice(Device.start(launcher()), "0002");
        assertEquals("", button(goOn, DialogInterface.BUTTON_NEGATIVE));
        Device.click(goOn, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), Device.nextStarted().getComponent().getClassName());

        // 0003 and 0004 have only a negative button, which closes the app.
        for (String id : new String[] {"0003", "0004"}) {
            SplashActivity splash = Device.start(launcher());
            AlertDialog stop = notice(splash, id);
            assertEquals("", button(stop, DialogInterface.BUTTON_POSITIVE));
            Device.click(stop, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(splash.isFinishing());
        }

        // 0005 also offers a cancel button and 0006 does not; the positive button of either opens
        // the store page and finishes the splash.
        for (String id : new String[] {"0005", "0006"}) {
            SplashActivity splash = Device.start(launcher());
            AlertDialog update = notice(splash, id);
            assertEquals(id.equals("0005") ? "취소" : "", button(update, DialogInterface.BUTTON_NEGATIVE));
            Device.click(update, DialogInterface.BUTTON_POSITIVE);
            Intent store = Device.nextStarted();
            assertEquals(Uri.parse("market://details?id=com.calvaria.si_eduapp"), store.getData());
            assertTrue(splash.isFinishing());
        }

        // From here no store can handle the link, and the splash finishes anyway.
        shadowOf(app).checkActivities(true);
        SplashActivity noStore = Device.start(launcher());
        Device.click(notice(noStore, "0006"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(noStore.isFinishing());

        // Cancelling 0005 carries on to MainActivity as if there had been no notice.
        AlertDialog later = notice(Device.start(launcher()), "0005");
        Device.click(later, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
    }

    @Test
    public void launchStoresThePushToken() throws Exception {
        Device.start(launcher());
        // Lets the token task's result be delivered on the main looper.
        Device.run(10);
        String token = app.getSharedPreferences(app.getString(R.string.shared_pref_fcm), 0).getString("token", "");
        assertFalse(token.isEmpty());
        assertEquals(token, AuthState.fcmToken);
    }

    @Test
    public void failedTokenTaskKeepsTheSavedToken() throws Exception {
        SplashActivity splash = Device.start(launcher());
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.shared_pref_fcm), 0);
        prefs.edit().putString("token", "saved-token").commit();
        // Passes a g whose d() returns false and b() returns null; the saved token must then stay
        // in both AuthState and the preferences.
        new FcmTokenCallback(splash).a(new g<a_2>() {
            @Override
            public boolean d() {
                return false;
            }

            @Override
            public a_2 b() {
                return null;
            }
        });
        assertEquals("saved-token", AuthState.fcmToken);
        assertEquals("saved-token", prefs.getString("token", ""));
    }

    @Test
    public void moveUrlFromAPushOrALinkIsLoadedInMainActivity() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        String page = "https://m.campus.example/attend/notice.asp";
        // A link carries the page as the moveurl query parameter, while a push carries it as an
        // extra on the launcher intent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ybmedu://?moveurl=" + page));
        Intent push = launcher().putExtra("moveurl", page);
        for (Intent opened : new Intent[] {link, push}) {
            Device.start(opened);
            MainActivity main = Device.start(Device.nextStarted());
            assertEquals(page, main.webView.getUrl());
            // The page is loaded directly, so the push key stays empty.
            assertEquals("", AuthState.pushKey);
            main.finish();
            // Clears the static state before the second intent, as a new process would start.
            reset();
        }
    }

    @Test
    public void linkUrlOpensTheLinkThenMainActivity() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Device.start(launcher().putExtra("linkurl", "https://www.campus.example/event"));
        // both start at once: MainActivity is the most recent
        assertEquals(MainActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
        // Taken second: the browser intent carrying the linkurl.
        Intent browser = Device.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.campus.example/event"), browser.getData());
    }
}
