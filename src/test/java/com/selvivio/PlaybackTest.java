/*
 * Robolectric tests for playback. They call the page's "Android" bridge by reflection, read the
 * "playStop" commands the activity sends by starting MusicService, and fake calls, audio focus
 * changes and permission answers. Robolectric only records started services and does not run them,
 * so one test builds MusicService directly and plays from a local HTTP server. startPlaying() sets
 * up the shared state: a launched activity that is playing ONE, with the queue of started services
 * emptied.
 */
package com.selvivio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 6, 8, 9 and 10: the page bridge, MusicService, incoming calls, audio focus and the phone permission. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final String ONE = "http://radio.example/one", TWO = "http://radio.example/two";
    final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Set by startPlaying() or directly. sendUrl and ring read it, so one of those must run first.
     */
    MainActivity activity;

    /** Calls Android.sendUrl as the page's script would. */
    String sendUrl(String url) throws Exception {
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.wv)).getJavascriptInterface("Android");
        // getMethod finds only public methods. setAccessible lets the call go through even if the
        // bridge's class is not public. The return value is what the page's script would get,
        // "play" or "stop".
        Method sendUrl = bridge.getClass().getMethod("sendUrl", String.class);
        sendUrl.setAccessible(true);
        return (String) sendUrl.invoke(bridge, url);
    }

    void assertServiceCommands(String... commands) {
        // Commands are matched in order, then the trailing null check proves nothing extra was
        // started. With no arguments it only proves that nothing was sent.
        for (String command : commands) assertEquals(command, app.getNextStartedService().getStringExtra("playStop"));
        assertNull(app.getNextStartedService());
    }

    void startPlaying() throws Exception {
        activity = MainActivityTest.launch().get();
        assertEquals("play", sendUrl(ONE));
        // Playing a new URL first sends "stop", then the URL.
        assertServiceCommands("stop", ONE);
    }

    @Test
    public void sendUrlPlaysStopsAndSwitchesStreams() throws Exception {
        startPlaying();
        assertEquals("Playing...", ShadowToast.getTextOfLatestToast());
        // Starting playback must request audio focus. The focus test later takes its listener from
        // this request.
        assertNotNull(shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest());

        assertEquals("play", sendUrl(TWO));
        assertServiceCommands("stop", TWO);
        // Sending the URL that is already playing turns playback off and sends only "stop".
        assertEquals("stop", sendUrl(TWO));
        assertServiceCommands("stop");
        assertEquals("Stop music...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void musicServicePlaysStreamInForegroundThenStopsAndDestroys() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back at 245. Every path gets 4096
        // zero bytes, and the header's length matches what is written.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3";
            ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class,
                    new Intent().putExtra("playStop", stream)).create().startCommand(0, 1);
            MusicService service = controller.get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("BongOnet", notification.getChannelId());
            assertEquals("BongOnet", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Playing ...", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(R.drawable.ic_note, notification.getSmallIcon().getResId());
            // The player fetches on another thread, so this waits up to 20 seconds. A timeout
            // gives null and fails the comparison.
            assertEquals("/live.mp3", requests.poll(20, TimeUnit.SECONDS));

            // The private player field is read by reflection so a listener can be attached before
            // the switch.
            Field player = MusicService.class.getDeclaredField("player");
            player.setAccessible(true);
            boolean[] released = {false};
            ((SimpleExoPlayer) player.get(service)).addAnalyticsListener(new AnalyticsListener() {
                @Override public void onPlayerReleased(EventTime eventTime) { released[0] = true; }
            });
            // A different URL makes the service replace its player. Idling the main looper lets
            // the release of the old player be reported.
            controller.withIntent(new Intent().putExtra("playStop", stream + "?next")).startCommand(0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("the switched-from player is released", released[0]);

            // "stop" only leaves the foreground and keeps the service alive. "destroy" stops it.
            controller.withIntent(new Intent().putExtra("playStop", "stop")).startCommand(0, 3);
            assertTrue(shadowOf(service).isForegroundStopped());
            assertFalse(shadowOf(service).isStoppedBySelf());
            controller.withIntent(new Intent().putExtra("playStop", "destroy")).startCommand(0, 4);
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            server.stop(0);
        }
    }

    void ring(int callState) {
        // The call state is set before the broadcast so that whichever receiver handles
        // PHONE_STATE reads the new value. Idling delivers the broadcast.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(callState);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingStopsPlaybackAndClosesTheApp() throws Exception {
        // Granted before startPlaying() launches the activity.
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        startPlaying();
        // An idle call state changes nothing. Ringing finishes the activity and sends "stop" then
        // "destroy".
        ring(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(activity.isFinishing());
        assertServiceCommands();

        ring(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(activity.isFinishing());
        assertServiceCommands("stop", "destroy");
    }

    @Test
    public void losingAudioFocusStopsPlaybackAndClosesTheApp() throws Exception {
        // Permanent and transient focus loss must act the same. Each pass starts a new activity
        // and takes the listener from its newest focus request.
        for (int loss : new int[] {AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT}) {
            startPlaying();
            AudioManager.OnAudioFocusChangeListener listener =
                    shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
            // Loss that allows ducking is ignored: the activity keeps running and no command is
            // sent.
            listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
            assertFalse(activity.isFinishing());
            assertServiceCommands();

            listener.onAudioFocusChange(loss);
            assertTrue(activity.isFinishing());
            assertServiceCommands("stop", "destroy");
        }
    }

    @Test
    public void refusedPhonePermissionIsToasted() throws Exception {
        activity = MainActivityTest.launch().get();
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        // A granted answer shows no toast; only a denied one warns.
        activity.onRequestPermissionsResult(19, phone, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(0, ShadowToast.shownToastCount());
        activity.onRequestPermissionsResult(19, phone, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted.\nWe can't pause music when phone ringing.", ShadowToast.getTextOfLatestToast());
    }
}
