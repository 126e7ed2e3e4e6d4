/*
 * Hosts the Capacitor web app and steers it around payment returns. Payment deep links from a new
 * or launching intent are turned into local orders or cart pages. Payment-looking URLs seen by the
 * WebView client set a shared flag and wipe the WebView history. The back handler reads and resets
 * that flag, so back presses after a payment go home instead of replaying payment pages. onCreate
 * creates the notification channel, handles the launching intent, and then installs the WebView
 * client and back callback; onNewIntent repeats only the link handling.
 */
package ch.callavia.customer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    /**
     * Set by a success deep link or by any payment-looking URL the WebView visits; only the back
     * handler resets it, when it sends the user home.
     */
    private boolean returnedFromPaymentFlow = false;

    /**
     * Only on Android 8 and later, where channels exist; it builds the same channel as
     * NfhApplication, so whichever runs second just re-registers the existing ID.
     */
    private void ensureOrdersNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            NfhApplication.ORDERS_CHANNEL_ID,
            "Aggiornamenti ordini",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Notifiche sullo stato degli ordini e richieste di recensione.");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    private boolean isPaymentReturnUrl(String url) {
        if (url == null) return false;
        String lowerUrl = url.toLowerCase();
        return lowerUrl.contains("customer-payment-success") ||
            lowerUrl.contains("customer-payment-cancel") ||
            lowerUrl.contains("app-payment-success") ||
            lowerUrl.contains("app-payment-cancel") ||
            lowerUrl.contains("notifyorder=1") ||
            lowerUrl.contains("session_id=") ||
            lowerUrl.contains("checkout.stripe.com") ||
            lowerUrl.contains("stripe.com");
    }

    private String appHomeUrl(String currentUrl) {
        String localUrl = getBridge().getLocalUrl();
        if (localUrl != null && !localUrl.isEmpty()) {
            String baseUrl = localUrl.replaceAll("/+$", "");
            return baseUrl + "/home.html";
        }

        return "home.html";
    }

    private boolean isLocalAppUrl(String url) {
        if (url == null) return false;
        String localUrl = getBridge().getLocalUrl();
        if (localUrl == null || localUrl.isEmpty()) return false;
        String baseUrl = localUrl.replaceAll("/+$", "");
        return url.equals(baseUrl) || url.startsWith(baseUrl + "/");
    }

    /**
     * Only the entry directly before the current one is checked, so goBack is allowed only when it
     * lands inside the local app.
     */
    private boolean canGoBackToLocalPage(WebView webView) {
        if (webView == null || !webView.canGoBack()) return false;

        WebBackForwardList history = webView.copyBackForwardList();
        int previousIndex = history.getCurrentIndex() - 1;
        if (previousIndex < 0) return false;

        WebHistoryItem previousItem = history.getItemAtIndex(previousIndex);
        return previousItem != null && isLocalAppUrl(previousItem.getUrl());
    }

    private void handlePaymentAppLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return;

        boolean isCustomScheme = "callavia".equalsIgnoreCase(data.getScheme()) &&
            "payment".equalsIgnoreCase(data.getHost());
        boolean isConfiguredHttpsLink = "https".equalsIgnoreCase(data.getScheme()) &&
            "payments-host.example".equalsIgnoreCase(data.getHost()) &&
            data.getPath() != null &&
            data.getPath().startsWith("/app-payment-");

        if (!isCustomScheme && !isConfiguredHttpsLink) {
            return;
        }

        // A custom-scheme link with no path becomes "", which is neither success nor cancel and so
        // returns early below.
        String path = data.getPath() == null ? "" : data.getPath().toLowerCase();
        boolean isSuccess = path.contains("success");
        boolean isCancel = path.contains("cancel");
        String restaurantId = data.getQueryParameter("restaurantId");
        String orderId = data.getQueryParameter("orderId");
        String localUrl = getBridge().getLocalUrl();
        if (localUrl == null || localUrl.isEmpty()) return;

        Uri.Builder destination;
        if (isSuccess) {
            destination = Uri.parse(localUrl.replaceAll("/+$", "") + "/orders.html").buildUpon()
                .appendQueryParameter("fromPayment", "card")
                .appendQueryParameter("clearCart", "1");
            returnedFromPaymentFlow = true;
        } else if (isCancel) {
            destination = Uri.parse(localUrl.replaceAll("/+$", "") + "/customer.html").buildUpon()
                .appendQueryParameter("paymentCancelled", "1");
        } else {
            return;
        }

        if (restaurantId != null && !restaurantId.isEmpty()) {
            destination.appendQueryParameter("restaurantId", restaurantId);
        }
        if (orderId != null && !orderId.isEmpty()) {
            destination.appendQueryParameter("orderId", orderId);
        }

        WebView webView = getBridge().getWebView();
        if (webView == null) return;
        // History is cleared before the load and again 250 ms later, once the new page is current,
        // so back cannot step into the pages left behind.
        runOnUiThread(() -> {
            webView.clearHistory();
            webView.loadUrl(destination.build().toString());
            webView.postDelayed(() -> webView.clearHistory(), 250);
        });
    }

    /**
     * Runs on every navigation callback; URLs that are not payment URLs leave the flag untouched.
     * The repeated clears at 0, 50, 250 and 800 ms also catch entries added while redirects are
     * still settling.
     */
    private void markPaymentFlow(WebView webView, String url) {
        if (!isPaymentReturnUrl(url)) return;
        returnedFromPaymentFlow = true;
        if (webView == null) return;

        webView.clearHistory();
        webView.postDelayed(() -> webView.clearHistory(), 50);
        webView.postDelayed(() -> webView.clearHistory(), 250);
        webView.postDelayed(() -> webView.clearHistory(), 800);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureOrdersNotificationChannel();
        handlePaymentAppLink(getIntent());
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            WebSettings settings = webView.getSettings();
            // A fixed zoom of 100 keeps the system font scale from resizing the page text.
            settings.setTextZoom(100);
            settings.setGeolocationEnabled(true);
            // Each override calls super, so the bridge's own handling is kept. Both
            // shouldOverrideUrlLoading overloads are covered because older WebViews call the
            // String version.
            getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (request != null && request.getUrl() != null) {
                        markPaymentFlow(view, request.getUrl().toString());
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    markPaymentFlow(view, url);
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Super runs first so the bridge finishes its page handling before history is
                    // cleared.
                    super.onPageFinished(view, url);
                    markPaymentFlow(view, url);
                }

                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    super.doUpdateVisitedHistory(view, url, isReload);
                    markPaymentFlow(view, url);
                }
            });

        }

        // Order of checks: a home page exits; a payment URL or the flag sends the user home and
        // resets the flag; a local previous entry goes back; anything else loads home.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView currentWebView = getBridge().getWebView();
                if (currentWebView == null) {
                    finish();
                    return;
                }

                String currentUrl = currentWebView.getUrl();
                // Home is judged by the URL ending, so "home.html?x=1" is not treated as home,
                // while a bare root ending in "/" is.
                boolean isHome = currentUrl != null && (
                        currentUrl.endsWith("/home.html") ||
                        currentUrl.endsWith("/index.html") ||
                        currentUrl.endsWith("/")
                );

                if (isHome) {
                    finish();
                } else if (isPaymentReturnUrl(currentUrl) || returnedFromPaymentFlow) {
                    returnedFromPaymentFlow = false;
                    currentWebView.loadUrl(appHomeUrl(currentUrl));
                } else if (canGoBackToLocalPage(currentWebView)) {
                    currentWebView.goBack();
                } else {
                    // Reached when there is no history or the previous entry is outside the app,
                    // so back never lands on an external page.
                    currentWebView.loadUrl(appHomeUrl(currentUrl));
                }
            }
        });
    }

    /**
     * Handles a link delivered to the running activity; setIntent makes later getIntent calls
     * return this link rather than the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handlePaymentAppLink(intent);
    }
}
