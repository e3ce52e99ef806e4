package com.apple.android.music.playback.model;

/**
 * The audio renderer could not take the stream's format.
 */
public final class RendererException extends Exception {
    public RendererException(String message) {
        // Only a message is kept; no cause is attached.
        super(message);
    }
}
