/*
 * Robolectric tests drive the app's web shell by launching MainActivity and feeding URLs to a
 * fresh AppWebViewClient and window, dialog and video callbacks to ChromeClient, then checking
 * what gets saved, loaded, posted or started. The nested Page shadow replaces parts of WebView: it
 * records whether content debugging was switched on, returns a main-looper Handler, answers
 * focus-node href requests with the static link, and records postUrl calls in posted. These static
 * fields are shared by every test. reset clears posted after each test along with Device.reset,
 * and openWindow sets link before each window request. Two tests bind a local socket or HTTP
 * server to a free port so that the network code has a real peer.
 */
package com.calvaria.si_eduapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.push.PushStateSender;
import app.security.CryptoUtil;
import app.startup.state.AuthState;
import app.web.AppWebViewClient;
import app.web.ChromeClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebShellTest.Page.class)
public class WebShellTest {
    /** The engine's and the page's part: the view's handler, the link a window is asked for, the posts. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Read by requestFocusNodeHref. openWindow sets it just before each onCreateWindow call,
         * and null is allowed so that a window request with no link can be tested.
         */
        static String link;
        /**
         * Holds the last postUrl call as "url body". reset clears it so that a test checking it
         * sees only its own post.
         */
        static String posted;
        /**
         * Not cleared by reset, so it keeps the last value passed by any launch.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        /**
         * A main-looper handler means that anything posted through the view's handler runs on
         * Robolectric's main looper, which the tests drive.
         */
        @Implementation
        protected Handler getHandler() {
            return new Handler(Looper.getMainLooper());
        }

        /**
         * The platform returns the focused node's href under the "url" key of the message's data
         * bundle. A null link leaves that key present but null.
         */
        @Implementation
        protected void requestFocusNodeHref(Message message) {
            message.getData().putString("url", link);
        }

        /**
         * Records the post instead of sending it. The body is decoded as UTF-8 so tests can
         * compare it as text.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            posted = url + " " + new String(data, StandardCharsets.UTF_8);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears shared state so that one test's launches and posts do not leak into the next.
     * Page.link and Page.debugging are left as they are.
     */
    @After
    public void reset() {
        Device.reset();
        Page.posted = null;
    }

    /**
     * A new client is built on the activity's webViewManager for each call, so each URL is judged
     * against the current window stack. A true result from shouldOverrideUrlLoading means the app
     * handled the URL itself instead of the web view loading it.
     */
    private static boolean command(MainActivity main, WebView view, String url) {
        return new AppWebViewClient(main, main.webViewManager).shouldOverrideUrlLoading(view, url);
    }

