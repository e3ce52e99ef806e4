package com.dalretra.sleep

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View

import com.dalretra.sleep.activities.main.SessionTypePickerActivity
import com.dalretra.sleep.host.ExpansionFileDelivery
import com.dalretra.sleep.utils.AppPreferences

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

import java.time.Duration

/** The steps the tests share: the app as the host starts it, and a session started on the picker. */
object Sessions {
    val app: SLEEPApp
        get() = RuntimeEnvironment.getApplication() as SLEEPApp

    // The host's part: the store has delivered the expansion file and the user allows storage. The
    // journal starts empty.
    fun prepare() {
        ExpansionFileDelivery.deliver(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppPreferences.with(app)!!.saveJournalEntries(arrayOf())
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    // Opens the launcher's screen and lets its intro video play until the buttons are in.
    fun launchPicker(): SessionTypePickerActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val picker = Robolectric.buildActivity(SessionTypePickerActivity::class.java, launch).setup().get()
        shadowOf(picker.mBinding.videoview).onPreparedListener.onPrepared(MediaPlayer())
        idle()
        return picker
    }

    // Taps the category, sets the pickers, taps Next and lets the intro video end; gives the screen
    // that opens then.
    fun startSession(category: (SessionTypePickerActivity) -> View, hour: Int, minute: Int): Intent {
        val picker = launchPicker()
        category(picker).performClick()
        idle()
        picker.mBinding.pickerHour.value = hour
        picker.mBinding.pickerMinute.value = minute
        picker.mBinding.layoutNext.performClick()
        shadowOf(picker.mBinding.videoview).onCompletionListener.onCompletion(MediaPlayer())
        return shadowOf(picker).nextStartedActivity
    }

    fun scheduledAlarm(): ShadowAlarmManager.ScheduledAlarm =
        shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
}
