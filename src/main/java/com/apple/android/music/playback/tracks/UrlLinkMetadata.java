package com.apple.android.music.playback.tracks;

import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame;

import java.nio.charset.StandardCharsets;

/**
 * A URL frame: its frame id and its URL.
 */
public final class UrlLinkMetadata implements TrackMetadata {
    private final String key;
    private final String url;

    public UrlLinkMetadata(UrlLinkFrame frame) {
        this.key = frame.id;
        this.url = frame.url;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return url;
    }

    @Override
    public byte[] getData() {
        return url != null ? url.getBytes(StandardCharsets.UTF_8) : null;
    }
}
