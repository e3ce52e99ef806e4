/*
 * Returns a new DefaultPlayerEnvironment for the given context on each call.
 */
package com.apple.android.music.playback.core;

import android.content.Context;

public final class PlayerEnvironmentFactory {
    public static PlayerEnvironment create(Context context) {
        return new DefaultPlayerEnvironment(context);
    }
}
