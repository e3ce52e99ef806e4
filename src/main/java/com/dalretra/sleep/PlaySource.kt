/*
 * Defines two music sources, Spotify and Apple Music, as enum constants.
 */
package com.dalretra.sleep

enum class PlaySource {
    Spotify, AppleMusic
}
