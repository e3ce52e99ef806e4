package com.suddenh4x.ratingdialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.suddenh4x.ratingdialog.buttons.RateDialogClickListener

import java.util.concurrent.TimeUnit

/**
 * Stand-in for the rating-dialog library, which no registry serves: the members the app calls.
 * Each showIfMeetsConditions() counts a launch; the dialog (rate, later and, when asked for,
 * never) shows once enough launches and days have passed since the first launch, or since the
 * last "later". "Rate" opens the app's store page; "rate" and "never" end the asking.
 */
object AppRating {

    private const val PREFS = "rating_dialog"
    private const val LAUNCHES = "launches"
    private const val SINCE = "since"
    private const val LATER = "later"
    private const val DONE = "done"

    class Builder(private val activity: AppCompatActivity) {
        private var showNever = false
        private var laterListener: RateDialogClickListener? = null
        private var minLaunches = 0
        private var minDays = 0
        private var minLaunchesAgain = 0
        private var minDaysAgain = 0

        fun showRateNeverButton() = apply { showNever = true }

        fun setRateLaterButtonClickListener(listener: RateDialogClickListener) = apply { laterListener = listener }

        fun setMinimumLaunchTimes(times: Int) = apply { minLaunches = times }

        fun setMinimumDays(days: Int) = apply { minDays = days }

        fun setMinimumLaunchTimesToShowAgain(times: Int) = apply { minLaunchesAgain = times }

        fun setMinimumDaysToShowAgain(days: Int) = apply { minDaysAgain = days }

        fun showIfMeetsConditions() {
            val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val launches = prefs.getInt(LAUNCHES, 0) + 1
            val since = prefs.getLong(SINCE, now)
            prefs.edit().putInt(LAUNCHES, launches).putLong(SINCE, since).apply()
            val again = prefs.getBoolean(LATER, false)
            val days = TimeUnit.MILLISECONDS.toDays(now - since)
            if (prefs.getBoolean(DONE, false) ||
                launches < (if (again) minLaunchesAgain else minLaunches) ||
                days < (if (again) minDaysAgain else minDays)) {
                return
            }
            // This stub always shows a plain message with buttons. The library's default dialog
            // asks for a star rating first.
            val dialog = AlertDialog.Builder(activity)
                .setMessage("Enjoying the app? Please rate it.")
                .setPositiveButton("Rate") { _, _ ->
                    prefs.edit().putBoolean(DONE, true).apply()
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                .setNeutralButton("Later") { _, _ ->
                    // The counts start again from this "later".
                    prefs.edit().putBoolean(LATER, true).putInt(LAUNCHES, 0).putLong(SINCE, now).apply()
                    laterListener?.onClick()
                }
            if (showNever) {
                dialog.setNegativeButton("Never") { _, _ -> prefs.edit().putBoolean(DONE, true).apply() }
            }
            dialog.show()
        }
    }
}
