package com.apple.android.music.playback.model;

/**
 * A cause after which the player stops instead of going on with the queue.
 */
public final class StopPlaybackException extends Exception {
}
