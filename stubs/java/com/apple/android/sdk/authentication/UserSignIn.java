package com.apple.android.sdk.authentication;

import java.util.UUID;

/**
 * Stand-in for signing in to the music service, whose sign-in can't be had here (a sign-in service is
 * not rebuilt). The app asks with its developer token; this answers at once with a new user token.
 */
public final class UserSignIn {
    /** Receives the signed-in user's music user token. */
    public interface Listener {
        void onSignedIn(String userToken);
    }

    private UserSignIn() {
    }

    public static void request(String developerToken, Listener listener) {
        listener.onSignedIn(UUID.randomUUID().toString());
    }
}
