package com.dalretra.sleep.activities.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.apple.android.music.playback.controller.MediaPlayerController
import com.apple.android.music.playback.controller.MediaPlayerControllerFactory
import com.apple.android.music.playback.model.MediaPlayerException
import com.apple.android.music.playback.model.PlayerQueueItem
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider
import com.apple.android.sdk.authentication.TokenProvider
import com.dalretra.sleep.activities.base.MusicPlayingActivity
import com.dalretra.sleep.managers.AppConstants
import com.dalretra.sleep.managers.AppleMusicManager
import com.dalretra.sleep.managers.SpotifyManager

import java.util.Date

/**
 * The playing screen of an Apple Music session. The session playlist plays through the music
 * library's controller until the session's end; the screen follows the controller, and the play
 * button's broadcast plays or pauses it. Its companion tells ScheduleReceiver whether the screen is
 * in front.
 */
class AppleMusicPlayActivity : MusicPlayingActivity(), MediaPlayerController.Listener {

    /**
     * Shared by every instance: true only between onResume and onPause, so isActive is true only
     * while this screen is in front.
     */
    companion object {
        private var active = false

        fun isActive(): Boolean = active
    }

    /**
     * Set in onCreate before the receiver is registered or sessionEnd is posted, since both of
     * those call it.
     */
    lateinit var controller: MediaPlayerController
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stops the music only; the screen stays open.
     */
    private val sessionEnd = Runnable { controller.stop() }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any action other than "resume", a missing extra included, pauses.
            if (intent.getStringExtra("action") == "resume") controller.play() else controller.pause()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tokens are read from AppleMusicManager each time the library asks, not copied once
        // here.
        controller = MediaPlayerControllerFactory.createLocalController(this, object : TokenProvider {
            override fun getDeveloperToken(): String = AppleMusicManager.default.developerToken

            override fun getUserToken(): String = AppleMusicManager.default.userToken
        })
        // The listener is added before prepare, so the states that prepare starts reach the
        // screen.
        controller.addListener(this)
        // Container type 2: a playlist.
        controller.prepare(CatalogPlaybackQueueItemProvider.Builder()
                .containers(2, AppConstants.SessionPlaylists.APPLE_MUSIC).build(), true)
        // The music plays for the session's length.
        app.targetDate?.let { handler.postDelayed(sessionEnd, it.time - Date().time) }
        // The same action PlaybackControlService hears for the play button, so whichever screen is
        // open receives it.
        val filter = IntentFilter(SpotifyManager.shared.kSpotifyPlaybackControlIntent)
        // From API 33 the flag can be passed; not exported, the receiver hears only this app's
        // broadcasts.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED) else registerReceiver(receiver, filter)
    }

    override fun onResume() {
        super.onResume()
        active = true
    }

    override fun onPause() {
        active = false
        super.onPause()
    }

    /**
     * The timer goes first so sessionEnd cannot reach a released controller. The listener goes
     * before stop, so stopping does not update a closing screen. Nothing touches the controller
     * after release.
     */
    override fun onDestroy() {
        handler.removeCallbacks(sessionEnd)
        unregisterReceiver(receiver)
        controller.removeListener(this)
        controller.stop()
        controller.release()
        super.onDestroy()
    }

    // The controller calls its listeners on the main thread. State 1 is playing.
    override fun onPlaybackStateChanged(player: MediaPlayerController, previousState: Int, state: Int) {
        // Every state other than 1 shows as paused.
        isPaused = state != 1
    }

    override fun onCurrentItemChanged(player: MediaPlayerController, previousItem: PlayerQueueItem?, currentItem: PlayerQueueItem?) {
        // This is the queue's index, which the screen takes as the playing track.
        currentTrackIndex = player.playbackQueueIndex
    }

    /**
     * The other listener events leave the screen as it is.
     */
    override fun onPlayerStateRestored(player: MediaPlayerController) {}

    override fun onPlaybackStateUpdated(player: MediaPlayerController) {}

    override fun onBufferingStateChanged(player: MediaPlayerController, buffering: Boolean) {}

    override fun onPlaybackError(player: MediaPlayerController, error: MediaPlayerException) {}

    override fun onPlaybackQueueChanged(player: MediaPlayerController, playbackQueueItems: List<PlayerQueueItem>) {}

    override fun onPlaybackQueueItemsAdded(player: MediaPlayerController, previousCount: Int, itemsAdded: Int, newTotalCount: Int) {}

    override fun onPlaybackShuffleModeChanged(player: MediaPlayerController, shuffleMode: Int) {}

    override fun onPlaybackRepeatModeChanged(player: MediaPlayerController, newRepeatMode: Int) {}

    override fun onItemEnded(player: MediaPlayerController, playerQueueItem: PlayerQueueItem, playbackDuration: Long) {}

    override fun onMetadataUpdated(player: MediaPlayerController, playerQueueItem: PlayerQueueItem) {}
}
