package com.spotify.android.appremote.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.spotify.protocol.types.PlayerState
import com.spotify.protocol.types.Track

import okhttp3.OkHttpClient
import okhttp3.Request

import java.util.concurrent.CopyOnWriteArrayList

/*
 * Stand-in for Spotify App Remote, the SDK through which the app drives the Spotify app (a host
 * program; the SDK is not served): the members the app calls. The Spotify app's one player keeps
 * the state that the calls set (the playlist playing, its track, paused, the position advancing
 * with the host's clock), plays the tracks one after another and reports each change to the
 * subscriptions, on the main thread. It reads a playlist's tracks from the Web API (the setting
 * spotify.api) as the account signed in to it (the setting spotify.account).
 */
class SpotifyAppRemote private constructor() {
    val playerApi = PlayerApi()

    companion object {
        // Context and params are ignored and the connection always succeeds, unlike App Remote,
        // which calls onFailure when the Spotify app can't be reached.
        fun connect(context: Context, params: ConnectionParams, listener: Connector.ConnectionListener) {
            Player.handler.post { listener.onConnected(SpotifyAppRemote()) }
        }

        fun disconnect(appRemote: SpotifyAppRemote) {
            Player.subscriptions.removeAll(appRemote.playerApi.subscriptions)
        }
    }
}

class ConnectionParams private constructor(val clientId: String, val redirectUri: String?) {
    class Builder(private val clientId: String) {
        private var redirectUri: String? = null

        fun setRedirectUri(redirectUri: String): Builder = apply { this.redirectUri = redirectUri }

        fun build() = ConnectionParams(clientId, redirectUri)
    }
}

interface Connector {
    interface ConnectionListener {
        fun onConnected(appRemote: SpotifyAppRemote)

        fun onFailure(error: Throwable)
    }
}

class PlayerApi internal constructor() {
    internal val subscriptions = ArrayList<Subscription<PlayerState>>()

    /**
     * These return nothing, unlike App Remote's PlayerApi, whose calls each return a CallResult.
     */
    fun play(uri: String) {
        Thread { Player.play(uri) }.start()
    }

    fun pause() {
        Player.handler.post { Player.pause(true) }
    }

    fun resume() {
        Player.handler.post { Player.pause(false) }
    }

    fun skipNext() {
        Player.handler.post(Player.next)
    }

    fun subscribeToPlayerState(): Subscription<PlayerState> =
        Subscription<PlayerState>().also { subscriptions.add(it); Player.subscriptions.add(it) }
}

class Subscription<T> internal constructor() {
    fun interface EventCallback<T> {
        fun onEvent(data: T)
    }

    private var callback: EventCallback<T>? = null

    fun setEventCallback(callback: EventCallback<T>): Subscription<T> = apply { this.callback = callback }

    internal fun deliver(data: T) = callback?.onEvent(data)
}

private object Player {
    val handler = Handler(Looper.getMainLooper())
    val subscriptions = CopyOnWriteArrayList<Subscription<PlayerState>>()
    private var index = 0
    private var tracks = listOf<Track>()
    private var paused = true
    private var position = 0L
    private var since = 0L

    // At the end of a track the next one plays; after the last one the player pauses.
    val next = Runnable { if (index + 1 < tracks.size) set(index + 1, 0, false) else set(index, 0, true) }

    fun pause(paused: Boolean) = set(index, if (this.paused) position else position + SystemClock.uptimeMillis() - since, paused)

    private fun set(index: Int, position: Long, paused: Boolean) {
        this.index = index
        this.position = position
        this.paused = paused
        since = SystemClock.uptimeMillis()
        handler.removeCallbacks(next)
        val track = tracks.getOrNull(index)
        if (track != null && !paused) handler.postDelayed(next, track.duration - position)
        val state = PlayerState(track, paused, position)
        subscriptions.forEach { it.deliver(state) }
    }

    // Loads the playlist's tracks, page by page, then plays the first one.
    fun play(uri: String) {
        val loaded = ArrayList<Track>()
        do {
            val request = Request.Builder()
                .url(System.getProperty("spotify.api", "https://api.spotify.com/v1/") + "playlists/" + uri.substringAfterLast(':') +
                        "/tracks?offset=" + loaded.size + "&limit=100")
                .header("Authorization", "Bearer " + System.getProperty("spotify.account")).build()
            val page = OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
            page.getAsJsonArray("items").mapTo(loaded) { Gson().fromJson((it as JsonObject)["track"], Track::class.java) }
        } while (loaded.size < page["total"].asInt)
        handler.post {
            tracks = loaded
            set(0, 0, false)
        }
    }
}
