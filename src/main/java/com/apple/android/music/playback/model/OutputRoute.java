package com.apple.android.music.playback.model;

/**
 * A track the player can route output to: its kind (1 audio, 2 video, 3 closed captions, 4
 * subtitles), its track id and its language.
 */
public final class OutputRoute {
    private final int type;
    private final int trackId;
    private final String language;

    /**
     * equals is not overridden, so two routes with equal fields are still distinct.
     */
    public OutputRoute(int type, int trackId, String language) {
        this.type = type;
        this.trackId = trackId;
        this.language = language;
    }

    public int getType() {
        return type;
    }

    public int getTrackId() {
        return trackId;
    }
}
