/*
 * Stand-in for the push token service: f() gives the instance, b names its app, and
 * a(senderId, scope) gives a finished task holding a token that this instance made for itself.
 */
package com.google.firebase.iid;

import c.b.a.a.g.c0;
import c.b.b.i.a_2;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    public final String b = "[DEFAULT]";
    private final String id = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId f() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public c0<a_2> a(String senderId, String scope) {
        // The token is built here and the task is already finished; the real service fetches its
        // token over the network.
        return new c0<>(new a_2(senderId + ":" + scope + ":" + id));
    }
}
