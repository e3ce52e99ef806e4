package com.apple.android.music.playback.audio;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

/**
 * A sample buffer that also carries the sample's decryption keys.
 */
public class KeyedInputBuffer extends DecoderInputBuffer {
    /**
     * The keys live as long as the buffer, so each sample overwrites the previous sample's values.
     */
    public final SampleKeys keys = new SampleKeys();

    public KeyedInputBuffer(int bufferReplacementMode) {
        super(bufferReplacementMode);
    }
}
