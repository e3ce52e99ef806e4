/*
 * Holds one journal record of an activity, with its time, feedback, completion flag and duration,
 * and turns these into display strings. The thumbnail name is left null until assignThumbnailImage
 * runs, which reads the user's current milestone from the shared data manager. The two description
 * methods build short texts from the feedback words in the app's constants and from
 * locale-formatted durations and dates.
 */
package com.dalretra.sleep.models

import com.dalretra.sleep.ActivityType
import com.dalretra.sleep.managers.AppConstants
import com.dalretra.sleep.managers.AppDataManager
import com.dalretra.sleep.managers.Milestone

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.abs

class JournalEntry(chosenActivity: ActivityType, dateOfEntry: Date, feedback: FeedbackType, completed: Boolean, durationInMinutes: Int) {
    var activity: ActivityType = chosenActivity
    /**
     * Stored as epoch milliseconds and rebuilt into a Date each time the string form is read.
     */
    var timeofDateEntry: Long = dateOfEntry.time
    var feedback: FeedbackType = feedback
    var completed: Boolean = completed
    var durationInMinutes: Int = durationInMinutes
    var assignedThumbnailName: String? = null
    var diaryEntry: String? = null
    var id: String? = null

    val stringOfCompletionDate: String
        get() {
            // Uses the default locale, with a medium date and a short time.
            return SimpleDateFormat.getDateTimeInstance(
                SimpleDateFormat.MEDIUM,
                SimpleDateFormat.SHORT
            ).format(Date(this.timeofDateEntry))
        }

    private fun getDurationAsString(): String {
        // A negative duration is formatted like a positive one, so -90 gives "1h 30m".
        val minutesTotal = abs(this.durationInMinutes)
        val hoursOnly = minutesTotal / 60
        val hoursString = if (hoursOnly > 0) { hoursOnly.toString() + "h" } else { "" }
        val minutesRemainder = minutesTotal % 60
        var minutesString = minutesRemainder.toString() + "m"
        // 135 gives "2h 15m", 60 gives "1h 0m", and 45 gives just "45m".
        minutesString = if (hoursString.isNotEmpty()) { "$hoursString $minutesString"
        } else { minutesString }
        return minutesString
    }

    fun assignThumbnailImage() {
        // The milestone is read at call time, so a later milestone change does not rename earlier
        // entries.
        val milestone = AppDataManager.shared.determineUserMilestoneStatus()

        var stringPrepend = when (milestone) {
            Milestone.Moon -> "moon_"
            Milestone.Mars -> "mars_"
            Milestone.Neptune -> "neptune_"
        }

        // Picks one of twelve suffixes, so a Mars user may get "mars_7".
        val randomNumber = listOf(0,1,2,3,4,5,6,7,8,9,10,11).random()
        stringPrepend += randomNumber
        this.assignedThumbnailName = stringPrepend

    }

    fun supplyActivityAndFeedbackDescription(): String {

        // Negative and None feedback both pick the bad words, but None is overridden below; any
        // other activity type gets an empty phrase.
        val userFeedbackWords = when (this.activity) {
            ActivityType.Sleep -> { when (feedback) {
                FeedbackType.Positive -> {  AppConstants.FeedbackWords.SLEEP_GOOD }
                else -> { AppConstants.FeedbackWords.SLEEP_BAD }
            } }
            ActivityType.Focus -> { when (feedback) {
                FeedbackType.Positive -> { AppConstants.FeedbackWords.FOCUS_GOOD }
                else -> { AppConstants.FeedbackWords.FOCUS_BAD }
            } }
            ActivityType.Meditation -> { when (feedback) {
                FeedbackType.Positive -> { AppConstants.FeedbackWords.MEDITATION_GOOD }
                else -> { AppConstants.FeedbackWords.MEDITATION_BAD }
            } }
            else -> { "" }
        }

        // Non-None feedback on an activity without feedback words yields text that ends in " - ".
        return when (this.feedback) {
            FeedbackType.None -> { "${this.activity} - incomplete" }
            else -> { "${this.activity} - ${userFeedbackWords.lowercase()}" }
        }
    }

    /**
     * Example: "1h 5m on " followed by the formatted date and time.
     */
    fun supplyDurationOnDateDescription(): String { return "${this.getDurationAsString()} on ${this.stringOfCompletionDate}" }
}
