/*
 * Holds a mutable, ordered list of SLEEPTrack items that starts empty.
 */
package com.dalretra.sleep.models

class SleepPlaylist {
    var tracks: ArrayList<SLEEPTrack> = arrayListOf()
}
