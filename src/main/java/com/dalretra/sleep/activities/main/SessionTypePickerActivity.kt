/*
 * Lets the user choose a session type, set a time on two number pickers and then launches a
 * playback screen. Once storage permission is granted, init loads the intro video, and its
 * prepared callback starts the intro animation while state is still STATE_INIT. Each assignment to
 * selectedCategory sets the chosen activity and sets up the pickers, as a clock time for Sleep or
 * as a duration for the other types. Next plays the video while the controls fade, and when the
 * video completes, startPlaybackActivity saves the choice, computes the target date, schedules a
 * notification and opens SpotifyPlayingActivity or AppleMusicPlayActivity, going through
 * NotificationSettingsActivity first when required. The state field and the pending animation
 * handler and callbacks decide which queued animation steps are run at once instead of waiting.
 */
package com.dalretra.sleep.activities.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.databinding.DataBindingUtil

import com.suddenh4x.ratingdialog.AppRating
import com.suddenh4x.ratingdialog.buttons.RateDialogClickListener
import com.dalretra.sleep.ActivityType
import com.dalretra.sleep.PlaySource
import com.dalretra.sleep.R
import com.dalretra.sleep.SLEEPApp
import com.dalretra.sleep.ScheduleReceiver
import com.dalretra.sleep.activities.base.BaseActivity
import com.dalretra.sleep.activities.journal.JournalsActivity
import com.dalretra.sleep.activities.playback.AppleMusicPlayActivity
import com.dalretra.sleep.activities.playback.SpotifyPlayingActivity
import com.dalretra.sleep.databinding.ActivitySessionTypePickerBinding
import com.dalretra.sleep.managers.SpotifyManager
import com.dalretra.sleep.permission.OKUPermission
import com.dalretra.sleep.permission.PermissionListener
import com.dalretra.sleep.services.PlaybackControlService
import com.dalretra.sleep.utils.AppPreferences
import com.dalretra.sleep.view.MyNumberPicker

import java.util.Calendar
import java.util.Date

import org.json.JSONObject

/**
 * Also acts as the prepared listener of the intro video view, so onPrepared is called on this
 * activity once the video set in init can play.
 */
class SessionTypePickerActivity : BaseActivity(), MediaPlayer.OnPreparedListener {
    lateinit var mBinding: ActivitySessionTypePickerBinding

    /**
     * Screen phase, compared against STATE_INIT, STATE_WAIT and STATE_CATE_GONE; it decides
     * whether onPrepared starts the intro animation and whether onClickCategory fast-forwards
     * pending animation steps.
     */
    var state: Int = 0
    /**
     * The category buttons that goingBackAnimation shows and enables again; the journal button is
     * in it only while the journal archive holds entries.
     */
    var btnCategories: Array<Button> = arrayOf()

    /**
     * Must be 0, 1 or 2 when assigned, since the setter uses it to index a three-item list; -1 is
     * only the starting value, and it is never passed to that list.
     */
    internal var selectedCategory = -1
        set(value) {
            field = value
            // Every assignment, including one that repeats the current value, resets the pickers
            // from saved preferences and sends an analytics event again.
            updateTimePicker()
        }

    /**
     * Runnables that are paired with pendingAnimHandler; fastForwardAnim runs them at once and
     * drops them, so both fields are null after each fast-forward.
     */
    var pendingAnimCallbacks: ArrayList<Runnable>? = null
    var pendingAnimHandler : Handler? = null

    companion object {
        const val USE_INTERPOLATOR = false
    }

    /**
     * Sends the chosen activity type as an event property; updateTimePicker calls it on each
     * category change, so the event follows the current choice.
     */
    private fun trackActivityIntroOpened() {
        val jsonProps = JSONObject()
        jsonProps.put("Activity", app.chosenActivity)
        SLEEPApp.current.mixpanel.track("Activity intro opened", jsonProps)
    }

