package com.dalretra.sleep

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View

import com.dalretra.sleep.activities.main.SessionTypePickerActivity
import com.dalretra.sleep.host.ExpansionFileDelivery
import com.dalretra.sleep.managers.SpotifyManager
import com.dalretra.sleep.stubs.SpotifyWebApiServer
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
    // journal starts empty, and the developer's credentials are set. Each test is a new install: the
    // app's preferences start empty.
    fun prepare() {
        // This is read only for its side effect. It sets up the developer's credentials before the
        // app needs them.
        DeveloperKey.keys
        // Clears the static instance so that the next with(app) builds one for this test's
        // application. Otherwise an earlier test's preferences would carry over.
        AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ExpansionFileDelivery.deliver(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppPreferences.with(app)!!.saveJournalEntries(arrayOf())
    }

    /**
     * Moves the main looper 3 seconds ahead, so tasks posted with delays up to that long also run.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    // Waits, letting the main looper run and the clock move on in small steps (the players run by it),
    // until what the app awaits from the servers has come.
    fun until(done: () -> Boolean) {
        // This is a wall-clock limit, not a looper one. Server replies come on other threads, so
        // real time has to pass.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Gives other threads real time to deliver what they post to the main looper.
            Thread.sleep(10)
        }
    }

    // Runs a new Spotify Web API and points the app at it.
    fun serveSpotify(): SpotifyWebApiServer {
        val api = SpotifyWebApiServer.start()
        // A fresh shared manager, so no token or playlist id from an earlier test remains.
        SpotifyManager.shared = SpotifyManager()
        return api
    }

    // Opens the picker, as the launcher does once a music source is chosen, and lets its intro video
    // play until the buttons are in.
    fun launchPicker(): SessionTypePickerActivity {
        val picker = Robolectric.buildActivity(SessionTypePickerActivity::class.java).setup().get()
        // Robolectric's VideoView never prepares on its own, so its prepared callback is called by
        // hand. The buttons only come in after this.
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
        // The next screen opens only when the intro video ends, so the completion callback is
        // fired by hand.
        shadowOf(picker.mBinding.videoview).onCompletionListener.onCompletion(MediaPlayer())
        return shadowOf(picker).nextStartedActivity
    }

    /**
     * The !! makes the test fail when no alarm was scheduled.
     */
    fun scheduledAlarm(): ShadowAlarmManager.ScheduledAlarm =
        shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
}
