package com.selvivio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 4 and 7: offline, loading, links and back, driven as the WebView and Android would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    static void setOnline(boolean online) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setDefaultNetworkActive(online);
    }

    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(ScreenTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    static void assertOffline(MainActivity activity) {
        assertEquals(View.GONE, activity.findViewById(R.id.wv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pb).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineLayout).getVisibility());
    }

    @Test
    public void offlineAtStartShowsOfflineLayoutAndLoadsNothing() throws Exception {
        setOnline(false);
        MainActivity activity = StartTest.launch().get();
        assertOffline(activity);
        assertNull(shadowOf((WebView) activity.findViewById(R.id.wv)).getLastLoadedUrl());
    }

    @Test
    public void progressTickWhileOfflineSwapsToOfflineLayout() throws Exception {
        MainActivity activity = StartTest.launch().get();
        WebView wv = activity.findViewById(R.id.wv);
        setOnline(false);
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
        assertOffline(activity);
    }

    @Test
    public void progressBarFollowsLoadingAndTitleIsToasted() throws Exception {
        MainActivity activity = StartTest.launch().get();
        WebView wv = activity.findViewById(R.id.wv);
        ProgressBar pb = activity.findViewById(R.id.pb);
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();

        chrome.onProgressChanged(wv, 96);
        assertEquals(96, pb.getProgress());
        assertEquals(View.VISIBLE, pb.getVisibility());
        chrome.onProgressChanged(wv, 97);
        assertEquals(View.GONE, pb.getVisibility());

        chrome.onReceivedTitle(wv, "Live streams");
        assertEquals("Live streams", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void siteLinksLoadInWebViewOthersOpenElsewhere() throws Exception {
        MainActivity activity = StartTest.launch().get();
        WebView wv = activity.findViewById(R.id.wv);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        assertTrue(client instanceof MyWebClient);
        shadowOf(activity).clearNextStartedActivities(); // the permission request

        for (String url : new String[] {"https://streamhub.example/live", "https://radio.StreamHub.example/1"}) {
            assertTrue(client.shouldOverrideUrlLoading(wv, request(url)));
            assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        String other = "https://notstreamhub.example/page";
        assertTrue(client.shouldOverrideUrlLoading(wv, request(other)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(other, view.getDataString());
        assertEquals("https://radio.StreamHub.example/1", shadowOf(wv).getLastLoadedUrl());

        client.onPageStarted(wv, other, null);
        assertEquals(View.GONE, wv.getVisibility());
        client.onPageFinished(wv, other);
        assertEquals(View.VISIBLE, wv.getVisibility());
    }

    static AlertDialog backToExitDialog(MainActivity activity) {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Are you sure you want to exit?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void backGoesBackInHistoryElseAsksBeforeExit() throws Exception {
        MainActivity activity = StartTest.launch().get();
        WebView wv = activity.findViewById(R.id.wv);
        shadowOf(wv).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(wv).setCanGoBack(false);
        backToExitDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        backToExitDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent destroy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("destroy", destroy.getStringExtra("playStop"));
    }
}
