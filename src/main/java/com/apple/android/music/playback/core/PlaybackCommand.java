package com.apple.android.music.playback.core;

/**
 * Settings a caller hands to the sources that the engine builds next.
 */
public interface PlaybackCommand {
}
