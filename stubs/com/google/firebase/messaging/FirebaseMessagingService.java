/*
 * Stand-in for push delivery: started with a com.google.firebase.MESSAGING_EVENT intent, the
 * service hands the intent's extras to a(message); with the NEW_TOKEN action it hands the "token"
 * extra to a(token).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import c.b.b.l.b_2;

public class FirebaseMessagingService extends Service {
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void a(b_2 message) {
    }

    public void a(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (NEW_TOKEN.equals(intent.getAction())) {
            a(intent.getStringExtra("token"));
        } else {
            // Every action other than NEW_TOKEN is handed on as a message here, while the real
            // service also handles deleted-message and send events.
            a(new b_2(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
