package com.dalretra.sleep

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import com.dalretra.sleep.managers.AppleMusicManager
import com.dalretra.sleep.managers.SpotifyManager
import com.dalretra.sleep.utils.AppPreferences
import com.mixpanel.android.mpmetrics.MixpanelAPI

import java.io.File
import java.util.Date

/**
 * Holds the session being set up or played: its activity, its time, and when it started and ends.
 */
class SLEEPApp : Application() {

    companion object Singleton {
        lateinit var current: SLEEPApp
    }

    lateinit var mixpanel: MixpanelAPI

    var chosenActivity: ActivityType? = null
    val chosenPlayer: PlaySource?
        get() = AppPreferences.with(this)!!.loadPlayerType()

    var startTime: Date? = null
    var targetDate: Date? = null
    // The picked value in minutes: a clock time for Sleep, a duration otherwise.
    var timeVal: Int = 0

    private var hour = -1
    private var minute = 0

    override fun onCreate() {
        super.onCreate()
        current = this
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token), false)
        // The tokens of the last sign-in come back.
        AppPreferences.with(this)!!.loadSpotifyAccessToken()?.let { SpotifyManager.shared.accessToken = it }
        AppPreferences.with(this)!!.getAppleMusicUserToken()?.let { AppleMusicManager.default.userToken = it }
    }

    fun setTime(h: Int, m: Int) {
        hour = h
        minute = m
    }

    // The clock time given to setTime, e.g. "07:30"; empty once reset with an hour of -1.
    val timeString: String
        get() = if (hour < 0) "" else String.format("%02d:%02d", hour, minute)

    val categoryName: String
        get() = chosenActivity?.name?.uppercase() ?: ""

    // The session's planned length, from its start to its end, rounded to the minute.
    fun getDurationInMinute(): Int {
        val start = startTime ?: return 0
        val end = targetDate ?: return 0
        return ((end.time - start.time + 30000) / 60000).toInt()
    }

    // e.g. 125 gives "2 hours 5 minutes", 60 gives "1 hour" and 1 gives "1 minute".
    fun getDurationString(minutes: Int): String {
        val hours = minutes / 60
        val rest = minutes % 60
        val parts = ArrayList<String>()
        if (hours > 0) parts.add(if (hours == 1) "1 hour" else "$hours hours")
        if (rest > 0 || hours == 0) parts.add(if (rest == 1) "1 minute" else "$rest minutes")
        return parts.joinToString(" ")
    }

    // The expansion-file videos of the chosen activity, which the store delivers to the app's
    // folder, /Android/data/<package>; the index (the playing track) walks through them.
    fun getCategoryVideo(index: Int): String {
        val name = (chosenActivity ?: ActivityType.Sleep).name.uppercase()
        return File(getExternalFilesDir(null), "MR_${name}_v0${index % 2 + 1}.mp4").path
    }

    private fun alarmIntent(): PendingIntent {
        val intent = Intent(this, ScheduleReceiver::class.java)
        intent.putExtra("activityType", (chosenActivity ?: ActivityType.Sleep).ordinal)
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // Schedules the end of the session: ScheduleReceiver fires at the date.
    fun scheduleNotification(date: Date) {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.time, alarmIntent())
    }

    fun cancelNotification() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(alarmIntent())
    }

    // Asked while the system blocks the app's notifications and the user hasn't declined them.
    fun shouldAskNotification(): Boolean {
        return !NotificationManagerCompat.from(this).areNotificationsEnabled() &&
                !AppPreferences.with(this)!!.loadNotificationPreference()
    }

    // Ends the session: nothing of it is kept.
    fun invalidateAll() {
        chosenActivity = null
        startTime = null
        targetDate = null
        timeVal = 0
        setTime(-1, 0)
    }
}
