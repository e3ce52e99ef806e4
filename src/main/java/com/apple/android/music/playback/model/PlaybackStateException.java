package com.apple.android.music.playback.model;

/**
 * The renderer refused to go on in its current state (status codes -20 to -28), for example when
 * the keys of the item are no longer valid.
 */
public final class PlaybackStateException extends Exception {
    public PlaybackStateException(int code) {
        // The code is kept only in the message text.
        super("Playback state error " + code);
    }
}
