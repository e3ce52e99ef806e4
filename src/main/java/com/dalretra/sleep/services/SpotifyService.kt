/*
 * Declares the Retrofit interface for the Spotify Web API calls used by the app: reading playlist
 * pages and the user's playlists, creating, filling and unfollowing playlists, reading the current
 * user and following artists. Each method returns a Call that the caller must execute or enqueue.
 * The full Authorization header value is passed on every call rather than set once.
 */
package com.dalretra.sleep.services

import com.dalretra.sleep.services.requests.SpotifyCreatePlaylistRequest
import com.dalretra.sleep.services.response.SpotifyAddItemsPlayListResponse
import com.dalretra.sleep.services.response.SpotifyPlaylistResponse
import com.dalretra.sleep.services.response.SpotifyPlaylistsListResponse
import com.dalretra.sleep.services.response.SpotifyTracksResponse
import com.dalretra.sleep.services.response.SpotifyUserInfo

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface SpotifyService {
    /**
     * offset and limit pick one page of the playlist's items, so reading a long playlist takes
     * repeated calls with a growing offset.
     */
    @GET("playlists/{id}/tracks")
    fun fetchPlaylist(@Path(value = "id") playlistId: String, @Query("offset") offset: Int, @Query("limit") limit: Int, @Header("Authorization") auth: String): Call<SpotifyTracksResponse>

    @GET("me/playlists")
    fun getListOfPlaylists(@Header("Authorization") auth: String): Call<SpotifyPlaylistsListResponse>
    /**
     * All track URIs go in one query parameter, which Spotify reads as a comma-separated list.
     */
    @POST("playlists/{playlistId}/tracks")
    fun addItemsToPlaylist(@Path(value="playlistId") playlistId: String, @Header("Authorization") auth: String, @Query("uris") uris: String) : Call<SpotifyAddItemsPlayListResponse>
    /**
     * The new playlist's details are sent as the JSON request body, and the response describes the
     * created playlist.
     */
    @POST("users/{userId}/playlists")
    fun createPlaylist(@Path(value="userId") userId: String, @Header("Authorization") auth: String, @Body json: SpotifyCreatePlaylistRequest) : Call<SpotifyPlaylistResponse>
    /**
     * Removes the current user as a follower of the playlist.
     */
    @DELETE("playlists/{playlistId}/followers")
    fun unfollowPlaylist(@Path("playlistId") playlistId: String, @Header("Authorization") auth: String) : Call<String>
    @GET("me")
    fun getMeInfo(@Header("Authorization") auth: String) : Call<SpotifyUserInfo>
    /**
     * type names the kind of target, and ids takes comma-separated Spotify IDs.
     */
    @PUT("me/following")
    fun followArtist(@Query("type") type: String, @Query("ids") ids: String, @Header("Authorization") auth: String) : Call<String>

}
