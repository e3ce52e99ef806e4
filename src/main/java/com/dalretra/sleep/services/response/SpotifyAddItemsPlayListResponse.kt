/*
 * Gson maps the JSON snapshot_id field into a nullable string, which stays null when the field is
 * absent.
 */
package com.dalretra.sleep.services.response

import com.google.gson.annotations.SerializedName

class SpotifyAddItemsPlayListResponse {
    @SerializedName("snapshot_id")
    var snapshot_id: String? = null
}
