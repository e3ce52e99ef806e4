package com.dalretra.sleep.activities.playback

import android.os.Bundle

import com.dalretra.sleep.activities.base.MusicPlayingActivity

/**
 * The playing screen of a Spotify session. Its companion tells ScheduleReceiver whether the screen
 * is in front, and whether it has been destroyed.
 */
class SpotifyPlayingActivity : MusicPlayingActivity() {

    companion object {
        private var active = false
        private var killed = false

        fun isActive(): Boolean = active

        fun isKilled(): Boolean = killed
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        killed = false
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
        super.onDestroy()
    }
}
