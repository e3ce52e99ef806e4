/*
 * Gson maps a playlist's id, name and uri JSON fields onto these nullable properties.
 */
package com.dalretra.sleep.services.response

import com.google.gson.annotations.SerializedName

class SpotifyPlaylistResponse {
    @SerializedName("id")
    var id: String? = null
    @SerializedName("name")
    var name: String? = null
    @SerializedName("uri")
    var uri: String? = null
}
