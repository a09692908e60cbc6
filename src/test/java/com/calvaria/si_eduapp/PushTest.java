/*
 * Delivers push messages to the messaging service as the system would, and checks what follows.
 * When the app is in the background or the screen is locked, a push becomes a notification.
 * Otherwise it becomes the FCMAlert dialog, whose button opens the link or sets the page to load.
 * The tests also check that a new token is saved, and that the root check dialog appears only
 * where the test machine reports root and then ends the process.
 */
package com.calvaria.si_eduapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import app.device.DeviceGuard;
import app.startup.state.AuthState;

import com.calvaria.si_eduapp.fcm.FCMAlert;
import com.calvaria.si_eduapp.fcm.YBMFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        Device.reset();
    }

    /** The system delivers a push message to the app's messaging service. */
    private void deliver(Intent message) {
        // create() and then startCommand hand the intent to the service as a started command, with
        // flags 0 and start id 1.
        Robolectric.buildService(YBMFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private static Intent message(String linkurl, String moveurl) {
        // An empty linkurl or moveurl counts as absent in the tests below.
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "공지").putExtra("body", "내일은 휴강입니다.")
                .putExtra("linkurl", linkurl).putExtra("moveurl", moveurl);
    }

    private void setImportance(int importance) {
        // The only process listed is this one, so the app's foreground check reads the importance
        // given here.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void pushInTheBackgroundOrOnALockedScreenIsANotification() throws Exception {
        // Cached counts as background, so the push becomes a notification rather than the alert.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        deliver(message("", "https://m.campus.example/attend/notice.asp"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("fcm_edu", shown.getChannelId());
        assertEquals("공지", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("내일은 휴강입니다.", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification reopens SplashActivity with the moveurl.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://m.campus.example/attend/notice.asp", open.getStringExtra("moveurl"));
        // A wake lock was taken for the push and is released by the time delivery returns.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        Device.run(10);
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Foreground but locked: restricted input mode is what the keyguard reports for a locked
        // screen, and that also yields a notification.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        deliver(message("", ""));
        // Two means the second push also produced a notification instead of starting FCMAlert.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    /** A push in the foreground starts FCMAlert, which the test starts as the system would. */
    private FCMAlert alert(String linkurl, String moveurl) throws Exception {
        deliver(message(linkurl, moveurl));
        // The service only asks to start FCMAlert, so the test starts it itself.
        Intent started = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(FCMAlert.class.getName(), started.getComponent().getClassName());
        FCMAlert alert = Device.start(started);
        assertEquals("내일은 휴강입니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        return alert;
    }

    @Test
    public void pushAlertOpensTheLinkOrSetsThePageToLoad() throws Exception {
        alert("https://www.campus.example/event", "https://m.campus.example/attend/notice.asp");
        Device.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://www.campus.example/event"), Device.nextStarted().getData());
        // A link is opened directly, so the page to load stays unset.
        assertEquals("", AuthState.pushKey);

        FCMAlert alert = alert("", "https://m.campus.example/attend/notice.asp");
        Device.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // With no link, the moveurl becomes the push key and the alert closes.
        assertEquals("https://m.campus.example/attend/notice.asp", AuthState.pushKey);
        assertTrue(alert.isFinishing());

        alert("", "");
        // With neither a link nor a page, the dialog shows no positive button to press.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());

        // From here on, startActivity throws when no activity handles the intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        alert = alert("nowhere://link", "");
        Device.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The failure shows a second dialog and leaves the alert open.
        assertEquals("연결을 처리할 수 없는 주소입니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(alert.isFinishing());
    }

    @Test
    public void newTokenIsStored() {
        deliver(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "new-token"));
        // Saved under "token" in the preferences named by shared_pref_fcm.
        assertEquals("new-token", app.getSharedPreferences(app.getString(R.string.shared_pref_fcm), 0).getString("token", ""));
    }

    @Test
    public void rootCheckDialogShowsWhereSuStartsAndEndsTheProcess() throws Exception {
        // Asked of the machine running the test, so the dialog is expected exactly when that
        // machine reports root.
        boolean rooted = DeviceGuard.isRooted();
        Device.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AlertDialog check = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "운영체제 변조 검출".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                check = (AlertDialog) dialog;
            }
        }
        assertEquals(rooted, check != null);
        if (rooted) {
            Device.click(check, DialogInterface.BUTTON_POSITIVE);
            // Clicking the positive button kills the app's own process.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        }
    }
}
