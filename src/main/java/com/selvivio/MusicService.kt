/*
 * Plays one stream at a time with ExoPlayer as a started, unbound service driven by the "playStop"
 * extra from MainActivity. "stop" halts playback and drops foreground state but keeps the player,
 * while "destroy" also releases the player and ends the service. Any other value is taken as a
 * stream URL: it replaces the player and starts foreground playback with a notification on
 * App.CHANNEL_ID.
 */
package com.selvivio

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

class MusicService : Service() {

    private var player: SimpleExoPlayer? = null
    private var mediaSource: MediaSource? = null

    /**
     * Binding is refused; all control arrives through start intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val streamUrl = intent?.getStringExtra("playStop")
        if(streamUrl == "stop"){
            stop()
            stopForeground(true)
        }else if(streamUrl == "destroy"){
            stop()
            stopForeground(true)
            player?.release()
            player = null
            stopSelf()
        }else {
            initPlayer(streamUrl)
            val notification = NotificationCompat.Builder(this, App.CHANNEL_ID)
                .setContentTitle("BongOnet")
                .setContentText("Playing ...")
                .setSmallIcon(R.drawable.ic_note)
                .build()
            // The service enters the foreground before playback starts, which a service launched
            // with startForegroundService must do.
            startForeground(1, notification)
            play()
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }



    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
    }

    private fun initPlayer(streamUrl: String?){
        // The old player is released before a new one is created, so only one instance holds
        // decoder and network resources.
        player?.release()
        player = ExoPlayerFactory.newSimpleInstance(this.applicationContext)
        val dataSourceFactory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this.applicationContext,
            "exoPlayerSample"))
        mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
            Uri.parse(streamUrl) )
    }

    private fun stop() {
        // Does nothing before the first play or after destroy, when player is null.
        if(player != null) {
            player?.playWhenReady = false
            player?.stop()
        }
    }

    private fun play() {

        player?.setForegroundMode(true)
        player?.prepare(mediaSource)
        player?.playWhenReady = true
    }

}
