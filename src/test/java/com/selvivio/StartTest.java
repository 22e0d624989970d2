package com.selvivio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: App, then MainActivity from the manifest's launcher entry, as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return (ActivityController<MainActivity>) Robolectric.buildActivity(type, launcher).setup();
    }

    @Test
    public void startsAppThenMainActivityOnTheSite() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("BongOnet"));

        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        WebView wv = activity.findViewById(R.id.wv);
        assertEquals(View.VISIBLE, wv.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.offlineLayout).getVisibility());
        assertEquals("https://www.streamhub.example", shadowOf(wv).getLastLoadedUrl());
        assertTrue(wv.getSettings().getUserAgentString().endsWith("BONGONET-APP"));
        assertNotNull(shadowOf(wv).getJavascriptInterface("Android"));
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        System.out.println("Started " + activity.getTitle() + ": " + shadowOf(wv).getLastLoadedUrl());

        controller.destroy();
        assertNull(shadowOf(wv).getJavascriptInterface("Android"));
    }
}
