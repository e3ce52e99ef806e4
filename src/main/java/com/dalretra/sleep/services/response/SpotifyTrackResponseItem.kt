/*
 * Gson fills track from the JSON track field; if the field is absent, reading track throws because
 * the lateinit property was never set.
 */
package com.dalretra.sleep.services.response

import com.google.gson.annotations.SerializedName
import com.dalretra.sleep.models.SLEEPTrack

class SpotifyTrackResponseItem {
    @SerializedName("track")
    lateinit var track: SLEEPTrack
}
