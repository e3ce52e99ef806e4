/*
 * Shows one journal entry that arrives as JSON in the launching intent. It fills in the activity
 * type, the completion date, a status sentence picked from the feedback and the diary text, then
 * reports the opening to Mixpanel. The diary field can be edited, and on back press the edited
 * text is copied into the same entry object and handed to AppDataManager. onCreate sets the entry
 * field, which saveJournalEntry reuses, so the save only works after onCreate has run.
 */
package com.dalretra.sleep.activities.journal

import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.google.gson.Gson
import com.dalretra.sleep.ActivityType
import com.dalretra.sleep.R
import com.dalretra.sleep.SLEEPApp
import com.dalretra.sleep.databinding.ActivityJournalEntryBinding
import com.dalretra.sleep.managers.AppDataManager
import com.dalretra.sleep.models.FeedbackType
import com.dalretra.sleep.models.JournalEntry
import org.json.JSONObject

class JournalEntryActivity : AppCompatActivity() {
    //region Fields

    lateinit var mBinding: ActivityJournalEntryBinding
    /**
     * Deserialized from the "entryJson" extra in onCreate; reading it before that throws because
     * it is lateinit.
     */
    lateinit var entry: JournalEntry

    //endregion

    //region Overrides

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_journal_entry)

        // Set fonts
        val fontHeadline = Typeface.createFromAsset(assets, "Okay Type - Harriet Display.otf")
        val fontSubHeadline = Typeface.createFromAsset(assets, "SofiaProLight.otf")

        mBinding.tvSessionType.typeface = fontHeadline
        mBinding.tvSessionDate.typeface = fontSubHeadline
        mBinding.tvSessionStatus.typeface = fontSubHeadline
        mBinding.etSessionDiary.typeface = fontSubHeadline

        mBinding.tvSessionDate.typeface = fontSubHeadline

        val gson = Gson()
        val entryJson = intent.getStringExtra("entryJson")
        entry = gson.fromJson(entryJson, JournalEntry::class.java)

        val type = entry.activity
        val dateStr = entry.stringOfCompletionDate
        val feedback = entry.feedback
        val diary = entry.diaryEntry

        // Give analytics info
        val analyticsObject = JSONObject()

        mBinding.tvSessionDate.text = dateStr

        // Type
        var statusStr = ""
        // If the type matches none of the three branches, statusStr stays empty, the type label
        // keeps its layout text and no "Activity" key is added to the analytics object.
        if (type == ActivityType.Sleep) {
            mBinding.tvSessionType.text = "SLEEP"

            analyticsObject.put("Activity", "Sleep")

            // Status
            statusStr = if (feedback == FeedbackType.Positive) {
                "You had a restful sleep."
            } else if (feedback == FeedbackType.Negative) {
                "You felt you could have slept better."
            } else {
                "You ended the sleep session prior to the wake up time."
            }
        } else if (type == ActivityType.Meditation) {
            mBinding.tvSessionType.text = "MEDITATION"

            analyticsObject.put("Activity", "Meditate")

            // Status
            statusStr = if (feedback == FeedbackType.Positive) {
                "You had a serene meditation."
            } else if (feedback == FeedbackType.Negative) {
                "You felt your meditation could have gone better."
            } else {
                "You ended your meditation session early."
            }
        } else if (type == ActivityType.Focus) {
            mBinding.tvSessionType.text = "FOCUS"

            analyticsObject.put("Activity", "Focus")

            // Status
            statusStr = if (feedback == FeedbackType.Positive) {
                "You had a productive session."
            } else if (feedback == FeedbackType.Negative) {
                "You felt your focus session could have gone better."
            } else {
                "You ended your focus session early"
            }
        }
        mBinding.tvSessionStatus.text = statusStr

        // The diary goes into both the editable field and the read-only text view, but only the
        // editable field's text is read back when saving.
        mBinding.etSessionDiary.setText(diary, TextView.BufferType.EDITABLE)

        mBinding.tvSessionDiary.text = diary

        // Analytics
        SLEEPApp.current.mixpanel.track("Journal card opened", analyticsObject)
    }

    /**
     * The save runs after super.onBackPressed(), while the views can still be read. Leaving the
     * screen any other way does not save the edit.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        // Save entry
        saveJournalEntry()
    }

    //endregion

    //region Helpers

    private fun saveJournalEntry() {
        // Replaces the diary text on the entry in memory, then passes the whole entry on.
        entry.diaryEntry = mBinding.etSessionDiary.text.toString()
        AppDataManager.shared.updateSingleJournalEntryDiary(this, entry)
    }

    //endregion
}
