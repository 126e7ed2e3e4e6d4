// Stand-in for Capacitor's Bridge (see README): owns the WebView that shows the web app, which is
// served from https://localhost, Capacitor's default on Android. Only what MainActivity calls.
package com.getcapacitor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Bridge {
    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    /**
     * Fixed here; Capacitor's Bridge derives it from the app's server configuration.
     */
    public String getLocalUrl() {
        return "https://localhost";
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }
}
