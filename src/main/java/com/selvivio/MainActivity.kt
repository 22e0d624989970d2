/*
 * Hosts a WebView that shows the streaming site and connects the page's JavaScript to the
 * background MusicService. The page calls WebInterface.sendUrl, which toggles playback. play()
 * takes audio focus, records the URL and starts the service in the foreground, while stop() and
 * destroy() send the "stop" or "destroy" command to it. The persisted playingUrl value is the
 * state every path checks, and "stop" in it means nothing is playing. A ringing call or a loss of
 * audio focus stops playback, tears down the service and closes the activity.
 */
package com.selvivio

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlinx.android.synthetic.main.activity_main.*

@SuppressLint("SetJavaScriptEnabled")
class MainActivity : AppCompatActivity(), AudioManager.OnAudioFocusChangeListener{

    // Request code passed with the READ_PHONE_STATE permission request.
    private val requestCode= 19
    // Assigned in onCreate and unregistered in onDestroy, so onDestroy depends on onCreate having
    // reached the registration.
    private lateinit var receiver: BroadcastReceiver
    private var mAudioManager: AudioManager? = null
    // Set only on Android 8.0 and later by startFocus; stopFocus treats a non-null value as proof
    // that focus was requested.
    private var audioFocusRequest: AudioFocusRequest? = null

    // Backed by SharedPreferences, so the value outlives this activity instance. Each read goes to
    // the preferences, and an empty store yields "stop". Writes use apply(), which commits in the
    // background while the in-memory value updates at once.
    private var playingUrl: String?
        get() {
            val prefs = this@MainActivity.applicationContext.getSharedPreferences ("playingUrl", MODE_PRIVATE)
            return prefs.getString("playingUrl", "stop")
        }
        set(url) {
            val editor = applicationContext.getSharedPreferences("playingUrl", MODE_PRIVATE
            ).edit()
            editor.putString("playingUrl", url)
            editor.apply()
        }

