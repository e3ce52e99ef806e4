package com.apple.android.music.playback.tracks;

import com.google.android.exoplayer2.metadata.id3.PrivFrame;

/**
 * A private frame (PRIV): its owner and its data.
 */
public final class PrivateMetadata implements TrackMetadata {
    private final String owner;
    private final byte[] data;

    public PrivateMetadata(PrivFrame frame) {
        this.owner = frame.owner;
        this.data = frame.privateData;
    }

    @Override
    public String getKey() {
        return "PRIV";
    }

    @Override
    public String getValue() {
        return owner;
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
