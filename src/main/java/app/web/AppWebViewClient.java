/*
 * Routes each link that a WebView tries to follow through handleUrl, which either acts on the link
 * itself or lets the page load. Links on the custom edu scheme can start a QR scan, change screen
 * brightness, report push state back to the page through a JavaScript call, open notification
 * settings, close the page through the shared WebViewStack, or move to a URL given in the query.
 * Links on the level-test scheme show a dialog that launches a separate app or offers to install
 * it. Ordinary links may go to an outside app, clear stored credentials, or start a background
 * fetch of response headers whose token is encrypted into the pref_edu preferences. The context
 * must be an Activity, because brightness, dialogs and scanning all cast it to one.
 */
package app.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.push.PushStateSender;
import app.scan.result.ScanConfig;
import app.security.CryptoUtil;
import app.startup.state.AuthState;

import b.f.e.m;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.calvaria.si_eduapp.QR.CustomScanner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class AppWebViewClient extends WebViewClient {
    public Context context;
    public CookieManager cookieManager;
    /**
     * One editor is shared by the UI thread and the background header-fetch threads; nothing it
     * holds is saved until commit runs.
     */
    public SharedPreferences.Editor prefEditor;

    /**
     * Brightness to restore on lightOFF. It starts as BRIGHTNESS_OVERRIDE_NONE, so lightOFF
     * without an earlier lightON hands brightness back to the system.
     */
    public float originalBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    /**
     * The Activity window's attributes, captured in the constructor; edits to them take effect
     * only when passed back through setAttributes.
     */
    public WindowManager.LayoutParams windowAttributes;

    public WebViewStack webViewStack;

    /**
     * Returns 1 when notifications are usable and 0 otherwise; the int form is written directly
     * into the JavaScript call and the POST body.
     */
    public final int getNotificationStatus() {
        int notificationStatus = 0;

        // Channels exist only from Android O on. A single channel set to IMPORTANCE_NONE makes the
        // whole status 0 even when the app-level switch is on; for example, two channels with one
        // blocked give 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean notificationState = manager.areNotificationsEnabled();

            if(notificationState) {
                List<NotificationChannel> channels = manager.getNotificationChannels();

                for (NotificationChannel channel : channels) {
                    if(channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        notificationState = false;
                        break;
                    }
                }
            }

            if (notificationState)
                notificationStatus = 1;
        }
        else {
            // Below O, the status follows only the boolean from m(context).a().
            if(new m(context).a())
                notificationStatus = 1;
            else
                notificationStatus = 0;
        }

        return notificationStatus;
    }

    /**
     * Returns true when the link was handled here and the WebView must not load it, false to let
     * it load normally. The scheme checks come first; the path and substring checks further down
     * run only for links that fall through them.
     */
    public final boolean handleUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);

        if (TextUtils.equals(uri.getScheme(), "ybmedu")) {
            String host = uri.getHost();

            // A host of exactly "te_QRopen" selects the teacher role, and any other host
            // containing QRopen selects student. The role, return URL and optional key are kept in
            // static ScanConfig fields before the scanner opens.
            if (host.contains("QRopen")) {
                if (TextUtils.equals(host, "te_QRopen"))
                    ScanConfig.role = "teacher";
                else
                    ScanConfig.role = "student";

                ScanConfig.baseUrl = uri.getQueryParameter("returnURL");

                // An absent or empty eduKey leaves the earlier ScanConfig.eduKey in place.
                if (!TextUtils.isEmpty(uri.getQueryParameter("eduKey")))
                    ScanConfig.eduKey = uri.getQueryParameter("eduKey");

                // The scan Intent is built by hand from the integrator's fields. The capture class
                // is CustomScanner, with CaptureActivity as the fallback when none is set, and
                // beeping is turned off through the options map.
                c.b.c.v.a.a_2 integrator = new c.b.c.v.a.a_2((Activity) context);
                integrator.b.put("BEEP_ENABLED", false);
                integrator.c = CustomScanner.class;

                Class<?> captureClass = integrator.c;
                if (captureClass == null) {
                    captureClass = CaptureActivity.class;
                }
                Intent intentScan = new Intent(integrator.a, captureClass);
                intentScan.setAction("com.google.zxing.client.android.SCAN");
                intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // Each option becomes an extra of its own type, and any other type is sent as its
                // toString text; for example, BEEP_ENABLED=false travels as a boolean extra.
                for (Map.Entry<String, Object> entry : integrator.b.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    if (value instanceof Integer) {
                        intentScan.putExtra(key, (Integer) value);
                    } else if (value instanceof Long) {
                        intentScan.putExtra(key, (Long) value);
                    } else if (value instanceof Boolean) {
                        intentScan.putExtra(key, (Boolean) value);
                    } else if (value instanceof Double) {
                        intentScan.putExtra(key, (Double) value);
                    } else if (value instanceof Float) {
                        intentScan.putExtra(key, (Float) value);
                    } else if (value instanceof Bundle) {
                        intentScan.putExtra(key, (Bundle) value);
                    } else {
                        intentScan.putExtra(key, value.toString());
                    }
                }
                // The scan result comes back to the Activity's onActivityResult with request code
                // integrator.d.
                integrator.a.startActivityForResult(intentScan, integrator.d);
            }
            else if (host.equals("lightON")) {
                // Only a brightness below full is remembered, so a second lightON does not
                // overwrite the saved value with 1.0. For example, 0.4 is saved on the first call
                // and kept on the second.
                if (windowAttributes.screenBrightness != 1.0f) originalBrightness = windowAttributes.screenBrightness;
                windowAttributes.screenBrightness = 1.0f;
                ((Activity) context).getWindow().setAttributes(windowAttributes);
            }
            else if (host.equals("lightOFF")) {
                if (windowAttributes == null) return true;
                windowAttributes.screenBrightness = originalBrightness;
                ((Activity) context).getWindow().setAttributes(windowAttributes);
            }
            else if (host.equals("pushChange")) {
                // Builds a javascript: URL that calls FNC_getAppPush with device type 'a', the FCM
                // token, the requested state, the 0/1 notification status and the Android ID, each
                // passed as a quoted string.
                StringBuilder script = new StringBuilder();
                script.append("javascript:FNC_getAppPush('a','");
                script.append(AuthState.fcmToken).append("','");
                // The state is escaped so that a quote in it cannot end the string literal. An
                // absent parameter becomes the text "null" through String.valueOf.
                script.append(escapeJsString(String.valueOf(uri.getQueryParameter("state")))).append("','");
                script.append(getNotificationStatus()).append("','");
                script.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).append("');");

                view.loadUrl(script.toString());
            }
            else if (host.equals("goPushSet")) {
                Intent intent = new Intent();

                // The package is sent both in the app_package/app_uid pair and in the
                // android.provider.extra.APP_PACKAGE key, so the settings screen can find it under
                // either name.
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
                intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());

                context.startActivity(intent);
            }
            else if (host.equals("pageClose")) {
                webViewStack.closeWebView(view);
            }
            else if (host.equals("")) {
                String moveUrl = uri.getQueryParameter("moveurl");
                if (!TextUtils.isEmpty(moveUrl)) view.loadUrl(moveUrl);
            }

            // Every link on this scheme is consumed, including hosts that match no branch.
            return true;
        }
        else if (TextUtils.equals(uri.getScheme(), "ybmleveltest")) {
            String message;

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));

            // Whether the level-test app is installed is judged by looking for its package among
            // the launcher activities.
            PackageManager pkgMgr = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resInfo = pkgMgr.queryIntentActivities(intent, 0);
            boolean isExist = false;
            for(int i=0; i < resInfo.size(); i++){
                if (resInfo.get(i).activityInfo.packageName.equals("net.ybm.com.ybm_level_test")){
                    isExist = true;
                    break;
                }
            }

            // If the app is installed, confirming launches its SplashActivity directly; if not,
            // confirming opens its store page in the store app.
            if (isExist){
                message = "'샘플 교육앱'에서 '실력진단'을 열려고 합니다.\n실행하시겠습니까?";
                builder.setMessage(message);

                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ComponentName componentName = new ComponentName("net.ybm.com.ybm_level_test",
                                "net.ybm.com.ybm_level_test.SplashActivity");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setComponent(componentName);
                        // A failed launch is only logged, and the dialog simply closes.
                        try{
                            context.startActivity(intent);
                        }catch(ActivityNotFoundException e){
                            e.printStackTrace();
                        }
                    }
                });

                builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }else{
                message = "'실력진단'을 사용하시려면 설치해야 합니다.\n설치하시겠습니까?";

                builder.setMessage(message);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=net.ybm.com.ybm_level_test"));
                        intent.setPackage("com.android.vending");
                        context.startActivity(intent);
                    }
                });

                builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            // The dialog is skipped while the Activity is finishing, so it is never attached to a
            // window that is being torn down.
            if (!((Activity) context).isFinishing()) {
                builder.show();
            }

            return true;
        }
        else if(TextUtils.equals(uri.getPath(), "/attend/loginOK.asp")
                || TextUtils.equals(uri.getPath(), "/attend/mainRedirect.asp")) {
            PushStateSender pushStateSender = new PushStateSender(context);
            pushStateSender.start();

            if (AuthState.fcmToken.equals(""))
                Toast.makeText(context, "fcm toekn is nothing", Toast.LENGTH_SHORT).show();
        }

        // These URLs are handed to an outside app through ACTION_VIEW instead of loading in the
        // WebView.
        if(url.contains("redirect.asp") || url.contains("https://auth.example/newJoin/new_join.asp?site=m&what=m%2Eportal%2Eexample")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
            return true;
        }

        // Logout drops the saved token and return URL, but the logout page itself still loads.
        if (url.contains("logout.asp")) {
            prefEditor.remove("token");
            prefEditor.remove("return_url");
            prefEditor.commit();
        }
        // The host is captured as final so that the background thread can look up cookies for it.
        final String host = uri.getHost();
        // Fetches the page's response headers in the background and stores the token they carry
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    URL getChk = new URL(url);

                    HttpURLConnection urlConnection = (HttpURLConnection) getChk
                            .openConnection();

                    // Redirects are not followed, so the headers read are those of this exact
                    // response.
                    urlConnection.setInstanceFollowRedirects(false);

                    // The WebView's cookies for the https host are attached, so the server sees
                    // the same session as the page.
                    String cookie = cookieManager
                            .getCookie("https://" + host);

                    urlConnection.setRequestProperty("Cookie", cookie);

                    // Reading the header fields is what sends the request.
                    Map<String, List<String>> map = urlConnection
                            .getHeaderFields();
                    urlConnection.disconnect();

                    // Header names are matched exactly as lowercase "token" and "returnurl". Both
                    // values are encrypted with CryptoUtil before storing. If encryption throws,
                    // commit still saves whichever put calls succeeded first.
                    boolean hasToken = map.containsKey("token");

                    if (hasToken) {
                        try {
                            String token = map.get("token").get(0);
                            prefEditor.putString("token", CryptoUtil.encrypt(context, token));
                            prefEditor.putString("return_url", CryptoUtil.encrypt(context, map.get("returnurl").get(0)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        prefEditor.commit();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // A new thread starts for every link that reaches this point, running alongside the
        // WebView's own load of the same URL.
        new Thread(runnable).start();
        // The getAppSet page is sent as a POST instead of a GET. Its form body carries the device
        // ID, type 'a', the FCM token and the 0/1 push status. The method returns true because
        // this POST replaces the normal load.
        if (TextUtils.equals(uri.getPath(), "/attend/getAppSet.asp")) {
            String params = "action=pushState" +
                    "&deviceid=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) +
                    "&deviceType=a" +
                    "&fcmToken=" + AuthState.fcmToken +
                    "&pushState=" + getNotificationStatus();

            view.postUrl(url, params.getBytes());
            return true;
        }

        return false;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) && c < 128) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return Uri.encode(sb.toString(), "\\");
    }

    /**
     * Opens the private pref_edu preferences and reads the window attributes up front. For that,
     * context must already be an Activity whose window exists.
     */
    public AppWebViewClient(Context context, WebViewStack webViewStack) {
        this.context = context;
        this.cookieManager = CookieManager.getInstance();

        SharedPreferences pref = context.getSharedPreferences("pref_edu",
                Context.MODE_PRIVATE);
        prefEditor = pref.edit();

        this.webViewStack = webViewStack;
        windowAttributes = ((Activity)context).getWindow().getAttributes();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Cookies are flushed to persistent storage after each page, so session cookies survive an
        // app restart.
        cookieManager.flush();
        if (view != null) {
            // Clearing history on login and main pages stops back navigation from returning to
            // pages before them.
            if (url.contains("login.asp") || url.contains("main.asp")) {
                view.clearHistory();
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if (view != null) {
            // A pending pushKey URL replaces the main page once. It is reset to empty after use,
            // so later main.asp loads go ahead normally.
            if(!AuthState.pushKey.equals("")) {
                if(url.contains("main.asp")) {
                    view.stopLoading();
                    view.loadUrl(AuthState.pushKey);
                    AuthState.pushKey = "";
                }
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads funnel into handleUrl. A null view or an empty URL falls back to the
        // default behaviour, which loads the page. The String overload serves older WebView
        // releases.
        if (view != null && request != null && !TextUtils.isEmpty(request.getUrl().toString())) {
            return handleUrl(view, request.getUrl().toString());
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (view != null && !TextUtils.isEmpty(url)) {
            return handleUrl(view, url);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
