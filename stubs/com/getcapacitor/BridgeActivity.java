// Stand-in for Capacitor's BridgeActivity, which cannot be built here (see README): it creates the
// Bridge, shows its WebView and loads the web app's start page. Only what MainActivity calls.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

/**
 * Extends ComponentActivity, whereas Capacitor's BridgeActivity extends AppCompatActivity.
 */
public class BridgeActivity extends ComponentActivity {
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(new WebView(this));
        setContentView(bridge.getWebView());
        bridge.getWebView().loadUrl(bridge.getLocalUrl() + "/");
    }

    public Bridge getBridge() {
        return bridge;
    }
}
