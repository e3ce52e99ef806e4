/*
 * Extends the Spotify SDK Track with a play duration limit and a track number, and derives a
 * comment label and a cluster index from that number. Both derived getters scan the companion
 * table in order and return the first entry whose inclusive range contains trackNumber. A null
 * trackNumber counts as 0, which matches no range, so the getters give "" and 0. clone rebuilds
 * the track from the base fields and copies the two added fields.
 */
package com.dalretra.sleep.models

import com.google.gson.annotations.SerializedName
import com.spotify.protocol.types.Album
import com.spotify.protocol.types.Artist
import com.spotify.protocol.types.ImageUri
import com.spotify.protocol.types.Track

import java.io.Serializable

class SLEEPTrack(artist: Artist?,
                 artists: MutableList<Artist>?,
                 album: Album?, duration: Long, name: String?, uri: String?, imageUri: ImageUri?, isEpisode: Boolean, isPodcast: Boolean) :
    Track(artist, artists, album, duration, name, uri, imageUri, isEpisode, isPodcast) {

        var playDurationLimit: Long? = null
        /**
         * When Gson serializes or parses this class, trackNumber uses the JSON key "track_number".
         */
        @SerializedName("track_number")
        var trackNumber: Int? = null

        /**
         * The getter ignores any stored value and always reads the table, so for trackNumber 80
         * (range 76..85) it returns "Subject 1P" whatever was assigned.
         */
        var comment: String = "Subject 1"
            get() {
                clusterDefinitions.forEach { clusterDefinition : List<Serializable> ->
                    val tuple : Pair<Int, Int>? = clusterDefinition[0] as? Pair<Int, Int>
                    if ((trackNumber ?: 0) <= tuple!!.second && (trackNumber ?: 0) >= tuple.first) {
                        return clusterDefinition[1] as String
                    }
                }
                // Reached when no range matches, for example a null, 0 or 205 track number.
                return ""
            }
        var clusterIndex: Int = 1
            get() {
                // For trackNumber 74 the 74..75 entry matches first and gives 8, and 76..85 also
                // gives 8, so one cluster spans two labels.
                clusterDefinitions.forEach { clusterDefinition : List<Serializable> ->
                    val tuple : Pair<Int, Int>? = clusterDefinition[0] as? Pair<Int, Int>
                    if ((trackNumber ?: 0) <= tuple!!.second && (trackNumber ?: 0) >= tuple.first) {
                        return clusterDefinition[2] as Int
                    }
                }
                return 0
            }


        /**
         * comment and clusterIndex need no copying because they are recomputed from the copied
         * trackNumber.
         */
        fun clone() : SLEEPTrack {
            val track = SLEEPTrack(artist,
                artists,
                album,
                duration,
                name,
                uri,
                imageUri,
                isEpisode,
                isPodcast)
            track.playDurationLimit = playDurationLimit
            track.trackNumber = trackNumber
            return track
        }


    // Each entry: track number range (inclusive), comment, cluster index
    companion object {
        /**
         * The ranges run from 1 to 204 without gaps or overlaps, so the scan order never changes
         * which entry matches.
         */
        private val clusterDefinitions: List<List<Serializable>> = listOf(
            listOf(Pair(1, 14), "Subject 1", 1),
            listOf(Pair(15, 23), "Subject 2", 2),
            listOf(Pair(24, 30), "Subject 1P", 3),
            listOf(Pair(31, 46), "Subject 3", 4),
            listOf(Pair(47, 52), "Subject 1", 5),
            listOf(Pair(53, 66), "Subject 1", 6),
            listOf(Pair(67, 73), "Subject 2", 7),
            listOf(Pair(74, 75), "Drone", 8),
            listOf(Pair(76, 85), "Subject 1P", 8),
            listOf(Pair(86, 93), "Subject 2", 9),
            listOf(Pair(94, 108), "Drone", 10),
            listOf(Pair(109, 120), "Subject 1", 11),
            listOf(Pair(121, 131), "Subject 2", 12),
            listOf(Pair(132, 144), "Subject 1P", 13),
            listOf(Pair(145, 156), "Subject 3", 14),
            listOf(Pair(157, 179), "Drone", 15),
            listOf(Pair(180, 191), "Subject 1", 16),
            listOf(Pair(192, 204), "Subject 1 (sunrise)", 17)
        )
    }

}
