/*
 * Runs the launch sequence. It stores any link from the launching intent in AuthState.pushKey,
 * exits if it is not the task root, sets up CryptoUtil key files and the push notification
 * channel, starts an FCM token request and checks camera permission. Once the permission is held,
 * an UpdateChecker runs on a worker thread and reports through the UpdateListener methods. Either
 * showNotice's buttons or onCheckFinished then post to finishHandler, which opens any linkurl
 * externally, starts MainActivity and finishes this screen. A denial reported to
 * permissionCallback finishes the activity instead.
 */
package com.calvaria.si_eduapp;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Toast;

import app.core.AccessDialog;
import app.core.FcmTokenCallback;
import app.core.PermissionClickListener;
import app.core.TamperCheckActivity;
import app.security.CryptoUtil;
import app.startup.state.AuthState;
import app.update.AppInstaller;
import app.update.UpdateChecker;

import b.f.f.a_2;
import c.b.a.a.g.g;
import c.b.a.a.g.i;
import c.b.b.i.l;
import c.c.a.b_2;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.NodeList;

public class SplashActivity extends TamperCheckActivity implements UpdateChecker.UpdateListener{

    /**
     * Visible frame size measured once in onCreate; checkPermissions uses it to size the
     * permission dialog.
     */
    public int screenWidth = 0, screenHeight = 0;
    public AccessDialog permissionDialog;

    public AppInstaller updater;
    public AlertDialog.Builder noticeDialog;

    public Handler handler;
    /**
     * Milliseconds before finishHandler opens MainActivity. onCreate sets it to 0 when a linkurl
     * extra is present.
     */
    public int splashDelay = 500;

