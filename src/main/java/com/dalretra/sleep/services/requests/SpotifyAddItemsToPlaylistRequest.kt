/*
 * Mutable holder pairing a uris string with an integer position, which starts at zero.
 */
package com.dalretra.sleep.services.requests

class SpotifyAddItemsToPlaylistRequest  {

    var uris: String = ""
    var position: Int = 0

}