    /**
     * Sets app.chosenActivity from selectedCategory (0 Sleep, 1 Meditation, 2 Focus), then loads
     * that type's last saved hour and minute and sets up the pickers and labels for either a clock
     * time or a duration.
     */
    private fun updateTimePicker() {
        app.chosenActivity = arrayListOf(ActivityType.Sleep, ActivityType.Meditation, ActivityType.Focus)[selectedCategory]
        // The saved pair comes from saveTimeSelection in startPlaybackActivity, so each type
        // remembers its own last time, kept separately from the other types.
        val (hour, minute) = AppPreferences.with(this)!!.loadTimeSelection(app.chosenActivity!!)
        trackActivityIntroOpened()
        // Meditation and Focus pick a length from 0h01 to 8h59, while Sleep picks a wall-clock
        // time from 00:00 to 23:59.
        if (selectedCategory > 0) {
            mBinding.pickerHour.minValue = 0
            mBinding.pickerHour.maxValue = 8
            mBinding.pickerHour.value = hour
            // The minute minimum depends on the hour just set: 0 hours allows 1 to 59 minutes, so
            // a duration of 0h00 can't be chosen; the hour listener in onCreate applies the same
            // rule while scrolling.
            if (mBinding.pickerHour.value == 0) {
                mBinding.pickerMinute.minValue = 1
            } else {
                mBinding.pickerMinute.minValue = 0
            }
            mBinding.pickerMinute.maxValue = 59
            mBinding.pickerMinute.value = minute

            // Duration mode shows unit labels at 24sp; Sleep mode instead shows a large colon at
            // 50sp, with bottom padding to line it up, and an empty minute label.
            mBinding.tvColon.text = "hr"
            mBinding.tvMin.text = "m"
            mBinding.tvColon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f)
            mBinding.tvMin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f)
            mBinding.tvColon.setPadding(0, 0, 0, 0)

        } else {
            // Sleep
            mBinding.pickerHour.minValue = 0
            mBinding.pickerHour.maxValue = 23
            mBinding.pickerHour.value = hour

            mBinding.pickerMinute.minValue = 0
            mBinding.pickerMinute.maxValue = 59
            mBinding.pickerMinute.value = minute

            mBinding.tvColon.text = ":"
            mBinding.tvMin.text = ""
            mBinding.tvColon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50.0f)
            mBinding.tvMin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50.0f)
            mBinding.tvColon.setPadding(0, 0, 0, 24)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.run {
            state = getInt("STATE")
        }

        // The phase always starts at STATE_INIT here, whatever value was read from the saved
        // bundle just above.
        state = STATE_INIT

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_session_type_picker)

        // A missing archive counts as zero entries, which leaves the journal button out of
        // btnCategories.
        val journalEntryCount = AppPreferences.with(this)!!.getJournalEntriesFromArchive()?.size ?: 0
        btnCategories = if (journalEntryCount <= 0) {
            //Sleep, Meditate, Focus
            arrayOf(mBinding.btnSleep, mBinding.btnMeditate, mBinding.btnFocus)
        } else {
            //Sleep, Meditate, Focus, Journal
            arrayOf(mBinding.btnSleep, mBinding.btnMeditate, mBinding.btnFocus, mBinding.goToJournalButton)
        }

        // Setup happens only after both storage permissions are granted, because init runs in the
        // granted callback; a denial closes the screen.
        OKUPermission.with(this@SessionTypePickerActivity)
            .setPermissionListener(object : PermissionListener {
                override fun onPermissionGranted() {
                    init()
                }

                override fun onPermissionDenied(permissions: java.util.ArrayList<String>) {
                    finish()
                }
            })
            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .check()

        // Clears temporary playlists; an auth error code of 401 is only logged here.
        SpotifyManager.shared.clearTempPlaylists { _, handleAuthError ->
            if (handleAuthError == 401) {
                Log.d("Tobias", " SessionTypePickerActivity.onCreate - Found access token expired, trying to start auth flow again")
            }
        }

        val hrPicker = findViewById<MyNumberPicker>(R.id.pickerHour)
        // Keeps the minute rule from updateTimePicker while the hour wheel turns: for any type
        // other than Sleep, an hour of 0 raises the minute minimum to 1. For example, moving Focus
        // from 1h00 to 0 hours limits the minutes to 1–59, and moving back to 1 hour allows 0
        // again.
        hrPicker.setOnValueChangedListener(object : MyNumberPicker.OnValueChangeListener {
            override fun onValueChange(picker: MyNumberPicker?, oldVal: Int, newVal: Int) {
                if (SLEEPApp.current.chosenActivity != ActivityType.Sleep && findViewById<MyNumberPicker>(R.id.pickerHour).value == 0) {
                    findViewById<MyNumberPicker>(R.id.pickerMinute).minValue = 1
                    findViewById<MyNumberPicker>(R.id.pickerMinute).invalidate()
                } else {
                    findViewById<MyNumberPicker>(R.id.pickerMinute).minValue = 0
                    findViewById<MyNumberPicker>(R.id.pickerMinute).invalidate()
                }
            }
        })

        // The rating prompt is only considered when the launching intent sets needsRate.
        if (intent.getBooleanExtra("needsRate", false)) {
            val pref = this.getSharedPreferences("RATE_PREF", Context.MODE_PRIVATE)
            val ratingBuilder = AppRating.Builder(this)
            val showCount = pref.getInt("rateShowCount", 0)
            // rateShowCount counts presses of the rate-later button; from the fifth such press on,
            // the dialog also offers a never button.
            if (showCount >= 5) {
                ratingBuilder.showRateNeverButton()
            }
            ratingBuilder.setRateLaterButtonClickListener(object : RateDialogClickListener {
                override fun onClick() {
                    val showCount = pref.getInt("rateShowCount",0 )
                    pref.edit().putInt("rateShowCount", showCount + 1).apply()
                }
            })
            // The library shows the dialog only if these launch-count and day thresholds are met,
            // so a needsRate launch may show nothing.
            ratingBuilder
                .setMinimumLaunchTimes(3)
                .setMinimumDays(1)
                .setMinimumLaunchTimesToShowAgain(3)
                .setMinimumDaysToShowAgain(3)
                .showIfMeetsConditions()
        }
    }

    /**
     * Stops any player and alarm held by ScheduleReceiver whenever this screen comes to the front,
     * then rebuilds btnCategories.
     */
    override fun onResume() {
        super.onResume()
        SLEEPApp.current.mixpanel.track("Viewed activity selection screen")
        if (ScheduleReceiver.player != null) {
            Log.d("Tobias", "Stopping player in onResume")
            ScheduleReceiver.player!!.stop()
        }
        if (ScheduleReceiver.alarm != null) {
            ScheduleReceiver.alarm!!.stop()
        }
        // Counted again here because the journal archive may change while another screen is open,
        // such as after onClickJournal.
        val journalEntryCount = AppPreferences.with(this)!!.getJournalEntriesFromArchive()?.size ?: 0
        btnCategories = if (journalEntryCount <= 0) {
            //Sleep, Meditate, Focus
            arrayOf(mBinding.btnSleep, mBinding.btnMeditate, mBinding.btnFocus)
        } else {
            //Sleep, Meditate, Focus, Journal
            arrayOf(mBinding.btnSleep, mBinding.btnMeditate, mBinding.btnFocus, mBinding.goToJournalButton)
        }
    }



    /**
     * Called only from the permission-granted callback. It sets fonts, loads the intro video and
     * sets the pickers to a 07:00 default clock layout; updateTimePicker later changes ranges and
     * values for the chosen category.
     */
    fun init() {
        setFont(mBinding.root)

        val typeFace = Typeface.createFromAsset(assets, "SofiaProLight.otf")

        mBinding.tvTitle.typeface = typeFace
        mBinding.tvMin.typeface = typeFace
        mBinding.tvColon.typeface = typeFace
        mBinding.goToJournalButton.typeface = typeFace

        mBinding.videoview.setVideoPath(getVideoPath("MR_INTRO_v01.mp4"))
        mBinding.videoview.requestFocus()
        // Registers this activity, so onPrepared fires once the video file is ready.
        mBinding.videoview.setOnPreparedListener(this)

        mBinding.pickerHour.maxValue = 23
        mBinding.pickerHour.minValue = 0
        mBinding.pickerHour.value = 7

        mBinding.pickerMinute.maxValue = 59
        mBinding.pickerMinute.minValue = 0
        mBinding.pickerMinute.value = 0
    }

    /**
     * Starts the intro animation only while still on the category phase, so preparing the video in
     * a later phase does not replay the intro.
     */
    override fun onPrepared(mp: MediaPlayer) {
        if (state == STATE_INIT) {
            startInitAnimation(this, true)
        }
    }

    /**
     * Uses the hour picker being visible as the sign that the time screen is open; back then
     * returns to the category choice instead of leaving the activity.
     */
    override fun onBackPressed() {
        if (mBinding.pickerHour.visibility == View.VISIBLE) {
            onClickPrev(null)
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Fades the time screen out over 100 ms and then replays the intro animation. This delayed
     * post is queued after the reset that goingBackAnimation posts with the same delay, so the
     * views are already hidden and state is STATE_INIT when the intro starts.
     */
    fun onClickPrev(v: View?) {
        val goBakAnimationDurationInMs = 100L
        goingBackAnimation(goBakAnimationDurationInMs)
        Handler().postDelayed(Runnable {
            startInitAnimation(this@SessionTypePickerActivity, false)
        }, goBakAnimationDurationInMs)
    }

    /**
     * One shared alpha animation fades all eight views together. Because it does not fill after,
     * the views would return to full opacity at the end, so the runnable posted with the same
     * delay hides them at that moment, shows and enables the category buttons again and resets
     * state.
     */
    private fun goingBackAnimation(goBakAnimationDurationInMs: Long) {
        val alphaAnim = AlphaAnimation(1f, 0f)
        alphaAnim.setDuration(goBakAnimationDurationInMs)
        for (v in arrayOf<View>(
            findViewById<RelativeLayout>(R.id.layout_nav),
            findViewById<TextView>(R.id.tv_colon),
            findViewById<TextView>(R.id.tv_min),
            findViewById<MyNumberPicker>(R.id.pickerHour),
            findViewById<MyNumberPicker>(R.id.pickerMinute),
            findViewById<ImageView>(R.id.rotationView),
            findViewById<RelativeLayout>(R.id.layout_next),
            findViewById<VideoView>(R.id.videoview)
        )) {
            v.startAnimation(alphaAnim)
        }
        Handler().postDelayed(Runnable {
            mBinding.layoutNav.visibility = View.INVISIBLE
            mBinding.tvColon.visibility = View.INVISIBLE
            mBinding.tvMin.visibility = View.INVISIBLE
            mBinding.pickerHour.visibility = View.INVISIBLE
            mBinding.pickerMinute.visibility = View.INVISIBLE
            mBinding.layoutNext.visibility = View.INVISIBLE
            mBinding.rotationView.visibility = View.INVISIBLE
            for (btn in btnCategories) {
                btn.visibility = View.VISIBLE
                btn.isEnabled = true
            }
            state = STATE_INIT
        }, goBakAnimationDurationInMs)

        // Shrinks the video from the 1.12 scale that startFinishAnimation also starts from back to
        // normal size, and holds it there with fillAfter.
        val videoViewScaleBack = ScaleAnimation(1.12f, 1.0f, 1.12f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        videoViewScaleBack.setDuration(goBakAnimationDurationInMs)
        videoViewScaleBack.fillAfter = true

        val videoViewAnimSet = AnimationSet(false)
        videoViewAnimSet.addAnimation(videoViewScaleBack)
        mBinding.videoview.startAnimation(videoViewAnimSet)

        // Sets the dim overlay fully opaque and fades it in from 0, so it ends fully visible over
        // the video.
        val videoDimView = findViewById<View>(R.id.videoDimView)
        videoDimView.alpha = 1.0f
        val alpha = AlphaAnimation(0.0f, 1.0f)
        alpha.setDuration(goBakAnimationDurationInMs)
        alpha.fillAfter = false
        videoDimView.startAnimation(alpha)
    }

    /**
     * Stores the picked time on the app and starts the finish sequence; the playback screen opens
     * later, when the video completes.
     */
    fun onClickNext(v: View?) {
        val sleepApp = app
        sleepApp.cancelNotification()

        sleepApp.setTime(mBinding.pickerHour.value, mBinding.pickerMinute.value)

        startFinishAnimation()
    }

    /**
     * Setting STATE_WAIT lets the next category tap skip fastForwardAnim.
     */
    fun onClickJournal(v: View) {
        val goToJournalActivity = Intent(this, JournalsActivity::class.java)
        startActivity(goToJournalActivity)
        state = STATE_WAIT
    }

    /**
     * Unless the phase is STATE_WAIT, queued animation steps are finished right away, so they
     * don't run on top of the category-gone animation that follows.
     */
    fun onClickCategory(v: View) {
        if (state != STATE_WAIT) {
            fastForwardAnim()
        }
        state = STATE_CATE_GONE
        startCategoryGoneAnimation(this, v)
    }

    /**
     * Shows the time screen: the nav bar fades in over 500 ms; the labels and pickers fade in and
     * grow from 97% over 400 ms; the hour picker rises from 70 px below and the minute picker
     * drops from 70 px above, so they meet in place; the rotating ring spins once over 500 ms
     * while fading in.
     */
    fun showPickerAnimation() {
        mBinding.layoutNav.visibility = View.VISIBLE
        val alphaAnim = AlphaAnimation(0f, 1f)
        alphaAnim.setDuration(500)
        mBinding.layoutNav.startAnimation(alphaAnim)
        mBinding.tvColon.visibility = View.VISIBLE
        mBinding.tvMin.visibility = View.VISIBLE
        // Animation for time labels
        run {
            val scaleAnim = ScaleAnimation(0.97f, 1.0f, 0.97f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnim.setDuration(400)
            val alphaAnim = AlphaAnimation(0f, 1f)
            alphaAnim.setDuration(400)
            val animSet = AnimationSet(true)
            animSet.addAnimation(scaleAnim)
            animSet.addAnimation(alphaAnim)
            mBinding.tvColon.startAnimation(animSet)
            // The same animation set drives both labels, so they change in step.
            mBinding.tvMin.startAnimation(animSet)
        }

        mBinding.pickerHour.visibility = View.VISIBLE
        // Animation for hour picker
        run {
            val scaleAnim = ScaleAnimation(0.97f, 1.0f, 0.97f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnim.setDuration(400)
            val alphaAnim = AlphaAnimation(0f, 1f)
            alphaAnim.setDuration(400)
            val translateAnim = TranslateAnimation(0f, 0f, 70f, 0f)
            translateAnim.setDuration(400)
            val animSet = AnimationSet(true)
            animSet.addAnimation(scaleAnim)
            animSet.addAnimation(alphaAnim)
            animSet.addAnimation(translateAnim)
            mBinding.pickerHour.startAnimation(animSet)
        }

        mBinding.pickerMinute.visibility = View.VISIBLE
        // Animation for minute picker
        run {
            val scaleAnim = ScaleAnimation(0.97f, 1.0f, 0.97f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnim.setDuration(400)
            val alphaAnim = AlphaAnimation(0f, 1f)
            alphaAnim.setDuration(400)
            val translateAnim = TranslateAnimation(0f, 0f, -70f, 0f)
            translateAnim.setDuration(400)
            val animSet = AnimationSet(true)
            animSet.addAnimation(scaleAnim)
            animSet.addAnimation(alphaAnim)
            animSet.addAnimation(translateAnim)
            mBinding.pickerMinute.startAnimation(animSet)
        }

        mBinding.layoutNext.visibility = View.VISIBLE
        mBinding.rotationView.visibility = View.VISIBLE

        run {
            val animAlpha = AlphaAnimation(0f, 1f)
            animAlpha.setDuration(500)
            val animRotate = RotateAnimation(0.0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            animRotate.setDuration(500)
            val animSet = AnimationSet(true)
            animSet.addAnimation(animAlpha)
            animSet.addAnimation(animRotate)
            mBinding.rotationView.startAnimation(animSet)
        }
        run {
            val alphaAnim = AlphaAnimation(0f, 1f)
            alphaAnim.setDuration(500)
            mBinding.ivNext.startAnimation(alphaAnim)
        }
    }

    /**
     * Starts the intro video and fades out the controls over 300 ms. fillAfter keeps them
     * invisible, because their visibility itself is not changed. The completion listener set here
     * is what moves on to playback.
     */
    fun startFinishAnimation() {
        mBinding.videoview.start()

        val videoViewZoomIn = ScaleAnimation(1.12f, 1.7f, 1.12f, 1.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        videoViewZoomIn.setDuration(2000)
        videoViewZoomIn.fillAfter = true
        videoViewZoomIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
            }
        })
        mBinding.videoview.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                startPlaybackActivity()
            }
        })



        run {
            val alphaAnim = AlphaAnimation(1f, 0f)
            alphaAnim.setDuration(300)
            alphaAnim.fillAfter = true
            mBinding.layoutNav.startAnimation(alphaAnim)
        }
        run {
            val alphaAnim = AlphaAnimation(1f, 0f)
            alphaAnim.setDuration(300)
            // The pickers grow to 106% while fading, and the ring below grows to 170%.
            val scaleAnim = ScaleAnimation(1.0f, 1.06f, 1.0f, 1.06f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnim.setDuration(300)
            val animSet = AnimationSet(true)
            animSet.addAnimation(alphaAnim)
            animSet.addAnimation(scaleAnim)
            animSet.fillAfter = true
            mBinding.layoutPickers.startAnimation(animSet)
        }
        run {
            val alphaAnim = AlphaAnimation(1f, 0f)
            alphaAnim.setDuration(300)
            alphaAnim.fillAfter = true
            mBinding.ivNext.startAnimation(alphaAnim)
        }
        run {
            val animAlpha = AlphaAnimation(1f, 0f)
            animAlpha.setDuration(300)
            val scaleAnim = ScaleAnimation(1.0f, 1.7f, 1.0f, 1.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnim.setDuration(300)
            val animSet = AnimationSet(true)
            animSet.addAnimation(animAlpha)
            animSet.addAnimation(scaleAnim)
            animSet.fillAfter = true
            mBinding.rotationView.startAnimation(animSet)
        }
    }

    /**
     * Does nothing if no activity type was chosen. Otherwise it saves the type and time, sets the
     * session fields on the app, schedules the notification and opens the next screen.
     */
    private fun startPlaybackActivity() {
        if (SLEEPApp.current.chosenActivity == null) {
            return
        }

        val pickerHour = findViewById<MyNumberPicker>(R.id.pickerHour)
        val pickerMinute = findViewById<MyNumberPicker>(R.id.pickerMinute)

        AppPreferences.with(this)!!.saveLastActivityType(SLEEPApp.current.chosenActivity!!)
        AppPreferences.with(this)!!.saveTimeSelection(SLEEPApp.current.chosenActivity!!, pickerHour.value, pickerMinute.value)
        val targetDate = Calendar.getInstance()

        // For Sleep the picker is a clock time; a time not later than now means tomorrow. For
        // example, at 23:10 picking 07:30 gives 07:30 the next day, and so does picking 23:05.
        if (SLEEPApp.current.chosenActivity == ActivityType.Sleep) {
            if (pickerHour.value * 60 + pickerMinute.value <= targetDate.get(Calendar.HOUR_OF_DAY) * 60 + targetDate.get(Calendar.MINUTE))
                targetDate.add(Calendar.DAY_OF_MONTH, 1)
            targetDate.set(Calendar.HOUR_OF_DAY, pickerHour.value)
            targetDate.set(Calendar.MINUTE, pickerMinute.value)
            targetDate.set(Calendar.SECOND, 0)
        } else {
            // For Meditation and Focus, the pickers give a length from now; for example, 1h30 at
            // 22:00 gives a target of 23:30 the same day.
            targetDate.add(Calendar.MINUTE, pickerHour.value*60 + pickerMinute.value)
        }

        // The picker total in minutes is stored for both modes; for Sleep this is the clock time,
        // so 07:30 gives 450.
        SLEEPApp.current.timeVal = pickerHour.value * 60 + pickerMinute.value
        SLEEPApp.current.targetDate = targetDate.time
        SLEEPApp.current.startTime = Date()

        app.scheduleNotification(SLEEPApp.current.targetDate!!)

        val context = this
        // When the app wants to ask about notifications, the playback launch waits for
        // NotificationSettingsActivity to return and then happens in onActivityResult, under
        // request code 123.
        if (SLEEPApp.current.shouldAskNotification()){
            val intent = Intent(context, NotificationSettingsActivity::class.java)
            startActivityForResult(intent, 123)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }else {
            if (app.chosenPlayer == PlaySource.Spotify) {
                // Stops the playback control service if it is already running before starting it,
                // so the Spotify screen begins with a newly started service.
                if (PlaybackControlService.isServiceRunning(context)) {
                    Log.d("Tobias", "SpotifyPlayingActivity.onCreate - My Service is running, stopping it now")
                    PlaybackControlService.stopService(context)
                }
                PlaybackControlService.startService(context)
                val intent = Intent(context, SpotifyPlayingActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(context, AppleMusicPlayActivity::class.java)
                startActivity(intent)
            }
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            // Finishing removes this screen from the back stack, so back from playback doesn't
            // return here.
            finish()
        }
    }

    /**
     * Continues the launch that startPlaybackActivity deferred. It runs the same Spotify or Apple
     * Music branch, including restarting the service, and it does so without checking requestCode
     * or resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

            if (app.chosenPlayer == PlaySource.Spotify) {
                val context = this
                if (PlaybackControlService.isServiceRunning(context)) {
                    Log.d("Tobias", "SpotifyPlayingActivity.onCreate - My Service is running, stopping it now")
                    PlaybackControlService.stopService(context)
                }
                PlaybackControlService.startService(context)
                val intent = Intent(context, SpotifyPlayingActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, AppleMusicPlayActivity::class.java)
                startActivity(intent)
            }
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Stored under the key that onCreate reads back.
        savedInstanceState.putInt("STATE", state)
    }

    //Animation controls
    fun fastForwardAnim() {
        // Removes queued messages first, so none of the delayed steps can run a second time later;
        // then each pending callback runs at once in list order. Clearing both fields makes a
        // second call do nothing.
        pendingAnimHandler?.removeCallbacksAndMessages(null)
        pendingAnimHandler = null
        pendingAnimCallbacks?.forEach { it.run() }
        pendingAnimCallbacks = null
    }
}
