/*
 * Holds a playback response's asset list together with its failure type and customer message; only
 * the song list has a getter.
 */
package com.apple.android.music.playback.license;

import java.util.List;

public class PlaybackResponse {
    private String customerMessage;
    private String failureType;
    private List<AssetInfo> songs;

    public PlaybackResponse(List<AssetInfo> songs, String failureType, String customerMessage) {
        this.songs = songs;
        this.failureType = failureType;
        this.customerMessage = customerMessage;
    }

    public List<AssetInfo> getSongs() {
        return this.songs;
    }
}
