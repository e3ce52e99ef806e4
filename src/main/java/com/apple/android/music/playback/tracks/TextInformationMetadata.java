package com.apple.android.music.playback.tracks;

import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import java.nio.charset.StandardCharsets;

/**
 * A text frame, such as a stream title: its frame id and its text.
 */
public final class TextInformationMetadata implements TrackMetadata {
    private final String key;
    private final String value;

    public TextInformationMetadata(TextInformationFrame frame) {
        this.key = frame.id;
        this.value = frame.values.isEmpty() ? null : frame.values.get(0);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public byte[] getData() {
        return value != null ? value.getBytes(StandardCharsets.UTF_8) : null;
    }
}
