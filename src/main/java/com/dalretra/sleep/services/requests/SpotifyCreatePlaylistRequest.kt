/*
 * Holds a name taken from the constructor and a public flag that stays null until assigned.
 */
package com.dalretra.sleep.services.requests

class SpotifyCreatePlaylistRequest (initName: String) {

    var name: String = ""
    var public: Boolean? = null

    init {
        this.name = initName
    }

}
