package com.dalretra.sleep.services.response

import com.google.gson.annotations.SerializedName

/**
 * The user's profile; product is "premium" or "free".
 */
class SpotifyUserInfo {
    /**
     * Any field missing from the JSON stays null.
     */
    @SerializedName("id")
    var id: String? = null
    @SerializedName("product")
    var product: String? = null
}
