/*
 * Gson fills items from the JSON items array; if absent it stays null.
 */
package com.dalretra.sleep.services.response

import com.google.gson.annotations.SerializedName

class SpotifyPlaylistsListResponse {
    @SerializedName("items")
    var items: List<SpotifyPlaylistResponse>? = null
}