    /**
     * Mode 0 is MODE_PRIVATE. This is the file the tests check for the token and return_url
     * entries.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref_edu", 0);
    }

    @Test
    public void tokenHeaderIsSavedEncryptedAndOpensTheReturnUrlUntilLogout() throws Exception {
        MainActivity main = Device.launch();
        // Port 0 picks a free port. The thread answers exactly one connection with an empty body
        // that carries token and returnurl headers, then closes it.
        try (ServerSocket site = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = site.accept(); OutputStream out = client.getOutputStream()) {
                    out.write(("HTTP/1.1 200 OK\r\ntoken: tk1\r\nreturnurl: https://m.campus.example/attend/main.asp\r\n"
                            + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                }
            }).start();
            // The login_ok URL is left to the web view (false), and the saved keys are polled for
            // rather than checked at once.
            assertFalse(command(main, main.webView, "http://127.0.0.1:" + site.getLocalPort() + "/attend/login_ok.asp"));
            Device.waitFor(() -> prefs().contains("return_url"));
        }
        // The stored token differs from the plain value, which shows it was transformed before
        // saving.
        assertNotEquals("tk1", prefs().getString("token", ""));
        // A fresh launch reads both values back and opens the return URL with the token appended
        // as a query parameter: main.asp becomes main.asp?token=tk1.
        assertEquals("https://m.campus.example/attend/main.asp?token=tk1", Device.launch().webView.getUrl());

        // Logout removes the token, so the next launch falls back to checkSession.asp.
        command(main, main.webView, "https://m.campus.example/attend/logout.asp");
        assertFalse(prefs().contains("token"));
        assertEquals("https://m.campus.example/attend/checkSession.asp", Device.launch().webView.getUrl());
    }

    @Test
    public void savedValuesNeedTheKeyFilesTheyWereMadeWith() throws Exception {
        Device.launch();
        // A round trip through encrypt and decrypt must keep non-ASCII text intact.
        assertEquals("https://m.campus.example/x?a=한", CryptoUtil.decrypt(app, CryptoUtil.encrypt(app, "https://m.campus.example/x?a=한")));
        prefs().edit().putString("token", CryptoUtil.encrypt(app, "tk1")).putString("return_url", CryptoUtil.encrypt(app, "https://m.campus.example/r.asp")).commit();
        // Key.dat is replaced after the values were saved, so they can no longer be read back with
        // the key now on disk. The launch must then fall back to checkSession.asp instead of the
        // saved return URL.
        Files.write(new File(app.getFilesDir(), "Key.dat").toPath(), new byte[16]);
        WebView page = Device.launch().webView;
        assertEquals("https://m.campus.example/attend/checkSession.asp", page.getUrl());
        // The same launch is also checked for its settings: mixed content is never allowed and
        // content debugging stays off.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        assertFalse(Page.debugging);
    }

    @Test
    public void lightOffRestoresTheBrightnessBeforeLightOn() throws Exception {
        MainActivity main = Device.launch();
        AppWebViewClient client = new AppWebViewClient(main, main.webViewManager);
        // lightOFF before any lightON leaves the override unset, BRIGHTNESS_OVERRIDE_NONE (-1).
        client.shouldOverrideUrlLoading(main.webView, "ybmedu://lightOFF");
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, main.getWindow().getAttributes().screenBrightness, 0f);
        client.shouldOverrideUrlLoading(main.webView, "ybmedu://lightON");
        assertEquals(1.0f, main.getWindow().getAttributes().screenBrightness, 0f);
        // A second lightOFF restores the value saved before lightON, here NONE, rather than some
        // fixed level.
        client.shouldOverrideUrlLoading(main.webView, "ybmedu://lightOFF");
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, main.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void pageCommandsDoTheirWork() throws Exception {
        MainActivity main = Device.launch();
        // AuthState.fcmToken is static and shared. Setting it here feeds the token into the script
        // call and the post below.
        AuthState.fcmToken = "tk";
        command(main, main.webView, "ybmedu://pushChange?state=Y");
        String device = Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID);
        // pushChange answers the page by loading a javascript: URL that calls FNC_getAppPush with
        // 'a', the token, the state Y, '1' and the ANDROID_ID.
        assertEquals("javascript:FNC_getAppPush('a','tk','Y','1','" + device + "');", shadowOf(main.webView).getLastLoadedUrl());

        // goPushSet opens the app notification settings for this package.
        command(main, main.webView, "ybmedu://goPushSet");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // A moveurl query is loaded in the same view, and the original load is overridden.
        assertTrue(command(main, main.webView, "ybmedu://?moveurl=https://m.campus.example/attend/notice.asp"));
        assertEquals("https://m.campus.example/attend/notice.asp", main.webView.getUrl());

        // Both the redirect page and the join page go to another activity through an intent that
        // carries the URL as data.
        for (String page : new String[] {"https://m.campus.example/attend/redirect.asp?u=1",
                "https://auth.example/newJoin/new_join.asp?site=m&what=m%2Eportal%2Eexample"}) {
            assertTrue(command(main, main.webView, page));
            assertEquals(Uri.parse(page), shadowOf(app).getNextStartedActivity().getData());
        }

        // getAppSet.asp is not loaded as a plain page. The form fields are POSTed to it instead,
        // with pushState=1 here.
        assertTrue(command(main, main.webView, "https://m.campus.example/attend/getAppSet.asp"));
        assertEquals("https://m.campus.example/attend/getAppSet.asp action=pushState&deviceid=" + device
                + "&deviceType=a&fcmToken=tk&pushState=1", Page.posted);

        // tel: is left to the web view (false), unlike the other schemes tested here.
        assertFalse(command(main, main.webView, "tel:0212345678"));
        // The ybmleveltest scheme opens an install prompt. Its positive button starts an intent
        // for the com.android.vending package whose data carries the app id.
        assertTrue(command(main, main.webView, "ybmleveltest://open"));
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(install).getMessage().toString().startsWith("'실력진단'을 사용하시려면 설치해야 합니다."));
        Device.click(install, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("net.ybm.com.ybm_level_test", store.getData().getQueryParameter("id"));
    }

    @Test
    public void loginStartsThePushStateReport() throws Exception {
        MainActivity main = Device.launch();
        // The in-memory token is empty while a token is saved in the fcm prefs file, so the report
        // has to read the saved one.
        AuthState.fcmToken = "";
        app.getSharedPreferences(app.getString(R.string.shared_pref_fcm), 0).edit().putString("token", "saved").commit();
        command(main, main.webView, "https://m.campus.example/attend/loginOK.asp");
        // The token is filled in outside this call, so the test polls until it changes.
        Device.waitFor(() -> !AuthState.fcmToken.isEmpty());
        assertEquals("saved", AuthState.fcmToken);
    }

    @Test
    public void pushStateIsPostedWithTheSiteCookies() throws Exception {
        Device.launch();
        // Filled by the server's handler: [0] holds the Cookie header and [1] the request body.
        String[] received = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/attend/pushAjax.asp", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("Cookie");
            received[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The cookie is stored for the campus site, not for 127.0.0.1. Seeing it on the local
            // request therefore shows that the sender attaches the site's cookies itself.
            CookieManager.getInstance().setCookie("https://m.campus.example", "ASPSESSIONID=s1");
            AuthState.fcmToken = "tk";
            PushStateSender sender = new PushStateSender(app);
            // pushUrl is a public field. Pointing it at the local server means no outside host is
            // contacted.
            sender.pushUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/attend/pushAjax.asp";
            sender.start();
            // PushStateSender runs as a thread. join waits at most five seconds, and a missed
            // deadline shows up as null in received.
            sender.join(5000);
        } finally {
            server.stop(0);
        }
        assertEquals("ASPSESSIONID=s1", received[0]);
        assertEquals("action=pushState&deviceid=" + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "&deviceType=a&fcmToken=tk&pushState=1", received[1]);
    }

    /** The page asks for a window on the link; the engine then loads it in the new web view. */
    private static WebView openWindow(MainActivity main, WebView from, String link) {
        // This must be set before onCreateWindow so that the shadowed requestFocusNodeHref hands
        // ChromeClient this link.
        Page.link = link;
        // The platform passes a WebViewTransport in the result message of onCreateWindow. A
        // main-looper handler lets that message be sent.
        Message result = Message.obtain(new Handler(Looper.getMainLooper()), 0, from.new WebViewTransport());
        new ChromeClient(main).onCreateWindow(from, false, true, result);
        WebView top = main.webViewManager.getTopWebView();
        // If a new view went on top, the link is loaded in it here, doing the engine's part. If
        // the link was refused or sent elsewhere, the top view is still from and nothing is
        // loaded.
        if (top != from) {
            top.loadUrl(link);
        }
        return top;
    }

