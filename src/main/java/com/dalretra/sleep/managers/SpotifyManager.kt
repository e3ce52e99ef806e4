/*
 * Wraps the Spotify Web API in a Retrofit service that parses responses with Gson, and sends every
 * request with a bearer access token that callers must set first. Each request is queued
 * asynchronously, and results come back through the callbacks passed in. fetchPlaylist pages
 * tracks into the shared tracks list. createTempPlaylist chains three requests (read the profile,
 * create a playlist, add tracks in chunks) and stores the new playlist's id and uri in fields.
 * clearTempPlaylists later reads that id so it keeps the current playlist while unfollowing older
 * ones with the same name. One shared instance lives in the companion object, beside the list of
 * authorization scopes.
 */
package com.dalretra.sleep.managers

import android.util.Log
import com.dalretra.sleep.models.SLEEPTrack
import com.dalretra.sleep.services.SpotifyService
import com.dalretra.sleep.services.requests.SpotifyCreatePlaylistRequest
import com.dalretra.sleep.services.response.SpotifyAddItemsPlayListResponse
import com.dalretra.sleep.services.response.SpotifyPlaylistResponse
import com.dalretra.sleep.services.response.SpotifyPlaylistsListResponse
import com.dalretra.sleep.services.response.SpotifyTracksResponse
import com.dalretra.sleep.services.response.SpotifyUserInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SpotifyManager {
    /**
     * The base URL comes from the system property "spotify.api" when it is set, otherwise the
     * public API root; it ends in a slash, which Retrofit needs to resolve relative endpoint
     * paths.
     */
    private val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("spotify.api", "https://api.spotify.com/v1/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    internal val service: SpotifyService = retrofit.create(SpotifyService::class.java)
    /**
     * clearTempPlaylists and fetchPlaylist return without calling completion while this is unset;
     * the other methods read it directly, and Kotlin throws UninitializedPropertyAccessException
     * if it was never assigned. fetchPlaylist sets it to an empty string on a 401.
     */
    lateinit var accessToken: String
    val kSleepSessionPlaylistName = "SLEEP Session"

    /**
     * Collects fetched tracks across pages; its current size is sent with each page request, so
     * tracks left over from an earlier fetch change where paging resumes.
     */
    var tracks = arrayListOf<SLEEPTrack>()
    /**
     * Tracks already sent to the playlist being built; its size is the start index of the next
     * chunk, and createTempPlaylist clears it before starting.
     */
    var addedTracks = arrayListOf<SLEEPTrack>()
    /**
     * Set together with currentPlaylistUri once createTempPlaylist's create call returns an id,
     * and passed to its success and failure callbacks.
     */
    var currentPlaylistId: String? = null
    var currentPlaylistUri: String? = null

    val kSpotifyConnectionChangedNotifyIntent: String = "com.dalretra.sleep.spotify.connected"
    val kSpotifyPlaybackStateChanged: String = "com.dalretra.sleep.spotify.player.status.changed"
    val kSessionLoadingStateChanged: String = "com.dalretra.sleep.spotify.session.loading.status.changed"
    val kSpotifyPlaybackControlIntent: String = "com.dalretra.sleep.spotify.playback.control"

    /**
     * For example, 70 tracks go out in three add requests of 30, 30 and 10.
     */
    val kMaxTrackLimitsPerRequest = 30
    private val kSpotifyProfileProductPremium = "premium"
    private val kSpotifyProfileProductFree = "free"

    /**
     * Lists the user's playlists and unfollows each one named kSleepSessionPlaylistName, ignoring
     * case, except the playlist whose id is currentPlaylistId. Nothing happens and completion is
     * never called when the token is unset or empty.
     */
    fun clearTempPlaylists(completion: (success: Boolean, errorCode: Int) -> Unit) {
        if (!this::accessToken.isInitialized) {
            return
        }

        if (accessToken !!.isNotEmpty()) {
            val playlistsCall = service.getListOfPlaylists("Bearer $accessToken")
            playlistsCall!!.enqueue(object : Callback<SpotifyPlaylistsListResponse> {
                // On a transport failure completion reports -1, as no status came.
                override fun onFailure(call: Call<SpotifyPlaylistsListResponse>, t: Throwable) {
                    Log.d("Jordan", "Failed to retrieve User's playlists - " + t)
                    completion.invoke(false, -1)
                }

                override fun onResponse(call: Call<SpotifyPlaylistsListResponse>, response: Response<SpotifyPlaylistsListResponse>) {
                    // A 401 is passed straight through as errorCode, before the body is read.
                    if (response.code() == 401) {
                        completion.invoke(false, response.code())
                        return
                    }
                    Log.d("Jordan", "User's playlists - " + response.body())
                    response.body()?.let { list ->
                        list.items?.let {
                            it.forEach { playlist ->
                                playlist.name?.let { name ->
                                    if (name.equals(kSleepSessionPlaylistName, ignoreCase = true)) {
                                        Log.d("Jordan", "Found old album, unfollowing " + playlist.id)
                                        // the playlist currently in use is kept
                                        if (playlist.id != currentPlaylistId) {
                                            unfollowPlaylist(playlist.id)
                                        }
                                    }
                                }
                            }
                            // Reports success once all unfollow requests are started, not when
                            // they finish; an error status without a body reports failure.
                            completion.invoke(true, response.code())
                        }
                    } ?: completion.invoke(false, response.code())
                }
            })
        }
    }

    /**
     * Reports true only when the profile's product is exactly "premium"; a transport failure or a
     * null body reports false.
     */
    fun checkUserMembership(success: ((isMember: Boolean) -> Unit)) {
        val spotifyUserInfo = service.getMeInfo("Bearer $accessToken")
        spotifyUserInfo!!.enqueue(object: Callback<SpotifyUserInfo> {
            override fun onFailure(call: Call<SpotifyUserInfo>, t: Throwable) {
                success.invoke(false)
            }

            override fun onResponse(call: Call<SpotifyUserInfo>, response: Response<SpotifyUserInfo>) {
                val info = response.body()
                success.invoke(info?.product == kSpotifyProfileProductPremium)
            }
        })
    }

    /**
     * Puts a comma before each uri and then drops the first character, so [a, b] gives ",a,b" and
     * then "a,b". With an empty list, substring(1) on "" throws, so callers pass at least one
     * track.
     */
    fun getUriParam(tracks: List<SLEEPTrack>): String {
        var uriParam = ""
        tracks.forEach { uriParam += ",${it.uri}" }
        uriParam = uriParam.substring(1)
        Log.d("Jordan", "Tracks to add to playlist - $uriParam")
        return uriParam
    }

    /**
     * success gets the playlist id and uri only after every track has been added; failure gets
     * whatever id and uri are stored when any stage fails, which is null for both if the playlist
     * was not created yet.
     */
    fun createTempPlaylist(tracks: ArrayList<SLEEPTrack>, success: ((playlistId: String?, playlistUri: String?) -> Unit), failure: ((playlistId: String?, playlistUri: String?) -> Unit)) {
        addedTracks.clear()
        val spotifyUserInfo = service.getMeInfo("Bearer $accessToken")

        // adds the tracks in chunks of kMaxTrackLimitsPerRequest until all are in the playlist
        class SpotifyAddingItemsToPlaylistResponseCallback(private val manager: SpotifyManager, private val failure: ((playlistId: String?, playlistUri: String?) -> Unit), private val tracks: ArrayList<SLEEPTrack>, private val success: ((playlistId: String?, playlistUri: String?) -> Unit)) : Callback<SpotifyAddItemsPlayListResponse> {
            override fun onFailure(call: Call<SpotifyAddItemsPlayListResponse>, t: Throwable) {
                Log.d("Jordan", "Failed to create playlist " + t.localizedMessage)
                failure.invoke(manager.currentPlaylistId, manager.currentPlaylistUri)
            }

            override fun onResponse(call: Call<SpotifyAddItemsPlayListResponse>, response: Response<SpotifyAddItemsPlayListResponse>) {
                Log.d("Jordan", "Added tracks to playlist successfully " + response)
                // Counts the chunk that was just sent, using the same subList range as the
                // request. With 70 tracks: after the first response addedTracks holds 0..30, the
                // next request sends 30..60, and then 60..70; the size then equals 70 and success
                // fires.
                manager.addedTracks.addAll(tracks.subList(manager.addedTracks.size, Math.min(manager.addedTracks.size + manager.kMaxTrackLimitsPerRequest, tracks.size)))
                if (manager.addedTracks.size == tracks.size) {
                    success.invoke(manager.currentPlaylistId, manager.currentPlaylistUri)
                } else {
                    // Each new callback carries the same tracks, failure and success, so only one
                    // add request is in flight at a time and the chain ends when the sizes match.
                    manager.service.addItemsToPlaylist(manager.currentPlaylistId!!, "Bearer " + manager.accessToken,
                            manager.getUriParam(tracks.subList(manager.addedTracks.size, Math.min(manager.addedTracks.size + manager.kMaxTrackLimitsPerRequest, tracks.size))))!!.enqueue(
                            SpotifyAddingItemsToPlaylistResponseCallback(manager, failure, tracks, success))
                }
            }
        }

        class SpotifyPlaylistResponseCallback(private val manager: SpotifyManager, private val failure: ((playlistId: String?, playlistUri: String?) -> Unit), private val tracks: ArrayList<SLEEPTrack>, private val success: ((playlistId: String?, playlistUri: String?) -> Unit)) : Callback<SpotifyPlaylistResponse> {
            override fun onFailure(call: Call<SpotifyPlaylistResponse>, t: Throwable) {
                Log.d("Jordan", "Failed to create playlist " + t.localizedMessage)
                failure.invoke(manager.currentPlaylistId, manager.currentPlaylistUri)
            }

            override fun onResponse(call: Call<SpotifyPlaylistResponse>, response: Response<SpotifyPlaylistResponse>) {
                Log.d("Jordan", "Created playlist successfully " + response)
                response.body()?.let { playlistResponse ->
                    playlistResponse.id?.let {
                        // The id and uri are stored before the first chunk is sent, so later
                        // callbacks and failure can report them.
                        manager.currentPlaylistId = it
                        manager.currentPlaylistUri = playlistResponse.uri!!
                        // The first chunk starts at addedTracks.size, which is 0 after the clear
                        // at the top of createTempPlaylist.
                        manager.service.addItemsToPlaylist(it, "Bearer " + manager.accessToken,
                                manager.getUriParam(tracks.subList(manager.addedTracks.size, Math.min(manager.addedTracks.size + manager.kMaxTrackLimitsPerRequest, tracks.size))))
                    }!!.enqueue(
                            SpotifyAddingItemsToPlaylistResponseCallback(manager, failure, tracks, success))
                }
            }
        }

        // Because it is a local class inside a member function, it reads the manager's fields and
        // service directly, and it passes this@SpotifyManager on to the next stage.
        class SpotifyUserInfoCallback(private val failure: ((playlistId: String?, playlistUri: String?) -> Unit), private val tracks: ArrayList<SLEEPTrack>, private val success: ((playlistId: String?, playlistUri: String?) -> Unit)) : Callback<SpotifyUserInfo> {
            override fun onFailure(call: Call<SpotifyUserInfo>, t: Throwable) {
                Log.d("Jordan", "Failed to follow an Artist " + t.localizedMessage)
                failure.invoke(currentPlaylistId, currentPlaylistUri)
            }

            override fun onResponse(call: Call<SpotifyUserInfo>, response: Response<SpotifyUserInfo>) {
                // A null body (for example an error status) reports failure.
                response.body()?.let {
                    it.id?.let { userId ->
                        service.createPlaylist(userId, "Bearer $accessToken", SpotifyCreatePlaylistRequest(kSleepSessionPlaylistName))
                    }!!.enqueue(
                            SpotifyPlaylistResponseCallback(this@SpotifyManager, failure, tracks, success))
                } ?: failure.invoke(currentPlaylistId, currentPlaylistUri)
                Log.d("Jordan", "Followed artist successfully " + response)
            }

        }

        // Starts the chain: profile, then playlist creation, then chunked adds.
        spotifyUserInfo!!.enqueue(SpotifyUserInfoCallback(failure, tracks, success))
    }

    /**
     * Uses the token passed in, not the stored field. A profile without a body or without an id
     * calls failure.
     */
    fun checkIfSpotifyPremiumTierUser(accessToken: String, success: ((isPremiumTierUser: Boolean) -> Unit), failure: (() -> Unit)) {
        val spotifyUserInfo = service.getMeInfo("Bearer $accessToken")

        class SpotifyUserInfoCallback(private val failure: ( () -> Unit),  private val success: ((isPremiumTierUser: Boolean) -> Unit)): Callback<SpotifyUserInfo> {
            override fun onFailure(call: Call<SpotifyUserInfo>, t: Throwable) {
                Log.d("Jordan", "Failed to get user profile " + t.localizedMessage)
                failure.invoke()
            }

            override fun onResponse(call: Call<SpotifyUserInfo>, response: Response<SpotifyUserInfo>) {
                val info = response.body()
                if (info != null) {
                    info.id?.let {
                        // Anything other than "free" counts as premium: "premium" gives true,
                        // "free" gives false, and a null product gives true, since null is not
                        // equal to "free".
                        success.invoke(info.product != kSpotifyProfileProductFree)
                    }?: kotlin.run {
                        failure.invoke()
                    }
                } else {
                    failure.invoke()
                }
                Log.d("Jordan", "Followed artist successfully " + response)
            }

        }

        spotifyUserInfo!!.enqueue(SpotifyUserInfoCallback(failure, success))
    }

    /**
     * Follows one fixed artist id using the stored token; the result is only logged and nothing
     * reaches the caller.
     */
    fun followRichard() {
        val followCall = service.followArtist("artist", "2VVVyg1ePvma3Yfbj5gDmA", "Bearer $accessToken")
        followCall!!.enqueue(object: Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.d("Jordan", "Failed to follow an Artist " + t.localizedMessage)
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                Log.d("Jordan", "Followed artist successfully " + response)
            }
        })
    }
    /**
     * Loads the playlist by calling itself from its own callback until every track is in tracks,
     * so one page request is in flight at a time. It returns without calling completion while the
     * token is unset.
     */
    fun fetchPlaylist(completion: ((success: Boolean, errorCode: Int) -> Unit)) {
        if (!this::accessToken.isInitialized) {
            return
        }

        // Each request carries the count of tracks loaded so far and 100, so the next page follows
        // on from what is already in the list.
        val playlistCall = service.fetchPlaylist(AppConstants.SessionPlaylists.SPOTIFY, tracks.size, 100, "Bearer $accessToken")
        playlistCall!!.enqueue(object: Callback<SpotifyTracksResponse> {
            // A network failure ends paging; completion reports -1, as no status came.
            override fun onFailure(call: Call<SpotifyTracksResponse>, t: Throwable) {
                Log.d("Jordan", "Failed to fetch Playlist " + t.localizedMessage)
                completion.invoke(false, -1)
            }

            override fun onResponse(call: Call<SpotifyTracksResponse>, response: Response<SpotifyTracksResponse>) {
                // After a 401 the token is set to empty, so clearTempPlaylists then does nothing
                // until a new token is set.
                if (response.code() == 401) {
                    accessToken = ""
                    completion.invoke(false, response.code())
                    return
                }
                // A null body (another error status) ends paging and reports failure.
                response.body()?.let { result ->
                    if (tracks == null) {
                        tracks = result?.tracks!!
                    } else {
                        tracks.addAll(result.tracks)
                    }

                    // keeps requesting pages until every track of the playlist is loaded
                    if (result.total > tracks.size) {
                        fetchPlaylist(completion)
                    } else {
                        completion?.invoke(true, response.code())
                    }
                } ?: completion.invoke(false, response.code())
            }
        })
    }

    /**
     * A null id is ignored. The outcome of the request is only logged, and nothing reaches the
     * caller either way.
     */
    fun unfollowPlaylist(playlistId: String?) {
        Log.d("Jordan", "SpotifyManager.unfollowPlaylist - $playlistId")
        if (playlistId == null) {
            return
        }

        val playlistCall = service.unfollowPlaylist(playlistId, "Bearer $accessToken")
        playlistCall!!.enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.d("Jordan", "Unfollow $playlistId success, it's normal to have no response")
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                Log.d("Jordan", "Unfollow $playlistId success")
            }
        })
    }

    /**
     * shared is a var, so the single instance can be replaced. SCOPES holds Spotify authorization
     * scope names.
     */
    companion object Singleton {
        var shared: SpotifyManager = SpotifyManager()
        val SCOPES = arrayOf("streaming", "user-follow-modify", "user-follow-read", "app-remote-control", "playlist-modify-public", "playlist-modify-private", "user-read-private")
    }
}
