/*
 * Reports the device's notification state to the server from a background thread. It first fills
 * an empty AuthState.fcmToken from shared preferences. It then builds a form-encoded body with the
 * Android ID, device type "a", the token and a 0/1 push flag, and POSTs it with the cookies the
 * WebView holds for the site. The reply is read into a buffer only on HTTP 200, and any
 * IOException is printed and dropped, so nothing is returned to the caller.
 */
package app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;

import app.startup.state.AuthState;

import b.f.e.m;

import com.calvaria.si_eduapp.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class PushStateSender extends Thread {
    public Context context;

    public String pushUrl = "https://m.campus.example/attend/pushAjax.asp";

    public PushStateSender(Context context){
        this.context = context;
    }

    public void run(){
        boolean ps = false;
        // An empty token means none has been stored in AuthState in this process yet. The saved
        // copy is used instead, and if nothing is saved the empty string is still sent.
        if(AuthState.fcmToken.equals("")){
            AuthState.fcmToken = context.getSharedPreferences(context.getString(R.string.shared_pref_fcm), Context.MODE_PRIVATE).getString("token", "");
        }

        StringBuilder urlData = new StringBuilder();
        StringBuilder postData = new StringBuilder();
        postData.append("action=").append("pushState");
        postData.append("&deviceid=").append(
                Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        postData.append("&deviceType=").append("a");
        postData.append("&fcmToken=").append(AuthState.fcmToken);
        postData.append("&pushState=");
        // 1 only when notifications are enabled and no channel is blocked
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.areNotificationsEnabled()) {
                ps = true;
                List<NotificationChannel> channels = manager.getNotificationChannels();
                for (NotificationChannel channel : channels) {
                    // One channel set to IMPORTANCE_NONE is enough to report 0, even when the
                    // others are enabled. With no channels at all the flag stays 1.
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        ps = false;
                        break;
                    }
                }
            } else {
                ps = false;
            }
        } else {
            // Below Android O there are no notification channels, so the flag is just the boolean
            // that m's a() returns.
            ps = new m(context).a();
        }
        postData.append(ps ? 1 : 0);
        try{
            HttpURLConnection connection = (HttpURLConnection) new URL(pushUrl).openConnection();
            // Sends the same cookies as the pages loaded in the WebView, so the POST is made in
            // the same browsing state.
            connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("https://m.campus.example"));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
            // The body is written and the stream closed before getResponseCode(), which sends the
            // request and blocks until the reply arrives.
            out.write(postData.toString().getBytes("UTF-8"));
            out.flush();
            out.close();

            // Any other status leaves the body unread and skips disconnect().
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
                String tempStr = null;
                while ((tempStr = reader.readLine()) != null){
                    urlData.append(tempStr.trim());
                }
                reader.close();
                connection.disconnect();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
