package com.apple.android.music.playback.model;

import java.io.IOException;

/**
 * No network may be used with the current settings.
 */
public final class NetworkUnavailableException extends IOException {
    public NetworkUnavailableException(String message) {
        // As an IOException, it passes through methods that declare only IOException.
        super(message);
    }
}
