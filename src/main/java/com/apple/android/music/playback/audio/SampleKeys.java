package com.apple.android.music.playback.audio;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

import java.util.Arrays;

/**
 * Decryption keys that a sample carries on its way to a renderer: the key data (sinf1, dpInfo or
 * the stream key), the second key data (sinf2) and the protection type (2, 3, 5, 6 or 7; 0 when
 * the sample is clear).
 */
public final class SampleKeys {
    public byte[] keyData;
    public byte[] extraKeyData;
    public int protectionType;

    public SampleKeys() {
    }

    /**
     * The arrays are shared, not copied, so a change to the contents shows in both.
     */
    public SampleKeys(SampleKeys other) {
        keyData = other.keyData;
        extraKeyData = other.extraKeyData;
        protectionType = other.protectionType;
    }

    /**
     * The keys that a buffer carries; a buffer that carries none gives empty keys.
     */
    public static SampleKeys of(DecoderInputBuffer buffer) {
        // A keyed buffer gives its own keys object, so changes to it reach the buffer. Any other
        // buffer gives a fresh object.
        return buffer instanceof KeyedInputBuffer ? ((KeyedInputBuffer) buffer).keys : new SampleKeys();
    }

    public void clear() {
        keyData = null;
        extraKeyData = null;
        protectionType = 0;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SampleKeys)) {
            return false;
        }
        SampleKeys keys = (SampleKeys) other;
        // Arrays are compared by content; hashCode hashes the same three fields to match.
        return protectionType == keys.protectionType && Arrays.equals(keyData, keys.keyData)
                && Arrays.equals(extraKeyData, keys.extraKeyData);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * protectionType + Arrays.hashCode(keyData)) + Arrays.hashCode(extraKeyData);
    }
}
