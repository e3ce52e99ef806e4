package com.spotify.protocol.types;

/**
 * Stand-in for the PlayerState type of Spotify App Remote, the SDK through which the Spotify app (a host
 * program, not served by any registry) is driven: the playing track (null when none), whether it is paused,
 * and the position in it in milliseconds.
 */
public class PlayerState {
    public final Track track;
    public final boolean isPaused;
    public final long playbackPosition;

    /**
     * Only three fields are kept; App Remote's PlayerState also has playbackSpeed and more.
     */
    public PlayerState(Track track, boolean isPaused, long playbackPosition) {
        this.track = track;
        this.isPaused = isPaused;
        this.playbackPosition = playbackPosition;
    }
}
