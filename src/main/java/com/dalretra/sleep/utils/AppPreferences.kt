/*
 * Keeps app settings in one private SharedPreferences file, reached through a single shared
 * AppPreferences created on first use. Enum settings are saved as their toString text and read
 * back by comparing strings. Activity times are stored per activity as total minutes and returned
 * as hour and minute pairs. Journal entries and per-day streamed-song counts are kept as Gson JSON
 * strings. Every write uses apply(), so the write to disk happens in the background while later
 * reads see the new value at once.
 */
package com.dalretra.sleep.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.dalretra.sleep.ActivityType
import com.dalretra.sleep.PlaySource
import com.dalretra.sleep.models.JournalEntry
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class AppPreferences private constructor(context: Context) {

    private val preferences: SharedPreferences
    private val PREFERENCES_FILE_NAME = "app_preferences"
    private val KEY_APPLE_MUSIC_USER_TOKEN = "apple-music-user-token"
    private val KEY_MUSIC_PLAYER_TYPE = "music-player-type"
    private val KEY_ACTIVITY_TYPE = "activity-type"
    private val KEY_ACTIVITY_TIME_FOR_SLEEP = "activity-time-for-sleep"
    private val KEY_ACTIVITY_TIME_FOR_FOCUS = "activity-time-for-focus"
    private val KEY_ACTIVITY_TIME_FOR_MEDITATE = "activity-time-for-meditate"
    private val KEY_NOTIFICATION_DISALLOWED = "notification-disallowed"
    private val KEY_JOURNAL_ENTRIES = "journal-entries"
    private val KEY_SPOTIFY_MUSIC_USER_TOKEN = "spotify-music-user-token"
    private val KEY_TRACKER_ID = "tracker_id"
    private val KEY_STREAMED_SONG_COUNT = "streamed_songs"

    init {
        preferences = context.getSharedPreferences( PREFERENCES_FILE_NAME, Context.MODE_PRIVATE )
    }

    companion object {
        @Volatile private var instance: AppPreferences? = null

        /**
         * Returns the shared instance and creates it from the given context only when none exists
         * yet; once it exists, the context argument is ignored.
         */
        fun with(context: Context) : AppPreferences? {
            if (instance == null) {
                synchronized(AppPreferences::class.java) {
                    instance = AppPreferences(context)
                }
            }
            return instance
        }
    }

    public fun savePlayerType( value: PlaySource? ) {
        // A null value is stored as the text "null" rather than removing the key.
        preferences.edit().putString( KEY_MUSIC_PLAYER_TYPE, value.toString() ).apply()
    }

    public fun loadPlayerType() : PlaySource? {
        val value = preferences.getString( KEY_MUSIC_PLAYER_TYPE, null )
        // Only a missing key gives null; any other text that is not Spotify's name, including
        // "null", loads as AppleMusic.
        return value?.let { if (it == PlaySource.Spotify.toString()) PlaySource.Spotify else PlaySource.AppleMusic }
    }

    public fun saveLastActivityType( value: ActivityType? ) {
        preferences.edit().putString( KEY_ACTIVITY_TYPE, value.toString() ).apply()
    }

    public fun loadLastActivityType() : ActivityType {
        // A missing key, or text matching none of the three activities, falls back to Sleep.
        val value = preferences.getString( KEY_ACTIVITY_TYPE, null ) ?: return ActivityType.Sleep
        return if (value == ActivityType.Sleep.toString()) ActivityType.Sleep else if (value == ActivityType.Meditation.toString()) ActivityType.Meditation else if (value == ActivityType.Focus.toString()) ActivityType.Focus else ActivityType.Sleep
    }

    public fun saveTimeSelection(chosenActivity: ActivityType, hour: Int, min: Int) {
        when (chosenActivity) {
            ActivityType.Sleep -> {
                // Each activity keeps its own key holding hour * 60 + min, so 7:30 is stored as
                // 450.
                preferences.edit().putInt(KEY_ACTIVITY_TIME_FOR_SLEEP, (hour * 60) + min).apply()
            }
            ActivityType.Focus -> {
                preferences.edit().putInt(KEY_ACTIVITY_TIME_FOR_FOCUS, (hour * 60) + min).apply()
            }
            ActivityType.Meditation -> {
                preferences.edit().putInt(KEY_ACTIVITY_TIME_FOR_MEDITATE, (hour * 60) + min).apply()
            }
        }
    }

    public fun loadTimeSelection(chosenActivity: ActivityType): Pair<Int, Int> {
        val minutes = when (chosenActivity) {
            ActivityType.Sleep -> {
                // With nothing saved, Sleep defaults to 420 minutes, which is returned as (7, 0),
                // and Focus and Meditation default to 20 minutes, returned as (0, 20).
                preferences.getInt(KEY_ACTIVITY_TIME_FOR_SLEEP, 7 * 60)
            }
            ActivityType.Focus -> {
                preferences.getInt(KEY_ACTIVITY_TIME_FOR_FOCUS, 20)
            }
            ActivityType.Meditation -> {
                preferences.getInt(KEY_ACTIVITY_TIME_FOR_MEDITATE, 20)
            }
        }
        // Splits the stored total back into hours and minutes, so 450 becomes (7, 30).
        return Pair(minutes / 60, minutes % 60)
    }

    public fun saveSpotifyAccessToken(accessToken: String?) {
        // Passing null removes the key, so a later load returns null.
        preferences.edit().putString( KEY_SPOTIFY_MUSIC_USER_TOKEN, accessToken ).apply()
    }

    public fun loadSpotifyAccessToken() : String? {
        return preferences.getString( KEY_SPOTIFY_MUSIC_USER_TOKEN, null )
    }

    public fun loadNotificationPreference(): Boolean {
        // Stays false until setNotificationDisallow stores true.
        return preferences.getBoolean(KEY_NOTIFICATION_DISALLOWED, false)
    }

    public fun setNotificationDisallow() {
        return preferences.edit().putBoolean(KEY_NOTIFICATION_DISALLOWED, true).apply()
    }

    public fun getAppleMusicUserToken(): String? {
        return preferences.getString( KEY_APPLE_MUSIC_USER_TOKEN, null )
    }

    public fun setAppleMusicUserToken(userToken: String?) {
        preferences.edit().putString( KEY_APPLE_MUSIC_USER_TOKEN, userToken ).apply()
    }

    public fun saveJournalEntries(entries: Array<com.dalretra.sleep.models.JournalEntry>) {
        // The whole array is written as one JSON string, replacing any earlier list.
        val json = Gson().toJson(entries)
        preferences.edit().putString(KEY_JOURNAL_ENTRIES, json).apply()
    }

    // Newest entries first
    public fun getJournalEntriesFromArchive(): Array<com.dalretra.sleep.models.JournalEntry>? {
        val entriesJson = preferences.getString(KEY_JOURNAL_ENTRIES, null)
        // A missing key returns null; a stored JSON null parses to null and gives an empty array
        // instead.
        return entriesJson?.let { Gson().fromJson(it, Array<com.dalretra.sleep.models.JournalEntry>::class.java)?.sortedByDescending { it.timeofDateEntry }?.toTypedArray() ?: emptyArray() }
    }

    fun getTrackerId(): String? {
        return preferences.getString(KEY_TRACKER_ID, null)
    }

    fun saveTrackerId(trackerId: String) {
        preferences.edit().putString(KEY_TRACKER_ID, trackerId).apply()
    }

    public fun setTotalStreamedSong(date: Date, newCount: Int) {
        // Counts are kept as a JSON array of count and dateKey pairs; with no saved data, it
        // starts from an empty array.
        val currentData = preferences.getString(KEY_STREAMED_SONG_COUNT, "[]")
        val gson = Gson()
        val retrievedData = gson.fromJson(currentData, Array<StreamedSongCount>::class.java)

        val dataMutableList = mutableListOf<StreamedSongCount>()
        dataMutableList.addAll(retrievedData)

        // The match compares short date strings, so any two times on the same calendar day hit the
        // same entry. The list holds the same objects, so changing the match in place changes what
        // gets serialized below.
        val sameDateObject = retrievedData.find {it.dateKey == SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(date)};
        if (sameDateObject != null) {
            sameDateObject.count = newCount
        } else {
            // With no entry for that day, a new one is added with the given count.
            dataMutableList.add(StreamedSongCount(newCount, date))
        }

        val json = gson.toJson(dataMutableList)
        preferences.edit().putString(KEY_STREAMED_SONG_COUNT, json).apply()
    }

    public fun getTotalStreamedSong(date: Date): Int {
        // Returns 0 when that day has no entry.
        val currentData = preferences.getString(KEY_STREAMED_SONG_COUNT, "[]") ?: "[]"
        val gson = Gson()
        val retrievedData = gson.fromJson(currentData, Array<StreamedSongCount>::class.java)

        val sameDateObject = retrievedData.find {it.dateKey == SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(date)};
        return sameDateObject?.count ?: 0
    }

    class StreamedSongCount(newCount: Int, date: Date) {
        var count: Int = newCount
        /**
         * The key comes from the default locale's short date format, so keys written under one
         * locale may not match dates formatted under another.
         */
        var dateKey: String = SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(date)
    }
}
