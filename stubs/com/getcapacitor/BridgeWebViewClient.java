// Stand-in for Capacitor's BridgeWebViewClient (see README): WebViewClient's own behaviour.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    /**
     * The bridge is ignored, unlike Capacitor's client, which serves local requests through it.
     */
    public BridgeWebViewClient(Bridge bridge) {
    }
}
