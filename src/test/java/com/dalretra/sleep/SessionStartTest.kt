/*
 * Starts sessions from the picker and checks the alarm each one schedules and the screen it opens.
 * startSession taps a category, sets the hour and minute pickers and taps Next, and scheduledAlarm
 * reads the next alarm. Focus takes the pickers as a duration and sleep as a clock time, while
 * meditate keeps its length above zero.
 */
package com.dalretra.sleep

import com.dalretra.sleep.Sessions.scheduledAlarm
import com.dalretra.sleep.Sessions.startSession
import com.dalretra.sleep.activities.base.MusicPlayingActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.util.Calendar
import java.util.Date

/** Issue 3: the picker, and starting a session. */
@RunWith(RobolectricTestRunner::class)
class SessionStartTest {
    @Before
    fun setUp() = Sessions.prepare()

    @Test
    fun focusSessionSchedulesItsEndAndOpensTheMusicScreen() {
        val now = Date().time
        val next = startSession({ it.mBinding.btnFocus }, 0, 5)

        val alarm = scheduledAlarm()
        // 0 hours and 5 minutes put the alarm 300000 ms after the time taken before the tap, to
        // within 5 s.
        assertEquals(5 * 60_000.0, (alarm.triggerAtMs - now).toDouble(), 5_000.0)
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(ScheduleReceiver::class.java.name, fired.component!!.className)
        // The intent the alarm will fire carries the activity type, which is 2 for this focus
        // session.
        assertEquals(2, fired.getIntExtra("activityType", -1))
        assertTrue(MusicPlayingActivity::class.java.isAssignableFrom(Class.forName(next.component!!.className)))
    }

    @Test
    fun sleepAtAnEarlierHourSchedulesTomorrow() {
        val now = Calendar.getInstance()
        // An hour before now, at this minute: the alarm is 23 hours ahead (at 0 h, 23 h is today).
        startSession({ it.mBinding.btnSleep }, (now.get(Calendar.HOUR_OF_DAY) + 23) % 24, now.get(Calendar.MINUTE))

        // With the time at 14:35, the hour set is (14 + 23) % 24 = 13. Since 13:35 has already
        // passed today, the alarm goes to tomorrow, 23 hours on. The 61 s leeway covers the
        // seconds into the current minute and the time the test itself takes.
        assertEquals(23 * 3_600_000.0, (scheduledAlarm().triggerAtMs - now.timeInMillis).toDouble(), 61_000.0)
    }

    @Test
    fun meditateAtZeroHoursKeepsTheMinuteAtOneOrMore() {
        val picker = Sessions.launchPicker()
        picker.mBinding.btnMeditate.performClick()
        Sessions.idle()
        picker.mBinding.pickerHour.value = 0
        picker.mBinding.pickerMinute.value = 0

        // A minute of 0 with an hour of 0 would make a zero-length session, so the picker moves
        // the minute back to 1 or more.
        assertTrue(picker.mBinding.pickerMinute.value >= 1)
    }
}