    @Test
    public void listedWindowsOpenOnTopAndCloseDownToTheBasePage() throws Exception {
        MainActivity main = Device.launch();
        WebView first = openWindow(main, main.webView, "https://lessons.example/tss/gostudent?id=1");
        WebView second = openWindow(main, first, "https://lessons.example/tss/goteacher?id=2");
        // Two pop-ups over the base view give a top index of 2, so index 0 is the base page.
        assertEquals(2, main.webViewManager.getTopIndex());
        // Only the top view is shown. The view beneath it is set to GONE.
        assertEquals(View.GONE, first.getVisibility());
        assertSame(main.webViewManager.container, second.getParent());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, second.getSettings().getMixedContentMode());

        // onCloseWindow removes the top view and shows the one beneath it again.
        new ChromeClient(main).onCloseWindow(second);
        assertSame(first, main.webViewManager.getTopWebView());
        assertEquals(View.VISIBLE, first.getVisibility());
        // pageClose is handled by the app and removes first, leaving the base view visible at
        // index 0.
        assertTrue(command(main, first, "ybmedu://pageClose"));
        assertEquals(0, main.webViewManager.getTopIndex());
        assertEquals(View.VISIBLE, main.webView.getVisibility());

        // A null link opens no window and leaves the base view on top.
        assertSame(main.webView, openWindow(main, main.webView, null));
        // A site that is not listed gets no pop-up. It goes to another activity with the URL as
        // data.
        assertSame(main.webView, openWindow(main, main.webView, "https://www.other.example/"));
        assertEquals(Uri.parse("https://www.other.example/"), shadowOf(app).getNextStartedActivity().getData());
        // From here on, startActivity fails when no activity matches, so an unknown scheme has to
        // end in an error dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        openWindow(main, main.webView, "unknown://nowhere");
        assertEquals("연결을 처리할 수 없는 주소입니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pageDialogsAnswerThePageAndVideoGoesFullScreen() throws Exception {
        MainActivity main = Device.launch();
        ChromeClient chrome = new ChromeClient(main);
        boolean[] confirmed = new boolean[1];
        // The JsResult receiver is called when the dialog confirms or cancels, and confirmed[0]
        // keeps the outcome.
        chrome.onJsAlert(main.webView, "", "저장되었습니다.", new JsResult(result -> confirmed[0] = result.getResult()));
        Device.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
        JsResult answer = new JsResult(result -> { });
        chrome.onJsConfirm(main.webView, "", "삭제할까요?", answer);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("삭제할까요?", shadowOf(confirm).getMessage().toString());
        Device.click(confirm, DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the JsResult rather than confirming it.
        assertTrue(shadowOf(answer).wasCancelled());

        View video = new View(main);
        boolean[] hidden = new boolean[1];
        // Showing sets FLAG_FULLSCREEN and attaches the video view. Hiding must clear the flag,
        // detach the view, reset system UI visibility to 0 and call the callback.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(video.isAttachedToWindow());
        chrome.onHideCustomView();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(video.isAttachedToWindow());
        assertEquals(0, main.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue(hidden[0]);
    }

    @Test
    public void backStepsThroughPopUpsAndPagesAndLeavesOnASecondPress() throws Exception {
        MainActivity main = Device.launch();
        WebView popUp = openWindow(main, main.webView, "https://lessons.example/tss/gostudent");
        // While the pop-up has history, back goes back inside it instead of closing it.
        shadowOf(popUp).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(popUp).getGoBackInvocations());
        shadowOf(popUp).setCanGoBack(false);
        // Once the pop-up has no history, back closes it.
        main.onBackPressed();
        assertEquals(0, main.webViewManager.getTopIndex());

        shadowOf(main.webView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());
        shadowOf(main.webView).setCanGoBack(false);
        // With no pop-up and no history, the first press only shows a toast, and the second press
        // finishes the activity.
        main.onBackPressed();
        assertEquals("'뒤로'버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void returningToSettingsPostsThePushStateAndARedirectPopUpCloses() throws Exception {
        MainActivity main = Device.launch();
        // With setting.asp loaded and a redirect pop-up open, a pause and resume closes pop-ups
        // back to index 0 and posts the push state to getAppSet.asp.
        main.webView.loadUrl("https://m.campus.example/attend/setting.asp");
        openWindow(main, main.webView, "https://m.campus.example/attend/redirect.asp?to=store");
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        assertEquals(0, main.webViewManager.getTopIndex());
        assertTrue(Page.posted.startsWith("https://m.campus.example/attend/getAppSet.asp action=pushState&deviceid="));
        // The redirect is marked as pending. The next pause and resume, with redirect.asp in the
        // base view, leaves that view on top.
        assertTrue(main.redirectPending);
        main.webView.loadUrl("https://m.campus.example/attend/redirect.asp");
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        assertSame(main.webView, main.webViewManager.getTopWebView());
    }
}
