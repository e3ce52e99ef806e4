/*
 * Runs a focus session end to end on AppleMusicPlayActivity. The picker starts the session, the
 * screen plays the stub's session playlist through its controller, the play button pauses and
 * resumes, a skip moves to the next song, and back ends the session. setUp prepares the app,
 * starts the stub server, and stores the player choice and a user token. tearDown clears the
 * process-wide audio session. A snapshot of the live threads taken first lets the end check that
 * the playback thread started during the test has gone.
 */
package com.dalretra.sleep

import com.apple.android.music.renderer.session.ProcessAudioSession
import com.dalretra.sleep.Sessions.app
import com.dalretra.sleep.Sessions.until
import com.dalretra.sleep.activities.playback.AppleMusicPlayActivity
import com.dalretra.sleep.managers.AppleMusicManager
import com.dalretra.sleep.stubs.MusicServicesServer
import com.dalretra.sleep.utils.AppPreferences

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Issue 12: an Apple Music session. */
@RunWith(RobolectricTestRunner::class)
class AppleMusicSessionTest {
    @Before
    fun setUp() {
        Sessions.prepare()
        MusicServicesServer.start()
        // Apple Music chosen and signed in, as the sign-in screen leaves it.
        AppPreferences.with(app)!!.savePlayerType(PlaySource.AppleMusic)
        AppleMusicManager.default.userToken = "user-token"
    }

    @After
    fun tearDown() = ProcessAudioSession.forget()

    @Test
    fun focusSessionPlaysTheSessionPlaylistThroughTheControllerUntilBack() {
        val threads = Thread.getAllStackTraces().keys
        // Focus with 0 hours and 5 minutes gives a five-minute session, as the title text asserted
        // below shows.
        val next = Sessions.startSession({ it.mBinding.btnFocus }, 0, 5)
        val opened = Robolectric.buildActivity(AppleMusicPlayActivity::class.java, next).setup()
        val screen = opened.get()
        val controller = screen.controller
        // A position past 100 ms while not paused shows the screen started playing without a tap.
        until { !screen.isPaused && controller.currentPosition > 100 }
        assertEquals("Quiet Lantern", controller.currentItem.item.title)
        assertEquals(0, screen.currentTrackIndex)
        // The text begins with a space, and the assertion needs that space.
        assertEquals(" 5 minutes remaining", screen.mBinding.tvTitle.text)

        screen.mBinding.btnPlay.performClick()
        // One tap pauses: the screen reports paused and the controller's state becomes 2. A second
        // tap brings the state back to 1.
        until { screen.isPaused && controller.playbackState == 2 }
        screen.mBinding.btnPlay.performClick()
        until { !screen.isPaused && controller.playbackState == 1 }
        controller.skipToNextItem()
        // The screen's track index follows the controller's skip, and the title shows the
        // playlist's second song.
        until { screen.currentTrackIndex == 1 }
        assertEquals("Harbor at Dusk", controller.currentItem.item.title)

        screen.onBackPressed()
        // The host's lifecycle calls end the screen after back, so its controller is released.
        opened.pause().stop().destroy()
        // single() fails unless exactly one entry was archived, and that entry must be a focus
        // entry not marked completed.
        val entry = AppPreferences.with(app)!!.getJournalEntriesFromArchive()!!.single()
        assertEquals(ActivityType.Focus, entry.activity)
        assertFalse(entry.completed)
        // Released: the controller's playback thread ends.
        until { Thread.getAllStackTraces().keys.none { it.name == "MediaPlayerController:Handler" && it !in threads } }
    }
}
