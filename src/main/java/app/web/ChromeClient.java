/*
 * Handles window, dialog and fullscreen-video callbacks for the app's WebViews. Pop-up windows for
 * a fixed set of URLs become new WebViews, each with its own ChromeClient and AppWebViewClient.
 * These are pushed onto the shared WebViewStack and shown in place of the opener; other pop-up
 * URLs go to outside apps. onShowCustomView and onHideCustomView work as a pair: the first covers
 * the decor view with a touch-eating FullscreenLayout and sets the fullscreen flags, and the
 * second removes it and reports the view hidden. JavaScript alert and confirm are shown as native
 * dialogs.
 */
package app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class ChromeClient extends WebChromeClient {
    /**
     * Filled in lazily from the parent of the WebView in onCreateWindow or onCloseWindow.
     */
    public WebViewStack webViewStack;
    /**
     * A non-null customView means a fullscreen view is showing; new requests are refused until
     * onHideCustomView clears it.
     */
    public View customView;
    public FrameLayout fullscreenContainer;
    public CustomViewCallback customViewCallback;
    public Context context;

    public CookieManager cookieManager;

    // Subclass of FrameLayout. To trap touches and not pass them down to the WebView beneath
    public static class FullscreenLayout extends FrameLayout {
        public FullscreenLayout(Context context) {
            super(context);
            setBackgroundColor(b.f.f.a_2.a(context, android.R.color.black));
        }
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Eat the touch event
            return true;
        }
    }

    public ChromeClient(Context context) {
        this.context = context;
        cookieManager = CookieManager.getInstance();
        // Cookies are accepted on the process-wide CookieManager, which covers every WebView and
        // not only this one.
        cookieManager.setAcceptCookie(true);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The target link is read through a message whose data bundle requestFocusNodeHref fills
        // under the key "url".
        final Message tempMessage = view.getHandler().obtainMessage();
        view.requestFocusNodeHref(tempMessage);
        String url = tempMessage.getData().getString("url");
        if (url == null) return false;  // 링크 주소가 없으면 새 창을 만들지 않는다

        // Only these URLs open inside the app as a stacked WebView.
        if(url.contains("redirect.asp") || url.contains("https://auth.example/newJoin/new_join.asp?site=m&what=m%2Eportal%2Eexample")
                || url.contains("https://lessons.example/tss/goteacher") || url.contains("https://lessons.example/tss/gostudent")) {

            // getInstance returns the existing singleton, so the container argument matters only
            // on the very first call.
            webViewStack = WebViewStack.getInstance((ViewGroup) view.getParent());
            WebView newWebView = new WebView(context);
            WebSettings settings = newWebView.getSettings();

            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setJavaScriptEnabled(true);
            settings.setSupportMultipleWindows(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setUseWideViewPort(true);

            // The new view reuses the opener's layout params so that it fills the same space.
            ViewGroup.LayoutParams newWebViewParams = view.getLayoutParams();
            newWebView.setLayoutParams(newWebViewParams);
            newWebView.setWebChromeClient(new ChromeClient(context));
            newWebView.setWebViewClient(new AppWebViewClient(context, webViewStack));

            // The transport hands the new WebView to the engine, and sendToTarget must follow
            // setWebView so the pop-up content loads into it.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            // The opener is hidden and the new view is appended last, which makes it the top of
            // the stack; closeWebView undoes this.
            view.setVisibility(View.GONE);

            webViewStack.webViews.add(newWebView);
            webViewStack.container.addView(newWebView);
        }
        else {
            // Other links go to whatever app handles ACTION_VIEW; when none does, a non-cancelable
            // notice is shown instead.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                String msg = "연결을 처리할 수 없는 주소입니다.";

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setMessage(msg);
                builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);

        if(webViewStack == null) {
            webViewStack = WebViewStack.getInstance((ViewGroup) window.getParent());
        }

        // closeWebView destroys the closed window and shows whichever WebView is now last in the
        // stack.
        webViewStack.closeWebView(window);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();

        // setFullscreen runs while customView is still set, so it also resets the system UI flags;
        // clearing customView first would skip that reset.
        setFullscreen(false);

        FrameLayout decor = (FrameLayout)((Activity)context).getWindow().getDecorView();
        decor.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        customViewCallback.onCustomViewHidden();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
                .setTitle("알림")
                .setMessage(message)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setCancelable(false)
                .create();

        if (!((Activity) context).isFinishing()) {
            alertDialog.show();
        } else {
            result.cancel();
        }
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog))
                .setTitle("")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { result.confirm(); }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { result.cancel(); }
                })
                .create();

        if (!((Activity) context).isFinishing()) {
            alertDialog.show();
        } else {
            result.cancel();
        }

        return true;
    }

    /**
     * Sets or clears FLAG_FULLSCREEN on the Activity window. When clearing while a custom view is
     * still set, it also drops the system UI flags that onShowCustomView applied.
     */
    public final void setFullscreen(boolean enabled) {
        Window win = ((Activity)context).getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;

        if (enabled) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
            if (customView != null) {
                win.getDecorView().setSystemUiVisibility(0);
            }
        }

        win.setAttributes(winParams);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // A second custom view while one is showing is refused at once through its own callback.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        FrameLayout.LayoutParams paramsCoverAll = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        FrameLayout decor = (FrameLayout) ((Activity)context).getWindow().getDecorView();

        // Hides the status bar and uses sticky immersive mode, so the bars reappear only briefly
        // when swiped.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decor.setSystemUiVisibility(uiOptions);

        // The FullscreenLayout consumes touches, so the WebView underneath never receives them
        // while the video covers it.
        fullscreenContainer = new FullscreenLayout(context);

        fullscreenContainer.addView(view, paramsCoverAll);
        decor.addView(fullscreenContainer, paramsCoverAll);

        // customView is set before setFullscreen(true), and the callback is stored for
        // onHideCustomView to report back through.
        customView = view;
        setFullscreen(true);
        customViewCallback = callback;
    }
}
