package com.apple.android.music.playback.model;

/**
 * The queue holds no item that can be played.
 */
public final class EmptyQueueException extends Exception {
    public EmptyQueueException() {
        // The message is fixed, so no item or queue detail is attached.
        super("No playable item in the queue");
    }
}
