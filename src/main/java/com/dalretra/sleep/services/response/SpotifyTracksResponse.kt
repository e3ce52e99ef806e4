package com.dalretra.sleep.services.response

import com.google.gson.annotations.SerializedName
import com.dalretra.sleep.models.SLEEPTrack

/**
 * One page of a playlist's tracks; total counts the whole playlist.
 */
class SpotifyTracksResponse {
    /**
     * When the JSON has no items, the list stays empty and total stays 0.
     */
    @SerializedName("items")
    var items: ArrayList<SpotifyTrackResponseItem> = arrayListOf()
    @SerializedName("total")
    var total: Int = 0

    /**
     * A new list is built on every read, so changing it does not change items.
     */
    val tracks: ArrayList<SLEEPTrack>
        get() = ArrayList(items.map { it.track })
}
