/*
 * Hosts the main WebView and a WebViewStack of pop-up WebViews; the stack is obtained as a shared
 * instance in onCreate and cleared in onDestroy. onCreate loads either a stored return URL with a
 * decrypted token or the session-check page. onResume and onNewIntent then use up a pending link
 * from AuthState.pushKey, and onResume also re-posts the notification state while the settings
 * page is showing. Back presses step through the top pop-up's history, then close pop-ups, then
 * walk the main history, and finally need a second press within two seconds to exit.
 */
package com.calvaria.si_eduapp;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.core.TamperCheckActivity;
import app.security.CryptoUtil;
import app.startup.state.AuthState;
import app.web.AppWebViewClient;
import app.web.ChromeClient;
import app.web.WebViewStack;

import b.f.e.m;

import java.util.List;

public class MainActivity extends TamperCheckActivity {

    public WebView webView;

    public CookieManager cookieManager;
    public WebViewStack webViewManager;
    /**
     * Set when onResume POSTs to getAppSet.asp from the settings page. That POST adds a history
     * entry, so the next back press in the main view has to step back twice to get past it.
     */
    public boolean redirectPending = false;
    /**
     * Time of the last press that showed the exit toast. Starting at 0 means the first press at
     * the root always shows the toast.
     */
    public long lastBackPressTime = 0;
    public Toast exitToast;

    public SharedPreferences preferences;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 49374){
            if(resultCode == RESULT_OK){
                String moveUrl = data.getStringExtra("moveURL");
                String urlType = data.getStringExtra("urlType");
                if(!TextUtils.isEmpty(moveUrl)){
                    // An empty urlType loads the URL inside the current top WebView. Any other
                    // value asks first and then hands the URL to an outside app. urlType is
                    // expected to be present whenever moveURL is.
                    if(urlType.equals("")){
                        webViewManager.getTopWebView().loadUrl(moveUrl);
                    }
                    else{
                        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

                        builder.setCancelable(false);
                        // A string without a scheme, e.g. "page.asp", can't be resolved by
                        // ACTION_VIEW, so only an error message is offered.
                        if(Uri.parse(moveUrl).getScheme() != null){
                            Uri uri = Uri.parse(moveUrl);
                            builder.setMessage("인터넷 브라우저로 " + uri.getScheme() + "://" + uri.getHost() + " 페이지를 여시겠습니까?");
                            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(moveUrl));
                                        startActivity(i);
                                    } catch(ActivityNotFoundException e) {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setCancelable(false);
                                        builder.setMessage("연결을 처리할 수 없는 주소입니다.");
                                        builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.show();
                                    }
                                }
                            });
                            builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        else{
                            builder.setMessage("열 수 없는 페이지입니다.");
                            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }

                        // A dialog can't be attached to an activity that is finishing, so it is
                        // skipped then.
                        if(!isFinishing()){
                            builder.show();
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Index 0 is the main webView, so a higher index means a pop-up is on top. That pop-up
        // takes the back press, either by going back in its own history or by being closed.
        if (webViewManager.getTopIndex() > 0) {
            if (webViewManager.getTopWebView().canGoBack()) {
                webViewManager.getTopWebView().goBack();
            }
            else {
                webViewManager.closeWebView(webViewManager.getTopWebView());
            }

        }
        else {
            if (!webView.canGoBack()) {

                // Example: a press at t=10000 with lastBackPressTime 0 shows the toast and stores
                // 10000. A press at 11500 is not past 12000, so the activity finishes. A press at
                // 12500 would show the toast again and restart the window.
                if (System.currentTimeMillis() > lastBackPressTime + 2000) {
                    lastBackPressTime = System.currentTimeMillis();
                    exitToast = Toast.makeText(this, "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
                    exitToast.show();
                    return;
                }
                this.finish();
                // exitToast is non-null here because finishing needs an earlier press, and that
                // press created the toast.
                exitToast.cancel();
            }
            else {
                webView.goBack();
                if (redirectPending) {
                    redirectPending = false;
                    webView.goBack();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        preferences = getSharedPreferences(getString(R.string.shared_pref_edu), MODE_PRIVATE);
        preferences.edit();

        webView = findViewById(R.id.webview);
        webViewManager = WebViewStack.getInstance(findViewById(R.id.base_layout));
        // The main view is added first, so it holds index 0 of the stack, which getTopIndex()
        // checks in onBackPressed and onResume rely on.
        webViewManager.webViews.add(webView);
        webView.setWebViewClient(new AppWebViewClient(this, webViewManager));
        webView.setWebChromeClient(new ChromeClient(this));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // DevTools debugging follows the build's debuggable flag, so it is off in non-debuggable
        // builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        String token = "", url = "";

        // stored values are encrypted
        try {
            token = CryptoUtil.decrypt(this, preferences.getString("token", ""));
            url = CryptoUtil.decrypt(this, preferences.getString("return_url", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If decryption throws, both values stay empty and the session-check page is loaded.
        // return_url is expected to have no query part, since the token is appended after a '?'.
        if (!token.equals("")) {
            webView.loadUrl(url + "?token=" + token);
        }
        else {
            webView.loadUrl("https://m.campus.example/attend/checkSession.asp");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release the shared web view stack
        WebViewStack.instance = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pop-up still on redirect.asp when the activity returns to the front is closed,
        // uncovering the view beneath it.
        if (webViewManager.getTopIndex() > 0 && this.webViewManager.getTopWebView().getUrl().contains("redirect.asp")) {
            webViewManager.closeWebView(webViewManager.getTopWebView());
        }

        // While the settings page is showing, it is replaced by a POST to getAppSet.asp that
        // carries the current notification state. The state uses the same 0/1 rule as
        // PushStateSender, so the page reflects changes made in system settings while the app was
        // in the background.
        if (webView.getUrl().contains("https://m.campus.example/attend/setting.asp")) {
            redirectPending = true;
            boolean ps = false;

            StringBuilder postData = new StringBuilder();
            postData.append("action=").append("pushState");
            postData.append("&deviceid=").append(
                    Settings.Secure.getString(
                            getContentResolver(),
                            Settings.Secure.ANDROID_ID));
            postData.append("&deviceType=").append("a");
            postData.append("&fcmToken=").append(AuthState.fcmToken);
            postData.append("&pushState=");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager.areNotificationsEnabled()) {
                    ps = true;
                    List<NotificationChannel> channels = manager.getNotificationChannels();
                    for (NotificationChannel channel : channels) {
                        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                            ps = false;
                            break;
                        }
                    }
                } else {
                    ps = false;
                }
            } else {
                ps = new m(this).a();
            }
            postData.append(ps ? 1 : 0);
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            webView.postUrl("https://m.campus.example/attend/getAppSet.asp", postData.toString().getBytes());
        }
        // A pending link is held back while the login page is showing, so it stays in AuthState
        // until a later resume or new intent finds another page. Links that are not http(s) are
        // dropped rather than loaded, and the key is cleared either way.
        if (!webView.getUrl().contains("login.asp") && !AuthState.pushKey.equals("")) {
            if (isWebUrl(AuthState.pushKey)) {
                webView.loadUrl(AuthState.pushKey);
            }
            AuthState.pushKey = "";
        }
    }

    /**
     * Accepts only http and https, in any letter case. A relative string such as "notice.asp" has
     * a null scheme and gives false.
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(!webView.getUrl().contains("login.asp") && !AuthState.pushKey.equals("")){
            if (isWebUrl(AuthState.pushKey)) {
                webView.loadUrl(AuthState.pushKey);
            }
            AuthState.pushKey = "";
        }
    }
}
