package com.apple.android.music.playback.model;

/**
 * The playback lease could not be acquired; the message carries the lease service's code.
 */
public final class LeaseException extends Exception {
    public LeaseException(String message, int code) {
        // The code argument is not stored, so only the message is kept.
        super(message);
    }
}
