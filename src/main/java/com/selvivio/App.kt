/*
 * Registers, when the process starts, the notification channel that MusicService posts its
 * foreground notification to. On Android 8.0 and later a channel with id CHANNEL_ID is created at
 * default importance; older versions have no channels, so nothing is created there.
 */
package com.selvivio

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

class App : Application() {

    companion object {
            /**
             * MusicService builds its notification with this id, so the two values must stay
             * equal.
             */
            const val CHANNEL_ID = "BongOnet"
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    private fun createNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(CHANNEL_ID, "Example Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )

            val manager = getSystemService(NotificationManager::class.java)
            manager!!.createNotificationChannel(serviceChannel)
        }
    }
}
