package com.apple.android.music.playback.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apple.android.music.playback.session.AuthPreferences;
import com.apple.android.sdk.authentication.TokenProvider;

/**
 * Factory to create {@link MediaPlayerController} instances.
 */

public class MediaPlayerControllerFactory {
    /**
     * Creates a local {@link MediaPlayerController} for the given application {@link Context}.
     * Events are dispatched on the application main thread's {@link Looper}.
     *
     * @param context The context must be non-null.
     * @param developerToken {@link TokenProvider}, must be non-null.
     */
    public static MediaPlayerController createLocalController(Context context, TokenProvider developerToken) {
        if (context == null) throw new NullPointerException("context cannot be null");
        if (developerToken == null) throw new NullPointerException("tokenProvider cannot be null");
        // Events go to the main thread, whatever thread calls this.
        Handler eventHandler = new Handler(Looper.getMainLooper());
        return createLocalController(context, eventHandler, developerToken);
    }

    /**
     * Creates a local {@link MediaPlayerController} for the given application {@link Context}.
     *
     * @param context The context must be non-null.
     * @param developerToken {@link TokenProvider}, must be non-null.
     * @param eventHandler The {@link Handler} passed to the controller. Must be non-null
     */
    public static MediaPlayerController createLocalController(Context context,
                                                             Handler eventHandler,
                                                             TokenProvider developerToken) {
        // Arguments are checked before any state is written, so a failed call leaves the stored
        // tokens unchanged.
        if (context == null) throw new NullPointerException("context cannot be null");
        if (eventHandler == null) throw new NullPointerException("eventHandler cannot be null");
        if (developerToken == null) throw new NullPointerException("tokenProvider cannot be null");
        // Tokens are read once and stored in shared preferences; later changes inside the provider
        // do not reach the controller unless this runs again.
        AuthPreferences authPreferences = AuthPreferences.getInstance(context);
        authPreferences.setDeveloperToken(developerToken.getDeveloperToken());
        authPreferences.setUserToken(developerToken.getUserToken());

        // The controller gets only the context and handler; the tokens reach it through the shared
        // preferences written above.
        return new MediaPlayerControllerImpl(context, eventHandler);
    }

}