    @SuppressLint("JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mAudioManager = getSystemService(Service.AUDIO_SERVICE) as AudioManager
        pb.progress = 0
        checkPermissions()

        wv.webViewClient = MyWebClient()

        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // If connectivity is lost during a load, the WebView and progress bar are swapped
                // for the offline layout instead of showing progress.
                if(isNetworkAvailable()) {
                    pb.progress = newProgress
                    // The bar hides once progress passes 96: a value of 97 hides it, while 96
                    // keeps it shown.
                    if (newProgress > 96) {
                        pb.visibility = View.GONE
                    } else {
                        pb.visibility = View.VISIBLE
                    }
                }else{
                    wv.visibility = View.GONE
                    pb.visibility = View.GONE
                    offlineLayout.visibility = View.VISIBLE
                }
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // Each page title the WebView reports is shown as a short toast.
                Toast.makeText(applicationContext, title, Toast.LENGTH_SHORT).show()
                super.onReceivedTitle(view, title)
            }
        }
        wv.settings.javaScriptEnabled = true
        // The marker is appended with no separating space, for example
        // "...Safari/537.36BONGONET-APP".
        wv.settings.userAgentString = wv.settings.userAgentString + "BONGONET-APP"
        // Page scripts reach WebInterface under the name "Android", for example
        // Android.sendUrl(url).
        wv.addJavascriptInterface(WebInterface(), "Android")

        // The site loads only when a cellular or Wi-Fi network is present; otherwise the offline
        // layout is shown from the start.
        if(this.isNetworkAvailable()) {
            wv.loadUrl("https://www.streamhub.example")
        }else{
            wv.visibility = View.GONE
            pb.visibility = View.GONE
            offlineLayout.visibility = View.VISIBLE
        }


        val filter = IntentFilter()
        // PHONE_STATE broadcasts carry call state, and reading it needs the READ_PHONE_STATE
        // permission that checkPermissions asks for.
        filter.addAction("android.intent.action.PHONE_STATE")
        // Stops playback and closes the app when the phone starts ringing
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if ((context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                        .callState == TelephonyManager.CALL_STATE_RINGING){
                    // stop() runs only while something plays, but destroy() runs in every case so
                    // the service is released and audio focus is abandoned.
                    if(playingUrl != "stop"){
                        stop()
                    }
                    destroy()
                    finish()
                }
            }
        }
        registerReceiver(receiver, filter)
    }


    override fun onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver)
        wv.removeJavascriptInterface("Android")
        super.onDestroy()
    }

    override fun onBackPressed(){
        // Back first walks the WebView's history and asks to exit only at its first page.
        if(wv.canGoBack()) {
            wv.goBack()
        }else{
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes", object : DialogInterface.OnClickListener{
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.dismiss()
                        // The service is torn down before the activity finishes, so the stream
                        // does not keep playing after exit.
                        destroy()
                        finish()
                        super@MainActivity.onBackPressed()
                    }
                })
                .setNegativeButton("No", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.cancel()
                    }
                })
            builder.create().show()
        }
    }

    // Returns true only when the active network has a cellular or Wi-Fi transport, so any other
    // transport counts as offline.
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager: ConnectivityManager =  applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network)!!
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
    // Asks only when the permission is not already granted.
    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The warning appears only when the first result is a denial; an empty result array shows
        // nothing.
        if (requestCode == requestCode &&
            grantResults.isNotEmpty() &&
            grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this,"Permission not granted.\nWe can't pause music when phone ringing.",
                Toast.LENGTH_LONG).show()
        }
    }

    // Audio focus is requested and the URL recorded before the service starts. The service calls
    // startForeground, which is why it is started as a foreground service.
    private fun play(streamUrl: String){
        this.startFocus()
        playingUrl = streamUrl
        val intent = Intent(this, MusicService::class.java)
        intent.putExtra("playStop",streamUrl)
        ContextCompat.startForegroundService(this, intent)
        Toast.makeText(this, "Playing...", Toast.LENGTH_LONG).show()
    }

    // The "stop" command halts the player and removes the notification but keeps the service
    // running; the toast appears only if something was playing.
    private fun stop(){
        if(playingUrl != "stop"){
            Toast.makeText(this, "Stop music...", Toast.LENGTH_LONG).show()
        }
        val intent = Intent(this, MusicService::class.java)
        intent.putExtra("playStop","stop")
        startService(intent)
        playingUrl = "stop"
    }

    // The "destroy" command makes the service release its player and stop itself, and focus is
    // given up here as well.
    private fun destroy(){
        val intent = Intent(this, MusicService::class.java)
        intent.putExtra("playStop","destroy")
        startService(intent)
        playingUrl = "stop"
        this.stopFocus()
    }

    // On Android 8.0 and later a media AudioFocusRequest with this activity as listener is built
    // and kept for stopFocus; older versions use the stream-based request.
    private fun startFocus() {
        if (isOreoPlus()) {
            val playbackAttributes =
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            audioFocusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this)
                    .setAudioAttributes(playbackAttributes)
                    .build()
            mAudioManager?.requestAudioFocus(audioFocusRequest!!)
        }else {
            mAudioManager?.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }

    }

    private fun stopFocus(){
        // On Android 8.0 and later focus is abandoned only if startFocus built a request; older
        // versions always abandon by listener.
        if(audioFocusRequest != null || !isOreoPlus()) {
            if (isOreoPlus())
                mAudioManager?.abandonAudioFocusRequest(audioFocusRequest!!)
            else
                mAudioManager?.abandonAudioFocus(this)
        }
    }

    // Permanent and transient losses both end the session like a ringing call; ducking losses and
    // focus gains are ignored.
    override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    if (playingUrl != "stop") {
                        stop()
                    }
                    destroy()
                    finish()
                }
            }
    }

    private inner class WebInterface{
        // Called from the page's JavaScript; toggles playback of the given stream
        @Suppress("unused")
        @JavascriptInterface
        fun sendUrl(streamUrl: String): String {
            var action = "stop"
            // Toggle: sending the URL that is playing stops it and returns "stop". Any other URL
            // replaces the current stream and returns "play". For example, if stream A plays,
            // sendUrl(B) switches to B and returns "play", and then sendUrl(B) returns "stop".
            if(playingUrl == streamUrl){
                stop()
            }else{
                // The current stream is stopped before the new one starts; when nothing plays,
                // this only sends "stop" without a toast.
                stop()
                play(streamUrl)
                action = "play"
            }
            return action
        }
    }

    private fun isOreoPlus(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}
