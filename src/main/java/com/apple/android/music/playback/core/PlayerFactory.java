/*
 * Creates PlaybackEngine players. The static block loads com.apple.android.music.a.a by name when
 * the factory is first initialised and prints the stack trace if it is missing.
 */
package com.apple.android.music.playback.core;

import android.os.Handler;

public final class PlayerFactory {
    static {
        try {
            Class.forName("com.apple.android.music.a.a");
        } catch (ClassNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    public static PlaybackPlayer create(PlayerEnvironment environment, Handler callbackHandler) {
        return new PlaybackEngine(environment, callbackHandler);
    }
}
