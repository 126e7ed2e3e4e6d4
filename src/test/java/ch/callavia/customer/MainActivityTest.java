/*
 * Checks MainActivity under Robolectric by reading what its bridge's WebView ends up showing after
 * a launch, a new intent or Back. Each test builds its own controller, so no state carries over
 * between tests. The helpers must run in order: launch sets the activity up, which creates the
 * WebView. visit then fakes the history that Back decisions read, and back goes through the same
 * dispatcher the activity listens on.
 */
package ch.callavia.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A null link passes a null intent, so Robolectric starts the activity with its default
     * intent. setup has already run onCreate, so the start page is loaded on return.
     */
    private static ActivityController<MainActivity> launch(String link) {
        Intent intent = link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Valid only on a set-up controller, because the bridge and its WebView are created in
     * onCreate.
     */
    private static WebView webView(ActivityController<MainActivity> controller) {
        return controller.get().getBridge().getWebView();
    }

    // Robolectric's WebView records loadUrl but keeps no history: this plays the engine's part.
    private static WebView visit(ActivityController<MainActivity> controller, String... urls) {
        WebView webView = webView(controller);
        for (String url : urls) {
            // Entries are appended in order, so the last URL becomes the current page and the ones
            // before it are what Back can reach.
            shadowOf(webView).pushEntryToHistory(url);
        }
        return webView;
    }

    private static void back(ActivityController<MainActivity> controller) {
        // Dispatching through OnBackPressedDispatcher reaches the callback MainActivity registers.
        // When no callback takes the press, the activity falls back to finishing.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void processStartCreatesOrdersChannel() {
        // The channel must exist before any activity starts, so the manifest's application class
        // has to be NfhApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof NfhApplication);
        NotificationChannel channel = RuntimeEnvironment.getApplication()
            .getSystemService(NotificationManager.class)
            .getNotificationChannel(NfhApplication.ORDERS_CHANNEL_ID);
        // getNotificationChannel returns null for an unknown id, so a channel that was never
        // created fails here with a NullPointerException.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Notifiche sullo stato degli ordini e richieste di recensione.",
            channel.getDescription());
    }

    @Test
    public void launchShowsStartPageWithFixedZoomAndOwnClient() {
        ActivityController<MainActivity> controller = launch(null);
        WebView webView = webView(controller);
        // The start page is the bridge's local URL plus "/".
        assertEquals("https://localhost/", webView.getUrl());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertTrue(((RoboWebSettings) webView.getSettings()).getGeolocationEnabled());
        // getEnclosingClass is null for a top-level class, so this passes only when the client is
        // a class nested in MainActivity.
        assertEquals(MainActivity.class,
            shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
        assertEquals("Callavia", controller.get().getString(R.string.app_name));
    }

    @Test
    public void paymentLinksOpenOrdersOrCustomerPage() {
        ActivityController<MainActivity> controller =
            launch("callavia://payment/success?restaurantId=7&orderId=42");
        // Example: restaurantId=7 and orderId=42 are appended after fromPayment=card&clearCart=1
        // in that order.
        assertEquals(
            "https://localhost/orders.html?fromPayment=card&clearCart=1&restaurantId=7&orderId=42",
            webView(controller).getUrl());

        // An empty orderId is not handed on.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://payments-host.example/app-payment-cancel?restaurantId=7&orderId=")));
        // newIntent reaches the running activity instead of starting a new one. With orderId
        // empty, only restaurantId=7 follows paymentCancelled=1.
        assertEquals("https://localhost/customer.html?paymentCancelled=1&restaurantId=7",
            webView(controller).getUrl());
    }

    @Test
    public void ignoredLinksLeaveStartPage() {
        for (String link : new String[] {
            "https://other-host.example/app-payment-success", "callavia://payment/done"}) {
            // The link is the assertion message, so a failure names the link. A foreign host and
            // an unknown callavia path must both leave the start page loaded.
            assertEquals(link, "https://localhost/", webView(launch(link)).getUrl());
        }
    }

    @Test
    public void paymentFlowClearsHistoryAndBackGoesHome() {
        ActivityController<MainActivity> controller = launch(null);
        WebView webView = visit(controller, "https://localhost/", "https://localhost/cart.html");
        // Stands in for the checkout page finishing. The activity's client must clear the history
        // at this point, which is why canGoBack is false afterwards.
        shadowOf(webView).getWebViewClient()
            .onPageFinished(webView, "https://checkout.stripe.com/c/pay/cs_test");
        assertFalse(webView.canGoBack());

        // The return redirect commits local entries after the callback; Back still goes home.
        visit(controller, "https://localhost/cart.html", "https://localhost/orders.html");
        back(controller);
        assertEquals("https://localhost/home.html", webView.getUrl());
    }

    @Test
    public void backFinishesOnHomeStepsBackLocallyAndSkipsExternalPages() {
        ActivityController<MainActivity> controller = launch(null);
        // A fresh launch has no pushed history, so Back has nothing to step to and finishes the
        // activity.
        back(controller);
        assertTrue(controller.get().isFinishing());

        controller = launch(null);
        WebView webView = visit(controller, "https://localhost/", "https://localhost/menu.html");
        back(controller);
        // The previous entry is local, so Back steps to it and the activity stays open.
        assertEquals("https://localhost/", webView.getUrl());
        assertFalse(controller.get().isFinishing());

        controller = launch(null);
        webView = visit(controller, "https://example.org/info", "https://localhost/menu.html");
        back(controller);
        // The previous entry is on another host, so Back loads home.html instead of returning to
        // it.
        assertEquals("https://localhost/home.html", webView.getUrl());
    }
}
