package com.calvaria.si_eduapp.fcm;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import java.util.Set;

import b.f.e.h;
import b.f.e.i;

import c.b.b.l.b_2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.calvaria.si_eduapp.R;
import com.calvaria.si_eduapp.SplashActivity;

public class YBMFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reads title, body, linkurl and moveurl, then posts a notification when the app is in the
     * background or the screen is locked, and otherwise opens FCMAlert directly.
     */
    @Override
    public void a(b_2 message) {


        // Milliseconds truncated to int serve as both the notification id and the PendingIntent
        // request code, so each message gets its own notification and keeps its own extras.
        int id = (int) System.currentTimeMillis();

        // Keys missing from the message stay empty strings, which TextUtils.isEmpty in FCMAlert
        // treats as absent.
        String msg_title = "";
        String msg_body = "";
        String msg_linkurl = "";
        String msg_moveurl = "";

        // 전달된 메세지 처리
        Set<String> keys = message.a().keySet(); // 푸시 메세지 데이타 집합으로 변환
        for (String key : keys) {
            String val = message.a().get(key); // 키값으로 밸류 얻음
            // Keys other than these four are ignored.
            switch (key) {
                case "title":
                    msg_title = val;
                    break;
                case "body":
                    msg_body = val;
                    break;
                case "linkurl":
                    msg_linkurl = val;
                    break;
                case "moveurl":
                    msg_moveurl = val;
                    break;
            }
        }

        // 스마트폰의 활성화 상태를 체크하는 부분 (팝업 발생 or 메세지 띄우기)
        ActivityManager.RunningAppProcessInfo memoryState = new ActivityManager.RunningAppProcessInfo(); // 상태정보 저장공간 생성
        ActivityManager.getMyMemoryState(memoryState);
        // Any importance other than foreground, including visible, counts as background here.
        boolean isBackground = (memoryState.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND); // 현재 앱이 포그라운드가 아닌 경우 true
        boolean isLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();

        // A locked screen takes the notification path even when the app is in the foreground.
        if (isBackground || isLock) { // 보안잠금 상태이거나, 앱이 백그라운드 상태일 경우
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.putExtra("title", msg_title);
            intent.putExtra("body", msg_body);
            intent.putExtra("linkurl", msg_linkurl);
            intent.putExtra("moveurl", msg_moveurl);

            // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 or later;
            // FLAG_UPDATE_CURRENT replaces the extras if the same id recurs.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            i builder = new i(getApplicationContext(), "fcm_edu");

            // From Android O on, per-notification sound and vibration defaults are ignored in
            // favour of channel settings, so they are set only on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.N.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE; // 백그라운드에서 알림, 진동 사용
            }
            builder.N.icon = R.drawable.icon; // 알림 메세지의 아이콘

            builder.a(msg_title); // 알림 메세지 타이틀

            h bigTextStyle = new h();                                              // 긴 텍스트용 알림 스타일 지정
            bigTextStyle.a(msg_body);       //긴 텍스트에 넣을 문자
            builder.a(bigTextStyle);                                               // 빌더에 추가
            builder.f = pendingIntent;                                      // 알림 실행 시 Intent

            builder.a(true);  // 알림 클릭할때 설정
            builder.l = Notification.PRIORITY_HIGH;
            builder.D = Notification.VISIBILITY_PUBLIC;

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  // 알림 객체 얻음

            notificationManager.notify(id, builder.a());                                                                // 알림 표시

            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE); // 화면 화면등 기능을 사용할 수 있게 해줌.

            // 화면을 깨움
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ybmedu:noticiation");

            // Releasing right away still turns the screen on because of ACQUIRE_CAUSES_WAKEUP, and
            // ON_AFTER_RELEASE keeps it lit briefly afterwards.
            wl.acquire();
            wl.release();

        } else if (memoryState.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){

            Intent intent = new Intent(this, FCMAlert.class);
            // Starting an activity from a Service requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // activity가 두개 생기는 것 방지
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // 전환 애니메이션 없이 표시
            intent.putExtra("title", msg_title);
            intent.putExtra("body", msg_body);
            intent.putExtra("linkurl", msg_linkurl);
            intent.putExtra("moveurl", msg_moveurl);

            startActivity(intent);

        }
    }

    @Override
    public void a(String token) { // token값이 변경되었을 때 처리할 코드
        SharedPreferences pref = getSharedPreferences(getString(R.string.shared_pref_fcm), Context.MODE_PRIVATE); // 저장위치, 모드
        SharedPreferences.Editor editor = pref.edit();
        // commit writes synchronously, so the token is on disk when this method returns.
        editor.putString("token", token); // 저장하려는 token을 받음
        editor.commit();
    }
}
