/*
 * onCreate raises the running flag and registers a receiver for control broadcasts; onStartCommand
 * goes foreground, broadcasts that the session is loading and connects to the Spotify app. Once
 * connected it subscribes to player state and runs loadSession, which fetches the playlist, cuts
 * its clusters to the session's length, clears old temporary playlists, then creates and plays a
 * new one. The track list built there is shared with follow, which maps each player state to an
 * index for the screen and times the skip of a limited track; onDestroy cancels that skip, pauses
 * and disconnects.
 */
package com.dalretra.sleep.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.dalretra.sleep.R
import com.dalretra.sleep.SLEEPApp
import com.dalretra.sleep.managers.SpotifyManager
import com.dalretra.sleep.models.PlayChunk
import com.dalretra.sleep.models.SLEEPTrack
import com.spotify.android.appremote.api.ConnectionParams
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.types.PlayerState

/**
 * Runs a Spotify session's playback. Its companion starts and stops it, and tells whether it runs,
 * whether it was killed and whether it reached the foreground.
 *
 * Through Spotify App Remote it plays the session playlist's tracks, cluster by cluster, for the
 * session's length in a temporary playlist, and tells the playing screen which track plays and
 * whether it is paused.
 */
class PlaybackControlService : Service() {

    companion object {
        /**
         * These flags live in the companion, so they outlast the service object; onCreate clears
         * wasKilled, onDestroy sets it, and wasForeground is set once startForeground has run.
         */
        var wasKilled = false
        var wasForeground = false
        private var running = false
        private const val NOTIFICATION_ID = 2
        private const val CHANNEL_ID = "playback"

        fun isServiceRunning(context: Context): Boolean = running

        fun startService(context: Context) {
            context.startService(Intent(context, PlaybackControlService::class.java))
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, PlaybackControlService::class.java))
        }
    }

    private val manager = SpotifyManager.shared
    /**
     * Bound to the main looper, so skip runs on the main thread and removeCallbacks cancels any
     * skip still pending from an earlier state.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var appRemote: SpotifyAppRemote? = null
    private var tracks = ArrayList<SLEEPTrack>()
    private val skip = Runnable { appRemote?.playerApi?.skipNext() }

    // The playing screen's requests: the play button, and Back.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when {
                intent.getStringExtra("action") == "resume" -> appRemote?.playerApi?.resume()
                intent.getStringExtra("action") == "pause" -> appRemote?.playerApi?.pause()
                intent.getStringExtra("type") == "CancelledByUser" -> {
                    appRemote?.playerApi?.pause()
                    stopSelf()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        wasKilled = false
        val filter = IntentFilter(manager.kSpotifyPlaybackControlIntent)
        filter.addAction(manager.kSpotifyConnectionChangedNotifyIntent)
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED) else registerReceiver(receiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        wasForeground = true
        // Loading is announced before connecting, and the failure and finish paths below send
        // false again.
        sendLoading(true)
        val params = ConnectionParams.Builder(getString(R.string.spotify_client_id))
                .setRedirectUri(getString(R.string.spotify_redirect_uri)).build()
        SpotifyAppRemote.connect(this, params, object : Connector.ConnectionListener {
            override fun onConnected(appRemote: SpotifyAppRemote) {
                this@PlaybackControlService.appRemote = appRemote
                // The subscription starts before loadSession, so the state changes of the first
                // play already reach follow.
                appRemote.playerApi.subscribeToPlayerState().setEventCallback { follow(it) }
                loadSession()
            }

            override fun onFailure(error: Throwable) {
                Log.d("Tobias", "PlaybackControlService - Couldn't connect to Spotify $error")
                // Only the loading state is cleared: the service stays in the foreground and
                // appRemote stays null, so later control broadcasts do nothing.
                sendLoading(false)
            }
        })
        return START_NOT_STICKY
    }

    // Every page of the session playlist, then the session's own playlist, which then plays.
    private fun loadSession() {
        manager.fetchPlaylist { success, _ ->
            if (!success) {
                return@fetchPlaylist sendLoading(false)
            }
            tracks = PlayChunk.serializeChunk(sessionChunks(manager.tracks))
            // The clear's result is ignored, so a failed clear still goes on to create and play.
            manager.clearTempPlaylists { _, _ ->
                manager.createTempPlaylist(tracks, { _, playlistUri ->
                    appRemote?.playerApi?.play(playlistUri!!)
                    sendLoading(false)
                }, { _, _ -> sendLoading(false) })
            }
        }
    }

    // The clusters in order until the session's length is filled; the last one is cut to what is left.
    private fun sessionChunks(tracks: ArrayList<SLEEPTrack>): List<PlayChunk> {
        // Session minutes in milliseconds: 30 minutes gives 1,800,000.
        var remaining = SLEEPApp.current.getDurationInMinute() * 60_000L
        val chunks = ArrayList<PlayChunk>()
        for (cluster in tracks.map { it.clusterIndex }.distinct().sorted()) {
            if (remaining <= 0) break
            val chunk = PlayChunk(tracks)
            chunk.clusterIndex = cluster
            // With 1,800,000 left and clusters of 1,200,000 and 900,000 ms, the first is kept
            // whole leaving 600,000; the second is cut to 600,000, remaining then drops to zero or
            // below, and the loop stops.
            if (chunk.durationInMs > remaining) chunk.requiredPlayDurationInMs = remaining
            remaining -= chunk.durationInMs
            chunks.add(chunk)
        }
        return chunks
    }

    // The screen follows the player; a track with a play limit is skipped when it reaches it.
    private fun follow(state: PlayerState) {
        // A track missing from the session list gives -1; the screen receives that index and
        // getOrNull finds no limit, so no skip is set.
        val index = tracks.indexOfFirst { it.uri == state.track?.uri }
        val intent = Intent(manager.kSpotifyPlaybackStateChanged)
        intent.putExtra("currentTrackIndex", index)
        intent.putExtra("isPaused", state.isPaused)
        sendBroadcast(intent)
        // Every state change cancels the pending skip first, so at most one is queued and a pause
        // leaves none.
        handler.removeCallbacks(skip)
        val limit = tracks.getOrNull(index)?.playDurationLimit
        // The delay is what remains of the limit: a 600,000 ms limit at position 120,000 skips in
        // 480,000 ms; a position past the limit gives a negative delay, which runs at once.
        if (limit != null && !state.isPaused) handler.postDelayed(skip, limit - state.playbackPosition)
    }

    private fun sendLoading(isLoading: Boolean) {
        sendBroadcast(Intent(manager.kSessionLoadingStateChanged).putExtra("isLoading", isLoading))
    }

    private fun notification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("${SLEEPApp.current.categoryName} session")
                .setOngoing(true)
                .build()
    }

    override fun onDestroy() {
        running = false
        wasKilled = true
        handler.removeCallbacks(skip)
        unregisterReceiver(receiver)
        appRemote?.let {
            it.playerApi.pause()
            SpotifyAppRemote.disconnect(it)
        }
        super.onDestroy()
    }

    /**
     * Binding is not offered; the service runs only through startService.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
