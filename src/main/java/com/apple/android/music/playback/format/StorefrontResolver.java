/*
 * Asks the music service for the storefront of the current user token. Each answer is kept in a
 * process-wide map keyed by that token, so later calls for the same token make no request.
 */
package com.apple.android.music.playback.format;

import com.apple.android.music.playback.core.PlayerEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the user's storefront through the music service, once per user token.
 */
public final class StorefrontResolver {

    /**
     * The base address can be replaced through the music.catalog system property; the path stays
     * the same.
     */
    private static final String STOREFRONT_URL =
            System.getProperty("music.catalog", "https://api.music.apple.com") + "/v1/me/storefront";

    private static final Map<String, String> storefronts = new ConcurrentHashMap<>();

    /**
     * Returns null when there is no user token or the reply names no storefront.
     */
    public static String resolve(PlayerEnvironment environment) throws IOException {
        final String userToken = environment.getUserToken();
        if (userToken == null) {
            return null;
        }
        String storefront = storefronts.get(userToken);
        if (storefront != null) {
            return storefront;
        }
        // A cache miss opens a connection with ten-second connect and read timeouts, and sends the
        // developer token as a bearer credential and the user token in its own header.
        final HttpURLConnection connection = (HttpURLConnection) new URL(STOREFRONT_URL).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", environment.getUserAgent());
            connection.addRequestProperty("Authorization", "Bearer " + environment.getDeveloperToken());
            connection.addRequestProperty("Music-User-Token", userToken);
            final int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 throws and nothing is cached, so the next call tries
            // again.
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("Storefront request failed: " + responseCode);
            }
            try (InputStream input = connection.getInputStream()) {
                storefront = ResponseParser.readDataId(input);
            }
        } finally {
            connection.disconnect();
        }
        // A reply without a storefront is not cached either.
        if (storefront != null) {
            storefronts.put(userToken, storefront);
        }
        return storefront;
    }
}
