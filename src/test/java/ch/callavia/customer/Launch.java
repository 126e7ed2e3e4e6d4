/*
 * Runs as a JUnit test so Robolectric can supply the app's manifest and package manager, and reads
 * its only input from the "link" system property. Control runs one way: choose the intent, let the
 * package manager pick the activity from the manifest's filters, then build that activity through
 * setup. Without a match it prints a message and stops, so the output line is either that message
 * or the WebView URL.
 */
package ch.callavia.customer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's start, with Robolectric as its Android host: mvn -q test -Dtest=Launch [-Dlink=URL].
// Builds the launcher intent, or a VIEW intent for the link, resolves it through the manifest,
// starts the activity it resolves to and prints the URL that its WebView shows.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        String link = System.getProperty("link");
        // Without a link, the launcher intent comes from the manifest. With a link, setPackage
        // restricts matching to this app's own intent filters.
        Intent intent = link == null
            ? packageManager.getLaunchIntentForPackage(app.getPackageName())
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
        // getLaunchIntentForPackage gives null when no launcher activity is declared, and
        // resolveActivity gives null when no filter matches; both cases end at the message below.
        ResolveInfo resolved = intent == null ? null : packageManager.resolveActivity(intent, 0);
        if (resolved == null) {
            System.out.println("No activity of " + app.getPackageName() + " handles " + link);
            return;
        }
        // Makes the intent explicit, so the activity receives the same intent that was resolved.
        intent.setClassName(app, resolved.activityInfo.name);
        Class<? extends Activity> activityClass =
            (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
        // setup runs the activity through create, start and resume, so the start page or link
        // target is loaded before the URL is read.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // The cast holds only when the resolved activity is a BridgeActivity; any other activity
        // throws ClassCastException here.
        System.out.println(((BridgeActivity) activity).getBridge().getWebView().getUrl());
    }
}
