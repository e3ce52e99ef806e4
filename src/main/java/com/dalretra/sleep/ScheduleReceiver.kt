/*
 * Handles a scheduled broadcast by always playing an alarm track from the app's assets. If neither
 * playback screen reports itself active, it first posts a notification. The "activityType" extra
 * picks that notification's title and text. Tapping the notification opens FeedbackActivity with
 * the broadcast's extras. On API 26 and later, a channel named after the app, with a bell sound,
 * is created before the notification is posted. Every alarm reuses one MediaPlayer held in the
 * companion object, so each play resets it first.
 */
package com.dalretra.sleep

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.dalretra.sleep.activities.journal.FeedbackActivity
import com.dalretra.sleep.activities.playback.AppleMusicPlayActivity
import com.dalretra.sleep.activities.playback.SpotifyPlayingActivity

class ScheduleReceiver(): BroadcastReceiver() {

    /**
     * Kept in the companion so one alarm player is shared across broadcasts, even though the
     * system may create a new receiver instance for each broadcast.
     */
    companion object {
        var player = MediaPlayer()
        var alarm = MediaPlayer()
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("Alden", "ScheduleReceiver.onReceive - finally here? $intent")
        // While either playback screen is active, no notification is posted; only the alarm plays.
        if (SpotifyPlayingActivity.isActive() || AppleMusicPlayActivity.isActive()) {
            Log.d("Alden", "App is foreground, playing alarm only")
            playAlarmSound(context)
        }

        else {
            Log.d("Alden", "App is not foreground, isActive=${SpotifyPlayingActivity.isActive()}, isKilled=${SpotifyPlayingActivity.isKilled()}")
            // Used as an index into both lists below: 1 gives "Breathe out" with the meditation
            // text, and the default 0 gives the first entries. Any value outside 0..2 throws when
            // the builder reads the lists.
            val activityType = intent.getIntExtra("activityType", 0 /* defaultValue */);
            val feedbackTitles = listOf(
                "Wake up, dear one"
                , "Breathe out"
                , "And, relax"
                )
            val feedbackQuestions = listOf(
                "Still your mind. Still your breathing. It's tie to rise."
                , "Well done. Your meditation session has come to an end."
                , "Well done. I hope you felt productive."
            )
            val feedbackIntent = Intent(context, FeedbackActivity::class.java)
            feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Copies every extra, including activityType, into the feedback screen's intent; a
            // broadcast without extras throws here.
            feedbackIntent.putExtras(intent.extras!!)
            // FLAG_ONE_SHOT lets this PendingIntent fire only once, and request code 0 is the same
            // for every notification.
            val contentIntent = PendingIntent.getActivity(context, 0, feedbackIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

            // The app name doubles as channel ID, so every notification goes to one channel.
            val DEFAULT_NOTIFICATION_CHANNEL_ID = context.getString(R.string.app_name)
            var soundUri = Uri.parse("android.resource://" + context.packageName  + "/raw/bell_sound")
            val bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)
            var builder =
                NotificationCompat.Builder(context, DEFAULT_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(bitmap)
                    .setContentTitle(feedbackTitles[activityType])
                    .setContentText(feedbackQuestions[activityType])
                    .setSound(soundUri)
                    .setVibrate(longArrayOf(0))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A- creating notification channel for API level 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the channel's sound governs, and the builder's setSound only matters
                // on older versions.
                val notificationChannel = NotificationChannel(
                    DEFAULT_NOTIFICATION_CHANNEL_ID,
                    "Sleep",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT)
                notificationManager.createNotificationChannel(notificationChannel)
                builder.setChannelId(DEFAULT_NOTIFICATION_CHANNEL_ID)
            }
            Log.d("Alden", "Okay, it's over and now I'm showing notification with sound and vibrate")
            // The fixed ID 1 means a new notification replaces one still on screen.
            notificationManager.notify(1, builder.build())
            playAlarmSound(context)
        }
    }
    private fun playAlarmSound(context: Context) {
        // The descriptor points into the APK, so the start offset and length are needed to locate
        // the track.
        val afd: AssetFileDescriptor = context.getAssets().openFd("alarm_mr.mp3")
        // The shared static player is reset first, so a second session end can set it up again.
        alarm.reset()
        alarm.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength())
        afd.close()
        alarm.prepare() // might take long!
        alarm.start()
    }
}
