package com.dalretra.sleep.activities.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle

import com.dalretra.sleep.activities.base.MusicPlayingActivity
import com.dalretra.sleep.managers.SpotifyManager

/**
 * The playing screen of a Spotify session. Its companion tells ScheduleReceiver whether the screen
 * is in front, and whether it has been destroyed. It follows PlaybackControlService's broadcasts:
 * the playing track and whether it is paused, and the play button waits while the session loads.
 */
class SpotifyPlayingActivity : MusicPlayingActivity() {

    /**
     * active is true only while the screen is in front. killed is true from onDestroy until the
     * next instance's onCreate.
     */
    companion object {
        private var active = false
        private var killed = false

        fun isActive(): Boolean = active

        fun isKilled(): Boolean = killed
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == SpotifyManager.shared.kSessionLoadingStateChanged) {
                // The play button is off while the session loads. A broadcast without the extra
                // turns it back on.
                mBinding.btnPlay.isEnabled = !intent.getBooleanExtra("isLoading", false)
            } else {
                // Any other action is a playback state. A missing index reads -1, and a missing
                // isPaused reads as paused.
                currentTrackIndex = intent.getIntExtra("currentTrackIndex", -1)
                isPaused = intent.getBooleanExtra("isPaused", true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared so that a new screen is not reported as killed by an earlier one's onDestroy.
        killed = false
        val filter = IntentFilter(SpotifyManager.shared.kSpotifyPlaybackStateChanged)
        filter.addAction(SpotifyManager.shared.kSessionLoadingStateChanged)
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

    override fun onDestroy() {
        killed = true
        unregisterReceiver(receiver)
        super.onDestroy()
    }
}
