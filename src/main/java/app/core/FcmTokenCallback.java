/*
 * A completion callback that settles the token kept in AuthState.fcmToken. When task.d() is false,
 * it falls back to the token stored in the private preferences file. Otherwise it takes the token
 * from task.b().a(), saves it if it differs from the stored one, and publishes it.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.startup.state.AuthState;

import c.b.a.a.g.c_2;
import c.b.a.a.g.g;
import c.b.b.i.a_2;

import com.calvaria.si_eduapp.R;
import com.calvaria.si_eduapp.SplashActivity;

public class FcmTokenCallback implements c_2<a_2> {
    public final SplashActivity activity;

    public FcmTokenCallback(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(g<a_2> task) {
        String token = "";
        SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.shared_pref_fcm), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // With nothing stored, the fallback yields an empty string, so AuthState.fcmToken becomes
        // "".
        if (!task.d()) {
            token = pref.getString("token", "");
        } else {
            a_2 instanceIdResult = task.b();
            String instanceToken = instanceIdResult.a();
            String preToken = pref.getString("token", "");
            // 저장되어 있는 토큰과 다를 경우 갱신한다.
            if (!instanceToken.equals(preToken)) {
                token = instanceToken;
                editor.putString("token", token);
                // commit writes synchronously, so the new token is saved before it is published
                // below; for example, stored "X" and received "Y" leaves "Y" both saved and
                // published.
                editor.commit();
            } else {
                token = preToken;
            }
        }
        AuthState.fcmToken = token;
    }

}
