/*
 * Shows the post-session feedback screen and words its title and three choices from the session's
 * chosen activity in the app singleton. Each choice sends a Mixpanel event, and each choice and
 * the back key set responseType and needsRate before running goBack. goBack writes a journal entry
 * when a session start time and activity exist, then invalidates the singleton's session data,
 * stops playback and opens SessionTypePickerActivity with needsRate as an extra. Whenever the
 * window gains focus, playback is stopped if its service was killed or not in the foreground, and
 * the app's notifications are cancelled.
 */
package com.dalretra.sleep.activities.journal

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.dalretra.sleep.ActivityType
import com.dalretra.sleep.R
import com.dalretra.sleep.SLEEPApp
import com.dalretra.sleep.activities.main.SessionTypePickerActivity
import com.dalretra.sleep.databinding.ActivityFeedbackBinding
import com.dalretra.sleep.managers.AppDataManager
import com.dalretra.sleep.models.FeedbackType
import com.dalretra.sleep.models.JournalEntry
import com.dalretra.sleep.services.PlaybackControlService
import org.json.JSONObject
import java.util.Date

class FeedbackActivity : AppCompatActivity() {

    lateinit var mBinding: ActivityFeedbackBinding
    /**
     * Set by the three click handlers before goBack runs; a back press leaves it at None, so any
     * entry saved then has no feedback.
     */
    var responseType = FeedbackType.None
    /**
     * Passed on as the needsRate extra; only the positive choice sets it true.
     */
    var needsRate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_feedback)

        // Font
        val font = Typeface.createFromAsset(assets, "Okay Type - Harriet Display.otf")
        mBinding.feedbackButton1.typeface = font
        mBinding.feedbackButton2.typeface = font
        // All three handlers send the same event with duration and activity and differ only in the
        // Feedback value; each must set both fields before calling goBack, which reads them.
        mBinding.feedbackButton1.setOnClickListener {
            val props = JSONObject()
            props.put("Duration (m)", SLEEPApp.Singleton.current.getDurationInMinute())
            props.put("Activity", SLEEPApp.Singleton.current.chosenActivity.toString())
            props.put("Feedback", "Positive")
            SLEEPApp.Singleton.current.mixpanel.track("Activity completed", props)
            responseType = FeedbackType.Positive
            needsRate = true
            goBack()
        }
        mBinding.feedbackButton2.setOnClickListener {
            val props = JSONObject()
            props.put("Duration (m)", SLEEPApp.Singleton.current.getDurationInMinute())
            props.put("Activity", SLEEPApp.Singleton.current.chosenActivity.toString())
            props.put("Feedback", "negative")
            SLEEPApp.Singleton.current.mixpanel.track("Activity completed", props)
            responseType = FeedbackType.Negative
            needsRate = false
            goBack()
        }
        mBinding.didNotTextView.setOnClickListener {
            val props = JSONObject()
            props.put("Duration (m)", SLEEPApp.Singleton.current.getDurationInMinute())
            props.put("Activity", SLEEPApp.Singleton.current.chosenActivity.toString())
            props.put("Feedback", "none")
            SLEEPApp.Singleton.current.mixpanel.track("Activity completed", props)
            responseType = FeedbackType.None
            needsRate = false
            goBack()
        }


        mBinding.howWasYourSessionTitle.setTypeface(
            Typeface.createFromAsset(
                assets,
                "SofiaProLight.otf"
            )
        )
        val durationString =
            SLEEPApp.Singleton.current.getDurationString(SLEEPApp.Singleton.current.timeVal)
        val chosenActivity = SLEEPApp.Singleton.current.chosenActivity
        // With no activity, or one outside these three cases, the layout's own texts stay in
        // place.
        if (chosenActivity != null) {

            when (chosenActivity) {
                ActivityType.Sleep -> {
                    mBinding.howWasYourSessionTitle.setText("How was your sleep?")
                    mBinding.feedbackButton1.setText("Restful")
                    mBinding.feedbackButton2.setText("Restless")
                    mBinding.didNotTextView.setText("I didn't use the app to sleep")
                }
                ActivityType.Meditation -> {
                    mBinding.howWasYourSessionTitle.setText("How was your meditation session?")
                    mBinding.feedbackButton1.setText("Serene")
                    mBinding.feedbackButton2.setText("Uneasy")
                    mBinding.didNotTextView.setText("I didn't meditate for ${durationString}")
                }
                ActivityType.Focus -> {
                    mBinding.howWasYourSessionTitle.setText("How was your focus session?")
                    mBinding.feedbackButton1.setText("Productive")
                    mBinding.feedbackButton2.setText("Lacking")
                    mBinding.didNotTextView.setText("I didn't focus for ${durationString}")
                }
                else -> {
                }
            }


        }

        // Runs after the texts are chosen, so for Sleep the buttons read RESTFUL and RESTLESS; the
        // fallback texts are uppercased too.
        mBinding.feedbackButton1.setText(mBinding.feedbackButton1.text.toString().uppercase())
        mBinding.feedbackButton2.setText(mBinding.feedbackButton2.text.toString().uppercase())

        mBinding.feedbackButton1.setLetterSpacing(.1f)
        mBinding.feedbackButton2.setLetterSpacing(.1f)

        // Dims the negative choice to half opacity, while the positive one keeps full opacity.
        mBinding.feedbackButton2.alpha = 0.5f
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Log.d("SleepDebug", "FeedbackActivity.onWindowFocusChanged - $hasFocus")
        if (hasFocus) {
            // Stops the service only when its static flags show it was killed or not in the
            // foreground; goBack stops it in every case.
            if (PlaybackControlService.wasKilled || !PlaybackControlService.wasForeground) {
                PlaybackControlService.stopService(this)
            }

            val nm: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Runs on every focus gain and cancels every notification the app has shown.
            nm.cancelAll();

        }
    }

    private fun goBack() {
        recordResponseAndDismiss()

        // Comes after the journal write and the invalidateAll call, and before the picker starts.
        PlaybackControlService.stopService(this)
        val intent =
            Intent(this, SessionTypePickerActivity::class.java)
        intent.putExtra("needsRate", needsRate)
        startActivity(
            intent
        )
        finish()
    }

    /**
     * super runs first and finishes this activity; goBack then still records the entry with the
     * current responseType and opens the picker.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        goBack()
    }


    private fun recordResponseAndDismiss() {
        // Nothing is recorded when no session was started.
        if (SLEEPApp.Singleton.current.startTime != null && SLEEPApp.Singleton.current.chosenActivity != null) {
            // The did-not choice and a back press leave None, which gives an entry with
            // withFeedback false.
            val withFeedback = responseType != FeedbackType.None
            val durationInMinute = SLEEPApp.Singleton.current.getDurationInMinute()
            // Both values were checked non-null in the condition above.
            val activity: ActivityType = SLEEPApp.Singleton.current.chosenActivity!!
            val startTime: Date = SLEEPApp.Singleton.current.startTime!!
            val entry = JournalEntry(
                activity,
                startTime,
                responseType, withFeedback,
                durationInMinute
            )
            // Called before the entry is handed to createSingleJournalEntry.
            entry.assignThumbnailImage()
            AppDataManager.Singleton.shared.createSingleJournalEntry(this, entry)
        }
        // Runs even when no entry was written.
        SLEEPApp.Singleton.current.invalidateAll()
    }
}
