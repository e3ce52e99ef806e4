/*
 * A key, a value and raw bytes describing one metadata entry.
 */
package com.apple.android.music.playback.tracks;

public interface TrackMetadata {

    String getKey();

    String getValue();

    byte[] getData();
}