    /**
     * Created during construction on the main thread, so handleMessage runs there and may start
     * activities and show dialogs. The message contents are ignored.
     */
    public Handler finishHandler= new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);

            // A message that arrives after the activity began finishing, e.g. after a "finish"
            // notice button, starts nothing.
            if (!isFinishing()) {
                if (!TextUtils.isEmpty(getIntent().getStringExtra("linkurl"))) {
                    try {
                        Intent linkUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("linkurl")));
                        startActivity(linkUrlIntent);
                        // If no app can handle the link, startActivity throws before this line, so
                        // MainActivity is instead started from the error dialog's button.
                        startActivity(intent);
                        finish();
                    } catch (ActivityNotFoundException e) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                        builder.setCancelable(false);
                        builder.setMessage("연결을 처리할 수 없는 주소입니다.");
                        builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(intent);
                                finish();
                            }
                        });
                        builder.show();
                    }
                } else {
                    startActivity(intent);
                    finish();
                }
            }

        }
    };


    /**
     * Without camera permission, shows the permission dialog instead of running the update check;
     * the check then starts only from permissionCallback. Calling this again cancels any open
     * dialog and shows a new one sized for the current orientation.
     */
    public final void checkPermissions(){
        if(a_2.a(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED){

            if(permissionDialog != null && permissionDialog.isShowing()){
                permissionDialog.cancel();
                permissionDialog = null;
            }

            int[] size = new int[2];

            // The frame is not re-measured on rotation, so both branches use the sizes from
            // onCreate. For a 1080x1920 frame, portrait gives 918x1440 and landscape gives
            // 1152x972, putting the long side across.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                size[0] = (int)(screenHeight * 0.6f);
                size[1] = (int) (screenWidth * 0.9f);
            }
            else{
                size[0] = (int)(screenWidth * 0.85f);
                size[1] = (int) (screenHeight * 0.75f);
            }

            permissionDialog = new AccessDialog(this, size[0], size[1]);
            permissionDialog.accessListener = new PermissionClickListener(this);
            permissionDialog.show();
        }
        else{
            startUpdateCheck();
        }
    }

    /**
     * Each call builds a new checker and worker thread. The handler is assigned before the worker
     * starts, so it is in place for whatever the worker reports back.
     */
    public final void startUpdateCheck(){
        UpdateChecker checker = new UpdateChecker(this, this);
        checker.store = "0000";
        checker.appId = "0070";
        checker.handler = checker.new UpdateHandler();
        // the check runs on its own thread and reports back through this listener
        checker.worker = new Thread(checker.fetchTask);
        checker.worker.start();
        // Used by showNotice, where the "store" action calls install().
        updater = new AppInstaller(this, "com.calvaria.si_eduapp");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A linkurl removes the splash wait and causes the moveurl extra to be ignored. A moveurl
        // query in the intent data, checked next, still overrides either.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("linkurl"))) {
            splashDelay = 0;
        }
        else {
            if(!TextUtils.isEmpty(getIntent().getStringExtra("moveurl"))){
                AuthState.pushKey = getIntent().getStringExtra("moveurl");
            }
        }

        if (getIntent() != null
                && getIntent().getData() != null
                && !TextUtils.isEmpty(getIntent().getData().getScheme())
                && TextUtils.equals(getIntent().getData().getScheme(), "ybmedu")
                && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("moveurl"))) {
            AuthState.pushKey = getIntent().getData().getQueryParameter("moveurl");
        }

        // A launch into an already running task only finishes here. pushKey has already been set
        // above, so MainActivity's onResume or onNewIntent can still open the link.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);

        Rect rectangle = new Rect();
        Window window = getWindow();
        // The visible display frame excludes system bars such as the status bar, giving the usable
        // area for the dialog.
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        screenWidth = rectangle.width();
        screenHeight = rectangle.height();

        handler = new Handler();

        // Sets up the key and IV files for CryptoUtil before MainActivity decrypts the stored
        // token and URL.
        CryptoUtil.createKeyFile(this, "Key.dat");
        CryptoUtil.createKeyFile(this, "IV.dat");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it does not exist yet, so later launches leave it
            // untouched.
            if(manager.getNotificationChannel("fcm_edu") == null){
                NotificationChannel channel = new NotificationChannel("fcm_edu", "푸시 서비스", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("푸시 서비스");
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
            }
        }
        checkPermissions();
        FirebaseInstanceId instanceId = FirebaseInstanceId.f();
        g<c.b.b.i.a_2> instanceTask = instanceId.a(l.a(instanceId.b), "*");
        // The token arrives asynchronously through FcmTokenCallback, and the splash flow does not
        // wait for it.
        instanceTask.a(i.a, new FcmTokenCallback(this));
        handler.sendEmptyMessageDelayed(0, splashDelay);
    }

    @Override
    public void showUpdateInfo(ArrayList<String> updateMsg) {

    }

    @Override
    public void showNotice(final HashMap<String, String> messages) {
        // Setting noticeDialog also keeps onCheckFinished from moving on, so after a notice only a
        // button press leads to MainActivity.
        if (noticeDialog != null) {
            noticeDialog = null;
        }

        noticeDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

        noticeDialog.setCancelable(false);
        noticeDialog.setMessage(messages.get("noticeMsg"));
        // An empty label leaves that button out. Because the dialog can't be cancelled, a notice
        // with both labels empty can't be closed.
        if (!messages.get("posiBtn").equals("")) {
            noticeDialog.setPositiveButton(messages.get("posiBtn"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "store" runs the installer and closes the splash without opening
                    // MainActivity. "next" continues to MainActivity. Any other action only
                    // dismisses the dialog and leaves the splash on screen.
                    if (messages.get("posiAction").equals("store")) {
                        try {
                            updater.install();
                        } catch (Exception e) {
                            Toast.makeText(updater.context, "Manifest를 확인해보세요.", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                        finish();
                    } else if (messages.get("posiAction").equals("next")) {
                        finishHandler.sendEmptyMessageDelayed(0, splashDelay);
                    }
                    dialog.dismiss();
                }
            });
        }

        if (!messages.get("negaBtn").equals("")) {
            noticeDialog.setNegativeButton(messages.get("negaBtn"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (messages.get("negaAction").equals("next")) {
                        // The 100 ms post plus the isFinishing() check drop the move to
                        // MainActivity if the activity began finishing in the meantime.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    finishHandler.sendEmptyMessageDelayed(0, splashDelay);
                                }
                            }
                        }, 100);
                    } else if (messages.get("negaAction").equals("finish")) {
                        finish();
                    }
                    dialog.dismiss();
                }
            });
        }

        noticeDialog.show();
    }

    @Override
    public void showBanners(NodeList banners) {

    }

    @Override
    public void onVersionChecked(boolean updateRequired, String update) {

    }

    /**
     * Moves on only when no notice was shown; otherwise the notice's buttons decide.
     */
    @Override
    public void onCheckFinished() {
        if(noticeDialog == null){
            finishHandler.sendEmptyMessageDelayed(0, splashDelay);
        }
    }

    /**
     * Leaves immediately, even while a check or dialog is pending.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Runs the permission check again after a configuration change. If the permission is already
     * held, this starts a further update check.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkPermissions();
    }

    /**
     * The no-argument a() closes any open permission dialog and starts the update check. a(List)
     * receives the deniedPermissions and finishes the activity.
     */
    public b_2 permissionCallback = new b_2() {
        @Override
        public void a() {
            if(permissionDialog != null && permissionDialog.isShowing()){
                permissionDialog.cancel();
                permissionDialog = null;
            }
            startUpdateCheck();
        }

        @Override
        public void a(List<String> deniedPermissions) {
            finish();
        }
    };
}
