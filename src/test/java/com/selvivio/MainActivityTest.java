/*
 * Robolectric tests that start the app from its manifest's launcher entry and drive the activity
 * through its WebView clients, the network state and the back key, checking what it shows, loads
 * and starts. Every test begins with launch(), which PlaybackTest also uses. launch() looks up the
 * activity class from the manifest instead of naming MainActivity, so it also checks that the
 * launcher entry opens it. The static helpers each wrap one repeated step: checking the offline
 * layout, faking a WebResourceRequest, and answering the exit dialog.
 */
package com.selvivio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3, 4 and 7: start, offline, loading, links and back, driven as the WebView and Android would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The test application; the first test checks that the manifest's App class is what ran.
     */
    final Context app = RuntimeEnvironment.getApplication();

    /** Starts the activity of the manifest's launcher entry, as Android does. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent is null if the manifest has no launcher entry. The cast is
        // unchecked, so a launcher class other than MainActivity fails only when a caller uses
        // get() as a MainActivity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() runs create, start, resume and makes the activity visible, so the first load and
        // the permission request have already happened when callers look.
        return (ActivityController<MainActivity>) Robolectric.buildActivity(type, launcher).setup();
    }

    @Test
    public void startsAppThenMainActivityOnTheSite() throws Exception {
        assertTrue(app instanceof App);
        // The channel must exist before any activity starts. PlaybackTest checks the same
        // "BongOnet" ID on the service's notification.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("BongOnet"));

        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        WebView wv = activity.findViewById(R.id.wv);
        assertEquals(View.GONE, activity.findViewById(R.id.offlineLayout).getVisibility());
        // The URL is compared exactly, so even an added trailing slash would fail.
        assertEquals("https://www.streamhub.example", shadowOf(wv).getLastLoadedUrl());
        assertTrue(wv.getSettings().getUserAgentString().endsWith("BONGONET-APP"));
        assertNotNull(shadowOf(wv).getJavascriptInterface("Android"));
        // The activity must have asked for exactly this one permission at start.
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        System.out.println("Started " + activity.getTitle() + ": " + shadowOf(wv).getLastLoadedUrl());

        // Destroying the activity must remove the "Android" bridge from the WebView, as the next
        // line checks.
        controller.destroy();
        assertNull(shadowOf(wv).getJavascriptInterface("Android"));
    }

    static void assertOffline(MainActivity activity) {
        assertEquals(View.GONE, activity.findViewById(R.id.wv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineLayout).getVisibility());
    }

    @Test
    public void offlineShowsOfflineLayoutAtStartAndOnAProgressTick() throws Exception {
        MainActivity online = launch().get();
        // The network goes away only after the site has loaded. The test expects no immediate
        // change; the offline layout shows on the next progress tick, here at 40 percent.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        WebView wv = online.findViewById(R.id.wv);
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
        assertOffline(online);

        // A second launch while still offline shows the offline layout at once and never loads any
        // URL.
        MainActivity offline = launch().get();
        assertOffline(offline);
        assertNull(shadowOf((WebView) offline.findViewById(R.id.wv)).getLastLoadedUrl());
    }

    @Test
    public void progressBarFollowsLoadingAndTitleIsToasted() throws Exception {
        MainActivity activity = launch().get();
        WebView wv = activity.findViewById(R.id.wv);
        ProgressBar pb = activity.findViewById(R.id.pb);
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        // The bar stays visible at 96 and is hidden at 97, so it hides once progress goes above
        // 96.
        chrome.onProgressChanged(wv, 96);
        assertEquals(96, pb.getProgress());
        assertEquals(View.VISIBLE, pb.getVisibility());
        chrome.onProgressChanged(wv, 97);
        assertEquals(View.GONE, pb.getVisibility());

        chrome.onReceivedTitle(wv, "Live streams");
        assertEquals("Live streams", ShadowToast.getTextOfLatestToast());
    }

    static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so only getUrl() may be called on it;
        // any other method would fail on its return type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void siteLinksLoadInWebViewOthersOpenElsewhere() throws Exception {
        MainActivity activity = launch().get();
        WebView wv = activity.findViewById(R.id.wv);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        assertTrue(client instanceof MyWebClient);
        // Robolectric records the permission request as a started activity. Clearing it lets the
        // null check below see only activities started by link handling.
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        // The bare domain and a subdomain written in mixed case both stay in the WebView, so the
        // host match ignores case and accepts subdomains.
        for (String url : new String[] {"https://streamhub.example/live", "https://radio.StreamHub.example/1"}) {
            assertTrue(client.shouldOverrideUrlLoading(wv, request(url)));
            assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // This host only ends with the site's name without a dot before it, and it counts as
        // another site.
        String other = "https://notstreamhub.example/page";
        assertTrue(client.shouldOverrideUrlLoading(wv, request(other)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(other, view.getDataString());
        assertNotEquals(other, shadowOf(wv).getLastLoadedUrl());
        // With activity checking on, an unresolved startActivity throws. The second call still
        // returns true, so the client must handle that failure itself.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app here handles the link
        assertTrue(client.shouldOverrideUrlLoading(wv, request(other)));

        // The WebView is hidden while a page loads and shown again when it finishes. A null
        // favicon is accepted.
        client.onPageStarted(wv, other, null);
        assertEquals(View.GONE, wv.getVisibility());
        client.onPageFinished(wv, other);
        assertEquals(View.VISIBLE, wv.getVisibility());
    }

    /**
     * Back with no WebView history opens the exit dialog. The helper checks its message, presses
     * one button, and then idles the main looper so that work posted by the click runs before the
     * caller asserts.
     */
    static void answerExitDialog(MainActivity activity, int button) {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Are you sure you want to exit?", message.getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backGoesBackInHistoryElseAsksBeforeExit() throws Exception {
        MainActivity activity = launch().get();
        WebView wv = activity.findViewById(R.id.wv);
        // When the WebView has history, back calls goBack exactly once and shows no dialog.
        shadowOf(wv).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(wv).setCanGoBack(false);
        answerExitDialog(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        answerExitDialog(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Confirming exit also sends "destroy" to the service in the "playStop" extra.
        assertEquals("destroy", shadowOf(activity).getNextStartedService().getStringExtra("playStop"));
    }
}
