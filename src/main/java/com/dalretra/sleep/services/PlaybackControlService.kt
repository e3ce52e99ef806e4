package com.dalretra.sleep.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Runs a Spotify session's playback. Its companion starts and stops it, and tells whether it runs,
 * whether it was killed and whether it reached the foreground.
 */
class PlaybackControlService : Service() {

    companion object {
        var wasKilled = false
        var wasForeground = false
        private var running = false

        fun isServiceRunning(context: Context): Boolean = running

        fun startService(context: Context) {
            context.startService(Intent(context, PlaybackControlService::class.java))
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, PlaybackControlService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
