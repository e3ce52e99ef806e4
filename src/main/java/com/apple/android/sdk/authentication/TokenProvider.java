package com.apple.android.sdk.authentication;

/**
 * Hands the library the tokens of the music service. The app implements it.
 */
public interface TokenProvider {
    /**
     * The developer token, sent as the bearer token of every service request.
     */
    String getDeveloperToken();

    /**
     * The signed-in user's music user token.
     */
    String getUserToken();
}
