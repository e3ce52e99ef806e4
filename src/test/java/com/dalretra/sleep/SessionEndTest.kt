/*
 * Covers how a session ends. The scheduled alarm fires into ScheduleReceiver, which posts a
 * notification whose content intent opens FeedbackActivity, and the answer given there archives
 * the session. Leaving the playing screen with back instead archives an incomplete entry, removes
 * the end alarm and releases the intro video's player. endSession hands the alarm's saved intent
 * straight to a new receiver and returns the one notification posted.
 */
package com.dalretra.sleep

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer

import com.dalretra.sleep.Sessions.app
import com.dalretra.sleep.Sessions.scheduledAlarm
import com.dalretra.sleep.Sessions.startSession
import com.dalretra.sleep.activities.base.MusicPlayingActivity
import com.dalretra.sleep.activities.journal.FeedbackActivity
import com.dalretra.sleep.activities.main.SessionTypePickerActivity
import com.dalretra.sleep.models.FeedbackType
import com.dalretra.sleep.utils.AppPreferences

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Issue 4: the session's end, the feedback, and leaving early. */
@RunWith(RobolectricTestRunner::class)
class SessionEndTest {
    @Before
    fun setUp() = Sessions.prepare()

    // The scheduled alarm goes off: its intent reaches the receiver. Gives the notification posted.
    private fun endSession(): Notification {
        // The scheduled alarm is only peeked at, not removed, so endSession can fire the same
        // alarm a second time.
        ScheduleReceiver().onReceive(app, shadowOf(scheduledAlarm().operation).savedIntent)
        // single() fails when no notification or more than one has been posted, so each call
        // checks there is exactly one.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    }

    private fun archive() = AppPreferences.with(app)!!.getJournalEntriesFromArchive()!!

    @Test
    fun meditationEndPostsTheNotificationThatOpensFeedback() {
        startSession({ it.mBinding.btnMeditate }, 0, 10)
        // The first end's notification is not kept. The second call's single() then shows that
        // ending again leaves one notification, not two.
        endSession()
        // A second session end in the same process.
        val notification = endSession()

        assertEquals("Breathe out", notification.extras.getString(Notification.EXTRA_TITLE))
        // The content intent targets FeedbackActivity, so tapping the notification opens the
        // feedback screen.
        assertEquals(FeedbackActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun positiveAnswerArchivesACompletedEntryAndOpensThePickerForARating() {
        startSession({ it.mBinding.btnFocus }, 0, 5)
        // The feedback screen is built from the notification's own intent, with the extras the
        // receiver put there.
        val opened = shadowOf(endSession().contentIntent).savedIntent
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, opened).setup().get()
        // Per the assertions that follow, the first feedback button records a Positive answer.
        feedback.mBinding.feedbackButton1.performClick()

        val entry = archive().single()
        assertEquals(ActivityType.Focus, entry.activity)
        assertEquals(FeedbackType.Positive, entry.feedback)
        assertTrue(entry.completed)
        // The archived duration is the 5 minutes the session was started with.
        assertEquals(5, entry.durationInMinutes)
        val next = shadowOf(feedback).nextStartedActivity
        assertEquals(SessionTypePickerActivity::class.java.name, next.component!!.className)
        // The picker is asked for a rating through a needsRate extra set to true.
        assertTrue(next.getBooleanExtra("needsRate", false))
    }

    @Test
    fun backOnThePlayingScreenArchivesAnIncompleteEntry() {
        val playing = startSession({ it.mBinding.btnFocus }, 0, 5)
        @Suppress("UNCHECKED_CAST")
        val opened = Robolectric.buildActivity(Class.forName(playing.component!!.className) as Class<MusicPlayingActivity>, playing).setup()
        val screen = opened.get()
        Sessions.idle()
        // The intro player is private, so it is read by reflection before back, while the screen
        // still holds it.
        val intro = MusicPlayingActivity::class.java.getDeclaredField("_introMediaPlayer").apply { isAccessible = true }.get(screen) as MediaPlayer
        screen.onBackPressed()
        // The host ends the finished screen, so neither it nor its player outlives the test.
        opened.pause().stop().destroy()

        val entry = archive().single()
        assertEquals(ActivityType.Focus, entry.activity)
        assertFalse(entry.completed)
        // Back leads to the picker.
        assertEquals(SessionTypePickerActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The session's end alarm goes with it, and so does the intro video's player.
        assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        // The shadow reports END once release has been called on the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(intro).state)
    }
}
