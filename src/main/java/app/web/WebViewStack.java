/*
 * Keeps the WebViews opened as in-app pop-ups in order inside one container. A static instance is
 * shared by ChromeClient and AppWebViewClient. The last list entry is the visible top; closing a
 * view removes it, destroys it and shows the new last entry.
 */
package app.web;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;

public class WebViewStack {
    public static WebViewStack instance;
    public ArrayList<WebView> webViews = new ArrayList<>();
    public ViewGroup container;

    public WebViewStack(ViewGroup container) {
        this.container = container;
    }

    public static WebViewStack getInstance(ViewGroup container) {
        if(instance == null) {
            instance = new WebViewStack(container);
        }
        return instance;
    }

    public WebView getTopWebView() {
        return webViews.get(getTopIndex());
    }

    public int getTopIndex() {
        return webViews.size() == 0 ? 0 : webViews.size() - 1;
    }

    public void closeWebView(WebView webView) {
        webViews.remove(webView);
        webView.setVisibility(View.GONE);
        container.removeView(webView);
        webView.destroy();

        // At least one WebView must remain after removal, because the new last entry is the one
        // made visible.
        webViews.get(webViews.size() - 1).setVisibility(View.VISIBLE);
    }
}
