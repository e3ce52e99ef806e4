/*
 * Selects the tracks of one cluster from a shared list and trims them to a required play length.
 * Setting clusterIndex sums that cluster's durations and assigns the sum to
 * requiredPlayDurationInMs, whose setter rebuilds tracks. tracks is only assigned by that setter,
 * so it must run before tracks or serializeChunk is used.
 */
package com.dalretra.sleep.models

import kotlin.math.max

class PlayChunk(withTracks: ArrayList<SLEEPTrack>) {
    var initialTracks: ArrayList<SLEEPTrack>
    var durationInMs: Long = 0
    var clusterIndex = -1
        set(value) {
            field = value
            // These must run in this order: the setter of requiredPlayDurationInMs reads
            // clusterIndex, which is assigned just above.
            durationInMs = getClusterDuration(initialTracks, value)
            requiredPlayDurationInMs = durationInMs
        }

    lateinit var tracks: ArrayList<SLEEPTrack>

    // Keeps whole tracks of the cluster until the required duration is reached; the last one gets a play limit
    var requiredPlayDurationInMs: Long = 0
        set(value) {
            field = value

            val fetchedTracks = tracksForCluster(initialTracks, clusterIndex)
            tracks = ArrayList()
            var accumulatedDuration: Long = 0

            for (track in fetchedTracks) {
                // With durations 3000, 4000 and 5000 and a required 8000, the first two fit (7000)
                // and the third is kept with a limit of 1000.
                if ((track.duration + accumulatedDuration) <= value) {
                    tracks.add(track)
                    accumulatedDuration += track.duration

                } else if (accumulatedDuration < value) {
                    tracks.add(track)
                    track.playDurationLimit = max(value - accumulatedDuration, 0L)
                    break
                }
            }
        }

    companion object {
        /**
         * Joins the chunks' tracks in list order, into one queue.
         */
        fun serializeChunk(chunks: List<PlayChunk>): ArrayList<SLEEPTrack> {
            val tracks = ArrayList<SLEEPTrack>()
            for (chunk in chunks) { for (track in chunk.tracks) { tracks.add(track) } }
            return tracks
        }
    }

    private fun getClusterDuration(tracks: ArrayList<SLEEPTrack>, clusterIndex: Int): Long {
        val trackDurations = tracks.filter { track -> (track.clusterIndex == clusterIndex) }.map { track -> track.duration }
        return trackDurations.sum()
    }

    private fun tracksForCluster(tracks: ArrayList<SLEEPTrack>, clusterIndex: Int): List<SLEEPTrack> {
        // Each returned track comes from clone(), and the play limit is set on those returned
        // tracks.
        return tracks.filter { track-> track.clusterIndex == clusterIndex }.map{track -> track.clone() }
    }

    init {
        this.initialTracks = withTracks
    }
}
