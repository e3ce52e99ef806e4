package com.dalretra.sleep.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/*
 * Stand-in for the Spotify Web API, a service that can't be had here: one MockWebServer whose
 * dispatcher answers each call the app makes (me, me/playlists, a playlist's tracks paged by offset
 * and limit, a user's new playlist, adding items, unfollowing, following artists) from the accounts
 * and playlists it keeps in memory. A call without the bearer token of one of its accounts gets 401.
 * It holds the app's session playlist: 204 tracks, one per track number of the session album, of
 * 15 to 45 s, not in track-number order.
 * start() runs a fresh server and points the settings at it: the app's Web API base (spotify.api),
 * and the account signed in to the host's Spotify app (spotify.account), the premium one.
 */
class SpotifyWebApiServer private constructor() : Dispatcher() {
    class Account(val id: String, val product: String) {
        val followed = CopyOnWriteArrayList<String>()
        val following = CopyOnWriteArrayList<String>()
    }

    class Playlist(val id: String, val name: String) {
        val tracks = CopyOnWriteArrayList<JsonObject>()
    }

    companion object {
        const val PREMIUM = "premium-account-token"
        const val FREE = "free-account-token"
        const val SESSION_PLAYLIST = "4F8isnPjNisczGw2AFYowg"

        fun start(): SpotifyWebApiServer {
            val api = SpotifyWebApiServer()
            api.server.dispatcher = api
            api.server.start()
            System.setProperty("spotify.api", api.server.url("/v1/").toString())
            System.setProperty("spotify.account", PREMIUM)
            return api
        }
    }

    val server = MockWebServer()
    val accounts = mapOf(PREMIUM to Account("sleeper", "premium"), FREE to Account("listener", "free"))
    val playlists = ConcurrentHashMap<String, Playlist>()
    // Every request answered, in order, as "METHOD path?query".
    val requests = CopyOnWriteArrayList<String>()
    private val catalog = HashMap<String, JsonObject>()

    init {
        val session = Playlist(SESSION_PLAYLIST, "SLEEP")
        for (number in (1..204).sortedBy { it * 37 % 204 }) {
            val track = JsonObject()
            track.addProperty("name", "Part $number")
            track.addProperty("uri", "spotify:track:part$number")
            track.addProperty("duration_ms", 15_000 + number * 7_919 % 30_000)
            track.addProperty("track_number", number)
            catalog["spotify:track:part$number"] = track
            session.tracks.add(track)
        }
        playlists[SESSION_PLAYLIST] = session
    }

    // A new playlist of the account's, which it follows.
    fun createPlaylist(account: Account, name: String): Playlist {
        val playlist = Playlist("list${playlists.size}", name)
        playlists[playlist.id] = playlist
        account.followed.add(playlist.id)
        return playlist
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        requests.add("${request.method} ${url.encodedPath}${url.encodedQuery?.let { "?$it" } ?: ""}")
        val account = accounts[request.getHeader("Authorization")?.removePrefix("Bearer ")]
                ?: return MockResponse().setResponseCode(401)
        val path = url.pathSegments.drop(1)
        val playlist = if (path.size == 3 && path[0] == "playlists") playlists[path[1]] else null
        return when {
            request.method == "GET" && path == listOf("me") -> json(JsonObject().apply {
                addProperty("id", account.id)
                addProperty("product", account.product)
            })
            // All followed playlists come back in one page holding only items, unlike the Web API,
            // which pages them, 20 by default.
            request.method == "GET" && path == listOf("me", "playlists") ->
                json(JsonObject().apply { add("items", JsonArray().apply { account.followed.forEach { add(describe(playlists[it]!!)) } }) })
            // The type parameter is neither read nor checked, unlike the Web API, which requires
            // it.
            request.method == "PUT" && path == listOf("me", "following") -> {
                account.following.addAll(url.queryParameter("ids")!!.split(","))
                MockResponse().setResponseCode(204)
            }
            request.method == "POST" && path.size == 3 && path[0] == "users" && path[2] == "playlists" && path[1] == account.id -> {
                val name = JsonParser.parseString(request.body.readUtf8()).asJsonObject["name"].asString
                json(describe(createPlaylist(account, name))).setResponseCode(201)
            }
            playlist == null -> MockResponse().setResponseCode(404)
            // A page here holds only items and total, unlike the Web API's paging object, which
            // also gives offset, limit and next.
            request.method == "GET" && path[2] == "tracks" -> {
                val offset = url.queryParameter("offset")?.toInt() ?: 0
                val end = minOf(playlist.tracks.size, offset + minOf(url.queryParameter("limit")?.toInt() ?: 100, 100))
                val items = JsonArray()
                playlist.tracks.subList(minOf(offset, end), end).forEach { items.add(JsonObject().apply { add("track", it) }) }
                json(JsonObject().apply {
                    add("items", items)
                    addProperty("total", playlist.tracks.size)
                })
            }
            request.method == "POST" && path[2] == "tracks" -> {
                val tracks = url.queryParameter("uris")!!.split(",").map { catalog[it] ?: return MockResponse().setResponseCode(400) }
                playlist.tracks.addAll(tracks)
                json(JsonObject().apply { addProperty("snapshot_id", "${playlist.id}-${playlist.tracks.size}") }).setResponseCode(201)
            }
            request.method == "DELETE" && path[2] == "followers" -> {
                account.followed.remove(playlist.id)
                MockResponse()
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun describe(playlist: Playlist) = JsonObject().apply {
        addProperty("id", playlist.id)
        addProperty("name", playlist.name)
        addProperty("uri", "spotify:playlist:${playlist.id}")
    }

    private fun json(body: JsonObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
}
